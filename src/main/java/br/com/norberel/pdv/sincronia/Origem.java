package br.com.norberel.pdv.sincronia;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * De que lado da sincronia esta instância está, e as faixas de id de cada lado: abaixo de
 * {@link #PRIMEIRO_ID_DA_NUVEM}, ids da loja; dali para cima, ids da nuvem.
 */
public final class Origem {

    /** O primeiro id da faixa da nuvem. */
    public static final long PRIMEIRO_ID_DA_NUVEM = 5_000_000;

    public enum Qual {
        LOJA,
        NUVEM
    }

    private Origem() {
    }

    /**
     * Lê {@code sincronia.origem}: só {@code nuvem} identifica a nuvem; o resto é loja.
     */
    public static Qual qualSou(ConfiguracaoServico configuracoes) {
        // Only "nuvem", in any case, means cloud. A missing key defaults to "loja", and any other
        // text also means store.
        return "nuvem".equalsIgnoreCase(configuracoes.texto("sincronia.origem", "loja"))
                ? Qual.NUVEM : Qual.LOJA;
    }

    /**
     * Onde esta instância começa a numerar.
     */
    public static long primeiroId(ConfiguracaoServico configuracoes) {
        return qualSou(configuracoes) == Qual.NUVEM ? PRIMEIRO_ID_DA_NUVEM : 1L;
    }

    /**
     * The sequence is set to 4_999_999, so the next AUTOINCREMENT id is 5_000_000. The insert
     * covers a missing row. The update only raises, never lowers.
     */
    public static void reservarFaixa(JdbcClient jdbc, String tabela) {
        // Leva a sequência da tabela ao início da faixa da nuvem, criando-a se preciso e sem recuá-la.
        jdbc.sql("""
                INSERT INTO sqlite_sequence (name, seq)
                SELECT :t, :inicio
                 WHERE NOT EXISTS (SELECT 1 FROM sqlite_sequence WHERE name = :t)
                """).param("t", tabela).param("inicio", PRIMEIRO_ID_DA_NUVEM - 1).update();
        jdbc.sql("UPDATE sqlite_sequence SET seq = :inicio WHERE name = :t AND seq < :inicio")
                .param("t", tabela).param("inicio", PRIMEIRO_ID_DA_NUVEM - 1).update();
    }

    /**
     * O próximo id que esta instância pode dar a um registro que nasce aqui: {@code MAX(id)+1}
     * sobre os ids da faixa própria.
     */
    public static long proximoIdLocal(JdbcClient jdbc, ConfiguracaoServico configuracoes, String tabela) {
        boolean nuvem = qualSou(configuracoes) == Qual.NUVEM;
        // Each side counts only its own range, so ids received from the other side never push this
        // side's next id.
        String condicao = nuvem ? "id >= :limite" : "id < :limite";
        Long max = jdbc.sql("SELECT MAX(id) FROM " + tabela + " WHERE " + condicao)
                .param("limite", PRIMEIRO_ID_DA_NUVEM).query(Long.class).optional().orElse(null);
        // On an empty range the store gets 1 and the cloud gets 5_000_000.
        long base = max != null ? max : (nuvem ? PRIMEIRO_ID_DA_NUVEM - 1 : 0L);
        return base + 1;
    }

    /**
     * A mesma conta, como subconsulta SQL para ser usada dentro de um INSERT.
     */
    public static String proximoIdLocalSql(ConfiguracaoServico configuracoes, String tabela) {
        boolean nuvem = qualSou(configuracoes) == Qual.NUVEM;
        String condicao = nuvem ? "id >= " + PRIMEIRO_ID_DA_NUVEM : "id < " + PRIMEIRO_ID_DA_NUVEM;
        String base = nuvem ? String.valueOf(PRIMEIRO_ID_DA_NUVEM - 1) : "0";
        // For a store and vendas, this yields "(SELECT COALESCE(MAX(id), 0) + 1 FROM vendas WHERE
        // id < 5000000)". The table name goes in as given.
        return "(SELECT COALESCE(MAX(id), " + base + ") + 1 FROM " + tabela + " WHERE " + condicao + ")";
    }

}
