/*
 * Keeps the issuing company's data as a single row with id 1 in the empresa table. atual reads
 * that row into the Empresa record. salvar validates the incoming record, normalizes its fields,
 * upserts the row and returns what atual reads back within the same transaction. Failures are
 * raised as EmpresaInvalida carrying the offending field's name, and the CNPJ check is public and
 * static, so it works without the database.
 */
package br.com.norberel.pdv.config;

import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * O cadastro da empresa emitente. Uma linha, id=1.
 */
@Service
public class EmpresaServico {

    private final JdbcClient jdbc;

    public record Empresa(
        String cnpj,
        String razaoSocial,
        String nomeFantasia,
        String inscricaoEstadual,
        String inscricaoMunicipal,
        int crt,
        String logradouro,
        String numero,
        String complemento,
        String bairro,
        String codigoMunicipio,
        String municipio,
        String uf,
        int codigoUf,
        String cep,
        String telefone,
        String email
    ) {}

    /** O que falta para o XML não sair furado — nomeado, para a tela mostrar. */
    public static class EmpresaInvalida extends RuntimeException {
        private final String campo;
        public EmpresaInvalida(String campo, String mensagem) { super(mensagem); this.campo = campo; }
        public String campo() { return campo; }
    }

    public EmpresaServico(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    public Optional<Empresa> atual() {
        // Only id 1 is queried, so optional() sees zero or one row and an empty table gives an
        // empty Optional; getInt turns a NULL crt or codigo_uf into 0.
        return jdbc.sql("""
                SELECT cnpj, razao_social, nome_fantasia, inscricao_estadual, inscricao_municipal,
                       crt, logradouro, numero, complemento, bairro, codigo_municipio, municipio,
                       uf, codigo_uf, cep, telefone, email
                  FROM empresa WHERE id = 1
                """)
            .query((rs, n) -> new Empresa(
                rs.getString("cnpj"),
                rs.getString("razao_social"),
                rs.getString("nome_fantasia"),
                rs.getString("inscricao_estadual"),
                rs.getString("inscricao_municipal"),
                rs.getInt("crt"),
                rs.getString("logradouro"),
                rs.getString("numero"),
                rs.getString("complemento"),
                rs.getString("bairro"),
                rs.getString("codigo_municipio"),
                rs.getString("municipio"),
                rs.getString("uf"),
                rs.getInt("codigo_uf"),
                rs.getString("cep"),
                rs.getString("telefone"),
                rs.getString("email")))
            .optional();
    }

    /** Upsert por id=1, depois de validar CNPJ, razão social, CRT e código IBGE. */
    @Transactional
    public Empresa salvar(Empresa e) {
        // Punctuation is stripped first, so "11.222.333/0001-81" is checked and stored as
        // "11222333000181".
        String cnpj = somenteDigitos(e.cnpj());
        if (!cnpjValido(cnpj)) {
            throw new EmpresaInvalida("cnpj", "CNPJ inválido: o dígito verificador não fecha");
        }
        if (e.razaoSocial() == null || e.razaoSocial().isBlank()) {
            throw new EmpresaInvalida("razaoSocial", "A razão social é obrigatória na nota");
        }
        if (e.crt() < 1 || e.crt() > 3) {
            throw new EmpresaInvalida("crt", "Regime tributário vai de 1 a 3");
        }
        String municipio = somenteDigitos(e.codigoMunicipio());
        // An empty or absent municipality code is allowed and stored as null; otherwise exactly
        // seven digits must remain after stripping non-digits.
        if (!municipio.isEmpty() && municipio.length() != 7) {
            throw new EmpresaInvalida("codigoMunicipio", "O código IBGE do município tem 7 dígitos");
        }
        // Upsert on id: the first save inserts row 1 and later saves overwrite every column, so a
        // field sent blank clears it. Free text is trimmed with blanks becoming null, while IE,
        // CEP and phone keep digits only (empty string when none); uf is uppercased, "MG" when
        // null, and a codigoUf of 0 becomes 31.
        jdbc.sql("""
                INSERT INTO empresa (id, cnpj, razao_social, nome_fantasia, inscricao_estadual,
                    inscricao_municipal, crt, logradouro, numero, complemento, bairro,
                    codigo_municipio, municipio, uf, codigo_uf, cep, telefone, email,
                    atualizado_em)
                VALUES (1, :cnpj, :razao, :fantasia, :ie, :im, :crt, :logradouro, :numero,
                        :complemento, :bairro, :codMunicipio, :municipio, :uf, :codUf, :cep,
                        :telefone, :email, datetime('now','localtime'))
                ON CONFLICT(id) DO UPDATE SET
                    cnpj = :cnpj, razao_social = :razao, nome_fantasia = :fantasia,
                    inscricao_estadual = :ie, inscricao_municipal = :im, crt = :crt,
                    logradouro = :logradouro, numero = :numero, complemento = :complemento,
                    bairro = :bairro, codigo_municipio = :codMunicipio, municipio = :municipio,
                    uf = :uf, codigo_uf = :codUf, cep = :cep, telefone = :telefone,
                    email = :email, atualizado_em = datetime('now','localtime')
                """)
            .param("cnpj", cnpj)
            .param("razao", e.razaoSocial().trim())
            .param("fantasia", vazioParaNulo(e.nomeFantasia()))
            .param("ie", somenteDigitos(e.inscricaoEstadual()))
            .param("im", vazioParaNulo(e.inscricaoMunicipal()))
            .param("crt", e.crt())
            .param("logradouro", vazioParaNulo(e.logradouro()))
            .param("numero", vazioParaNulo(e.numero()))
            .param("complemento", vazioParaNulo(e.complemento()))
            .param("bairro", vazioParaNulo(e.bairro()))
            .param("codMunicipio", vazioParaNulo(municipio))
            .param("municipio", vazioParaNulo(e.municipio()))
            .param("uf", e.uf() == null ? "MG" : e.uf().toUpperCase())
            .param("codUf", e.codigoUf() == 0 ? 31 : e.codigoUf())
            .param("cep", somenteDigitos(e.cep()))
            .param("telefone", somenteDigitos(e.telefone()))
            .param("email", vazioParaNulo(e.email()))
            .update();
        // Reading back returns the normalized row; it was just written in this transaction, so it
        // is expected to be present.
        return atual().orElseThrow();
    }

    /**
     * Validação pelos dígitos verificadores do CNPJ; sequências de um só
     * dígito repetido são recusadas.
     */
    public static boolean cnpjValido(String cnpj) {
        String d = somenteDigitos(cnpj);
        if (d.length() != 14) return false;
        // A string of one repeated digit is refused before any arithmetic.
        if (d.chars().distinct().count() == 1) return false;
        // For 11222333000181 the first sum is 102, remainder 3, digit 8; the second sum over
        // 1122233300018 is 120, remainder 10, digit 1; both match, so it is valid.
        int dv1 = digito(d, 12);
        int dv2 = digito(d, 13);
        return dv1 == d.charAt(12) - '0' && dv2 == d.charAt(13) - '0';
    }

    private static int digito(String cnpj, int posicao) {
        // The 13-weight set for the second digit also covers the stored first check digit, so that
        // digit takes part in both checks.
        int[] pesos = posicao == 12
            ? new int[]{5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2}
            : new int[]{6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        int soma = 0;
        for (int i = 0; i < pesos.length; i++) {
            soma += (cnpj.charAt(i) - '0') * pesos[i];
        }
        int resto = soma % 11;
        // Remainders 0 and 1 map to digit 0 and any other remainder r to 11 - r, keeping the
        // result within 0..9.
        return resto < 2 ? 0 : 11 - resto;
    }

    private static String somenteDigitos(String s) {
        // null becomes an empty string, so callers can test length or isEmpty without null checks.
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String vazioParaNulo(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
