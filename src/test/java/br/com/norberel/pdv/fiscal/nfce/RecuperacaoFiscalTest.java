/*
 * Tests NFC-e recovery against the test SEFAZ. The SEFAZ's behaviour is steered by marker files in
 * its data folder ("sem-resposta", "paralisada", "relogio-minutos"), each created only around the
 * step it affects. sobe saves the current values of the MEXIDAS keys, then sets the store,
 * certificate, series 910 and homologation environment, and desce writes the saved values back.
 * Sales go in over HTTP through venda. Notes, queue rows and inutilizations are read by SQL.
 * Scheduled jobs run on the test thread through the program's own ScheduledTask, taken only when
 * the scheduler's next run is more than five seconds away. The tests share series 910, so numbers
 * keep accumulating across them.
 */
package br.com.norberel.pdv.fiscal.nfce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/**
 * A recuperação fiscal com a SEFAZ substituta (stubs/sefaz) na 8099: fila e contingência,
 * conferência, reemissão, notas que faltaram, reenvio corrigido, emergência e numeração. A loja
 * usa a série 910, só deste teste; as rotinas agendadas rodam pela agenda do próprio programa.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RecuperacaoFiscalTest extends ProgramaNoAr {

    static final String CNPJ = "11222333000181";
    /**
     * Two placeholders, CNPJ and CEP. empresa fills them, and the numbering test passes a 7-digit
     * CEP to make the XML fail.
     */
    static final String EMPRESA = """
            {"cnpj":"%s","razaoSocial":"LOJA RECUPERACAO LTDA","inscricaoEstadual":"0623079040081",
             "crt":1,"logradouro":"Rua B","numero":"20","bairro":"Centro","codigoMunicipio":"3106200",
             "municipio":"Belo Horizonte","uf":"MG","codigoUf":31,"cep":"%s"}""";
    /**
     * The keys whose values sobe saves and desce restores. A key a test changes that is not listed
     * here stays changed for later classes.
     */
    static final List<String> MEXIDAS = List.of("fiscal.certificado_path", "fiscal.certificado_senha",
            "fiscal.ambiente", "fiscal.uf", "fiscal.serie", "fiscal.emitir_somente_cartao",
            "fiscal.webservices_path", "fiscal.emitir_faltantes", "fiscal.numeracao_conferida",
            "fiscal.numeracao_conferida_para");

    @Autowired JdbcClient jdbc;
    @Autowired ProcessadorFila fila;
    /**
     * Every scheduler's task holder. tarefa looks through all of them for a task by method name.
     */
    @Autowired List<ScheduledTaskHolder> agendas;

    /**
     * A key missing from configuracoes is saved as "", so desce writes "" for it.
     */
    final Map<String, String> antes = new HashMap<>();
    SefazDeTeste sefaz;
    Path pfx;
    String dono;
    /**
     * Id of the single product every sale uses. The corrected-resend test changes its NCM.
     */
    long leite;

    @BeforeAll
    void sobe() throws Exception {
        Path pasta = Files.createTempDirectory("recuperacao-fiscal");
        pfx = SefazDeTeste.certificado(pasta, CNPJ);
        sefaz = new SefazDeTeste(pasta.resolve("sefaz"));
        dono = dono();
        // Read before any change, so desce restores the values that were there before this class.
        MEXIDAS.forEach(k -> antes.put(k, jdbc.sql("SELECT valor FROM configuracoes WHERE chave = ?")
                .param(k).query(String.class).optional().orElse("")));
        empresa("30110000");
        configura(Map.of("fiscal.certificado_path", pfx.toString(), "fiscal.certificado_senha", "senha123",
                "fiscal.ambiente", "2", "fiscal.uf", "MG", "fiscal.serie", "910",
                "fiscal.emitir_somente_cartao", "false", "fiscal.webservices_path", SefazDeTeste.ENDERECOS));
        // The price 15.90 must equal the cash payment in venda, or closing the sale would not
        // match.
        var r = chama("POST", "/api/produtos", Map.of("descricao", "ARROZ 5KG", "codigoInterno", "R10-ARROZ",
                "unidadeVenda", "UN", "precoVenda", "15.90", "ncm", "10063021", "origem", "0", "csosn", "102",
                "saldoInicial", 500), dono);
        assertEquals(201, r.status(), String.valueOf(r.corpo()));
        leite = r.corpo().path("id").asLong();
    }

    @AfterAll
    void desce() throws Exception {
        // Todos dividem o programa: a loja volta como estava (sem certificado, série 1...).
        configura(antes);
        sefaz.close();
    }

    @Test
    void semSefazSaiContingenciaQueAFilaTransmiteECancelaDepois() throws Exception {
        Path dados = sefaz.dados;
        // dados is kept so the SEFAZ can be restarted on the same folder. Sales made now cannot
        // reach it.
        sefaz.close();
        long a, b;
        try {
            a = venda();
            b = venda();
            var nota = nota(a);
            assertEquals(1, notas(a).size()); // não saiu: a contingência fica com o mesmo número
            assertEquals("contingencia", nota.get("status"), nota.toString());
            assertEquals(9, ((Number) nota.get("tipo_emissao")).intValue());
            // Position 34 of the key carries the same emission type as the tipo_emissao column.
            assertEquals('9', ((String) nota.get("chave_acesso")).charAt(34));
            // Sale b is cancelled while offline. The cancellation only reaches the SEFAZ when the
            // queue runs after the restart.
            assertEquals(200, chama("POST", "/api/vendas/" + b + "/cancelar", Map.of("motivo", "cliente desistiu"), dono).status());

            // Sem comunicação a fila adia: a linha continua pendente, com a tentativa e o erro.
            rodaFila(a, b);
            var linha = jdbc.sql("SELECT f.status, f.tentativas, f.ultimo_erro FROM nfce_fila f JOIN nfce n"
                    + " ON n.id = f.nfce_id WHERE n.venda_id = ? AND f.acao = 'transmitir'").param(a).query().singleRow();
            assertEquals("pendente", linha.get("status"));
            assertEquals(1, ((Number) linha.get("tentativas")).intValue());
            assertTrue(String.valueOf(linha.get("ultimo_erro")).contains("SEFAZ"), linha.toString());
        } finally {
            // Restarting in finally leaves a working SEFAZ for later tests even when an assert
            // above fails.
            sefaz = new SefazDeTeste(dados);
        }
        rodaFila(a, b);
        assertEquals("autorizada", nota(a).get("status"));
        assertEquals("cancelada", nota(b).get("status"));
        assertTrue(Files.exists(dados.resolve("eventos/" + nota(b).get("chave_acesso") + "_110111_1.xml")));
        // Every queue row of both sales must be concluded: transmission of a, plus transmission
        // and cancellation of b.
        assertEquals(0, jdbc.sql("SELECT COUNT(*) FROM nfce_fila f JOIN nfce n ON n.id = f.nfce_id"
                + " WHERE n.venda_id IN (?, ?) AND f.status <> 'concluido'").param(a).param(b).query(Long.class).single());
    }

    @Test
    void conferenciaAdotaANotaQueChegouEInutilizaAQueNaoChegou() throws Exception {
        // O programa parou no meio da transmissão: na volta, a nota é conferida e adotada.
        long c = venda();
        long id = ((Number) nota(c).get("id")).longValue();
        // Puts the note back in the state of a transmission cut off midway: enviando, with no
        // protocol, cstat or XML.
        jdbc.sql("UPDATE nfce SET status = 'enviando', protocolo = NULL, cstat = NULL, xml_protocolo = NULL"
                + " WHERE id = ?").param(id).update();
        // The startup hook turns the interrupted enviando note into enviada_sem_retorno. The queue
        // then reconciles it with the SEFAZ.
        fila.aoSubir();
        assertEquals("enviada_sem_retorno", nota(c).get("status"));
        rodaFila(c);
        assertEquals("autorizada", nota(c).get("status"));
        assertNotNull(nota(c).get("xml_protocolo"));

        // A SEFAZ recusou a original (703) e a resposta se perdeu: a venda segue na contingência, e a
        // conferência da original acha 217, marca não emitida e inutiliza o número dela.
        Files.writeString(sefaz.dados.resolve("relogio-minutos"), "-10");
        // Both markers exist only while venda runs. The finally removes them, so the next queue
        // run meets a normal SEFAZ.
        Files.createFile(sefaz.dados.resolve("sem-resposta"));
        long d;
        try {
            d = venda();
        } finally {
            Files.delete(sefaz.dados.resolve("sem-resposta"));
            Files.delete(sefaz.dados.resolve("relogio-minutos"));
        }
        rodaFila(d);
        var notas = notas(d);
        // notas orders by id: the original comes first and the contingency note that replaced it
        // second.
        assertEquals("nao_emitida", notas.get(0).get("status"));
        assertEquals("autorizada", notas.get(1).get("status"));
        long numero = ((Number) notas.get(0).get("numero")).longValue();
        // The inutilization covers exactly one number (start equals end) and is stored with cstat
        // 102.
        assertEquals("102", jdbc.sql("SELECT cstat FROM nfce_inutilizacoes WHERE serie = 910 AND numero_inicial = ?"
                + " AND numero_final = ?").param(numero).param(numero).query(String.class).single());
        // The SEFAZ file name pads each number to nine digits, so number 5 becomes 000000005.
        assertTrue(Files.exists(sefaz.dados.resolve("inutilizacoes/%s_65_910_%09d_%09d.xml".formatted(CNPJ, numero, numero))));
        // Once inutilized, the number no longer shows as a numbering gap.
        assertFalse(buracos().contains(numero));
    }

    @Test
    void aSubstitutaDecideOQueAconteceComAOriginalSemRetorno() throws Exception {
        // Substituta ainda em contingência: a conferência espera; autorizada: cancela a original
        // por substituição (110112).
        long e = semRetorno();
        Files.createFile(sefaz.dados.resolve("paralisada"));
        try {
            rodaFila(e);
        } finally {
            Files.delete(sefaz.dados.resolve("paralisada"));
        }
        var original = notas(e).get(0);
        assertEquals("enviada_sem_retorno", original.get("status"));
        // The original does have a protocol: it was authorized even though the answer was lost, so
        // it must be cancelled instead of inutilized.
        assertNotNull(original.get("protocolo"));
        assertTrue(jdbc.sql("SELECT ultimo_erro FROM nfce_fila WHERE nfce_id = ? AND acao = 'reconciliar'")
                .param(original.get("id")).query(String.class).single().contains("esperando a contingência"));
        assertEquals("contingencia", notas(e).get(1).get("status"));
        // The order matters. This run authorizes the substitute, and only the following run
        // cancels the original, recording the substitute's key on the event.
        rodaFila(e);
        assertEquals("autorizada", notas(e).get(1).get("status"));
        rodaFila(e);
        assertEquals("cancelada", notas(e).get(0).get("status"));
        assertEquals(notas(e).get(1).get("chave_acesso"), jdbc.sql("SELECT chave_substituta FROM nfce_eventos"
                + " WHERE nfce_id = ? AND cstat = '135'").param(original.get("id")).query(String.class).single());
        assertTrue(Files.exists(sefaz.dados.resolve("eventos/" + original.get("chave_acesso") + "_110112_1.xml")));

        // Substituta rejeitada: a original vale, e a substituta vira número a inutilizar.
        long f = semRetorno();
        // The clock marker during this run gets the substitute rejected.
        Files.writeString(sefaz.dados.resolve("relogio-minutos"), "-10");
        try {
            rodaFila(f);
        } finally {
            Files.delete(sefaz.dados.resolve("relogio-minutos"));
        }
        assertEquals("rejeitada", notas(f).get(1).get("status"));
        // With the substitute rejected, the next run keeps the original authorized and marks the
        // substitute nao_emitida. Its transmit row ends concluded instead of erro.
        rodaFila(f);
        assertEquals("autorizada", notas(f).get(0).get("status"));
        assertEquals("nao_emitida", notas(f).get(1).get("status"));
        assertEquals("concluido", jdbc.sql("SELECT status FROM nfce_fila WHERE nfce_id = ? AND acao = 'transmitir'")
                .param(notas(f).get(1).get("id")).query(String.class).single());
    }

    @Test
    void contingenciaRejeitadaVoltaCorrigidaComOMesmoNumero() throws Exception {
        Files.createFile(sefaz.dados.resolve("paralisada")); // 108: a venda sai em contingência
        long g;
        try {
            g = venda();
        } finally {
            Files.delete(sefaz.dados.resolve("paralisada"));
        }
        Files.writeString(sefaz.dados.resolve("relogio-minutos"), "-10");
        try {
            rodaFila(g); // a recusa (703) encerra a linha da fila com erro
        } finally {
            Files.delete(sefaz.dados.resolve("relogio-minutos"));
        }
        var rejeitada = nota(g);
        assertEquals("rejeitada", rejeitada.get("status"));
        assertEquals("erro", jdbc.sql("SELECT status FROM nfce_fila WHERE nfce_id = ? AND acao = 'transmitir'")
                .param(rejeitada.get("id")).query(String.class).single());

        // Nota que não é contingência rejeitada: 409. Corrigido o produto, sai autorizada, mesma chave.
        long outra = venda();
        assertEquals(409, chama("POST", "/api/fiscal/notas/" + nota(outra).get("id") + "/reenviar-corrigida", null, dono).status());
        // The NCM changes from 10063021 to 10063011. The authorized XML must carry the new one.
        assertEquals(200, chama("PUT", "/api/produtos/" + leite, Map.of("descricao", "ARROZ 5KG",
                "codigoInterno", "R10-ARROZ", "unidadeVenda", "UN", "precoVenda", "15.90", "ncm", "10063011",
                "origem", "0", "csosn", "102"), dono).status());
        tarefa("ProcessadorFila.processar"); // o reenvio roda a fila na hora: longe da volta agendada
        var r = chama("POST", "/api/fiscal/notas/" + rejeitada.get("id") + "/reenviar-corrigida", null, dono);
        assertEquals(200, r.status(), String.valueOf(r.corpo()));
        assertEquals("autorizada", r.corpo().path("status").asText(), r.corpo().toString());
        // The corrected resend keeps the access key, and so the number, of the rejected
        // contingency note.
        assertEquals(rejeitada.get("chave_acesso"), r.corpo().path("chave").asText());
        assertTrue(((String) nota(g).get("xml_protocolo")).contains("<NCM>10063011</NCM>"));
    }

    @Test
    void emergenciaAbreNaRejeicaoRepetidaEEmiteAsVendasDoEpisodio() throws Exception {
        // Closes episodes left open by earlier tests, since this test reads the first listed
        // episode as the one it opens.
        for (var ep : chama("GET", "/api/fiscal/episodios", null, dono).corpo()) {
            if (ep.path("encerradoEm").isNull()) chama("POST", "/api/fiscal/episodios/" + ep.path("id").asLong() + "/encerrar", null, dono);
        }
        Files.writeString(sefaz.dados.resolve("relogio-minutos"), "-10"); // 703 em toda nota normal
        // Four sales are made while every normal note is refused. primeira is kept for the manual
        // reissue after the episode.
        long primeira = venda(), k;
        try {
            venda();
            venda();
            k = venda(); // já dentro do episódio
            var episodio = chama("GET", "/api/fiscal/episodios", null, dono).corpo().path(0);
            assertTrue(episodio.path("encerradoEm").isNull(), episodio.toString());
            assertEquals("703", episodio.path("causaCstat").asText());
            long id = episodio.path("id").asLong();
            assertTrue(chama("GET", "/api/fiscal/episodios/" + id + "/vendas", null, dono).corpo().toString()
                    .contains("\"vendaId\":" + k));
            // The first emission runs while the clock marker is still there, so it stops
            // unfinished. The second runs after the marker is gone and completes.
            var parou = chama("POST", "/api/fiscal/episodios/" + id + "/emitir", null, dono).corpo();
            assertFalse(parou.path("concluido").asBoolean(), parou.toString());
            Files.delete(sefaz.dados.resolve("relogio-minutos"));
            var emitiu = chama("POST", "/api/fiscal/episodios/" + id + "/emitir", null, dono).corpo();
            assertTrue(emitiu.path("concluido").asBoolean(), emitiu.toString());
            assertEquals("autorizada", nota(k).get("status"));
            assertEquals(200, chama("POST", "/api/fiscal/episodios/" + id + "/encerrar", Map.of("quem", "gerente"), dono).status());
            assertEquals("gerente", chama("GET", "/api/fiscal/episodios", null, dono).corpo().path(0).path("encerradoPor").asText());
        } finally {
            // deleteIfExists, because on the normal path the marker was already deleted inside the
            // try.
            Files.deleteIfExists(sefaz.dados.resolve("relogio-minutos"));
        }

        // Reemissão à mão: a rejeitada ganha nota nova; de novo é 409; venda que não existe, 404.
        var r = chama("POST", "/api/fiscal/vendas/" + primeira + "/nota/emitir", null, dono);
        // This endpoint answers the status in upper case, unlike the lower-case status column.
        assertEquals("AUTORIZADA", r.corpo().path("status").asText(), r.corpo().toString());
        assertEquals(409, chama("POST", "/api/fiscal/vendas/" + primeira + "/nota/emitir", null, dono).status());
        assertEquals(404, chama("POST", "/api/fiscal/vendas/999999999/nota/emitir", null, dono).status());
    }

    @Test
    void numeracaoBuracosEInutilizacao() throws Exception {
        empresa("3011000"); // CEP com 7 dígitos: o XSD barra e o número reservado fica sem nota
        long h;
        try {
            h = venda();
        } finally {
            empresa("30110000");
        }
        // The number was reserved before validation failed, so it shows as a gap.
        long numero = ((Number) nota(h).get("numero")).longValue();
        assertTrue(buracos().contains(numero));

        long usado = ((Number) nota(venda()).get("numero")).longValue();
        // The body key for the end of the range is "fina". Inutilizing a number an authorized note
        // used is refused with 409.
        var recusa = chama("POST", "/api/fiscal/numeracao/inutilizar", Map.of("serie", 910, "inicial", usado,
                "fina", usado, "justificativa", "numero que a nota autorizada usou"), dono);
        assertEquals(409, recusa.status());
        assertTrue(recusa.corpo().path("motivo").asText().startsWith("241"), recusa.corpo().toString());

        var ok = chama("POST", "/api/fiscal/numeracao/inutilizar", Map.of("serie", 910, "inicial", numero,
                "fina", numero, "justificativa", "numero reservado e a nota nao chegou a existir"), dono);
        assertEquals(200, ok.status(), String.valueOf(ok.corpo()));
        assertFalse(buracos().contains(numero));
        // The refused attempt is also stored. Ordered by id, the refusal comes before the accepted
        // one.
        assertEquals(List.of("241", "102"), jdbc.sql("SELECT cstat FROM nfce_inutilizacoes WHERE serie = 910"
                + " AND numero_inicial IN (?, ?) ORDER BY id").param(usado).param(numero).query(String.class).list());
    }

    @Test
    void emProducaoComANumeracaoConfirmadaAVendaSemNotaGanhaNotaNaVarredura() throws Exception {
        // In production, emission stays blocked until the numbering for the series is confirmed.
        configura(Map.of("fiscal.ambiente", "1"));
        try {
            assertFalse(chama("GET", "/api/fiscal/situacao", null, dono).corpo().path("podeEmitir").asBoolean());
            // Confirming 99 as the last number issued makes 100 the next one. -1 is refused with
            // 400, and going back to 50 after 100 was used gives numeracao_retrocede.
            assertEquals(400, chama("POST", "/api/fiscal/numeracao/confirmar",
                    Map.of("serie", 910, "ultimoNumeroEmitido", -1), dono).status());
            assertEquals(100, chama("POST", "/api/fiscal/numeracao/confirmar",
                    Map.of("serie", 910, "ultimoNumeroEmitido", 99), dono).corpo().path("proximoNumero").asLong());
            long primeira = venda();
            assertEquals("autorizada", nota(primeira).get("status"));
            assertEquals(100L, ((Number) nota(primeira).get("numero")).longValue());
            assertEquals("numeracao_retrocede", chama("POST", "/api/fiscal/numeracao/confirmar",
                    Map.of("serie", 910, "ultimoNumeroEmitido", 50), dono).corpo().path("erro").asText());

            // Sem certificado a venda fecha sem nota; cinco minutos depois a varredura a pega.
            configura(Map.of("fiscal.certificado_path", ""));
            long semNota = venda();
            configura(Map.of("fiscal.certificado_path", pfx.toString()));
            assertTrue(notas(semNota).isEmpty());
            // Cinco minutos passados, e a primeira nota de produção logo antes: a varredura só vê
            // o segundo desta venda (ela pega as vendas sem nota desde a primeira nota do ambiente).
            String quando = jdbc.sql("SELECT datetime('now','localtime','-301 seconds')").query(String.class).single();
            jdbc.sql("UPDATE vendas SET data_hora = ? WHERE id = ?").params(quando, semNota).update();
            jdbc.sql("UPDATE nfce SET criado_em = ? WHERE venda_id = ?").params(quando, primeira).update();
            // With emitir_faltantes false the sweep leaves the sale alone. With true it emits the
            // note.
            configura(Map.of("fiscal.emitir_faltantes", "false"));
            naAgenda("NotasQueFaltaram.rodar");
            assertTrue(notas(semNota).isEmpty());
            configura(Map.of("fiscal.emitir_faltantes", "true"));
            naAgenda("NotasQueFaltaram.rodar");
            assertEquals("autorizada", nota(semNota).get("status"));
        } finally {
            // Always runs: puts back homologation and the certificate. Production rows are deleted
            // from the child tables first, then from nfce, so no row is left pointing at a deleted
            // note.
            configura(Map.of("fiscal.ambiente", "2", "fiscal.certificado_path", pfx.toString()));
            // Nota de produção no banco dividido barra o "recomeçar do zero" de outro teste.
            String destas = "(SELECT id FROM nfce WHERE ambiente = 1 AND serie = 910)";
            for (String t : List.of("nfce_fila", "nfce_eventos", "nfce_trilha")) {
                jdbc.sql("DELETE FROM " + t + " WHERE nfce_id IN " + destas).update();
            }
            jdbc.sql("DELETE FROM nfce WHERE ambiente = 1 AND serie = 910").update();
        }
    }

    /** Uma venda de um arroz, em dinheiro, fechada (a nota sai no fechamento). */
    private long venda() {
        // Fixed session id and payment form 1. The value paid equals the product price.
        long venda = chama("POST", "/api/vendas", Map.of("sessaoId", 990010), dono).corpo().path("id").asLong();
        chama("POST", "/api/vendas/" + venda + "/itens", Map.of("produtoId", leite, "quantidade", 1), dono);
        var r = chama("POST", "/api/vendas/" + venda + "/fechar",
                Map.of("pagamentos", List.of(Map.of("formaPagamentoId", 1, "valor", 15.90))), dono);
        assertEquals(200, r.status(), String.valueOf(r.corpo()));
        return venda;
    }

    /** Venda cuja nota a SEFAZ autoriza e não responde: original sem retorno + substituta. */
    private long semRetorno() throws Exception {
        // The marker only lasts while the sale is made, so the SEFAZ authorizes without answering
        // and the program issues a substitute.
        Files.createFile(sefaz.dados.resolve("sem-resposta"));
        long venda;
        try {
            venda = venda();
        } finally {
            Files.delete(sefaz.dados.resolve("sem-resposta"));
        }
        var notas = notas(venda);
        assertEquals("enviada_sem_retorno", notas.get(0).get("status"));
        assertEquals("contingencia", notas.get(1).get("status"));
        // The original points to its substitute through substituta_id.
        assertEquals(notas.get(1).get("id"), notas.get(0).get("substituta_id"));
        return venda;
    }

    private List<Map<String, Object>> notas(long venda) {
        // Ordered by id, so an original comes before its substitute or reissue.
        return jdbc.sql("SELECT * FROM nfce WHERE venda_id = ? ORDER BY id").param(venda).query().listOfRows();
    }

    private Map<String, Object> nota(long venda) {
        // The latest note of the sale. It throws on a sale with no note, so callers expecting none
        // use notas.
        var notas = notas(venda);
        return notas.get(notas.size() - 1);
    }

    private List<Long> buracos() {
        var lista = new java.util.ArrayList<Long>();
        for (var f : chama("GET", "/api/fiscal/numeracao/buracos", null, dono).corpo()) {
            // Expands each inclusive range: inicial 7 and fina 9 give 7, 8 and 9.
            for (long n = f.path("inicial").asLong(); n <= f.path("fina").asLong(); n++) lista.add(n);
        }
        return lista;
    }

    /** Vence as esperas da fila destas vendas (o tempo que passou) e roda a volta da fila pela agenda. */
    private void rodaFila(long... vendas) throws Exception {
        // Waits for the scheduler's slack first, then marks these sales' pending rows due now,
        // then runs the task here. The scheduled run cannot pick the rows up in between.
        var tarefa = tarefa("ProcessadorFila.processar");
        for (long v : vendas) {
            jdbc.sql("UPDATE nfce_fila SET proxima_tentativa = NULL WHERE status = 'pendente'"
                    + " AND nfce_id IN (SELECT id FROM nfce WHERE venda_id = ?)").param(v).update();
        }
        tarefa.getTask().getRunnable().run();
    }

    private void naAgenda(String metodo) throws Exception {
        tarefa(metodo).getTask().getRunnable().run();
    }

    /** A tarefa agendada do método, já fora do caminho da próxima execução pelo agendador. */
    private ScheduledTask tarefa(String metodo) throws Exception {
        var tarefa = agendas.stream().flatMap(a -> a.getScheduledTasks().stream())
                .filter(t -> t.getTask().toString().endsWith(metodo)).findFirst().orElseThrow();
        // Polls up to 100 times at 200 ms, about 20 seconds. It accepts only a next run more than
        // five seconds ahead; a null next execution keeps waiting.
        for (int i = 0; i < 100; i++) {
            Instant proxima = tarefa.nextExecution();
            if (proxima != null && proxima.isAfter(Instant.now().plusSeconds(5))) return tarefa;
            Thread.sleep(200);
        }
        throw new AssertionError("a agenda não deu folga para " + metodo);
    }

    private void empresa(String cep) throws Exception {
        // Only the CEP varies. The CNPJ is always this class's store.
        var corpo = JSON.readValue(EMPRESA.formatted(CNPJ, cep), Map.class);
        assertEquals(200, chama("PUT", "/api/configuracoes/empresa", corpo, dono).status());
    }

    private void configura(Map<String, String> valores) {
        // The key goes in as the assert message, so a failing PUT names the setting.
        valores.forEach((k, v) -> assertEquals(200,
                chama("PUT", "/api/configuracoes/" + k, Map.of("valor", v), dono).status(), k));
    }
}
