/*
 * Builds read-only store reports straight from SQL through JdbcClient. Amounts are stored as cents
 * and quantities as thousandths, and Valores.reais and Valores.unidades convert them. Only sales
 * with status 'fechada' count. The reports that take dates share one optional window: datas turns
 * blank bounds into null, and periodo compares a column's date prefix against those bounds. In
 * produto, two queries share one parameter map: one for the per-day rows, then one for the summary
 * row that embeds them.
 */
package br.com.norberel.pdv.relatorio;

import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Análises da loja: vendas por hora e por dia da semana, sessões de
 * caixa, retrato do estoque e ficha de um produto.
 */
@Service
public class AnaliseDaLoja {

    /** Vendas fechadas agrupadas pela hora do dia. */
    public record PorHora(int hora, int cupons, BigDecimal total) {}

    /** {@code dia} usa a convenção SQLite: 0 = domingo … 6 = sábado. */
    public record PorDiaDaSemana(int dia, int cupons, BigDecimal total) {}

    /**
     * esperado is computed in Java. contado and diferenca stay null when the session has no
     * informed amount or stored difference, so zero and "not counted" stay distinct.
     */
    public record SessaoDeCaixa(long id, String caixa, String abertoEm, String fechadoEm,
                                String status, String operador, BigDecimal abertura, int vendas,
                                BigDecimal totalVendas, BigDecimal vendasDinheiro, BigDecimal sangrias,
                                BigDecimal suprimentos, BigDecimal esperado, BigDecimal contado,
                                BigDecimal diferenca) {}

    /**
     * Counts cover active products only. valorCusto leaves out stock whose cost fails the trust
     * test used for custoConfiavel.
     */
    public record RetratoDoEstoque(int produtosAtivos, int comSaldo, int negativos, int zerados,
                                   BigDecimal valorCusto, BigDecimal valorVenda, int semVenda30d,
                                   BigDecimal perdas30d, int custoARevisar) {}

    /**
     * dia is the yyyy-mm-dd prefix of the sale timestamp, so rows sort chronologically as text.
     */
    public record DiaDoProduto(String dia, BigDecimal quantidade, BigDecimal total) {}

    /**
     * margem is null whenever custoConfiavel is false. porDia comes from a separate query using
     * the same filters.
     */
    public record FichaDoProduto(long id, String descricao, String unidade, BigDecimal preco,
                                 BigDecimal custo, boolean custoConfiavel, BigDecimal saldo,
                                 BigDecimal quantidade, BigDecimal total, int cupons,
                                 BigDecimal margem, List<DiaDoProduto> porDia) {}

    private final JdbcClient jdbc;

    public AnaliseDaLoja(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * The hour is read from characters 12–13 of data_hora, so it relies on a "yyyy-MM-dd HH..."
     * text layout; for "…T14:05", substr gives "14". Hours without closed sales produce no row.
     */
    public List<PorHora> porHora(String desde, String ate) {
        // The periodo fragment is glued directly after AND. It works because the fragment opens
        // with a parenthesis, and the next text block starts on a fresh line.
        return jdbc.sql("""
                SELECT CAST(substr(data_hora, 12, 2) AS INTEGER) AS h, COUNT(*), SUM(total_cent)
                  FROM vendas
                 WHERE status = 'fechada' AND""" + periodo("data_hora") + """
                 GROUP BY h ORDER BY h
                """)
                .params(datas(desde, ate))
                .query((rs, n) -> new PorHora(rs.getInt(1), rs.getInt(2), Valores.reais(rs.getLong(3))))
                .list();
    }

    public List<PorDiaDaSemana> porDiaDaSemana(String desde, String ate) {
        // strftime('%w') on the date part yields 0 (Sunday) to 6. Weekdays with no closed sales
        // are missing from the list, not zero.
        return jdbc.sql("""
                SELECT CAST(strftime('%w', substr(data_hora, 1, 10)) AS INTEGER) AS d,
                       COUNT(*), SUM(total_cent)
                  FROM vendas
                 WHERE status = 'fechada' AND""" + periodo("data_hora") + """
                 GROUP BY d ORDER BY d
                """)
                .params(datas(desde, ate))
                .query((rs, n) -> new PorDiaDaSemana(rs.getInt(1), rs.getInt(2), Valores.reais(rs.getLong(3))))
                .list();
    }

    /**
     * Uma linha por sessão de caixa, no máximo 200. "Esperado" é o que
     * deveria estar na gaveta: abertura + dinheiro + suprimento − sangria.
     *
     * <p>O dinheiro soma as vendas e as baixas de conta em dinheiro e
     * desconta o que saiu pela gaveta numa devolução da mesma sessão.
     */
    public List<SessaoDeCaixa> caixas(String desde, String ate) {
        // A session passes the window if it closed on or after desde and opened on or before ate.
        // A still-open session has no fechado_em and is compared as '9999', so it always passes
        // the desde test. Newest sessions come first, and anything past 200 is dropped. Column 10
        // is cash in minus cash out. It adds cash payments of closed sales and non-reversed cash
        // account settlements. It subtracts refunds that left the drawer: saiu_da_gaveta_cent when
        // set, otherwise the whole valor_cent when the refund was in cash.
        return jdbc.sql("""
                SELECT s.id, c.nome, s.aberto_em, s.fechado_em, s.status,
                       COALESCE(u.nome, '-'), s.valor_abertura_cent,
                       (SELECT COUNT(*) FROM vendas v WHERE v.sessao_id = s.id AND v.status = 'fechada'),
                       (SELECT COALESCE(SUM(v.total_cent), 0) FROM vendas v
                         WHERE v.sessao_id = s.id AND v.status = 'fechada'),
                       (SELECT COALESCE(SUM(p.valor_cent), 0)
                          FROM venda_pagamentos p JOIN vendas v ON v.id = p.venda_id
                          JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
                         WHERE v.sessao_id = s.id AND v.status = 'fechada' AND f.tipo = 'dinheiro')
                       + (SELECT COALESCE(SUM(b.valor_cent), 0)
                            FROM conta_baixas b
                            JOIN formas_pagamento f ON f.id = b.forma_pagamento_id
                           WHERE b.sessao_id = s.id AND b.estornada_em IS NULL
                             AND f.tipo = 'dinheiro')
                       - (SELECT COALESCE(SUM(COALESCE(d.saiu_da_gaveta_cent,
                              CASE WHEN d.forma_reembolso = 'dinheiro' THEN d.valor_cent ELSE 0 END)), 0)
                            FROM devolucoes d WHERE d.sessao_id = s.id),
                       (SELECT COALESCE(SUM(valor_cent), 0) FROM caixa_movimentos
                         WHERE sessao_id = s.id AND tipo = 'sangria'),
                       (SELECT COALESCE(SUM(valor_cent), 0) FROM caixa_movimentos
                         WHERE sessao_id = s.id AND tipo = 'suprimento'),
                       s.valor_informado_cent, s.diferenca_cent
                  FROM caixa_sessoes s
                  JOIN caixas c ON c.id = s.caixa_id
                  LEFT JOIN usuarios u ON u.id = s.usuario_abertura_id
                 WHERE (:desde IS NULL OR COALESCE(substr(s.fechado_em, 1, 10), '9999') >= :desde)
                   AND (:ate IS NULL OR substr(s.aberto_em, 1, 10) <= :ate)
                 ORDER BY s.aberto_em DESC
                 LIMIT 200
                """)
                .params(datas(desde, ate))
                .query((rs, n) -> {
                    // Column positions follow the SELECT list: 7 opening, 10 net cash, 11
                    // withdrawals, 12 top-ups, 13 informed, 14 difference.
                    long abertura = rs.getLong(7);
                    long dinheiro = rs.getLong(10);
                    long sangrias = rs.getLong(11);
                    long suprimentos = rs.getLong(12);
                    long informado = rs.getLong(13);
                    // wasNull reports only the last column read, so it must come right after
                    // getLong(13). getLong returns 0 for NULL, which is indistinguishable from a
                    // real zero without this check.
                    boolean contou = !rs.wasNull();
                    long diferenca = rs.getLong(14);
                    boolean temDiferenca = !rs.wasNull();
                    // Expected drawer example: opening 10000, cash 55000, top-ups 5000,
                    // withdrawals 20000 gives 10000 + 55000 + 5000 − 20000 = 50000 cents, i.e.
                    // 500.00.
                    return new SessaoDeCaixa(rs.getLong(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getString(6),
                            Valores.reais(abertura), rs.getInt(8), Valores.reais(rs.getLong(9)),
                            Valores.reais(dinheiro), Valores.reais(sangrias),
                            Valores.reais(suprimentos),
                            Valores.reais(abertura + dinheiro + suprimentos - sangrias),
                            contou ? Valores.reais(informado) : null,
                            temDiferenca ? Valores.reais(diferenca) : null);
                })
                .list();
    }

    /**
     * O estoque visto pelo dono: o que tem em custo e em venda, e o que
     * sinaliza problema — saldo negativo, sem venda em 30 dias, perdas e
     * custo a revisar.
     */
    public RetratoDoEstoque estoque() {
        // The LEFT JOIN counts products without a balance row as zero stock. Value sums use
        // integer division per product before summing: 1500 thousandths × 399 cents / 1000 = 598
        // cents. The trust rule is cost > 0 and cost ≤ 2 × price; custoARevisar counts priced
        // products failing it. semVenda30d and the losses use local time for the last 30 days. The
        // losses subquery is not limited to active products. With no active products, the SUMs are
        // NULL and getInt turns them into 0.
        return jdbc.sql("""
                SELECT COUNT(*),
                       SUM(CASE WHEN COALESCE(e.quantidade_milesimo, 0) > 0 THEN 1 ELSE 0 END),
                       SUM(CASE WHEN COALESCE(e.quantidade_milesimo, 0) < 0 THEN 1 ELSE 0 END),
                       SUM(CASE WHEN COALESCE(e.quantidade_milesimo, 0) = 0 THEN 1 ELSE 0 END),
                       COALESCE(SUM(CASE WHEN e.quantidade_milesimo > 0
                                          AND p.preco_custo_cent > 0
                                          AND p.preco_custo_cent <= 2 * p.preco_venda_cent
                                         THEN e.quantidade_milesimo * p.preco_custo_cent / 1000 END), 0),
                       COALESCE(SUM(CASE WHEN e.quantidade_milesimo > 0
                                         THEN e.quantidade_milesimo * p.preco_venda_cent / 1000 END), 0),
                       SUM(CASE WHEN NOT EXISTS (
                                  SELECT 1 FROM venda_itens i JOIN vendas v ON v.id = i.venda_id
                                   WHERE i.produto_id = p.id AND v.status = 'fechada'
                                     AND v.data_hora >= datetime('now','localtime','-30 days'))
                                THEN 1 ELSE 0 END),
                       (SELECT COALESCE(SUM(custo_total_cent), 0) FROM estoque_movimentos
                         WHERE tipo = 'perda' AND data_movimento >= date('now','localtime','-30 days')),
                       SUM(CASE WHEN p.preco_venda_cent > 0
                                 AND (p.preco_custo_cent <= 0 OR p.preco_custo_cent > 2 * p.preco_venda_cent)
                                THEN 1 ELSE 0 END)
                  FROM produtos p
                  LEFT JOIN estoque_saldo e ON e.produto_id = p.id
                 WHERE p.ativo = 1
                """)
                .query((rs, n) -> new RetratoDoEstoque(rs.getInt(1), rs.getInt(2), rs.getInt(3),
                        rs.getInt(4), Valores.reais(rs.getLong(5)), Valores.reais(rs.getLong(6)),
                        rs.getInt(7), Valores.reais(rs.getLong(8)), rs.getInt(9)))
                .single();
    }

    /**
     * Uma mercadoria contada de um lugar só: o que vendeu, em que dias, e
     * o lucro com o custo como está. O lucro fica ausente quando o custo
     * não dá para confiar.
     */
    public FichaDoProduto produto(long produtoId, String desde, String ate) {
        // The bounds are copied into a mutable HashMap because they may be null, and the same map,
        // with id added, feeds both queries.
        Map<String, Object> p = new java.util.HashMap<>(datas(desde, ate));
        p.put("id", produtoId);

        // Cancelled items are excluded; days without sales of this product produce no row.
        List<DiaDoProduto> porDia = jdbc.sql("""
                SELECT substr(v.data_hora, 1, 10) AS dia, SUM(i.quantidade_milesimo), SUM(i.total_cent)
                  FROM venda_itens i JOIN vendas v ON v.id = i.venda_id
                 WHERE i.produto_id = :id AND v.status = 'fechada' AND i.cancelado = 0
                   AND""" + periodo("v.data_hora") + """
                 GROUP BY dia ORDER BY dia
                """)
                .params(p)
                .query((rs, n) -> new DiaDoProduto(rs.getString(1), Valores.unidades(rs.getLong(2)),
                        Valores.reais(rs.getLong(3))))
                .list();

        // The three subqueries repeat the per-day filter, so quantidade and total equal the sums
        // over porDia, and cupons counts distinct sales. No matching product yields an empty
        // result and the IllegalArgumentException below.
        return jdbc.sql("""
                SELECT p.id, p.descricao, p.unidade_venda, p.preco_venda_cent, p.preco_custo_cent,
                       COALESCE((SELECT quantidade_milesimo FROM estoque_saldo WHERE produto_id = p.id), 0),
                       COALESCE((SELECT SUM(i.quantidade_milesimo) FROM venda_itens i JOIN vendas v ON v.id = i.venda_id
                                  WHERE i.produto_id = p.id AND v.status = 'fechada' AND i.cancelado = 0
                                    AND""" + periodo("v.data_hora") + """
                         ), 0),
                COALESCE((SELECT SUM(i.total_cent) FROM venda_itens i JOIN vendas v ON v.id = i.venda_id
                           WHERE i.produto_id = p.id AND v.status = 'fechada' AND i.cancelado = 0
                             AND""" + periodo("v.data_hora") + """
                         ), 0),
                (SELECT COUNT(DISTINCT v.id) FROM venda_itens i JOIN vendas v ON v.id = i.venda_id
                  WHERE i.produto_id = p.id AND v.status = 'fechada' AND i.cancelado = 0
                    AND""" + periodo("v.data_hora") + """
                       )
                  FROM produtos p WHERE p.id = :id
                """)
                .params(p)
                .query((rs, n) -> {
                    long preco = rs.getLong(4);
                    long custo = rs.getLong(5);
                    // Example: price 1000 and cost 2500 fails the rule (2500 > 2000), so the
                    // margin is left null. A zero cost also fails.
                    boolean confiavel = custo > 0 && custo <= 2 * preco;
                    long qtd = rs.getLong(7);
                    long total = rs.getLong(8);
                    // Margin = total − cost × quantity / 1000, truncated. For total 5000, cost
                    // 300, and 12500 thousandths, 300 × 12500 / 1000 = 3750, so the margin is 1250
                    // cents.
                    return new FichaDoProduto(rs.getLong(1), rs.getString(2), rs.getString(3),
                            Valores.reais(preco), Valores.reais(custo), confiavel,
                            Valores.unidades(rs.getLong(6)), Valores.unidades(qtd),
                            Valores.reais(total), rs.getInt(9),
                            confiavel ? Valores.reais(total - custo * qtd / 1000) : null, porDia);
                })
                .optional()
                .orElseThrow(() -> new IllegalArgumentException("Produto " + produtoId + " não existe"));
    }

    /** Cada lado do intervalo é opcional. */
    private static String periodo(String coluna) {
        // Both ends are inclusive and compare the first ten characters as text, so bounds must be
        // written as yyyy-mm-dd to order correctly.
        return "(:desde IS NULL OR substr(" + coluna + ", 1, 10) >= :desde)"
                + " AND (:ate IS NULL OR substr(" + coluna + ", 1, 10) <= :ate)";
    }

    private static Map<String, Object> datas(String desde, String ate) {
        java.util.HashMap<String, Object> m = new java.util.HashMap<>();
        // A null or blank bound becomes null, which makes that side's IS NULL branch true and
        // leaves it unbounded.
        m.put("desde", desde != null && !desde.isBlank() ? desde : null);
        m.put("ate", ate != null && !ate.isBlank() ? ate : null);
        return m;
    }
}
