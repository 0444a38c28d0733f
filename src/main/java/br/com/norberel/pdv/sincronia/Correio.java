package br.com.norberel.pdv.sincronia;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import com.fasterxml.jackson.core.JsonProcessingException;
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
 * Sincroniza as mudanças com a nuvem. A cada rodada, faz dois movimentos: empurra o que mudou aqui para a nuvem
 * (enviar) e busca o que mudou lá para aplicar aqui (receber).
 * Não faz nada quando a URL ou o token da nuvem não estão configurados.
 */
@Service
public class Correio {

    private static final Logger log = LoggerFactory.getLogger(Correio.class);
    /**
     * Unknown fields in cloud responses are ignored, so extra fields sent by the server do not
     * break parsing.
     */
    private static final ObjectMapper JSON =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Caps both directions per round: at most 40 pending changes pushed and 40 remote changes
     * requested.
     */
    private static final int LOTE = 40;
    /**
     * A change that fails in three consecutive rounds is skipped. Failures in rounds one and two
     * store counts 1 and 2, and the third reaches 3 and moves the cursor past it.
     */
    private static final int TENTATIVAS_ANTES_DE_PULAR = 3;

    /**
     * Kept in configuration so the failure count persists between rounds.
     */
    private static final String CHAVE_ITEM_TRAVADO_ID = "sincronia.item_travado_id";
    private static final String CHAVE_ITEM_TRAVADO_TENTATIVAS = "sincronia.item_travado_tentativas";

    private final Anotador anotador;
    private final Fusao fusao;
    private final ConfiguracaoServico configuracoes;

    public record Resultado(int enviadas, int recebidas, String erro) {}

    private record ItemEnviado(String tabela, long registroId, Map<String, Object> campos, String carimbo) {}

    private record CorpoDeEnvio(String origem, List<ItemEnviado> mudancas) {}

    private record RespostaDeEnvio(boolean ok) {}

    private record ItemRecebido(long id, String tabela, long registroId, Map<String, Object> campos, String origem,
            String carimbo) {}

    /**
     * A missing or null "mudancas" becomes an empty list, so the loop does nothing and the cursor
     * stays put.
     */
    private record RespostaDeBusca(List<ItemRecebido> mudancas) {
        private RespostaDeBusca {
            if (mudancas == null) {
                mudancas = List.of();
            }
        }
    }

    public Correio(Anotador anotador, Fusao fusao, ConfiguracaoServico configuracoes) {
        this.anotador = anotador;
        this.fusao = fusao;
        this.configuracoes = configuracoes;
    }

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** Uma volta completa: empurra o que mudou aqui e depois busca o que mudou lá.
     *  Sempre devolve um Resultado — nunca lança. {@code enviar} e {@code receber} têm try/catch
     *  independentes; o erro em {@link Resultado#erro()} junta os motivos das fases que falharam. */
    public Resultado rodada() {
        try {
            // Trailing slashes are stripped so the paths appended later never produce a double
            // slash; "url//" becomes "url".
            String base = configuracoes.texto("nuvem.url", "").replaceAll("/+$", "");
            String token = configuracoes.texto("nuvem.token", "");
            // A missing URL or token is not an error: the round reports zeros and a null erro.
            if (base.isBlank() || token.isBlank()) return new Resultado(0, 0, null);

            int enviadas = 0;
            String erroDoEnvio = null;
            try {
                enviadas = enviar(base, token);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Resultado(0, 0, "Não consegui enviar as mudanças para a nuvem: " + mensagem(e));
            } catch (Exception e) {
                erroDoEnvio = "Não consegui enviar as mudanças para a nuvem: " + mensagem(e);
                log.debug("Correio não conseguiu empurrar a fila para a nuvem agora: {}", e.getMessage());
            }

            int recebidas = 0;
            String erroDaBusca = null;
            try {
                // Receiving runs even when sending failed; each phase keeps its own error message.
                recebidas = receber(base, token);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Resultado(enviadas, 0,
                        juntarErros(erroDoEnvio, "Não consegui buscar as mudanças da nuvem: " + mensagem(e)));
            } catch (Exception e) {
                erroDaBusca = "Não consegui buscar as mudanças da nuvem: " + mensagem(e);
                log.debug("Correio não conseguiu buscar mudanças da nuvem agora: {}", e.getMessage());
            }

            return new Resultado(enviadas, recebidas, juntarErros(erroDoEnvio, erroDaBusca));
        } catch (Exception e) {
            // Falha inesperada fora das duas fases — não derruba quem chamou.
            log.debug("Correio não conseguiu nem começar a rodada agora: {}", e.getMessage());
            return new Resultado(0, 0, "Não consegui falar com a nuvem: " + mensagem(e));
        }
    }

    // --- ida: empurra um lote de pendentes pra nuvem (POST /pdv/mudancas) ------------------------
    private int enviar(String base, String token) throws IOException, InterruptedException {
        // At most LOTE pending changes are read; the rest wait for later rounds.
        List<Anotador.Pendente> pendentes = anotador.pendentesComId(LOTE);
        if (pendentes.isEmpty()) return 0; // nada novo — nem chama a nuvem

        List<ItemEnviado> itens = pendentes.stream().map(Anotador.Pendente::mudanca)
                .map(m -> new ItemEnviado(m.tabela(), m.registroId(), m.campos(), m.carimbo()))
                .toList();
        String origem = Origem.qualSou(configuracoes).name().toLowerCase();

        HttpRequest pedido = HttpRequest.newBuilder(URI.create(base + "/pdv/mudancas"))
                .header("x-loja-token", token)
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(20))
                .POST(HttpRequest.BodyPublishers.ofString(escreverJson(new CorpoDeEnvio(origem, itens)), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> resposta = http.send(pedido, HttpResponse.BodyHandlers.ofString());
        // Any status of 300 or above, redirects included, counts as a refusal. Nothing is
        // confirmed, so the same pending batch is sent again next round.
        if (resposta.statusCode() >= 300) {
            throw new IOException("a nuvem recusou o envio (" + resposta.statusCode() + "): " + resposta.body());
        }
        // Uma resposta 2xx com ok=false também é tratada como falha — sem essa checagem,
        // o lote seria confirmado localmente sem ter sido aceito pela nuvem.
        if (!lerJson(resposta.body(), RespostaDeEnvio.class).ok()) {
            throw new IOException("a nuvem respondeu 2xx mas recusou o envio (ok=false): " + resposta.body());
        }
        // Only the ids of the batch the cloud just accepted are confirmed.
        List<Long> ids = pendentes.stream().map(Anotador.Pendente::id).toList();
        anotador.confirmarEnviadas(ids);
        return ids.size();
    }

    // --- volta: funde o que a nuvem mandou na cópia local (GET /pdv/mudancas) ---------------
    private int receber(String base, String token) throws IOException, InterruptedException {
        // Id of the last remote change handled; 0 fetches from the start.
        long desde = configuracoes.inteiro("sincronia.ultimo_recebido", 0);
        // A origem local vai junto na busca.
        String origemLocal = Origem.qualSou(configuracoes).name().toLowerCase();
        URI uri = URI.create(base + "/pdv/mudancas?desde=" + desde + "&limite=" + LOTE + "&origem=" + origemLocal);
        HttpRequest pedido = HttpRequest.newBuilder(uri)
                .header("x-loja-token", token)
                .timeout(Duration.ofSeconds(20)).GET().build();
        HttpResponse<String> resposta = http.send(pedido, HttpResponse.BodyHandlers.ofString());
        if (resposta.statusCode() >= 300) {
            throw new IOException("a nuvem recusou a busca (" + resposta.statusCode() + "): " + resposta.body());
        }
        RespostaDeBusca corpo = lerJson(resposta.body(), RespostaDeBusca.class);

        long ateOnde = desde;
        int aplicadas = 0;
        for (ItemRecebido item : corpo.mudancas()) {
            try {
                Fusao.Mudanca mudanca = new Fusao.Mudanca(item.tabela(), item.registroId(), item.campos(),
                        item.origem(), item.carimbo());
                // Only APLICADA is counted, but other results still move the cursor.
                if (fusao.aplicar(mudanca) == Fusao.Resultado.APLICADA) aplicadas++;
                // The cursor takes the id of each handled change in turn, so it ends on the last
                // one in the response rather than on the largest id seen.
                ateOnde = item.id();
            } catch (IllegalArgumentException e) {
                // A fusão recusou a mudança: reaplicar não adianta — anda o cursor pra não travar a fila e registra no log.
                log.warn("A fusão recusou uma mudança vinda da nuvem (tabela {}, registro {}): {}",
                        item.tabela(), item.registroId(), e.getMessage());
                // Rejected changes are skipped at once and never touch the stuck-item counter.
                ateOnde = item.id();
            } catch (Exception e) {
                // Contamos as falhas seguidas no mesmo item; depois de TENTATIVAS_ANTES_DE_PULAR anda o cursor
                // (a mudança vai pro log de erro) pra que as próximas mudanças possam chegar.
                if (contarTentativaEDecidirSePula(item, e)) {
                    ateOnde = item.id();
                    continue;
                }
                // Para a rodada no primeiro erro, mas grava o cursor até aqui; a próxima rodada continua de onde esta parou.
                if (ateOnde > desde) configuracoes.grava("sincronia.ultimo_recebido", String.valueOf(ateOnde));
                log.warn("Rodada interrompida numa mudança vinda da nuvem (tabela {}, registro {}): {}",
                        item.tabela(), item.registroId(), e.getMessage());
                throw new IOException("falha ao aplicar mudança da nuvem (tabela " + item.tabela() + ", registro " + item.registroId() + ")", e);
            }
        }
        // Rodada sem interrupção: zera o contador do item travado (se houver).
        if (configuracoes.inteiro(CHAVE_ITEM_TRAVADO_ID, 0) != 0) limparItemTravado();
        // Written only when the cursor moved, which avoids a write when the response is empty.
        if (ateOnde > desde) configuracoes.grava("sincronia.ultimo_recebido", String.valueOf(ateOnde));
        return aplicadas;
    }

    /** Conta a falha do item e devolve true se já chegou em {@link #TENTATIVAS_ANTES_DE_PULAR} — o chamador
     *  então anda o cursor pela mudança (descartada). Caso contrário grava mais uma tentativa para o mesmo id.
     *  Se o item travado for outro, a contagem recomeça. */
    private boolean contarTentativaEDecidirSePula(ItemRecebido item, Exception causa) {
        long idPreso = configuracoes.inteiro(CHAVE_ITEM_TRAVADO_ID, 0);
        // The count carries over only when the failing id is the stored one; a different id starts
        // again at 1.
        long tentativasAnteriores = (idPreso == item.id())
                ? configuracoes.inteiro(CHAVE_ITEM_TRAVADO_TENTATIVAS, 0)
                : 0;
        long tentativas = tentativasAnteriores + 1;
        // Skipping clears the stored id and count, so the next stuck item starts from zero.
        if (tentativas >= TENTATIVAS_ANTES_DE_PULAR) {
            log.error("Mudança da nuvem descartada depois de {} rodadas seguidas travando nela (tabela {}, registro {}, id da mudança {}): {}",
                    tentativas, item.tabela(), item.registroId(), item.id(), causa.getMessage());
            limparItemTravado();
            return true;
        }
        configuracoes.grava(CHAVE_ITEM_TRAVADO_ID, String.valueOf(item.id()));
        configuracoes.grava(CHAVE_ITEM_TRAVADO_TENTATIVAS, String.valueOf(tentativas));
        return false;
    }

    private void limparItemTravado() {
        // Zero stands for "nothing stuck", which matches the default of 0 used when these keys are
        // read.
        configuracoes.grava(CHAVE_ITEM_TRAVADO_ID, "0");
        configuracoes.grava(CHAVE_ITEM_TRAVADO_TENTATIVAS, "0");
    }

    // Os helpers JSON convertem erros de parse em IOException.

    private static String escreverJson(Object obj) throws IOException {
        try {
            return JSON.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IOException("não consegui montar o JSON da mudança: " + e.getMessage(), e);
        }
    }

    /** Parse defensivo: o corpo pode chegar ilegível ou ser o JSON {@code null}; nos dois casos lança IOException. */
    private static <T> T lerJson(String corpo, Class<T> tipo) throws IOException {
        T valor;
        try {
            valor = JSON.readValue(corpo, tipo);
        } catch (JsonProcessingException e) {
            throw new IOException("resposta da nuvem ilegível: " + e.getMessage(), e);
        }
        // Jackson yields null when the body is the JSON literal null, hence this check.
        if (valor == null) {
            throw new IOException("resposta da nuvem ilegível: corpo veio como \"null\"");
        }
        return valor;
    }

    // Cada fase pode falhar sozinha; junta os dois erros para que nenhum fique escondido.
    private static String juntarErros(String aBase, String aExtra) {
        if (aBase == null) return aExtra;
        if (aExtra == null) return aBase;
        return aBase + " | " + aExtra;
    }

    private static String mensagem(Exception e) {
        // Falls back to the exception class name when there is no message, so the error text never
        // reads "null".
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
