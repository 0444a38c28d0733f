package br.com.norberel.pdv.inventario;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Acorda o {@link CorreioDoInventario} de tempos em tempos.
 *
 * <p>Quando não há trabalho na fila, a rodada só acontece a cada
 * {@link #TOQUES_OCIOSOS} toques, para ainda buscar o que chega de fora.
 */
@Component
@ConditionalOnProperty(name = "pdv.sincronia.relogio", havingValue = "true", matchIfMissing = true)
public class RelogioDoInventario {

    private static final Logger log = LoggerFactory.getLogger(RelogioDoInventario.class);

    /** Milissegundos entre o fim de um toque e o início do seguinte. */
    private static final long INTERVALO = 30_000;

    /** Milissegundos até o primeiro toque. */
    private static final long PRIMEIRA = 150_000;

    /** De quantos em quantos toques ociosos a rodada acontece mesmo sem trabalho. */
    static final int TOQUES_OCIOSOS = 10;

    private final CorreioDoInventario correio;

    /** Toques seguidos sem trabalho; começa cheio para o primeiro toque rodar. */
    private int ociosos = TOQUES_OCIOSOS;

    public RelogioDoInventario(CorreioDoInventario correio) {
        this.correio = correio;
    }

    /**
     * The first tick comes 150 s after start. Each later tick starts 30 s after the previous one
     * ends.
     */
    @Scheduled(initialDelay = PRIMEIRA, fixedDelay = INTERVALO)
    public void tocar() {
        try {
            // The short-circuit counts only idle ticks. After a round, idle ticks 1 to 9 return
            // early and the 10th runs. That gives at least 10 × 30 s = 300 s between idle rounds.
            // The initial value of 10 becomes 11 on the first tick, so that tick always runs.
            if (!correio.temTrabalho() && ++ociosos < TOQUES_OCIOSOS) {
                return;
            }
            // Any round, whether forced by pending work or by idleness, restarts the idle count.
            ociosos = 0;
            CorreioDoInventario.Resultado r = correio.rodada();
            if (r.enviadas() > 0 || r.recebidas() > 0) {
                log.info("Inventário: {} mensagem(ns) enviada(s), {} recebida(s)",
                        r.enviadas(), r.recebidas());
            }
        } catch (Exception e) {
            // Nada aqui pode derrubar o agendador.
            log.warn("O carteiro do inventário quebrou a promessa de não lançar: {}",
                    e.getMessage());
        }
    }
}
