package br.com.norberel.pdv.sincronia;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * Grava nas configurações o lado desta instância e as chaves da nuvem declarados no ambiente do
 * contêiner. Só regrava quando o valor declarado difere do gravado.
 */
public final class QuemEuSou {

    private static final Logger log = LoggerFactory.getLogger(QuemEuSou.class);

    /** A variável de ambiente que declara o lado desta instância: {@code loja} ou {@code nuvem}. */
    public static final String VARIAVEL = "PDV_SINCRONIA_ORIGEM";

    private QuemEuSou() {
    }

    /** Tabelas cuja sequência a nuvem leva para a própria faixa de ids. */
    private static final List<String> TABELAS_DA_REPLICA = List.of(
            "categorias", "fornecedores", "clientes", "produtos", "produto_codigos",
            "estoque_movimentos", "caixa_sessoes", "caixa_movimentos", "vendas", "venda_itens",
            "venda_pagamentos", "usuarios", "contas", "conta_baixas");

    /** As variáveis de ambiente e as chaves de configuração que elas definem. */
    private static final Map<String, String> DO_AMBIENTE = Map.of(
            "PDV_NUVEM_URL", "nuvem.url",
            "PDV_NUVEM_TOKEN", "nuvem.token");

    /**
     * Lê o ambiente e grava o que nele foi declarado.
     */
    public static void gravar(DataSource ds) {
        JdbcClient jdbc = JdbcClient.create(ds);
        // The origin is written first. The order between the two keys is not fixed, since Map.of
        // iteration order is unspecified.
        gravar(jdbc, System.getenv(VARIAVEL));
        DO_AMBIENTE.forEach((variavel, chave) -> gravarChave(jdbc, chave, System.getenv(variavel)));
    }

    /**
     * Grava a chave só quando o valor veio preenchido e difere do que já está gravado.
     */
    static void gravarChave(JdbcClient jdbc, String chave, String valor) {
        // A missing or blank variable changes nothing, and the stored value stays.
        if (valor == null || valor.isBlank()) {
            return;
        }
        String limpo = valor.trim();
        String atual = jdbc.sql("SELECT valor FROM configuracoes WHERE chave = :c")
                .param("c", chave).query(String.class).optional().orElse(null);
        // The comparison uses the trimmed value, so surrounding spaces alone never cause a
        // rewrite.
        if (limpo.equals(atual)) {
            return;
        }
        // tipo, grupo and descricao are set only when the key is new. On conflict, only valor
        // changes.
        jdbc.sql("""
                INSERT INTO configuracoes (chave, valor, tipo, grupo, descricao)
                VALUES (:c, :v, 'texto', 'nuvem', 'Definida pelo ambiente do contêiner')
                ON CONFLICT (chave) DO UPDATE SET valor = :v
                """)
                .param("c", chave).param("v", limpo).update();
        log.info("Configuração '{}' definida pelo ambiente do contêiner", chave);
    }

    static void gravar(JdbcClient jdbc, String declarada) {
        if (declarada == null || declarada.isBlank()) {
            return;
        }
        // The value is normalized before both the check and the comparison, so " Nuvem " is stored
        // as "nuvem".
        String valor = declarada.trim().toLowerCase();
        if (!valor.equals("loja") && !valor.equals("nuvem")) {
            throw new IllegalStateException(VARIAVEL + " só aceita 'loja' ou 'nuvem'; veio: " + declarada);
        }
        String atual = jdbc.sql("SELECT valor FROM configuracoes WHERE chave = 'sincronia.origem'")
                .query(String.class).optional().orElse(null);
        if (!valor.equals(atual)) {
            jdbc.sql("""
                    INSERT INTO configuracoes (chave, valor, tipo, grupo, descricao)
                    VALUES ('sincronia.origem', :v, 'texto', 'sincronia',
                            'De que lado esta instância está: loja ou nuvem')
                    ON CONFLICT (chave) DO UPDATE SET valor = :v
                    """)
                    .param("v", valor).update();
            log.info("Esta instância passa a se identificar como '{}' (era '{}')", valor,
                    atual == null ? "não definida" : atual);
        }
        // This runs on every call, even when the origin was already "nuvem". Because reservarFaixa
        // only raises, sequences at or above 4_999_999 are left untouched.
        if (valor.equals("nuvem")) {
            // Na nuvem, as sequências das tabelas replicadas passam para a faixa da nuvem.
            TABELAS_DA_REPLICA.forEach(tabela -> Origem.reservarFaixa(jdbc, tabela));
        }
    }
}
