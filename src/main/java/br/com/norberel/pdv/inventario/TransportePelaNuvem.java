/*
 * Sends inventory messages to the cloud and fetches new ones from it, over HTTP with JSON bodies.
 * Both operations build a request, pass it through mandar to check the status, then read the body
 * with the shared JSON mapper. The send operation returns the ok flag from the reply. The fetch
 * operation turns each received item into a Recebida. Base URL and token come from the
 * configuration on every call, and all requests share one HttpClient and one timeout.
 */
package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Transporte do inventário pelas rotas de PDV da nuvem, por HTTP com
 * {@link java.net.http.HttpClient}. No envio, <code>400</code> e <code>413</code>
 * viram {@link MensagemRecusada}; qualquer outra falha vira {@link IOException}.
 */
@Component
public class TransportePelaNuvem implements TransporteDoInventario {

    /**
     * Unknown fields are ignored, so extra properties from the cloud never break reading.
     */
    private static final ObjectMapper JSON =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Used by the Spring constructor; the package constructor lets callers pick another wait.
     */
    private static final Duration DEZ_SEGUNDOS = Duration.ofSeconds(10);

    private final ConfiguracaoServico configuracoes;
    private final Duration espera;
    private final HttpClient http;

    /**
     * Works as a marker: mandar compares oQue against this exact text, so only calls passing ENVIO
     * get the 400/413 handling.
     */
    private static final String ENVIO = "o envio";

    @Autowired
    public TransportePelaNuvem(ConfiguracaoServico configuracoes) {
        this(configuracoes, DEZ_SEGUNDOS);
    }

    /** A espera vale para a conexão e para cada pedido. */
    TransportePelaNuvem(ConfiguracaoServico configuracoes, Duration espera) {
        this.configuracoes = configuracoes;
        this.espera = espera;
        // The client timeout covers only connecting; each request also sets timeout(espera) for
        // the response.
        this.http = HttpClient.newBuilder().connectTimeout(espera).build();
    }

    // --- o pacote da nuvem: o nome dos campos é o contrato ---

    private record CorpoDeEnvio(String origem, List<Mensagem> mensagens) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record RespostaDeEnvio(boolean ok) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record Item(long id, String uid, Integer v, String tipo, JsonNode corpo) {
        Map<String, Object> corpoComoMapa() {
            // A missing body, or one that is an array or a plain value, becomes an empty map
            // instead of failing the conversion.
            if (corpo == null || !corpo.isObject()) return Map.of();
            return JSON.convertValue(corpo, new TypeReference<Map<String, Object>>() {});
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record RespostaDeBusca(List<Item> mensagens) {}

    /**
     * POST {@code /pdv/inventario}.
     *
     * @throws MensagemRecusada 400 ou 413 — a nuvem recusou esta mensagem;
     * @throws IOException      qualquer outra falha.
     */
    @Override
    public boolean enviar(String origem, List<Mensagem> mensagens) throws IOException {
        // base() strips trailing slashes, so a base ending in "//" still joins "/pdv/inventario"
        // with a single slash.
        var pedido = HttpRequest.newBuilder(URI.create(base() + "/pdv/inventario"))
                .header("x-loja-token", token())
                .header("Content-Type", "application/json")
                .timeout(espera)
                .POST(HttpRequest.BodyPublishers.ofString(
                        JSON.writeValueAsString(new CorpoDeEnvio(origem, mensagens)), StandardCharsets.UTF_8))
                .build();

        // Reaching this line means mandar saw a status below 300.
        String corpo = mandar(pedido, ENVIO);
        // A reply without ok reads as false under Jackson's default for missing primitives.
        return JSON.readValue(corpo, RespostaDeEnvio.class).ok();
    }

    /**
     * GET {@code /pdv/inventario?desde&limite&origem}.
     */
    @Override
    public Busca buscar(long desde, int limite, String origem) throws IOException {
        var pedido = HttpRequest.newBuilder(URI.create(
                        base() + "/pdv/inventario?desde=" + desde + "&limite=" + limite + "&origem=" + origem))
                .header("x-loja-token", token())
                .timeout(espera)
                .GET()
                .build();

        // The route label "a busca" only shapes error messages; 400 and 413 here end as
        // IOException.
        RespostaDeBusca resposta = JSON.readValue(mandar(pedido, "a busca"), RespostaDeBusca.class);
        // A reply with no mensagens field gives an empty Busca rather than a NullPointerException.
        List<Item> itens = resposta.mensagens() == null ? List.of() : resposta.mensagens();

        return new Busca(itens.stream()
                .map(i -> new Recebida(i.id(),
                        new Mensagem(i.uid(), i.v() == null ? 1 : i.v(), i.tipo(), i.corpoComoMapa())))
                .toList());
    }

    /** O pedido contra a nuvem, com a leitura que as duas rotas repartem. Só no
     *  envio 400 e 413 viram mensagem recusada. */
    private String mandar(HttpRequest pedido, String oQue) throws IOException {
        try {
            var resposta = http.send(pedido, HttpResponse.BodyHandlers.ofString());
            // This runs before the generic check, so on send a 400 becomes MensagemRecusada and
            // not IOException.
            if (ENVIO.equals(oQue) && (resposta.statusCode() == 400 || resposta.statusCode() == 413))
                throw new MensagemRecusada(resposta.statusCode(),
                        "a nuvem recusou o envio do inventário (" + resposta.statusCode() + "): " + resposta.body());
            // The default HttpClient does not follow redirects, so any 3xx also fails here.
            if (resposta.statusCode() >= 300)
                throw new IOException("a nuvem recusou " + oQue + " do inventário ("
                        + resposta.statusCode() + "): " + resposta.body());
            return resposta.body();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so the caller's thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException(oQue + " do inventário foi interrompido", e);
        }
    }

    private String base() {
        return configuracoes.texto("nuvem.url", "").replaceAll("/+$", "");
    }

    private String token() {
        // Read on every call, so a changed token takes effect on the next request.
        return configuracoes.texto("nuvem.token", "");
    }
}
