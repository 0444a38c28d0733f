package br.com.norberel.pdv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * O programa inteiro no ar, num banco novo numa pasta temporária, falado por HTTP como o
 * caixa fala com ele. Cada classe de teste que herda daqui divide o mesmo programa e banco.
 */
@SpringBootTest(classes = PdvApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ProgramaNoAr {

    protected static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    protected static final Path PASTA;

    static {
        try {
            PASTA = Files.createTempDirectory("pdv-teste");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @LocalServerPort
    protected int porta;

    @DynamicPropertySource
    static void banco(DynamicPropertyRegistry r) {
        r.add("pdv.banco.caminho", () -> PASTA.resolve("pdv.db").toString());
    }

    /** Resposta com o status e o corpo lido como JSON (nulo quando vazio). */
    public record Resposta(int status, JsonNode corpo) {}

    protected Resposta chama(String metodo, String caminho, Object corpo, String token) {
        try {
            var pedido = HttpRequest.newBuilder(URI.create("http://localhost:" + porta + caminho))
                    .header("Content-Type", "application/json")
                    .method(metodo, corpo == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(corpo)));
            if (token != null) pedido.header("X-Sessao", token);
            HttpResponse<String> r = HTTP.send(pedido.build(), HttpResponse.BodyHandlers.ofString());
            return new Resposta(r.statusCode(), r.body().isBlank() ? null : JSON.readTree(r.body()));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Mapa em ordem para corpo de pedido: {@code m("chave", valor, ...)}. */
    protected static Map<String, Object> m(Object... kv) {
        var mapa = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) mapa.put((String) kv[i], kv[i + 1]);
        return mapa;
    }

    protected static void reais(String esperado, JsonNode valor) {
        assertEquals(new BigDecimal(esperado), valor.decimalValue().setScale(2), valor.toString());
    }

    /** O corpo de uma resposta 2xx; outra resposta falha o teste. */
    protected JsonNode ok(String metodo, String caminho, Object corpo, String token) {
        var r = chama(metodo, caminho, corpo, token);
        assertTrue(r.status() / 100 == 2, metodo + " " + caminho + " -> " + r.status() + " " + r.corpo());
        return r.corpo();
    }

    /** Token do dono, criado na primeira chamada (login "dono", senha "senha-do-dono"). */
    protected String dono() {
        if (chama("GET", "/api/acesso/estado", null, null).corpo().path("precisaDefinirDono").asBoolean()) {
            chama("POST", "/api/acesso/primeiro-dono",
                    Map.of("nome", "Dona Ana", "login", "dono", "senha", "senha-do-dono"), null);
        }
        return chama("POST", "/api/acesso/entrar", Map.of("login", "dono", "senha", "senha-do-dono"), null)
                .corpo().path("token").asText();
    }
}
