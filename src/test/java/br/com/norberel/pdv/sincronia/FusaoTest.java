/*
 * Applies changes from the other side to a one-table SQLite file through Fusao and checks the
 * last-writer-wins rule and the refusals. Each change built by mudanca targets produtos row
 * 5_000_007 with origin nuvem. linha reads the row back as description/price/stamp, so one string
 * shows every column Fusao may touch.
 */
package br.com.norberel.pdv.sincronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.sqlite.SQLiteDataSource;

/** As regras da fusão de uma mudança vinda do outro lado, num banco SQLite pequeno. */
class FusaoTest {

    /**
     * A new folder for each test, so each database starts empty.
     */
    @TempDir Path pasta;

    /**
     * Creates only produtos; descricao is NOT NULL and the price defaults to 0.
     */
    private JdbcClient banco() {
        var ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + pasta.resolve("fusao.db"));
        JdbcClient jdbc = JdbcClient.create(ds);
        jdbc.sql("""
                CREATE TABLE produtos (id INTEGER PRIMARY KEY AUTOINCREMENT, descricao TEXT NOT NULL,
                    preco_venda_cent INTEGER NOT NULL DEFAULT 0, atualizado_em TEXT)""").update();
        return jdbc;
    }

    private static Fusao.Mudanca mudanca(Map<String, Object> campos, String carimbo) {
        return new Fusao.Mudanca("produtos", 5_000_007, campos, "nuvem", carimbo);
    }

    private static String linha(JdbcClient jdbc) {
        return jdbc.sql("SELECT descricao || '/' || preco_venda_cent || '/' || atualizado_em FROM produtos WHERE id = 5000007")
                .query(String.class).single();
    }

    @Test
    void entraComOIdDeLaEOUltimoAEscreverVence() {
        JdbcClient jdbc = banco();
        Fusao fusao = new Fusao(jdbc);
        // A row absent here is inserted with the other side's id, and a stamp written with a space
        // is stored with T.
        assertEquals(Fusao.Resultado.APLICADA,
                fusao.aplicar(mudanca(Map.of("descricao", "Arroz", "preco_venda_cent", 100), "2026-07-13 10:00:00")));
        assertEquals("Arroz/100/2026-07-13T10:00:00", linha(jdbc));

        // A change one millisecond older than the stored stamp is discarded, and the row stays as
        // it was.
        assertEquals(Fusao.Resultado.DESCARTADA_POR_SER_ANTIGA,
                fusao.aplicar(mudanca(Map.of("descricao", "Velho"), "2026-07-13T09:59:59.999")));
        assertEquals("Arroz/100/2026-07-13T10:00:00", linha(jdbc));

        // Só a coluna que veio muda; o carimbo passa a ser o da mudança.
        assertEquals(Fusao.Resultado.APLICADA,
                fusao.aplicar(mudanca(Map.of("preco_venda_cent", 200), "2026-07-13T10:00:00.5")));
        // Half a second newer: only the price changes, the description stays Arroz, and the stored
        // stamp keeps its fraction.
        assertEquals("Arroz/200/2026-07-13T10:00:00.5", linha(jdbc));

        // O carimbo gravado aqui com espaço compara com o de T.
        jdbc.sql("UPDATE produtos SET atualizado_em = '2026-07-13 11:00:00'").update();
        // A change one minute older than the directly written stamp loses.
        assertEquals(Fusao.Resultado.DESCARTADA_POR_SER_ANTIGA,
                fusao.aplicar(mudanca(Map.of("descricao", "Antes"), "2026-07-13T10:59:00")));
    }

    @Test
    void recusaOQueNaoSeAplicaSemEscreverNada() {
        JdbcClient jdbc = banco();
        Fusao fusao = new Fusao(jdbc);
        String c = "2026-07-13T10:00:00";
        // Each case throws IllegalArgumentException: a table Fusao does not accept (vendas,
        // caixa_sessoes), no fields, id or atualizado_em among the fields, an unknown column even
        // beside a valid one, and a null origin on produto_lotes.
        assertThrows(IllegalArgumentException.class,
                () -> fusao.aplicar(new Fusao.Mudanca("vendas", 1, Map.of("status", "fechada"), "nuvem", c)));
        assertThrows(IllegalArgumentException.class, () -> fusao.aplicar(mudanca(Map.of(), c)));
        assertThrows(IllegalArgumentException.class, () -> fusao.aplicar(mudanca(Map.of("id", 9), c)));
        assertThrows(IllegalArgumentException.class, () -> fusao.aplicar(mudanca(Map.of("atualizado_em", c), c)));
        assertThrows(IllegalArgumentException.class,
                () -> fusao.aplicar(mudanca(Map.of("descricao", "X", "cor_da_embalagem", "azul"), c)));
        assertThrows(IllegalArgumentException.class,
                () -> fusao.aplicar(new Fusao.Mudanca("caixa_sessoes", 1, Map.of("status", "aberto"), "nuvem", c)));
        assertThrows(IllegalArgumentException.class,
                () -> fusao.aplicar(new Fusao.Mudanca("produto_lotes", 1, Map.of("lote", "A"), null, c)));
        // No refused change left a row, not even the valid descricao sent beside the unknown
        // column.
        assertEquals(0, jdbc.sql("SELECT COUNT(*) FROM produtos").query(Integer.class).single());
    }
}
