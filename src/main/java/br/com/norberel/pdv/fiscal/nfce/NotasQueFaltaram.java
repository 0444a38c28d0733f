package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;
import br.com.norberel.pdv.venda.Venda;
import br.com.norberel.pdv.venda.VendaRepositorio;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Rede de proteção do fechamento de venda: a cada dez minutos procura vendas <b>fechadas</b>,
 * dos últimos 30 dias, que ficaram sem NFC-e, e pede a emissão ao {@link MotorFiscal}.
 *
 * <p>Quando o fiscal está configurado para emitir só para cartão, entram apenas as vendas com
 * algum pagamento em cartão de crédito ou débito. Vendas migradas ficam de fora.</p>
 */
@Component
public class NotasQueFaltaram {

    private static final Logger log = LoggerFactory.getLogger(NotasQueFaltaram.class);

    /** Minutos desde a venda antes de ela entrar na busca — dá ao próprio fechamento a primeira chance. */
    private static final int ESPERA_MIN = 5;
    /** Limite de vendas tratadas por rodada. */
    private static final int POR_RODADA = 20;

    private final JdbcClient jdbc;
    private final MotorFiscal emissor;
    private final VendaRepositorio vendas;
    private final ConfiguracaoFiscal fiscal;
    private final ConfiguracaoServico configuracoes;

    public NotasQueFaltaram(JdbcClient jdbc, MotorFiscal emissor, VendaRepositorio vendas,
                            ConfiguracaoFiscal fiscal, ConfiguracaoServico configuracoes) {
        this.jdbc = jdbc;
        this.emissor = emissor;
        this.vendas = vendas;
        this.fiscal = fiscal;
        this.configuracoes = configuracoes;
    }

    /** Primeira rodada cinco minutos depois de subir; depois a cada dez. */
    @Scheduled(initialDelay = 300_000, fixedDelay = 600_000)
    public void rodar() {
        // Cloud instances never run this routine, and the setting counts as on when it is absent.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM
                || !configuracoes.booleano("fiscal.emitir_faltantes", true)) {
            return; // na nuvem, ou rotina desligada na configuração
        }
        // A failure is only logged: a sale that still has no nfce row matches the query again on
        // the next round.
        try {
            emitirAsQueFaltam();
        } catch (RuntimeException e) {
            log.error("Rotina das notas que faltaram falhou", e); // o próximo giro tenta de novo
        }
    }

    /** Percorre a rodada e devolve quantas tiveram nota emitida. */
    int emitirAsQueFaltam() {
        int sairam = 0;
        // Each round takes at most POR_RODADA (20) ids, lowest first, and the rest wait for later
        // rounds.
        for (long vendaId : candidatas()) {
            java.util.Optional<Venda> venda = vendas.porId(vendaId);
            if (venda.isEmpty()) continue; // apagada entre a consulta e o giro
            var r = emissor.emitir(venda.get());
            switch (r.status()) {
                case AUTORIZADA, CONTINGENCIA -> {
                    sairam++;
                    log.info("Venda {} ficou sem nota no fechamento; NFC-e emitida agora ({})",
                            vendaId, r.status());
                }
                case JA_EMITIDA, DISPENSADA -> { } // nada a fazer
                default -> log.warn("Venda {} continua sem NFC-e ({}): {}",
                        vendaId, r.status(), r.motivo());
            }
        }
        return sairam;
    }

    List<Long> candidatas() {
        var p = fiscal.parametros();
        String soCartao = p.somenteCartao()
                ? """
                AND EXISTS (SELECT 1 FROM venda_pagamentos pg
                              JOIN formas_pagamento f ON f.id = pg.forma_pagamento_id
                             WHERE pg.venda_id = v.id
                               AND f.tipo IN ('cartao_credito', 'cartao_debito'))
                """
                : "";
        // Only constants are formatted into the SQL text: ESPERA_MIN becomes '-5 minutes', and the
        // card filter is either that fragment or empty. Runtime values go in as named parameters.
        // If the current ambiente has no nfce row yet, MIN returns NULL and the comparison drops
        // every sale, so nothing is picked until the first NFC-e exists there.
        return jdbc.sql("""
                SELECT v.id FROM vendas v
                 WHERE v.status = 'fechada' AND v.origem <> 'migracao' AND v.id < :piso
                   AND v.data_hora < datetime('now','localtime','-%d minutes')
                   AND v.data_hora >= datetime('now','localtime','-30 days')
                   AND v.data_hora >= (SELECT MIN(n.criado_em) FROM nfce n WHERE n.ambiente = :amb)
                   AND NOT EXISTS (SELECT 1 FROM nfce n WHERE n.venda_id = v.id)
                   %s
                 ORDER BY v.id
                 LIMIT :limite
                """.formatted(ESPERA_MIN, soCartao))
                .param("piso", Origem.PRIMEIRO_ID_DA_NUVEM).param("amb", p.ambiente()).param("limite", POR_RODADA)
                .query(Long.class).list();
    }
}
