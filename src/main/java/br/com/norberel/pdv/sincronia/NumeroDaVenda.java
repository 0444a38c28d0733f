package br.com.norberel.pdv.sincronia;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * O próximo número de venda desta instância, cada lado na sua faixa: a loja numera até
 * {@code sincronia.primeiro_numero_nuvem}, a nuvem numera acima dele.
 */
public final class NumeroDaVenda {

    private NumeroDaVenda() {
    }

    /**
     * O próximo número nesta instância, sem contar as vendas vindas de migração.
     */
    public static long proximo(JdbcClient jdbc, ConfiguracaoServico configuracoes) {
        boolean naNuvem = Origem.qualSou(configuracoes) == Origem.Qual.NUVEM;

        // This limit comes from configuration, default 500000. It is separate from
        // PRIMEIRO_ID_DA_NUVEM, which bounds ids rather than sale numbers.
        long piso = naNuvem ? configuracoes.inteiro("sincronia.primeiro_numero_nuvem", 500000L) : 0L;
        long teto = naNuvem ? Long.MAX_VALUE
                : configuracoes.inteiro("sincronia.primeiro_numero_nuvem", 500000L);

        Long maior = jdbc.sql("""
                        SELECT MAX(numero) FROM vendas
                         WHERE origem <> 'migracao' AND numero > :piso AND numero <= :teto
                        """)
                .param("piso", piso).param("teto", teto)
                .query(Long.class).optional().orElse(null);

        // With no sales in range, the store starts at 1 and the cloud at 500001.
        return (maior == null ? piso : maior) + 1;
    }
}
