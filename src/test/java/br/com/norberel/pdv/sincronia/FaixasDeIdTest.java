/*
 * Checks how Origem picks the next local id, how NumeroDaVenda picks the next sale number and how
 * QuemEuSou moves the AUTOINCREMENT sequences, for each side named by sincronia.origem. Each test
 * builds its own schema in a throwaway SQLite file through banco, with a fresh ConfiguracaoServico
 * over it. Whether sincronia.origem is unset or nuvem decides which range is read.
 */
package br.com.norberel.pdv.sincronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.sqlite.SQLiteDataSource;

/** As faixas de id e de número de venda de cada lado, e o lado declarado no ambiente. */
class FaixasDeIdTest {

    /**
     * A new folder for each test, so every banco call starts from an empty file.
     */
    @TempDir Path pasta;

    /**
     * Minimal tables: configuracoes in the layout ConfiguracaoServico uses, and AUTOINCREMENT
     * tables so SQLite keeps sqlite_sequence rows for them.
     */
    private JdbcClient banco() {
        var ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + pasta.resolve("faixas.db"));
        JdbcClient jdbc = JdbcClient.create(ds);
        jdbc.sql("""
                CREATE TABLE configuracoes (chave TEXT PRIMARY KEY, valor TEXT, tipo TEXT DEFAULT 'texto',
                    grupo TEXT, descricao TEXT, atualizado_em TEXT)""").update();
        jdbc.sql("CREATE TABLE produtos (id INTEGER PRIMARY KEY AUTOINCREMENT, descricao TEXT, atualizado_em TEXT)").update();
        jdbc.sql("CREATE TABLE clientes (id INTEGER PRIMARY KEY AUTOINCREMENT, nome TEXT)").update();
        jdbc.sql("CREATE TABLE vendas (id INTEGER PRIMARY KEY AUTOINCREMENT, numero INTEGER, origem TEXT)").update();
        return jdbc;
    }

    /**
     * Runs the SQL expression Origem builds, so the test can check that it agrees with the Java
     * calculation.
     */
    private static long proximoPeloSql(JdbcClient jdbc, ConfiguracaoServico c, String tabela) {
        return jdbc.sql("SELECT " + Origem.proximoIdLocalSql(c, tabela)).query(Long.class).single();
    }

    @Test
    void cadaLadoDaIdsSoNaSuaFaixaMesmoComOsDoOutroLadoNaTabela() {
        JdbcClient jdbc = banco();
        var c = new ConfiguracaoServico(jdbc);
        // Local ids 1 and 2, plus a row from the other side at 5_000_007 brought in by Fusao.
        jdbc.sql("INSERT INTO produtos (id, descricao) VALUES (1, 'a'), (2, 'b')").update();
        // Um produto do site entra pela fusão com o id de lá.
        new Fusao(jdbc).aplicar(new Fusao.Mudanca("produtos", 5_000_007, Map.of("descricao", "c"), "nuvem", "2026-01-01T00:00"));
        // With the side unset, the next id is 3, above the local maximum and ignoring 5_000_007;
        // an empty table starts at 1.
        assertEquals(3, Origem.proximoIdLocal(jdbc, c, "produtos"));
        assertEquals(3, proximoPeloSql(jdbc, c, "produtos"));
        assertEquals(1, Origem.proximoIdLocal(jdbc, c, "clientes"));

        c.grava("sincronia.origem", "nuvem");
        // As nuvem, produtos continues from 5_000_007, and an empty clientes starts at 5_000_000.
        assertEquals(5_000_008, Origem.proximoIdLocal(jdbc, c, "produtos"));
        assertEquals(5_000_008, proximoPeloSql(jdbc, c, "produtos"));
        assertEquals(5_000_000, Origem.proximoIdLocal(jdbc, c, "clientes"));
    }

    @Test
    void numeroDaVendaDeCadaLadoForaAsDeMigracao() {
        JdbcClient jdbc = banco();
        var c = new ConfiguracaoServico(jdbc);
        // An empty table gives 1.
        assertEquals(1, NumeroDaVenda.proximo(jdbc, c));
        jdbc.sql("""
                INSERT INTO vendas (numero, origem) VALUES (7, 'pdv'), (400000, 'migracao'), (500003, 'pdv'),
                    (900000, 'migracao')""").update();
        // Local side: 7 plus one; the migracao rows and 500003, which lies in the other range, are
        // ignored.
        assertEquals(8, NumeroDaVenda.proximo(jdbc, c));
        c.grava("sincronia.origem", "nuvem");
        // As nuvem, the result is 500003 plus one even though that row is tagged pdv, so the range
        // follows the number; the 900000 migracao row still does not count.
        assertEquals(500_004, NumeroDaVenda.proximo(jdbc, c));
    }

    @Test
    void aNuvemDeclaradaLevaAsSequenciasParaAFaixaDelaSemRecuar() {
        JdbcClient jdbc = banco();
        jdbc.sql("INSERT INTO clientes (id, nome) VALUES (5000100, 'já na faixa')").update();
        // The side is stored trimmed and lower-cased.
        QuemEuSou.gravar(jdbc, " Nuvem ");
        assertEquals("nuvem", new ConfiguracaoServico(jdbc).texto("sincronia.origem", ""));
        // The produtos sequence sits one below 5_000_000, so its next insert opens the range;
        // clientes keeps 5_000_100, because the sequence is not lowered.
        assertEquals(4_999_999, seq(jdbc, "produtos"));
        assertEquals(5_000_100, seq(jdbc, "clientes"));
        // An insert without an id proves the next AUTOINCREMENT value is 5_000_000.
        jdbc.sql("INSERT INTO produtos (descricao) VALUES ('do site')").update();
        assertEquals(5_000_000, seq(jdbc, "produtos"));
        // Declaring a different side afterwards throws.
        assertThrows(IllegalStateException.class, () -> QuemEuSou.gravar(jdbc, "matriz"));
    }

    /**
     * single() fails when the table has no sqlite_sequence row yet.
     */
    private static long seq(JdbcClient jdbc, String tabela) {
        return jdbc.sql("SELECT seq FROM sqlite_sequence WHERE name = :t").param("t", tabela).query(Long.class).single();
    }
}
