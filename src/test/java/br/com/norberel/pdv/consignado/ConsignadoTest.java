/*
 * Checks consignment stock end to end over HTTP. Goods received from a supplier enter stock at
 * once. Settling takes back the returned quantities and turns what was sold into a payable account
 * due on the given date. Returning everything reverses the stock and opens no account. The helpers
 * create products with no initial stock and read back saldo and the consignacao node, so each
 * assertion compares stock after a single step; quantities go out as decimals and come back in
 * thousandths, money in cents.
 */
package br.com.norberel.pdv.consignado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Consignado: recebe, acerta (o vendido vira conta a pagar) e devolve tudo. */
class ConsignadoTest extends ProgramaNoAr {

    /**
     * With no initial stock, saldo reflects only consignment movements; the random description
     * avoids clashes in the shared database.
     */
    private long produto(String t) {
        return chama("POST", "/api/produtos", Map.of("descricao", "Cons " + UUID.randomUUID(),
                "unidadeVenda", "UN", "precoVenda", "9.90", "ncm", "34011190", "csosn", "102",
                "ativo", true), t).corpo().path("id").asLong();
    }

    private double saldo(String t, long produto) {
        return chama("GET", "/api/produtos/" + produto, null, t).corpo().path("saldo").asDouble();
    }

    /**
     * Unwraps the consignacao object from the detail response.
     */
    private JsonNode consignacao(String t, long id) {
        return chama("GET", "/api/consignacoes/" + id, null, t).corpo().path("consignacao");
    }

    @Test
    void acertoViraContaAPagarEDevolverTudoNaoAbreConta() {
        String t = dono();
        long fornecedor = chama("POST", "/api/fornecedores", Map.of("razaoSocial", "Cons " + UUID.randomUUID(),
                "ativo", true), t).corpo().path("id").asLong();
        long sabonete = produto(t);
        long queijo = produto(t);
        long id = chama("POST", "/api/consignacoes", Map.of("fornecedorId", fornecedor, "documento", "C-1",
                "itens", List.of(Map.of("produtoId", sabonete, "quantidade", 10, "custoUnitario", 1.50),
                        Map.of("produtoId", queijo, "quantidade", 2.5, "custoUnitario", 3.99))), t)
                .corpo().path("id").asLong();
        assertEquals(10.0, saldo(t, sabonete));
        // 10 x 1,50 + 2,5 x 3,99 = 15,00 + 9,975 = 24,975, reported as 2497 cents with the half
        // cent dropped.
        assertEquals(2497, consignacao(t, id).path("valorEmRiscoCent").asLong());
        assertTrue(chama("GET", "/api/consignacoes", null, t).corpo().findValues("id").stream()
                .anyMatch(n -> n.asLong() == id));
        // A line with zero unit cost is refused.
        assertEquals(400, chama("POST", "/api/consignacoes", Map.of("fornecedorId", fornecedor, "itens",
                List.of(Map.of("produtoId", sabonete, "quantidade", 1, "custoUnitario", 0))), t).status());

        // Devolver mais que o entregue é recusado; acerto sem vencimento não grava nada.
        Map<String, Object> devolvidos = Map.of("devolvidos", List.of(Map.of("produtoId", sabonete, "quantidade", 4),
                Map.of("produtoId", queijo, "quantidade", 0.5)));
        // Returning 11 against 10 received.
        assertEquals(400, chama("POST", "/api/consignacoes/" + id + "/acertar", Map.of("vencimento", "2030-01-15",
                "devolvidos", List.of(Map.of("produtoId", sabonete, "quantidade", 11))), t).status());
        // This only checks for a non-200 status; the status and stock lines below prove nothing
        // was written.
        assertNotEquals(200, chama("POST", "/api/consignacoes/" + id + "/acertar", devolvidos, t).status());
        assertEquals("aberta", consignacao(t, id).path("status").asText());
        assertEquals(10.0, saldo(t, sabonete));

        // 6 x 1,50 + 2 x 3,99 = 16,98 a pagar; o devolvido sai do estoque.
        var acerto = chama("POST", "/api/consignacoes/" + id + "/acertar", Map.of("vencimento", "2030-01-15",
                "devolvidos", devolvidos.get("devolvidos")), t).corpo();
        assertEquals(1698, acerto.path("vendidoCent").asLong());
        // 4 + 0,5 units returned, in thousandths.
        assertEquals(4500, acerto.path("devolvidoMilesimo").asLong());
        // 10 received minus the 4 returned.
        assertEquals(6.0, saldo(t, sabonete));
        long conta = acerto.path("contaId").asLong();
        JsonNode aPagar = chama("GET", "/api/financeiro/contas?tipo=pagar", null, t).corpo();
        JsonNode daConsignacao = null;
        // Linear scan over the payables; if the account is missing, daConsignacao stays null and
        // the next line fails.
        for (JsonNode c : aPagar) if (c.path("id").asLong() == conta) daConsignacao = c;
        assertEquals(1698, daConsignacao.path("valorCent").asLong());
        assertEquals("2030-01-15", daConsignacao.path("vencimento").asText());
        assertEquals(fornecedor, daConsignacao.path("fornecedorId").asLong());
        assertEquals("acertada", consignacao(t, id).path("status").asText());
        // A settled consignment cannot be settled again, even with a valid due date.
        var deNovo = chama("POST", "/api/consignacoes/" + id + "/acertar", Map.of("vencimento", "2030-01-15"), t);
        assertEquals(400, deNovo.status());
        assertEquals("Esta consignação já foi acertada.", deNovo.corpo().path("mensagem").asText());

        long outra = chama("POST", "/api/consignacoes", Map.of("fornecedorId", fornecedor, "itens",
                List.of(Map.of("produtoId", sabonete, "quantidade", 3, "custoUnitario", 1.40))), t)
                .corpo().path("id").asLong();
        // 3 more units entered (saldo 9) and all of them come back, leaving 6, with nothing sold
        // and no account.
        var tudo = chama("POST", "/api/consignacoes/" + outra + "/devolver-tudo", null, t).corpo();
        assertTrue(tudo.path("contaId").isNull());
        assertEquals(0, tudo.path("vendidoCent").asLong());
        assertEquals(6.0, saldo(t, sabonete));

        // O mesmo produto em duas linhas: devolver tudo tira do estoque só o que entrou.
        long duasLinhas = chama("POST", "/api/consignacoes", Map.of("fornecedorId", fornecedor, "itens",
                List.of(Map.of("produtoId", sabonete, "quantidade", 2, "custoUnitario", 1.40),
                        Map.of("produtoId", sabonete, "quantidade", 3, "custoUnitario", 1.40))), t)
                .corpo().path("id").asLong();
        // 6 already in stock plus 2 plus 3.
        assertEquals(11.0, saldo(t, sabonete));
        // Both lines are returned together: 5 units, 5000 thousandths, back to 6.
        assertEquals(5000, chama("POST", "/api/consignacoes/" + duasLinhas + "/devolver-tudo", null, t)
                .corpo().path("devolvidoMilesimo").asLong());
        assertEquals(6.0, saldo(t, sabonete));
        // An unknown id gives 404.
        assertEquals(404, chama("GET", "/api/consignacoes/987654321", null, t).status());
    }
}
