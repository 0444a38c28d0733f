/*
 * Reads what NFC-e emission needs from the store database through JdbcClient: per-product fiscal
 * data, the store's emission switch, payment-form fiscal codes and the buyer identified on a sale.
 * Both product lookups share one SQL projection, which left-joins each product to its tax row and
 * adds a barcode and an NCM-table check, and one RowMapper that turns each row into ProdutoFiscal.
 * The other lookups fall back to fixed defaults or an empty Optional when no row is found.
 */
package br.com.norberel.pdv.fiscal.nfce;

import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Repository;

/**
 * 🧮 Onde a planilha de tributação chega à nota.
 *
 * <p>Lê, por produto, os dados fiscais do cadastro (ICMS, ST, PIS, COFINS, ANVISA).
 * As alíquotas vêm em basis points e os valores em centavos.
 */
@Repository
public class RepositorioDadosFiscais {

    private final JdbcClient jdbc;

    // Campos numéricos ausentes na tributação viram 0 via COALESCE.
    private static final String PROJECAO = """
                SELECT p.id, p.codigo_interno, p.descricao, p.unidade_venda, p.ncm,
                       t.cest, t.csosn, t.origem,
                       COALESCE(t.icms_aliquota_cred_bp, 0)    AS credito_bp,
                       COALESCE(t.st_bc_retido_cent, 0)        AS st_bc,
                       COALESCE(t.st_valor_retido_cent, 0)     AS st_valor,
                       t.pis_cst_saida,
                       COALESCE(t.pis_aliquota_saida_bp, 0)    AS pis_bp,
                       t.cofins_cst_saida,
                       COALESCE(t.cofins_aliquota_saida_bp, 0) AS cofins_bp,
                       p.anvisa_codigo, p.anvisa_motivo_isencao,
                       COALESCE(p.preco_maximo_consumidor_cent, 0) AS pmc,
                       EXISTS (SELECT 1 FROM ncm n WHERE n.codigo = p.ncm) AS ncm_na_tabela,
                       (SELECT c.codigo FROM produto_codigos c
                         WHERE c.produto_id = p.id
                         ORDER BY c.principal DESC, c.id LIMIT 1) AS codigo_barras
                  FROM produtos p
                  LEFT JOIN produto_tributacao t ON t.produto_id = p.id
            """;

    /** 💊 Dados fiscais de um produto, já com a tributação do cadastro. */
    public record ProdutoFiscal(long id, String codigoInterno, String descricao,
                                String unidade, String ncm, String cest,
                                String codigoBarras,
                                String csosn, String origem,
                                long aliquotaCreditoBp,
                                long stBcRetidoCent, long stValorRetidoCent,
                                String pisCst, long pisAliquotaBp,
                                String cofinsCst, long cofinsAliquotaBp,
                                String anvisaCodigo, String anvisaMotivoIsencao,
                                long precoMaximoConsumidorCent, boolean ncmNaTabela) {

        // 🛡️ Construtor sem ncmNaTabela: presume que o NCM está na tabela.
        public ProdutoFiscal(long id, String codigoInterno, String descricao,
                             String unidade, String ncm, String cest, String codigoBarras,
                             String csosn, String origem, long aliquotaCreditoBp,
                             long stBcRetidoCent, long stValorRetidoCent,
                             String pisCst, long pisAliquotaBp,
                             String cofinsCst, long cofinsAliquotaBp,
                             String anvisaCodigo, String anvisaMotivoIsencao,
                             long precoMaximoConsumidorCent) {
            // Delegates with ncmNaTabela set to true, so records built without the SQL check treat
            // the NCM as known.
            this(id, codigoInterno, descricao, unidade, ncm, cest, codigoBarras,
                    csosn, origem, aliquotaCreditoBp, stBcRetidoCent, stValorRetidoCent,
                    pisCst, pisAliquotaBp, cofinsCst, cofinsAliquotaBp,
                    anvisaCodigo, anvisaMotivoIsencao, precoMaximoConsumidorCent, true);
        }

        /** Medicamento: NCM do capítulo 30. */
        public boolean ehMedicamento() {
            // Only the first two digits matter: a code starting with 30 is a medicine, and a null
            // or shorter code is not.
            return ncm != null && ncm.length() >= 2 && ncm.startsWith("30");
        }
    }

    /**
     * consumidor() returns one only when documento is not blank.
     */
    public record Consumidor(String nome, String documento) {}

    public RepositorioDadosFiscais(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Columns are read by the aliases in PROJECAO, so renaming an alias there breaks this mapper.
     * Text fields from a missing tax row stay null, while numeric ones arrive as 0 from COALESCE.
     * codigo_barras is the principal code, else the lowest-id code, else null. The EXISTS flag is
     * read as an int, and only 1 counts as true.
     */
    private static final RowMapper<ProdutoFiscal> COMO_FISCAL = (rs, n) -> new ProdutoFiscal(
            rs.getLong("id"), rs.getString("codigo_interno"), rs.getString("descricao"),
            rs.getString("unidade_venda"), rs.getString("ncm"), rs.getString("cest"),
            rs.getString("codigo_barras"),
            rs.getString("csosn"), rs.getString("origem"), rs.getLong("credito_bp"),
            rs.getLong("st_bc"), rs.getLong("st_valor"),
            rs.getString("pis_cst_saida"), rs.getLong("pis_bp"),
            rs.getString("cofins_cst_saida"), rs.getLong("cofins_bp"),
            rs.getString("anvisa_codigo"), rs.getString("anvisa_motivo_isencao"),
            rs.getLong("pmc"), rs.getInt("ncm_na_tabela") == 1);

    /**
     * O produto com seus dados fiscais; vazio só se o produto não existe. Sem
     * tributação cadastrada, os campos dela vêm nulos ou zerados.
     */
    public Optional<ProdutoFiscal> produto(long produtoId) {
        // The WHERE clause is appended to the shared projection, so PROJECAO must end without its
        // own WHERE.
        return jdbc.sql(PROJECAO + " WHERE p.id = :id")
                .param("id", produtoId).query(COMO_FISCAL).optional();
    }

    /**
     * 📡 `fiscal.emite_nfce`.
     * Ligado por padrão: só desliga com o valor "false".
     */
    public boolean lojaEmiteNfce() {
        // A missing key or any value other than "false" (ignoring case and surrounding spaces)
        // leaves emission on: "FALSE " turns it off, but "no" or "0" do not.
        return jdbc.sql("SELECT valor FROM configuracoes WHERE chave = 'fiscal.emite_nfce'")
                .query(String.class).optional()
                .map(v -> !"false".equalsIgnoreCase(v.trim()))
                .orElse(true);
    }

    /** 🔎 Todos os produtos ativos com seus dados fiscais, em ordem de descrição. */
    public List<ProdutoFiscal> todosAtivos() {
        // Inactive products are left out, and the rows come sorted by p.descricao.
        return jdbc.sql(PROJECAO + " WHERE p.ativo = 1 ORDER BY p.descricao")
                .query(COMO_FISCAL).list();
    }

    /**
     * An unknown payment-form id falls back to code 99 instead of failing.
     */
    public String codigoFiscalDaForma(long formaPagamentoId) {
        return jdbc.sql("SELECT codigo_fiscal FROM formas_pagamento WHERE id = :id")
                .param("id", formaPagamentoId).query(String.class)
                .optional().orElse("99");
    }

    /** Código fiscal e nome legível da forma de pagamento. */
    public record FormaFiscal(String codigo, String nome) {}

    /**
     * Same lookup as codigoFiscalDaForma plus the name; a missing row yields FormaFiscal("99",
     * "Outros"), matching that method's fallback code.
     */
    public FormaFiscal formaFiscal(long formaPagamentoId) {
        return jdbc.sql("SELECT codigo_fiscal, nome FROM formas_pagamento WHERE id = :id")
                .param("id", formaPagamentoId)
                .query((rs, n) -> new FormaFiscal(rs.getString(1), rs.getString(2)))
                .optional().orElse(new FormaFiscal("99", "Outros"));
    }

    /**
     * Empty both when the client does not exist and when its cnpj_cpf is null or blank, so a
     * client without a document counts as no identified buyer.
     */
    public Optional<Consumidor> consumidor(long clienteId) {
        return jdbc.sql("SELECT nome, cnpj_cpf FROM clientes WHERE id = :id")
                .param("id", clienteId)
                .query((rs, n) -> new Consumidor(rs.getString(1), rs.getString(2)))
                .optional()
                .filter(c -> c.documento() != null && !c.documento().isBlank());
    }
}
