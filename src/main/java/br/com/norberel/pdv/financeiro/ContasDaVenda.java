package br.com.norberel.pdv.financeiro;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Liga a venda fechada a prazo ao Contas a Receber.
 *
 * <p>O caixa fecha a venda e este serviço abre, para a parte a prazo, uma
 * conta a receber atrelada ao cliente.
 */
@Service
public class ContasDaVenda {

    private static final Logger log = LoggerFactory.getLogger(ContasDaVenda.class);

    /** Prazo padrão quando o pagamento é a prazo sem data combinada. */
    private static final int PRAZO_PADRAO_DIAS = 30;

    private final JdbcClient jdbc;
    private final Contas contas;

    public ContasDaVenda(JdbcClient jdbc, Contas contas) {
        this.jdbc = jdbc;
        this.contas = contas;
    }

    /**
     * Se a venda vai ficar fiado, confirma que dá para fiar e, se não der,
     * diz por quê.
     */
    public void conferirAntesDeFechar(Long clienteId, long fiadoCent) {
        // With nothing on credit, no check is made, not even for a client.
        if (fiadoCent <= 0) {
            return;
        }
        if (clienteId == null) {
            throw new IllegalArgumentException(
                    "Fiado precisa de cliente: escolha de quem é antes de fechar.");
        }
        var avaliacao = contas.podeComprarFiado(clienteId, fiadoCent);
        if (!avaliacao.autorizado()) {
            // The refusal reason from podeComprarFiado becomes the exception message unchanged.
            throw new IllegalArgumentException(avaliacao.motivo());
        }
    }

    /** Quanto da venda foi pago a prazo. */
    public long fiado(List<long[]> formaEValor) {
        // Each array is {formaPagamentoId, valorCent}. An unknown payment method counts as not
        // prazo. This runs one query per entry.
        var soma = 0L;
        for (var fv : formaEValor) {
            var tipo = jdbc.sql("SELECT tipo FROM formas_pagamento WHERE id = :f")
                    .param("f", fv[0])
                    .query(String.class)
                    .optional()
                    .orElse(null);
            if ("prazo".equals(tipo)) {
                soma += fv[1];
            }
        }
        return soma;
    }

    /**
     * Abre a conta a receber pela parte da venda paga a prazo. Se a venda
     * tiver mistura de formas pagas na hora e fiado, só o fiado vira conta.
     */
    @Transactional
    public void aoFecharVenda(long vendaId) {
        // Idempotente: uma venda só gera suas contas uma vez.
        var jaTem = jdbc.sql("SELECT COUNT(*) FROM contas WHERE venda_id = :v AND cancelada_em IS NULL")
                .param("v", vendaId)
                .query(Integer.class)
                .single();
        // Only uncancelled accounts count. After aoCancelarVenda, a new call would open a fresh
        // account for the same sale.
        if (jaTem > 0) {
            return;
        }

        var aPrazo = jdbc.sql("""
                SELECT COALESCE(SUM(p.valor_cent), 0)
                  FROM venda_pagamentos p
                  JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
                 WHERE p.venda_id = :v AND f.tipo = 'prazo'
                """)
                .param("v", vendaId)
                .query(Long.class)
                .single();
        // Sales with nothing on prazo create no account.
        if (aPrazo == null || aPrazo <= 0) {
            return;
        }

        var venda = jdbc.sql("""
                SELECT cliente_id, numero, usuario_id FROM vendas WHERE id = :v
                """)
                .param("v", vendaId)
                .query((rs, n) -> {
                    var cliente = rs.getLong("cliente_id");
                    Long clienteOuNulo = rs.wasNull() ? null : cliente;
                    var numero = rs.getLong("numero");
                    // wasNull applies to the column read just before it, so each getLong needs its
                    // own check.
                    Long numeroOuNulo = rs.wasNull() ? null : numero;
                    var usuario = rs.getLong("usuario_id");
                    Long usuarioOuNulo = rs.wasNull() ? null : usuario;
                    return new DadosDaVenda(clienteOuNulo, numeroOuNulo, usuarioOuNulo);
                })
                .optional()
                .orElse(null);
        // Nothing is written in this case. The prazo amount exists only in this log.
        if (venda == null || venda.clienteId() == null) {
            // sem cliente não tem de quem cobrar: não abre conta, avisa.
            log.warn("Venda {} tem R$ {} a prazo mas nenhum cliente: nenhuma conta foi aberta",
                    vendaId, aPrazo / 100.0);
            return;
        }

        // Always a single installment, 1 of 1, due 30 days after the day it is closed, not after
        // any date on the sale.
        contas.abrir(new Contas.Nova(
                "receber",
                venda.clienteId(),
                null,
                "venda",
                vendaId,
                null,
                "Fiado" + (venda.numero() == null ? "" : " da venda nº " + venda.numero()),
                null,
                1,
                1,
                aPrazo,
                LocalDate.now().plusDays(PRAZO_PADRAO_DIAS).toString(),
                venda.usuarioId()));
        log.info("Venda {}: R$ {} a prazo viraram conta do cliente {}",
                vendaId, aPrazo / 100.0, venda.clienteId());
    }

    private record DadosDaVenda(Long clienteId, Long numero, Long usuarioId) {}

    /**
     * Encerra, com o cancelamento da venda, as contas que ela abriu.
     *
     * @return quanto do fiado já tinha sido recebido e precisa ser devolvido ao cliente
     */
    @Transactional
    public long aoCancelarVenda(long vendaId, String motivo) {
        var abertas = jdbc.sql(
                        "SELECT id FROM contas WHERE venda_id = :v AND cancelada_em IS NULL")
                .param("v", vendaId)
                .query(Long.class)
                .list();
        // Sums the amounts encerrarPelaVendaCancelada reports as already paid. Nothing is refunded
        // here. The total is only returned and logged.
        var jaPago = 0L;
        for (var contaId : abertas) {
            // encerra a conta e já devolve o quanto tinha sido pago
            jaPago += contas.encerrarPelaVendaCancelada(contaId,
                    "Venda cancelada" + (motivo == null || motivo.isBlank() ? "" : ": " + motivo));
        }
        if (jaPago > 0) {
            log.warn("Venda {} cancelada com R$ {} do fiado já pagos: devolver ao cliente",
                    vendaId, jaPago / 100.0);
        }
        return jaPago;
    }

    /** Quanto de fiado desta venda já caiu em caixa. */
    public long jaPagoDoFiado(long vendaId) {
        // Only uncancelled accounts count, so after aoCancelarVenda this returns 0 even if
        // payments had been made.
        var pago = jdbc.sql("""
                SELECT COALESCE(SUM(pago_cent), 0) FROM contas
                 WHERE venda_id = :v AND cancelada_em IS NULL
                """)
                .param("v", vendaId)
                .query(Long.class)
                .single();
        return pago == null ? 0 : pago;
    }
}
