/*
 * Drives an NF-e model 55 over HTTP against the running program and the test SEFAZ that
 * SefazDeTeste serves. sobe makes certificates for the store and for a random customer CNPJ,
 * points the fiscal settings at the test SEFAZ, and registers two products and a full customer.
 * All tests on the one PER_CLASS instance share those ids. One test takes a draft through item
 * edits, transmission, DANFE and cancellation. Another asks for an issued note by its access key,
 * first as the issuer and then, after loja switches identity, as the recipient. The third checks
 * recipient validation directly.
 */
package br.com.norberel.pdv.fiscal.nfce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.fiscal.ChaveDeAcesso;
import br.com.norberel.pdv.entrada.EntradaPorChave;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * NF-e modelo 55 do rascunho ao cancelamento, com DANFE, e a mesma nota pedida pela chave pela
 * loja destinatária (DF-e e manifestação), com a SEFAZ substituta na 8099.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class Nfe55Test extends ProgramaNoAr {

    /**
     * CNPJ of the issuing store. The first test checks that the access key carries it at offset 6,
     * followed by model 55.
     */
    static final String LOJA = "11222333000181";

    @Autowired JdbcClient jdbc;
    @Autowired EntradaPorChave porChave;

    /**
     * Random valid CNPJ for the recipient store, so reruns on the same database are unlikely to
     * reuse a customer. Its first six digits also suffix the product codes.
     */
    final String cliente = documento(12);
    SefazDeTeste sefaz;
    Path pfxLoja, pfxCliente;
    /**
     * Session token. Every call sends it, and danfe puts it in the X-Sessao header.
     */
    String dono;
    long arroz, feijao, clienteId;

    @BeforeAll
    void sobe() throws Exception {
        // A single temporary folder holds both certificates and the test SEFAZ's data folder,
        // which later asserts inspect for event files.
        Path pasta = Files.createTempDirectory("nfe55-teste");
        pfxLoja = SefazDeTeste.certificado(pasta, LOJA);
        pfxCliente = SefazDeTeste.certificado(pasta, cliente);
        sefaz = new SefazDeTeste(pasta.resolve("sefaz"));
        // The token must exist before any chama, since loja and configura already send it.
        dono = dono();
        // The store identity and certificate go in first. The 24-hour cancellation limit set below
        // is what the first test's late cancellation expects to see in its message.
        loja(LOJA, pfxLoja);
        configura(Map.of("fiscal.certificado_senha", "senha123", "fiscal.ambiente", "2", "fiscal.uf", "MG",
                "fiscal.nfe_prazo_cancelamento_horas", "24", "fiscal.webservices_path", SefazDeTeste.ENDERECOS));
        String sufixo = cliente.substring(0, 6);
        arroz = produto("NFE55-A" + sufixo, "ARROZ TIPO 1 5KG", "27.90", "10063021");
        feijao = produto("NFE55-F" + sufixo, "FEIJAO CARIOCA 1KG", "8.49", "07133399");
        // indicadorIe 1 with an IE, and a full address with IBGE code. The first test expects the
        // IE indicator and the CNPJ from here in the authorized XML's dest group.
        clienteId = cliente(JSON.readValue("""
                {"nome":"MERCADO DESTINO LTDA","tipoPessoa":"J","documento":"%s","logradouro":"Rua B",
                 "numero":"20","bairro":"Savassi","codigoMunicipio":"3106200","municipio":"Belo Horizonte",
                 "uf":"MG","cep":"30140-000","inscricaoEstadual":"0623079040081","indicadorIe":"1","ativo":true}
                """.formatted(cliente), Map.class));
    }

    @AfterAll
    void desce() throws Exception {
        // Re-applies LOJA's identity, then blanks the certificate and webservice paths, so
        // whatever runs next in the same program finds no certificate.
        loja(LOJA, pfxLoja);
        configura(Map.of("fiscal.certificado_path", "", "fiscal.webservices_path", ""));
        sefaz.close();
    }

    @Test
    void rascunhoTransmitidoComDanfeECanceladoNoPrazo() throws Exception {
        // Cliente sem endereço: a tela diz o que falta, e a transmissão recusa sem gastar número.
        long semEndereco = cliente(Map.of("nome", "JOSE SEM ENDERECO", "documento", documento(9), "ativo", true));
        // Compared as a List, so both the items and their order matter.
        assertEquals(List.of("endereço completo (rua, bairro, cidade, UF e CEP)", "código IBGE da cidade"),
                JSON.convertValue(chama("GET", "/api/clientes/" + semEndereco + "/falta-para-nfe", null, dono)
                        .corpo().path("falta"), List.class));
        // No payment is given, so rascunho leaves the "pagamento" key out of the body.
        long recusada = rascunho(semEndereco, null);
        item(recusada, arroz, 1, null);
        // Read before the refused transmission. The assert below proves the refusal did not
        // consume a number.
        long proximo = proximoNumero();
        var recusa = chama("POST", "/api/nfe/" + recusada + "/transmitir", null, dono);
        assertEquals(422, recusa.status());
        assertEquals("Falta endereço do destinatário.", recusa.corpo().path("mensagem").asText());
        assertEquals(proximo, proximoNumero());

        // Rascunho: 3 arroz a 27,90 + 10 feijão a 7,99 (preço dado); o terceiro item sai.
        long id = rascunho(clienteId, "BOLETO");
        item(id, arroz, 3, null);
        item(id, feijao, 10, 7.99);
        item(id, feijao, 1, null);
        // Item numbers start at 1, so this removes the third add (1 feijão at list price), leaving
        // two rows.
        assertEquals(200, chama("DELETE", "/api/nfe/" + id + "/itens/3", null, dono).status());
        assertEquals(2, chama("GET", "/api/nfe/" + id + "/itens", null, dono).corpo().size());
        // Quantity 0 is refused with 422.
        assertEquals(422, chama("POST", "/api/nfe/" + id + "/itens", Map.of("produtoId", arroz, "quantidade", 0), dono).status());
        // The test expects the draft just created as the first row of the listing.
        var linha = chama("GET", "/api/nfe", null, dono).corpo().path(0);
        assertEquals(id, linha.path("id").asLong());
        // The em dash is the number shown before transmission. Total: 3 × 27.90 = 83.70, plus 10 ×
        // 7.99 = 79.90, gives 163.60, or 16360 cents.
        assertEquals("rascunho/\u2014/16360", linha.path("status").asText() + "/" + linha.path("numero").asText()
                + "/" + linha.path("totalCent").asLong());

        var r = chama("POST", "/api/nfe/" + id + "/transmitir", null, dono).corpo();
        assertEquals("autorizada", r.path("status").asText(), r.toString());
        // proximoNumero returns 0 when series 1 has no numbering row yet, and then the first
        // number is 1. Otherwise the note takes the number read before the refusal.
        assertEquals(proximo == 0 ? 1 : proximo, r.path("numero").asLong());
        String chave = r.path("chave").asText();
        // valida checks the key's check digit. startsWith at offset 6 checks the emitter CNPJ and
        // model right after the leading six digits.
        assertTrue(ChaveDeAcesso.valida(chave) && chave.startsWith(LOJA + "55", 6), chave);
        String xml = jdbc.sql("SELECT xml_protocolo FROM nfe WHERE id = ?").param(id).query(String.class).single();
        // Each fragment must appear in the stored protocol XML. indFinal 0 comes from
        // consumidorFinal false in rascunho. The payment group is the BOLETO draft's 163.60.
        for (String t : List.of("<dest><CNPJ>" + cliente + "</CNPJ>", "<indIEDest>1</indIEDest>", "<indFinal>0</indFinal>",
                "<indPag>1</indPag><tPag>15</tPag><vPag>163.60</vPag>", "<vNF>163.60</vNF>", "<nProt>" + r.path("protocolo").asText())) {
            assertTrue(xml.contains(t), t + " em " + xml);
        }
        // An authorized note cannot be transmitted again.
        assertEquals(422, chama("POST", "/api/nfe/" + id + "/transmitir", null, dono).status());

        // O DANFE A4: chave legível e em barras, protocolo, total, tarja de homologação.
        String danfe = danfe(id).body();
        // The regex puts a space after each four-digit group that is followed by another digit, so
        // 12345678 becomes 1234 5678 with no trailing space.
        for (String t : List.of(chave.replaceAll("(\\d{4})(?=\\d)", "$1 "), "<svg", r.path("protocolo").asText(),
                "163,60", "SEM VALOR FISCAL", "FOLHA 1/1")) {
            assertTrue(danfe.contains(t), t);
        }
        assertFalse(danfe.contains("N&Atilde;O AUTORIZADA"));
        // An id with no note gives 422 instead of a DANFE.
        assertEquals(422, danfe(987654321L).statusCode());

        // Cancelamento: fora do prazo do PDV, recusado sem ir à SEFAZ; no prazo, evento 135.
        String autorizada = jdbc.sql("SELECT data_autorizacao FROM nfe WHERE id = ?").param(id).query(String.class).single();
        // Setting the time 25 hours back passes the configured 24 hours. The refusal must come
        // from the PDV's own check.
        jdbc.sql("UPDATE nfe SET data_autorizacao = ? WHERE id = ?")
                .param(OffsetDateTime.now().minusHours(25).toString()).param(id).update();
        var tarde = chama("POST", "/api/nfe/" + id + "/cancelar", Map.of("motivo", "erro"), dono).corpo();
        assertFalse(tarde.path("cancelada").asBoolean());
        assertTrue(tarde.path("motivo").asText().contains("Passou o prazo de 24 horas"), tarde.toString());
        jdbc.sql("UPDATE nfe SET data_autorizacao = ? WHERE id = ?").param(autorizada).param(id).update();
        var cancelada = chama("POST", "/api/nfe/" + id + "/cancelar", Map.of("motivo", "erro"), dono).corpo();
        assertTrue(cancelada.path("cancelada").asBoolean(), cancelada.toString());
        // The stored justification is the fixed prefix followed by the motivo sent.
        assertEquals("cancelada/Cancelamento de NF-e no PDV: erro", jdbc.sql(
                "SELECT status || '/' || justificativa_cancelamento FROM nfe WHERE id = ?").param(id).query(String.class).single());
        // The test SEFAZ writes each accepted event as <chave>_<event code>_<sequence>.xml in its
        // data folder.
        assertTrue(Files.exists(sefaz.dados.resolve("eventos/" + chave + "_110111_1.xml")));
        assertTrue(danfe(id).body().contains("NF-e CANCELADA"));
        // The draft refused at the start never got authorized, so cancelling it reports
        // naoAutorizada instead of cancelling.
        assertTrue(chama("POST", "/api/nfe/" + recusada + "/cancelar", Map.of("motivo", "x"), dono)
                .corpo().path("naoAutorizada").asBoolean());
    }

    @Test
    void notaPedidaPelaChaveChegaPelaDistribuicaoDepoisDaCiencia() throws Exception {
        long id = rascunho(clienteId, "PIX");
        item(id, feijao, 5, null);
        String chave = chama("POST", "/api/nfe/" + id + "/transmitir", null, dono).corpo().path("chave").asText();

        // Pedida pela loja que emitiu (não é a destinatária): a SEFAZ não entrega.
        var alheia = chama("POST", "/api/entradas/chave", Map.of("chave", chave), dono).corpo().path("pedido");
        assertEquals("FALHOU", alheia.path("situacao").asText());
        assertTrue(alheia.path("mensagem").asText().contains("não foi emitida para o CNPJ da loja"), alheia.toString());
        // A well-formed key for LOJA with a random number between 999000 and 999998. completa adds
        // the check digit. The SEFAZ does not know it, so the message carries 217. The key is
        // deleted at the end of the test.
        String desconhecida = new ChaveDeAcesso(31, LocalDate.now(), LOJA, 55, 1,
                999_000 + ThreadLocalRandom.current().nextInt(999), 1, "12345678").completa();
        assertTrue(chama("POST", "/api/entradas/chave", Map.of("chave", desconhecida), dono)
                .corpo().path("pedido").path("mensagem").asText().contains("217"));
        // Only the last digit changes, by +1 mod 10 (7 becomes 8, 9 becomes 0). The broken check
        // digit gets 400.
        assertEquals(400, chama("POST", "/api/entradas/chave",
                Map.of("chave", chave.substring(0, 43) + (chave.charAt(43) - '0' + 1) % 10), dono).status());

        // A loja destinatária pede: vem o resumo, ela dá ciência e espera; o relógio busca o XML.
        loja(cliente, pfxCliente);
        try {
            var pedido = chama("POST", "/api/entradas/chave", Map.of("chave", chave), dono).corpo().path("pedido");
            assertEquals("AGUARDANDO", pedido.path("situacao").asText(), pedido.toString());
            assertEquals("ciencia", jdbc.sql("SELECT manifestacao FROM entradas_por_chave WHERE chave = ?")
                    .param(chave).query(String.class).single());
            assertTrue(Files.exists(sefaz.dados.resolve("eventos/" + chave + "_210210_1.xml")));
            assertTrue(chama("GET", "/api/entradas/chave", null, dono).corpo().toString().contains(chave));
            // Clearing the next-attempt time makes the request due now, so retomarPendentes
            // fetches it at once instead of waiting.
            jdbc.sql("UPDATE entradas_por_chave SET proxima_tentativa_em = NULL WHERE chave = ?").param(chave).update();
            porChave.retomarPendentes();
            assertEquals("importada", jdbc.sql("SELECT situacao FROM entradas_por_chave WHERE chave = ?")
                    .param(chave).query(String.class).single());
            // 5 × 8.49 = 42.45, or 4245 cents. The ciência recorded on the request carries over to
            // the imported entry.
            assertEquals("importada/ciencia/4245", jdbc.sql("""
                    SELECT status || '/' || manifestacao || '/' || valor_total_cent FROM entradas_nf WHERE chave_acesso = ?
                    """).param(chave).query(String.class).single());
            assertFalse(chama("GET", "/api/entradas/chave", null, dono).corpo().toString().contains(chave));
        } finally {
            loja(LOJA, pfxLoja);
        }

        // Descartar um pedido que falhou.
        assertEquals(200, chama("DELETE", "/api/entradas/chave/" + desconhecida, null, dono).status());
        assertFalse(chama("GET", "/api/entradas/chave", null, dono).corpo().toString().contains(desconhecida));
    }

    @Test
    void destinatarioIncompletoEhRecusadoComOQueFalta() {
        // Built with nulls and used without the server. Only conferirDestinatario is called.
        var montador = new MontadorNfe55(null, null);
        // Valid case: CNPJ with correct check digits, non-blank bairro, 7-digit IBGE code and
        // 8-digit CEP.
        var ok = new MontadorNfe55.Destinatario(cliente, "MERCADO", null, "9", "Rua B", "20", null, "Centro",
                "3106200", "Belo Horizonte", "MG", "30140-000", null);
        montador.conferirDestinatario(ok);
        // Each key is a fragment the exception message must contain. The wrong values are a
        // 13-digit document, a 14-digit one with a bad check digit, a blank bairro, a 6-digit IBGE
        // code and a 7-digit CEP. An unhyphenated 8-digit CEP passes.
        Map<String, MontadorNfe55.Destinatario> erradas = Map.of(
                "incompleto", new MontadorNfe55.Destinatario("1122233300018", "M", null, "9", "R", "1", null, "C",
                        "3106200", "BH", "MG", "30140000", null),
                "não existe", new MontadorNfe55.Destinatario("11222333000182", "M", null, "9", "R", "1", null, "C",
                        "3106200", "BH", "MG", "30140000", null),
                "bairro", new MontadorNfe55.Destinatario(cliente, "M", null, "9", "R", "1", null, " ",
                        "3106200", "BH", "MG", "30140000", null),
                "IBGE", new MontadorNfe55.Destinatario(cliente, "M", null, "9", "R", "1", null, "C",
                        "310620", "BH", "MG", "30140000", null),
                "CEP", new MontadorNfe55.Destinatario(cliente, "M", null, "9", "R", "1", null, "C",
                        "3106200", "BH", "MG", "3014000", null));
        erradas.forEach((falta, d) -> assertTrue(assertThrows(MontadorNfe55.NfeImpossivel.class,
                () -> montador.conferirDestinatario(d)).getMessage().contains(falta), falta));
        assertThrows(MontadorNfe55.NfeImpossivel.class, () -> montador.conferirDestinatario(null));

        // O cadastro cobra a IE de quem se diz contribuinte.
        long contribuinte = cliente(Map.of("nome", "CONTRIBUINTE SEM IE", "documento", documento(12), "logradouro", "R",
                "bairro", "C", "municipio", "BH", "uf", "MG", "cep", "30140000", "codigoMunicipio", "3106200",
                "indicadorIe", "1", "ativo", true));
        assertEquals("[\"inscrição estadual\"]", chama("GET", "/api/clientes/" + contribuinte + "/falta-para-nfe",
                null, dono).corpo().path("falta").toString());
    }

    private long proximoNumero() {
        // COALESCE turns "no row for model 55 series 1" into 0. The first test maps that 0 to
        // number 1.
        return jdbc.sql("SELECT COALESCE(MAX(proximo_numero), 0) FROM nfe_numeracao WHERE modelo = 55 AND serie = 1")
                .query(Long.class).single();
    }

    private long rascunho(long cliente, String pagamento) {
        // Map.of is immutable and takes no null values, so a HashMap copy takes the optional
        // payment only when one is given.
        var corpo = new java.util.HashMap<String, Object>(Map.of("clienteId", cliente, "consumidorFinal", false));
        if (pagamento != null) corpo.put("pagamento", pagamento);
        var r = chama("POST", "/api/nfe", corpo, dono);
        assertEquals(200, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("id").asLong();
    }

    private void item(long nfe, long produto, int quantidade, Double preco) {
        // Without precoUnitario the program prices the item itself. The first test's total depends
        // on arroz coming in at 27.90.
        var corpo = new java.util.HashMap<String, Object>(Map.of("produtoId", produto, "quantidade", quantidade));
        if (preco != null) corpo.put("precoUnitario", preco);
        assertEquals(200, chama("POST", "/api/nfe/" + nfe + "/itens", corpo, dono).status());
    }

    private HttpResponse<String> danfe(long id) throws Exception {
        // Goes straight through HttpClient and returns the raw response, so callers read the HTML
        // body and check the status. An unknown id gives 422.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + porta + "/api/nfe/" + id + "/danfe")).header("X-Sessao", dono).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private long produto(String codigo, String descricao, String preco, String ncm) {
        // Product creation answers 201, unlike customer creation's 200. A stock of 100 leaves room
        // for every item added.
        var r = chama("POST", "/api/produtos", Map.of("descricao", descricao, "codigoInterno", codigo,
                "unidadeVenda", "UN", "precoVenda", preco, "ncm", ncm, "origem", "0", "csosn", "102",
                "saldoInicial", 100), dono);
        assertEquals(201, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("id").asLong();
    }

    private long cliente(Map<?, ?> dados) {
        var r = chama("POST", "/api/clientes", dados, dono);
        assertEquals(200, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("id").asLong();
    }

    private void loja(String cnpj, Path pfx) throws Exception {
        // Fills NfceTest's company template with the CNPJ and a fixed CEP, then points the
        // certificate at the matching file, so identity and certificate always change together.
        assertEquals(200, chama("PUT", "/api/configuracoes/empresa",
                JSON.readValue(NfceTest.EMPRESA.formatted(cnpj, "30110000"), Map.class), dono).status());
        configura(Map.of("fiscal.certificado_path", pfx.toString()));
    }

    private void configura(Map<String, String> valores) {
        // One PUT per key. Map.of gives no iteration order, so callers must not depend on which
        // key lands first.
        valores.forEach((k, v) -> assertEquals(200,
                chama("PUT", "/api/configuracoes/" + k, Map.of("valor", v), dono).status()));
    }

    /** CPF (9) ou CNPJ (12) ao acaso, com os dígitos verificadores. */
    static String documento(int base) {
        var d = new StringBuilder();
        // The first digit is 1 to 9, so the result never starts with zero.
        for (int i = 0; i < base; i++) d.append(i == 0 ? 1 + ThreadLocalRandom.current().nextInt(9)
                : ThreadLocalRandom.current().nextInt(10));
        // For a CNPJ, digits 9 to 12 become 0001 before the check digits.
        if (base == 12) d.replace(8, 12, "0001");
        // Two rounds. The second one also weighs the check digit the first round appended.
        for (int n = 0; n < 2; n++) {
            int soma = 0;
            // Weights start at 2 on the rightmost digit. For a CNPJ they wrap back to 2 after 9;
            // for a CPF they run up to 10, then 11. Example: base 111111111 gives a sum of 54,
            // remainder 10, digit 1. The second round gives 65, remainder 10, digit 1, so the CPF
            // is 11111111111.
            for (int i = d.length() - 1, peso = 2; i >= 0; i--, peso++) {
                if (base == 12 && peso > 9) peso = 2;
                soma += (d.charAt(i) - '0') * peso;
            }
            int resto = soma % 11;
            // A remainder of 0 or 1 gives digit 0. Otherwise the digit is 11 minus the remainder.
            d.append(resto < 2 ? 0 : 11 - resto);
        }
        return d.toString();
    }
}
