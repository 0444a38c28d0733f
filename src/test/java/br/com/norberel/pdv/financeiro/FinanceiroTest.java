/*
 * Tests receivables and payables through the API, with all amounts in integer cents. A credit sale
 * opens a receivable that is paid down, with interest and discount recorded on the payment.
 * Installment accounts, cancellation and owner-only routes are covered too, and an operator may
 * still receive payments.
 */
package br.com.norberel.pdv.financeiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** Contas a receber e a pagar pela API: fiado, caderneta, parcelas, baixa, cancelamento, panorama. */
class FinanceiroTest extends ProgramaNoAr {

    /**
     * One random session id is shared by every call in the class and is sent as sessaoId on sales
     * and on payments.
     */
    private static final long SESSAO = ThreadLocalRandom.current().nextLong(4_000_000, 4_900_000);

    private long cliente(String t, long limiteCent) {
        return chama("POST", "/api/clientes", Map.of("nome", "Fin " + UUID.randomUUID(),
                "limiteCreditoCent", limiteCent, "ativo", true), t).corpo().path("id").asLong();
    }

    private long produto(String t, String preco) {
        return chama("POST", "/api/produtos", Map.of("descricao", "Fin " + UUID.randomUUID(),
                "unidadeVenda", "UN", "precoVenda", preco, "ncm", "22021000", "csosn", "102",
                "saldoInicial", 100, "ativo", true), t).corpo().path("id").asLong();
    }

    private JsonNode contas(String t, long cliente) {
        return chama("GET", "/api/financeiro/contas?tipo=receber&clienteId=" + cliente, null, t).corpo();
    }

    /**
     * Returns null when the status is not 200, so a refused payment can be asserted as null.
     */
    private JsonNode baixa(String t, Map<String, Object> corpo) {
        var r = chama("POST", "/api/financeiro/contas/baixar", corpo, t);
        return r.status() == 200 ? r.corpo() : null;
    }

    @Test
    void vendaFiadoAbreAContaQueSeRecebeComJurosEDesconto() {
        String t = dono();
        long cliente = cliente(t, 50000);
        long produto = produto(t, "20.00");
        long venda = chama("POST", "/api/vendas", Map.of("sessaoId", SESSAO), t).corpo().path("id").asLong();
        chama("POST", "/api/vendas/" + venda + "/itens", Map.of("produtoId", produto, "quantidade", 2), t);
        chama("POST", "/api/vendas/" + venda + "/cliente", Map.of("clienteId", cliente), t);
        // Form 6 is the credit ("fiado") form, which is why the sale opens a receivable for the
        // customer.
        var fechada = chama("POST", "/api/vendas/" + venda + "/fechar", Map.of("pagamentos",
                List.of(Map.of("formaPagamentoId", 6, "valor", 40.00))), t);
        assertEquals(200, fechada.status());

        JsonNode fiado = contas(t, cliente).get(0);
        // 2 × 20.00 = 4000 cents, due 30 days after today.
        assertEquals(4000, fiado.path("valorCent").asLong());
        assertEquals(LocalDate.now().plusDays(30).toString(), fiado.path("vencimento").asText());
        // Limit 50000 minus a debt of 4000 leaves exactly 46000 allowed, so 46001 is refused.
        var pode = chama("GET", "/api/financeiro/pode-fiado?clienteId=" + cliente + "&valorCent=46000", null, t).corpo();
        assertTrue(pode.path("autorizado").asBoolean());
        assertEquals(4000, pode.path("devendoCent").asLong());
        assertFalse(chama("GET", "/api/financeiro/pode-fiado?clienteId=" + cliente + "&valorCent=46001",
                null, t).corpo().path("autorizado").asBoolean());

        // Juros e desconto ficam na baixa; só o valor abate o saldo.
        long conta = fiado.path("id").asLong();
        // Only valorCent reduces the balance: 4000 − 1000 = 3000. The 120 of interest and 50 of
        // discount are stored only on the payment row.
        JsonNode depois = baixa(t, Map.of("contaId", conta, "valorCent", 1000, "jurosCent", 120,
                "descontoCent", 50, "formaPagamentoId", 4, "sessaoId", SESSAO));
        assertEquals(3000, depois.path("saldoCent").asLong());
        assertFalse(depois.path("quitada").asBoolean());
        var feita = chama("GET", "/api/financeiro/contas/" + conta + "/baixas", null, t).corpo().get(0);
        assertEquals(120, feita.path("jurosCent").asLong());
        assertEquals(50, feita.path("descontoCent").asLong());
        // Mais que o saldo e fiado pago com fiado são recusados; o saldo exato quita.
        assertEquals(null, baixa(t, Map.of("contaId", conta, "valorCent", 3001, "sessaoId", SESSAO)));
        assertEquals(null, baixa(t, Map.of("contaId", conta, "valorCent", 100, "formaPagamentoId", 6)));
        // Paying exactly 3000 settles the account even with a 300 discount, since the discount
        // does not count toward the balance.
        assertTrue(baixa(t, Map.of("contaId", conta, "valorCent", 3000, "descontoCent", 300,
                "sessaoId", SESSAO)).path("quitada").asBoolean());
        assertEquals(0, chama("GET", "/api/financeiro/clientes/" + cliente + "/caderneta", null, t)
                .corpo().path("devendoCent").asLong());
        // A settled account refuses any further payment.
        assertEquals(400, chama("POST", "/api/financeiro/contas/baixar",
                Map.of("contaId", conta, "valorCent", 1), t).status());
    }

    @Test
    void contaParceladaCancelamentoEPanoramaSoDoDono() {
        String t = dono();
        // A zero credit limit does not block creating installment accounts directly.
        long cliente = cliente(t, 0);
        // 1000 em 3: a sobra do arredondamento vai na primeira, uma a cada 30 dias.
        var abertas = chama("POST", "/api/financeiro/contas", Map.of("tipo", "receber", "clienteId", cliente,
                "descricao", "Carnê", "valorCent", 1000, "vencimento", "2030-01-10", "parcelas", 3), t);
        assertEquals(3, abertas.corpo().path("parcelas").size());
        JsonNode lista = contas(t, cliente);
        // 1000 / 3 = 333 with 1 left over, which goes to the first installment. Dates are 30 days
        // apart: 2030-01-10 + 30 = 2030-02-09, and + 30 more = 2030-03-11 because February has 28
        // days.
        assertEquals(List.of(334L, 333L, 333L), lista.findValues("valorCent").stream().map(JsonNode::asLong).toList());
        assertEquals(List.of("2030-01-10", "2030-02-09", "2030-03-11"),
                lista.findValues("vencimento").stream().map(JsonNode::asText).toList());
        // Parcela de zero derruba o parcelamento inteiro; mais de 36 parcelas é recusado.
        assertEquals(400, chama("POST", "/api/financeiro/contas", Map.of("tipo", "receber", "clienteId", cliente,
                "descricao", "x", "valorCent", 2, "vencimento", "2030-01-10", "parcelas", 3), t).status());
        assertEquals(400, chama("POST", "/api/financeiro/contas", Map.of("tipo", "receber", "clienteId", cliente,
                "descricao", "x", "valorCent", 9000, "vencimento", "2030-01-10", "parcelas", 37), t).status());
        // Still 3 accounts, so neither refused request left any installment behind. Splitting 2
        // cents into 3 would leave one installment at zero.
        assertEquals(3, contas(t, cliente).size());

        long primeira = lista.get(0).path("id").asLong();
        long segunda = lista.get(1).path("id").asLong();
        baixa(t, Map.of("contaId", primeira, "valorCent", 100, "sessaoId", SESSAO));
        // An account with a payment already made cannot be cancelled. The untouched second
        // installment can be, with a reason.
        assertEquals(400, chama("POST", "/api/financeiro/contas/" + primeira + "/cancelar", null, t).status());
        assertEquals(200, chama("POST", "/api/financeiro/contas/" + segunda + "/cancelar",
                Map.of("motivo", "renegociado"), t).status());
        // Cancelled accounts drop out of the listing, and paying one returns 400.
        assertEquals(2, contas(t, cliente).size());
        assertEquals(400, chama("POST", "/api/financeiro/contas/baixar", Map.of("contaId", segunda, "valorCent", 1), t).status());

        long fornecedor = chama("POST", "/api/fornecedores", Map.of("razaoSocial", "Fin " + UUID.randomUUID(),
                "ativo", true), t).corpo().path("id").asLong();
        var pagar = chama("POST", "/api/financeiro/contas", Map.of("tipo", "pagar", "fornecedorId", fornecedor,
                "descricao", "Boleto", "valorCent", 700, "vencimento", LocalDate.now().toString()), t);
        assertEquals("pagar", pagar.corpo().path("tipo").asText());
        // Uses >= because other accounts may also fall due today.
        assertTrue(chama("GET", "/api/financeiro/panorama", null, t).corpo().path("venceHojeCent").asLong() >= 700);

        String login = "fin" + ThreadLocalRandom.current().nextInt(1_000_000);
        chama("POST", "/api/acesso/usuarios", Map.of("nome", "Caixa", "login", login, "senha", "senha-do-caixa",
                "perfil", "operador"), t);
        String caixa = chama("POST", "/api/acesso/entrar", Map.of("login", login, "senha", "senha-do-caixa"), null)
                .corpo().path("token").asText();
        // The operator is refused the panorama, the payables listing and paying a payable. Paying
        // a customer installment with a session id is allowed.
        assertEquals(403, chama("GET", "/api/financeiro/panorama", null, caixa).status());
        assertEquals(403, chama("GET", "/api/financeiro/contas?tipo=pagar", null, caixa).status());
        assertEquals(403, chama("POST", "/api/financeiro/contas/baixar",
                Map.of("contaId", pagar.corpo().path("id").asLong(), "valorCent", 700), caixa).status());
        assertEquals(200, chama("POST", "/api/financeiro/contas/baixar", Map.of("contaId",
                lista.get(2).path("id").asLong(), "valorCent", 333, "sessaoId", SESSAO), caixa).status());
    }
}
