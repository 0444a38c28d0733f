/*
 * Keeps the store's client records in a SQL table through JdbcClient: creating, editing,
 * deactivating, reactivating, searching, and checking whether a record has what an NF-e needs.
 * Writes first validate the name and the CPF/CNPJ (length, mod-11 check digits, no duplicate among
 * other clients). They then turn the Dados record into a named-parameter map and, when the current
 * user is not the owner, overwrite the credit and block parameters before the SQL runs. Every
 * write finishes by passing the touched row id to the Anotador built in the constructor. Reads
 * share one column projection and one row mapper, so Cliente comes back with zeros instead of
 * nulls for credit and flags.
 */
package br.com.norberel.pdv.cadastro;

import br.com.norberel.pdv.acesso.QuemEstaUsando;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Anotador;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Clientes da loja.
 *
 *  1. CPF/CNPJ não se repete.
 *  2. Na criação, só o DONO define crédito, crédito livre e bloqueio.
 *  3. Inativar é sinalizar, nunca apagar: cliente desativado some da
 *     busca, mas continua no banco.
 */
@Service
public class Clientes {

    private final JdbcClient jdbc;
    /**
     * Built in the constructor from the same JdbcClient rather than injected; configuracoes is
     * also handed to Origem when a new id is allocated.
     */
    private final ConfiguracaoServico configuracoes;
    private final Anotador anotador;

    /**
     * Shared SELECT for every read; limit, credito_livre and bloqueado are coalesced to 0 so
     * COMO_CLIENTE can read them as primitives even where they were never set. Callers append
     * their own WHERE.
     */
    private static final String PROJECAO = """
            SELECT id, nome, tipo_pessoa, cnpj_cpf, telefone, email, logradouro, numero,
                   bairro, codigo_municipio, municipio, uf, cep, inscricao_estadual,
                   indicador_ie, COALESCE(limite_credito_cent, 0) AS limite, ativo,
                   COALESCE(credito_livre, 0) AS credito_livre, COALESCE(bloqueado, 0) AS bloqueado
              FROM clientes
            """;

    /**
     * Cliente como a tela manda. {@code creditoLivre} e {@code bloqueado}
     * podem vir nulos: na alteração, nulo mantém o valor do banco.
     */
    public record Dados(String nome, String tipoPessoa, String documento,
                        String telefone, String email, String logradouro, String numero,
                        String bairro, String codigoMunicipio, String municipio, String uf,
                        String cep, String inscricaoEstadual, String indicadorIe,
                        long limiteCreditoCent, boolean ativo,
                        Boolean creditoLivre, Boolean bloqueado) {

        /**
         * Form for callers without the two owner flags: both stay null, which criar stores as 0
         * and alterar reads as "keep the stored value".
         */
        public Dados(String nome, String tipoPessoa, String documento,
                     String telefone, String email, String logradouro, String numero,
                     String bairro, String codigoMunicipio, String municipio, String uf,
                     String cep, String inscricaoEstadual, String indicadorIe,
                     long limiteCreditoCent, boolean ativo) {
            this(nome, tipoPessoa, documento, telefone, email, logradouro, numero,
                    bairro, codigoMunicipio, municipio, uf, cep, inscricaoEstadual,
                    indicadorIe, limiteCreditoCent, ativo, null, null);
        }
    }

    /**
     * Row as read back; unlike Dados, the flags are plain booleans, and documento holds whatever
     * is in cnpj_cpf.
     */
    public record Cliente(long id, String nome, String tipoPessoa, String documento,
                          String telefone, String email, String logradouro, String numero,
                          String bairro, String codigoMunicipio, String municipio, String uf,
                          String cep, String inscricaoEstadual, String indicadorIe,
                          long limiteCreditoCent, boolean ativo, boolean creditoLivre,
                          boolean bloqueado) {
    }

    // ---- criação e alteração ---------------------------------------------

    public Clientes(JdbcClient jdbc) {
        this.jdbc = jdbc;
        this.configuracoes = new ConfiguracaoServico(jdbc);
        this.anotador = new Anotador(jdbc, configuracoes);
    }

    @Transactional
    public long criar(Dados d) {
        // Validation runs before any id is allocated, so a bad name or document throws
        // IllegalArgumentException without touching the table.
        String nome = exigirNome(d.nome());
        String doc = documentoLimpo(d.documento(), d.tipoPessoa());
        // null for ignorandoId: on creation every existing client counts as a possible duplicate.
        exigirDocumentoInedito(doc, null);
        Map<String, Object> p = comoParametros(d, nome, doc);
        // quem não é dono não cria com crédito nem com bloqueio nas mãos:
        // a tela manda, o servidor decide.
        if (!ehDono()) {
            // For a non-owner the limit and both flags are forced to zero whatever the request
            // sent; limiteCreditoCent 50000 with bloqueado true is stored as 0 and 0.
            p.put("limite", 0L);
            p.put("livre", 0);
            p.put("bloqueado", 0);
        }

        // The id comes from Origem.proximoIdLocal for the clientes table, not from the INSERT, so
        // it has to be in the parameters before the statement runs.
        long id = Origem.proximoIdLocal(jdbc, configuracoes, "clientes");
        p.put("id", id);
        // COALESCE(:livre, 0) and COALESCE(:bloqueado, 0) turn the nulls left by the short Dados
        // constructor into 0, since a new row has no stored value to keep.
        jdbc.sql("""
                INSERT INTO clientes (id, nome, tipo_pessoa, cnpj_cpf, telefone, email, logradouro,
                                      numero, bairro, codigo_municipio, municipio, uf, cep,
                                      inscricao_estadual, indicador_ie, limite_credito_cent,
                                      ativo, credito_livre, bloqueado)
                VALUES (:id, :nome, :tipo, :doc, :fone, :email, :log, :num, :bairro, :codmun, :mun,
                        :uf, :cep, :ie, :indie, :limite, :ativo, COALESCE(:livre, 0),
                        COALESCE(:bloqueado, 0))
                """)
                .params(p).update();
        // Runs inside the same transaction as the insert, after it, with the new id.
        anotador.anotarLinha("clientes", "id", id);
        return id;
    }

    @Transactional
    public void alterar(long id, Dados d) {
        // The current row is loaded first both to reject unknown ids and to supply the stored
        // credit limit for non-owners below.
        Optional<Cliente> atual = porId(id);
        if (atual.isEmpty()) {
            throw new IllegalArgumentException("Este cliente não existe.");
        }
        String nome = exigirNome(d.nome());
        String doc = documentoLimpo(d.documento(), d.tipoPessoa());
        // Passing the client's own id lets it keep its document while still refusing one held by
        // another client.
        exigirDocumentoInedito(doc, id);
        Map<String, Object> p = comoParametros(d, nome, doc);
        // quem não é dono não mexe em crédito nem em bloqueio: valem os do banco.
        if (!ehDono()) {
            // Unlike criar, a non-owner's edit keeps the stored limit instead of zeroing it, and
            // the null flags make the COALESCEs in the UPDATE leave credito_livre and bloqueado as
            // they are.
            p.put("limite", atual.get().limiteCreditoCent());
            p.put("livre", null);
            p.put("bloqueado", null);
        }
        p.put("id", id);
        // crédito livre e bloqueio nulos mantêm o valor do banco
        jdbc.sql("""
                UPDATE clientes SET nome = :nome, tipo_pessoa = :tipo, cnpj_cpf = :doc,
                       telefone = :fone, email = :email, logradouro = :log, numero = :num,
                       bairro = :bairro, codigo_municipio = :codmun, municipio = :mun,
                       uf = :uf, cep = :cep, inscricao_estadual = :ie, indicador_ie = :indie,
                       limite_credito_cent = :limite, ativo = :ativo,
                       credito_livre = COALESCE(:livre, credito_livre),
                       bloqueado = COALESCE(:bloqueado, bloqueado)
                 WHERE id = :id
                """)
                .params(p).update();
        anotador.anotarLinha("clientes", "id", id);
    }

    // ---- inativar que não descasa ----------------------------------------

    /** Some da busca, guarda o histórico. */
    @Transactional
    public void desativar(long id) {
        // Only the ativo flag changes, so the row stays; an unknown id updates no row and raises
        // no error.
        jdbc.sql("UPDATE clientes SET ativo = 0 WHERE id = :id").param("id", id).update();
        anotador.anotarLinha("clientes", "id", id);
    }

    @Transactional
    public void reativar(long id) {
        jdbc.sql("UPDATE clientes SET ativo = 1 WHERE id = :id").param("id", id).update();
        anotador.anotarLinha("clientes", "id", id);
    }

    // ---- busca -----------------------------------------------------------

    public List<Cliente> procurar(String termo, boolean incluirInativos) {
        // A null term counts as empty; the trimmed text searches names, and its digits alone
        // search documents and phones.
        String t = termo == null ? "" : termo.trim();
        // Everything but digits is removed, so "123.456" becomes "123456", while "Ana" becomes ""
        // and switches the document and phone match off.
        String digitos = t.replaceAll("\\D", "");
        // Stored documents lose dots, dashes and slashes, and stored phones lose parentheses,
        // dashes and spaces before the LIKE, so a term typed with or without punctuation finds the
        // same rows; an empty term matches every row, and results are ordered by name and capped
        // at 300.
        return jdbc.sql(PROJECAO + """
                 WHERE (:incluirInativos = 1 OR ativo = 1)
                   AND (:vazio = 1
                        OR nome LIKE '%' || :termo || '%' COLLATE NOCASE
                        OR (:digitos <> '' AND (
                              REPLACE(REPLACE(REPLACE(COALESCE(cnpj_cpf,''), '.', ''), '-', ''),
                                      '/', '') LIKE '%' || :digitos || '%'
                           OR REPLACE(REPLACE(REPLACE(REPLACE(COALESCE(telefone,''), '(', ''),
                                      ')', ''), '-', ''), ' ', '') LIKE '%' || :digitos || '%')))
                 ORDER BY nome
                 LIMIT 300
                """)
                .param("incluirInativos", incluirInativos ? 1 : 0)
                .param("vazio", t.isEmpty() ? 1 : 0)
                .param("termo", t)
                .param("digitos", digitos)
                .query(COMO_CLIENTE).list();
    }

    public Optional<Cliente> porId(long id) {
        // optional() yields an empty Optional when no row has this id.
        return jdbc.sql(PROJECAO + " WHERE id = :id")
                .param("id", id).query(COMO_CLIENTE).optional();
    }

    /**
     * O que falta no cadastro para emitir NF-e para o cliente; lista vazia
     * quando nada falta.
     */
    public List<String> faltaParaNfe(long id) {
        // An unknown id is reported as a missing item rather than thrown, so the caller gets a
        // list in every case.
        Optional<Cliente> t = porId(id);
        if (t.isEmpty()) {
            return List.of("o cliente não existe");
        }
        Cliente c = t.get();
        List<String> falta = new ArrayList<>();
        if (vazio(c.documento())) {
            falta.add("CNPJ ou CPF");
        }
        // The five address fields are reported together as one item; numero is not checked.
        if (vazio(c.logradouro()) || vazio(c.bairro()) || vazio(c.municipio())
                || vazio(c.uf()) || vazio(c.cep())) {
            falta.add("endereço completo (rua, bairro, cidade, UF e CEP)");
        }
        if (vazio(c.codigoMunicipio())) {
            falta.add("código IBGE da cidade");
        }
        // Inscrição estadual is required only when indicadorIe is exactly "1"; comoParametros
        // stores "9" when none is sent, so such clients are not asked for it.
        if ("1".equals(c.indicadorIe()) && vazio(c.inscricaoEstadual())) {
            falta.add("inscrição estadual");
        }
        return falta;
    }

    /**
     * Flags become true only when the column holds exactly 1; any other value, including the 0
     * from the COALESCE in PROJECAO, reads as false.
     */
    private static final RowMapper<Cliente> COMO_CLIENTE =
            (rs, n) -> new Cliente(rs.getLong("id"), rs.getString("nome"), rs.getString("tipo_pessoa"),
                    rs.getString("cnpj_cpf"), rs.getString("telefone"), rs.getString("email"),
                    rs.getString("logradouro"), rs.getString("numero"), rs.getString("bairro"),
                    rs.getString("codigo_municipio"), rs.getString("municipio"), rs.getString("uf"),
                    rs.getString("cep"), rs.getString("inscricao_estadual"), rs.getString("indicador_ie"),
                    rs.getLong("limite"), rs.getInt("ativo") == 1, rs.getInt("credito_livre") == 1,
                    rs.getInt("bloqueado") == 1);

    // ---- regras ----------------------------------------------------------

    private Map<String, Object> comoParametros(Dados d, String nome, String doc) {
        // Keys match the named parameters of both the INSERT and the UPDATE; criar and alterar may
        // overwrite limite, livre and bloqueado afterwards.
        HashMap<String, Object> p = new HashMap<>();
        p.put("nome", nome);
        // A missing tipoPessoa is stored as "F".
        p.put("tipo", d.tipoPessoa() == null ? "F" : d.tipoPessoa());
        p.put("doc", doc);
        p.put("fone", d.telefone());
        p.put("email", d.email());
        p.put("log", d.logradouro());
        p.put("num", d.numero());
        p.put("bairro", d.bairro());
        p.put("codmun", d.codigoMunicipio());
        p.put("mun", d.municipio());
        p.put("uf", d.uf());
        p.put("cep", d.cep());
        p.put("ie", d.inscricaoEstadual());
        // A missing indicator is stored as "9".
        p.put("indie", d.indicadorIe() == null ? "9" : d.indicadorIe());
        p.put("limite", d.limiteCreditoCent());
        p.put("ativo", d.ativo() ? 1 : 0);
        // null = sem valor = manter o do banco
        p.put("livre", d.creditoLivre() == null ? null : (d.creditoLivre() ? 1 : 0));
        p.put("bloqueado", d.bloqueado() == null ? null : (d.bloqueado() ? 1 : 0));
        return p;
    }

    private static boolean ehDono() {
        // When QuemEstaUsando.agora() is empty the call is treated as the owner's, so the credit
        // fields are then kept as sent.
        return QuemEstaUsando.agora().map(u -> u.perfil().ehDono()).orElse(true);
    }

    private String exigirNome(String nome) {
        if (nome == null || nome.isBlank()) {
            throw new IllegalArgumentException("O cliente precisa de um nome.");
        }
        // The stored name is trimmed: "  Ana  " becomes "Ana".
        return nome.trim();
    }

    /** Sem documento volta nulo; com documento, é validado. */
    private String documentoLimpo(String doc, String tipoPessoa) {
        if (doc == null || doc.isBlank()) {
            // A blank document becomes null, which also makes exigirDocumentoInedito skip the
            // duplicate check.
            return null;
        }
        String limpo = documentoNormalizado(doc);
        // Length is checked on the normalized text, so "123.456.789-09" counts as 11 and goes on
        // to the check-digit test.
        if (limpo.length() != 11 && limpo.length() != 14) {
            throw new IllegalArgumentException("CPF tem 11 dígitos e CNPJ tem 14 — este tem "
                    + limpo.length() + ".");
        }
        if (!documentoValido(limpo)) {
            throw new IllegalArgumentException(limpo.length() == 11
                    ? "Este CPF não existe: o dígito verificador não fecha. Confira o número."
                    : "Este CNPJ não existe: o dígito verificador não fecha. Confira o número.");
        }
        return limpo;
    }

    // ---- CPF/CNPJ ----------------------------------------------------------
    // Dígitos verificadores por mód-11. Documentos com todos os caracteres
    // iguais ("11111111111") são rejeitados. No CNPJ alfanumérico cada
    // caractere conta pelo código menos 48 (letras A=17 … Z=42), e o
    // segundo verificador inclui o primeiro na soma.

    /** PURO: tira pontuação e põe maiúsculas: "123.456.789-09" -> "12345678909". */
    public static String documentoNormalizado(String doc) {
        return doc == null ? "" : doc.replaceAll("[^0-9A-Za-z]", "").toUpperCase(Locale.ROOT);
    }

    /** PURO: 11 caracteres = CPF; 14 = CNPJ, numérico ou alfanumérico. */
    public static boolean documentoValido(String doc) {
        // Any length other than 11 or 14 gives false, with no exception.
        String d = documentoNormalizado(doc);
        return d.length() == 11 ? cpfValido(d) : d.length() == 14 && cnpjValido(d);
    }

    /** PURO: os dois dígitos verificadores do CPF. Regra: CPF é sempre só número. */
    public static boolean cpfValido(String cpf) {
        String d = cpf == null ? "" : cpf;
        // Letters are refused here, and eleven equal digits are rejected even though their check
        // digits would compute correctly.
        if (!d.matches("\\d{11}") || d.chars().distinct().count() == 1) {
            return false;
        }
        // For "12345678909": weights 10..2 on the first nine digits sum to 210, and 210 % 11 = 1,
        // so the first digit is 0; weights 11..2 on the first ten sum to 255, and 255 % 11 = 2, so
        // the second is 11 - 2 = 9; both match.
        return digitoCpf(d, 9) == d.charAt(9) - '0'
                && digitoCpf(d, 10) == d.charAt(10) - '0';
    }

    /** Pesos decrescentes de {@code posicao + 1} a 2; mód-11 com resto < 2 virando 0. */
    private static int digitoCpf(String cpf, int posicao) {
        int soma = 0;
        for (int i = 0; i < posicao; i++) {
            // Weight for index i is posicao + 1 - i, so with posicao 9 index 0 weighs 10 and index
            // 8 weighs 2.
            soma += (cpf.charAt(i) - '0') * (posicao + 1 - i);
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    /** PURO: os dois dígitos verificadores do CNPJ — numérico OU alfanumérico. */
    public static boolean cnpjValido(String cnpj) {
        String d = cnpj == null ? "" : cnpj;
        // The first twelve characters may be uppercase letters or digits, but the two check
        // characters must be digits; lowercase input fails unless it went through
        // documentoNormalizado first.
        if (!d.matches("[0-9A-Z]{12}\\d{2}") || d.chars().distinct().count() == 1) {
            return false;
        }
        // For "11222333000181" the first sum is 102, and 102 % 11 = 3, giving digit 11 - 3 = 8;
        // the second sum, over thirteen characters including that 8, is 120, and 120 % 11 = 10,
        // giving digit 1; both match.
        return digitoCnpj(d, 12) == d.charAt(12) - '0'
                && digitoCnpj(d, 13) == d.charAt(13) - '0';
    }

    /**
     * Pesos 2..9 repetindo, DA DIREITA para a esquerda, sobre os
     * {@code posicao} primeiros caracteres; cada caractere conta pelo
     * código menos '0'. Com {@code posicao = 13} o primeiro verificador
     * entra na soma do segundo.
     */
    private static int digitoCnpj(String cnpj, int posicao) {
        int soma = 0;
        int peso = 2;
        for (int i = posicao - 1; i >= 0; i--) {
            soma += (cnpj.charAt(i) - '0') * peso;
            // After 9 the weight wraps to 2, so a twelve-character base is weighted 2..9 and then
            // 2..5 from right to left.
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    private void exigirDocumentoInedito(String doc, Long ignorandoId) {
        if (doc == null) {
            return;
        }
        // Stored documents are compared with dots, dashes and slashes stripped, so a row saved as
        // "123.456.789-09" still collides with "12345678909"; :ignorar IS NULL lets one query
        // serve both creation and editing.
        Long existente = jdbc.sql("""
                        SELECT id FROM clientes
                         WHERE REPLACE(REPLACE(REPLACE(COALESCE(cnpj_cpf,''), '.', ''), '-', ''),
                                       '/', '') = :doc
                           AND (:ignorar IS NULL OR id <> :ignorar)
                         LIMIT 1
                        """)
                .param("doc", doc).param("ignorar", ignorandoId)
                .query(Long.class).optional().orElse(null);
        // The message names the existing id so the user can find that record.
        if (existente != null) {
            throw new IllegalArgumentException(
                    "Já existe um cliente com este CPF/CNPJ (cadastro " + existente + ").");
        }
    }

    private boolean vazio(String s) {
        return s == null || s.isBlank();
    }
}
