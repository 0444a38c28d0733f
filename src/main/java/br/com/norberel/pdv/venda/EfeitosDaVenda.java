package br.com.norberel.pdv.venda;

import br.com.norberel.pdv.financeiro.ContasDaVenda;
import br.com.norberel.pdv.lote.Lotes;
import br.com.norberel.pdv.vasilhame.Vasilhames;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the side effects of closing and cancelling a sale. The sale's accounts must succeed. Lote
 * and casco changes may fail without undoing the sale.
 */
@Service
public class EfeitosDaVenda {

    private static final Logger log = LoggerFactory.getLogger(EfeitosDaVenda.class);

    private final JdbcClient jdbc;
    private final Lotes lotes;
    /* Casco: a venda registra a saída ao fechar e estorna ao cancelar. */
    private final Vasilhames vasilhames;
    private final ContasDaVenda contasDaVenda;

    /* Transação aninhada (savepoint) para os efeitos que não podem derrubar a venda.
       Fica nula quando não há gerenciador de transações. */
    private TransactionTemplate aParte;

    public EfeitosDaVenda(JdbcClient jdbc, Lotes lotes, Vasilhames vasilhames,
                          ContasDaVenda contasDaVenda) {
        this.jdbc = jdbc;
        this.lotes = lotes;
        this.vasilhames = vasilhames;
        this.contasDaVenda = contasDaVenda;
    }

    /* Opcional: sem PlatformTransactionManager, os efeitos rodam direto. */
    @Autowired(required = false)
    void usarSavepoints(PlatformTransactionManager transacoes) {
        // With nested propagation inside a live transaction, a failure rolls back only to the
        // savepoint. The sale's own writes are kept.
        this.aParte = new TransactionTemplate(transacoes);
        this.aParte.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
    }

    /** Um efeito que NÃO PODE derrubar a operação: lote, casco.
        Em transação viva vira SAVEPOINT; sem ela, roda direto. A falha só vai para o log. */
    private void semDerrubar(String oQue, long vendaId, Runnable acao) {
        try {
            // Outside a live transaction the action runs directly, so a failure partway through
            // keeps whatever it had already written.
            if (aParte != null && TransactionSynchronizationManager.isActualTransactionActive()) {
                aParte.executeWithoutResult(s -> acao.run());
            } else {
                acao.run();
            }
        } catch (RuntimeException e) {
            // Only RuntimeException is logged and swallowed. Errors still propagate and abort the
            // caller.
            log.error("Venda {}: {} não foi feito", vendaId, oQue, e);
        }
    }

    /* Confere o fiado do cliente antes de fechar; regra violada vira VendaInvalida. */
    public void antesDeFechar(Long clienteId, List<long[]> formaEValor) {
        try {
            contasDaVenda.conferirAntesDeFechar(clienteId, contasDaVenda.fiado(formaEValor));
        } catch (IllegalArgumentException e) {
            throw new VendaServico.VendaInvalida(e.getMessage());
        }
    }

    /* As contas da venda vêm primeiro e, se falharem, derrubam o fechamento;
       lote e casco rodam em semDerrubar e não derrubam. */
    @Transactional
    public void aoFecharVenda(long vendaId) {
        // Runs outside semDerrubar, so an exception here rolls back the whole @Transactional
        // close.
        contasDaVenda.aoFecharVenda(vendaId);
        semDerrubar("baixar lote e casco", vendaId, () -> {
            /* O cliente da venda, dono do casco. */
            Long clienteId = clienteDa(vendaId);
            /* Venda que já tem movimento de vasilhame não registra a saída de novo. */
            Integer jaProcessada = jdbc.sql(
                            "SELECT COUNT(*) FROM vasilhame_movimentos WHERE venda_id = :v")
                    .param("v", vendaId).query(Integer.class).single();
            // The count is read once before the loop. Either every item registers its casco exit
            // in this call, or none does.
            for (var item : itensDe(vendaId)) {
                // Lote deduction has no count guard and runs on every call for every item.
                lotes.baixar(item.produtoId(), item.quantidadeMilesimo());
                /* Casco em unidades inteiras. */
                if (jaProcessada == 0) {
                    // Integer division truncates, e.g. 1500 thousandths gives 1 casco and 999
                    // gives 0. clienteId may be null here.
                    vasilhames.registrarSaida(clienteId, item.produtoId(),
                            item.quantidadeMilesimo() / 1000, vendaId, null);
                }
            }
        });
    }

    /* Estorna as contas da venda e devolve lote e casco.
       Retorna o valor a devolver informado pelas contas. */
    @Transactional
    public long aoCancelarVenda(long vendaId, String motivo) {
        // An exception from the accounts propagates and aborts the cancellation before lote and
        // casco are touched.
        long aDevolver = contasDaVenda.aoCancelarVenda(vendaId, motivo);

        semDerrubar("devolver lote e casco", vendaId, () -> {
            Long clienteId = clienteDa(vendaId);
            /* O lote é estornado com a data da venda. */
            String dataHoraDaVenda = jdbc.sql(
                    "SELECT data_hora FROM vendas WHERE id = :v")
                    .param("v", vendaId).query(String.class)
                    .optional().orElse(null);
            /* Casco que já voltou não é estornado de novo. */
            Integer jaDesfeita = jdbc.sql(
                            "SELECT COUNT(*) FROM vasilhame_movimentos"
                                    + " WHERE venda_id = :v AND sentido = 'voltou'")
                    .param("v", vendaId).query(Integer.class).single();
            for (var item : itensDe(vendaId)) {
                // dataHoraDaVenda is null when the sale row is not found.
                lotes.estornar(item.produtoId(), item.quantidadeMilesimo(), dataHoraDaVenda);

                // Only 'voltou' movements block the reversal. Sales without a client never reverse
                // casco.
                if (jaDesfeita == 0 && clienteId != null) {
                    vasilhames.estornarSaida(clienteId, item.produtoId(),
                            item.quantidadeMilesimo() / 1000, vendaId);
                }
            }
        });
        // Returned even when the lote or casco reversal failed and was only logged.
        return aDevolver;
    }

    /**
     * Null when the sale row is missing or cliente_id is SQL NULL. wasNull is needed because
     * getLong returns 0 for NULL.
     */
    private Long clienteDa(long vendaId) {
        return jdbc.sql("SELECT cliente_id FROM vendas WHERE id = :v")
                .param("v", vendaId)
                .query((rs, n) -> { var c = rs.getLong("cliente_id");
                    return rs.wasNull() ? null : c; })
                .optional().orElse(null);
    }

    /**
     * Cancelled items and items without a produto_id are left out, so they never move lote or
     * casco.
     */
    private List<ItemVendido> itensDe(long vendaId) {
        return jdbc.sql("""
                select produto_id, quantidade_milesimo
                  from venda_itens
                 where venda_id = :v and cancelado = 0 and produto_id is not null
                """).param("v", vendaId)
                .query((rs, n) -> new ItemVendido(rs.getLong("produto_id"),
                        rs.getLong("quantidade_milesimo")))
                .list();
    }

    /**
     * Quantity is in thousandths: 1000 is one unit.
     */
    private record ItemVendido(long produtoId, long quantidadeMilesimo) {
    }
}
