package br.com.norberel.pdv.relatorio;

import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;

/**
 * Relatórios só de leitura: resumo do período, vendas por dia, por forma de pagamento, produtos mais
 * vendidos e as linhas para o contador. Os valores saem em reais a partir dos centavos do banco.
 */
@Repository
public class RelatorioConsulta {

    private final JdbcClient jdbc;

    public RelatorioConsulta(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /** Se o custo da linha é confiável: positivo e no máximo o dobro do valor vendido. Usa o custo
     *  gravado no item quando existe; senão, o custo atual do produto contra o preço unitário. */
    static final String CUSTO_CONFIAVEL =
            """
            (CASE WHEN i.custo_cent IS NOT NULL
                  THEN i.custo_cent > 0
                       AND i.custo_cent * 1000 <= 2 * i.preco_unitario_cent * i.quantidade_milesimo
                  ELSE p.preco_custo_cent > 0 AND p.preco_custo_cent <= 2 * i.preco_unitario_cent
             END)""";

    /** O custo da linha: o gravado no item ou, na falta, o custo do produto pela quantidade. */
    static final String CUSTO_DA_LINHA =
            "COALESCE(i.custo_cent, p.preco_custo_cent * i.quantidade_milesimo / 1000)";

    /**
     * Values are in reais. ticketMedio is total/cupons in cents with integer division: 1000 cents
     * over 3 cupons gives 333, so R$ 3.33.
     */
    public record VendaPorDia(String dia, int cupons, BigDecimal total, BigDecimal ticketMedio) {}

    public record VendaPorForma(
            String forma, String tipo, int cupons, BigDecimal total, long formaId) {}

    public record ProdutoVendido(
            long produtoId,
            String produto,
            String unidade,
            BigDecimal quantidade,
            BigDecimal total,
            BigDecimal margem) {}

    /**
     * O resumo do período. Cupons, total, descontos e ticket médio vêm das vendas fechadas; custo e
     * margem só das linhas com custo confiável; as perdas vêm dos movimentos de estoque do período.
     */
    public record ResumoPeriodo(
            String desde,
            String ate,
            int cupons,
            int cuponsCancelados,
            BigDecimal total,
            BigDecimal descontos,
            BigDecimal ticketMedio,
            BigDecimal custoDasVendas,
            BigDecimal margemBruta,
            BigDecimal perdas,
            BigDecimal vendasComCusto,
            int produtosCustoARevisar) {}

    /** Vendas fechadas agrupadas por dia. */
    public List<VendaPorDia> porDia(String desde, String ate) {
        // The day is the first 10 characters of data_hora. The grouping and the period filter
        // compare these as text, so desde and ate must use that same format to sort
        // chronologically.
        return jdbc.sql(
                        """
            SELECT substr(data_hora, 1, 10) AS dia, COUNT(*), SUM(total_cent)
              FROM vendas
             WHERE status = 'fechada' AND %s
             GROUP BY dia ORDER BY dia DESC
            """
                                .formatted(periodo("data_hora")))
                .params(datas(desde, ate))
                .query((rs, n) -> {
                    // COUNT(*) is at least 1 in every group, so the zero guard only protects the
                    // division.
                    var cupons = rs.getInt(2);
                    var total = rs.getLong(3);
                    return new VendaPorDia(
                            rs.getString(1),
                            cupons,
                            Valores.reais(total),
                            Valores.reais(cupons == 0 ? 0L : total / cupons));
                })
                .list();
    }

    /** A receita por forma de pagamento, de vendas fechadas. */
    public List<VendaPorForma> porFormaDePagamento(String desde, String ate) {
        // COUNT(DISTINCT v.id) keeps a sale paid in several parts with the same form from counting
        // as several cupons. The total is the sum of the payment values, not of vendas.total_cent.
        return jdbc.sql(
                        """
            SELECT f.nome, f.tipo, COUNT(DISTINCT v.id), SUM(p.valor_cent), f.id
              FROM venda_pagamentos p
              JOIN vendas v           ON v.id = p.venda_id
              JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
             WHERE v.status = 'fechada' AND %s
             GROUP BY f.id, f.nome, f.tipo ORDER BY SUM(p.valor_cent) DESC
            """
                                .formatted(periodo("v.data_hora")))
                .params(datas(desde, ate))
                .query((rs, n) -> new VendaPorForma(
                        rs.getString(1), rs.getString(2), rs.getInt(3), Valores.reais(rs.getLong(4)),
                        rs.getLong(5)))
                .list();
    }

    /** Os produtos mais vendidos no período, pelo faturamento. */
    public List<ProdutoVendido> maisVendidos(String desde, String ate, int limite) {
        // só linhas não canceladas de vendas fechadas
        return jdbc.sql(
                        """
            SELECT p.id, p.descricao, p.unidade_venda,
                   SUM(i.quantidade_milesimo), SUM(i.total_cent),
                   SUM(i.total_cent) - SUM(%2$s),
                   MIN(CASE WHEN %1$s THEN 1 ELSE 0 END)
              FROM venda_itens i
              JOIN vendas v   ON v.id = i.venda_id
              JOIN produtos p ON p.id = i.produto_id
             WHERE v.status = 'fechada' AND i.cancelado = 0 AND %3$s
             GROUP BY p.id, p.descricao, p.unidade_venda
             ORDER BY SUM(i.total_cent) DESC
             LIMIT :limite
            """
                                .formatted(CUSTO_CONFIAVEL, CUSTO_DA_LINHA, periodo("v.data_hora")))
                .params(datas(desde, ate))
                .param("limite", limite)
                .query((rs, n) -> new ProdutoVendido(
                        rs.getLong(1),
                        rs.getString(2),
                        rs.getString(3),
                        Valores.unidades(rs.getLong(4)),
                        Valores.reais(rs.getLong(5)),
                        // NULL quando alguma linha do produto não tem custo confiável
                        rs.getInt(7) == 1 ? Valores.reais(rs.getLong(6)) : null))
                .list();
    }

    /**
     * Cada item não cancelado de cada venda fechada, com código, NCM, CSOSN e origem do produto,
     * como texto.
     */
    public List<List<String>> linhasParaOContador(String desde, String ate) {
        // The LEFT JOINs keep an item even when its product or tax row is missing. COALESCE then
        // turns code, NCM, CSOSN and origin into empty text instead of null.
        return jdbc.sql(
                        """
            SELECT substr(v.data_hora, 1, 10), v.numero, i.sequencia,
                   COALESCE(p.codigo_interno, ''), i.descricao, COALESCE(p.ncm, ''),
                   COALESCE(t.csosn, ''), COALESCE(t.origem, ''), i.unidade,
                   i.quantidade_milesimo, i.preco_unitario_cent, i.desconto_cent,
                   i.total_cent
              FROM venda_itens i
              JOIN vendas v ON v.id = i.venda_id
              LEFT JOIN produtos p            ON p.id = i.produto_id
              LEFT JOIN produto_tributacao t  ON t.produto_id = i.produto_id
             WHERE v.status = 'fechada' AND i.cancelado = 0 AND %s
             ORDER BY v.data_hora, v.numero, i.sequencia
            """
                                .formatted(periodo("v.data_hora")))
                .params(datas(desde, ate))
                .query((rs, n) -> List.of(
                        rs.getString(1), // data
                        String.valueOf(rs.getLong(2)), // cupom
                        String.valueOf(rs.getInt(3)), // item
                        rs.getString(4), // codigo
                        rs.getString(5), // produto
                        rs.getString(6), // ncm
                        rs.getString(7), // csosn
                        rs.getString(8), // origem
                        rs.getString(9), // unidade
                        Valores.unidades(rs.getLong(10)).toPlainString(),
                        Valores.reais(rs.getLong(11)).toPlainString(),
                        Valores.reais(rs.getLong(12)).toPlainString(),
                        Valores.reais(rs.getLong(13)).toPlainString()))
                .list();
    }

    /** O cabeçalho da planilha do contador. */
    public static final List<String> CABECALHO_CONTADOR = List.of(
            "data",
            "cupom",
            "item",
            "codigo",
            "produto",
            "ncm",
            "csosn",
            "origem",
            "unidade",
            "quantidade",
            "valor_unitario",
            "desconto",
            "valor_total");

    /**
     * Uma linha em CSV com separador `;`: os campos com `;`, aspas ou quebra de linha vão entre
     * aspas, e as aspas internas viram `""`.
     */
    public static String linhaCsv(List<String> campos) {
        // An empty list gives an empty line. Each field is quoted on its own before joining.
        return campos.stream()
                .map(RelatorioConsulta::campo)
                .reduce((a, b) -> a + ";" + b)
                .orElse("");
    }

    private static String campo(String valor) {
        if (valor == null) {
            return "";
        }
        // A carriage return alone also forces quoting, not just \n.
        var precisa =
                valor.contains(";") || valor.contains("\"") || valor.contains("\n") || valor.contains("\r");
        // Example: a"b;c becomes "a""b;c".
        return precisa ? "\"" + valor.replace("\"", "\"\"") + "\"" : valor;
    }

    /** O resumo do período: vendas fechadas, canceladas, custo, margem e perdas. */
    public ResumoPeriodo resumo(String desde, String ate) {
        // With no sales in the period the count is 0, and COALESCE turns the NULL sums into 0.
        var v = jdbc.sql(
                        """
            SELECT COUNT(*), COALESCE(SUM(total_cent), 0), COALESCE(SUM(desconto_cent), 0)
              FROM vendas
             WHERE status = 'fechada' AND %s
            """
                                .formatted(periodo("data_hora")))
                .params(datas(desde, ate))
                .query((rs, n) ->
                        new TotaisVendas(rs.getInt(1), rs.getLong(2), rs.getLong(3)))
                .single();

        // Cancelled sales are only counted here. They never enter totals, cost or margin.
        var cancelados = jdbc.sql("SELECT COUNT(*) FROM vendas WHERE status = 'cancelada' AND %s"
                        .formatted(periodo("data_hora")))
                .params(datas(desde, ate))
                .query(Integer.class)
                .single();

        // A CASE with no ELSE yields NULL for lines without trusted cost, and SUM skips them.
        // COUNT(DISTINCT …) counts the products with at least one such line, even if other lines
        // of the same product are trusted.
        var c = jdbc.sql(
                        """
            SELECT COALESCE(SUM(CASE WHEN %1$s THEN %2$s END), 0),
                   COALESCE(SUM(CASE WHEN %1$s THEN i.total_cent END), 0),
                   COUNT(DISTINCT CASE WHEN NOT %1$s THEN p.id END)
              FROM venda_itens i
              JOIN vendas v   ON v.id = i.venda_id
              JOIN produtos p ON p.id = i.produto_id
             WHERE v.status = 'fechada' AND i.cancelado = 0 AND %3$s
            """
                                .formatted(CUSTO_CONFIAVEL, CUSTO_DA_LINHA, periodo("v.data_hora")))
                .params(datas(desde, ate))
                .query((rs, n) -> new CustosPeriodo(
                        rs.getLong(1),
                        rs.getLong(2),
                        rs.getInt(3)))
                .single();
        var custo = c.custo();

        // Losses are filtered by data_movimento, the movement date, not by any sale date.
        var perdas = jdbc.sql(
                        "SELECT COALESCE(SUM(custo_total_cent), 0) FROM estoque_movimentos\n"
                                + " WHERE tipo = 'perda' AND %s"
                                .formatted(periodo("data_movimento")))
                .params(datas(desde, ate))
                .query(Long.class)
                .single();

        // Integer division in cents truncates, as in porDia.
        var ticket = (v.cupons() == 0) ? 0L : v.total() / v.cupons();
        // The gross margin covers only lines with trusted cost: vendasComCusto 10000 and custo
        // 6000 give R$ 40.00. It is not measured against the full total.
        return new ResumoPeriodo(
                desde,
                ate,
                v.cupons(),
                cancelados,
                Valores.reais(v.total()),
                Valores.reais(v.descontos()),
                Valores.reais(ticket),
                Valores.reais(custo),
                Valores.reais(c.vendasComCusto() - custo),
                Valores.reais(perdas),
                Valores.reais(c.vendasComCusto()),
                c.aRevisar());
    }

    /**
     * A null bound turns that side of the filter off, and both ends are inclusive. coluna is
     * spliced into the SQL text, while the dates go in as named parameters.
     */
    private static String periodo(String coluna) {
        return "(:desde IS NULL OR substr(" + coluna + ", 1, 10) >= :desde) AND "
                + "(:ate IS NULL OR substr(" + coluna + ", 1, 10) <= :ate)";
    }

    /**
     * Blank counts as absent, so an empty query parameter means no bound. A HashMap is used
     * because Map.of rejects null values.
     */
    private static Map<String, Object> datas(String desde, String ate) {
        var m = new HashMap<String, Object>();
        m.put("desde", (desde == null || desde.isBlank()) ? null : desde);
        m.put("ate", (ate == null || ate.isBlank()) ? null : ate);
        return m;
    }
}
