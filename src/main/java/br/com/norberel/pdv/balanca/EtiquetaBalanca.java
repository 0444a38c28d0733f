package br.com.norberel.pdv.balanca;

/**
 * Uma etiqueta EAN-13 de balança, lida. Tem peso (item pesável) ou valor (item
 * precificado). O PLU já vem como número, sem os zeros de preenchimento.
 *
 * <p>{@code dvValido} diz se o dígito verificador conferiu.
 */
public record EtiquetaBalanca(int plu, Long pesoMilesimo, Long valorCent, boolean dvValido,
        String codigo) {

    /**
     * Records built by LeitorEtiqueta.ler always carry exactly one of pesoMilesimo and valorCent,
     * and the other is null.
     */
    public boolean temPeso() { return pesoMilesimo != null; }

    public boolean temValor() { return valorCent != null; }
}
