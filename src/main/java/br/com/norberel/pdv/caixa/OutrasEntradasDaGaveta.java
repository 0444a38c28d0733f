package br.com.norberel.pdv.caixa;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * O que mexe no dinheiro da gaveta sem ser venda: fiado recebido na sessão e
 * dinheiro devolvido ao cliente.
 */
final class OutrasEntradasDaGaveta {

    private OutrasEntradasDaGaveta() {
    }

    /**
     * Fiado liquidado na sessão — tipo da forma de pagamento → total baixado.
     * Baixas estornadas não contam.
     */
    static Map<String, Long> fiadoRecebidoPorTipo(JdbcClient jdbc, long sessaoId) {
        // LinkedHashMap keeps the order the rows come back in. merge adds the values together if a
        // tipo shows up more than once.
        Map<String, Long> porTipo = new LinkedHashMap<>();

        jdbc.sql("""
                        SELECT f.tipo, COALESCE(SUM(b.valor_cent), 0)
                          FROM conta_baixas b
                          JOIN formas_pagamento f ON f.id = b.forma_pagamento_id
                          JOIN contas c ON c.id = b.conta_id AND c.tipo = 'receber'
                         WHERE b.sessao_id = :s AND b.estornada_em IS NULL
                         GROUP BY f.tipo
                        """)
                .param("s", sessaoId)
                .query((rs, n) -> Map.entry(rs.getString(1), rs.getLong(2)))
                .list()
                .forEach(e -> porTipo.merge(e.getKey(), e.getValue(), Long::sum));

        return porTipo;
    }

    /**
     * Fiado recebido em dinheiro ({@code dinheiro=true}, cai dentro da gaveta) ou
     * em todas as outras formas ({@code dinheiro=false}).
     */
    static long fiadoRecebido(JdbcClient jdbc, long sessaoId, boolean dinheiro) {
        // Example: {dinheiro=3000, pix=2000, cartao=1500} gives 3000 with true and 3500 with
        // false. A null tipo never equals "dinheiro", so it counts among the other forms.
        return fiadoRecebidoPorTipo(jdbc, sessaoId).entrySet().stream()
                .filter(e -> "dinheiro".equals(e.getKey()) == dinheiro)
                .mapToLong(Map.Entry::getValue)
                .sum();
    }

    /** O fiado recebido fora do dinheiro, agrupado por forma. */
    static List<ResumoCaixa.PorForma> fiadoPorForma(JdbcClient jdbc, long sessaoId) {
        // COUNT(*) counts settlements, not sales. The " (fiado recebido)" suffix sets these rows
        // apart from sale rows with the same form name.
        return jdbc.sql("""
                        SELECT f.nome || ' (fiado recebido)', f.tipo, SUM(b.valor_cent), COUNT(*)
                          FROM conta_baixas b
                          JOIN formas_pagamento f ON f.id = b.forma_pagamento_id
                          JOIN contas c ON c.id = b.conta_id AND c.tipo = 'receber'
                         WHERE b.sessao_id = :s AND b.estornada_em IS NULL AND f.tipo <> 'dinheiro'
                         GROUP BY f.nome, f.tipo ORDER BY f.nome
                        """)
                .param("s", sessaoId)
                .query((rs, n) -> new ResumoCaixa.PorForma(rs.getString(1), rs.getString(2),
                        rs.getLong(3), rs.getInt(4)))
                .list();
    }

    /**
     * Dinheiro devolvido ao cliente nesta sessão. Usa {@code saiu_da_gaveta_cent}
     * quando preenchido; sem ele, conta o valor inteiro das devoluções reembolsadas
     * em dinheiro.
     */
    static long devolvidoEmDinheiro(JdbcClient jdbc, long sessaoId) {
        // Example: a 5000 refund with saiu_da_gaveta_cent 2000 counts 2000. Without that field, it
        // counts 5000 if refunded in cash and 0 otherwise. An explicit 0 in the field counts 0.
        Long valor = jdbc.sql("""
                        SELECT COALESCE(SUM(COALESCE(saiu_da_gaveta_cent,
                                 CASE WHEN forma_reembolso = 'dinheiro' THEN valor_cent ELSE 0 END)), 0)
                          FROM devolucoes
                         WHERE sessao_id = :s
                        """)
                .param("s", sessaoId)
                .query(Long.class)
                .single();
        // This only guards against a null result; the COALESCE already turns an empty sum into 0.
        return valor == null ? 0L : valor;
    }
}
