/*
 * Keeps accounts receivable and payable: each account is a row in contas, and payments against it
 * are rows in conta_baixas that raise its pago_cent until it is settled. New ids come from
 * Origem.proximoIdLocal, and each write is followed by anotador.anotarLinha on the rows it
 * touched. The methods that write also re-read the row through porId, whose mapear derives
 * balance, overdue state and days late on every read. podeComprarFiado combines the client's
 * credit settings with saldoDoCliente to decide whether a credit sale fits.
 */
package br.com.norberel.pdv.financeiro;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Anotador;
import br.com.norberel.pdv.sincronia.Origem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Motor do Contas a Receber e a Pagar.
 *
 * <p>Uma conta nasce no valor que se deve e vai ganhando baixas:
 * parcial, total, com juros, com desconto.
 */
@Service
public class Contas {

    private static final Logger log = LoggerFactory.getLogger(Contas.class);

    private final JdbcClient jdbc;
    /**
     * Both helpers are built here from the same JdbcClient rather than injected, so they share
     * this service's connection source.
     */
    private final ConfiguracaoServico configuracoes;
    private final Anotador anotador;

    /**
     * Input for a new account; vencimento must be an ISO date text, because abrirParceladoEm
     * parses it with LocalDate.parse.
     */
    public record Nova(
            String tipo,
            Long clienteId,
            Long fornecedorId,
            String origem,
            Long vendaId,
            Long entradaId,
            String descricao,
            String documento,
            int parcela,
            int parcelasTotal,
            long valorCent,
            String vencimento,
            Long usuarioId) {}

    /**
     * juros and desconto are only stored on the payment row; only valorCent counts toward the
     * account's pago_cent.
     */
    public record Baixa(
            long contaId,
            long valorCent,
            long jurosCent,
            long descontoCent,
            Long formaPagamentoId,
            Long sessaoId,
            Long usuarioId,
            String observacao) {}

    public record BaixaFeita(long id, long valorCent, long jurosCent, long descontoCent,
                             String quando, String observacao) {}

    /** Conta já com o quanto falta pagar = valor - pago. */
    public record Conta(long id, String tipo, Long clienteId, Long fornecedorId,
                        String descricao, int parcela, int parcelasTotal,
                        long valorCent, long pagoCent, long saldoCent, String vencimento,
                        boolean quitada, boolean cancelada, boolean vencida, long diasDeAtraso) {}

    /** Resultado da conferência de limite antes de fiar. */
    public record Avaliacao(boolean autorizado, String motivo, long limiteCent,
                            long devendoCent, long disponivelCent) {}

    public Contas(JdbcClient jdbc) {
        this.jdbc = jdbc;
        this.configuracoes = new ConfiguracaoServico(jdbc);
        this.anotador = new Anotador(jdbc, this.configuracoes);
    }

    /**
     * Table name is passed through to Origem, which supplies the next id for that table.
     */
    private long proximoId(String tabela) {
        return Origem.proximoIdLocal(jdbc, this.configuracoes, tabela);
    }

    /** Abre uma conta única. */
    @Transactional
    public Conta abrir(Nova nova) {
        // Zero or negative amounts are refused, so every stored account owes at least one cent.
        if (nova.valorCent() <= 0) {
            throw new IllegalArgumentException("O valor da conta precisa ser maior que zero.");
        }
        // Only requires one of the two parties; whether tipo agrees with the party given is not
        // checked.
        if (nova.clienteId() == null && nova.fornecedorId() == null) {
            throw new IllegalArgumentException(
                    "A conta precisa ter um cliente (a receber) ou um fornecedor (a pagar).");
        }
        var id = proximoId("contas");
        jdbc.sql("""
                INSERT INTO contas (id, tipo, cliente_id, fornecedor_id, origem, venda_id,
                                    entrada_id, descricao, documento, parcela, parcelas_total,
                                    valor_cent, vencimento, usuario_id)
                VALUES (:id, :tipo, :cliente, :fornecedor, :origem, :venda, :entrada, :desc, :doc,
                        :parcela, :total, :valor, :venc, :usuario)
                """)
                .param("id", id)
                .param("tipo", nova.tipo())
                .param("cliente", nova.clienteId())
                .param("fornecedor", nova.fornecedorId())
                .param("origem", nova.origem())
                .param("venda", nova.vendaId())
                .param("entrada", nova.entradaId())
                .param("desc", nova.descricao())
                .param("doc", nova.documento())
                .param("parcela", nova.parcela())
                .param("total", nova.parcelasTotal())
                .param("valor", nova.valorCent())
                .param("venc", nova.vencimento())
                .param("usuario", nova.usuarioId())
                .update();
        // Runs after the insert, so the annotator sees the row that now exists.
        anotador.anotarLinha("contas", "id", id);
        // Re-reads the row so the returned Conta carries the pago and closing columns as the table
        // filled them, plus derived balance and overdue data.
        return porId(id).orElseThrow();
    }

    /**
     * Abre a mesma dívida em várias parcelas iguais. O que sobrar do
     * arredondamento vai na primeira parcela.
     */
    @Transactional
    public List<Long> abrirParceladoEm(Nova base, int parcelas, int intervaloDias) {
        // Parcel count is capped at 36 and must be at least 1, which also keeps the division below
        // from hitting zero.
        if (parcelas < 1 || parcelas > 36) {
            throw new IllegalArgumentException("Número de parcelas fora do razoável: " + parcelas);
        }
        var porParcela = base.valorCent() / parcelas;
        // Integer division leaves a remainder; for 1000 cents in 3 parcels, porParcela is 333 and
        // sobra is 1, so parcel 1 is 334 and the others 333.
        var sobra = base.valorCent() - (porParcela * parcelas);
        var vencimento = LocalDate.parse(base.vencimento());
        var ids = new ArrayList<Long>();
        // The abrir calls go through this, so all parcels are inserted inside this method's single
        // transaction; a failure on any parcel rolls back the earlier ones.
        for (int i = 1; i <= parcelas; i++) {
            var valor = porParcela + (i == 1 ? sobra : 0);
            // Each parcel is due intervaloDias times (i - 1) after the base date; with 30 days,
            // parcel 3 is due 60 days later. The cast to long keeps the product from overflowing
            // int.
            ids.add(abrir(new Nova(
                    base.tipo(), base.clienteId(), base.fornecedorId(), base.origem(),
                    base.vendaId(), base.entradaId(),
                    base.descricao() + " (" + i + "/" + parcelas + ")",
                    base.documento(), i, parcelas, valor,
                    vencimento.plusDays((long) intervaloDias * (i - 1)).toString(),
                    base.usuarioId())).id());
        }
        return ids;
    }

    /**
     * Dá baixa numa conta. Não aceita pagar mais que o saldo.
     */
    @Transactional
    public Conta baixar(Baixa baixa) {
        // A missing id is reported as an argument error, not as an empty result.
        var conta = porId(baixa.contaId())
                .orElseThrow(() -> new IllegalArgumentException(
                        "Conta " + baixa.contaId() + " não existe."));
        if (conta.cancelada()) {
            throw new IllegalArgumentException("Esta conta foi cancelada.");
        }
        if (conta.quitada()) {
            throw new IllegalArgumentException("Esta conta já está quitada.");
        }
        if (baixa.valorCent() <= 0) {
            throw new IllegalArgumentException("O valor pago precisa ser maior que zero.");
        }
        // Overpaying is refused: with saldo 500, a payment of 600 fails and one of 500 settles the
        // account.
        if (baixa.valorCent() > conta.saldoCent()) {
            throw new IllegalArgumentException(
                    "O saldo desta conta é R$ %s. Não dá para receber mais que isso."
                            .formatted(reais(conta.saldoCent())));
        }

        var baixaId = proximoId("conta_baixas");
        // The payment row is written before the account is updated, both within the same
        // transaction.
        jdbc.sql("""
                INSERT INTO conta_baixas (id, conta_id, valor_cent, juros_cent, desconto_cent,
                                          forma_pagamento_id, sessao_id, usuario_id, observacao)
                VALUES (:id, :c, :v, :j, :d, :forma, :sessao, :u, :obs)
                """)
                .param("id", baixaId)
                .param("c", baixa.contaId())
                .param("v", baixa.valorCent())
                .param("j", baixa.jurosCent())
                .param("d", baixa.descontoCent())
                .param("forma", baixa.formaPagamentoId())
                .param("sessao", baixa.sessaoId())
                .param("u", baixa.usuarioId())
                .param("obs", baixa.observacao())
                .update();

        // Built from the snapshot read at the start; valorCent alone is added, not interest or
        // discount.
        var novoPago = conta.pagoCent() + baixa.valorCent();
        // quitada_em is set once pago reaches valor_cent and cleared to NULL otherwise;
        // datetime('now','localtime') is SQLite's local clock.
        jdbc.sql("""
                UPDATE contas
                   SET pago_cent = :pago,
                       quitada_em = CASE WHEN :pago >= valor_cent
                                         THEN datetime('now','localtime') ELSE NULL END
                 WHERE id = :id
                """)
                .param("pago", novoPago)
                .param("id", baixa.contaId())
                .update();

        // Both the new payment row and the changed account are annotated.
        anotador.anotarLinha("conta_baixas", "id", baixaId);
        anotador.anotarLinha("contas", "id", baixa.contaId());
        log.info("Baixa de R$ {} na conta {}", reais(baixa.valorCent()), baixa.contaId());
        return porId(baixa.contaId()).orElseThrow();
    }

    /**
     * Cancela uma conta que ainda não recebeu nada.
     */
    @Transactional
    public void cancelar(long contaId, String motivo, Long usuarioId) {
        var conta = porId(contaId).orElseThrow(() -> new IllegalArgumentException("Conta não existe."));
        // Only accounts with nothing received can be cancelled here; an account with any payment,
        // settled or partial, is refused.
        if (conta.pagoCent() > 0) {
            throw new IllegalArgumentException(
                    "Esta conta já recebeu R$ %s. Cancelar apagaria dinheiro que entrou no caixa."
                            .formatted(reais(conta.pagoCent())));
        }
        // COALESCE keeps the old note and appends ' · ' plus the reason; with no prior note the
        // concatenation is NULL and only the reason is stored. The cancelada_em IS NULL guard
        // makes a repeat cancel leave the row as it was.
        jdbc.sql("""
                UPDATE contas SET cancelada_em = datetime('now','localtime'),
                                  observacao = COALESCE(observacao || ' · ', '') || :motivo
                 WHERE id = :id AND cancelada_em IS NULL
                """)
                .param("motivo", motivo == null ? "cancelada" : motivo)
                .param("id", contaId)
                .update();
        anotador.anotarLinha("contas", "id", contaId);
    }

    /**
     * Encerra UMA conta pelo cancelamento da venda que a deu. Diferente do
     * {@link #cancelar}, esta aceita conta que JÁ recebeu: o que entrou ali
     * fica anotado para devolver ao cliente.
     *
     * <p>Devolve o quanto já tinha sido pago.
     */
    public long encerrarPelaVendaCancelada(long contaId, String motivo) {
        // Missing or already cancelled accounts return 0, so cancelling the same sale twice does
        // not count the refund twice.
        var conta = porId(contaId);
        if (conta.isEmpty() || conta.get().cancelada()) {
            return 0;
        }
        var pago = conta.get().pagoCent();
        // When money was already received, the note records the amount to hand back; otherwise it
        // is just the reason, with 'venda cancelada' as default.
        var observacao = pago > 0
                ? "%s · já tinha recebido R$ %s: devolver ao cliente"
                        .formatted(motivo == null ? "venda cancelada" : motivo, reais(pago))
                : (motivo == null ? "venda cancelada" : motivo);
        jdbc.sql("""
                UPDATE contas SET cancelada_em = datetime('now','localtime'),
                                  observacao = COALESCE(observacao || ' · ', '') || :nota
                 WHERE id = :id AND cancelada_em IS NULL
                """)
                .param("nota", observacao)
                .param("id", contaId)
                .update();
        anotador.anotarLinha("contas", "id", contaId);
        // Returns the amount received so the caller can total what must be refunded.
        return pago;
    }

    /**
     * Abate de uma conta um valor, no máximo o saldo, registrando uma baixa.
     * Devolve o quanto foi abatido.
     */
    @Transactional
    public long abater(long contaId, long valorCent, String observacao, Long usuarioId) {
        var conta = porId(contaId);
        // Instead of throwing like baixar, unusable cases quietly abate nothing and return 0.
        if (conta.isEmpty() || conta.get().cancelada() || conta.get().quitada() || valorCent <= 0) {
            return 0;
        }
        // Caps at the balance: asking to abate 800 from a balance of 300 records a 300 payment and
        // returns 300.
        var aPagar = Math.min(valorCent, conta.get().saldoCent());
        // Goes through baixar, so the payment row, pago update and annotations are the same as for
        // a manual payment.
        baixar(new Baixa(contaId, aPagar, 0, 0, null, null, usuarioId, observacao));
        return aPagar;
    }

    /**
     * Diz se dá para vender este valor fiado para este cliente sem estourar o
     * limite.
     */
    public Avaliacao podeComprarFiado(long clienteId, long valorCent) {
        // Flags are stored as integers and read as true only when equal to 1.
        var cliente = jdbc.sql("""
                SELECT nome, limite_credito_cent, credito_livre, bloqueado, ativo
                  FROM clientes WHERE id = :id
                """)
                .param("id", clienteId)
                .query((rs, n) -> new ClienteCredito(
                        rs.getString("nome"),
                        rs.getLong("limite_credito_cent"),
                        rs.getInt("credito_livre") == 1,
                        rs.getInt("bloqueado") == 1,
                        rs.getInt("ativo") == 1))
                .optional();
        if (cliente.isEmpty()) {
            return new Avaliacao(false, "Cliente não encontrado.", 0, 0, 0);
        }
        var c = cliente.get();
        // Computed before the status checks so every refusal still reports how much the client
        // owes.
        var devendo = saldoDoCliente(clienteId);
        // Checks run in a fixed order: inactive, then blocked, then free credit, then a configured
        // limit.
        if (!c.ativo()) {
            return new Avaliacao(false, "Cliente inativo.", c.limiteCent(), devendo, 0);
        }
        if (c.bloqueado()) {
            return new Avaliacao(false,
                    "%s está bloqueado para fiado.".formatted(c.nome()), c.limiteCent(), devendo, 0);
        }
        // Free credit ignores the limit: limite is reported as 0 and disponivel as Long.MAX_VALUE.
        if (c.creditoLivre()) {
            return new Avaliacao(true, null, 0, devendo, Long.MAX_VALUE);
        }
        if (c.limiteCent() <= 0) {
            return new Avaliacao(false,
                    "%s não tem limite de fiado cadastrado. O dono dá o limite em Clientes."
                            .formatted(c.nome()), 0, devendo, 0);
        }
        // With limit 50000 and debt 42000, disponivel is 8000; a 10000 sale is refused with
        // '80,00' as what fits. Debt above the limit gives a negative value, shown as 0.
        var disponivel = c.limiteCent() - devendo;
        // A sale exactly equal to what is available is allowed.
        if (valorCent > disponivel) {
            return new Avaliacao(false,
                    "%s já deve R$ %s de um limite de R$ %s: cabem só R$ %s nesta compra."
                            .formatted(c.nome(), reais(devendo), reais(c.limiteCent()),
                                    reais(Math.max(0, disponivel))),
                    c.limiteCent(), devendo, Math.max(0, disponivel));
        }
        return new Avaliacao(true, null, c.limiteCent(), devendo, disponivel);
    }

    /** Quanto este cliente já deve, somando todas as contas abertas a receber. */
    public long saldoDoCliente(long clienteId) {
        // Counts only open 'receber' accounts and sums valor minus pago; COALESCE turns no rows
        // into 0.
        var saldo = jdbc.sql("""
                SELECT COALESCE(SUM(valor_cent - pago_cent), 0) FROM contas
                 WHERE cliente_id = :c AND tipo = 'receber'
                   AND quitada_em IS NULL AND cancelada_em IS NULL
                """)
                .param("c", clienteId)
                .query(Long.class)
                .single();
        return saldo == null ? 0 : saldo;
    }

    /**
     * Returns empty when no row has this id.
     */
    public Optional<Conta> porId(long id) {
        return jdbc.sql(SELECT + " WHERE c.id = :id")
                .param("id", id)
                .query(Contas::mapear)
                .optional();
    }

    public List<BaixaFeita> baixasDe(long contaId) {
        // Payments in id order, which is the order they were recorded.
        return jdbc.sql("""
                SELECT id, valor_cent, juros_cent, desconto_cent, criado_em, observacao
                  FROM conta_baixas WHERE conta_id = :c ORDER BY id
                """)
                .param("c", contaId)
                .query((rs, n) -> new BaixaFeita(
                        rs.getLong("id"),
                        rs.getLong("valor_cent"),
                        rs.getLong("juros_cent"),
                        rs.getLong("desconto_cent"),
                        rs.getString("criado_em"),
                        rs.getString("observacao")))
                .list();
    }

    /** Contas abertas, na ordem de quem vence primeiro. */
    public List<Conta> emAberto(String tipo, Long clienteId) {
        var sql = new StringBuilder(SELECT)
                .append(" WHERE c.tipo = :tipo AND c.quitada_em IS NULL AND c.cancelada_em IS NULL");
        // The client filter and its parameter are added together, so the parameter is bound only
        // when the placeholder exists.
        if (clienteId != null) {
            sql.append(" AND c.cliente_id = :cliente");
        }
        // Earliest due date first; id breaks ties so the order is stable.
        sql.append(" ORDER BY c.vencimento, c.id");
        var q = jdbc.sql(sql.toString()).param("tipo", tipo);
        if (clienteId != null) {
            q = q.param("cliente", clienteId);
        }
        return q.query(Contas::mapear).list();
    }

    private static final String SELECT = """
            SELECT c.id, c.tipo, c.cliente_id, c.fornecedor_id, c.descricao, c.parcela,
                   c.parcelas_total, c.valor_cent, c.pago_cent, c.vencimento,
                   c.quitada_em, c.cancelada_em
              FROM contas c
            """;

    /**
     * Shared row mapper for every query built on SELECT; balance, overdue flag and days late are
     * computed at read time from today's date, not stored.
     */
    private static Conta mapear(ResultSet rs, int n) throws SQLException {
        var valor = rs.getLong("valor_cent");
        var pago = rs.getLong("pago_cent");
        var vencimento = rs.getString("vencimento");
        var quitada = rs.getString("quitada_em") != null;
        var cancelada = rs.getString("cancelada_em") != null;
        long atraso = 0;
        var vencida = false;
        // Closed accounts are never parsed or flagged as overdue, so their vencimento format is
        // not checked here.
        if (!quitada && !cancelada) {
            var venc = LocalDate.parse(vencimento);
            var hoje = LocalDate.now();
            // An account due today is not overdue; one due three days ago has vencida true and
            // atraso 3.
            if (venc.isBefore(hoje)) {
                vencida = true;
                atraso = ChronoUnit.DAYS.between(venc, hoje);
            }
        }
        // getLong returns 0 for SQL NULL, so wasNull right after each read is what tells a missing
        // party apart from id 0.
        var cliente = rs.getLong("cliente_id");
        Long clienteOuNulo = rs.wasNull() ? null : cliente;
        var fornecedor = rs.getLong("fornecedor_id");
        Long fornecedorOuNulo = rs.wasNull() ? null : fornecedor;
        return new Conta(
                rs.getLong("id"),
                rs.getString("tipo"),
                clienteOuNulo,
                fornecedorOuNulo,
                rs.getString("descricao"),
                rs.getInt("parcela"),
                rs.getInt("parcelas_total"),
                valor,
                pago,
                valor - pago,
                vencimento,
                quitada,
                cancelada,
                vencida,
                atraso);
    }

    private static String reais(long centavos) {
        // Swaps the decimal point in the plain text from Valores.reais for a comma, as Brazilian
        // amounts are written in the messages.
        return Valores.reais(centavos).toPlainString().replace('.', ',');
    }

    /**
     * Only what podeComprarFiado needs from the clientes row.
     */
    private record ClienteCredito(String nome, long limiteCent, boolean creditoLivre,
                                  boolean bloqueado, boolean ativo) {}
}
