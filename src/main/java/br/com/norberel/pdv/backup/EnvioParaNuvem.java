package br.com.norberel.pdv.backup;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Sobe um arquivo para guardar no servidor, com um "tipo".
 * Dois passos, sempre: pede autorização ao servidor, que devolve o endereço de envio,
 * e sobe o arquivo direto para esse endereço.
 */
@Service
public class EnvioParaNuvem {

    private static final Logger log = LoggerFactory.getLogger(EnvioParaNuvem.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Tempo máximo para o envio do arquivo. */
    private static final Duration ESPERA_DO_ENVIO = Duration.ofMinutes(10);

    private final ConfiguracaoServico configuracoes;
    /**
     * Connecting waits at most 15 s. Each request sets its own total limit: 30 s to authorize,
     * ESPERA_DO_ENVIO to upload.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public EnvioParaNuvem(ConfiguracaoServico configuracoes) {
        this.configuracoes = configuracoes;
    }

    /** Onde o servidor guardou: {@code chave} e {@code link}, vazios se não vieram. */
    public record Enviado(String chave, String link) {}

    public static class NuvemIndisponivel extends RuntimeException {
        public NuvemIndisponivel(String mensagem) {
            super(mensagem);
        }
    }

    /** Tem endereço e token preenchidos? */
    public boolean configurada() {
        return !configuracoes.texto("nuvem.url", "").isBlank()
                && !configuracoes.texto("nuvem.token", "").isBlank();
    }

    /**
     * Guarda o arquivo no servidor. Lança {@link NuvemIndisponivel} — com o TEXTO do que
     * aconteceu, que é o que a seção mostra para a pessoa decidir.
     */
    public Enviado enviar(String tipo, Path arquivo) {
        if (!configurada()) {
            throw new NuvemIndisponivel("A cópia na nuvem ainda não foi configurada em Ajustes.");
        }
        // Trailing slashes are cut, so the join below gives a single "/" before
        // pdv/autorizar-envio.
        String base = configuracoes.texto("nuvem.url", "").replaceAll("/+$", "");
        String token = configuracoes.texto("nuvem.token", "");

        // The token goes only on this first request. The upload in step 2 carries no token header.
        JsonNode autorizacao = pedirAutorizacao(base, token, tipo, arquivo);
        String url = texto(autorizacao, "url");
        if (url.isBlank()) {
            throw new NuvemIndisponivel("O servidor não devolveu para onde enviar.");
        }
        subir(url, arquivo);
        return new Enviado(texto(autorizacao, "chave"), texto(autorizacao, "link"));
    }

    /** Passo 1: pede licença para subir o arquivo — o servidor responde com o endereço de envio. */
    private JsonNode pedirAutorizacao(String base, String token, String tipo, Path arquivo) {
        String corpo;
        try {
            long bytes = Files.size(arquivo);
            // Map.of rejects null values, so tipo must not be null. The size sent is read here,
            // before the upload starts.
            corpo = JSON.writeValueAsString(Map.of(
                    "tipo", tipo,
                    "nome", arquivo.getFileName().toString(),
                    "bytes", bytes));
        } catch (IOException e) {
            throw new NuvemIndisponivel("Não consegui ler o arquivo: " + e.getMessage());
        }
        HttpRequest.Builder construtor;
        try {
            construtor = HttpRequest.newBuilder(URI.create(base + "/pdv/autorizar-envio"));
        } catch (IllegalArgumentException e) {
            throw new NuvemIndisponivel("O endereço da nuvem em Ajustes não é válido: " + base);
        }
        HttpRequest pedido = construtor
                .header("x-loja-token", token)
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(corpo))
                .build();

        HttpResponse<String> resposta = chamar(pedido, HttpResponse.BodyHandlers.ofString());
        // 401 and 403 get their own message before the generic check for 300 and above.
        if (resposta.statusCode() == 401 || resposta.statusCode() == 403) {
            throw new NuvemIndisponivel(
                    "O servidor recusou o token desta loja. Confira em Ajustes → Cópia de segurança.");
        }
        // Redirects are followed by the client (Redirect.NORMAL), so a 3xx seen here is one it did
        // not follow.
        if (resposta.statusCode() >= 300) {
            throw new NuvemIndisponivel("O servidor respondeu %d ao autorizar o envio."
                    .formatted(resposta.statusCode()));
        }
        try {
            return JSON.readTree(resposta.body());
        } catch (IOException e) {
            throw new NuvemIndisponivel("Não entendi a resposta do servidor.");
        }
    }

    /** Passo 2: o envio vai direto ao endereço devolvido, lendo o arquivo do disco (ofFile). */
    private void subir(String url, Path arquivo) {
        HttpRequest envio;
        try {
            envio = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/octet-stream")
                    .timeout(ESPERA_DO_ENVIO)
                    .PUT(HttpRequest.BodyPublishers.ofFile(arquivo))
                    .build();
        } catch (FileNotFoundException e) {
            throw new NuvemIndisponivel("O arquivo sumiu antes de subir: " + arquivo);
        }
        HttpResponse<String> resposta = chamar(envio, HttpResponse.BodyHandlers.ofString());
        if (resposta.statusCode() >= 300) {
            throw new NuvemIndisponivel("O armazenamento recusou o arquivo (%d)."
                    .formatted(resposta.statusCode()));
        }
        log.info("{} subiu para a nuvem", arquivo.getFileName());
    }

    /** Falha de rede traduzida em exceção da tela — o aviso tem de ter texto de gente. */
    private <T> HttpResponse<T> chamar(HttpRequest pedido, HttpResponse.BodyHandler<T> corpo) {
        try {
            return http.send(pedido, corpo);
        } catch (IOException e) {
            throw new NuvemIndisponivel("Não alcancei o servidor: " + e.getMessage());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new NuvemIndisponivel("Envio interrompido.");
        }
    }

    private static String texto(JsonNode no, String campo) {
        JsonNode v = no.get(campo);
        // A missing field or a JSON null becomes "", which enviar() checks for the url.
        return (v == null || v.isNull()) ? "" : v.asText();
    }
}
