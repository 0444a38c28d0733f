/*
 * Tests returnable containers through the API: selling a product linked to a container to a client
 * leaves the client owing containers, returns lower that debt, returning more than is owed is
 * refused, and a statement lists each movement. Random names keep records from different runs
 * apart.
 */
package br.com.norberel.pdv.vasilhame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** Cascos: a venda com cliente deixa a dívida, o cliente devolve e o saldo encolhe. */
class VasilhameTest extends ProgramaNoAr {

    /**
     * Reads how many containers the client currently owes.
     */
    private long devendo(String t, long cliente) {
        return chama("GET", "/api/vasilhames/cliente/" + cliente, null, t).corpo().path("devendo").asLong();
    }

    @Test
    void vendaDeixaCascosQueOClienteDevolve() {
        String t = dono();
        long casco = chama("POST", "/api/produtos", Map.of("descricao", "Casco " + UUID.randomUUID(),
                "unidadeVenda", "UN", "precoVenda", "0.01", "ncm", "70109000", "csosn", "102",
                "ehVasilhame", true, "ativo", true), t).corpo().path("id").asLong();
        // Each unit sold carries 2 of the container product above.
        long engradado = chama("POST", "/api/produtos", Map.of("descricao", "Cerveja " + UUID.randomUUID(),
                "unidadeVenda", "UN", "precoVenda", "12.00", "ncm", "22030000", "csosn", "102", "saldoInicial", 20,
                "vasilhameProdutoId", casco, "vasilhameQuantidade", 2, "ativo", true), t).corpo().path("id").asLong();
        long cliente = chama("POST", "/api/clientes", Map.of("nome", "Casco " + UUID.randomUUID(), "ativo", true), t)
                .corpo().path("id").asLong();
        // The sale is opened with a random session id from 4,000,000 to 4,900,000.
        long venda = chama("POST", "/api/vendas", Map.of("sessaoId",
                ThreadLocalRandom.current().nextLong(4_000_000, 4_900_000)), t).corpo().path("id").asLong();
        chama("POST", "/api/vendas/" + venda + "/itens", Map.of("produtoId", engradado, "quantidade", 3), t);
        chama("POST", "/api/vendas/" + venda + "/cliente", Map.of("clienteId", cliente), t);
        // Payment 36.00 equals 3 units at 12.00.
        assertEquals(200, chama("POST", "/api/vendas/" + venda + "/fechar", Map.of("pagamentos",
                List.of(Map.of("formaPagamentoId", 1, "valor", 36.00))), t).status());

        // 3 vendidas x 2 cascos cada, em unidades inteiras.
        assertEquals(6, devendo(t, cliente));
        boolean naLista = false;
        // The debtors list must hold this client with the same count of 6.
        for (JsonNode d : chama("GET", "/api/vasilhames/devedores", null, t).corpo())
            naLista |= d.path("clienteId").asLong() == cliente && d.path("devendo").asLong() == 6;
        assertTrue(naLista);

        // Returning 7 against a debt of 6 is refused and leaves the debt unchanged.
        var demais = chama("POST", "/api/vasilhames/devolver", Map.of("clienteId", cliente, "quantidade", 7), t);
        assertEquals(400, demais.status());
        assertEquals(6, devendo(t, cliente));
        var volta = chama("POST", "/api/vasilhames/devolver", Map.of("clienteId", cliente,
                "vasilhameProdutoId", casco, "quantidade", 4), t).corpo();
        assertEquals(2, volta.path("devendo").asLong());
        // Works without naming the container product; 2 returned takes the debt from 2 to 0.
        assertEquals(0, chama("POST", "/api/vasilhames/devolver", Map.of("clienteId", cliente, "quantidade", 2), t)
                .corpo().path("devendo").asLong());
        // Nothing is owed now, so any return is refused.
        assertEquals(400, chama("POST", "/api/vasilhames/devolver", Map.of("clienteId", cliente, "quantidade", 1), t)
                .status());

        JsonNode extrato = chama("GET", "/api/vasilhames/cliente/" + cliente + "/extrato", null, t).corpo();
        assertEquals(List.of("saiu", "voltou", "voltou"), extrato.findValuesAsText("sentido"));
        // The field named in milésimos holds whole units here: 6 out, then 4 and 2 back.
        assertEquals(List.of(6L, 4L, 2L), extrato.findValues("quantidadeMilesimo").stream().map(JsonNode::asLong).toList());
    }
}
