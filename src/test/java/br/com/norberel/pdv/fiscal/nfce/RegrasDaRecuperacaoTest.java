/*
 * Checks three fiscal recovery rules without starting the application. The first is which NFC-e
 * numbers RepositorioNfce.faixasAInutilizar returns as ranges to void. The second is when
 * SentinelaFiscal.rejeicaoEmMassa flags a run of rejections. The third is how
 * ClienteSefazJavaNfe.traduz sorts network failures. Each test builds its own input in memory, so
 * the tests share no state.
 */
package br.com.norberel.pdv.fiscal.nfce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/** As regras em que a recuperação fiscal se apoia, sem o programa no ar. */
class RegrasDaRecuperacaoTest {

    @Test
    void buracosSaoOQueNuncaValeuEAsLacunasMenosOQueASefazJaInutilizou() {
        // A single shared connection is needed because each new connection to an in-memory SQLite
        // database opens a separate, empty database; passing true keeps close from ending it
        // between statements.
        var jdbc = JdbcClient.create(new SingleConnectionDataSource("jdbc:sqlite::memory:", true));
        // The inserts below use VALUES without column names, so they depend on this exact column
        // order.
        jdbc.sql("CREATE TABLE nfce (numero INTEGER, status TEXT, tipo_emissao INTEGER, cstat TEXT,"
                + " data_emissao TEXT, ambiente INTEGER, serie INTEGER, modelo INTEGER)").update();
        jdbc.sql("CREATE TABLE nfce_inutilizacoes (serie INTEGER, numero_inicial INTEGER, numero_final INTEGER,"
                + " cstat TEXT, ambiente INTEGER)").update();
        // 1 ok; 2 rejeitada; 3 rejeitada 539 (outra chave usou o número); 4 contingência rejeitada
        // (se reenvia); 5 não emitida; 6-7 lacuna; 8 ok; 9 não emitida já inutilizada; 11 lacuna,
        // 10 e 12 ok; 13 em outro ambiente.
        String[][] notas = {{"1", "autorizada", "1", "100"}, {"2", "rejeitada", "1", "703"},
                {"3", "rejeitada", "1", "539"}, {"4", "rejeitada", "9", "703"}, {"5", "nao_emitida", "1", null},
                {"8", "autorizada", "1", "100"}, {"9", "nao_emitida", "1", null}, {"10", "cancelada", "1", "100"},
                {"12", "autorizada", "9", "100"}};
        for (String[] n : notas) {
            // The day of the month comes from the first digit of the number, so 10 and 12 share a
            // day with 1. Every row here is in ambiente 2, serie 7, modelo 65.
            jdbc.sql("INSERT INTO nfce VALUES (?, ?, ?, ?, '2026-01-0' || ? || 'T10:00:00-03:00', 2, 7, 65)")
                    .params(Long.parseLong(n[0]), n[1], Integer.parseInt(n[2]), n[3], n[0].substring(0, 1)).update();
        }
        // Number 13 is in ambiente 1, so a query for ambiente 2 must ignore it; the expected
        // result has no range past 12.
        jdbc.sql("INSERT INTO nfce VALUES (13, 'nao_emitida', 1, NULL, NULL, 1, 7, 65)").update();
        // The expected 5-7 shows that the record with cstat 563 does not remove 7, while the one
        // with 102 removes 9.
        jdbc.sql("INSERT INTO nfce_inutilizacoes VALUES (7, 9, 9, '102', 2), (7, 7, 7, '563', 2)").update();

        var faixas = new RepositorioNfce(jdbc).faixasAInutilizar(2, 7).stream()
                .map(f -> f.inicial() + "-" + f.fina()).toList();
        // Trace: 2 is rejected with 703 and stands alone, because 3 (539) and 4 (contingency,
        // resent) are excluded. 5 was never sent and 6 and 7 are missing, so they merge into 5-7.
        // 9 is already voided, and 11 is the last gap.
        assertEquals(List.of("2-2", "5-7", "11-11"), faixas);
        // A serie with no notes yields an empty list rather than an error.
        assertEquals(List.of(), new RepositorioNfce(jdbc).faixasAInutilizar(2, 8));
    }

    @Test
    void rejeicaoEmMassaEOMesmoCodigoTresVezesSeguidas() {
        // The last three codes are the same code.
        assertTrue(SentinelaFiscal.rejeicaoEmMassa(List.of("100", "703", "703", "703"), 3));
        // Three 703s that are not consecutive at the end do not count.
        assertFalse(SentinelaFiscal.rejeicaoEmMassa(List.of("703", "703", "100", "703"), 3));
        // The same code must repeat with no other code between.
        assertFalse(SentinelaFiscal.rejeicaoEmMassa(List.of("703", "539", "703"), 3));
    }

    @Test
    void conexaoRecusadaDentroDoEmbrulhoDaBibliotecaNaoSaiuELeituraCortadaPodeTerSaido() {
        // O AxisFault da java-nfe é um IOException com a causa de rede dentro.
        assertEquals(ClienteSefaz.SemComunicacao.class, ClienteSefazJavaNfe.traduz("x",
                new Exception(new IOException("Connection refused", new ConnectException("Connection refused")))).getClass());
        // A read timeout means the request may have reached SEFAZ, so it is classed as sent
        // without a reply.
        assertEquals(ClienteSefaz.EnviadaSemRetorno.class, ClienteSefazJavaNfe.traduz("x",
                new IOException("Read timed out", new SocketTimeoutException("Read timed out"))).getClass());
    }
}
