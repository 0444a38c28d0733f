package br.com.norberel.pdv.validade;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

/**
 * Barra gravações feitas no acesso online: o que se grava lá não chega ao computador da loja.
 */
final class SoNaLoja {

    /**
     * Not meant to be instantiated.
     */
    private SoNaLoja() {}

    /** Solta a exceção se a origem deste PDV for o acesso online. */
    static void exigir(ConfiguracaoServico configuracoes, String oQue) {
        // Only the online origin is refused; any other origin passes.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) {
            throw new IllegalStateException(oQue + " se ajusta no computador da loja. O que se grava"
                    + " aqui, no acesso online, não chega a ela — abra o PDV no computador da loja.");
        }
    }
}
