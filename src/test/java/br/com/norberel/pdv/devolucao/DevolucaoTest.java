/*
 * Covers returns of items from closed sales through the HTTP API. One sale goes on credit to a
 * customer, the other is paid in cash. Each return is checked against the quantity still
 * returnable, the customer's debt, the cash drawer and stock. The venda helper opens a sale in the
 * test's session, adds one item, optionally links a customer and closes it with a single payment;
 * devolve posts one item per return, in thousandths. Returns on the same sale add up against one
 * limit, so later calls have less left to return.
 */
package br.com.norberel.pdv.devolucao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** Devolução de itens de venda fechada: abate do fiado, reembolso, estoque e limites. */
class DevolucaoTest extends ProgramaNoAr {

    /**
     * A random session id from 4.000.000 to 4.899.999 tags every sale and return of this run,
     * making clashes with other runs in the shared database unlikely.
     */
    private static final long SESSAO = ThreadLocalRandom.current().nextLong(4_000_000, 4_900_000);

    /**
     * Each product starts with 10 units, the base for the saldo checks.
     */
    private long produto(String t, String preco) {
        return chama("POST", "/api/produtos", Map.of("descricao", "Dev " + UUID.randomUUID(),
                "unidadeVenda", "UN", "precoVenda", preco, "ncm", "22021000", "csosn", "102",
                "saldoInicial", 10, "ativo", true), t).corpo().path("id").asLong();
    }

    private JsonNode venda(String t, Long cliente, long produto, int quantidade, int forma, double valor) {
        long id = chama("POST", "/api/vendas", Map.of("sessaoId", SESSAO), t).corpo().path("id").asLong();
        // These responses go unchecked; the close response returned below carries the sale id and
        // number.
        chama("POST", "/api/vendas/" + id + "/itens", Map.of("produtoId", produto, "quantidade", quantidade), t);
        if (cliente != null) chama("POST", "/api/vendas/" + id + "/cliente", Map.of("clienteId", cliente), t);
        return chama("POST", "/api/vendas/" + id + "/fechar", Map.of("pagamentos",
                List.of(Map.of("formaPagamentoId", forma, "valor", valor))), t).corpo();
    }

    private double saldo(String t, long produto) {
        return chama("GET", "/api/produtos/" + produto, null, t).corpo().path("saldo").asDouble();
    }

    /**
     * quantidadeMilesimo is in thousandths, so 1000 is one unit.
     */
    private ProgramaNoAr.Resposta devolve(String t, long venda, int motivo, String forma, long item, long milesimos) {
        return chama("POST", "/api/devolucoes", Map.of("vendaId", venda, "motivoId", motivo, "formaReembolso", forma,
                "sessaoId", SESSAO, "itens", List.of(Map.of("vendaItemId", item, "quantidadeMilesimo", milesimos))), t);
    }

    @Test
    void devolveDoFiadoEDaGavetaSemPassarDoQueFoiLevado() {
        String t = dono();
        JsonNode motivos = chama("GET", "/api/devolucoes/motivos", null, t).corpo();
        assertTrue(motivos.findValuesAsText("descricao").contains("Desistência do cliente"));
        long cliente = chama("POST", "/api/clientes", Map.of("nome", "Dev " + UUID.randomUUID(),
                "limiteCreditoCent", 100000, "ativo", true), t).corpo().path("id").asLong();
        long cerveja = produto(t, "10.00");
        long refri = produto(t, "8.50");

        JsonNode fiado = venda(t, cliente, cerveja, 2, 6, 20.00);
        long vendaFiado = fiado.path("id").asLong();
        // The sale is found by its number, and an unknown number gives 404.
        assertEquals(vendaFiado, chama("GET", "/api/devolucoes/venda-por-numero/" + fiado.path("numero").asLong(),
                null, t).corpo().path("vendaId").asLong());
        assertEquals(404, chama("GET", "/api/devolucoes/venda-por-numero/987654321", null, t).status());
        JsonNode item = chama("GET", "/api/devolucoes/venda/" + vendaFiado + "/itens", null, t).corpo().get(0);
        assertEquals(2.0, item.path("podeDevolver").asDouble());
        long itemFiado = item.path("vendaItemId").asLong();

        // Mais do que levou: recusa e nada é gravado.
        var demais = devolve(t, vendaFiado, 1, "dinheiro", itemFiado, 2001);
        // 2001 thousandths is one thousandth over the 2 units sold.
        assertEquals(400, demais.status());
        assertTrue(demais.corpo().path("mensagem").asText().contains("Só restam 2"));
        // The refusal stored no return for the sale.
        assertEquals(0, chama("GET", "/api/devolucoes/venda/" + vendaFiado, null, t).corpo().size());

        // Venda a prazo: o valor abate a conta e nada sai da gaveta; o item volta ao estoque.
        var abatida = devolve(t, vendaFiado, 1, "dinheiro", itemFiado, 1000).corpo();
        // One of the two beers at 10,00: 1000 cents come off the customer's debt and nothing is
        // paid out.
        assertEquals(1000, abatida.path("abatidoDoFiadoCent").asLong());
        assertEquals(0, abatida.path("saiuDaGavetaCent").asLong());
        // 10 in stock, 2 sold, 1 back.
        assertEquals(9.0, saldo(t, cerveja));
        // 20,00 owed less the 10,00 returned.
        assertEquals(1000, chama("GET", "/api/financeiro/clientes/" + cliente + "/caderneta", null, t)
                .corpo().path("devendoCent").asLong());

        // Venda em dinheiro: o reembolso sai da gaveta; motivo de defeito não volta ao estoque.
        JsonNode avista = venda(t, null, refri, 3, 1, 25.50);
        long vendaAvista = avista.path("id").asLong();
        long itemAvista = chama("GET", "/api/devolucoes/venda/" + vendaAvista + "/itens", null, t).corpo().get(0)
                .path("vendaItemId").asLong();
        // One of three at 8,50 refunded in cash: 850 cents leave the drawer.
        var dinheiro = devolve(t, vendaAvista, 4, "dinheiro", itemAvista, 1000).corpo();
        assertEquals(850, dinheiro.path("saiuDaGavetaCent").asLong());
        // 10 minus the 3 sold; the unit returned with motivo 4 does not go back to stock.
        assertEquals(7.0, saldo(t, refri));
        // A second unit refunded as credit takes nothing from the drawer and, with motivo 2, goes
        // back to stock, making 8.
        assertEquals(0, devolve(t, vendaAvista, 2, "credito", itemAvista, 1000).corpo().path("saiuDaGavetaCent").asLong());
        assertEquals(8.0, saldo(t, refri));
        // 3000 sold minus 2000 returned leaves 500 thousandths, so 500 is accepted and 501
        // refused.
        assertEquals(200, devolve(t, vendaAvista, 1, "nao_devolvido", itemAvista, 500).status());
        assertEquals(400, devolve(t, vendaAvista, 1, "dinheiro", itemAvista, 501).status());
        // Returns are listed in the order they were made.
        assertEquals(List.of("dinheiro", "credito", "nao_devolvido"), chama("GET", "/api/devolucoes/venda/" + vendaAvista,
                null, t).corpo().findValuesAsText("formaReembolso"));

        // Venda ainda aberta não tem o que devolver.
        long aberta = chama("POST", "/api/vendas", Map.of("sessaoId", SESSAO + 1), t).corpo().path("id").asLong();
        // An open sale has no closed items to return.
        assertEquals(400, devolve(t, aberta, 1, "dinheiro", itemAvista, 1).status());
    }
}
