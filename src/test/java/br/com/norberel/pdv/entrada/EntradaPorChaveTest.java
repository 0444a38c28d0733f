/*
 * Drives EntradaPorChave, which asks the DF-e distribution service for a supplier's note by its
 * access key, through its waiting, imported and failed states. monta makes sure the store has a
 * 14-digit CNPJ and builds EntradaPorChave over a DistribuicaoDfe whose consultations pop the next
 * answer queued in respostas and whose manifestations are recorded in manifestadas. A consultation
 * with nothing queued throws, so an untouched queue proves no call was made. chave() makes a valid
 * key with a random number and records it, so limpa can delete its request and consultation-log
 * rows after each test.
 */
package br.com.norberel.pdv.entrada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.fiscal.ChaveDeAcesso;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * Os estados de um pedido pela chave (aguardando, importada, falhou), com as respostas da
 * distribuição DF-e ditadas pelo teste.
 */
class EntradaPorChaveTest extends ProgramaNoAr {

    /**
     * Issuer identifier put into every generated key and into the imported XML.
     */
    static final String FORNECEDOR = "33000167000101";

    @Autowired JdbcClient jdbc;
    @Autowired EntradaServico entradas;
    @Autowired EmpresaServico empresas;

    /**
     * Queue of answers: add appends and pop takes from the head, so answers are used in the order
     * queued.
     */
    final Deque<DistribuicaoDfe.Consulta> respostas = new ArrayDeque<>();
    final List<DistribuicaoDfe.Evento> manifestadas = new ArrayList<>();
    final List<String> chaves = new ArrayList<>();
    EntradaPorChave porChave;
    String loja;

    @BeforeEach
    void monta() throws Exception {
        // Company data is written only when none exists or its CNPJ is not 14 characters long, so
        // a store already set up is kept as is.
        if (empresas.atual().map(e -> e.cnpj() == null || e.cnpj().length() != 14).orElse(true)) {
            chama("PUT", "/api/configuracoes/empresa", JSON.readValue("""
                    {"cnpj":"11222333000181","razaoSocial":"LOJA CHAVE TESTE LTDA","inscricaoEstadual":"0623079040081",
                     "crt":1,"logradouro":"Rua A","numero":"10","bairro":"Centro","codigoMunicipio":"3106200",
                     "municipio":"Belo Horizonte","uf":"MG","codigoUf":31,"cep":"30110000"}""", Map.class), dono());
        }
        // The store's CNPJ replaces the recipient in the imported XML.
        loja = empresas.atual().orElseThrow().cnpj();
        porChave = new EntradaPorChave(jdbc, entradas, new DistribuicaoDfe() {
            public Consulta porChave(String cnpj, String chave) {
                // ArrayDeque.pop throws NoSuchElementException on an empty queue, which fails any
                // consultation the test did not script.
                return respostas.pop();
            }

            public Manifestacao manifestar(String cnpj, String chave, Evento evento) {
                manifestadas.add(evento);
                // Every manifestation gets the same fixed accepted reply.
                return new Manifestacao("135", "Evento registrado");
            }
        }, empresas);
    }

    @AfterEach
    void limpa() {
        // Only rows for keys this test generated are removed.
        chaves.forEach(c -> {
            jdbc.sql("DELETE FROM distribuicao_consultas WHERE chave = ?").param(c).update();
            jdbc.sql("DELETE FROM entradas_por_chave WHERE chave = ?").param(c).update();
        });
    }

    private String chave() {
        // A random number from 1 to 999.999.998 keeps keys distinct across runs.
        String c = new ChaveDeAcesso(31, LocalDate.now(), FORNECEDOR, 55, 1,
                ThreadLocalRandom.current().nextLong(1, 999_999_999), 1, "87654321").completa();
        chaves.add(c);
        return c;
    }

    /**
     * Builds a summary document with the given situation and receipt time; going by the
     * assertions, "1" stands for an authorized note and "3" for a cancelled one.
     */
    private static DistribuicaoDfe.Consulta resumo(String situacao, OffsetDateTime recebida) {
        return new DistribuicaoDfe.Consulta("138", "Documento localizado", List.of(new DistribuicaoDfe.Documento(
                "resNFe_v1.01.xsd", "<resNFe><cSitNFe>" + situacao + "</cSitNFe><dhRecbto>" + recebida
                        + "</dhRecbto></resNFe>")));
    }

    /**
     * Loads the sample full note and swaps its key, issuer and recipient for this test's values,
     * so the import matches the request.
     */
    private DistribuicaoDfe.Consulta completa(String chave) throws Exception {
        try (var in = getClass().getResourceAsStream("/entrada/nfe-fornecedor.xml")) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("31261245987321000160550010000012341123456781", chave)
                    .replace("45987321000160", FORNECEDOR).replace("11222333000181", loja);
            return new DistribuicaoDfe.Consulta("138", "Documento localizado",
                    List.of(new DistribuicaoDfe.Documento("procNFe_v4.00.xsd", xml)));
        }
    }

    /**
     * coluna may be any SQL expression; comparisons come back as "1" when true.
     */
    private String campo(String chave, String coluna) {
        return jdbc.sql("SELECT " + coluna + " FROM entradas_por_chave WHERE chave = ?").param(chave)
                .query(String.class).single();
    }

    @Test
    void chaveTortaNaoChegaASefaz() {
        String boa = chave();
        // Three bad keys: one too short; one with the last digit moved by one (7 becomes 8, 9
        // wraps to 0), so the check digit fails; and one well formed but with model 65 instead of
        // 55.
        for (String torta : List.of("3126", boa.substring(0, 43) + (boa.charAt(43) - '0' + 1) % 10,
                new ChaveDeAcesso(31, LocalDate.now(), FORNECEDOR, 65, 1, 5, 1, "87654321").completa())) {
            // respostas is empty here, so reaching a consultation would throw a different
            // exception instead of ChaveInvalida.
            assertThrows(EntradaPorChave.ChaveInvalida.class, () -> porChave.pedir(torta, null), torta);
        }
        // normaliza strips the spaces from a key written in groups of four.
        assertTrue(EntradaPorChave.digitoConfere(EntradaPorChave.normaliza(boa.replaceAll("(\\d{4})", "$1 ").trim())));
    }

    @Test
    void resumoDaCienciaEDepoisANotaCompletaQueViraEntrada() throws Exception {
        String chave = chave();
        respostas.add(new DistribuicaoDfe.Consulta("137", "Nenhum documento localizado", List.of()));
        var primeira = porChave.pedir(chave, null).pedido();
        assertEquals(EntradaPorChave.Situacao.AGUARDANDO, primeira.situacao());
        assertEquals(1, primeira.tentativas());
        // The next attempt is scheduled more than a minute ahead.
        assertEquals("1", campo(chave, "proxima_tentativa_em > datetime('now','localtime','+1 minutes')"));

        // Pedir de novo antes da hora não consulta a SEFAZ.
        respostas.add(resumo("1", OffsetDateTime.now()));
        // Still one attempt, and the queued answer was not used.
        assertEquals(1, porChave.pedir(chave, null).pedido().tentativas());
        assertEquals(1, respostas.size());

        // Resumo de nota autorizada: ciência registrada, e segue esperando o XML.
        assertEquals(EntradaPorChave.Situacao.AGUARDANDO, porChave.tentar(chave).pedido().situacao());
        // tentar consults at once despite the schedule; the authorized summary triggers a ciência
        // event.
        assertEquals(List.of(DistribuicaoDfe.Evento.CIENCIA), manifestadas);
        assertEquals("ciencia", campo(chave, "manifestacao"));

        respostas.add(completa(chave));
        var importada = porChave.tentar(chave);
        assertEquals(EntradaPorChave.Situacao.IMPORTADA, importada.pedido().situacao());
        // The request points at the entry it created.
        assertEquals(importada.entrada().id(), importada.pedido().entradaId());
        assertEquals("importada/ciencia", jdbc.sql("SELECT status || '/' || manifestacao FROM entradas_nf WHERE id = ?")
                .param(importada.entrada().id()).query(String.class).single());
        // Imported keys leave the pending list, and asking for them again is refused.
        assertTrue(porChave.pendentes().stream().noneMatch(p -> p.chave().equals(chave)));
        assertThrows(EntradaServico.EntradaInvalida.class, () -> porChave.pedir(chave, null));

        // Resumo recebido há 10 dias ou mais: vai direto a confirmação.
        String velha = chave();
        // Received 11 days ago; index 1 is this note's event, after the ciência sent earlier in
        // the test.
        respostas.add(resumo("1", OffsetDateTime.now().minusDays(11)));
        porChave.pedir(velha, null);
        assertEquals(DistribuicaoDfe.Evento.CONFIRMACAO, manifestadas.get(1));
        assertEquals("confirmacao", campo(velha, "manifestacao"));
    }

    @Test
    void falhasDefinitivasPrazoETetoDaHora() {
        // Cancelada pelo fornecedor: falhou, sem manifestação; pedir de novo reabre e consulta.
        String cancelada = chave();
        respostas.add(resumo("3", OffsetDateTime.now()));
        // Situation 3 gives a message naming CANCELADA.
        assertTrue(porChave.pedir(cancelada, null).pedido().mensagem().contains("CANCELADA"));
        assertEquals("falhou", campo(cancelada, "situacao"));
        assertTrue(manifestadas.isEmpty());
        // Asking again consults once more and counts a second attempt.
        respostas.add(new DistribuicaoDfe.Consulta("640", "Rejeição: CNPJ não é o destinatário", List.of()));
        var alheia = porChave.pedir(cancelada, null).pedido();
        assertEquals(EntradaPorChave.Situacao.FALHOU, alheia.situacao());
        assertEquals(2, alheia.tentativas());
        assertTrue(alheia.mensagem().contains("não foi emitida para o CNPJ da loja"));

        // Mais de 24 h pedindo: desiste sem consultar.
        String antiga = chave();
        respostas.add(new DistribuicaoDfe.Consulta("137", "Nenhum documento localizado", List.of()));
        // Uses up the queued empty answer; the later tentar has none left, so the 24-hour refusal
        // must come without a consultation.
        porChave.pedir(antiga, null);
        jdbc.sql("UPDATE entradas_por_chave SET criado_em = datetime('now','localtime','-25 hours') WHERE chave = ?")
                .param(antiga).update();
        assertTrue(porChave.tentar(antiga).pedido().mensagem().contains("24 horas"));

        // Teto de consultas da hora: espera a vaga, sem consultar.
        String noTeto = chave();
        // Fills the hourly quota with log rows for this key; nothing is queued, so pedir must not
        // consult.
        for (int i = 0; i < EntradaPorChave.CONSULTAS_POR_HORA; i++) {
            jdbc.sql("INSERT INTO distribuicao_consultas (chave) VALUES (?)").param(noTeto).update();
        }
        var espera = porChave.pedir(noTeto, null).pedido();
        assertEquals(EntradaPorChave.Situacao.AGUARDANDO, espera.situacao());
        assertTrue(espera.mensagem().contains("máximo de consultas"));
        // The next attempt is pushed about an hour ahead.
        assertEquals("1", campo(noTeto, "proxima_tentativa_em > datetime('now','localtime','+59 minutes')"));

        // Descartar aceita a chave formatada.
        porChave.descartar(cancelada.replaceAll("(\\d{4})", "$1 "));
        // The spaced key is accepted and normalized before removal.
        assertTrue(porChave.pendentes().stream().noneMatch(p -> p.chave().equals(cancelada)));
    }
}
