package br.com.norberel.pdv.fiscal.nfce;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Cancela a NFC-e de uma venda.
 *
 *   - nota já cancelada: diz que já estava cancelada;
 *   - nota não emitida, inutilizada, denegada ou rejeitada: não há o que
 *     cancelar (a contingência off-line rejeitada passa a "nao_emitida");
 *   - nota ainda sem autorização (contingência, pendente, enviando, enviada
 *     sem retorno): o pedido vai para a fila, que transmite e cancela em seguida;
 *   - nota autorizada: exige protocolo e prazo, e manda o evento à SEFAZ;
 *     sem comunicação, o cancelamento fica na fila.
 */
@Service
public class CanceladorNfce {

    private static final Logger log = LoggerFactory.getLogger(CanceladorNfce.class);

    /** A justificativa deve ter de 15 a 255 caracteres. */
    private static final int MINIMO_DA_JUSTIFICATIVA = 15;
    private static final int MAXIMO_DA_JUSTIFICATIVA = 255;
    private static final String PREFIXO = "Cancelamento da venda no PDV: ";

    /**
     * O cancelamento não é feito no último segundo do prazo: relógio da
     * máquina adiantado ou fuso errado podem fazer a SEFAZ recusar na beirada.
     * O sistema para dois minutos ANTES do prazo.
     */
    static final Duration MARGEM = Duration.ofMinutes(2);

    /**
     * Seconds precision with an offset such as "-03:00", and no fraction.
     */
    private static final DateTimeFormatter DATA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    /** Desfecho do cancelamento, dito em português claro ao operador da loja. */
    public record Resultado(boolean cancelada, boolean semNota, boolean naFila,
                            String protocolo, String motivo) {}

    private final ConfiguracaoFiscal fiscal;
    private final RepositorioNfce repositorio;
    private final ClienteSefaz sefaz;
    private final Supplier<OffsetDateTime> relogio;

    @Autowired
    public CanceladorNfce(ConfiguracaoFiscal fiscal,
                          RepositorioNfce repositorio,
                          ClienteSefaz sefaz) {
        this(fiscal, repositorio, sefaz, OffsetDateTime::now);
    }

    /**
     * Package-private so a fixed clock can be injected.
     */
    CanceladorNfce(ConfiguracaoFiscal fiscal,
                   RepositorioNfce repositorio,
                   ClienteSefaz sefaz,
                   Supplier<OffsetDateTime> relogio) {
        this.fiscal = fiscal;
        this.repositorio = repositorio;
        this.sefaz = sefaz;
        this.relogio = relogio;
    }

    /**
     * Cancela pela venda: vale pela nota que vale dessa venda ou por nenhuma.
     * Sem nota que vale, diz se a venda não tem NFC-e ou se a nota dela não
     * vale na SEFAZ.
     */
    public Resultado cancelarPorVenda(long vendaId, String motivo) {
        Optional<Long> nfceId = repositorio.notaQueValeDaVenda(vendaId);
        if (nfceId.isEmpty()) {
            // The message differs depending on whether idDaVenda finds the sale.
            return new Resultado(false, true, false, null, repositorio.idDaVenda(vendaId).isPresent()
                    ? "A nota desta venda não vale na SEFAZ (rejeitada ou não emitida): não há o que cancelar."
                    : "Esta venda não tem NFC-e");
        }
        return cancelar(nfceId.get(), motivo);
    }

    /**
     * Cancela uma nota. O operador digita por que cancela; o PDV compõe a
     * justificativa final.
     */
    public Resultado cancelar(long nfceId, String motivo) {
        RepositorioNfce.NotaFiscal nota = repositorio.porId(nfceId)
                .orElseThrow(() -> new IllegalArgumentException("Nota " + nfceId + " não existe"));
        // The clock is read once. The same instant stamps the event, drives the deadline check and
        // goes to the SEFAZ, so all three agree.
        OffsetDateTime agora = relogio.get();
        // This is built before the switch, even for branches that never use it. A null or blank
        // motivo still yields valid text and never throws.
        String justificativa = justificativa(motivo);

        // Any status not listed here, including "autorizada" and any unknown value, falls through
        // to the protocol, deadline and SEFAZ path below.
        switch (nota.status()) {
            case "cancelada" -> {
                // Já cancelada antes: não manda de novo à SEFAZ.
                return new Resultado(true, false, false, nota.protocolo(),
                        "A nota já estava cancelada");
            }
            case "nao_emitida", "inutilizada", "denegada" -> {
                // Esta nota não vale na SEFAZ: não há o que cancelar.
                return new Resultado(false, true, false, null,
                        "A nota desta venda não vale na SEFAZ (" + nota.status() + "): não há o que cancelar.");
            }
            case "rejeitada" -> {
                // A SEFAZ já rejeitou: não há o que cancelar. Em contingência
                // off-line a nota nunca valeu: passa a "nao_emitida", com o
                // número a inutilizar, e não é reenviada.
                if (nota.tipoEmissao() == 9) {
                    // Only tipoEmissao 9 changes state. Other rejected notes are left as they are
                    // and only reported.
                    repositorio.marca(nfceId, "nao_emitida",
                            "Venda cancelada com a contingência rejeitada pela SEFAZ: a nota nunca valeu — número a inutilizar");
                    // Encerra os erros de transmissão que ela deixou na fila.
                    repositorio.encerraErrosDaFila(nfceId, "transmitir", "venda cancelada");
                    repositorio.trilha(nfceId, "nao_emitida",
                            "Venda cancelada; a contingência rejeitada não será reenviada");
                }
                return new Resultado(false, true, false, null,
                        "A nota desta venda foi rejeitada pela SEFAZ: não há o que cancelar.");
            }
            case "contingencia", "pendente", "enviando", "enviada_sem_retorno" -> {
                // Ainda não tem protocolo, portanto não dá para cancelar agora.
                // Grava o pedido e enfileira "cancelar": a fila transmite e
                // cancela em seguida, sem o operador fazer nada.
                repositorio.gravaEvento(nfceId, "cancelamento", justificativa,
                        null, null, "Aguardando a autorização da nota para cancelar", agora.format(DATA_HORA));
                repositorio.enfileira(nfceId, "cancelar");
                repositorio.trilha(nfceId, "cancelamento_pedido",
                        "Venda cancelada com a nota ainda sem autorização; a fila transmite e cancela");
                return new Resultado(false, false, true, null,
                        "A nota ainda não foi autorizada pela SEFAZ. Ela vai ser transmitida "
                        + "e cancelada em seguida, automaticamente.");
            }
        }

        if (nota.protocolo() == null) {
            // Nota "autorizada" mas sem protocolo local: não há o que citar no
            // cancelamento. Não inventa — avisa para conferir na SEFAZ.
            return new Resultado(false, false, false, null,
                    "A nota está marcada como autorizada, mas sem protocolo — "
                    + "confira na SEFAZ antes de cancelar.");
        }

        // Passado o prazo (menos a margem), o cancelamento não vai à SEFAZ:
        // o caminho é uma nota de devolução.
        int prazo = fiscal.parametros().prazoCancelamentoMin();
        if (foraDoPrazo(nota, agora, prazo)) {
            return new Resultado(false, false, false, null,
                    "Passou o prazo de " + prazo + " minutos para cancelar esta nota na SEFAZ "
                    + "(o sistema para aos " + (prazo - MARGEM.toMinutes()) + ", por segurança). "
                    + "O caminho agora é uma nota de devolução — fale com o contador.");
        }

        try {
            ClienteSefaz.Resposta resposta = sefaz.cancelar(
                    nota.chaveAcesso(), nota.protocolo(), justificativa, agora);
            return registra(nfceId, justificativa, resposta, agora);
        } catch (ClienteSefaz.SemComunicacao | ClienteSefaz.FalhaNaTransmissao e) {
            // Sem conexão ou falha no meio do envio: não há resposta da SEFAZ,
            // então o cancelamento fica na fila em vez de se perder.
            repositorio.gravaEvento(nfceId, "cancelamento", justificativa,
                    null, null, "Aguardando comunicação com a SEFAZ", agora.format(DATA_HORA));
            // This catch also takes EnviadaSemRetorno, since it extends SemComunicacao. It writes
            // the same event and queue entry as the pending-status path, but no trilha. Other
            // exceptions propagate to the caller.
            repositorio.enfileira(nfceId, "cancelar");
            log.warn("Cancelamento da nota {} ficou na fila: {}", nfceId, e.getMessage());
            return new Resultado(false, false, true, null,
                    "Sem internet agora: o cancelamento foi guardado e vai para a SEFAZ "
                            + "assim que a conexão voltar. Atenção ao prazo de " + prazo + " minutos.");
        } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
            // The configuration's message goes to the operator unchanged, and nothing is queued.
            return new Resultado(false, false, false, null, e.getMessage());
        }
    }

    private Resultado registra(long nfceId, String justificativa,
                               ClienteSefaz.Resposta resposta, OffsetDateTime agora) {
        // Only the three codes in aceitou count as acceptance. Any other cstat, including null, is
        // treated as a refusal.
        boolean aceito = aceitou(resposta.cstat());
        // Protocolo e xml só são gravados quando o cancelamento foi aceito.
        repositorio.gravaEvento(new RepositorioNfce.Evento(
                nfceId, "cancelamento", justificativa,
                aceito ? resposta.protocolo() : null, resposta.cstat(), resposta.motivo(),
                agora.format(DATA_HORA),
                aceito ? resposta.xmlProtocolo() : null, null));
        if (!aceito) {
            // A SEFAZ negou: a nota continua valendo.
            log.warn("SEFAZ recusou o cancelamento da nota {}: {} {}",
                    nfceId, resposta.cstat(), resposta.motivo());
            return new Resultado(false, false, false, null,
                    "A SEFAZ recusou o cancelamento: " + resposta.motivo());
        }
        // The note is marked cancelled only after the event, with its protocol, has been recorded.
        repositorio.cancelou(nfceId);
        return new Resultado(true, false, false, resposta.protocolo(), "Nota cancelada na SEFAZ");
    }

    /** 135, 136 e 155: a SEFAZ aceitou o evento de cancelamento. */
    private boolean aceitou(String cstat) {
        return "135".equals(cstat) || "136".equals(cstat) || "155".equals(cstat);
    }

    /**
     * Já passou o prazo do cancelamento na SEFAZ?
     * Conta, a partir da autorização (ou da emissão, sem ela), o prazo
     * configurado MENOS a {@link #MARGEM}.
     */
    static boolean foraDoPrazo(RepositorioNfce.NotaFiscal nota, OffsetDateTime agora, int prazoMin) {
        // If both dates are null, parse throws NullPointerException. That lands in the catch, so
        // the note counts as within the deadline.
        String quando = nota.dataAutorizacao() != null ? nota.dataAutorizacao() : nota.dataEmissao();
        try {
            // The text must carry an offset, such as "-03:00". Without one, parsing fails and the
            // note is treated as within the deadline.
            OffsetDateTime autorizacao = OffsetDateTime.parse(quando);
            // Example: a 30-minute prazo gives a 28-minute limit. At exactly 28 minutes the note
            // is still in time, because the comparison is strict. A prazo of 0 gives a limit of -2
            // minutes, so the note is out of time from the start.
            Duration limite = Duration.ofMinutes(prazoMin).minus(MARGEM);
            return Duration.between(autorizacao, agora).compareTo(limite) > 0;
        } catch (RuntimeException e) {
            // Data que não se consegue ler não é motivo para travar o
            // cancelamento: mais vale deixar a SEFAZ decidir do que prender o caixa.
            log.warn("Não consegui ler a data de autorização da nota: {}", quando);
            return false;
        }
    }

    private String justificativa(String motivo) {
        // Runs of CR/LF collapse to one space, so a multi-line motivo becomes a single line before
        // its length is measured.
        String limpo = motivo == null ? "" : motivo.replaceAll("[\\r\\n]+", " ").trim();
        // Example: "troca" (5 chars) becomes "Cancelamento da venda no PDV: troca" (35 chars).
        // "cliente desistiu" (16 chars) is kept as is.
        String texto = limpo.length() >= MINIMO_DA_JUSTIFICATIVA ? limpo : PREFIXO + limpo;
        // Se o campo veio vazio, completa com a operação.
        if (limpo.isEmpty()) {
            texto = PREFIXO + "cancelamento solicitado pelo operador";
        }
        // The cut at 255 counts UTF-16 chars and may split a word.
        return texto.length() > MAXIMO_DA_JUSTIFICATIVA
                ? texto.substring(0, MAXIMO_DA_JUSTIFICATIVA) : texto;
    }
}
