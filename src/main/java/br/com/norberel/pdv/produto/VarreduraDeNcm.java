package br.com.norberel.pdv.produto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Ao subir, dá aos produtos que ficaram sem NCM a classificação do
 * produto mais parecido do catálogo. Uma falha só vai para o log.
 */
@Component
class VarreduraDeNcm {

    private static final Logger log = LoggerFactory.getLogger(VarreduraDeNcm.class);

    private final ProdutoServico produtos;

    VarreduraDeNcm(ProdutoServico produtos) {
        this.produtos = produtos;
    }

    @EventListener(ApplicationReadyEvent.class)
    void aoSubir() {
        // Any exception is caught so a failure here never stops startup. Only the message is
        // logged, not the stack trace.
        try {
            int n = produtos.classificarOsQueFicaramSemNcm();
            if (n > 0) {
                log.info("Catálogo: {} produto(s) sem NCM ganharam a classificação do mais parecido", n);
            }
        } catch (Exception e) {
            log.warn("Não consegui classificar os produtos sem NCM: {}", e.getMessage());
        }
    }
}
