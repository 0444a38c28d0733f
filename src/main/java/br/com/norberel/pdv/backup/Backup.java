package br.com.norberel.pdv.backup;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * A cópia de segurança do banco — e a conferência para ela não ser uma cópia de mentira.
 *
 * A cópia é feita com o <b>VACUUM INTO</b>, que grava um arquivo novo com o banco
 * inteiro. Depois a cópia é aberta DE NOVO para conferir: integrity_check e contagem
 * de produtos.
 *
 * Web: {@link BackupController}. Quem dispara (o relógio): {@link RotinaDeBackup}.
 */
@Service
public class Backup {

    private static final Logger log = LoggerFactory.getLogger(Backup.class);

    /** Padrão quando a config não escolheu pasta: dentro da pasta do usuário. */
    private static final String PASTA_PADRAO = ".norberel-pdv/copias";

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final Path banco;

    public Backup(JdbcClient jdbc,
                  ConfiguracaoServico configuracoes,
                  @Value("${pdv.banco.caminho}") String caminhoDoBanco) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.banco = expandir(caminhoDoBanco);
    }

    /** Uma cópia guardada: nome do arquivo, tamanho, quando e se já foi para a nuvem. */
    public record Copia(String arquivo, long bytes, String quando, boolean naNuvem) {}

    /** O que {@link #executar()} devolve: arquivo, tamanhos, produtos e o erro da nuvem, se houve. */
    public record Resultado(String arquivo, long bytes, long bytesOriginal, int produtos, String erroDaNuvem) {}

    /** A pasta das cópias, já criada: a escolhida na config ou a padrão. */
    public Path pasta() {
        String escolhida = configuracoes.texto("backup.pasta", "");
        Path p = escolhida.isBlank()
                ? Path.of(System.getProperty("user.home"), PASTA_PADRAO)
                : expandir(escolhida);
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException("Não consegui criar a pasta das cópias: " + p, e);
        }
        return p;
    }

    /** Cópias da pasta, da mais nova para a mais velha. (Os nomes datam: a alfabética já é a de calendário.) */
    public List<Copia> listar() {
        // Only .db.gz files count. The uncompressed .db of a run and the .na-nuvem marks are
        // skipped.
        try (Stream<Path> arquivos = Files.list(pasta())) {
            return arquivos
                    .filter(p -> p.getFileName().toString().endsWith(".db.gz"))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .map(p -> new Copia(
                            p.getFileName().toString(),
                            tamanho(p),
                            quando(p),
                            Files.exists(marcaDeNuvem(p))))
                    .toList();
        } catch (IOException e) {
            // A folder that can't be read lists as empty instead of failing the screen.
            return List.of();
        }
    }

    /**
     * Faz a cópia de agora: fotografa o banco com o VACUUM INTO, confere, comprime e
     * limpa as velhas. Não fala com a nuvem — isso fica com a {@link RotinaDeBackup}.
     * Lança {@link CopiaRuim} se a conferência da cópia não fechar.
     */
    public synchronized Resultado executar() {
        // The name carries date and time down to the second, so alphabetical order in listar() is
        // calendar order, and limparAntigas() reads the date right after "pdv-". Changing this
        // pattern breaks both. The method is synchronized so the button and the clock never run
        // two copies at once.
        Path destino = pasta().resolve("pdv-%s.db".formatted(
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss"))));

        // O VACUUM INTO grava o banco inteiro num arquivo novo; aspas do caminho são dobradas.
        jdbc.sql("VACUUM INTO '" + destino.toString().replace("'", "''") + "'").update();

        // The check runs on the uncompressed file, before gzip. A bad copy is deleted there, and
        // CopiaRuim leaves before anything is compressed or any old copy is cleaned.
        int produtos = conferir(destino);
        long original = tamanho(destino);
        Path comprimido = Path.of(destino + ".gz");
        try (InputStream entrada = Files.newInputStream(destino);
             GZIPOutputStream saida = new GZIPOutputStream(Files.newOutputStream(comprimido))) {
            entrada.transferTo(saida);
        } catch (IOException e) {
            apagar(comprimido);
            apagar(destino);
            throw new UncheckedIOException("Não consegui compactar a cópia", e);
        }
        // Only the .db.gz stays. The uncompressed file is removed after the stream is closed.
        apagar(destino);

        // Cleanup runs only after a new copy passed the check, so a failed run never removes old
        // copies.
        limparAntigas();
        // Integer division: 1536 bytes log as 1 KB.
        log.info("Cópia feita: {} ({} produtos, {} KB)", comprimido.getFileName(), produtos, tamanho(comprimido) / 1024);
        return new Resultado(comprimido.getFileName().toString(), tamanho(comprimido), original, produtos, null);
    }

    /**
     * Abre a cópia ainda descomprimida (o SQLite não lê .gz), vê se o banco presta
     * (integrity_check) e compara a contagem de produtos com a da loja. Cópia ruim é
     * apagada na hora. Devolve a contagem de produtos da cópia.
     */
    private int conferir(Path copia) {
        String url = "jdbc:sqlite:" + copia;
        try (Connection con = DriverManager.getConnection(url);
             Statement st = con.createStatement()) {

            // integrity_check answers a single row "ok" when the file is sound. Anything else is
            // the first problem found, and it goes into the message.
            try (ResultSet rs = st.executeQuery("PRAGMA integrity_check")) {
                rs.next();
                String veredito = rs.getString(1);
                if (!"ok".equalsIgnoreCase(veredito)) {
                    apagar(copia);
                    throw new CopiaRuim("O banco copiado veio corrompido: " + veredito);
                }
            }

            // A copy with zero products passes only when the shop also has zero. Other differences
            // between the two counts are not rejected.
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM produtos")) {
                rs.next();
                int naCopia = rs.getInt(1);
                int naLoja = jdbc.sql("SELECT COUNT(*) FROM produtos").query(Integer.class).single();
                // Pega a cópia VAZIA de uma loja que tem produtos.
                if (naCopia == 0 && naLoja > 0) {
                    apagar(copia);
                    throw new CopiaRuim("A cópia saiu vazia, mas a loja tem %d produtos.".formatted(naLoja));
                }
                return naCopia;
            }

        } catch (SQLException e) {
            // Failing to open or query the copy also counts as a bad copy. CopiaRuim thrown above
            // is not an SQLException, so it passes through unchanged.
            apagar(copia);
            throw new CopiaRuim("Não consegui abrir a cópia para conferir: " + e.getMessage());
        }
    }

    /** Apaga o que passou da validade — a mais nova da lista nunca é apagada, venha o que vier. */
    private void limparAntigas() {
        // With 14 days the limit is today minus 14. A copy dated exactly 14 days ago stays
        // (isBefore is strict); one from 15 days ago is removed.
        long manterDias = configuracoes.inteiro("backup.manter_dias", 14L);
        LocalDate limite = LocalDate.now().minusDays(manterDias);
        List<Copia> copias = listar();
        // Starts at 1, so the first of the list (the newest) is kept even when it is past the
        // limit.
        for (int i = 1; i < copias.size(); i++) {
            Copia c = copias.get(i);
            LocalDate data;
            try {
                // Positions 4 to 14 are the 10 characters yyyy-MM-dd of
                // "pdv-yyyy-MM-dd-HHmmss.db.gz".
                data = LocalDate.parse(c.arquivo().substring(4, 14)); // o trecho depois do "pdv-"
            } catch (RuntimeException e) {
                continue; // nome que não é nosso: não vai ser apagado
            }
            if (data.isBefore(limite)) {
                Path p = pasta().resolve(c.arquivo());
                apagar(p);
                // The mark goes with its copy, so no orphan mark is left behind.
                apagar(marcaDeNuvem(p));
                log.info("Cópia antiga removida: {}", c.arquivo());
            }
        }
    }

    /** O arquivo que marca "esta cópia já está na nuvem". */
    Path marcaDeNuvem(Path copia) {
        // The mark is a sibling file "<copia>.na-nuvem". It does not end in .db.gz, so listar()
        // never shows it as a copy.
        return Path.of(copia + ".na-nuvem");
    }

    /** A cópia saiu ruim. Não é exceção de programa: é a cópia que não presta, e preciso dizer. */
    public static class CopiaRuim extends RuntimeException {
        public CopiaRuim(String mensagem) {
            super(mensagem);
        }
    }

    /** "~/..." cresce para a pasta do usuário. O caminho do banco também passa por aqui. */
    private static Path expandir(String caminho) {
        // Only a leading "~" is replaced. The result is made absolute against the working
        // directory.
        return Path.of(caminho.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home")))).toAbsolutePath();
    }

    private static long tamanho(Path p) {
        try {
            return Files.size(p);
        } catch (IOException e) {
            // 0 when the size can't be read; the file still appears in the list.
            return 0;
        }
    }

    private static String quando(Path p) {
        try {
            return Files.getLastModifiedTime(p).toInstant().toString();
        } catch (IOException e) {
            // Empty text when the date can't be read.
            return "";
        }
    }

    private static void apagar(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (IOException e) {
            // A failed delete only logs; callers carry on.
            log.warn("Não consegui apagar {}: {}", p, e.getMessage());
        }
    }

    /** O caminho do banco configurado. */
    public Path banco() {
        return banco;
    }
}
