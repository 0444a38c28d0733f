package br.com.norberel.pdv.validade;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.lote.Lotes;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Varre os lotes alterados desde o último marco e os anota na fila do site.
 *
 * <p>Não roda na nuvem.
 */
@Component
public class VarreduraDeLotes {

    private static final Logger log = LoggerFactory.getLogger(VarreduraDeLotes.class);
    private static final String MARCO = "validade.lotes_varridos_em";
    private static final long DEZ_MINUTOS = 10 * 60_000L;
    private static final long TRES_HORAS = 3 * 60 * 60_000L;

    private final Lotes lotes;
    private final ConfiguracaoServico configuracoes;
    private final Supplier<String> instante;

    @Autowired
    public VarreduraDeLotes(JdbcClient jdbc, Lotes lotes,
                            ConfiguracaoServico configuracoes) {
        // The database clock is used, in local time and one second back, so the marker sits before
        // anything written in the second it was read.
        this(lotes, configuracoes,
                () -> jdbc.sql("SELECT datetime('now','localtime','-1 seconds')").query(String.class).single());
    }

    /** Recebe de fora a fonte do "agora" usado como marco. */
    VarreduraDeLotes(Lotes lotes, ConfiguracaoServico configuracoes,
                     Supplier<String> instante) {
        this.lotes = lotes;
        this.configuracoes = configuracoes;
        this.instante = instante;
    }

    /** Dez minutos depois do boot e, daí em diante, a cada três horas. */
    @Scheduled(initialDelay = DEZ_MINUTOS, fixedDelay = TRES_HORAS)
    public void rodada() {
        try {
            int n = varrer();
            if (n > 0) {
                log.debug("Validade: {} lote(s) alterados anotados para o site", n);
            }
        } catch (RuntimeException e) {
            // Uma falha não derruba o agendamento: a próxima rodada tenta de novo.
            log.warn("Validade: a varredura dos lotes falhou; tento de novo na"
                    + " próxima rodada: {}", e.getMessage());
        }
    }

    /** @return quantos lotes entraram na fila nesta rodada */
    public int varrer() {
        // On the cloud instance nothing is queued and the marker is never moved.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) {
            return 0;
        }
        // O "agora" é lido pelo banco antes da leitura: um lote alterado no
        // meio fica depois deste marco e cai na rodada seguinte.
        String agora = instante.get();
        // The marker only changes in this method, after the round.
        Lotes.Varridos varridos = lotes.anotarAlteradosDesde(
                configuracoes.texto(MARCO, ""));
        // O marco só avança se todos os alterados entraram na fila; senão fica
        // onde estava e a próxima rodada relê a fatia inteira.
        if (varridos.todos()) {
            configuracoes.grava(MARCO, agora);
        } else {
            log.warn("Validade: {} de {} lote(s) alterados não entraram na fila do"
                    + " site; o marco fica onde estava e a próxima rodada tenta"
                    + " todos de novo",
                    varridos.candidatos() - varridos.anotados(), varridos.candidatos());
        }
        // This can be fewer than the candidates, and in that case the marker did not move.
        return varridos.anotados();
    }

}
