/*
 * Tests shelf-label printing, which returns HTML, and checks the output by counting label and
 * blank-slot divs. A product with a random, valid EAN-13 is printed in the VALIDADE, GONDOLA and
 * thermal layouts, with invalid requests refused. Then an NF-e is imported through the API, and
 * labels are printed for its linked items.
 */
package br.com.norberel.pdv.etiqueta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** Etiquetas de gôndola em HTML: dos produtos escolhidos e dos itens de uma entrada, nos três layouts. */
class EtiquetaTest extends ProgramaNoAr {

    /** O corpo como texto (a resposta é HTML, não JSON). */
    private HttpResponse<String> posta(String caminho, String tipo, String corpo, String token) throws Exception {
        // Reads the body as a String because these endpoints answer with HTML, which chama would
        // try to parse as JSON.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + porta + caminho))
                .header("Content-Type", tipo).header("X-Sessao", token)
                .POST(HttpRequest.BodyPublishers.ofString(corpo)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The limit −1 keeps trailing empty pieces, so the number of pieces minus one equals the
     * number of occurrences even when the marker ends the text. The closing quote keeps "etiqueta
     * vazia" from being counted here.
     */
    private static int etiquetas(String html) {
        return html.split("<div class=\"etiqueta\">", -1).length - 1;
    }

    private static int vazias(String html) {
        return html.split("<div class=\"etiqueta vazia\">", -1).length - 1;
    }

    /**
     * Random digits can repeat across runs, so uniqueness is unlikely but not guaranteed.
     */
    private static String digitos(int n) {
        var s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(ThreadLocalRandom.current().nextInt(10));
        return s.toString();
    }

    @Test
    void etiquetasDosProdutosEDaEntradaNosTresLayouts() throws Exception {
        String t = dono();
        // "789" plus 9 random digits gives 12. The check digit weighs the digits 1, 3, 1, 3… from
        // the left. A sum of 87 gives (10 − 7) % 10 = 3, and a sum of 90 gives (10 − 0) % 10 = 0.
        String base = "789" + digitos(9);
        int soma = 0;
        for (int i = 0; i < 12; i++) soma += (base.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        String ean = base + (10 - soma % 10) % 10;
        String nome = "Etiq " + UUID.randomUUID();
        long produto = chama("POST", "/api/produtos", Map.of("descricao", nome, "unidadeVenda", "UN",
                "precoVenda", "12.49", "ncm", "22030000", "csosn", "102", "codigosBarras", List.of(ean),
                "ativo", true), t).corpo().path("id").asLong();

        // Two labels with 4 slots skipped first, which appear as 4 blank divs. The validity date
        // is printed in Brazilian format.
        String pedido = JSON.writeValueAsString(Map.of("itens", List.of(Map.of("produtoId", produto, "quantidade", 2,
                "validade", "2030-01-31")), "layout", "VALIDADE", "saltar", 4));
        var validade = posta("/api/etiquetas", "application/json", pedido, t);
        assertEquals(200, validade.statusCode());
        assertTrue(validade.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertEquals(2, etiquetas(validade.body()));
        assertEquals(4, vazias(validade.body()));
        assertTrue(validade.body().contains("R$ 12,49") && validade.body().contains("Val. 31/01/2030")
                && validade.body().contains(ean) && validade.body().contains(nome));
        // GONDOLA draws a 3-column grid with no validity line. The lowercase "termica" is accepted
        // and draws one column.
        var gondola = posta("/api/etiquetas", "application/json", pedido.replace("VALIDADE", "GONDOLA"), t).body();
        assertTrue(gondola.contains("repeat(3, 1fr)") && !gondola.contains("Val. "));
        assertTrue(posta("/api/etiquetas", "application/json", pedido.replace("VALIDADE", "termica"), t).body()
                .contains("repeat(1, 1fr)"));
        // An unknown layout, a skip of 201 and an unknown product id each return 400.
        assertEquals(400, posta("/api/etiquetas", "application/json", pedido.replace("VALIDADE", "A5"), t).statusCode());
        assertEquals(400, posta("/api/etiquetas", "application/json", pedido.replace("\"saltar\":4", "\"saltar\":201"), t)
                .statusCode());
        assertEquals(400, chama("POST", "/api/etiquetas", Map.of("itens", List.of(Map.of("produtoId", 987654321,
                "quantidade", 1))), t).status());

        // Da nota de entrada: só o item vinculado ao cadastro, 2,5 recebidos dão 3 etiquetas.
        String xml = """
                <nfeProc xmlns="http://www.portalfiscal.inf.br/nfe"><NFe><infNFe Id="NFe%s" versao="4.00">
                <ide><mod>55</mod><serie>1</serie><nNF>7</nNF><dhEmi>2026-01-10T10:00:00-03:00</dhEmi></ide>
                <emit><CNPJ>%s</CNPJ><xNome>Etiq Fornecedor</xNome><enderEmit><UF>SP</UF></enderEmit></emit>
                <det nItem="1"><prod><cProd>A1</cProd><cEAN>%s</cEAN><xProd>ITEM A</xProd><NCM>22030000</NCM>
                <CFOP>5102</CFOP><uCom>UN</uCom><qCom>2.5</qCom><vUnCom>6.00</vUnCom><vProd>15.00</vProd></prod></det>
                <det nItem="2"><prod><cProd>B2</cProd><cEAN>SEM GTIN</cEAN><xProd>NOVO %s</xProd><NCM>22030000</NCM>
                <CFOP>5102</CFOP><uCom>UN</uCom><qCom>1</qCom><vUnCom>2.00</vUnCom><vProd>2.00</vProd></prod></det>
                <total><ICMSTot><vProd>17.00</vProd><vNF>17.00</vNF></ICMSTot></total></infNFe></NFe></nfeProc>
                """.formatted(digitos(44), digitos(14), ean, UUID.randomUUID());
        // A random 44-digit key and 14-digit CNPJ keep repeated runs from hitting the
        // duplicate-key check. Item A carries the product's EAN, while item B has none.
        var entrada = posta("/api/entradas", "application/xml", xml, t);
        assertEquals(201, entrada.statusCode(), entrada.body());
        long entradaId = JSON.readTree(entrada.body()).path("id").asLong();
        // Only the linked item is printed. A quantity of 2.5 rounds up to 3 labels, and saltar=1
        // adds a single blank slot.
        var daEntrada = posta("/api/etiquetas/da-entrada/" + entradaId + "?layout=TERMICA&saltar=1", "application/json", "", t);
        assertEquals(3, etiquetas(daEntrada.body()));
        assertEquals(1, vazias(daEntrada.body()));
        assertEquals(400, posta("/api/etiquetas/da-entrada/987654321", "application/json", "", t).statusCode());
    }
}
