package br.com.norberel.pdv.validade;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Manda o retrato de validades para a nuvem e pede o e-mail de teste.
 *
 * <p>A cada volta monta a impressão digital do retrato e só o manda quando
 * ela mudou desde o último envio, ou quando passou o prazo de reenvio.
 *
 * <p>Quem é a nuvem, ou loja sem nuvem configurada, não manda nada.
 */
@Service
public class EnvioDoRetratoDeValidade {

    private static final Logger log = LoggerFactory.getLogger(EnvioDoRetratoDeValidade.class);

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Five minutes. With fixedDelay it counts from the end of the previous round, so rounds never
     * overlap. The first round runs 90 s after startup.
     */
    private static final long INTERVALO = 5L * 60_000L;

    @Autowired
    public EnvioDoRetratoDeValidade(RetratoDeValidade retrato, ConfiguracaoServico configuracoes) {
        this(retrato, configuracoes, porHttp());
    }

    EnvioDoRetratoDeValidade(RetratoDeValidade retrato, ConfiguracaoServico configuracoes,
            Transporte transporte) {
        this.retrato = retrato;
        this.configuracoes = configuracoes;
        this.transporte = transporte;
    }
    /**
     * Passado este tempo, o retrato vai de novo mesmo sem mudança nenhuma.
     */
    private static final int REENVIO_EM_MINUTOS = 30;

    /** O último envio do retrato: digital, hora do envio e erro. */
    private static final String DIGITAL = "validade.retrato.digital";
    private static final String ENVIADO_EM = "validade.retrato.enviado_em";
    private static final String ERRO = "validade.retrato.erro";
    /** O que a nuvem contou do último e-mail do resumo: quando e quantos itens. */
    private static final String EMAIL_EM = "validade.email.ultimo_em";
    private static final String EMAIL_ITENS = "validade.email.ultimo_itens";
    /** Por que o último e-mail não saiu, lido na resposta da nuvem. */
    private static final String EMAIL_ERRO = "validade.email.ultimo_erro";

    @Scheduled(fixedDelay = INTERVALO, initialDelay = 90_000)
    public void verificar() {
        try {
            enviar(false);
        } catch (RuntimeException e) {
            // Only logged. The next round tries again.
            log.debug("Validade: rodada do retrato falhou: {}", e.getMessage());
        }
    }

    /** Manda o retrato já, mesmo sem mudança; diz se a nuvem o aceitou. */
    public boolean enviarAgora() {
        return enviar(true);
    }

    private boolean enviar(boolean mesmoSemMudar) {
        // Quem é nuvem não manda retrato a si mesmo; sem nuvem configurada não há para onde mandar.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM || !nuvemConfigurada()) return false;

        RetratoDeValidade.Retrato atual = retrato.montar();
        String digital = retrato.impressaoDigital(atual);
        // It skips only when the fingerprint is unchanged and the resend window has not expired.
        // It then reports true, as if the cloud had accepted it.
        if (!mesmoSemMudar && digital.equals(configuracoes.texto(DIGITAL, ""))
                && !passouDoPrazoDeReenvio())
            return true;   // nada novo desde o último envio

        try {
            Resposta resposta = transporte.postar(
                    base() + "/pdv/validade", token(), JSON.writeValueAsString(atual));
            // Any status of 300 or more, redirects included, is a refusal. DIGITAL is left as it
            // was, so the next round retries.
            if (resposta.status() >= 300) {
                configuracoes.grava(ERRO, "A nuvem recusou o retrato (" + resposta.status() + ")"
                        + (resposta.status() == 401 ? ": o token da loja não foi aceito." : "."));
                return false;
            }
            // The fingerprint and time are saved only after the cloud accepts. This is what makes
            // the next round skip an unchanged snapshot.
            configuracoes.grava(DIGITAL, digital);
            configuracoes.grava(ENVIADO_EM, LocalDateTime.now().toString());
            configuracoes.grava(ERRO, "");
            try {
                guardarEnvio(JSON.readTree(resposta.corpo()).path("envio"));
            } catch (JsonProcessingException e) {
                log.debug("Validade: resposta da nuvem ilegível: {}", e.getMessage());
            }
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            // não marca como enviado: a próxima volta tenta de novo
            log.debug("Validade: não consegui mandar o retrato agora: {}", e.getMessage());
            configuracoes.grava(ERRO, "Sem conexão com a nuvem na última tentativa.");
            return false;
        }
    }

    /** Guarda o que a nuvem contou do último e-mail, para a tela mostrar. */
    private void guardarEnvio(JsonNode envio) {
        // A response without "envio" leaves the previous e-mail info as it was.
        if (envio == null || envio.isMissingNode() || envio.isNull()) return;
        configuracoes.grava(EMAIL_EM, envio.path("quando").asText(""));
        configuracoes.grava(EMAIL_ITENS, envio.path("itens").asText(""));
        // A JSON null would come out of asText as the text "null", so it is stored as empty
        // instead.
        configuracoes.grava(EMAIL_ERRO, envio.path("erro").isNull() ? "" : envio.path("erro").asText(""));
    }

    /**
     * Pede à nuvem um e-mail de teste e devolve a frase para a tela: foi
     * enviado, a nuvem não está configurada ou não deu para falar com ela.
     */
    public String pedirTeste() {
        SoNaLoja.exigir(configuracoes, "O resumo por e-mail");
        if (!nuvemConfigurada())
            return "O e-mail depende da cópia na nuvem, que ainda não está configurada.";
        // Manda o retrato antes, para a nuvem ter o que está gravado aqui.
        if (!enviarAgora())
            return "Não consegui falar com a nuvem agora. " + configuracoes.texto(ERRO, "");
        try {
            Resposta resposta = transporte.postar(
                    base() + "/pdv/validade/teste", token(), "{}");
            if (resposta.status() >= 300) {
                String recusa = "A nuvem recusou o teste (" + resposta.status() + ").";
                try {
                    return JSON.readTree(resposta.corpo()).path("mensagem").asText(recusa);
                } catch (JsonProcessingException e) {
                    return recusa;
                }
            }
            JsonNode corpo = JSON.readTree(resposta.corpo());
            guardarEnvio(corpo.path("envio"));
            return "E-mail de teste enviado para " + corpo.path("enviadoPara").asInt()
                    + " endereço(s). Confira a caixa de entrada (e o spam).";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "O teste foi interrompido.";
        } catch (Exception e) {
            return "Não consegui pedir o teste: sem conexão com a nuvem.";
        }
    }

    /** A situação do envio do retrato e do último e-mail, para a tela mostrar. */
    public Situacao situacao() {
        String erroRetrato = configuracoes.texto(ERRO, "");
        String erroEmail = configuracoes.texto(EMAIL_ERRO, "");
        // A snapshot error takes precedence over an e-mail error. With neither, the error is null.
        String erro = !erroRetrato.isBlank() ? erroRetrato
                : !erroEmail.isBlank() ? "O último e-mail não saiu: " + erroEmail : null;
        String itens = configuracoes.texto(EMAIL_ITENS, "");
        return new Situacao(nuvemConfigurada(),
                vazioParaNulo(configuracoes.texto(ENVIADO_EM, "")),
                vazioParaNulo(configuracoes.texto(EMAIL_EM, "")),
                itens.isBlank() ? null : Integer.valueOf(itens),
                erro);
    }

    /** O estado guardado do último envio do retrato e do último e-mail. */
    public record Situacao(boolean nuvemConfigurada, String retratoEnviadoEm,
                            String ultimoEmailEm, Integer ultimoEmailItens, String erro) {
    }

    /**
     * A blank or unreadable time counts as expired. Sent at 10:00, it goes again on the first
     * round after 10:30 even without changes.
     */
    private boolean passouDoPrazoDeReenvio() {
        String quando = configuracoes.texto(ENVIADO_EM, "");
        try {
            return quando.isBlank()
                    || LocalDateTime.parse(quando).isBefore(
                            LocalDateTime.now().minusMinutes(REENVIO_EM_MINUTOS));
        } catch (RuntimeException e) {
            return true;   // hora ilegível: manda de novo
        }
    }

    private boolean nuvemConfigurada() {
        // Both the URL and the token are needed. Either one blank counts as no cloud.
        return !base().isBlank() && !token().isBlank();
    }

    private String base() {
        // Trailing slashes go, so appending "/pdv/validade" never yields a double slash.
        return configuracoes.texto("nuvem.url", "").replaceAll("/+$", "");
    }

    private String token() {
        return configuracoes.texto("nuvem.token", "");
    }

    private static String vazioParaNulo(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    /**
     * Por onde o corpo sai. Separado do HTTP para poder ser trocado sem subir
     * servidor nenhum.
     */
    public interface Transporte {
        /**
         * Declares Exception so IO and interruption errors reach the callers' catch blocks
         * unchanged.
         */
        Resposta postar(String url, String token, String corpoJson) throws Exception;
    }

    /** O que voltou: status e corpo. */
    public record Resposta(int status, String corpo) {
    }

    private static Transporte porHttp() {
        // 10 s to connect. Each request then has 30 s to get its response.
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        return (url, token, corpo) -> {
            HttpResponse<String> r = http.send(
                    HttpRequest.newBuilder(URI.create(url))
                            .header("x-loja-token", token)
                            .header("Content-Type", "application/json")
                            .timeout(Duration.ofSeconds(30))
                            .POST(HttpRequest.BodyPublishers.ofString(corpo))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            return new Resposta(r.statusCode(), r.body());
        };
    }

    private final RetratoDeValidade retrato;
    private final ConfiguracaoServico configuracoes;
    private final Transporte transporte;
}
