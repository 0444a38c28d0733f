package br.com.norberel.pdv;

import br.com.norberel.pdv.ProgramaNoAr.Resposta;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A NuvemSubstituta (stubs/nuvem) num processo à parte, rodada pelo java deste mesmo JDK, viva
 * até o fim da JVM dos testes. Liga o programa a ela; no fim devolve a configuração e os
 * cursores como estavam, para os testes de outras classes.
 */
public final class NuvemDeTeste {
    public static final String TOKEN = "token-dos-testes-12";
    private static final List<String> GUARDADAS = List.of("nuvem.url", "nuvem.token",
            "sincronia.ultimo_recebido", "sincronia.ultimo_fato_enviado", "sincronia.ultimo_fato_recebido",
            "inventario.recebido_ate", "inventario.erro_do_canal", "inventario.erro_do_canal_desde");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Map<String, String> ANTES = new HashMap<>();
    private static String base;
    private static Path pasta;

    private NuvemDeTeste() {
    }

    public static synchronized String base() {
        if (base != null) return base;
        try (var livre = new ServerSocket(0)) {
            pasta = Files.createTempDirectory("nuvem-substituta");
            String porta = String.valueOf(livre.getLocalPort());
            livre.close();
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/nuvem/NuvemSubstituta.java", porta, pasta.toString(), TOKEN)
                    .redirectErrorStream(true).redirectOutput(pasta.resolve("nuvem.log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            base = "http://localhost:" + porta;
            for (int i = 0; i < 600 && p.isAlive(); i++) {
                try {
                    HTTP.send(HttpRequest.newBuilder(URI.create(base + "/pdv/pulso")).build(),
                            HttpResponse.BodyHandlers.discarding());
                    return base;
                } catch (IOException ainda) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("A NuvemSubstituta não subiu: " + Files.readString(pasta.resolve("nuvem.log")));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A pasta dos dados da loja do token dos testes, dentro da pasta da nuvem. */
    public static Path pastaDaLoja() throws IOException {
        try (var dirs = Files.list(pasta.resolve("dados"))) {
            return dirs.findFirst().orElseThrow();
        }
    }

    public static void ligar(ConfiguracaoServico c) {
        String url = base();
        if (ANTES.isEmpty()) GUARDADAS.forEach(k -> ANTES.put(k, c.texto(k, "")));
        c.grava("nuvem.url", url);
        c.grava("nuvem.token", TOKEN);
    }

    /** Depois de cada teste: sem nuvem, como antes. */
    public static void desligar(ConfiguracaoServico c) {
        c.grava("nuvem.url", ANTES.get("nuvem.url"));
        c.grava("nuvem.token", ANTES.get("nuvem.token"));
    }

    /** Depois da classe: também os cursores voltam, para quem vier depois com outra nuvem. */
    public static void devolver(ConfiguracaoServico c) {
        ANTES.forEach(c::grava);
        ANTES.clear();
    }

    /** Os bytes de um arquivo que a nuvem guardou com este nome (o mais recente). */
    public static byte[] guardado(String nome) throws IOException {
        try (Stream<Path> todos = Files.walk(pastaDaLoja().resolve("arquivos"))) {
            Path achado = todos.filter(f -> f.getFileName().toString().endsWith("-" + nome))
                    .max(Comparator.comparingLong(f -> f.toFile().lastModified()))
                    .orElseThrow(() -> new AssertionError(nome + " não chegou à nuvem"));
            return Files.readAllBytes(achado);
        }
    }

    /** Fala com a nuvem como o outro lado: com o token dos testes. */
    public static Resposta pede(String metodo, String caminho, Object corpo) {
        try {
            var pedido = HttpRequest.newBuilder(URI.create(base() + caminho)).header("x-loja-token", TOKEN)
                    .header("Content-Type", "application/json")
                    .method(metodo, corpo == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(corpo)));
            HttpResponse<String> r = HTTP.send(pedido.build(), HttpResponse.BodyHandlers.ofString());
            return new Resposta(r.statusCode(), JSON.readTree(r.body()));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
