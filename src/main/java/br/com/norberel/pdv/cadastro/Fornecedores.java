/*
 * Keeps the supplier register in the fornecedores table through Spring's JdbcClient, covering
 * create, update, deactivation and reactivation, search, and lookup by id. Writes take a Dados
 * record and validate it before any SQL runs: the company name must not be blank, and the CPF/CNPJ
 * is reduced to 11 or 14 digits and must not belong to another row. One shared helper then turns
 * the record into named parameters. Reads share one column projection and one row mapper, so every
 * query returns the same Fornecedor shape.
 */
package br.com.norberel.pdv.cadastro;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cadastro de fornecedores.
 */
@Service
public class Fornecedores {

    private final JdbcClient jdbc;

    /**
     * Shared SELECT without a WHERE clause, so procurar and porId append their own filter.
     * COMO_FORNECEDOR reads these columns by name, so a column added here must also be read there
     * to reach the record.
     */
    private static final String PROJECAO = """
            SELECT id, razao_social, nome_fantasia, tipo_pessoa, cnpj_cpf, inscricao_estadual,
                   telefone, celular, email, contato, logradouro, numero, bairro, municipio,
                   uf, cep, observacao, ativo
              FROM fornecedores
            """;

    /**
     * Input for criar and alterar: the same fields as Fornecedor minus the id. documento may carry
     * a mask and is normalised before storage.
     */
    public record Dados(
            String razaoSocial, String nomeFantasia,
            String tipoPessoa, String documento, String inscricaoEstadual,
            String telefone, String celular, String email, String contato,
            String logradouro, String numero, String bairro, String municipio, String uf, String cep,
            String observacao, boolean ativo) {}

    public record Fornecedor(
            long id,
            String razaoSocial, String nomeFantasia,
            String tipoPessoa, String documento, String inscricaoEstadual,
            String telefone, String celular, String email, String contato,
            String logradouro, String numero, String bairro, String municipio, String uf, String cep,
            String observacao, boolean ativo) {

        /**
         * Display name: the trade name when it has non-blank text, otherwise the company name. For
         * example, a nomeFantasia of "  " falls back to razaoSocial.
         */
        public String nome() {
            return nomeFantasia != null && !nomeFantasia.isBlank() ? nomeFantasia : razaoSocial;
        }
    }

    public Fornecedores(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    @Transactional
    public long criar(Dados d) {
        // Validation runs before the INSERT, so an invalid request leaves the table untouched. A
        // null ignored id means every existing row counts as a clash.
        String razao = exigirRazao(d.razaoSocial());
        String documento = documentoLimpo(d.documento());
        exigirDocumentoInedito(documento, null);

        GeneratedKeyHolder chave = new GeneratedKeyHolder();
        jdbc.sql("""
                INSERT INTO fornecedores (razao_social, nome_fantasia, tipo_pessoa, cnpj_cpf,
                                          inscricao_estadual, telefone, celular, email, contato,
                                          logradouro, numero, bairro, municipio, uf, cep,
                                          observacao, ativo)
                VALUES (:razao, :fantasia, :tipo, :doc, :ie, :fone, :cel, :email, :contato,
                        :log, :num, :bairro, :mun, :uf, :cep, :obs, :ativo)
                """)
                .params(comoParametros(d, razao, documento))
                .update(chave);
        // The key holder receives the id the database generated for the new row.
        return chave.getKey().longValue();
    }

    @Transactional
    public void alterar(long id, Dados d) {
        // An unknown id is rejected here, so the UPDATE below is not left to match zero rows.
        if (porId(id).isEmpty()) {
            throw new IllegalArgumentException("Este fornecedor não existe.");
        }
        String razao = exigirRazao(d.razaoSocial());
        String documento = documentoLimpo(d.documento());
        // Passing this id excludes the supplier's own row from the duplicate check, so saving it
        // again with its current document does not fail.
        exigirDocumentoInedito(documento, id);

        var params = comoParametros(d, razao, documento);
        // Works because comoParametros returns a mutable HashMap; only the UPDATE's WHERE clause
        // needs the id.
        params.put("id", id);

        jdbc.sql("""
                UPDATE fornecedores SET razao_social = :razao, nome_fantasia = :fantasia,
                       tipo_pessoa = :tipo, cnpj_cpf = :doc, inscricao_estadual = :ie,
                       telefone = :fone, celular = :cel, email = :email, contato = :contato,
                       logradouro = :log, numero = :num, bairro = :bairro, municipio = :mun,
                       uf = :uf, cep = :cep, observacao = :obs, ativo = :ativo
                 WHERE id = :id
                """)
                .params(params)
                .update();
    }

    /** O fornecedor sai da listagem, mas continua existindo. */
    @Transactional
    public void desativar(long id) {
        // The row stays, so id lookups and the duplicate-document check still see it; only
        // procurar without incluirInativos hides it.
        jdbc.sql("UPDATE fornecedores SET ativo = 0 WHERE id = :id")
                .param("id", id).update();
    }

    @Transactional
    public void reativar(long id) {
        jdbc.sql("UPDATE fornecedores SET ativo = 1 WHERE id = :id")
                .param("id", id).update();
    }

    /**
     * Procura pelo nome (razão social ou fantasia) ou pelo CNPJ/CPF — só dígitos,
     * para funcionar com a máscara ou sem ela.
     */
    public List<Fornecedor> procurar(String termo, boolean incluirInativos) {
        // A null term is treated like an empty one. The digit-only copy lets "123.456" and
        // "123456" match the same stored document, because the query also strips '.', '-' and '/'
        // from cnpj_cpf.
        String limpo = termo == null ? "" : termo.trim();
        String digitos = limpo.replaceAll("\\D", "");
        // Flags go in as 1/0, and vazio=1 returns every row of the allowed status. Names match
        // case-insensitively anywhere in the text. The document branch is skipped when the term
        // has no digits, so a name search cannot match every document through an empty pattern.
        // Results sort by trade name, or by company name when it is null or empty, and are capped
        // at 300 rows.
        return jdbc.sql(PROJECAO + """
                 WHERE (:incluirInativos = 1 OR ativo = 1)
                   AND (:vazio = 1
                        OR razao_social LIKE '%' || :termo || '%' COLLATE NOCASE
                        OR COALESCE(nome_fantasia,'') LIKE '%' || :termo || '%' COLLATE NOCASE
                        OR (:digitos <> '' AND
                              REPLACE(REPLACE(REPLACE(COALESCE(cnpj_cpf,''), '.', ''), '-', ''),
                                      '/', '') LIKE '%' || :digitos || '%'))
                 ORDER BY COALESCE(NULLIF(nome_fantasia,''), razao_social)
                 LIMIT 300
                """)
                .param("incluirInativos", incluirInativos ? 1 : 0)
                .param("vazio", limpo.isEmpty() ? 1 : 0)
                .param("termo", limpo)
                .param("digitos", digitos)
                .query(COMO_FORNECEDOR)
                .list();
    }

    /**
     * Empty Optional when no row has this id; alterar relies on this to reject unknown suppliers.
     */
    public Optional<Fornecedor> porId(long id) {
        return jdbc.sql(PROJECAO + " WHERE id = :id")
                .param("id", id)
                .query(COMO_FORNECEDOR)
                .optional();
    }

    /**
     * ativo is stored as an integer; only 1 reads as active.
     */
    private static final RowMapper<Fornecedor> COMO_FORNECEDOR = (rs, n) -> new Fornecedor(
            rs.getLong("id"),
            rs.getString("razao_social"), rs.getString("nome_fantasia"),
            rs.getString("tipo_pessoa"), rs.getString("cnpj_cpf"), rs.getString("inscricao_estadual"),
            rs.getString("telefone"), rs.getString("celular"), rs.getString("email"), rs.getString("contato"),
            rs.getString("logradouro"), rs.getString("numero"), rs.getString("bairro"),
            rs.getString("municipio"), rs.getString("uf"), rs.getString("cep"),
            rs.getString("observacao"), rs.getInt("ativo") == 1);

    /**
     * A HashMap is used because many fields may be null, which Map.of would reject. tipoPessoa
     * defaults to "J" when absent, and ativo becomes 1 or 0. razao and documento arrive already
     * validated instead of being read from d.
     */
    private Map<String, Object> comoParametros(Dados d, String razao, String documento) {
        var p = new HashMap<String, Object>();
        p.put("razao", razao);
        p.put("fantasia", d.nomeFantasia());
        p.put("tipo", d.tipoPessoa() == null ? "J" : d.tipoPessoa());
        p.put("doc", documento);
        p.put("ie", d.inscricaoEstadual());
        p.put("fone", d.telefone());
        p.put("cel", d.celular());
        p.put("email", d.email());
        p.put("contato", d.contato());
        p.put("log", d.logradouro());
        p.put("num", d.numero());
        p.put("bairro", d.bairro());
        p.put("mun", d.municipio());
        p.put("uf", d.uf());
        p.put("cep", d.cep());
        p.put("obs", d.observacao());
        p.put("ativo", d.ativo() ? 1 : 0);
        return p;
    }

    private String exigirRazao(String razao) {
        if (razao == null || razao.isBlank()) {
            throw new IllegalArgumentException("O fornecedor precisa de um nome.");
        }
        // Stored trimmed, so "  Loja Central " becomes "Loja Central".
        return razao.trim();
    }

    private String documentoLimpo(String documento) {
        if (documento == null || documento.isBlank()) {
            return null;
        }
        // Every non-digit is stripped, so "12.345.678/0001-90" becomes 14 digits and passes, while
        // a 10-digit entry is rejected with its length in the message. Blank input yields null,
        // meaning no document.
        String digitos = documento.replaceAll("\\D", "");
        if (digitos.length() != 11 && digitos.length() != 14) {
            throw new IllegalArgumentException(
                    "CPF tem 11 dígitos e CNPJ tem 14 — este tem " + digitos.length() + ".");
        }
        return digitos;
    }

    /** Não pode haver dois fornecedores com o mesmo CNPJ/CPF. */
    private void exigirDocumentoInedito(String documento, Long ignorandoId) {
        if (documento == null) {
            return;
        }
        // Stored values are compared with '.', '-' and '/' removed, so a row saved with a mask
        // still collides with the clean digits. When :ignorar is null, the self-exclusion is
        // switched off.
        Long existente = jdbc.sql("""
                SELECT id FROM fornecedores
                 WHERE REPLACE(REPLACE(REPLACE(COALESCE(cnpj_cpf,''), '.', ''), '-', ''),
                               '/', '') = :doc
                   AND (:ignorar IS NULL OR id <> :ignorar)
                 LIMIT 1
                """)
                .param("doc", documento)
                .param("ignorar", ignorandoId)
                .query(Long.class)
                .optional()
                .orElse(null);
        if (existente != null) {
            throw new IllegalArgumentException(
                    "Já existe um fornecedor com este CNPJ (cadastro " + existente + ").");
        }
    }
}
