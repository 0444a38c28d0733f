/*
 * Reads finished sales for the sales search: listar builds one SQL summary list with optional
 * filters, and detalhe loads the non-cancelled items and the payments of a single sale in two
 * separate queries. Each optional filter is added to the SQL text and then bound as a parameter
 * under the same condition, so the two blocks must change together; a placeholder left unbound
 * makes the query fail.
 */
package br.com.norberel.pdv.relatorio;

import java.util.List;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Vendas com os itens e os pagamentos, para a busca de vendas.
 */
@Service
public class VendasDetalhadas {

    private final JdbcClient jdbc;

    /**
     * numero is null when the column is NULL, and formas holds the distinct payment form names
     * joined by GROUP_CONCAT, or '-' when the sale has no payment.
     */
    public record NaLista(long vendaId, Long numero, String quando, String status, long totalCent, long descontoCent, int itens, String operador, String formas) {}
    public record Item(int sequencia, String descricao, String unidade, long quantidadeMilesimo, long precoUnitarioCent, long descontoCent, long totalCent) {}
    public record Pagamento(String forma, long valorCent, long trocoCent, String bandeira, int parcelas) {}
    public record Detalhe(long vendaId, List<Item> itens, List<Pagamento> pagamentos) {}

    public VendasDetalhadas(JdbcClient jdbc) { this.jdbc = jdbc; }

    /**
     * Vendas do período, mais nova primeiro. As abertas ficam de fora.
     *
     * @param usuarioId quem estava no caixa (null = todos)
     * @param formaId   só vendas que receberam por essa forma (null = todas)
     */
    public List<NaLista> listar(String de, String ate, Long usuarioId, Long formaId, int limite) {
        // Delegates with the product, hour and status filters set to null, so only the period,
        // operator and form filters apply.
        return listar(de, ate, usuarioId, formaId, null, null, null, limite);
    }

    /**
     * Mesma consulta, com os filtros operacionais: produto vendido, hora cheia do dia e estado. Para
     * hora, olha o relógio da venda (data_hora é texto em hora local).
     */
    public List<NaLista> listar(String de, String ate, Long usuarioId, Long formaId,
                                Long produtoId, Integer hora, String status, int limite) {
        // The LEFT JOIN keeps sales without a user, which get '-' as operador; itens counts only
        // non-cancelled lines; date() on both bounds makes ate include its whole day.
        StringBuilder sql = new StringBuilder("""
            SELECT v.id, v.numero, v.data_hora, v.status, v.total_cent, v.desconto_cent,
                   (SELECT COUNT(*) FROM venda_itens i
                     WHERE i.venda_id = v.id AND i.cancelado = 0) AS itens,
                   COALESCE(u.nome, '-') AS operador,
                   COALESCE((SELECT GROUP_CONCAT(DISTINCT f.nome)
                               FROM venda_pagamentos p
                               JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
                              WHERE p.venda_id = v.id), '-') AS formas
              FROM vendas v
              LEFT JOIN usuarios u ON u.id = v.usuario_id
             WHERE v.status <> 'aberta'
               AND date(v.data_hora) BETWEEN date(:de) AND date(:ate)
            """);
        if (usuarioId != null) sql.append(" AND v.usuario_id = :usuario");
        if (formaId != null) {
            // EXISTS instead of a JOIN, so a sale paid twice with the same form still appears
            // once.
            sql.append(" AND EXISTS (SELECT 1 FROM venda_pagamentos p WHERE p.venda_id = v.id AND p.forma_pagamento_id = :forma)");
        }
        if (produtoId != null) {
            sql.append(" AND EXISTS (SELECT 1 FROM venda_itens i WHERE i.venda_id = v.id AND i.produto_id = :produto AND i.cancelado = 0)");
        }
        // Characters 12 and 13 of "AAAA-MM-DDTHH:MM:SS" are HH, with either T or a space as the
        // separator, so 14:05 matches hora 14.
        if (hora != null) sql.append(" AND CAST(substr(v.data_hora, 12, 2) AS INTEGER) = :hora");
        // A blank status counts as no filter, the same rule used when binding below.
        if (status != null && !status.isBlank()) {
            sql.append(" AND v.status = :status");
        }
        // id DESC breaks ties between sales with the same data_hora, keeping the order stable.
        sql.append(" ORDER BY v.data_hora DESC, v.id DESC LIMIT :limite");
        var consulta = jdbc.sql(sql.toString())
                .param("de", de).param("ate", ate)
                .param("limite", Math.clamp(limite, 1, 2000));
        if (usuarioId != null) consulta = consulta.param("usuario", usuarioId);
        if (formaId != null) consulta = consulta.param("forma", formaId);
        if (produtoId != null) consulta = consulta.param("produto", produtoId);
        if (hora != null) consulta = consulta.param("hora", hora);
        if (status != null && !status.isBlank()) consulta = consulta.param("status", status);
        return consulta.query((rs, n) -> {
            long numero = rs.getLong("numero");
            // wasNull vale para a última coluna lida: conferir antes de ler o id.
            boolean semNumero = rs.wasNull();
            return new NaLista(rs.getLong("id"), semNumero ? null : numero,
                    rs.getString("data_hora"), rs.getString("status"),
                    rs.getLong("total_cent"), rs.getLong("desconto_cent"),
                    rs.getInt("itens"), rs.getString("operador"), rs.getString("formas"));
        }).list();
    }

    /**
     * An unknown vendaId does not raise an error and yields a Detalhe with both lists empty.
     */
    public Detalhe detalhe(long vendaId) {
        List<Item> itens = jdbc.sql("""
            SELECT sequencia, descricao, unidade, quantidade_milesimo,
                   preco_unitario_cent, desconto_cent, total_cent
              FROM venda_itens
             WHERE venda_id = :v AND cancelado = 0
             ORDER BY sequencia
            """)
                .param("v", vendaId)
                .query((rs, n) -> new Item(rs.getInt("sequencia"), rs.getString("descricao"),
                        rs.getString("unidade"), rs.getLong("quantidade_milesimo"),
                        rs.getLong("preco_unitario_cent"), rs.getLong("desconto_cent"),
                        rs.getLong("total_cent")))
                .list();
        // Payments come in insertion order; a parcelas value of 0 or NULL, which getInt reads as
        // 0, is reported as 1.
        List<Pagamento> pagamentos = jdbc.sql("""
            SELECT f.nome, p.valor_cent, p.troco_cent, p.bandeira, p.parcelas
              FROM venda_pagamentos p
              JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
             WHERE p.venda_id = :v ORDER BY p.id
            """)
                .param("v", vendaId)
                .query((rs, n) -> new Pagamento(rs.getString("nome"), rs.getLong("valor_cent"),
                        rs.getLong("troco_cent"), rs.getString("bandeira"),
                        Math.max(1, rs.getInt("parcelas"))))
                .list();
        return new Detalhe(vendaId, itens, pagamentos);
    }
}
