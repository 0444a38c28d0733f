package br.com.norberel.pdv.fiscal.nfce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Para os testes fiscais: a SEFAZ substituta (stubs/sefaz) de pé na porta 8099, com sua pasta
 * de dados e o que ela escreve, e um A1 de teste feito na hora pelo keytool.
 */
final class SefazDeTeste implements AutoCloseable {

    /**
     * Uses the tools of the JDK running the tests, so nothing depends on PATH.
     */
    static final Path BIN = Path.of(System.getProperty("java.home"), "bin");
    /**
     * This path and the relative paths in the constructor resolve against the working directory,
     * which must be the project root.
     */
    static final String ENDERECOS = Path.of("stubs/sefaz/WebServicesNfe.ini").toAbsolutePath().toString();

    final Path dados;
    /**
     * A thread-safe list, because the reader thread appends while the test thread reads it for
     * assertion messages.
     */
    final List<String> saida = new CopyOnWriteArrayList<>();
    private final Process processo;

    SefazDeTeste(Path dados) throws Exception {
        this.dados = dados;
        processo = new ProcessBuilder(BIN.resolve("java").toString(),
                "stubs/sefaz/SefazSubstituta.java", "8099", dados.toString())
                .redirectErrorStream(true).start();
        var ouvindo = new CountDownLatch(1);
        // The reader keeps running after the latch opens, so later output also lands in saida
        // until the stream closes.
        Thread.ofVirtual().start(() -> new BufferedReader(new InputStreamReader(processo.getInputStream()))
                .lines().forEach(l -> {
                    saida.add(l);
                    if (l.contains("ouvindo")) ouvindo.countDown();
                }));
        // The child must both have announced that it is listening and still be alive; the failure
        // message carries everything it printed.
        assertTrue(ouvindo.await(60, TimeUnit.SECONDS) && processo.isAlive(),
                "a SEFAZ substituta não subiu na 8099: " + saida);
    }

    /** Um A1 (PKCS12, senha "senha123") com o CNPJ no otherName 2.16.76.1.3.3, onde a lib o lê. */
    static Path certificado(Path pasta, String cnpj) throws Exception {
        // createDirectories lets the folder be missing. The CNPJ in the file name keeps
        // certificates for different stores apart.
        Path pfx = Files.createDirectories(pasta).resolve("loja-" + cnpj + ".p12");
        // The extension value is a fixed hex prefix followed by the CNPJ's ASCII bytes in hex, so
        // the certificate carries the CNPJ as the Javadoc describes.
        var keytool = new ProcessBuilder(BIN.resolve("keytool").toString(), "-genkeypair",
                "-alias", "loja", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=LOJA TESTE:" + cnpj + ", O=Loja Teste, C=BR",
                "-ext", "2.5.29.17=301BA0190605604C010303A010040E"
                        + HexFormat.of().formatHex(cnpj.getBytes(StandardCharsets.US_ASCII)),
                "-storetype", "PKCS12", "-keystore", pfx.toString(),
                "-storepass", "senha123", "-keypass", "senha123").inheritIO().start();
        // Any nonzero keytool exit fails the test before a missing or partial file is used.
        assertEquals(0, keytool.waitFor());
        return pfx;
    }

    @Override
    public void close() throws Exception {
        // Asks the child to end, then waits at most 10 seconds without checking whether it did.
        processo.destroy();
        processo.waitFor(10, TimeUnit.SECONDS);
    }
}
