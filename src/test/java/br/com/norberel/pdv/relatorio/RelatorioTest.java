/*
 * Runs the report, sales search, analysis, accountant package and XML keeping endpoints against
 * the running program, using data built through the API and then moved by direct SQL into one
 * closed month. vendas creates two products, a cash session and three sales (one cancelled), and
 * must run before any report check. notas inserts fiscal notes straight into the tables and must
 * run before the package and cloud checks. Both guard on static fields, so whichever test runs
 * first does the setup and the others reuse its ids. tiraAsNotas deletes those notes once all
 * tests finish.
 */
package br.com.norberel.pdv.relatorio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.NuvemDeTeste;
import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.backup.EnvioParaNuvem;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * Relatórios, busca de vendas, análise, pacote do contador e guarda dos XML sobre vendas feitas
 * pela API e levadas para março de 2001, um mês só destes testes.
 */
class RelatorioTest extends ProgramaNoAr {

    /**
     * Injected beans; chama, dono, porta and PASTA come from the superclass ProgramaNoAr.
     */
    @Autowired JdbcClient jdbc;
    @Autowired PacoteDoContador pacote;
    @Autowired EnvioParaNuvem envio;
    @Autowired ConfiguracaoServico configuracoes;

    /**
     * Query string for the whole month, both ends inclusive; every report call uses it so that
     * only the sales moved into that month are counted.
     */
    private static final String MES = "desde=2001-03-01&ate=2001-03-31";
    /** Arroz e sabão; as vendas 1 (2 arroz, 31/3 23h), 2 (1 sabão, 1/3 8h) e 3 (cancelada); a sessão. */
    private static long arroz, sabao, v1, v2, v3, sessao;
    /**
     * Set once the notes are inserted; kept apart from sessao so the report test runs without the
     * notes.
     */
    private static boolean comNotas;

    /**
     * Builds the shared sales once: sessao stays 0 until a session is opened, so later calls
     * return at once, and synchronized keeps two tests from building it twice. Cash arithmetic
     * checked later: opening 50 plus the cash sale 20 minus the withdrawal 5 gives 65 expected,
     * against 60 counted.
     */
    private synchronized void vendas(String t) {
        if (sessao != 0) return;
        // Both products sell at 10; rice costs 4 and soap costs 30, so soap sells below cost. The
        // rice description holds a semicolon and quotes to exercise CSV quoting.
        arroz = produto(t, "R14-A", "Arroz; \"R14\"", 4, "10063021");
        sabao = produto(t, "R14-S", "Sabão R14", 30, "34011190");
        jdbc.sql("INSERT INTO caixas (nome) VALUES ('Caixa R14')").update();
        // The caixas insert returns no id, so the highest id with this name is read back.
        long caixa = jdbc.sql("SELECT MAX(id) FROM caixas WHERE nome = 'Caixa R14'").query(Long.class).single();
        // Id of the logged-in owner, used as operator for the session, the sales, the withdrawal
        // and the closing.
        long eu = chama("GET", "/api/acesso/eu", null, t).corpo().path("id").asLong();
        sessao = chama("POST", "/api/caixa/sessoes", Map.of("caixaId", caixa, "usuarioId", eu, "valorAbertura", 50), t)
                .corpo().path("id").asLong();
        // v1 is 2 rice for 20, paid by form 1 with 50 received, leaving 30 change; v2 is 1 soap by
        // form 4; v3 mirrors v2 with rice and is cancelled next, so it shows in searches but not
        // in totals.
        v1 = venda(t, eu, arroz, 2, 1, 20, 50);
        v2 = venda(t, eu, sabao, 1, 4, 10, 10);
        v3 = venda(t, eu, arroz, 1, 4, 10, 10);
        assertEquals("cancelada", chama("POST", "/api/vendas/" + v3 + "/cancelar", Map.of("motivo", "teste"), t)
                .corpo().path("status").asText());
        // The withdrawal of 5 must happen before closing; the session then closes with 60 counted,
        // and status 200 confirms the close.
        chama("POST", "/api/caixa/sessoes/" + sessao + "/sangria", Map.of("valor", 5, "usuarioId", eu), t);
        assertEquals(200, chama("POST", "/api/caixa/sessoes/" + sessao + "/fechar",
                Map.of("valorContado", 60, "usuarioId", eu), t).status());
        // Stamps are rewritten only after every API call: v2 goes to the first morning of the
        // month at 8h, and v1 and v3 go to the last night at 23h. This gives two days, two hours
        // and two weekdays to group by.
        jdbc.sql("UPDATE vendas SET data_hora = CASE id WHEN :v2 THEN '2001-03-01 08:05:00' ELSE '2001-03-31 23:30:00' END"
                + " WHERE id IN (:v1, :v2, :v3)").param("v1", v1).param("v2", v2).param("v3", v3).update();
        // The session's open and close stamps are moved to span the same month, so the
        // per-register report picks it up.
        jdbc.sql("UPDATE caixa_sessoes SET aberto_em = '2001-03-01 08:00:00', fechado_em = '2001-03-31 23:59:00'"
                + " WHERE id = :s").param("s", sessao).update();
    }

    /**
     * Registers a stock-controlled product with an initial balance of 100 and returns its id; the
     * response body becomes the failure message when status is not 201.
     */
    private long produto(String t, String codigo, String descricao, int custo, String ncm) {
        var dados = new LinkedHashMap<String, Object>(Map.of("descricao", descricao, "codigoInterno", codigo,
                "unidadeVenda", "UN", "precoCusto", custo, "precoVenda", 10, "ncm", ncm, "origem", "0",
                "csosn", "102", "controlaEstoque", true));
        dados.put("saldoInicial", 100);
        var r = chama("POST", "/api/produtos", dados, t);
        assertEquals(201, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("id").asLong();
    }

    /**
     * Opens a sale in the shared session, adds one item and closes it with a single payment, which
     * must leave it in status fechada. sessao must already be open.
     */
    private long venda(String t, long eu, long produto, int qtd, int forma, int valor, int recebido) {
        long id = chama("POST", "/api/vendas", Map.of("sessaoId", sessao, "usuarioId", eu), t).corpo().path("id").asLong();
        chama("POST", "/api/vendas/" + id + "/itens", Map.of("produtoId", produto, "quantidade", qtd), t);
        var r = chama("POST", "/api/vendas/" + id + "/fechar", Map.of("pagamentos",
                List.of(Map.of("formaPagamentoId", forma, "valor", valor, "recebido", recebido))), t);
        assertEquals("fechada", r.corpo().path("status").asText(), String.valueOf(r.corpo()));
        return id;
    }

    @Test
    void relatoriosBuscaEAnaliseDoPeriodo() {
        String t = dono();
        vendas(t);
        // Month summary: cancelled v3 is left out, giving 2 receipts totalling 30. The margin 12
        // is rice's 20 minus 2 times cost 4, and soap, costing 30 against price 10, is the one
        // product flagged for review.
        var resumo = chama("GET", "/api/relatorios/resumo?" + MES, null, t).corpo();
        assertEquals(2, resumo.path("cupons").asInt());
        assertEquals(1, resumo.path("cuponsCancelados").asInt());
        assertEquals(30.0, resumo.path("total").asDouble());
        assertEquals(12.0, resumo.path("margemBruta").asDouble()); // só o arroz tem custo confiável
        assertEquals(1, resumo.path("produtosCustoARevisar").asInt());
        // Os dois extremos entram inteiros; em branco é sem limite.
        assertEquals(1, chama("GET", "/api/relatorios/resumo?desde=2001-03-31&ate=2001-03-31", null, t)
                .corpo().path("cupons").asInt());
        // The days strictly between the two stamped days hold no sale.
        assertEquals(0, chama("GET", "/api/relatorios/resumo?desde=2001-03-02&ate=2001-03-30", null, t)
                .corpo().path("cupons").asInt());
        // A blank start with the end on the first day catches v2 only.
        assertEquals(1, chama("GET", "/api/relatorios/resumo?desde=&ate=2001-03-01", null, t)
                .corpo().path("cupons").asInt());
        // Per-day rows come newest day first; each ticket average equals its total because each
        // day has one receipt.
        assertEquals("[{\"dia\":\"2001-03-31\",\"cupons\":1,\"total\":20.0,\"ticketMedio\":20.0},"
                + "{\"dia\":\"2001-03-01\",\"cupons\":1,\"total\":10.0,\"ticketMedio\":10.0}]",
                chama("GET", "/api/relatorios/por-dia?" + MES, null, t).corpo().toString());
        // Form 1 is reported as dinheiro with v1's 20, and form 4 as pix with v2's 10.
        var formas = chama("GET", "/api/relatorios/por-forma-pagamento?" + MES, null, t).corpo();
        assertEquals("dinheiro 20.0 pix 10.0", formas.path(0).path("tipo").asText() + " "
                + formas.path(0).path("total").asDouble() + " " + formas.path(1).path("tipo").asText() + " "
                + formas.path(1).path("total").asDouble());
        var mais = chama("GET", "/api/relatorios/mais-vendidos?" + MES + "&limite=0", null, t).corpo();
        assertEquals(1, mais.size()); // limite 0 vira 1
        assertEquals(arroz, mais.path(0).path("produtoId").asLong());
        // Without a limit, soap comes second and its margin is null rather than negative.
        assertTrue(chama("GET", "/api/relatorios/mais-vendidos?" + MES, null, t).corpo().path(1).path("margem").isNull());

        String busca = "/api/relatorios/vendas-detalhadas?de=2001-03-01&ate=2001-03-31";
        // The detailed search includes the cancelled sale and lists newest first; v3 and v1 share
        // a stamp, and v3, the higher id, comes first.
        assertEquals(List.of(v3, v1, v2), ids(chama("GET", busca, null, t).corpo()));
        assertEquals(List.of(v2), ids(chama("GET", busca + "&produtoId=" + sabao, null, t).corpo()));
        // hora=23 keeps both sales stamped at 23h, whatever their status.
        assertEquals(List.of(v3, v1), ids(chama("GET", busca + "&hora=23", null, t).corpo()));
        // Filters combine: cancelled plus form 4 leaves only v3.
        assertEquals(List.of(v3), ids(chama("GET", busca + "&status=cancelada&formaId=4", null, t).corpo()));
        var detalhe = chama("GET", "/api/relatorios/vendas-detalhadas/" + v1, null, t).corpo();
        // Quantities come in thousandths and money in cents, so 2 units is 2000, and change of 50
        // minus 20 is 3000 cents.
        assertEquals(2000, detalhe.path("itens").path(0).path("quantidadeMilesimo").asLong());
        assertEquals(3000, detalhe.path("pagamentos").path(0).path("trocoCent").asLong());

        // The by-hour and by-weekday lists ascend by key; the first-day sale falls on weekday 4
        // and the last-day sale on 6.
        assertEquals("[{\"hora\":8,\"cupons\":1,\"total\":10.0},{\"hora\":23,\"cupons\":1,\"total\":20.0}]",
                chama("GET", "/api/relatorios/por-hora?" + MES, null, t).corpo().toString());
        assertEquals("[{\"dia\":4,\"cupons\":1,\"total\":10.0},{\"dia\":6,\"cupons\":1,\"total\":20.0}]",
                chama("GET", "/api/relatorios/por-dia-da-semana?" + MES, null, t).corpo().toString());
        // The shared session is the first register row for the month. vendas counts 2, leaving out
        // the cancelled sale, and diferenca is counted minus expected: 60 - 65.
        var caixa = chama("GET", "/api/relatorios/caixas?" + MES, null, t).corpo().path(0);
        assertEquals(sessao, caixa.path("id").asLong());
        assertEquals("2 65.0 60.0 -5.0", caixa.path("vendas").asInt() + " " + caixa.path("esperado").asDouble()
                + " " + caixa.path("contado").asDouble() + " " + caixa.path("diferenca").asDouble());
        // Rice summary: v1's 2 units in one receipt with margin 12; the cancelled v3 adds nothing.
        var ficha = chama("GET", "/api/relatorios/produto/" + arroz + "?" + MES, null, t).corpo();
        assertEquals("2.0 1 12.0", ficha.path("quantidade").asDouble() + " " + ficha.path("cupons").asInt() + " "
                + ficha.path("margem").asDouble());
        // An unknown product id answers 400.
        assertEquals(400, chama("GET", "/api/relatorios/produto/987654321", null, t).status());
        // Only a lower bound, since other classes sharing the database add products.
        assertTrue(chama("GET", "/api/relatorios/estoque", null, t).corpo().path("produtosAtivos").asInt() >= 2);
    }

    /**
     * Collects vendaId from each element of a JSON array, keeping the array's order.
     */
    private static List<Long> ids(JsonNode lista) {
        return java.util.stream.StreamSupport.stream(lista.spliterator(), false)
                .map(v -> v.path("vendaId").asLong()).toList();
    }

    /**
     * Builds a fixed-layout access key from constant pieces around the model and the number
     * zero-padded to nine digits. Each note number yields its own key, and models 55 and 65 never
     * collide.
     */
    private static String chave(int modelo, long numero) {
        return "310103" + "00000000000191" + modelo + "014" + "%09d".formatted(numero) + "1" + "00000000" + "0";
    }

    /** As notas de produção somem no fim: outras classes (o recomeço do zero) dividem o banco. */
    @AfterAll
    static void tiraAsNotas(@Autowired JdbcClient jdbc) {
        // Events go first because they point at nfce rows; rows are matched by series 14, the
        // series given to every note inserted here.
        jdbc.sql("DELETE FROM nfce_eventos WHERE nfce_id IN (SELECT id FROM nfce WHERE serie = 14)").update();
        jdbc.sql("DELETE FROM nfce WHERE serie = 14").update();
        jdbc.sql("DELETE FROM nfe WHERE serie = 14").update();
    }

    /** Notas de produção de março de 2001: 1 com nfeProc, 2 a remontar, 3 cancelada com evento,
     *  4 em contingência, 5 sem assinatura, 6 de homologação e uma NF-e cancelada sem o XML do evento. */
    private synchronized void notas() {
        // The flag is set before the inserts, so the notes are added at most once per class.
        if (comNotas) return;
        comNotas = true;
        // A minimal nfeProc carrying a protocol, stored as the complete XML for 1401, 1403, 1406
        // and the NF-e.
        String proc = "<nfeProc><NFe/><protNFe><infProt><nProt>1</nProt></infProt></protNFe></nfeProc>";
        // Every row shares the emission stamp and status code 100; only the number, environment,
        // status, protocol and the two XML columns vary.
        String sql = "INSERT INTO nfce (modelo, serie, numero, chave_acesso, ambiente, status, data_emissao,"
                + " data_autorizacao, protocolo, cstat, xml_assinado, xml_protocolo)"
                + " VALUES (65, 14, :n, :c, :amb, :st, '2001-03-31T23:40:00-03:00', :dt, :p, '100', :xa, :xp)";
        // Columns are number, environment, status, protocol, signed XML and protocol XML. 1402 has
        // only a signed NFe, so the package must build its nfeProc; 1404 has no protocol and no
        // XML; 1405 has XML without a Signature; 1406 is in environment 2.
        Object[][] linhas = {
            {1401, 1, "autorizada", "P1", null, proc},
            {1402, 1, "autorizada", "P2",
                "<?xml version=\"1.0\"?><NFe><infNFe/><Signature><DigestValue>D2=</DigestValue></Signature></NFe>", null},
            {1403, 1, "cancelada", "P3", null, proc},
            {1404, 1, "contingencia", null, null, null},
            {1405, 1, "autorizada", "P5", "<NFe><infNFe/></NFe>", null},
            {1406, 2, "autorizada", "P6", null, proc}};
        for (Object[] l : linhas) {
            // The authorisation stamp is set only when the row has a protocol.
            jdbc.sql(sql).param("n", l[0]).param("c", chave(65, (int) l[0])).param("amb", l[1]).param("st", l[2])
                    .param("dt", l[3] == null ? null : "2001-03-31T23:41:00-03:00").param("p", l[3])
                    .param("xa", l[4]).param("xp", l[5]).update();
        }
        // The event row needs the nfce id of note 1403, looked up by its key.
        long cancelada = jdbc.sql("SELECT id FROM nfce WHERE chave_acesso = :c").param("c", chave(65, 1403)).query(Long.class).single();
        // The justification holds a semicolon and quotes to exercise quoting in canceladas.csv.
        jdbc.sql("INSERT INTO nfce_eventos (nfce_id, tipo, sequencia, justificativa, protocolo, data_evento, xml_evento)"
                + " VALUES (:id, 'cancelamento', 1, 'troca; \"errada\"', 'P3E', '2001-03-31T23:50:00-03:00', '<procEventoNFe/>')")
                .param("id", cancelada).update();
        // NF-e 1407 is cancelled through its own columns with no event XML, which the package must
        // report as missing.
        jdbc.sql("INSERT INTO nfe (cliente_id, serie, numero, ambiente, status, data_emissao, chave_acesso,"
                + " xml_protocolo, cancelada_em, protocolo_cancelamento, justificativa_cancelamento)"
                + " VALUES (1, 14, 1407, 1, 'cancelada', '2001-03-20T10:00:00-03:00', :c, :xp,"
                + " '2001-03-21T10:00:00-03:00', 'P7E', 'Erro')").param("c", chave(55, 1407)).param("xp", proc).update();
    }

    /**
     * Needs both setups; every call uses the competence of the stamped month.
     */
    @Test
    void pacoteDoContadorDoMes() throws IOException {
        String t = dono();
        vendas(t);
        notas();
        // Counts traced from the notes: 4 sale XMLs (1401, 1402, 1403 and NF-e 1407; 1404 has
        // none, 1405 is unsigned, 1406 is environment 2), 1 event, 2 cancelled (1403 and 1407), 1
        // pending (1404) and 2 items, from v1 and v2.
        var resumo = chama("GET", "/api/relatorios/contador/resumo?competencia=2001-03", null, t).corpo();
        assertEquals("4 1 2 1 2", resumo.path("xmlDeVenda").asInt() + " " + resumo.path("xmlDeEventos").asInt() + " "
                + resumo.path("notasCanceladas").asInt() + " " + resumo.path("notasPendentes").asInt() + " "
                + resumo.path("itensVendidos").asInt());
        // The competence must be a four-digit year and a two-digit month: a one-digit month gives
        // 400, and a word gives an error body with erro recusado.
        assertEquals(400, chama("GET", "/api/relatorios/contador/resumo?competencia=2001-3", null, t).status());
        assertEquals("recusado", chama("GET", "/api/relatorios/contador/pacote.zip?competencia=marco", null, t)
                .corpo().path("erro").asText());

        // Entry order is checked as written to the zip: the readme, sale XMLs by number, the
        // event, then the three CSVs.
        var zip = entradas(baixar("/api/relatorios/contador/pacote.zip?competencia=2001-03", t));
        assertEquals(List.of("LEIA-ME.txt", "vendas/" + chave(65, 1401) + "-procNFe.xml",
                "vendas/" + chave(65, 1402) + "-procNFe.xml", "vendas/" + chave(65, 1403) + "-procNFe.xml",
                "vendas/" + chave(55, 1407) + "-procNFe.xml", "eventos/" + chave(65, 1403) + "-cancelamento-1.xml",
                "inutilizadas.csv", "vendas-do-mes.csv", "canceladas.csv"), List.copyOf(zip.keySet()));
        // The rebuilt 1402 has a single XML declaration, at its start, and carries protocol P2,
        // the digest copied from its Signature and status 100.
        String remontada = zip.get("vendas/" + chave(65, 1402) + "-procNFe.xml");
        assertTrue(remontada.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc") && remontada.lastIndexOf("<?xml") == 0
                && remontada.contains("<nProt>P2</nProt><digVal>D2=</digVal><cStat>100</cStat>"), remontada);
        // Sale numbers are assigned by the program, so they are read back to build the expected
        // CSV.
        long numero1 = jdbc.sql("SELECT numero FROM vendas WHERE id = :v").param("v", v1).query(Long.class).single();
        long numero2 = jdbc.sql("SELECT numero FROM vendas WHERE id = :v").param("v", v2).query(Long.class).single();
        // CSV format: BOM, semicolon separator, CRLF line ends and rows by date, so soap comes
        // first. Quantities have three decimals and money two; the rice description is quoted with
        // its inner quotes doubled.
        assertEquals("\uFEFFdata;cupom;item;codigo;produto;ncm;csosn;origem;unidade;quantidade;valor_unitario;desconto;valor_total\r\n"
                + "2001-03-01;" + numero2 + ";1;R14-S;Sabão R14;34011190;102;0;UN;1.000;10.00;0.00;10.00\r\n"
                + "2001-03-31;" + numero1 + ";1;R14-A;\"Arroz; \"\"R14\"\"\";10063021;102;0;UN;2.000;10.00;0.00;20.00\r\n",
                zip.get("vendas-do-mes.csv"));
        // One row per cancelled note: the NFC-e takes its stamp and protocol from its event, the
        // NF-e from its own columns, and the quoted justification shows the same escaping.
        assertEquals("\uFEFFmodelo;numero;serie;chave_acesso;emitida_em;cancelada_em;protocolo_cancelamento;justificativa\r\n"
                + "65;1403;14;" + chave(65, 1403) + ";2001-03-31T23:40:00-03:00;2001-03-31T23:50:00-03:00;P3E;\"troca; \"\"errada\"\"\"\r\n"
                + "55;1407;14;" + chave(55, 1407) + ";2001-03-20T10:00:00-03:00;2001-03-21T10:00:00-03:00;P7E;Erro\r\n",
                zip.get("canceladas.csv"));
        // The readme lists the unsigned 1405 with its key and protocol, the missing NF-e event and
        // the pending 1404, and leaves out the environment-2 note 1406.
        String leiaMe = zip.get("LEIA-ME.txt");
        assertTrue(leiaMe.contains("NFC-e nº 1405 série 14, chave " + chave(65, 1405) + ", protocolo P5: a NFe guardada não está assinada")
                && leiaMe.contains("Evento de cancelamento da NF-e nº 1407")
                && leiaMe.contains("NFC-e nº 1404 série 14 (contingencia)") && !leiaMe.contains("1406"), leiaMe);
    }

    /**
     * Runs both scheduled routines with fixed clocks; the steps build on keys and files left by
     * the earlier ones, so their order matters.
     */
    @Test
    void rotinasDoContadorEDaGuardaSobemParaANuvem() throws Exception {
        String t = dono();
        vendas(t);
        notas();
        // The cloud URL and token are saved so the finally block can restore them after the test
        // cloud and a wrong token replace them.
        String url = configuracoes.texto("nuvem.url", ""), token = configuracoes.texto("nuvem.token", "");
        try {
            NuvemDeTeste.ligar(configuracoes);
            // Clearing the last competence makes the routine treat the closed month as not yet
            // sent.
            configuracoes.grava("contador.ultima_competencia", "");
            // Dia 4 com nota sem autorização: espera; dia 5: sai mesmo assim.
            new RotinaDoContador(pacote, envio, configuracoes, () -> LocalDate.of(2001, 4, 4)).verificar();
            assertEquals("", configuracoes.texto("contador.ultima_competencia", ""));
            new RotinaDoContador(pacote, envio, configuracoes, () -> LocalDate.of(2001, 4, 5)).verificar();
            assertEquals("2001-03", configuracoes.texto("contador.ultima_competencia", ""));
            // The upload must match, byte for byte, what the stored link serves without a session
            // header.
            byte[] subiu = NuvemDeTeste.guardado("contador-2001-03.zip");
            assertArrayEquals(baixar(configuracoes.texto("contador.ultimo_link", ""), null), subiu);
            assertTrue(entradas(subiu).containsKey("vendas-do-mes.csv"));

            // The folder lives under PASTA; the three keys are cleared so the keeper treats the
            // month as new.
            Path pasta = PASTA.resolve("xml-14");
            for (String k : List.of(GuardaDosXml.GUARDADO_ATE, GuardaDosXml.NA_NUVEM_ATE, GuardaDosXml.REABERTOS)) {
                configuracoes.grava(k, "");
            }
            // On day 10 it writes the month's XMLs into a month subfolder, lists the unauthorised
            // 1404 in FALTANDO.txt and stamps all three keys with the month.
            new GuardaDosXml(pacote, envio, configuracoes, jdbc, pasta, () -> LocalDate.of(2001, 4, 10)).verificar();
            assertTrue(Files.exists(pasta.resolve("2001-03/vendas/" + chave(65, 1402) + "-procNFe.xml")));
            assertTrue(Files.exists(pasta.resolve("2001-03/eventos/" + chave(65, 1403) + "-cancelamento-1.xml")));
            assertTrue(Files.readString(pasta.resolve("2001-03/FALTANDO.txt")).contains("ainda sem autorização: NFC-e nº 1404"));
            assertEquals("2001-03 2001-03 2001-03", configuracoes.texto(GuardaDosXml.GUARDADO_ATE, "") + " "
                    + configuracoes.texto(GuardaDosXml.NA_NUVEM_ATE, "") + " " + configuracoes.texto(GuardaDosXml.REABERTOS, ""));
            // The four notes are 1401, 1402, 1403 and NF-e 1407; no CSV or readme goes to the
            // cloud.
            var noZip = entradas(NuvemDeTeste.guardado("xml-fiscal-2001-03.zip")).keySet();
            assertEquals(5, noZip.size()); // só os XML: 4 notas e 1 evento

            // Token recusado: o contador grava o erro e não carimba; a guarda fica só na pasta.
            configuracoes.grava("nuvem.token", "token-errado");
            // With the competence cleared again, the rejected upload must leave it blank and write
            // the message to contador.ultimo_erro.
            configuracoes.grava("contador.ultima_competencia", "");
            new RotinaDoContador(pacote, envio, configuracoes, () -> LocalDate.of(2001, 4, 5)).verificar();
            assertEquals("", configuracoes.texto("contador.ultima_competencia", ""));
            assertTrue(configuracoes.texto("contador.ultimo_erro", "").contains("recusou o token"));
            // Only the cloud key is cleared, showing the keeper leaves it blank when the upload
            // fails while the folder copy already exists.
            configuracoes.grava(GuardaDosXml.NA_NUVEM_ATE, "");
            new GuardaDosXml(pacote, envio, configuracoes, jdbc, pasta, () -> LocalDate.of(2001, 4, 10)).verificar();
            assertEquals("", configuracoes.texto(GuardaDosXml.NA_NUVEM_ATE, ""));

            // Um "." no caminho da pasta não impede a guarda.
            Path comPonto = PASTA.resolve("./xml-15");
            // PASTA.resolve does not normalise the dot, so the keeper receives the path with it.
            new GuardaDosXml(pacote, envio, configuracoes, jdbc, comPonto, () -> LocalDate.of(2001, 4, 10)).verificar();
            assertTrue(Files.exists(comPonto.resolve("2001-03/vendas/" + chave(65, 1402) + "-procNFe.xml")));
        } finally {
            // Restored even when an assertion fails, because the configuration is kept in the
            // shared database.
            configuracoes.grava("nuvem.url", url);
            configuracoes.grava("nuvem.token", token);
        }
    }

    /**
     * Downloads raw bytes with the JDK client: a full http link is used as is, and a path goes to
     * the running program's port. The session header is sent only when a token is given; the
     * public link is fetched with null.
     */
    private byte[] baixar(String caminho, String t) throws IOException {
        try {
            var pedido = HttpRequest.newBuilder(URI.create(caminho.startsWith("http") ? caminho : "http://localhost:" + porta + caminho));
            if (t != null) pedido.header("X-Sessao", t);
            var r = HttpClient.newHttpClient().send(pedido.build(), HttpResponse.BodyHandlers.ofByteArray());
            // Any status other than 200 fails the test here instead of returning an error body.
            assertEquals(200, r.statusCode());
            return r.body();
        } catch (InterruptedException e) {
            // The interruption is wrapped, so callers only declare IOException.
            throw new IOException(e);
        }
    }

    /**
     * Unzips each entry into UTF-8 text keyed by name, in entry order; a repeated name would keep
     * its last content.
     */
    private static Map<String, String> entradas(byte[] zip) throws IOException {
        var mapa = new LinkedHashMap<String, String>();
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                mapa.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return mapa;
    }
}
