package br.com.norberel.pdv.nuvem;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Empurra o retrato da loja para o painel da nuvem de cinco em cinco
 * minutos.
 *
 * Fica inerte enquanto a URL ou o token da nuvem nao estiverem configurados,
 * e e a propria loja que decide se quer aparecer online (chave
 * {@code nuvem.painel_online}).
 */
@Service
public class EnvioDoPulso {

    private static final Logger log = LoggerFactory.getLogger(EnvioDoPulso.class);
    private static final ObjectMapper JSON = new ObjectMapper();

    private static final long INTERVALO = 5 * 60_000;

    private final PulsoDaLoja pulso;
    private final ConfiguracaoServico configuracoes;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    public EnvioDoPulso(PulsoDaLoja pulso, ConfiguracaoServico configuracoes) {
        this.pulso = pulso;
        this.configuracoes = configuracoes;
    }

    @Scheduled(initialDelay = 60_000, fixedDelay = INTERVALO)
    public void enviar() {
        // A propria nuvem nao envia pulso para si mesma.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) return;

        String base = configuracoes.texto("nuvem.url", "").replaceAll("/+$", "");
        String token = configuracoes.texto("nuvem.token", "");
        if (base.isBlank() || token.isBlank()) return;
        if (!configuracoes.booleano("nuvem.painel_online", true)) return;

        try {
            String corpo = JSON.writeValueAsString(pulso.agora());
            HttpRequest pedido = HttpRequest.newBuilder(URI.create(base + "/pdv/pulso"))
                    .header("x-loja-token", token)
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(20))
                    .POST(HttpRequest.BodyPublishers.ofString(corpo))
                    .build();

            HttpResponse<String> resposta = http.send(pedido, HttpResponse.BodyHandlers.ofString());
            if (resposta.statusCode() >= 300) {
                log.debug("O painel recusou o pulso ({}): {}", resposta.statusCode(), resposta.body());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Tenta de novo no proximo ciclo.
            log.debug("Não consegui enviar o pulso agora: {}", e.getMessage());
        }
    }
}
