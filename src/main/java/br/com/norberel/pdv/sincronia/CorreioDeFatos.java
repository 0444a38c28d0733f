package br.com.norberel.pdv.sincronia;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.DeserializationFeature;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Troca as vendas (fatos) com a nuvem. A cada rodada faz ida e volta: a ida é incremental pelo id da venda
 * ({@code ultimo_fato_enviado}); a volta também ({@code ultimo_fato_recebido}).
 *
 * <p>Assim como o {@link Correio}, nunca lança: os erros voltam em {@link Resultado#erro()}.
 */
@Service
public class CorreioDeFatos {

    private static final Logger log = LoggerFactory.getLogger(CorreioDeFatos.class);
    /**
     * Package-visible; caps each direction at 20 sales per round.
     */
    static final int LOTE = 20;

    /**
     * Both cursors hold sale ids and are kept in configuration, so they persist between rounds.
     */
    private static final String ENVIADOS_ATE = "sincronia.ultimo_fato_enviado";
    private static final String RECEBIDOS_ATE = "sincronia.ultimo_fato_recebido";

    // Contagem de falhas seguidas na mesma venda recebida; ver contarTentativaEDecidirSePula().
    private static final String TRAVADO_ID = "sincronia.fato_travado_id";
    private static final String TRAVADO_TENTATIVAS = "sincronia.fato_travado_tentativas";
    /**
     * The third consecutive failing round on the same sale skips it. Stored counts go 1 and 2,
     * then 3 triggers the skip.
     */
    private static final int TENTATIVAS_ANTES_DE_PULAR = 3;

    private final FatosEmTransito fatos;
    private final ConfiguracaoServico configuracoes;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public CorreioDeFatos(FatosEmTransito fatos, ConfiguracaoServico configuracoes) {
        this.fatos = fatos;
        this.configuracoes = configuracoes;
    }

    public record Resultado(int enviados, int recebidos, String erro) {
    }

    /**
     * Empurra as vendas novas daqui e busca as vendas novas da nuvem.
     *
     * Sempre devolve um {@link Resultado} — nunca lança.
     */
    public Resultado rodada() {
        try {
            String base = configuracoes.texto("nuvem.url", "").replaceAll("/+$", "");
            String token = configuracoes.texto("nuvem.token", "");
            // Without a URL or token the round does nothing and reports no error.
            if (base.isBlank() || token.isBlank()) {
                return new Resultado(0, 0, null);
            }

            // Cada lado tem o seu try — um não derruba o outro.
            int enviados = 0;
            String erroDoEnvio = null;
            try {
                enviados = enviar(base, token);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Resultado(0, 0, "Não consegui enviar as vendas para a nuvem: " + mensagem(e));
            } catch (Exception e) {
                erroDoEnvio = "Não consegui enviar as vendas para a nuvem: " + mensagem(e);
                log.debug("Carteiro não conseguiu empurrar as vendas agora: {}", e.getMessage());
            }

            int recebidos = 0;
            String erroDaBusca = null;
            try {
                // Receiving runs even when sending failed; each side keeps its own error message.
                recebidos = receber(base, token);
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                erroDaBusca = "Não consegui buscar as vendas da nuvem: " + mensagem(e);
                log.debug("Carteiro não conseguiu buscar vendas agora: {}", e.getMessage());
            }
            return new Resultado(enviados, recebidos, juntar(erroDoEnvio, erroDaBusca));
        } catch (Exception e) {
            // Falha inesperada fora dos dois lados acima — não derruba quem chamou.
            log.debug("Carteiro não conseguiu nem começar a rodada: {}", e.getMessage());
            return new Resultado(0, 0, "Não consegui falar com a nuvem: " + mensagem(e));
        }
    }

    private int enviar(String base, String token) throws IOException, InterruptedException {
        long desde = configuracoes.inteiro(ENVIADOS_ATE, 0);
        List<FatosEmTransito.Fato> lote = fatos.aEnviar(desde, LOTE);
        if (lote.isEmpty()) {
            return 0; // nada novo: nem chama a nuvem.
        }
        HttpRequest pedido = HttpRequest.newBuilder(URI.create(base + "/pdv/fatos"))
                .header("x-loja-token", token).header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofString(escrever(new CorpoDeEnvio(euSou(), lote)),
                        StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> resposta = http.send(pedido, HttpResponse.BodyHandlers.ofString());
        // Any status of 300 or above leaves ENVIADOS_ATE untouched, so the same batch is read
        // again next round.
        if (resposta.statusCode() >= 300) {
            throw new IOException("a nuvem recusou as vendas (" + resposta.statusCode() + "): " + resposta.body());
        }
        // O cursor só avança com ok=true; um 2xx com ok=false é tratado como falha.
        if (!ler(resposta.body(), RespostaDeEnvio.class).ok()) {
            throw new IOException("a nuvem respondeu 2xx mas recusou as vendas (ok=false): " + resposta.body());
        }
        // The cursor jumps to the highest sale id in the batch, whatever the order. A sale without
        // a numeric id counts as 0 and never raises it.
        long maiorEnviado = lote.stream().mapToLong(f -> idDa(f.venda())).max().orElse(desde);
        configuracoes.grava(ENVIADOS_ATE, String.valueOf(maiorEnviado));
        return lote.size();
    }

    private int receber(String base, String token) throws IOException, InterruptedException {
        long desde = configuracoes.inteiro(RECEBIDOS_ATE, 0);
        HttpRequest pedido = HttpRequest.newBuilder(URI.create(
                base + "/pdv/fatos?desde=" + desde + "&limite=" + LOTE + "&origem=" + euSou()))
                .header("x-loja-token", token).timeout(Duration.ofSeconds(30)).GET().build();
        HttpResponse<String> resposta = http.send(pedido, HttpResponse.BodyHandlers.ofString());
        if (resposta.statusCode() >= 300) {
            throw new IOException("a nuvem recusou a busca (" + resposta.statusCode() + "): " + resposta.body());
        }
        RespostaDeBusca corpo = ler(resposta.body(), RespostaDeBusca.class);
        // An empty or absent list returns early and leaves both the cursor and the stuck-sale
        // counter as they were.
        if (corpo.fatos() == null || corpo.fatos().isEmpty()) {
            return 0;
        }
        int entraram = 0;
        long ate = desde;
        for (FatosEmTransito.Fato fato : corpo.fatos()) {
            long id = idDa(fato.venda());
            try {
                FatosEmTransito.Recebimento r = fatos.receber(fato);
                // Venda que não entrou só vai pro log; o cursor anda do mesmo jeito.
                if (r.entrou()) {
                    entraram++;
                } else {
                    log.debug("Venda {} não entrou: {}", id, r.motivo());
                }
                // Math.max keeps the cursor from moving backward if sales arrive out of id order.
                ate = Math.max(ate, id);
            } catch (Exception e) {
                // Contamos as falhas seguidas na mesma venda; depois de TENTATIVAS_ANTES_DE_PULAR, a venda vai pro
                // log de erro e o cursor passa por ela, pra que as próximas vendas possam chegar.
                if (contarTentativaEDecidirSePula(id, e)) {
                    ate = Math.max(ate, id);
                    continue;
                }
                // Para a rodada, mas grava o cursor até onde deu certo; a próxima rodada continua daqui.
                long menorPendente = corpo.fatos().subList(corpo.fatos().indexOf(fato), corpo.fatos().size())
                        .stream().mapToLong(f -> idDa(f.venda())).min().orElse(id);
                ate = Math.min(ate, menorPendente - 1);
                if (ate > desde) {
                    // Saves progress from earlier sales in this batch before throwing, so the next
                    // round resumes at the failing sale.
                    configuracoes.grava(RECEBIDOS_ATE, String.valueOf(ate));
                }
                log.warn("Venda {} vinda da nuvem interrompeu a rodada: {}", id, e.getMessage());
                throw new IOException("falha ao aplicar a venda " + id + " vinda da nuvem", e);
            }
        }
        // Every sale in the response was handled or skipped, so the stored stuck count is cleared.
        if (configuracoes.inteiro(TRAVADO_ID, 0) != 0) {
            limparTravado();
        }
        if (ate > desde) {
            configuracoes.grava(RECEBIDOS_ATE, String.valueOf(ate));
        }
        return entraram;
    }

    /**
     * Conta a falha desta venda e diz se já é hora de deixá-la para trás.
     * Se a venda travada for outra, a contagem recomeça.
     */
    private boolean contarTentativaEDecidirSePula(long id, Exception causa) {
        long presa = configuracoes.inteiro(TRAVADO_ID, 0);
        // The count carries over only when the same sale id fails again; any other id starts at 1.
        long anteriores = presa == id ? configuracoes.inteiro(TRAVADO_TENTATIVAS, 0) : 0;
        long tentativas = anteriores + 1;
        if (tentativas >= TENTATIVAS_ANTES_DE_PULAR) {
            log.error("Venda {} vinda da nuvem descartada depois de {} rodadas seguidas travando nela: {}",
                    id, tentativas, causa.getMessage());
            limparTravado();
            return true;
        }
        configuracoes.grava(TRAVADO_ID, String.valueOf(id));
        configuracoes.grava(TRAVADO_TENTATIVAS, String.valueOf(tentativas));
        return false;
    }

    private void limparTravado() {
        // Zero means no stuck sale, which matches the default of 0 used when these keys are read.
        configuracoes.grava(TRAVADO_ID, "0");
        configuracoes.grava(TRAVADO_TENTATIVAS, "0");
    }

    private String euSou() {
        return Origem.qualSou(configuracoes).name().toLowerCase();
    }

    private static long idDa(Map<String, Object> venda) {
        // A null map, a missing "id" or a non-numeric id all give 0.
        Object id = venda == null ? null : venda.get("id");
        return id instanceof Number n ? n.longValue() : 0;
    }

    /**
     * Os dois lados podem falhar na mesma rodada; o erro cita os dois.
     */
    private static String juntar(String a, String b) {
        if (a == null) return b;
        // Joins both messages with " · " so neither failure is hidden.
        return b == null ? a : a + " · " + b;
    }

    private static String mensagem(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private record CorpoDeEnvio(String origem, List<FatosEmTransito.Fato> fatos) {
    }

    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static String escrever(Object o) throws IOException {
        return JSON.writeValueAsString(o);
    }

    private static <T> T ler(String corpo, Class<T> tipo) throws IOException {
        // JsonProcessingException is an IOException, so parse failures reach the callers' catch
        // blocks without wrapping.
        return JSON.readValue(corpo, tipo);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record RespostaDeEnvio(boolean ok, Long ultimoId) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record RespostaDeBusca(List<FatosEmTransito.Fato> fatos, Long ultimoId) {
    }
}
