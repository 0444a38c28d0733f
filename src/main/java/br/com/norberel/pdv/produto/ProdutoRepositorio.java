package br.com.norberel.pdv.produto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;

@Repository
public class ProdutoRepositorio {

    /**
     * Shared column list for the single-product lookups; COALESCE turns a product with no
     * estoque_saldo row into a balance of 0. Any column change here must also be made in the
     * SELECT inside filtrar and read in mapeia.
     */
    private static final String SELECT = """
            SELECT p.id, p.codigo_origem, p.codigo_interno, p.descricao, p.descricao_curta,
                   p.categoria_id, c.nome AS categoria,
                   p.fornecedor_id, f.razao_social AS fornecedor,
                   p.unidade_compra, p.unidade_venda, p.fracionado, p.fator_conversao,
                   p.preco_custo_cent, p.preco_venda_cent, p.preco_minimo_cent,
                   p.margem_lucro_bp, p.promo_inicio, p.promo_fim, p.promo_preco_cent,
                   p.ncm, p.controla_estoque, p.estoque_minimo_milesimo,
                   COALESCE(e.quantidade_milesimo, 0) AS saldo_milesimo,
                   p.balanca_plu, p.balanca_validade_dias, p.ativo, p.cadastro_incompleto,
                   p.vasilhame_produto_id, p.vasilhame_quantidade, p.eh_vasilhame
              FROM produtos p
              LEFT JOIN categorias    c ON c.id = p.categoria_id
              LEFT JOIN fornecedores  f ON f.id = p.fornecedor_id
              LEFT JOIN estoque_saldo e ON e.produto_id = p.id
            """;

    private final JdbcClient jdbc;

    public ProdutoRepositorio(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    public Optional<Produto> porId(long id) {
        return jdbc.sql(SELECT + " WHERE p.id = :id")
                .param("id", id)
                .query(ProdutoRepositorio::mapeia)
                .optional();
    }

    public Optional<Produto> porCodigoBarras(String codigo) {
        if (codigo == null || codigo.isBlank()) return Optional.empty();
        String limpo = codigo.trim();
        /*
         * Resolve pelos três endereços do mesmo produto: tabela de múltiplos
         * códigos, código da embalagem-caixa e código interno. Havendo mais de
         * um, o ativo tem preferência.
         */
        return jdbc.sql(SELECT + """
 WHERE p.id = (SELECT produto_id FROM produto_codigos WHERE codigo = :c)
    OR p.codigo_barras_caixa = :c
    OR p.codigo_interno = :c
 ORDER BY p.ativo DESC
 LIMIT 1
""")
                .param("c", limpo)
                .query(ProdutoRepositorio::mapeia)
                .optional();
    }

    /**
     * Como o {@link #porCodigoBarras}, mas também devolve a quantas unidades do
     * produto equivale o código lido (1 quando o fator falta ou é inválido).
     */
    public Optional<ProdutoComFator> porCodigoComFator(String codigo) {
        if (codigo == null || codigo.isBlank()) return Optional.empty();
        String limpo = codigo.trim();
        // The factor comes only from produto_codigos. A code that matches only codigo_barras_caixa
        // or codigo_interno has no row there and gets 1.
        Integer fator = jdbc.sql("SELECT fator_conversao FROM produto_codigos WHERE codigo = :c")
                .param("c", limpo).query(Integer.class).optional().orElse(1);
        // A null factor or one below 1 is turned into 1, so the factor is always at least 1.
        return porCodigoBarras(limpo)
                .map(p -> new ProdutoComFator(p, fator != null && fator >= 1 ? fator : 1));
    }

    public record ProdutoComFator(Produto produto, int fatorConversao) {}

    public Optional<Produto> porPluBalanca(int plu) {
        // Only active products resolve by PLU, unlike porCodigoBarras, which can return an
        // inactive one.
        return jdbc.sql(SELECT + " WHERE p.balanca_plu = :plu AND p.ativo = 1 LIMIT 1")
                .param("plu", plu)
                .query(ProdutoRepositorio::mapeia)
                .optional();
    }

    /** Busca por prefixo via FTS5 ("arro" casa "arroz"). Cada palavra vira prefixo. */
    public List<Produto> busca(String termo, int limite) {
        if (termo == null || termo.isBlank()) return List.of();
        String consulta = montaConsultaFts(termo);
        // Input made only of punctuation, such as "-- :", cleans down to an empty query, and the
        // database is never queried.
        if (consulta.isEmpty()) return List.of();
        return jdbc.sql(SELECT + """
 JOIN produtos_fts fts ON fts.rowid = p.id
 WHERE produtos_fts MATCH :termo AND p.ativo = 1
 ORDER BY rank
 LIMIT :limite
""")
                .param("termo", consulta)
                .param("limite", limite)
                .query(ProdutoRepositorio::mapeia)
                .list();
    }

    /** Catálogo ordenado por nome, paginado. */
    public List<Produto> todos(int limite, int deslocamento) {
        // Includes inactive products. total() also counts them, so the two stay consistent for
        // paging.
        return jdbc.sql(SELECT + " ORDER BY p.descricao LIMIT :limite OFFSET :off")
                .param("limite", limite)
                .param("off", deslocamento)
                .query(ProdutoRepositorio::mapeia)
                .list();
    }

    public long total() {
        return jdbc.sql("SELECT COUNT(*) FROM produtos").query(Long.class).single();
    }

    /**
     * Atalhos do cadastro: condições SQL acrescentadas à listagem de {@link #filtrar}
     * para separar, por exemplo, os produtos sem dado fiscal.
     */
    public enum Filtro {
        TODOS(""),
        /** Sem dado fiscal: cadastro incompleto, NCM ausente/inválido ou CSOSN vazio, ou preço zerado. */
        SEM_DADO_FISCAL("""
                \sAND (p.cadastro_incompleto = 1
                     OR p.ncm IS NULL
                     OR p.ncm GLOB '[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]' = 0
                     OR p.ncm = '00000000'
                     OR t.csosn IS NULL OR t.csosn = ''
                     OR p.preco_venda_cent <= 0)"""),
        KG_SEM_PLU(" AND p.unidade_venda = 'KG' AND (p.balanca_plu IS NULL OR p.balanca_plu = 0)"),
        /**
         * Matches descriptions made only of digits. "7891234" matches, but "7891 A" and an empty
         * description do not.
         */
        NOME_E_CODIGO(" AND p.descricao GLOB '[0-9]*' AND p.descricao NOT GLOB '*[^0-9]*'"),
        /* Filtros positivos, espelhos dos de cima. */
        COM_DADO_FISCAL("""
                \sAND p.cadastro_incompleto = 0
                AND p.ncm IS NOT NULL
                AND p.ncm GLOB '[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]'
                AND p.ncm <> '00000000'
                AND t.csosn IS NOT NULL AND t.csosn <> ''
                AND p.preco_venda_cent > 0"""),
        COM_PLU(" AND p.balanca_plu IS NOT NULL AND p.balanca_plu > 0"),
        COM_NOME(" AND NOT (p.descricao GLOB '[0-9]*' AND p.descricao NOT GLOB '*[^0-9]*')");

        private final String condicao;

        Filtro(String condicao) {
            this.condicao = condicao;
        }

        public static Filtro de(String valor) {
            for (Filtro f : values()) {
                if (f.name().equalsIgnoreCase(valor)) return f;
            }
            return TODOS;
        }

        /** Monta a cláusula a partir de N filtros, todos valendo juntos (TODOS não acrescenta nada). */
        static String condicaoDe(Collection<Filtro> filtros) {
            if (filtros == null || filtros.isEmpty()) return TODOS.condicao;
            StringBuilder sb = new StringBuilder();
            // The set drops repeated filters so the same clause is not appended twice, and it
            // keeps the caller's order.
            for (Filtro f : new LinkedHashSet<>(filtros)) {
                if (f != TODOS) sb.append(f.condicao);
            }
            return sb.toString();
        }
    }

    /**
     * Produtos com a palavra no nome (linguagem FTS5, com prefixo; aspas neutralizam
     * "-" e ":") aplicado aos {@code filtros} (cláusula de
     * posição fixa, injetada como SQL). Sem termo, percorre pelo nome; com termo, casa
     * palavra-a-palavra (todas as palavras, em qualquer ordem) e ordena com o
     * que começa com o termo no topo.
     */
    public List<Produto> filtrar(String termo, Filtro filtro, int limite, int deslocamento) {
        // List.of rejects null, so filtro must not be null.
        return filtrar(termo, List.of(filtro), limite, deslocamento);
    }

    /** Conta o universo do mesmo filtro (atalho de um só). */
    public long contar(String termo, Filtro filtro) {
        return contar(termo, List.of(filtro));
    }

    /** Mesma listagem, com vários atalhos valendo ao mesmo tempo. */
    public List<Produto> filtrar(String termo, Collection<Filtro> filtros, int limite, int deslocamento) {
        boolean comTermo = termo != null && !montaConsultaFts(termo).isEmpty();
        /* Com termo, restringe aos ids que casam no índice FTS5 (IN com subselect).
           Sem termo, o índice por nome já basta. */
        String condicaoTermo = comTermo
                ? " AND p.id IN ("
                        + "SELECT rowid FROM produtos_fts WHERE produtos_fts MATCH :termo)"
                : "";
        /* Com termo, o produto cuja descrição começa com a primeira palavra vem
           primeiro; o demais segue pelo nome. Sem termo, só nome. */
        String ordem = comTermo
                ? " ORDER BY CASE WHEN p.descricao LIKE :prefixo THEN 0 ELSE 1 END, p.descricao"
                : " ORDER BY p.descricao";
        Map<String, Object> parametros = parametros(termo, condicaoTermo, limite, deslocamento);
        // The prefix uses the first raw word, before punctuation is stripped. For example, "arroz
        // tipo1" gives "arroz%".
        if (comTermo) parametros.put("prefixo",
                termo.trim().split("\\s+")[0] + "%");
        /*
         * SELECT explícito para poder juntar produto_tributacao (o CSOSN que os
         * atalhos fiscais leem), mantendo o mapeamento de Produto. Traz o NCM do
         * cadastro, não o da tabela tributária.
         */
        return jdbc.sql("""
            SELECT p.id, p.codigo_origem, p.codigo_interno, p.descricao, p.descricao_curta,
                   p.categoria_id, c.nome AS categoria,
                   p.fornecedor_id, f.razao_social AS fornecedor,
                   p.unidade_compra, p.unidade_venda, p.fracionado, p.fator_conversao,
                   p.preco_custo_cent, p.preco_venda_cent, p.preco_minimo_cent,
                   p.margem_lucro_bp, p.promo_inicio, p.promo_fim, p.promo_preco_cent,
                   p.ncm, p.controla_estoque, p.estoque_minimo_milesimo,
                   COALESCE(e.quantidade_milesimo, 0) AS saldo_milesimo,
                   p.balanca_plu, p.balanca_validade_dias, p.ativo, p.cadastro_incompleto,
                   p.vasilhame_produto_id, p.vasilhame_quantidade, p.eh_vasilhame
              FROM produtos p
              LEFT JOIN categorias    c ON c.id = p.categoria_id
              LEFT JOIN fornecedores  f ON f.id = p.fornecedor_id
              LEFT JOIN estoque_saldo e ON e.produto_id = p.id
             LEFT JOIN produto_tributacao t ON t.produto_id = p.id
             WHERE 1 = 1
            """ + Filtro.condicaoDe(filtros) + condicaoTermo + ordem + """
 LIMIT :limite OFFSET :off
""")
                .params(parametros)
                .query(ProdutoRepositorio::mapeia)
                .list();
    }

    /** Quantos atendem ao mesmo filtro montado (vários atalhos). */
    public long contar(String termo, Collection<Filtro> filtros) {
        boolean comTermo = termo != null && !montaConsultaFts(termo).isEmpty();
        String condicaoTermo = comTermo
                ? " AND p.id IN ("
                        + "SELECT rowid FROM produtos_fts WHERE produtos_fts MATCH :termo)"
                : "";
        return jdbc.sql("""
            SELECT COUNT(*) FROM produtos p
            LEFT JOIN produto_tributacao t ON t.produto_id = p.id
             WHERE 1 = 1
            """ + Filtro.condicaoDe(filtros) + condicaoTermo)
                .params(parametros(termo, condicaoTermo, null, null))
                .query(Long.class)
                .single();
    }

    private static Map<String, Object> parametros(String termo, String condicaoTermo,
                                                  Integer limite, Integer deslocamento) {
        HashMap<String, Object> p = new HashMap<>();
        // termo is bound only when the SQL contains :termo, so the named parameters always match
        // the statement.
        if (!condicaoTermo.isEmpty()) p.put("termo", montaConsultaFts(termo));
        if (limite != null) {
            p.put("limite", limite);
            p.put("off", deslocamento);
        }
        return p;
    }

    static String montaConsultaFts(String termo) {
        StringBuilder sb = new StringBuilder();
        for (String palavra : termo.trim().split("\\s+")) {
            // Keeps only letters and digits, so "x-tudo" becomes "xtudo". Words separated by
            // spaces must all match in FTS5. For example, "arro 5kg" becomes "arro"* "5kg"*.
            String limpa = palavra.replaceAll("[^\\p{L}\\p{N}]", "");
            if (limpa.isEmpty()) continue;
            if (!sb.isEmpty()) sb.append(' ');
            sb.append('"').append(limpa).append("\"*"); // aspas (segura "-" e ":") + "*"
        }
        return sb.toString();
    }

    /**
     * Flag columns count as true only when they equal 1. Any other value reads as false.
     */
    private static Produto mapeia(ResultSet rs, int linha) throws SQLException {
        return new Produto(
                rs.getLong("id"),
                longOuNulo(rs, "codigo_origem"),
                rs.getString("codigo_interno"),
                rs.getString("descricao"),
                rs.getString("descricao_curta"),
                longOuNulo(rs, "categoria_id"),
                rs.getString("categoria"),
                longOuNulo(rs, "fornecedor_id"),
                rs.getString("fornecedor"),
                rs.getString("unidade_compra"),
                rs.getString("unidade_venda"),
                rs.getInt("fracionado") == 1,
                rs.getInt("fator_conversao"),
                rs.getLong("preco_custo_cent"),
                rs.getLong("preco_venda_cent"),
                rs.getLong("preco_minimo_cent"),
                rs.getLong("margem_lucro_bp"),
                data(rs.getString("promo_inicio")),
                data(rs.getString("promo_fim")),
                longOuNulo(rs, "promo_preco_cent"),
                rs.getString("ncm"),
                rs.getInt("controla_estoque") == 1,
                rs.getLong("estoque_minimo_milesimo"),
                rs.getLong("saldo_milesimo"),
                intOuNulo(rs, "balanca_plu"),
                intOuNulo(rs, "balanca_validade_dias"),
                rs.getInt("ativo") == 1,
                rs.getInt("cadastro_incompleto") == 1,
                longOuNulo(rs, "vasilhame_produto_id"),
                rs.getInt("vasilhame_quantidade"),
                rs.getInt("eh_vasilhame") == 1);
    }

    private static Long longOuNulo(ResultSet rs, String coluna) throws SQLException {
        long valor = rs.getLong(coluna);
        // getLong returns 0 for SQL NULL, so wasNull is what distinguishes an absent value from a
        // real 0.
        return rs.wasNull() ? null : valor;
    }

    private static Integer intOuNulo(ResultSet rs, String coluna) throws SQLException {
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }

    /** Usa só a parte 'yyyy-MM-dd' do texto guardado. */
    private static LocalDate data(String iso) {
        // Keeps the first ten characters, so a stored date-time drops its time part. Non-blank
        // text shorter than ten characters throws.
        return (iso == null || iso.isBlank()) ? null : LocalDate.parse(iso.substring(0, 10));
    }
}
