/*
 * Brings the database schema up to date and then makes sure the NCM table matches its classpath
 * source. aplicar creates the schema_versao control table if needed and walks ARQUIVOS in list
 * order, skipping files already recorded. It runs each pending file's commands and records the
 * file only after all of them ran, so a file interrupted midway is run again from its first
 * command. colunaJaExiste lets ADD COLUMN commands that already took effect be skipped. After the
 * migrations, carregaNcm compares row counts and reloads the table when they differ.
 */
package br.com.norberel.pdv.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * Aplica, em ordem e UMA vez cada, as migrações que documentam o esquema.
 *
 * <p>O controle é uma tabela no banco, com uma linha por arquivo, e a ordem é a
 * ordem da lista, não a do sistema de arquivos. ALTER TABLE ADD COLUMN de coluna
 * que já existe é pulado por {@link #colunaJaExiste}.
 */
public final class Migracoes {

    private static final Logger log = LoggerFactory.getLogger(Migracoes.class);

    /** Ordem de aplicação das migrações. */
    private static final List<String> ARQUIVOS = List.of(
        "db/migracoes/001-confianca-do-saldo.sql",
        "db/migracoes/002-cobertura-e-ncm.sql",
        "db/migracoes/003-entrada-sem-nota.sql",
        "db/migracoes/004-contador.sql",
        "db/migracoes/005-backup.sql",
        "db/migracoes/006-motor-nfce.sql",
        "db/migracoes/007-cancelamento-nfce.sql",
        "db/migracoes/008-emitir-somente-cartao.sql",
        "db/migracoes/009-trava-de-numeracao.sql",
        "db/migracoes/010-impressora-sem-chute.sql",
        "db/migracoes/011-tributos-aproximados.sql",
        "db/migracoes/012-venda-em-espera.sql",
        "db/migracoes/013-sincronizacao.sql",
        "db/migracoes/014-painel-online.sql",
        "db/migracoes/015-numero-por-origem.sql",
        "db/migracoes/016-item-travado.sql",
        "db/migracoes/017-acesso.sql",
        "db/migracoes/018-usuarios-sincronizam.sql",
        "db/migracoes/019-canario-fiscal.sql",
        "db/migracoes/020-emergencia-fiscal.sql",
        "db/migracoes/021-fechamento-por-especie.sql",
        "db/migracoes/022-cartao-completo.sql",
        "db/migracoes/023-liberacao-supervisor.sql",
        "db/migracoes/024-devolucao-de-venda.sql",
        "db/migracoes/025-precificacao-em-lote.sql",
        "db/migracoes/026-crediario-e-financeiro.sql",
        "db/migracoes/027-lote-validade-vasilhame.sql",
        "db/migracoes/028-nfe-modelo-55.sql",
        "db/migracoes/029-produto-medicamento.sql",
        "db/migracoes/030-consignado.sql",
        "db/migracoes/031-entrada-por-chave.sql",
        "db/migracoes/033-ciclo-de-vida-da-nfce.sql",
        "db/migracoes/034-guarda-fiscal.sql",
        "db/migracoes/035-implantacao-de-estoque.sql",
        "db/migracoes/036-pesos-salvos.sql",
        "db/migracoes/037-login-do-caixa-sem-prazo.sql",
        "db/migracoes/038-espelho-do-caixa.sql",
        "db/migracoes/039-papel-so-se-o-cliente-quiser.sql",
        "db/migracoes/050-blindagem.sql",
        "db/migracoes/051-reforma-tributaria.sql",
        "db/migracoes/052-validade-e-alertas.sql",
        "db/migracoes/053-inventario-pelo-celular.sql"
    );

    private Migracoes() {}

    public static void aplicar(DataSource ds) {
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            // aplicado_em defaults to SQLite local time, so only the file path is inserted per
            // migration.
            st.execute("""
                CREATE TABLE IF NOT EXISTS schema_versao (
                  arquivo    TEXT PRIMARY KEY,
                  aplicado_em TEXT NOT NULL DEFAULT (datetime('now','localtime'))
                )
                """);
            for (String arquivo : ARQUIVOS) {
                boolean jaAplicada;
                // The path itself is the key, so renaming a listed file makes it count as never
                // applied and run again.
                try (ResultSet rs = st.executeQuery(
                        "SELECT COUNT(*) FROM schema_versao WHERE arquivo = '" + arquivo + "'")) {
                    rs.next();
                    jaAplicada = rs.getInt(1) > 0;
                }
                if (jaAplicada) continue;

                log.info("Aplicando migração {}", arquivo);
                // Commands share the one Statement; a failing command ends the whole run through
                // the SQLException handler and leaves the file unrecorded.
                for (String comando : ComandosSql.separa(leia(arquivo))) {
                    if (colunaJaExiste(con, comando)) continue; // já aplicou numa execução parcial
                    st.execute(comando);
                }
                // Registra a migração como aplicada.
                st.executeUpdate("INSERT INTO schema_versao (arquivo) VALUES ('" + arquivo + "')");
            }
            // Runs on every call, even when no migration was pending, since the NCM check does not
            // depend on schema_versao.
            carregaNcm(con);
        } catch (SQLException e) {
            throw new IllegalStateException("Falha migrando o banco: " + e.getMessage(), e);
        }
    }

    /**
     * Case-insensitive, dot-all and anchored at the start: for "alter table produto add column ncm
     * TEXT" group 1 is produto and group 2 is ncm; any other command does not match.
     */
    private static final Pattern ADD_COLUMN = Pattern.compile(
        "(?is)^\\s*ALTER\\s+TABLE\\s+(\\w+)\\s+ADD\\s+COLUMN\\s+(\\w+)\\b.*");

    /** Pula o ALTER TABLE ADD COLUMN de coluna que JÁ existe (execução parcial). */
    static boolean colunaJaExiste(Connection con, String comando) throws SQLException {
        Matcher m = ADD_COLUMN.matcher(comando);
        if (!m.matches()) return false;
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + m.group(1) + ")")) {
            while (rs.next()) {
                if (rs.getString("name").equalsIgnoreCase(m.group(2))) {
                    log.info("Coluna {}.{} já existe — segue", m.group(1), m.group(2));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Carrega a tabela de NCM a partir de {@code db/ncm.txt} (linhas "codigo|descricao").
     */
    private static void carregaNcm(Connection con) throws SQLException {
        int esperados;
        try (InputStream in = new ClassPathResource("db/ncm.txt").getInputStream()) {
            // Only non-blank lines are counted; that count is the expected number of rows.
            esperados = (int) new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .lines().filter(l -> !l.isBlank()).count();
        } catch (IOException e) {
            throw new UncheckedIOException("Tabela de NCM não encontrada", e);
        }
        // Recarrega quando a contagem do banco não bate com a do recurso, não só
        // quando a tabela está vazia.
        try (Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM ncm")) {
            rs.next();
            // Equal counts leave the table untouched; any difference, including an empty table,
            // triggers a full reload.
            if (rs.getInt(1) == esperados) return;
        }

        log.info("Carregando a tabela de NCM ({} códigos)", esperados);
        try (InputStream in = new ClassPathResource("db/ncm.txt").getInputStream()) {
            String conteudo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            boolean autoCommit = con.getAutoCommit();
            // The delete and every insert are committed together, and the previous autocommit mode
            // is restored after the commit.
            con.setAutoCommit(false);
            try (Statement limpa = con.createStatement()) {
                limpa.execute("DELETE FROM ncm");
            }
            try (PreparedStatement ps = con.prepareStatement(
                    "INSERT OR REPLACE INTO ncm (codigo, descricao) VALUES (?, ?)")) {
                for (String linha : conteudo.split("\n")) {
                    int barra = linha.indexOf('|');
                    // Lines with no bar, or a bar in the first position, are skipped;
                    // "1234|Descrição" gives code 1234 and description Descrição, and trim also
                    // drops a trailing carriage return.
                    if (barra <= 0) continue;
                    ps.setString(1, linha.substring(0, barra).trim());
                    ps.setString(2, linha.substring(barra + 1).trim());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            con.commit();
            con.setAutoCommit(autoCommit);
        } catch (IOException e) {
            throw new UncheckedIOException("Tabela de NCM não encontrada", e);
        }
    }

    /**
     * Reads a migration file as UTF-8; a missing file surfaces as an unchecked exception naming
     * it.
     */
    private static String leia(String recurso) {
        try (InputStream in = new ClassPathResource(recurso).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Migração não encontrada: " + recurso, e);
        }
    }
}
