package br.com.norberel.pdv.balanca;

/**
 * Um PLU pra mandar pras balanças.
 *
 * @param plu          número do PLU (0..999999).
 * @param descricao    o que a balança mostra; nulo vira vazio.
 * @param precoCent    preço em centavos, até 6 dígitos.
 * @param validadeDias dias de validade (0..999).
 * @param tipo         {@link #PESAVEL} ('P') ou {@link #UNITARIO} ('U').
 */
public record ItemBalanca(int plu, String descricao, long precoCent, int validadeDias, char tipo) {

    public static final char PESAVEL = 'P';
    public static final char UNITARIO = 'U';

    /**
     * These ranges match the fixed widths of LayoutItensMgv (6-digit PLU and price, 3-digit
     * validity), so a record there always has 38 positions.
     */
    public ItemBalanca {
        if (plu < 0 || plu > 999_999) {
            throw new IllegalArgumentException("PLU fora da faixa da balança (0..999999): " + plu);
        }
        if (precoCent < 0 || precoCent > 999_999) {
            throw new IllegalArgumentException("Preço não cabe nos 6 dígitos da balança: " + precoCent);
        }
        if (validadeDias < 0 || validadeDias > 999) {
            throw new IllegalArgumentException("Validade fora da faixa (0..999): " + validadeDias);
        }
        // Null becomes empty here, and LayoutItensMgv.ajusta relies on that.
        descricao = descricao == null ? "" : descricao;
    }

    /** Atalho pra item pesável. */
    public static ItemBalanca pesavel(int plu, String descricao, long precoCent, int validadeDias) {
        return new ItemBalanca(plu, descricao, precoCent, validadeDias, PESAVEL);
    }
}
