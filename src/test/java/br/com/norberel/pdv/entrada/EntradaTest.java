/*
 * Tests supplier NF-e intake, both end to end through the HTTP API and by calling LeitorXmlNfe and
 * EntradaServico directly. The main test imports an invoice, then links an item to a product with
 * a packaging factor, then confirms the entry. After that it reads balances, prices and cost
 * tables straight from the database through JdbcClient. Each step uses the entry id and item ids
 * taken from the import response, so the steps must run in this order. The last invoice depends on
 * the link saved while handling the first one.
 */
package br.com.norberel.pdv.entrada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/** NF-e do fornecedor: importar, vincular com fator de embalagem e conferir. */
class EntradaTest extends ProgramaNoAr {

    /**
     * Access key of the sample invoice file. The import must return it, and later a second key is
     * built from it by changing one position so the duplicate-key check does not reject the second
     * invoice.
     */
    private static final String CHAVE = "31261245987321000160550010000012341123456781";

    /**
     * Reads tables the API does not expose, such as fine cost, cost history, movements and lots.
     */
    @Autowired
    JdbcClient jdbc;

    /**
     * Loads the sample invoice from the test classpath as UTF-8, and try-with-resources closes the
     * stream. If the resource is missing, getResourceAsStream returns null and readAllBytes throws
     * NullPointerException.
     */
    private static String xml() throws IOException {
        try (var in = EntradaTest.class.getResourceAsStream("/entrada/nfe-fornecedor.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** POST do XML cru ou em multipart, que o chama() (só JSON) não faz. */
    private Resposta envia(String xml, boolean multipart, String token) throws Exception {
        // The boundary gets a nanoTime suffix so its text is unlikely to appear inside the XML it
        // wraps.
        String limite = "----nfe" + System.nanoTime();
        // In multipart mode the XML becomes a single form part named "arquivo", with the CRLF line
        // ends multipart requires, and closes with the boundary followed by "--". Otherwise the
        // raw XML is the whole body.
        String corpo = !multipart ? xml : "--" + limite + "\r\nContent-Disposition: form-data; name=\"arquivo\";"
                + " filename=\"nota.xml\"\r\nContent-Type: text/xml\r\n\r\n" + xml + "\r\n--" + limite + "--\r\n";
        // The Content-Type header must carry the same boundary string used in the body, or the
        // server cannot split the parts.
        var pedido = HttpRequest.newBuilder(URI.create("http://localhost:" + porta + "/api/entradas"))
                .header("Content-Type", multipart ? "multipart/form-data; boundary=" + limite : "application/xml")
                .header("X-Sessao", token)
                .POST(HttpRequest.BodyPublishers.ofString(corpo, StandardCharsets.UTF_8)).build();
        // The response body is parsed as JSON whatever the status, so an error reply that is not
        // JSON makes readTree throw instead of returning a Resposta.
        var r = HttpClient.newHttpClient().send(pedido, HttpResponse.BodyHandlers.ofString());
        return new Resposta(r.statusCode(), JSON.readTree(r.body()));
    }

    /**
     * Copies into a HashMap because Map.of is immutable and the barcode is optional. Only a
     * product created with a barcode can be matched when the invoice is imported.
     */
    private long produto(String nome, String custo, String preco, String barras) {
        var dados = new java.util.HashMap<String, Object>(Map.of("descricao", nome, "precoCusto", custo, "precoVenda", preco));
        if (barras != null) dados.put("codigosBarras", List.of(barras));
        return chama("POST", "/api/produtos", dados, dono()).corpo().path("id").asLong();
    }

    /**
     * Always reads the balance with the owner session, whatever token the test is using.
     */
    private double saldo(long produtoId) {
        return chama("GET", "/api/produtos/" + produtoId, null, dono()).corpo().path("saldo").asDouble();
    }

    @Test
    void importaVinculaComFatorEConfere() throws Exception {
        String t = dono();
        String nota = xml();
        // A nota tem de ser da loja: com empresa cadastrada, o destinatário passa a ser ela.
        var empresa = chama("GET", "/api/configuracoes/empresa", null, t);
        // The recipient value in the file is replaced only when the company endpoint answers 200.
        // Otherwise the invoice is sent unchanged.
        if (empresa.status() == 200) nota = nota.replace("11222333000181", empresa.corpo().path("cnpj").asText());
        // Only the coffee gets a barcode. The import below links exactly one item, the first one,
        // to it, while the milk stays unlinked until it is linked by hand.
        long cafe = produto("Cafe torrado da loja 500g", "11.00", "18.00", "7898080800015");
        long leite = produto("Leite UHT da loja 1L", "3.50", "5.49", null);

        // Well-formed XML that is not an NF-e must still give 400 with error code
        // entrada_invalida, so parsing alone is not enough to be accepted.
        var naoENfe = envia("<pedido><item>1</item></pedido>", false, t);
        assertEquals(400, naoENfe.status());
        assertEquals("entrada_invalida", naoENfe.corpo().path("erro").asText());

        var importada = envia(nota, true, t);
        assertEquals(201, importada.status(), String.valueOf(importada.corpo()));
        JsonNode e = importada.corpo();
        long id = e.path("id").asLong();
        assertEquals(CHAVE, e.path("chaveAcesso").asText());
        assertEquals("importada", e.path("status").asText());
        assertEquals(1, e.path("itensVinculados").asInt());
        assertEquals(cafe, e.path("itens").get(0).path("produtoId").asLong());
        assertEquals(16.25, e.path("itens").get(0).path("precoVendaSugerido").asDouble());
        assertEquals("DISTRIBUIDORA TESTE DE ALIMENTOS LTDA", jdbc.sql(
                "SELECT razao_social FROM fornecedores WHERE cnpj_cpf = '45987321000160'").query(String.class).single());
        // The same invoice sent again, this time as raw application/xml, must be refused because
        // its access key is already stored.
        assertEquals(400, envia(nota, false, t).status()); // a mesma chave outra vez

        // Uses a limit of 200 so the new entry is still found when other tests have already
        // created entries.
        assertTrue(java.util.stream.StreamSupport.stream(chama("GET", "/api/entradas?limite=200", null, t)
                .corpo().spliterator(), false).anyMatch(x -> x.path("id").asLong() == id));
        assertEquals(295.9, chama("GET", "/api/entradas/" + id, null, t).corpo().path("valorTotal").asDouble());
        // Items come back in invoice order. Index 0 is the coffee, index 1 is the item that
        // becomes a new product on confirmation, and index 2 is the milk line.
        long itemLeite = e.path("itens").get(2).path("id").asLong();
        // The validity map is keyed by item id as text, which is why the id goes through
        // String.valueOf.
        var validades = chama("GET", "/api/entradas/" + id + "/validades", null, t).corpo();
        assertEquals("LT55", validades.path(String.valueOf(itemLeite)).path("lote").asText());
        assertEquals(0, chama("GET", "/api/entradas/" + id + "/validades/cobrar", null, t).corpo().size());

        String vincular = "/api/entradas/" + id + "/itens/" + itemLeite + "/vincular";
        // A packaging factor of zero is rejected with 400.
        assertEquals(400, chama("POST", vincular, Map.of("produtoId", leite, "fator", 0), t).status());
        // The factor multiplies the invoice quantity. The result 5.0 for factor 2.5 means the line
        // holds 2 units. The line cost is spread over the units that enter, so 96.00 / 5 = 19.20,
        // which puts the line total at 96.00.
        var meia = chama("POST", vincular, Map.of("produtoId", leite, "fator", 2.5), t).corpo().path("itens").get(2);
        assertEquals(5.0, meia.path("quantidadeQueEntra").asDouble());
        assertEquals(19.2, meia.path("custoUnitario").asDouble());
        // Linking again replaces the earlier factor instead of stacking on it: 2 × 12 = 24 units,
        // and 96.00 / 24 = 4.00 each.
        var caixa = chama("POST", vincular, Map.of("produtoId", leite, "fator", 12), t).corpo().path("itens").get(2);
        assertEquals(24.0, caixa.path("quantidadeQueEntra").asDouble());
        assertEquals(4.0, caixa.path("custoUnitario").asDouble());

        long itemCafe = e.path("itens").get(0).path("id").asLong();
        // The price map is keyed by item id as text. Only the coffee's sale price is overridden;
        // the other items keep their own prices.
        var conferida = chama("POST", "/api/entradas/" + id + "/conferir",
                Map.of("precos", Map.of(String.valueOf(itemCafe), "17.90")), t);
        assertEquals(200, conferida.status(), String.valueOf(conferida.corpo()));
        assertEquals("conferida", conferida.corpo().path("status").asText());
        // The sugar item had no product at import but carries a produtoId after confirmation, and
        // that id is used below as its product.
        long acucar = conferida.corpo().path("itens").get(1).path("produtoId").asLong();
        // Balances equal the quantities that entered: 10 of coffee, 24 of milk after the factor
        // 12, and 20 of sugar.
        assertEquals(10.0, saldo(cafe));
        assertEquals(24.0, saldo(leite));
        assertEquals(20.0, saldo(acucar));
        var novo = chama("GET", "/api/produtos/" + acucar, null, t).corpo();
        assertEquals(3.75, novo.path("precoCusto").asDouble()); // 74,90 / 20 = 3,745
        assertEquals(4.88, novo.path("precoVenda").asDouble()); // + 30 % de margem padrão
        assertEquals(17.90, chama("GET", "/api/produtos/" + cafe, null, t).corpo().path("precoVenda").asDouble());
        // The fine cost is kept in thousandths of a cent without rounding: 3.745 reais = 374.5
        // cents = 374500. The catalog cost is rounded to 3.75.
        assertEquals(374500L, jdbc.sql("SELECT custo_mcent FROM produto_custo_fino WHERE produto_id = :p")
                .param("p", acucar).query(Long.class).single());
        // Each linked product gets one cost-history row with origin entrada_nf. The milk row is
        // 400 cents, the per-unit cost after factor 12.
        assertEquals(List.of(1250L, 400L), List.of(cafe, leite).stream().map(p -> jdbc.sql(
                "SELECT custo_cent FROM produto_custo_historico WHERE produto_id = :p AND origem = 'entrada_nf'")
                .param("p", p).query(Long.class).single()).toList());
        // The sugar stock movement records the whole line cost, 74.90 = 7490 cents, and points
        // back to the entry through documento_id.
        assertEquals(7490L, jdbc.sql("SELECT custo_total_cent FROM estoque_movimentos WHERE produto_id = :p"
                + " AND tipo = 'entrada_nf' AND documento_id = :e").param("p", acucar).param("e", id).query(Long.class).single());
        // The milk lot is stored in thousandths: 24 units = 24000, under lot LT55 with its
        // validity date.
        assertEquals(24000L, jdbc.sql("SELECT quantidade_milesimo FROM produto_lotes WHERE produto_id = :p"
                + " AND lote = 'LT55' AND validade = '2027-03-31'").param("p", leite).query(Long.class).single());
        // Once the entry is confirmed, confirming it again and relinking its items both return
        // 400.
        assertEquals(400, chama("POST", "/api/entradas/" + id + "/conferir", null, t).status());
        assertEquals(400, chama("POST", vincular, Map.of("produtoId", leite, "fator", 6), t).status());

        // A próxima nota do fornecedor já chega com a caixa vinculada ao leite, fator 12.
        var outra = envia(nota.replace(CHAVE, CHAVE.substring(0, 30) + "9" + CHAVE.substring(31)), false, t).corpo();
        // The second invoice differs only in its key, so it is not refused as a duplicate. All
        // three items now link, and the milk line reuses the factor 12 saved from the first
        // invoice, giving 2 × 12 = 24.
        assertEquals(3, outra.path("itensVinculados").asInt());
        assertEquals(leite, outra.path("itens").get(2).path("produtoId").asLong());
        assertEquals(24.0, outra.path("itens").get(2).path("quantidadeQueEntra").asDouble());
    }

    @Test
    void leitorTiraOCustoDoItemEORastroMaisProximo() {
        // Three rastro entries come in the order B, A, X, and the last one uses a dd/MM/yyyy date
        // instead of ISO.
        String nfe = """
                <NFe><infNFe Id="NFe123"><ide><nNF>7</nNF></ide><emit><CNPJ>1</CNPJ></emit>
                <det nItem="1"><prod><cEAN>SEM GTIN</cEAN><qCom>1</qCom><vProd>10.00</vProd><vDesc>1.00</vDesc>
                <vFrete>0.50</vFrete><rastro><nLote>B</nLote><dVal>2027-05-01</dVal></rastro>
                <rastro><nLote>A</nLote><dVal>2027-02-01</dVal></rastro><rastro><nLote>X</nLote><dVal>31/01/2027</dVal></rastro></prod>
                <imposto><ICMS><ICMS10><CST>10</CST><vICMSST>2.00</vICMSST></ICMS10></ICMS>
                <IPI><IPITrib><vIPI>0.75</vIPI></IPITrib></IPI></imposto></det></infNFe></NFe>""";
        byte[] bytes = nfe.getBytes(StandardCharsets.UTF_8);
        var item = LeitorXmlNfe.ler(bytes).itens().get(0);
        // Cost adds the item's own charges and taxes: 10.00 − 1.00 discount + 0.50 freight + 2.00
        // ICMS-ST + 0.75 IPI = 12.25.
        assertEquals(new BigDecimal("12.25"), item.custoTotal());
        // The code is taken from the CST tag inside the ICMS10 group.
        assertEquals("10", item.cstOuCsosn());
        // An EAN field reading "SEM GTIN" counts as having no barcode.
        assertFalse(item.temCodigoDeBarras());
        // rastros lists entries in document order, so index 1 is lot A.
        assertEquals(new LeitorXmlNfe.Rastro("A", "2027-02-01"), LeitorXmlNfe.rastros(bytes).get(1));
        // A root with no infNFe and bytes that are not XML both raise XmlInvalido.
        assertThrows(LeitorXmlNfe.XmlInvalido.class, () -> LeitorXmlNfe.ler("<NFe/>".getBytes(StandardCharsets.UTF_8)));
        assertThrows(LeitorXmlNfe.XmlInvalido.class, () -> LeitorXmlNfe.ler("não é xml".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void fatorDeEmbalagemDivideOCustoEAMargemArredonda() {
        // Cents divided by thousandths of a unit: 9600 / 24.000 = 4.00, and 1000 / 3.000 =
        // 3.33333. BigDecimal equals also compares scale, so the scales 2 and 5 must match
        // exactly. A zero quantity returns 0.00 instead of dividing.
        assertEquals(new BigDecimal("4.00"), EntradaServico.custoFinoPorUnidade(9600, 24_000));
        assertEquals(new BigDecimal("3.33333"), EntradaServico.custoFinoPorUnidade(1000, 3_000));
        assertEquals(new BigDecimal("0.00"), EntradaServico.custoFinoPorUnidade(1000, 0));
        // The margin 3000 acts as 30.00%: 375 × 1.30 = 487.5, which rounds to 488. A zero cost
        // stays zero.
        assertEquals(488, EntradaServico.comMargem(375, 3000));
        assertEquals(0, EntradaServico.comMargem(0, 3000));
    }
}
