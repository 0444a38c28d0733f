package br.com.norberel.pdv.validade;

import br.com.norberel.pdv.estoque.EstoqueServico;
import br.com.norberel.pdv.lote.Lotes;
import br.com.norberel.pdv.sincronia.Origem;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Baixa de lotes vencidos: manda o lote (todo ou só uma parte) para o lixo,
 * registrando a saída como PERDA no estoque do produto, limitada ao saldo que
 * o estoque tem; ou marca o lote como ausente, sem mexer em quantidade nem em
 * estoque.
 */
@Service
public class BaixaPorVencimento {

    /**
     * @param loteId               o lote baixado
     * @param baixadoMilesimo      quanto saiu do lote
     * @param perdaMilesimo        quanto virou perda no estoque (0 quando o produto não controla estoque ou não há saldo)
     * @param saldoMilesimo        o saldo do produto depois da baixa (0 quando o produto não controla estoque)
     * @param limitouAoSaldo       true se havia menos no estoque do que o baixado: o excedente saiu
     *                             do lote sem mexer no saldo
     * @param movimentoId          o movimento de perda registrado (null quando nada virou perda)
     */
    public record Resultado(long loteId, long baixadoMilesimo, long perdaMilesimo,
                              long saldoMilesimo, boolean limitouAoSaldo, Long movimentoId) {
    }

    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private final JdbcClient jdbc;
    private final Lotes lotes;
    private final EstoqueServico estoque;

    public BaixaPorVencimento(JdbcClient jdbc, Lotes lotes, EstoqueServico estoque) {
        this.jdbc = jdbc;
        this.lotes = lotes;
        this.estoque = estoque;
    }

    /**
     * Dá baixa num lote vencido. {@code quantidadeMilesimo} null = o lote
     * todo; senão o pedaço informado, limitado ao que o lote tem. Cada
     * chamada cria um movimento próprio.
     */
    @Transactional
    public Resultado baixarComoPerda(long loteId, Long quantidadeMilesimo, Long usuarioId) {
        lotes.exigeLoja();
        // Zero or a negative amount is refused. Null means the whole lote.
        if (quantidadeMilesimo != null && quantidadeMilesimo <= 0)
            throw new IllegalArgumentException("Informe quanto vai para o lixo.");

        // Rejects a lote that does not exist or is already closed, so the same lote can never be
        // written off twice.
        Vivo vivo = vivo(loteId);

        // What leaves the lote never exceeds what it holds. With a lote of 3000 and a request for
        // 5000, 3000 leaves.
        long baixado = quantidadeMilesimo == null
                ? vivo.quantidade()
                : Math.min(quantidadeMilesimo, vivo.quantidade());

        // A negative balance counts as zero, so the loss is never negative. A product without
        // stock control always gets 0 here and no movement.
        long saldo = vivo.controlaEstoque() ? Math.max(estoque.saldo(vivo.produtoId()), 0) : 0;
        // Só vira perda o que o estoque ainda tem: o excedente sai do lote
        // sem reduzir o saldo.
        long perda = Math.min(baixado, saldo);

        Long movimentoId = null;
        // A movement is only recorded when some loss is left. Otherwise movimentoId stays null and
        // the COALESCE below keeps the lote's previous perda_movimento_id.
        if (perda > 0) {
            // LocalDate.parse reads the ISO form (yyyy-MM-dd), so the stored validade must be in
            // that form. The description shows it as dd/MM/yyyy.
            estoque.registrarSemMexerEmLote(new EstoqueServico.Movimento(vivo.produtoId(),
                    EstoqueServico.Tipo.PERDA, perda, 0L, "manual", null, null,
                    motivoDeVencimento(),
                    "validade vencida%s · venceu em %s".formatted(
                            vivo.lote() == null ? "" : " · lote " + vivo.lote(),
                            LocalDate.parse(vivo.validade()).format(DIA)),
                    usuarioId));
            // o movimento acabou de ser gravado: é o de perda mais alto desse
            // produto abaixo do piso
            movimentoId = jdbc.sql("""
                            SELECT MAX(id) FROM estoque_movimentos
                             WHERE produto_id = :p AND tipo = 'perda' AND id < :piso
                            """)
                    .param("p", vivo.produtoId())
                    .param("piso", Origem.PRIMEIRO_ID_DA_NUVEM)
                    .query(Long.class).single();
        }

        // O lote zerado fica encerrado como vencido; a baixa parcial o mantém aberto.
        jdbc.sql("""
                        UPDATE produto_lotes
                           SET quantidade_milesimo = quantidade_milesimo - :q,
                               encerrado_em = CASE WHEN quantidade_milesimo - :q <= 0
                                                   THEN datetime('now','localtime') ELSE NULL END,
                               encerrado_motivo = CASE WHEN quantidade_milesimo - :q <= 0
                                                       THEN 'vencido' ELSE NULL END,
                               perda_movimento_id = COALESCE(:m, perda_movimento_id),
                               atualizado_em = datetime('now','localtime')
                         WHERE id = :id
                        """)
                .param("q", baixado).param("m", movimentoId).param("id", loteId).update();
        lotes.anotar(loteId);

        // Read after the movement is written. Unlike the read above, it is not clamped, so a
        // negative balance is returned as is.
        long saldoFinal = vivo.controlaEstoque() ? estoque.saldo(vivo.produtoId()) : 0;
        // With 2000 written off and a balance of 500, the loss is 500 and limitouAoSaldo is true.
        // It is never true for a product without stock control.
        return new Resultado(loteId, baixado, perda, saldoFinal,
                perda < baixado && vivo.controlaEstoque(), movimentoId);
    }

    /**
     * O lote sumiu da estante: sai da pendência SEM tocar na quantidade e
     * SEM mover o estoque.
     */
    @Transactional
    public void marcarAusente(long loteId) {
        // Called only to throw when the lote is missing or already closed. Quantity and stock are
        // left untouched.
        vivo(loteId);
        lotes.encerrar(loteId, "ausente");
    }

    /**
     * Only open lotes count. controla_estoque is true only when the column holds 1.
     */
    private Vivo vivo(long loteId) {
        return jdbc.sql("""
                        SELECT l.produto_id, l.lote, l.validade, l.quantidade_milesimo, p.controla_estoque
                          FROM produto_lotes l
                          JOIN produtos p ON p.id = l.produto_id
                         WHERE l.id = :id AND l.encerrado_em IS NULL
                        """)
                .param("id", loteId)
                .query((rs, n) -> new Vivo(rs.getLong(1), rs.getString(2), rs.getString(3),
                        rs.getLong(4), rs.getInt(5) == 1))
                .optional()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Este lote não existe ou já foi baixado."));
    }

    /** O primeiro motivo de perda ativo da categoria {@code vencimento}. */
    private long motivoDeVencimento() {
        // When several active reasons exist, the lowest id wins. With none, the exception rolls
        // back the whole write-off, because it is only reached when there is a loss.
        return jdbc.sql("""
                        SELECT id FROM motivos_perda
                         WHERE categoria = 'vencimento' AND ativo = 1
                         ORDER BY id LIMIT 1
                        """)
                .query(Long.class).optional()
                .orElseThrow(() -> new IllegalStateException(
                        "Não há motivo de perda por vencimento cadastrado."));
    }

    private record Vivo(long produtoId, String lote, String validade, long quantidade,
                        boolean controlaEstoque) {
    }
}
