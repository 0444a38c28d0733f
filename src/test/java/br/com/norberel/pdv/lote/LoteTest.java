/*
 * Drives the lot endpoints over HTTP as the owner. It creates a fractional product and posts three
 * lots whose validity dates are set relative to today: expired two days ago, due in 8 days, and
 * due in 80 days. It then checks the expiring list, the per-product list, rejected inputs and
 * closing lots. The ids helper keeps only this product's lots, because the expiring list is not
 * limited to one product.
 */
package br.com.norberel.pdv.lote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Lotes com validade: lançar, o que vence logo, os do produto e encerrar. */
class LoteTest extends ProgramaNoAr {

    /**
     * Keeps the response order, so the list comparisons below also check how the lots are ordered.
     */
    private List<Long> ids(JsonNode lotes, long produto) {
        var ids = new java.util.ArrayList<Long>();
        for (JsonNode l : lotes) if (l.path("produtoId").asLong() == produto) ids.add(l.path("id").asLong());
        return ids;
    }

    @Test
    void lancaConsultaEEncerraLotes() {
        String t = dono();
        // The product is sold by KG and marked fracionado, so a lot quantity of 2.5 is a valid
        // case; the random UUID gives each run its own description.
        long produto = chama("POST", "/api/produtos", Map.of("descricao", "Lote " + UUID.randomUUID(),
                "unidadeVenda", "KG", "fracionado", true, "precoVenda", "40.00", "ncm", "04069000", "csosn", "102",
                "ativo", true), t).corpo().path("id").asLong();
        LocalDate hoje = LocalDate.now();
        long vencido = chama("POST", "/api/lotes", Map.of("produtoId", produto, "lote", "A",
                "validade", hoje.minusDays(2).toString(), "quantidade", 1), t).corpo().path("id").asLong();
        long logo = chama("POST", "/api/lotes", Map.of("produtoId", produto, "lote", "B",
                "validade", hoje.plusDays(8).toString(), "quantidade", 2.5), t).corpo().path("id").asLong();
        // A blank lot name; further down the test expects it to come back as JSON null.
        long longe = chama("POST", "/api/lotes", Map.of("produtoId", produto, "lote", " ",
                "validade", hoje.plusDays(80).toString(), "quantidade", 5), t).corpo().path("id").asLong();

        // With a 15-day window the 8-day lot is listed and the 80-day lot is not. With dias=-5 the
        // lot that expired two days ago is still expected in the list.
        assertEquals(List.of(vencido, logo), ids(chama("GET", "/api/lotes/vencendo?dias=15", null, t).corpo(), produto));
        assertEquals(List.of(vencido), ids(chama("GET", "/api/lotes/vencendo?dias=-5", null, t).corpo(), produto));
        JsonNode doProduto = chama("GET", "/api/lotes/produto/" + produto, null, t).corpo();
        assertEquals(List.of(vencido, logo, longe), ids(doProduto, produto));
        // A quantity of 2.5 is stored in thousandths, so it reads back as 2500.
        assertEquals(2500, doProduto.get(1).path("quantidadeMilesimo").asLong());
        assertEquals(-2, doProduto.get(0).path("diasParaVencer").asLong());
        assertTrue(doProduto.get(2).path("lote").isNull());

        // A day-first date such as 31/12/2030 is rejected with validade_invalida; dates eleven
        // years ahead and a zero quantity are also expected to give 400.
        var ruim = chama("POST", "/api/lotes", Map.of("produtoId", produto, "validade", "31/12/2030", "quantidade", 1), t);
        assertEquals(400, ruim.status());
        assertEquals("validade_invalida", ruim.corpo().path("erro").asText());
        assertEquals(400, chama("POST", "/api/lotes", Map.of("produtoId", produto,
                "validade", hoje.plusYears(11).toString(), "quantidade", 1), t).status());
        assertEquals(400, chama("POST", "/api/lotes", Map.of("produtoId", produto,
                "validade", hoje.toString(), "quantidade", 0), t).status());

        // The motivo "sumiu" is refused, while "vencido" and a request with no body both close the
        // lot.
        assertEquals(400, chama("POST", "/api/lotes/" + vencido + "/encerrar", Map.of("motivo", "sumiu"), t).status());
        assertEquals(200, chama("POST", "/api/lotes/" + vencido + "/encerrar", Map.of("motivo", "vencido"), t).status());
        assertEquals(200, chama("POST", "/api/lotes/" + longe + "/encerrar", null, t).status());
        // After closing, only the 8-day lot remains for the product, and the closed expired lot
        // also leaves the expiring list.
        assertEquals(List.of(logo), ids(chama("GET", "/api/lotes/produto/" + produto, null, t).corpo(), produto));
        assertFalse(ids(chama("GET", "/api/lotes/vencendo?dias=15", null, t).corpo(), produto).contains(vencido));
    }
}
