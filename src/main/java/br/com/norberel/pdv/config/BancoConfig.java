package br.com.norberel.pdv.config;

import br.com.norberel.pdv.sincronia.QuemEuSou;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * O banco SQLite do PDV.
 *
 * <p><b>WAL</b> - o SQLite escreve num arquivo à parte ({@code -wal}), e uma leitura não bloqueia a escrita.</p>
 *
 * <p><b>foreign_keys ON</b> - vem {@code OFF} por padrão; sem isso as referências do schema não são verificadas.</p>
 *
 * <p><b>synchronous FULL</b> - veja {@link #sincronia()}.</p>
 *
 * <p>Arquivo novo recebe o schema e os dados iniciais; arquivo já existente não. As migrações rodam nos dois casos.</p>
 */
@Configuration
public class BancoConfig {

    private static final Logger log = LoggerFactory.getLogger(BancoConfig.class);

    @Bean
    public DataSource dataSource(@Value("${pdv.banco.caminho}") String caminho) {
        Path arquivo =
                Path.of(caminho.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home")))).toAbsolutePath();
        // This is checked before anything opens the URL, because opening it creates the file and
        // would make every database look existing.
        boolean novo = !Files.exists(arquivo);

        try {
            // SQLite creates the file but not its folders, so they must exist first.
            Files.createDirectories(arquivo.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException("Não consegui criar a pasta do banco: " + arquivo, e);
        }

        SQLiteConfig cfg = new SQLiteConfig();
        cfg.enforceForeignKeys(true);
        cfg.setJournalMode(SQLiteConfig.JournalMode.WAL);
        cfg.setSynchronous(sincronia());
        cfg.setBusyTimeout(5000); // 5s esperando o banco ocupado antes de desistir

        SQLiteDataSource ds = new SQLiteDataSource(cfg);
        ds.setUrl("jdbc:sqlite:" + arquivo);

        if (novo) {
            log.info("Banco não existia — criando {}", arquivo);
            // The schema goes before the seed because the seed rows need the tables.
            CriadorDeBanco.aplica(ds, "db/schema.sql");
            CriadorDeBanco.aplica(ds, "db/seed.sql");
        } else {
            log.info("Banco em {}", arquivo);
        }
        // As migrações rodam sempre, também em banco já existente.
        Migracoes.aplicar(ds);
        // This runs last, on a schema that is already migrated.
        QuemEuSou.gravar(ds);
        return ds;
    }

    /**
     * Em SQLite, {@code FULL} trata a transação como encerrada apenas depois das sincronizações com o disco.
     */
    static SQLiteConfig.SynchronousMode sincronia() {
        // With NORMAL in WAL mode, a commit returns before the disk sync, so a power loss can undo
        // the last committed transactions.
        return SQLiteConfig.SynchronousMode.FULL;
    }

    /** Sem pool: as conexões vêm direto do {@link SQLiteDataSource}. */
    @Bean
    public JdbcClient jdbcClient(DataSource dataSource) {
        return JdbcClient.create(dataSource);
    }
}
