/*
 * Drives the whole NFC-e flow through the running program's HTTP API, RepositorioNfce, the cupom
 * printer and the database, with SefazDeTeste answering the fiscal web service calls. The
 * PER_CLASS lifecycle lets the non-static sobe keep the temp folder, SefazDeTeste, owner session
 * and product ids in fields shared by every test. sobe must run first: it registers the company,
 * points the fiscal settings at the generated certificate and at SefazDeTeste, and creates the two
 * products. Each test opens and closes sales through vendaFechada, then checks the note,
 * printouts, panel or canary; desce clears the certificate and service paths afterwards.
 */
package br.com.norberel.pdv.fiscal.nfce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.fiscal.ChaveDeAcesso;
import br.com.norberel.pdv.venda.VendaServico;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * NFC-e do fechamento ao cancelamento, painel, canário e IBPT, com a SEFAZ substituta
 * (stubs/sefaz) de pé na porta 8099 e um A1 feito na hora pelo keytool.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NfceTest extends ProgramaNoAr {

    /**
     * The same CNPJ goes into the certificate and the company record, and is checked again inside
     * the access key.
     */
    static final String CNPJ = "11222333000181";
    static final long SESSAO = 990009; // só as vendas deste teste
    /**
     * Filled by empresa with the CNPJ and a CEP, so a test can swap in a malformed CEP.
     */
    static final String EMPRESA = """
            {"cnpj":"%s","razaoSocial":"LOJA NFCE TESTE LTDA","inscricaoEstadual":"0623079040081",
             "crt":1,"logradouro":"Rua A","numero":"10","bairro":"Centro","codigoMunicipio":"3106200",
             "municipio":"Belo Horizonte","uf":"MG","codigoUf":31,"cep":"%s"}""";

    @Autowired ImpressoraCupom impressora;
    @Autowired RepositorioNfce notas;
    @Autowired VendaServico vendas;
    @Autowired AgendaDoCanario agenda;
    @Autowired JdbcClient jdbc;

    SefazDeTeste sefaz;
    Path dados;
    /**
     * Lines SefazDeTeste has written; they are counted to tell whether an authorization request
     * reached it.
     */
    List<String> saidaDaSefaz;
    String dono;
    long leite, carne;

    @BeforeAll
    void sobe() throws Exception {
        Path pasta = Files.createTempDirectory("nfce-teste");
        Path pfx = SefazDeTeste.certificado(pasta, CNPJ);
        sefaz = new SefazDeTeste(pasta.resolve("sefaz"));
        dados = sefaz.dados;
        saidaDaSefaz = sefaz.saida;

        dono = dono();
        empresa("30110000");
        // Environment 2, emitir_somente_cartao off, a 30-minute cancellation limit and the canary
        // on; webservices_path sends the calls to SefazDeTeste.
        configura(Map.of("fiscal.certificado_path", pfx.toString(), "fiscal.certificado_senha", "senha123",
                "fiscal.ambiente", "2", "fiscal.uf", "MG", "fiscal.emitir_somente_cartao", "false",
                "fiscal.prazo_cancelamento_min", "30", "fiscal.canario_ativo", "true",
                "fiscal.webservices_path", SefazDeTeste.ENDERECOS));
        assertTrue(chama("GET", "/api/fiscal/situacao", null, dono).corpo().path("podeEmitir").asBoolean());
        // Origin "1" on the meat is what makes the IBPT imported rate apply to it below.
        leite = produto("NFCE9-LEITE", "LEITE EM PO 400G", "15.90", "04022910", "0");
        carne = produto("NFCE9-CARNE", "CARNE IMPORTADA KG", "39.99", "02013000", "1");
    }

    @AfterAll
    void desce() throws Exception {
        // As outras classes dividem o banco: sem certificado, as vendas delas ficam sem nota.
        configura(Map.of("fiscal.certificado_path", "", "fiscal.webservices_path", ""));
        sefaz.close();
    }

    @Test
    void vendaFechadaSaiComNotaAutorizadaComTributosImpressaECancelada() throws Exception {
        // Tabela do IBPT: a linha de exceção (ex 01) não entra; arquivo torto é 400.
        String ibpt = "codigo;ex;tipo;descricao;nacionalfederal;importadosfederal;estadual;municipal;"
                + "vigenciainicio;vigenciafim;chave;versao;fonte\n"
                + "04022910;;0;Leite;4.20;10.50;18.00;0.00;01/01/2020;31/12/2099;X;26.2.A;IBPT\n"
                + "02013000;;0;Carne;5.00;12.00;7.00;0.00;01/01/2020;31/12/2099;X;26.2.A;IBPT\n"
                + "02013000;01;0;Carne ex;9.00;9.00;9.00;0.00;01/01/2020;31/12/2099;X;26.2.A;IBPT\n";
        assertEquals(200, ibpt(ibpt).statusCode());
        // The version is read back from the versao column of the uploaded rows.
        assertEquals("26.2.A", chama("GET", "/api/fiscal/ibpt", null, dono).corpo().path("versao").asText());
        // A file lacking the expected columns is refused with tabela_ibpt_invalida.
        var torto = ibpt("codigo;tipo\n123;0\n");
        assertEquals(400, torto.statusCode());
        assertTrue(torto.body().contains("tabela_ibpt_invalida"));

        // 2 leites (31,80) + meio quilo de carne importada (20,00) - 1,00 de desconto na venda.
        long venda = vendaFechada("1.00", "50.80", Map.of("formaPagamentoId", 1, "valor", 50.80, "recebido", 60));
        var nota = chama("GET", "/api/fiscal/vendas/" + venda + "/nota", null, dono).corpo();
        assertEquals("autorizada", nota.path("status").asText(), nota.toString());
        String chave = nota.path("chave").asText();
        // The expected yyMM is taken in the São Paulo zone so it matches the month in the key.
        String aamm = LocalDate.now(ZoneId.of("America/Sao_Paulo")).format(DateTimeFormatter.ofPattern("yyMM"));
        assertTrue(ChaveDeAcesso.valida(chave));
        // The first 35 digits are UF 31 (2), yyMM (4), CNPJ (14), model 65 (2), series 001 (3),
        // the number zero-padded to 9, and emission type 1 (1).
        assertEquals("31" + aamm + CNPJ + "65" + "001" + "%09d".formatted(nota.path("numero").asLong()) + "1",
                chave.substring(0, 35));

        // Totais, desconto rateado (61 + 39) e tributos por item, com a alíquota de importado na carne.
        long nfceId = notas.idDaVenda(venda).orElseThrow();
        String xml = notas.porId(nfceId).orElseThrow().xmlProtocolo();
        // The 1.00 discount splits as 61.39 and 38.61 cents; the floors 61 and 38 leave one cent,
        // which goes to the larger fraction, .61, so the meat gets 39.
        assertTrue(xml.contains("<vDesc>0.61</vDesc>") && xml.contains("<vDesc>0.39</vDesc>"), xml);
        assertTrue(xml.contains("<vProd>51.80</vProd><vFrete>0.00</vFrete><vSeg>0.00</vSeg><vDesc>1.00</vDesc>"), xml);
        assertTrue(xml.contains("<vNF>50.80</vNF>") && xml.contains("<vTroco>9.20</vTroco>"), xml);
        // The figures match values net of discount: federal 31.19 × 4.20% + 19.61 × 12.00% ≈ 3.66
        // and state 31.19 × 18% + 19.61 × 7% ≈ 6.98; the meat uses 12.00 from its main row, not
        // 9.00 from the ex 01 row.
        assertTrue(xml.contains("tributos: R$ 10,64 (Federais R$ 3,66, Estaduais R$ 6,98, Municipais R$ 0,00)"
                + " - Fonte: IBPT 26.2.A"), xml);
        assertTrue(xml.contains("<nProt>" + nota.path("protocolo").asText() + "</nProt>"));

        // O DANFE NFC-e que vai para a SaidaDeCupom.
        String papel = new String(impressora.documento(vendas.carregar(venda), notas.porId(nfceId).orElseThrow(),
                ImpressoraCupom.Finalidade.EMISSAO).bytes(), Charset.forName("IBM850"));
        // The access key is printed in groups of four digits.
        assertTrue(papel.contains("DANFE NFC-e") && papel.contains(nota.path("protocolo").asText())
                && papel.contains(chave.substring(0, 4) + " " + chave.substring(4, 8)), papel);
        assertTrue(papel.contains("Fonte: IBPT") && papel.contains("Troco R$"), papel);
        // The papel endpoint reports danfe true for an authorized note.
        assertTrue(chama("POST", "/api/fiscal/vendas/" + venda + "/papel", null, dono).corpo().path("danfe").asBoolean());

        // Cancelamento: evento 135, nota cancelada, segunda via com a tarja.
        assertEquals(200, chama("POST", "/api/vendas/" + venda + "/cancelar",
                Map.of("motivo", "cliente desistiu da compra"), dono).status());
        assertEquals("cancelada", chama("GET", "/api/fiscal/vendas/" + venda + "/nota", null, dono)
                .corpo().path("status").asText());
        // Only the event row that got a protocol is read, and single() fails unless there is
        // exactly one.
        assertEquals("135", jdbc.sql("SELECT cstat FROM nfce_eventos WHERE nfce_id = ? AND protocolo IS NOT NULL")
                .param(nfceId).query(String.class).single());
        // The event file under SefazDeTeste's data folder is named after the key with the suffix
        // _110111_1.
        assertTrue(Files.exists(dados.resolve("eventos/" + chave + "_110111_1.xml")));
        assertTrue(chama("POST", "/api/fiscal/vendas/" + venda + "/nota/imprimir", null, dono)
                .corpo().path("mensagem").asText().contains("cancelada"));

        // Passado o prazo na SEFAZ (relógio dela 1 h à frente): 501, a venda e a nota ficam.
        long outra = vendaFechada(null, "15.90", Map.of("formaPagamentoId", 4, "valor", 15.90));
        // The relogio-minutos file puts SefazDeTeste's clock 60 minutes ahead, past the 30-minute
        // limit.
        Files.writeString(dados.resolve("relogio-minutos"), "60");
        try {
            var recusa = chama("POST", "/api/vendas/" + outra + "/cancelar", Map.of("motivo", "desistiu"), dono);
            // The API answers 409 and passes on the deadline message.
            assertEquals(409, recusa.status());
            assertTrue(recusa.corpo().path("mensagem").asText().contains("Prazo de Cancelamento"), recusa.corpo().toString());
        } finally {
            // Deleting the file in finally keeps the shifted clock from reaching later tests.
            Files.delete(dados.resolve("relogio-minutos"));
        }
        // The refused cancellation leaves the note authorized.
        assertEquals("autorizada", chama("GET", "/api/fiscal/vendas/" + outra + "/nota", null, dono)
                .corpo().path("status").asText());
    }

    @Test
    void notaQueQuebraOSchemaNaoSaiEApareceNoPainel() throws Exception {
        // Os XSDs foram instalados ao lado do banco na partida, e a validação está ligada.
        Path schemas = PASTA.resolve("schemas");
        // The schema files exist under PASTA, and the setting points at that folder.
        assertTrue(Files.exists(schemas.resolve("leiauteNFe_v4.00.xsd")));
        assertEquals(schemas.toString(), jdbc.sql("SELECT valor FROM configuracoes WHERE chave = 'fiscal.schemas_path'")
                .query(String.class).single());

        // Authorization lines are counted before the sale, to show afterwards that none was added.
        long autorizadas = saidaDaSefaz.stream().filter(l -> l.contains("[autorizacao]")).count();
        empresa("3011000"); // CEP com 7 dígitos
        long venda;
        try {
            venda = vendaFechada(null, "15.90", Map.of("formaPagamentoId", 1, "valor", 15.90));
        } finally {
            // The valid CEP is restored in finally so the other tests keep a valid company.
            empresa("30110000");
        }
        var nota = chama("GET", "/api/fiscal/vendas/" + venda + "/nota", null, dono).corpo();
        // The note is not emitted, and its reason names the CEP rejected by schema validation.
        assertEquals("nao_emitida", nota.path("status").asText());
        assertTrue(nota.path("motivo").asText().contains("CEP"), nota.toString());
        // The count is unchanged: the note never went out to SEFAZ.
        assertEquals(autorizadas, saidaDaSefaz.stream().filter(l -> l.contains("[autorizacao]")).count());
        // Printing a note that was never emitted is refused with 409, and papel reports no DANFE.
        assertEquals(409, chama("POST", "/api/fiscal/vendas/" + venda + "/nota/imprimir", null, dono).status());
        assertFalse(chama("POST", "/api/fiscal/vendas/" + venda + "/papel", null, dono).corpo().path("danfe").asBoolean());

        // Painel e afins: o número reservado fica para inutilizar.
        long nfceId = notas.idDaVenda(venda).orElseThrow();
        // The note's number stays reserved: the next number is past it, and a numbering gap in the
        // panel covers it.
        long numero = nota.path("numero").asLong();
        var situacao = chama("GET", "/api/fiscal/situacao", null, dono).corpo();
        assertTrue(situacao.path("podeEmitir").asBoolean() && situacao.path("proximoNumero").asLong() > numero);
        var painel = chama("GET", "/api/fiscal/painel", null, dono).corpo();
        boolean buraco = false;
        // Each gap has inicial and fina bounds, both taken as inclusive.
        for (var f : painel.path("buracosDeNumeracao")) {
            buraco |= f.path("inicial").asLong() <= numero && numero <= f.path("fina").asLong();
        }
        assertTrue(buraco, painel.toString());
        // The note is listed among the problems, its trail starts with nao_emitida, and the
        // conference report answers 200.
        assertTrue(chama("GET", "/api/fiscal/notas/problemas", null, dono).corpo().toString()
                .contains("\"nfceId\":" + nfceId));
        assertEquals("nao_emitida", chama("GET", "/api/fiscal/notas/" + nfceId + "/trilha", null, dono)
                .corpo().path(0).path("acao").asText());
        assertEquals(200, chama("GET", "/api/fiscal/conferencia", null, dono).status());
    }

    @Test
    void canarioVoaNaSubstitutaAMaoEPeloRelogio() throws Exception {
        // A manual flight against a running service returns cStat 107 and the result aprovado.
        var voo = chama("POST", "/api/fiscal/canario/voar", null, dono).corpo();
        assertEquals("aprovado", voo.path("resultado").asText(), voo.toString());
        assertEquals("107", voo.path("cstat").asText());
        // The paralisada file makes SefazDeTeste answer 108; it is deleted in finally.
        Files.createFile(dados.resolve("paralisada"));
        try {
            assertEquals("108", chama("POST", "/api/fiscal/canario/voar", null, dono).corpo().path("cstat").asText());
        } finally {
            Files.delete(dados.resolve("paralisada"));
        }

        // O relógio: desligado não voa; ligado e sem voo recente, voa.
        jdbc.sql("DELETE FROM fiscal_canario").update();
        configura(Map.of("fiscal.canario_ativo", "false"));
        agenda.talvezVoar();
        assertEquals(0, jdbc.sql("SELECT COUNT(*) FROM fiscal_canario").query(Long.class).single());
        configura(Map.of("fiscal.canario_ativo", "true"));
        agenda.talvezVoar();
        // There must be exactly one row, triggered as periodico with the result aprovado.
        assertEquals("periodico/aprovado", jdbc.sql("SELECT gatilho || '/' || resultado FROM fiscal_canario")
                .query(String.class).single());
    }

    /**
     * Opens a sale in SESSAO; with a discount it adds 2 milk, 0.5 kg of meat and the sale
     * discount, and without one just 1 milk. It closes the sale with the single payment given and
     * checks the total as a two-decimal string before returning the sale id.
     */
    private long vendaFechada(String desconto, String total, Map<String, Object> pagamento) {
        long venda = chama("POST", "/api/vendas", Map.of("sessaoId", SESSAO), dono).corpo().path("id").asLong();
        chama("POST", "/api/vendas/" + venda + "/itens", Map.of("produtoId", leite, "quantidade", desconto == null ? 1 : 2), dono);
        if (desconto != null) {
            chama("POST", "/api/vendas/" + venda + "/itens", Map.of("produtoId", carne, "quantidade", 0.5), dono);
            chama("POST", "/api/vendas/" + venda + "/desconto", Map.of("valor", desconto), dono);
        }
        var fechada = chama("POST", "/api/vendas/" + venda + "/fechar", Map.of("pagamentos", List.of(pagamento)), dono);
        assertEquals(200, fechada.status(), String.valueOf(fechada.corpo()));
        // setScale(2) without a rounding mode throws if the total has more than two nonzero
        // decimals.
        assertEquals(total, fechada.corpo().path("total").decimalValue().setScale(2).toPlainString());
        return venda;
    }

    /**
     * Registers a fractional product with CSOSN 102 and 100 in stock, so 0.5 kg of meat can be
     * sold; it expects 201 and returns the new id.
     */
    private long produto(String codigo, String descricao, String preco, String ncm, String origem) {
        var r = chama("POST", "/api/produtos", Map.of("descricao", descricao, "codigoInterno", codigo,
                "unidadeVenda", "UN", "precoVenda", preco, "ncm", ncm, "origem", origem, "csosn", "102",
                "fracionado", true, "saldoInicial", 100), dono);
        assertEquals(201, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("id").asLong();
    }

    private void empresa(String cep) throws Exception {
        // The template is parsed into a Map and passed to chama as the request body.
        var corpo = JSON.readValue(EMPRESA.formatted(CNPJ, cep), Map.class);
        assertEquals(200, chama("PUT", "/api/configuracoes/empresa", corpo, dono).status());
    }

    private void configura(Map<String, String> valores) {
        // Each key gets its own PUT, and every one must answer 200.
        valores.forEach((k, v) -> assertEquals(200,
                chama("PUT", "/api/configuracoes/" + k, Map.of("valor", v), dono).status()));
    }

    /**
     * Sends the CSV as a hand-built multipart/form-data body with boundary "limite", CRLF line
     * ends and one part named arquivo. It goes straight through HttpClient with the X-Sessao
     * header, so the raw status and body reach the test.
     */
    private HttpResponse<String> ibpt(String csv) throws Exception {
        String corpo = "--limite\r\nContent-Disposition: form-data; name=\"arquivo\"; filename=\"ibpt.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--limite--\r\n";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + porta + "/api/fiscal/ibpt"))
                .header("Content-Type", "multipart/form-data; boundary=limite").header("X-Sessao", dono)
                .POST(HttpRequest.BodyPublishers.ofString(corpo)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
