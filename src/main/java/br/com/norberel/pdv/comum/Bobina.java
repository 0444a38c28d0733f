package br.com.norberel.pdv.comum;

import br.com.norberel.pdv.config.ConfiguracaoServico;

/**
 * Largura da bobina em caracteres, segundo a configuração.
 */
public final class Bobina {

    public static final int COLUNAS_PADRAO = 48;

    private Bobina() {}

    /** Quantas colunas a bobina tem, segundo a configuração. Abaixo de 24, vale o padrão. */
    public static int colunas(ConfiguracaoServico configuracoes) {
        long configurado = configuracoes.inteiro("impressora.colunas", COLUNAS_PADRAO);
        // A configured value of 24 or more is used as is; zero, negatives and anything under 24
        // fall back to 48.
        return configurado < 24 ? COLUNAS_PADRAO : (int) configurado;
    }
}
