/*
 * Tests bulk repricing. The first test checks the pure rounding helper. The second runs the full
 * HTTP flow on one supplier's three products: preview, the four rules, rejected requests, then
 * undo. Each applied request returns a precificacaoId, which is later used for the item list, undo
 * and history. The steps depend on order, because each rule starts from the prices the previous
 * step left behind.
 */
package br.com.norberel.pdv.precificacao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Reajuste em lote: prévia, as quatro regras, a trava do custo e o desfazer. */
class PrecificacaoTest extends ProgramaNoAr {

    private long produto(String t, long fornecedor, String preco, String custo) {
        return chama("POST", "/api/produtos", Map.of("descricao", "Prec " + UUID.randomUUID(),
                "unidadeVenda", "UN", "precoVenda", preco, "precoCusto", custo, "fornecedorId", fornecedor,
                "ncm", "22021000", "csosn", "102", "ativo", true), t).corpo().path("id").asLong();
    }

    /**
     * The price comes back in reais and is converted to cents; Math.round absorbs float error, so
     * 9.35 becomes 935 rather than 934.
     */
    private long preco(String t, long produto) {
        return Math.round(chama("GET", "/api/produtos/" + produto, null, t).corpo().path("precoVenda").asDouble() * 100);
    }

    /**
     * parametroBp is in basis points: 1000 means 10%, so 10.00 becomes 11.00 and 8.50 becomes
     * 9.35.
     */
    private ProgramaNoAr.Resposta pedido(String t, String caminho, String regra, int bp, Map<String, Object> filtro) {
        return chama("POST", caminho, Map.of("regra", regra, "parametroBp", bp, "filtro", filtro), t);
    }

    @Test
    void arredondaParaNoveSemSubir() {
        // Each expected value is the nearest price ending in 99 that is not above the input: 1234
        // gives 1199 because 1299 would raise the price. Values already ending in 99 stay the
        // same, and 75 has no such price below it, so it stays too.
        assertEquals(1199, Precificacoes.arredondarParaNove(1234));
        assertEquals(1999, Precificacoes.arredondarParaNove(2000));
        assertEquals(999, Precificacoes.arredondarParaNove(1050));
        assertEquals(1299, Precificacoes.arredondarParaNove(1299));
        assertEquals(99, Precificacoes.arredondarParaNove(100));
        assertEquals(75, Precificacoes.arredondarParaNove(75));
    }

    @Test
    void simulaAplicaPelasQuatroRegrasEDesfaz() {
        String t = dono();
        long fornecedor = chama("POST", "/api/fornecedores", Map.of("razaoSocial", "Prec " + UUID.randomUUID(),
                "ativo", true), t).corpo().path("id").asLong();
        long cerveja = produto(t, fornecedor, "10.00", "6.00");
        long refri = produto(t, fornecedor, "8.50", "5.00");
        long semCusto = produto(t, fornecedor, "3.00", "0");
        Map<String, Object> ambos = Map.of("produtoIds", List.of(cerveja, refri));

        var previa = pedido(t, "/api/precificacoes/simular", "percentual", 1000, ambos).corpo();
        // findValues gathers precoDepoisCent from every item; a set is used so the order of the
        // items does not matter. Right after, the price is still 1000, which shows the preview
        // changed nothing.
        assertEquals(Set.of(1100L, 935L), previa.path("itens").findValues("precoDepoisCent").stream()
                .map(JsonNode::asLong).collect(Collectors.toSet()));
        assertEquals(1000, preco(t, cerveja));
        long percentual = pedido(t, "/api/precificacoes", "percentual", 1000, ambos).corpo()
                .path("precificacaoId").asLong();
        assertEquals(1100, preco(t, cerveja));
        assertEquals(935, preco(t, refri));

        // Margem sobre o custo; quem não tem custo é pulado e contado.
        var margem = pedido(t, "/api/precificacoes/simular", "margem", 5000, Map.of("fornecedorId", fornecedor)).corpo();
        // The product with cost 0 is skipped and counted in semCusto instead of being repriced.
        assertEquals(1, margem.path("semCusto").asInt());
        long sobreCusto = pedido(t, "/api/precificacoes", "margem", 5000, Map.of("fornecedorId", fornecedor)).corpo()
                .path("precificacaoId").asLong();
        // The margin is applied to cost, not to the current price: 6.00 × 1.5 = 9.00 even though
        // the price was 11.00, and 5.00 becomes 7.50.
        assertEquals(900, preco(t, cerveja));
        assertEquals(750, preco(t, refri));
        // Only two items are recorded, since the cost-less product was skipped; their
        // before-prices are the ones left by the percentual step.
        var itens = chama("GET", "/api/precificacoes/" + sobreCusto + "/itens", null, t).corpo();
        assertEquals(2, itens.size());
        assertEquals(Set.of(1100L, 935L), itens.findValues("precoAntesCent").stream().map(JsonNode::asLong)
                .collect(Collectors.toSet()));

        // Rounding takes 900 down to 899.
        assertEquals(200, pedido(t, "/api/precificacoes", "arredondar", 0, ambos).status());
        assertEquals(899, preco(t, cerveja));
        // Preço fixo é em centavos: passa de R$ 200 sem cair na trava de percentual.
        assertEquals(200, pedido(t, "/api/precificacoes", "valor_fixo", 25000,
                Map.of("produtoIds", List.of(semCusto))).status());
        assertEquals(25000, preco(t, semCusto));

        // Abaixo do custo, percentual demais ou regra desconhecida: nada muda.
        assertEquals(400, pedido(t, "/api/precificacoes", "percentual", -5000, ambos).status());
        // 20001 bp is just over a 200% increase and is refused. -5000 would take 899 to about 449,
        // below the 600 cost. The unknown rule "dobrar" is also refused, so the price stays 899.
        assertEquals(400, pedido(t, "/api/precificacoes", "percentual", 20001, ambos).status());
        assertEquals(400, pedido(t, "/api/precificacoes", "dobrar", 100, ambos).status());
        assertEquals(899, preco(t, cerveja));

        // Desfazer volta ao preço de antes daquela precificação, uma vez só.
        assertEquals(200, chama("POST", "/api/precificacoes/" + sobreCusto + "/desfazer", null, t).status());
        // Undoing sobreCusto restores the prices from before it (1100 and 935), even though the
        // later rounding had changed cerveja to 899.
        assertEquals(1100, preco(t, cerveja));
        assertEquals(935, preco(t, refri));
        // A second undo of the same repricing is refused.
        assertEquals(400, chama("POST", "/api/precificacoes/" + sobreCusto + "/desfazer", null, t).status());
        var historico = chama("GET", "/api/precificacoes", null, t).corpo();
        // In the history the undone entry is marked desfeita, while the earlier percentual step
        // can still be undone.
        for (var h : historico) {
            if (h.path("id").asLong() == sobreCusto) assertTrue(h.path("desfeita").asBoolean());
            if (h.path("id").asLong() == percentual) assertTrue(h.path("podeDesfazer").asBoolean());
        }
        assertEquals(200, chama("GET", "/api/precificacoes/categorias", null, t).status());
    }
}
