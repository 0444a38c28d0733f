package br.com.norberel.pdv.relatorio;

import br.com.norberel.pdv.backup.EnvioParaNuvem;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Rotina agendada do pacote do contador. A cada 6 horas confere se a competência do mês anterior
 * já foi enviada e, se não, monta o pacote, sobe para a nuvem e grava qual competência já saiu —
 * assim nunca duas vezes.
 *
 * <p>Até o dia {@value #ESPERA_ATE_O_DIA} do mês seguinte o pacote espera enquanto houver nota sem
 * autorização; depois disso sai mesmo assim.</p>
 *
 * <p>Competência sem item vendido é marcada como tratada, sem envio.</p>
 *
 * <p>Não há o que rodar sem nuvem: sem nuvem configurada a rotina fica muda.</p>
 */
@Component
public class RotinaDoContador {

    private static final Logger log = LoggerFactory.getLogger(RotinaDoContador.class);

    /**
     * O último dia do mês seguinte em que o pacote ainda espera as notas sem autorização; depois
     * dele o pacote sai mesmo sem elas.
     */
    static final int ESPERA_ATE_O_DIA = 4;

    private final PacoteDoContador pacote;
    private final EnvioParaNuvem nuvem;
    private final ConfiguracaoServico configuracoes;
    private final Supplier<LocalDate> hoje;

    @Autowired
    public RotinaDoContador(PacoteDoContador pacote, EnvioParaNuvem nuvem, ConfiguracaoServico configuracoes) {
        this(pacote, nuvem, configuracoes, LocalDate::now);
    }

    /**
     * Takes the clock as a parameter so the current day can be fixed from outside; the public
     * constructor uses LocalDate::now.
     */
    RotinaDoContador(PacoteDoContador pacote, EnvioParaNuvem nuvem, ConfiguracaoServico configuracoes,
            Supplier<LocalDate> hoje) {
        this.pacote = pacote;
        this.nuvem = nuvem;
        this.configuracoes = configuracoes;
        this.hoje = hoje;
    }

    /**
     * First run two minutes after startup (2 × 60,000 ms), then 6 hours (21,600,000 ms) after the
     * previous run ends. With fixedDelay, a slow upload pushes the next run later instead of
     * overlapping it.
     */
    @Scheduled(initialDelay = 2 * 60_000L, fixedDelay = 6 * 3_600_000L)
    public void verificar() {
        if (!nuvem.configurada()) return;
        // The month being closed is always the previous one. Any day in March checks February.
        YearMonth competencia = YearMonth.from(hoje.get()).minusMonths(1);
        if (jaEnviou(competencia)) return;
        PacoteDoContador.Resumo resumo = pacote.resumo(competencia);
        // The wait lasts from day 1 through day 4 and only applies while notes are pending. From
        // day 5 on, the package goes out even with notes still unauthorized.
        if (resumo.notasPendentes() > 0 && hoje.get().getDayOfMonth() <= ESPERA_ATE_O_DIA
                && YearMonth.from(hoje.get()).minusMonths(1).equals(competencia)) {
            // Ainda dentro da janela: espera as notas sem autorização em vez de mandar o pacote incompleto.
            log.info("Pacote de {} aguardando {} nota(s) sem autorização", competencia, resumo.notasPendentes());
            return;
        }
        if (resumo.itensVendidos() == 0) {
            // Nada para declarar: marca o período como tratado para não reconsiderá-lo a cada ciclo.
            configuracoes.grava("contador.ultima_competencia", competencia.toString());
            log.info("Competência {} não teve venda: nada a enviar ao contador", competencia);
            return;
        }
        enviar(competencia);
    }

    /** Verdadeiro quando a competência (ou uma mais nova) já saiu — nunca se envia para trás. */
    private boolean jaEnviou(YearMonth competencia) {
        // The key stores YearMonth.toString() ("yyyy-MM"). Both the no-sale branch and a
        // successful upload write it.
        String ultima = configuracoes.texto("contador.ultima_competencia", "");
        if (ultima.isBlank()) return false;
        try {
            // Equal or newer counts as sent, so an older month is never sent after a newer one.
            return !YearMonth.parse(ultima).isBefore(competencia);
        } catch (RuntimeException e) {
            // Sem competência legível trata-se como nunca enviada.
            log.warn("Competência gravada é ilegível ({}); tratando como não enviada", ultima);
            return false;
        }
    }

    private void enviar(YearMonth competencia) {
        Path arquivo = null;
        try {
            byte[] zip = pacote.montar(competencia);
            arquivo = Files.createTempFile("contador-", ".zip");
            Files.write(arquivo, zip);
            // Sobe com o nome do pacote da competência, não com o nome do temporário.
            Path comNome = arquivo.resolveSibling(pacote.nomeDoArquivo(competencia));
            // REPLACE_EXISTING overwrites a leftover file with the same name in the temp
            // directory.
            Files.move(arquivo, comNome, StandardCopyOption.REPLACE_EXISTING);
            // Tracks the renamed path so the finally block deletes the file that now exists. If
            // the move fails, it still deletes the temp file.
            arquivo = comNome;
            EnvioParaNuvem.Enviado enviado = nuvem.enviar("contador", arquivo);
            // O carimbo só entra depois do upload dar certo: carimbar primeiro e cair no meio
            // pularia uma competência inteira sem ninguém perceber.
            configuracoes.grava("contador.ultima_competencia", competencia.toString());
            // A null link is stored as an empty string.
            configuracoes.grava("contador.ultimo_link",
                    enviado.link() == null ? "" : enviado.link());
            configuracoes.grava("contador.ultimo_envio", hoje.get().toString());
            configuracoes.grava("contador.ultimo_erro", "");
            log.info("Pacote do contador de {} enviado: {}", competencia, enviado.link());
        } catch (EnvioParaNuvem.NuvemIndisponivel | UncheckedIOException e) {
            // ultima_competencia stays untouched on every failure, so the next cycle retries the
            // same month.
            configuracoes.grava("contador.ultimo_erro", e.getMessage());
            log.warn("Pacote do contador de {} não subiu: {}", competencia, e.getMessage());
        } catch (IOException e) {
            configuracoes.grava("contador.ultimo_erro", e.getMessage());
            log.warn("Não consegui preparar o pacote de {}: {}", competencia, e.getMessage());
        } catch (RuntimeException e) {
            // Nenhuma exceção escapa da rotina agendada: o erro fica gravado junto com os demais.
            configuracoes.grava("contador.ultimo_erro", e.getMessage());
            log.error("Falha inesperada no pacote do contador de {}", competencia, e);
        } finally {
            apagar(arquivo);
        }
    }

    /**
     * Failing to delete only logs at debug level and never interrupts the routine.
     */
    private void apagar(Path arquivo) {
        if (arquivo == null) return;
        try {
            Files.deleteIfExists(arquivo);
        } catch (IOException e) {
            log.debug("Não consegui apagar o temporário {}", arquivo);
        }
    }
}
