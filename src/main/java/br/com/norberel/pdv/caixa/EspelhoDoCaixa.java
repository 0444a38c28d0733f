package br.com.norberel.pdv.caixa;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Ao subir, espelha (uma vez) as sessões de caixa que existiam antes do
 * espelho. Falha aqui não impede o sistema de abrir.
 */
@Component
class EspelhoDoCaixa {

    private static final Logger log = LoggerFactory.getLogger(EspelhoDoCaixa.class);

    private final CaixaServico caixas;

    EspelhoDoCaixa(CaixaServico caixas) {
        this.caixas = caixas;
    }

    /**
     * Runs after the context is fully ready, when the service and its transactions can be used.
     */
    @EventListener(ApplicationReadyEvent.class)
    void aoSubir() {
        // Any failure is only logged, so startup goes on, and the marker stays unwritten for the
        // next try.
        try {
            int n = caixas.espelharOQueJaExistia();
            if (n > 0) log.info("Caixa: {} sessão(ões) anotada(s) para aparecer no site", n);
        } catch (Exception e) {
            log.warn("Não consegui anotar as sessões de caixa para o site: {}", e.getMessage());
        }
    }
}
