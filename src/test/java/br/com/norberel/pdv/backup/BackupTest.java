package br.com.norberel.pdv.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** A cópia do banco pelo botão e pelo relógio, a poda das velhas e o envio ao substituto da nuvem. */
public class BackupTest extends ProgramaNoAr {

    @Autowired ConfiguracaoServico configuracoes;
    @Autowired RotinaDeBackup rotina;

    @Test
    void copiaConferidaPodadaEEnviadaQueSeRestaura() throws Exception {
        var nuvem = Nuvem.noAr();
        String dono = dono();
        Path pasta = Files.createDirectories(PASTA.resolve("copias-14"));
        chama("PUT", "/api/configuracoes/backup.pasta", Map.of("valor", pasta.toString()), dono);
        chama("PUT", "/api/configuracoes/backup.manter_dias", Map.of("valor", "14"), dono);
        // 15 dias passa do limite (sai com a marca); 14 dias fica; nome alheio nunca sai.
        String velha = "pdv-" + LocalDate.now().minusDays(15) + "-080000.db.gz";
        String noLimite = "pdv-" + LocalDate.now().minusDays(14) + "-080000.db.gz";
        for (String nome : new String[] {velha, velha + ".na-nuvem", noLimite, "alheia.db.gz"}) {
            Files.writeString(pasta.resolve(nome), "x");
        }
        nuvem.liga(configuracoes, nuvem.token);

        var r = chama("POST", "/api/backup/agora", null, dono);
        assertEquals(200, r.status());
        String arquivo = r.corpo().path("arquivo").asText();
        assertTrue(r.corpo().path("erroDaNuvem").isNull(), r.corpo().toString());
        assertTrue(Files.exists(pasta.resolve(arquivo + ".na-nuvem")));
        assertFalse(Files.exists(pasta.resolve(velha)) || Files.exists(pasta.resolve(velha + ".na-nuvem")));
        assertTrue(Files.exists(pasta.resolve(noLimite)) && Files.exists(pasta.resolve("alheia.db.gz")));
        byte[] local = Files.readAllBytes(pasta.resolve(arquivo));
        assertArrayEquals(local, nuvem.guardado(arquivo));

        // Restaura a cópia e lê: banco íntegro, com os produtos e a configuração de agora.
        Path restaurado = PASTA.resolve("restaurado-14.db");
        try (InputStream in = new GZIPInputStream(Files.newInputStream(pasta.resolve(arquivo)))) {
            Files.copy(in, restaurado);
        }
        try (var con = DriverManager.getConnection("jdbc:sqlite:" + restaurado); var st = con.createStatement()) {
            var rs = st.executeQuery("PRAGMA integrity_check");
            rs.next();
            assertEquals("ok", rs.getString(1));
            rs = st.executeQuery("SELECT (SELECT COUNT(*) FROM produtos), "
                    + "(SELECT valor FROM configuracoes WHERE chave = 'backup.pasta')");
            rs.next();
            assertEquals(r.corpo().path("produtos").asInt(), rs.getInt(1));
            assertEquals(pasta.toString(), rs.getString(2));
        }

        var situacao = chama("GET", "/api/backup", null, dono).corpo();
        assertEquals(arquivo, situacao.path("copias").path(0).path("arquivo").asText());
        assertTrue(situacao.path("copias").path(0).path("naNuvem").asBoolean());
        assertEquals(LocalDate.now().toString(), situacao.path("ultimaData").asText());
    }

    @Test
    void tokenRecusadoDeixaPendenteQueORelogioSobeDepois() throws Exception {
        var nuvem = Nuvem.noAr();
        String dono = dono();
        Path pasta = Files.createDirectories(PASTA.resolve("copias-14b"));
        chama("PUT", "/api/configuracoes/backup.pasta", Map.of("valor", pasta.toString()), dono);

        nuvem.liga(configuracoes, "token-errado");
        var r = chama("POST", "/api/backup/agora", null, dono);
        assertEquals(200, r.status());
        assertTrue(r.corpo().path("erroDaNuvem").asText().contains("recusou o token"), r.corpo().toString());
        String arquivo = r.corpo().path("arquivo").asText();
        assertFalse(Files.exists(pasta.resolve(arquivo + ".na-nuvem")));

        // A cópia de hoje já existe: o tique só sobe a pendente.
        nuvem.liga(configuracoes, nuvem.token);
        rotina.tique();
        assertTrue(Files.exists(pasta.resolve(arquivo + ".na-nuvem")));
        assertArrayEquals(Files.readAllBytes(pasta.resolve(arquivo)), nuvem.guardado(arquivo));

        // Sem cópia hoje, o tique faz uma; sem nuvem ela fica só na pasta, e a tela diz.
        // Contada antes de apagar a data: se o relógio do programa tiquetaquear no meio, a cópia é dele.
        try (Stream<Path> antes = Files.list(pasta)) {
            long n = antes.count();
            configuracoes.grava("nuvem.url", "");
            configuracoes.grava("backup.ultima_data", "2001-01-01");
            Thread.sleep(1100); // o nome da cópia vai até o segundo
            rotina.tique();
            try (Stream<Path> depois = Files.list(pasta)) {
                assertEquals(n + 1, depois.count());
            }
        }
        var situacao = chama("GET", "/api/backup", null, dono).corpo();
        assertFalse(situacao.path("nuvemConfigurada").asBoolean());
        assertEquals(LocalDate.now().toString(), situacao.path("ultimaData").asText());
        assertFalse(situacao.path("copias").path(0).path("naNuvem").asBoolean());
    }

    /**
     * O substituto da nuvem (stubs/nuvem/NuvemSubstituta.java) num processo à parte, numa porta
     * livre, um só por JVM; também serve aos testes do pacote do contador e da guarda dos XML.
     */
    public static final class Nuvem {
        private static Nuvem unica;
        public final String url;
        public final String token = "token-teste-14";
        private final Path pasta;

        private Nuvem(String url, Path pasta) {
            this.url = url;
            this.pasta = pasta;
        }

        public static synchronized Nuvem noAr() throws IOException, InterruptedException {
            if (unica != null) return unica;
            int porta;
            try (var s = new ServerSocket(0)) {
                porta = s.getLocalPort();
            }
            Path pasta = Files.createTempDirectory("nuvem-14");
            String java = ProcessHandle.current().info().command().orElse("java");
            Process p = new ProcessBuilder(java, "stubs/nuvem/NuvemSubstituta.java",
                    String.valueOf(porta), pasta.toString(), "token-teste-14")
                    .redirectErrorStream(true).redirectOutput(pasta.resolve("saida.txt").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            String url = "http://localhost:" + porta;
            for (int i = 0; i < 120; i++) {
                try (var in = URI.create(url + "/saude").toURL().openStream()) {
                    return unica = new Nuvem(url, pasta);
                } catch (IOException ainda) {
                    Thread.sleep(250);
                }
            }
            throw new IllegalStateException("o substituto da nuvem não subiu: " + pasta.resolve("saida.txt"));
        }

        /** Aponta o programa para cá com o token dado. */
        public void liga(ConfiguracaoServico configuracoes, String comToken) {
            configuracoes.grava("nuvem.url", url);
            configuracoes.grava("nuvem.token", comToken);
        }

        /** Os bytes que o substituto guardou com este nome (o mais recente). */
        public byte[] guardado(String nome) throws IOException {
            try (Stream<Path> todos = Files.walk(pasta)) {
                Path achado = todos.filter(f -> f.getFileName().toString().endsWith("-" + nome))
                        .max((a, b) -> Long.compare(a.toFile().lastModified(), b.toFile().lastModified()))
                        .orElseThrow(() -> new AssertionError(nome + " não chegou à nuvem"));
                return Files.readAllBytes(achado);
            }
        }
    }
}
