package br.com.norberel.pdv.validade;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.lote.Lotes;
import br.com.norberel.pdv.sincronia.Origem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Component;

/**
 * Na subida, fora do acesso online, anota-se para o site todo lote existente, uma vez só.
 * Quando todos entram na fila, grava-se {@code validade.lotes_anotados} e a anotação não roda mais.
 */
@Component
public class PrimeiraAnotacaoDeLotes {

    private static final Logger log = LoggerFactory.getLogger(PrimeiraAnotacaoDeLotes.class);
    /** Chave da configuração que marca a anotação como feita. */
    private static final String FEITO = "validade.lotes_anotados";

    private final JdbcClient jdbc;
    private final Lotes lotes;
    private final ConfiguracaoServico configuracoes;

    public PrimeiraAnotacaoDeLotes(JdbcClient jdbc, Lotes lotes,
                                   ConfiguracaoServico configuracoes) {
        this.jdbc = jdbc;
        this.lotes = lotes;
        this.configuracoes = configuracoes;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void aoSubir() {
        // A failure is logged instead of thrown, so startup goes on. FEITO stays unset and the
        // annotation runs again at the next startup.
        try {
            int n = anotarUmaVez();
            if (n > 0) {
                log.info("Validade: {} lote(s) anotados para o site pela primeira vez", n);
            }
        } catch (RuntimeException e) {
            log.error("Validade: não consegui anotar os lotes para o site", e);
        }
    }

    /** Anota todos os lotes, se ainda não foi feito; devolve quantos entraram na fila. */
    public int anotarUmaVez() {
        // On the online access this never annotates and never marks FEITO.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM
            || configuracoes.booleano(FEITO, false)) {
            return 0;
        }
        // All lots are taken, including closed ones.
        var todos = jdbc.sql("SELECT id FROM produto_lotes ORDER BY id").query(Long.class).list();
        int anotados = 0;
        for (var id : todos) {
            if (lotes.anotar(id)) anotados++;
        }
        // On a partial failure the whole list is walked again next time, including the lots that
        // did go into the queue now.
        if (anotados < todos.size()) {
            // Não se marca feito: a próxima abertura tenta de novo.
            log.warn("Validade: {} de {} lote(s) não entraram na fila do site; tento de novo na próxima abertura",
                    todos.size() - anotados, todos.size());
            return anotados;
        }
        // Marked only when every lot went in. With no lots at all, 0 equals 0, so it is marked at
        // once.
        configuracoes.grava(FEITO, "true");
        return anotados;
    }
}
