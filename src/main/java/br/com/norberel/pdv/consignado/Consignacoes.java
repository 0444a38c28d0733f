/*
 * Tracks goods a supplier leaves on consignment, from delivery to settlement, in the consignacoes
 * and consignacao_itens tables. Registration writes a header, one line per delivered item and a
 * stock entry at that item's cost. Settlement reads the lines back, spreads the returned
 * quantities over them, takes the returns out of stock, prices the rest as sold, and opens one
 * payable account when that total is above zero. Cancelling is a settlement that returns every
 * line in full. Quantities are in thousandths of a unit and money in cents, and the class keeps no
 * mutable state of its own.
 */
package br.com.norberel.pdv.consignado;

import br.com.norberel.pdv.estoque.EstoqueServico;
import br.com.norberel.pdv.financeiro.Contas;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mercadoria consignada: a loja recebe o produto de um fornecedor e só paga o que vender.
 *
 * <p>Fluxo:</p>
 * <ol>
 *   <li>{@link #registrar} — o fornecedor entregou: o estoque entra e o custo fica registrado.</li>
 *   <li>{@link #acertar} / {@link #cancelar} — devolve o que sobrou, tira do estoque e abre
 *       UMA conta a pagar por consignação, no valor do que foi vendido.</li>
 * </ol>
 *
 * <p>O custo da devolução sai do {@code consignacao_itens}, nunca do produto.</p>
 */
@Service
public class Consignacoes {

    private static final Logger log = LoggerFactory.getLogger(Consignacoes.class);

    /** {@code custoUnitarioCent} é o custo pelo qual o acerto calcula o que a loja paga. */
    public record ItemEntregue(long produtoId, long quantidadeMilesimo, long custoUnitarioCent) {}

    /** Quantidade devolvida ao fornecedor no acerto. */
    public record ItemDevolvido(long produtoId, long quantidadeMilesimo) {}

    /**
     * One header row as the read queries build it; itens counts the lines and valorEmRiscoCent is
     * the cost of what has not been returned yet.
     */
    public record Consignacao(long id, long fornecedorId, String fornecedor, String documento,
                              String entregueEm, String acertadoEm, String status,
                              Long contaId, int itens, long valorEmRiscoCent) {}

    /**
     * One consignment line; the same product can appear on several lines, each with its own
     * delivered quantity and cost.
     */
    public record ItemDaConsignacao(long produtoId, String descricao, String unidade,
                                    long entregueMilesimo, long devolvidoMilesimo,
                                    long custoUnitarioCent) {}

    /**
     * Result of a settlement: contaId is null when nothing was sold, vendidoCent is the amount
     * owed and devolvidoMilesimo is the total quantity returned.
     */
    public record Acerto(long consignacaoId, Long contaId, long vendidoCent,
                         long devolvidoMilesimo, String mensagem) {}

    private final JdbcClient jdbc;
    private final EstoqueServico estoque;
    private final Contas contas;

    public Consignacoes(JdbcClient jdbc, EstoqueServico estoque, Contas contas) {
        this.jdbc = jdbc;
        this.estoque = estoque;
        this.contas = contas;
    }

    /** A mercadoria acabou de chegar. Estoque entra, custo fica registrado. */
    @Transactional
    public long registrar(long fornecedorId, String documento, List<ItemEntregue> itens,
                          String observacao, Long usuarioId) {
        // Rejecting an empty list before any insert keeps a header from being written with no
        // lines.
        if (itens == null || itens.isEmpty()) {
            throw new IllegalArgumentException("A consignação precisa de pelo menos um item.");
        }
        GeneratedKeyHolder chave = new GeneratedKeyHolder();
        jdbc.sql("""
                INSERT INTO consignacoes (fornecedor_id, documento, observacao, usuario_id)
                VALUES (:f, :doc, :obs, :u)
                """)
                .param("f", fornecedorId).param("doc", documento)
                .param("obs", observacao).param("u", usuarioId)
                .update(chave);
        // The generated key of the header becomes the consignacao_id of every line and the
        // reference of every stock movement below.
        long id = chave.getKey().longValue();

        // A bad item throws after earlier inserts ran; the surrounding transaction is what undoes
        // the header and those earlier lines.
        for (ItemEntregue item : itens) {
            if (item.quantidadeMilesimo() <= 0) {
                throw new IllegalArgumentException("Quantidade entregue precisa ser maior que zero.");
            }
            if (item.custoUnitarioCent() <= 0) {
                // o acerto multiplica este custo pelo que foi vendido
                throw new IllegalArgumentException("Custo unitário precisa ser maior que zero: é por"
                        + " ele que o acerto calcula o que a loja paga ao fornecedor.");
            }
            // The insert leaves devolvido_milesimo to the table, and acertar later looks for lines
            // where it is still 0.
            jdbc.sql("""
                    INSERT INTO consignacao_itens (consignacao_id, produto_id,
                                                   entregue_milesimo, custo_unitario_cent)
                    VALUES (:c, :p, :q, :custo)
                    """)
                    .param("c", id).param("p", item.produtoId())
                    .param("q", item.quantidadeMilesimo()).param("custo", item.custoUnitarioCent())
                    .update();

            // Stock enters at the consignment cost, tagged with the consignment id so the movement
            // can be traced back to it.
            estoque.registrar(new EstoqueServico.Movimento(
                    item.produtoId(), EstoqueServico.Tipo.ENTRADA_MANUAL,
                    item.quantidadeMilesimo(), item.custoUnitarioCent(),
                    "consignacao", id, null, null,
                    "Consignação " + id + " — mercadoria do fornecedor", usuarioId));
        }
        log.info("Consignação {} aberta com {} item(ns)", id, itens.size());
        return id;
    }

    /**
     * Acerto da consignação. O devolvido sai do estoque; o que foi vendido vira conta a
     * pagar — <strong>uma única</strong>, de referência {@code consignacao}.
     */
    @Transactional
    public Acerto acertar(long consignacaoId, List<ItemDevolvido> devolvidos,
                          String vencimento, Long usuarioId) {
        // The header is read first so an unknown id fails with a clear message before anything is
        // changed.
        Cabecalho cabecalho = jdbc.sql("SELECT status, fornecedor_id, documento"
                        + " FROM consignacoes WHERE id = :id")
                .param("id", consignacaoId)
                .query((rs, n) -> new Cabecalho(rs.getString("status"),
                        rs.getLong("fornecedor_id"), rs.getString("documento")))
                .optional()
                .orElseThrow(() -> new IllegalArgumentException("Consignação " + consignacaoId
                        + " não existe."));
        // Only an open consignment can be settled, so a second acertar or cancelar on the same id
        // throws here.
        if (!"aberta".equals(cabecalho.status())) {
            throw new IllegalArgumentException("Esta consignação já foi " + cabecalho.status() + ".");
        }

        // Several returns of one product are added together; a null list counts as returning
        // nothing.
        Map<Long, Long> volta = new HashMap<>();
        for (ItemDevolvido d : devolvidos == null ? List.<ItemDevolvido>of() : devolvidos) {
            volta.merge(d.produtoId(), d.quantidadeMilesimo(), Long::sum);
        }

        List<ItemDaConsignacao> itens = itens(consignacaoId);
        // What was delivered of each product, spread over its lines; the return is split among them.
        Map<Long, Long> entregueDepois = new HashMap<>();
        // For each product this starts as the total delivered over all its lines; the loop below
        // subtracts each line in turn, leaving what later lines of that product still hold.
        for (ItemDaConsignacao item : itens) {
            entregueDepois.merge(item.produtoId(), item.entregueMilesimo(), Long::sum);
        }
        // Both totals add up across every line, including lines with nothing returned, since those
        // count as fully sold.
        long totalCent = 0;
        long totalDevolvido = 0;
        for (ItemDaConsignacao item : itens) {
            // What is still left to return of this product after earlier lines took their share.
            long restante = volta.getOrDefault(item.produtoId(), 0L);
            long depois = entregueDepois.merge(item.produtoId(), -item.entregueMilesimo(), Long::sum);
            // Every line but the last of a product takes at most its own delivery; the last takes
            // the whole remainder. Example: lines of 5000 and 3000 with 6000 returned give 5000
            // then 1000; with 9000 returned the last line gets 4000 and the check below throws.
            long devolvido = depois > 0 ? Math.min(restante, item.entregueMilesimo()) : restante;
            volta.put(item.produtoId(), restante - devolvido);
            // A negative return reaches here through Math.min on the first line, so it is rejected
            // before any update of that line.
            if (devolvido < 0) {
                throw new IllegalArgumentException("Quantidade devolvida não pode ser negativa.");
            }
            if (devolvido > item.entregueMilesimo()) {
                throw new IllegalArgumentException("Está devolvendo mais do que foi entregue de \""
                        + item.descricao() + "\".");
            }
            if (devolvido > 0) {
                // The line is located by its values and by devolvido_milesimo = 0, taking one row;
                // after it is marked, an identical second line of the same product is the one the
                // next update finds.
                jdbc.sql("""
                        UPDATE consignacao_itens SET devolvido_milesimo = :q
                        WHERE rowid = (SELECT rowid FROM consignacao_itens
                                        WHERE consignacao_id = :c AND produto_id = :p
                                          AND entregue_milesimo = :e
                                          AND custo_unitario_cent = :custo
                                          AND devolvido_milesimo = 0
                                        LIMIT 1)
                        """)
                        .param("q", devolvido).param("c", consignacaoId)
                        .param("e", item.entregueMilesimo())
                        .param("custo", item.custoUnitarioCent())
                        .param("p", item.produtoId()).update();

                // sai do estoque pelo custo registrado na consignação
                estoque.registrar(new EstoqueServico.Movimento(
                        item.produtoId(), EstoqueServico.Tipo.AJUSTE, -devolvido,
                        item.custoUnitarioCent(), "consignacao", consignacaoId, null, null,
                        "Devolvido ao fornecedor no acerto da consignação " + consignacaoId,
                        usuarioId));
                totalDevolvido += devolvido;
            }
            // Whatever was not returned is treated as sold and charged at the line's own cost.
            long vendido = item.entregueMilesimo() - devolvido;
            // Thousandths become units before multiplying, then the product is rounded to cents.
            // Example: 2500 sold at 1250 cents is 2.5 × 1250 = 3125 cents.
            totalCent += Math.round((vendido / 1000.0) * item.custoUnitarioCent());
        }

        Long contaId = null;
        // When nothing was sold no account is opened and contaId stays null in both the header and
        // the result.
        if (totalCent > 0) {
            // uma conta a pagar ao fornecedor, no valor apurado
            Contas.Conta conta = contas.abrir(new Contas.Nova(
                    "pagar", null, cabecalho.fornecedorId(),
                    "consignacao", null, null,
                    "Acerto da consignação " + consignacaoId, cabecalho.documento(),
                    1, 1, totalCent, vencimento, usuarioId));
            contaId = conta.id();
        }

        // The header is closed in the same transaction as the stock movements and the account, so
        // a failure anywhere leaves the consignment open.
        jdbc.sql("""
                UPDATE consignacoes SET status = 'acertada',
                       acertado_em = datetime('now','localtime'), conta_id = :conta
                 WHERE id = :id
                """)
                .param("conta", contaId).param("id", consignacaoId).update();

        log.info("Consignação {} acertada: R$ {} a pagar", consignacaoId, totalCent / 100.0);
        // totalCent / 100.0 above only formats the log; the result carries the exact cents.
        return new Acerto(consignacaoId, contaId, totalCent, totalDevolvido,
                totalCent > 0
                        ? "Acerto fechado: conta a pagar aberta no financeiro."
                        : "Acerto fechado. Não vendeu nada — nenhuma conta foi aberta.");
    }

    /** Devolve TUDO e encerra sem conta. */
    @Transactional
    public Acerto cancelar(long consignacaoId, Long usuarioId) {
        // Each line's full delivery is returned, so acertar finds nothing sold and opens no
        // account, which is why the due date can be null.
        List<ItemDaConsignacao> itens = itens(consignacaoId);
        // Status checks and stock movements all come from acertar; an unknown id gives no lines
        // here and then fails in acertar's header lookup.
        return acertar(consignacaoId,
                itens.stream()
                        .map(i -> new ItemDevolvido(i.produtoId(), i.entregueMilesimo()))
                        .toList(),
                null, usuarioId);
    }

    // ------------------------------------------------------------- consultas

    /** Consignações em aberto, com o valor ainda em risco. */
    public List<Consignacao> abertas() {
        // The supplier name falls back from nome_fantasia to razao_social, and the LEFT JOIN keeps
        // a consignment whose supplier row is missing. Risk is the quantity not yet returned times
        // unit cost, scaled from thousandths, and COALESCE turns a consignment with no lines into
        // 0.
        return jdbc.sql("""
                SELECT g.id, g.fornecedor_id, COALESCE(f.nome_fantasia, f.razao_social) AS fornecedor, g.documento, g.entregue_em,
                       g.acertado_em, g.status, g.conta_id,
                       (SELECT COUNT(*) FROM consignacao_itens i WHERE i.consignacao_id = g.id)
                            AS itens,
                       COALESCE((SELECT SUM((i.entregue_milesimo - i.devolvido_milesimo)
                                            * i.custo_unitario_cent / 1000)
                                   FROM consignacao_itens i WHERE i.consignacao_id = g.id), 0)
                            AS risco
                  FROM consignacoes g
                  LEFT JOIN fornecedores f ON f.id = g.fornecedor_id
                 WHERE g.status = 'aberta'
                 ORDER BY g.entregue_em DESC
                """)
                .query(COMO_CONSIGNACAO).list();
    }

    /**
     * Same columns as abertas, with every status, newest delivery first, cut to limite rows.
     */
    public List<Consignacao> todas(int limite) {
        return jdbc.sql("""
                SELECT g.id, g.fornecedor_id, COALESCE(f.nome_fantasia, f.razao_social) AS fornecedor, g.documento, g.entregue_em,
                       g.acertado_em, g.status, g.conta_id,
                       (SELECT COUNT(*) FROM consignacao_itens i WHERE i.consignacao_id = g.id)
                            AS itens,
                       COALESCE((SELECT SUM((i.entregue_milesimo - i.devolvido_milesimo)
                                            * i.custo_unitario_cent / 1000)
                                   FROM consignacao_itens i WHERE i.consignacao_id = g.id), 0)
                            AS risco
                  FROM consignacoes g
                  LEFT JOIN fornecedores f ON f.id = g.fornecedor_id
                 ORDER BY g.entregue_em DESC
                 LIMIT :lim
                """)
                .param("lim", limite).query(COMO_CONSIGNACAO).list();
    }

    /**
     * Same columns as abertas for one id; empty when it does not exist.
     */
    public Optional<Consignacao> porId(long id) {
        return jdbc.sql("""
                SELECT g.id, g.fornecedor_id, COALESCE(f.nome_fantasia, f.razao_social) AS fornecedor, g.documento, g.entregue_em,
                       g.acertado_em, g.status, g.conta_id,
                       (SELECT COUNT(*) FROM consignacao_itens i WHERE i.consignacao_id = g.id)
                            AS itens,
                       COALESCE((SELECT SUM((i.entregue_milesimo - i.devolvido_milesimo)
                                            * i.custo_unitario_cent / 1000)
                                   FROM consignacao_itens i WHERE i.consignacao_id = g.id), 0)
                            AS risco
                  FROM consignacoes g
                  LEFT JOIN fornecedores f ON f.id = g.fornecedor_id
                 WHERE g.id = :id
                """)
                .param("id", id).query(COMO_CONSIGNACAO).optional();
    }

    /**
     * Lines come ordered by product description, and acertar walks them in this order, so it
     * decides which line of a repeated product absorbs a return.
     */
    public List<ItemDaConsignacao> itens(long consignacaoId) {
        return jdbc.sql("""
                SELECT i.produto_id, p.descricao, p.unidade_venda, i.entregue_milesimo,
                       i.devolvido_milesimo, i.custo_unitario_cent
                  FROM consignacao_itens i
                  JOIN produtos p ON p.id = i.produto_id
                 WHERE i.consignacao_id = :id
                 ORDER BY p.descricao
                """)
                .param("id", consignacaoId)
                .query((rs, n) -> new ItemDaConsignacao(
                        rs.getLong("produto_id"), rs.getString("descricao"),
                        rs.getString("unidade_venda"), rs.getLong("entregue_milesimo"),
                        rs.getLong("devolvido_milesimo"), rs.getLong("custo_unitario_cent")))
                .list();
    }

    /**
     * Shared by the three header queries, which must all return the column names read here.
     */
    private static final RowMapper<Consignacao> COMO_CONSIGNACAO = (rs, n) -> new Consignacao(
            rs.getLong("id"), rs.getLong("fornecedor_id"),
            rs.getString("fornecedor"), rs.getString("documento"),
            rs.getString("entregue_em"), rs.getString("acertado_em"),
            rs.getString("status"), contaOuNulo(rs),
            rs.getInt("itens"), rs.getLong("risco"));

    /**
     * getLong yields 0 for a SQL NULL, so wasNull is what tells a missing account apart from an id
     * of 0.
     */
    private static Long contaOuNulo(ResultSet rs) throws SQLException {
        long id = rs.getLong("conta_id");
        return rs.wasNull() ? null : id;
    }

    /**
     * Just the header fields acertar needs: the status to check, and the supplier and document
     * used for the payable account.
     */
    private record Cabecalho(String status, long fornecedorId, String documento) {}
}
