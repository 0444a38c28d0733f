package br.com.norberel.pdv.estoque;

import br.com.norberel.pdv.comum.Colunas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;

/**
 * Leituras do estoque que não fazem parte do núcleo de saldo: o
 * extrato de movimentos, o resumo de perdas por motivo e a curva ABC por
 * giro. A curva usa o giro das vendas fechadas do próprio caixa.
 */
@Repository
public class EstoqueConsulta {

    private final JdbcClient jdbc;

    public EstoqueConsulta(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    private static final String SELECT_MOVIMENTO = """
            SELECT m.id, m.produto_id, p.descricao, p.unidade_venda, m.tipo, m.sentido,
                   m.quantidade_milesimo, m.saldo_anterior_milesimo, m.saldo_posterior_milesimo,
                   m.custo_unitario_cent, m.documento_tipo, m.documento_id,
                   mp.descricao AS motivo, m.observacao, m.data_movimento, m.criado_em
              FROM estoque_movimentos m
              JOIN produtos p       ON p.id = m.produto_id
              LEFT JOIN motivos_perda mp ON mp.id = m.motivo_perda_id
            """;

    /** Uma linha do extrato de movimentos. */
    public record Movimento(long id, long produtoId, String produto, String unidade,
                            String tipo, String sentido, long quantidadeMilesimo,
                            Long saldoAnteriorMilesimo, Long saldoPosteriorMilesimo,
                            long custoUnitarioCent, String documentoTipo, Long documentoId,
                            String motivoPerda, String observacao, String dataMovimento,
                            String criadoEm) {
    }

    /** Perdas agrupadas por motivo no período. */
    public record ResumoPerda(String motivo, String categoria, int ocorrencias,
                              long quantidadeMilesimo, long custoCent) {
    }

    /** Um produto na curva ABC, com o valor que sustenta a classe. */
    public record ProdutoNaCurva(long produtoId, String produto, String unidade,
                                 long saldoMilesimo, long giroCent, String curva,
                                 String confianca) {
    }

    /**
     * Extrato de movimentos, do mais novo para o mais velho. Todos os filtros
     * são opcionais: cada filtro informado acrescenta sua condição ao WHERE.
     *
     * @param dataDe inclusivo, "yyyy-MM-dd"
     * @param dataAte inclusivo, "yyyy-MM-dd"
     */
    public List<Movimento> movimentos(Long produtoId, String tipo, String dataDe,
                                      String dataAte, int limite) {
        StringBuilder sql = new StringBuilder(SELECT_MOVIMENTO).append(" WHERE 1 = 1");
        Map<String, Object> params = new HashMap<>();
        if (produtoId != null) {
            sql.append(" AND m.produto_id = :produto");
            params.put("produto", produtoId);
        }
        if (tipo != null && !tipo.isBlank()) {
            sql.append(" AND m.tipo = :tipo");
            params.put("tipo", tipo);
        }
        if (dataDe != null && !dataDe.isBlank()) {
            sql.append(" AND substr(m.data_movimento, 1, 10) >= :desde");
            params.put("desde", dataDe);
        }
        if (dataAte != null && !dataAte.isBlank()) {
            sql.append(" AND substr(m.data_movimento, 1, 10) <= :ate");
            params.put("ate", dataAte);
        }
        sql.append(" ORDER BY m.data_movimento DESC, m.id DESC LIMIT :limite");
        params.put("limite", limite);
        return jdbc.sql(sql.toString()).params(params)
                .query((rs, i) -> new Movimento(
                        rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getString(6), rs.getLong(7),
                        Colunas.longOuNulo(rs, 8), Colunas.longOuNulo(rs, 9),
                        rs.getLong(10), rs.getString(11), Colunas.longOuNulo(rs, 12),
                        rs.getString(13), rs.getString(14), rs.getString(15), rs.getString(16)))
                .list();
    }

    /**
     * Total de perdas por motivo no período.
     *
     * @param dataDe inclusivo, "yyyy-MM-dd"; null = sem limite
     * @param dataAte inclusivo, "yyyy-MM-dd"; null = sem limite
     */
    public List<ResumoPerda> perdasPorMotivo(String dataDe, String dataAte) {
        return jdbc.sql("""
                SELECT COALESCE(mp.descricao, '(sem motivo)'), COALESCE(mp.categoria, 'outro'),
                       COUNT(*), SUM(m.quantidade_milesimo), SUM(m.custo_total_cent)
                  FROM estoque_movimentos m
                  LEFT JOIN motivos_perda mp ON mp.id = m.motivo_perda_id
                 WHERE m.tipo = 'perda'
                   AND (:desde IS NULL OR substr(m.data_movimento, 1, 10) >= :desde)
                   AND (:ate   IS NULL OR substr(m.data_movimento, 1, 10) <= :ate)
                 GROUP BY mp.descricao, mp.categoria
                 ORDER BY SUM(m.custo_total_cent) DESC, COUNT(*) DESC
                """)
                .param("desde", vazioParaNulo(dataDe))
                .param("ate", vazioParaNulo(dataAte))
                .query((rs, i) -> new ResumoPerda(
                        rs.getString(1), rs.getString(2), rs.getInt(3),
                        rs.getLong(4), rs.getLong(5)))
                .list();
    }

    /**
     * Curva ABC por giro (receita das vendas fechadas no período). A: os
     * produtos até 80% do acumulado; B: os 15% seguintes; C: a cauda.
     *
     * @param dataDe inclusivo, "yyyy-MM-dd"; null = sem limite
     * @param dataAte inclusivo, "yyyy-MM-dd"; null = sem limite
     */
    public List<ProdutoNaCurva> curvaAbc(String dataDe, String dataAte) {
        // Giro agregado por produto, só de itens não cancelados de vendas fechadas.
        List<ProdutoNaCurva> giro = jdbc.sql("""
                SELECT p.id, p.descricao, p.unidade_venda,
                       COALESCE(e.quantidade_milesimo, 0),
                       COALESCE(g.giro, 0) AS giro,
                       COALESCE(e.confianca, 'desconhecido')
                  FROM produtos p
                  LEFT JOIN estoque_saldo e ON e.produto_id = p.id
                  -- O giro só das vendas fechadas do período. O LEFT JOIN em
                  -- vendas com o filtro no ON deixava passar o item de venda
                  -- cancelada e de fora do período (a venda vinha nula, o item
                  -- não), e a soma contava tudo.
                  LEFT JOIN (SELECT i.produto_id, SUM(i.total_cent) AS giro
                               FROM venda_itens i
                               JOIN vendas v ON v.id = i.venda_id
                              WHERE i.cancelado = 0 AND v.status = 'fechada'
                                AND (:desde IS NULL OR substr(v.data_hora, 1, 10) >= :desde)
                                AND (:ate   IS NULL OR substr(v.data_hora, 1, 10) <= :ate)
                              GROUP BY i.produto_id) g ON g.produto_id = p.id
                 WHERE p.ativo = 1
                 ORDER BY giro DESC, p.descricao
                """)
                .param("desde", vazioParaNulo(dataDe))
                .param("ate", vazioParaNulo(dataAte))
                .query((rs, i) -> new ProdutoNaCurva(rs.getLong(1), rs.getString(2),
                        rs.getString(3), rs.getLong(4), rs.getLong(5), "C", rs.getString(6)))
                .list();
        long total = giro.stream().mapToLong(ProdutoNaCurva::giroCent).sum();
        if (total == 0) {
            return giro; // sem vendas no período, tudo fica C
        }
        List<ProdutoNaCurva> classificados = new ArrayList<>(giro.size());
        long acumulado = 0;
        for (ProdutoNaCurva p : giro) {
            double antes = (double) acumulado / total;
            String curva = antes < 0.80 ? "A" : antes < 0.95 ? "B" : "C";
            acumulado += p.giroCent();
            if (p.giroCent() == 0) {
                curva = "C"; // encalhe não é A nem B, mesmo a 0% de acumulado inicial
            }
            classificados.add(new ProdutoNaCurva(p.produtoId(), p.produto(), p.unidade(),
                    p.saldoMilesimo(), p.giroCent(), curva, p.confianca()));
        }
        return classificados;
    }

    /** Motivos de perda ativos, para o seletor da tela. */
    public List<Map<String, Object>> motivosDePerda() {
        return jdbc.sql("SELECT id, descricao, categoria FROM motivos_perda WHERE ativo = 1 ORDER BY id")
                .query((rs, i) -> Map.<String, Object>of(
                        "id", rs.getLong(1), "descricao", rs.getString(2),
                        "categoria", rs.getString(3)))
                .list();
    }

    private static String vazioParaNulo(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
