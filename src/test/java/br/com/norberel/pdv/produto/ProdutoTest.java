/*
 * Exercises product endpoints end to end through HTTP and the database. It covers create,
 * copy-from-similar, search, code lookup and partial update, and NCM search and suggestion with
 * the startup scan. It also covers price lookup from scale labels and barcodes, saved weights, and
 * the fiscal spreadsheet export and import. Helpers build request bodies from key/value pairs and
 * read single columns with JdbcClient. Raw HttpClient calls carry the X-Sessao token where exact
 * bytes matter or a multipart upload is needed.
 */
package br.com.norberel.pdv.produto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.balanca.LeitorEtiqueta;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/** Cadastro, NCM, sugestão, consulta de preço, pesos salvos e planilha fiscal pelo HTTP. */
class ProdutoTest extends ProgramaNoAr {

    @Autowired JdbcClient jdbc;
    @Autowired VarreduraDeNcm varredura;

    /**
     * Reads the varargs as alternating key and value; an odd count throws when pares[i + 1] is
     * read. It fails with the response body as the message when the status is not 201.
     */
    private JsonNode cria(String token, Object... pares) {
        Map<String, Object> corpo = new HashMap<>();
        for (int i = 0; i < pares.length; i += 2) corpo.put((String) pares[i], pares[i + 1]);
        var r = chama("POST", "/api/produtos", corpo, token);
        assertEquals(201, r.status(), String.valueOf(r.corpo()));
        return r.corpo();
    }

    /**
     * single() needs exactly one row, so the query must match just the given id.
     */
    private String sql(String consulta, long id) {
        return jdbc.sql(consulta).param("id", id).query(String.class).single();
    }

    @Test
    void cadastroBuscaCodigosEAtualizacao() {
        String t = dono();
        long id = cria(t, "descricao", "Quixaba Curada Fatiada", "unidadeVenda", "KG", "precoVenda", 23.9,
                "ncm", "04061010", "csosn", "102", "origem", "2", "codigoInterno", "QX-01",
                "codigosBarras", List.of("7890000098101", "17890000098108")).path("id").asLong();
        // "parecido com": sem NCM, herda a classificação do produto indicado e fica para revisar
        var parecido = chama("POST", "/api/produtos?parecidoCom=" + id,
                Map.of("descricao", "Quixaba Outra", "precoVenda", 5), t).corpo();
        // The copy sent no NCM, yet it inherits 04061010 from the indicated product and is flagged
        // cadastroIncompleto.
        assertEquals("04061010", parecido.path("ncm").asText());
        assertTrue(parecido.path("cadastroIncompleto").asBoolean());

        // The partial term "quixab" matches both products, so total is 2 while limite=1 returns a
        // single item.
        var pagina = chama("GET", "/api/produtos?q=quixab&limite=1&pagina=1", null, t).corpo();
        assertEquals(2, pagina.path("total").asLong());
        assertEquals("Quixaba Outra", pagina.path("itens").get(0).path("descricao").asText());
        // With the SEM_DADO_FISCAL filter only one of the two matches remains.
        var semFiscal = chama("GET", "/api/produtos?q=quixaba&filtro=SEM_DADO_FISCAL", null, t).corpo();
        assertEquals(1, semFiscal.path("total").asLong());
        // A query of only punctuation ("-- :" once decoded) is expected to filter nothing, so
        // total equals totalGeral.
        var soPontuacao = chama("GET", "/api/produtos?q=--%20:&limite=1", null, t);
        assertEquals(200, soPontuacao.status());
        assertEquals(soPontuacao.corpo().path("totalGeral"), soPontuacao.corpo().path("total"));

        assertEquals(id, chama("GET", "/api/produtos/" + id, null, t).corpo().path("id").asLong());
        assertEquals(404, chama("GET", "/api/produtos/987654321", null, t).status());
        // The 13-digit barcode, the 14-digit code and the internal code QX-01 all resolve to the
        // same product.
        for (String codigo : List.of("7890000098101", "17890000098108", "QX-01")) {
            assertEquals(id, chama("GET", "/api/produtos/codigo/" + codigo, null, t).corpo().path("id").asLong());
        }
        assertEquals(404, chama("GET", "/api/produtos/codigo/7890000098999", null, t).status());

        // atualização que manda só CEST e CSOSN não mexe na origem
        var atualizado = chama("PUT", "/api/produtos/" + id, Map.of("cest", "0300100", "csosn", "500",
                "precoVenda", 24.5), t);
        assertEquals(200, atualizado.status());
        assertEquals(24.5, atualizado.corpo().path("precoVenda").asDouble());
        // The PUT sent no origem, and the stored row still shows origem 2 next to the new CSOSN
        // and CEST.
        assertEquals("2|500|0300100", sql("SELECT origem || '|' || csosn || '|' || cest"
                + " FROM produto_tributacao WHERE produto_id = :id", id));

        // A four-digit NCM is rejected, and campo names the field at fault. A barcode already in
        // use is rejected with campo codigosBarras, and origem 9 is refused.
        var ncmCurto = chama("POST", "/api/produtos", Map.of("descricao", "Errado", "ncm", "0406"), t);
        assertEquals(400, ncmCurto.status());
        assertEquals("ncm", ncmCurto.corpo().path("campo").asText());
        var repetido = chama("POST", "/api/produtos",
                Map.of("descricao", "Repetido", "codigosBarras", List.of("7890000098101")), t);
        assertEquals("codigosBarras", repetido.corpo().path("campo").asText());
        assertEquals(400, chama("PUT", "/api/produtos/" + id, Map.of("origem", "9"), t).status());
    }

    @Test
    void ncmSugestaoPelaSemelhancaEVarreduraDosSemNcm() {
        String t = dono();
        // Lookup works by code prefix and by partial words. A single letter or punctuation alone
        // returns an empty list.
        var porCodigo = chama("GET", "/api/produtos/ncm?q=0406", null, t).corpo();
        assertEquals("04061010", porCodigo.get(0).path("codigo").asText());
        var porPalavra = chama("GET", "/api/produtos/ncm?q=queijos%20mozar", null, t).corpo();
        assertEquals("04061010", porPalavra.get(0).path("codigo").asText());
        assertEquals(0, chama("GET", "/api/produtos/ncm?q=--%20%3A", null, t).corpo().size());
        assertEquals(0, chama("GET", "/api/produtos/ncm?q=a", null, t).corpo().size());

        long modelo = cria(t, "descricao", "Pitangueira Seca", "precoVenda", 7, "ncm", "07133319",
                "csosn", "102", "codigosBarras", List.of("7891119098201")).path("id").asLong();
        // The plural "Pitangueiras" still finds the model created just above. A barcode that
        // shares the model's leading digits but differs at the end also finds it. An unmatched
        // description gives 204.
        var peloNome = chama("GET", "/api/produtos/classificacao-sugerida?descricao=Pitangueiras", null, t);
        assertEquals("07133319", peloNome.corpo().path("ncm").asText());
        assertEquals(modelo, peloNome.corpo().path("modeloId").asLong());
        var peloFabricante = chama("GET", "/api/produtos/classificacao-sugerida?codigo=7891119098299", null, t);
        assertEquals(modelo, peloFabricante.corpo().path("modeloId").asLong());
        assertEquals(204, chama("GET", "/api/produtos/classificacao-sugerida?descricao=Xq", null, t).status());

        // nasce sem NCM e sem vizinho; o vizinho chega depois e a varredura da partida classifica
        long orfao = cria(t, "descricao", "Jambolao Xurupita", "precoVenda", 3).path("id").asLong();
        // The orphan has no neighbour when created, so it gets no NCM.
        assertTrue(chama("GET", "/api/produtos/" + orfao, null, t).corpo().path("ncm").isNull());
        cria(t, "descricao", "Jambolao Moido", "precoVenda", 4, "ncm", "07133399", "csosn", "102");
        // Calls the startup scan directly; it classifies the orphan from the neighbour created
        // afterwards and flags the record as incomplete.
        varredura.aoSubir();
        var classificado = chama("GET", "/api/produtos/" + orfao, null, t).corpo();
        assertEquals("07133399", classificado.path("ncm").asText());
        assertTrue(classificado.path("cadastroIncompleto").asBoolean());
    }

    @Test
    void consultaDePrecoPorEtiquetaECodigoEPesosSalvos() {
        String t = dono();
        long id = cria(t, "descricao", "Cambuci Granel", "unidadeVenda", "KG", "precoVenda", 23.9,
                "ncm", "04061010", "balancaPlu", 98701, "codigosBarras", List.of("7890000098705")).path("id").asLong();
        // In price mode the label carries PLU 98701 and total 2988 cents. The quantity is worked
        // out from the 2390 price per kg: 2988 / 2390 ≈ 1.25 kg, stored as 1250.
        String etiqueta = LeitorEtiqueta.montaEtiqueta(98701, 2988);
        var porValor = chama("GET", "/api/produtos/consulta/" + etiqueta, null, t).corpo();
        assertEquals(id, porValor.path("produto").path("id").asLong());
        assertEquals(1250, porValor.path("quantidadeMilesimo").asLong());
        assertEquals(2988, porValor.path("totalCent").asLong());
        assertEquals("balanca", porValor.path("origem").asText());
        // Adds 1 mod 10 to the thirteenth digit, so the check digit no longer matches and the
        // lookup gives 404.
        String dvErrado = etiqueta.substring(0, 12) + (etiqueta.charAt(12) - '0' + 1) % 10;
        assertEquals(404, chama("GET", "/api/produtos/consulta/" + dvErrado, null, t).status());
        var porCodigo = chama("GET", "/api/produtos/consulta/7890000098705", null, t).corpo();
        assertEquals("barras", porCodigo.path("origem").asText());
        // A plain barcode yields a unit price of 23.90, which is 2390 cents.
        assertEquals(2390, porCodigo.path("totalCent").asLong());
        // Switches the label mode to weight; finally puts it back to preco so later tests see
        // price mode again.
        try {
            chama("PUT", "/api/configuracoes/balanca.modo_etiqueta", Map.of("valor", "peso"), t);
            // In weight mode the same PLU with 1250 is read as 1.250 kg, and the total 2988 is
            // computed from the price.
            var porPeso = chama("GET", "/api/produtos/consulta/" + LeitorEtiqueta.montaEtiqueta(98701, 1250), null, t);
            assertEquals(1250, porPeso.corpo().path("quantidadeMilesimo").asLong());
            assertEquals(2988, porPeso.corpo().path("totalCent").asLong());
        } finally {
            chama("PUT", "/api/configuracoes/balanca.modo_etiqueta", Map.of("valor", "preco"), t);
        }

        String pesos = "/api/produtos/" + id + "/pesos";
        // Posting 0.5 a second time does not add a duplicate, and the returned list is sorted
        // ascending.
        chama("POST", pesos, Map.of("quantidade", 0.5), t);
        chama("POST", pesos, Map.of("quantidade", 0.25), t);
        var lista = chama("POST", pesos, Map.of("quantidade", 0.5), t).corpo();
        assertEquals(List.of(0.25, 0.5), List.of(lista.get(0).path("quantidade").asDouble(),
                lista.get(1).path("quantidade").asDouble()));
        assertEquals(lista, chama("GET", pesos, null, t).corpo());
        // Both 0 and 1000 are rejected with peso_invalido, and an unknown product id gives 400.
        for (double errado : new double[] {0, 1000}) {
            var r = chama("POST", pesos, Map.of("quantidade", errado), t);
            assertEquals(400, r.status());
            assertEquals("peso_invalido", r.corpo().path("erro").asText());
        }
        assertEquals(400, chama("POST", "/api/produtos/987654321/pesos", Map.of("quantidade", 1), t).status());
        // DELETE returns the remaining list, which leaves only 0.5.
        var sobra = chama("DELETE", pesos + "/" + lista.get(0).path("id").asLong(), null, t).corpo();
        assertEquals(1, sobra.size());
        // One kept weight plus eight new ones makes nine, and a tenth is refused; the row count
        // confirms nine stored.
        for (int i = 1; i <= 8; i++) chama("POST", pesos, Map.of("quantidade", i), t);
        assertEquals(400, chama("POST", pesos, Map.of("quantidade", 9), t).status());
        assertEquals(9, jdbc.sql("SELECT COUNT(*) FROM produto_pesos_salvos WHERE produto_id = :id")
                .param("id", id).query(Integer.class).single());
    }

    @Test
    void planilhaFiscalIdaEVolta() throws Exception {
        String t = dono();
        long cafe = cria(t, "descricao", "Umbuzeiro Torrado", "precoVenda", 9, "ncm", "09012100",
                "csosn", "102").path("id").asLong();
        long arroz = cria(t, "descricao", "Umbuzeiro Polido", "precoVenda", 9, "ncm", "10063021",
                "csosn", "102").path("id").asLong();
        long travado = cria(t, "descricao", "Umbuzeiro Travado", "precoVenda", 9, "ncm", "99999999",
                "csosn", "102").path("id").asLong();

        // The default export starts with a UTF-8 BOM and a CRLF header. It lists the product whose
        // NCM is 99999999 but not the coffee one, whose NCM is valid.
        String trava = new String(baixa("/api/produtos/planilha-fiscal", t), StandardCharsets.UTF_8);
        assertTrue(trava.startsWith("\uFEFF" + PlanilhaFiscal.CABECALHO + "\r\n"));
        assertTrue(trava.contains("\r\n" + travado + ";;Umbuzeiro Travado;UN;99999999;;102;"), trava);
        assertFalse(trava.contains("\r\n" + cafe + ";"));

        String todos = new String(baixa("/api/produtos/planilha-fiscal?todos=true", t), StandardCharsets.UTF_8);
        String linhaCafe = linhaDe(todos, cafe);
        String linhaArroz = linhaDe(todos, arroz);
        assertEquals(cafe + ";;Umbuzeiro Torrado;UN;09012100;;102;;200003 redução de 100% (Anexo I);", linhaCafe);
        // a volta sem mudança não altera nada nem acusa erro
        var igual = envia("previa", PlanilhaFiscal.CABECALHO + "\r\n" + linhaCafe + "\r\n" + linhaArroz + "\r\n", t);
        assertEquals(2, igual.path("linhasLidas").asInt());
        assertEquals(0, igual.path("alteracoes").size());
        assertEquals(0, igual.path("erros").size());

        // NCM sem o zero à esquerda e cClassTrib; uma linha com NCM fora da tabela e uma de id inexistente
        String editada = "\uFEFFid;descricao;ncm;csosn;ibscbs_cclasstrib\r\n"
                + cafe + ";\"Umbuzeiro; torrado \"\"especial\"\"\";4061010;102;200003\r\n"
                + arroz + ";Umbuzeiro Polido;99999999;102;\r\n"
                + "987654321;Nada;10063021;;\r\n";
        // Previewing writes nothing: two errors are reported, only coffee counts as changed, and
        // its NCM in the database is unchanged.
        var previa = envia("previa", editada, t);
        assertFalse(previa.path("gravado").asBoolean());
        assertEquals(3, previa.path("linhasLidas").asInt());
        assertEquals(1, previa.path("produtosAlterados").asInt());
        assertEquals(2, previa.path("erros").size());
        assertTrue(previa.path("erros").get(0).path("mensagem").asText().contains("não existe na tabela"));
        assertEquals("09012100", sql("SELECT ncm FROM produtos WHERE id = :id", cafe));

        // Applying writes coffee's NCM and sets CST 200 with cClassTrib 200003. The arroz line had
        // an error, so its NCM stays 10063021.
        var aplicada = envia("aplicar", editada, t);
        assertTrue(aplicada.path("gravado").asBoolean());
        assertEquals("04061010", sql("SELECT ncm FROM produtos WHERE id = :id", cafe));
        assertEquals("200|200003", sql("SELECT ibscbs_cst || '|' || ibscbs_cclasstrib"
                + " FROM produto_tributacao WHERE produto_id = :id", cafe));
        assertEquals("10063021", sql("SELECT ncm FROM produtos WHERE id = :id", arroz));

        // separador vírgula e arquivo em Windows-1252
        byte[] ansi = ("id,descrição,csosn\r\n" + arroz + ",Umbuzeiro Polido,900\r\n").getBytes("windows-1252");
        var semCest = envia("previa", ansi, t);
        assertTrue(semCest.path("erros").get(0).path("mensagem").asText().contains("exige CEST"));
        // A sheet with no id column is refused outright with 400 and planilha_invalida.
        var semId = envia("previa", "codigo;ncm\r\n1;04061010\r\n", t);
        assertEquals(400, semId.path("status").asInt());
        assertEquals("planilha_invalida", semId.path("erro").asText());
    }

    /**
     * Joins the lines that start with the product id and strips the result.
     */
    private static String linhaDe(String csv, long id) {
        return csv.lines().filter(l -> l.startsWith(id + ";")).collect(Collectors.joining()).strip();
    }

    /**
     * Raw bytes are fetched so the BOM and encoding can be checked as sent.
     */
    private byte[] baixa(String caminho, String token) throws Exception {
        var r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + porta + caminho))
                .header("X-Sessao", token).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    /**
     * Accepts either a String, sent as UTF-8, or a byte array, sent unchanged so the Windows-1252
     * case survives. The multipart body is built by hand with a boundary based on nanoTime. A
     * status field is added to the JSON when the response is not 200, so callers can assert on it.
     */
    private JsonNode envia(String acao, Object arquivo, String token) throws Exception {
        byte[] conteudo = arquivo instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : (byte[]) arquivo;
        String limite = "----limite" + System.nanoTime();
        var corpo = new java.io.ByteArrayOutputStream();
        corpo.writeBytes(("--" + limite + "\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\"p.csv\""
                + "\r\nContent-Type: text/csv\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        corpo.writeBytes(conteudo);
        corpo.writeBytes(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        var r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + porta + "/api/produtos/planilha-fiscal/" + acao))
                .header("X-Sessao", token).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofByteArray(corpo.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
        JsonNode json = JSON.readTree(r.body());
        if (r.statusCode() != 200) ((com.fasterxml.jackson.databind.node.ObjectNode) json).put("status", r.statusCode());
        return json;
    }
}
