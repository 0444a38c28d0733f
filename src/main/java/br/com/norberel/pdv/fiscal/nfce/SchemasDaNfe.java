package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * 📜 Os XSDs da NF-e instalados onde a validação pré-envio vai encontrá-los.
 *
 * <p>Copia os arquivos listados em {@code schemas/INDICE.txt} do pacote para a pasta
 * {@code schemas} ao lado do banco, regravando só os que mudaram, e aponta
 * {@code fiscal.schemas_path} para essa pasta se nenhum caminho foi configurado.
 */
@Component
public class SchemasDaNfe {

    private static final Logger log = LoggerFactory.getLogger(SchemasDaNfe.class);
    private static final String INDICE = "schemas/INDICE.txt";

    private final ConfiguracaoServico configuracoes;
    private final Path pasta;

    public SchemasDaNfe(ConfiguracaoServico configuracoes,
                        @Value("${pdv.banco.caminho}") String caminhoDoBanco) {
        this.configuracoes = configuracoes;
        // Only a leading "~" is expanded, to user.home.
        Path banco = Path.of(caminhoDoBanco.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))))
                .toAbsolutePath();
        // The schemas folder sits next to the database file.
        this.pasta = banco.getParent().resolve("schemas");
    }

    @PostConstruct
    public void garantir() {
        // This runs outside the try. A missing index throws and fails startup, while copy errors
        // below only log.
        List<String> arquivos = indice();
        try {
            Files.createDirectories(pasta);
            for (String nome : arquivos) {
                Path destino = pasta.resolve(nome);
                byte[] doPacote = conteudo(nome);
                if (Files.exists(destino) && Arrays.equals(Files.readAllBytes(destino), doPacote)) {
                    continue; // 🤫 já é igual — não regrava nem mexe no mtime à toa
                }
                // Creates the file or truncates and overwrites it.
                Files.write(destino, doPacote);
            }
        } catch (IOException e) {
            log.warn("Não consegui instalar os schemas da NF-e em {}: {}", pasta, e.getMessage());
            // Returning here leaves fiscal.schemas_path untouched, so it never points at a partly
            // written folder.
            return;
        }

        // 🔧 só grava o caminho se nenhum ainda foi configurado.
        String configurado = configuracoes.texto("fiscal.schemas_path", "");
        // An existing path is kept even if it points elsewhere; the copy above still runs.
        if (configurado.isBlank()) {
            configuracoes.grava("fiscal.schemas_path", pasta.toString());
            log.info("Schemas da NF-e instalados em {} ({} arquivos)", pasta, arquivos.size());
        }
    }

    private static byte[] conteudo(String nome) throws IOException {
        try (InputStream in = new ClassPathResource("schemas/" + nome).getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static List<String> indice() {
        try (InputStream in = new ClassPathResource(INDICE).getInputStream()) {
            // Surrounding whitespace and blank lines in the index are ignored.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .lines().map(String::trim).filter(linha -> !linha.isBlank()).toList();
        } catch (IOException e) {
            throw new UncheckedIOException("Índice dos schemas da NF-e não veio no pacote", e);
        }
    }
}
