package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import java.time.Duration;
import java.time.OffsetDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Manda o canário voar de tempos em tempos.
 *
 * <p>A cada minuto confere se já passou o tempo de um voo; se sim, voa. O
 * intervalo em horas fica em <i>fiscal.canario_a_cada_horas</i> e o liga-desliga
 * em <i>fiscal.canario_ativo</i>.
 */
@Component
public class AgendaDoCanario {

    private static final Logger log = LoggerFactory.getLogger(AgendaDoCanario.class);

    private final CanarioFiscal canario;
    private final ConfiguracaoServico configuracoes;

    public AgendaDoCanario(CanarioFiscal canario, ConfiguracaoServico configuracoes) {
        this.canario = canario;
        this.configuracoes = configuracoes;
    }

    /**
     * The first check runs two minutes after start, then one minute after each check ends, so
     * checks never overlap.
     */
    @Scheduled(initialDelay = 120_000, fixedDelay = 60_000)
    public void talvezVoar() {
        if (!configuracoes.booleano("fiscal.canario_ativo", true)) return;

        // Na nuvem o canário não voa.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) return;

        // Zero or a negative setting still waits at least one hour.
        int horas = Math.max(1, (int) configuracoes.inteiro("fiscal.canario_a_cada_horas", 6L));
        if (!passouTempo(horas)) return;

        try {
            CanarioFiscal.Veredito v = canario.voar("periodico");
            log.info("Canário voou: {} ({})", v.resultado(), v.cstat());
        } catch (RuntimeException e) {
            // Um voo que não decolou não pode derrubar o agendador.
            log.error("Canário falhou ao voar", e);
        }
    }

    private boolean passouTempo(int horas) {
        // With no flight recorded, fly at once.
        return canario.ultimo().map(v -> {
            try {
                // quando is stored without an offset, as "yyyy-MM-dd HH:mm:ss". The space becomes
                // T and the current offset is appended, e.g. "…T14:00:00-03:00".
                OffsetDateTime quando = OffsetDateTime.parse(
                        v.quando().replace(' ', 'T') + horarioLocal());
                // toHours truncates, so with 6 hours a gap of 5h59 still waits.
                return Duration.between(quando, OffsetDateTime.now()).toHours() >= horas;
            } catch (RuntimeException e) {
                // Se não sabe ler quando foi o último voo, voa agora.
                return true;
            }
        }).orElse(true);
    }

    private String horarioLocal() {
        return OffsetDateTime.now().getOffset().getId();
    }
}
