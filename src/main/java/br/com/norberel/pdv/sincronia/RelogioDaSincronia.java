package br.com.norberel.pdv.sincronia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Roda periodicamente as rodadas de sincronia de cadastro e de vendas.
 *
 * <p>Ligado por padrão; desliga-se com {@code pdv.sincronia.relogio=false}. Uma falha num dos
 * correios não impede a rodada do outro.</p>
 */
@Component
@ConditionalOnProperty(name = "pdv.sincronia.relogio", havingValue = "true", matchIfMissing = true)
public class RelogioDaSincronia {

    private static final Logger log = LoggerFactory.getLogger(RelogioDaSincronia.class);

    /** Intervalo entre o fim de uma rodada e o início da seguinte, em milissegundos. */
    private static final long INTERVALO = 300_000L;

    /** Atraso da primeira rodada, em milissegundos. */
    private static final long PRIMEIRA = 120_000L;

    private final Correio cadastro;
    private final CorreioDeFatos vendas;

    public RelogioDaSincronia(Correio cadastro, CorreioDeFatos vendas) {
        this.cadastro = cadastro;
        this.vendas = vendas;
    }

    /**
     * fixedDelay counts from the end of a round, so rounds of this method never overlap. The first
     * round starts two minutes after startup, and later rounds start five minutes after the
     * previous one ends.
     */
    @Scheduled(initialDelay = PRIMEIRA, fixedDelay = INTERVALO)
    public void rodar() {
        // Separate try blocks mean a failure in the registry mailbox still lets the sales round
        // run.
        try {
            Correio.Resultado r = cadastro.rodada();
            // A round logs at info only when something was sent or received.
            if (r.enviadas() > 0 || r.recebidas() > 0) {
                log.info("Sincronia de cadastro: {} enviada(s), {} recebida(s)", r.enviadas(), r.recebidas());
            }
        } catch (Exception e) {
            // Only Exception is caught, so an Error still escapes. Only the message is logged,
            // without the stack trace.
            log.warn("O correio de cadastro quebrou a promessa de não lançar: {}", e.getMessage());
        }
        try {
            CorreioDeFatos.Resultado r = vendas.rodada();
            if (r.enviados() > 0 || r.recebidos() > 0) {
                log.info("Sincronia de vendas: {} enviada(s), {} recebida(s)", r.enviados(), r.recebidos());
            }
        } catch (Exception e) {
            log.warn("O carteiro de vendas quebrou a promessa de não lançar: {}", e.getMessage());
        }
    }
}
