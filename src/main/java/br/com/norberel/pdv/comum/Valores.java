package br.com.norberel.pdv.comum;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Única ponte entre <b>inteiros do banco</b> e <b>valores decimais</b>.
 *
 * <p>Dinheiro em centavos, quantidade em milésimos e percentual em centésimos de ponto são guardados como {@code long}.
 * Esta classe faz a conversão de um jeito só, com {@link RoundingMode#HALF_UP} e checagem de estouro.
 */
public final class Valores {

    private static final BigDecimal CEM = BigDecimal.valueOf(100);
    private static final BigDecimal MIL = BigDecimal.valueOf(1000);

    private Valores() {}

    /** Centavos para reais - {@code 199L} vira {@code 1.99}. */
    public static BigDecimal reais(long centavos) {
        // Dividing a long by 100 at scale 2 is always exact, so UNNECESSARY never throws here.
        return BigDecimal.valueOf(centavos).divide(CEM, 2, RoundingMode.UNNECESSARY);
    }

    /** Reais para centavos, arredondando a meio centavo. */
    public static long centavos(BigDecimal reais) {
        if (reais == null) {
            return 0L;
        }
        // 1.005 becomes 100.5 and rounds to 101 centavos. longValueExact throws
        // ArithmeticException if the result does not fit a long.
        return reais.multiply(CEM).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /** Milésimos para unidades - {@code 1500L} vira {@code 1.500}. */
    public static BigDecimal unidades(long milesimos) {
        return BigDecimal.valueOf(milesimos).divide(MIL, 3, RoundingMode.UNNECESSARY);
    }

    /** A quantidade sem zero à direita e com vírgula ({@code 1,5}, não {@code 1.500}, nunca {@code 1.5}). */
    public static String quantidadeEscrita(long milesimos) {
        // 1500 gives 1.500, then 1.5, then 1,5. 20000 strips to 2E+1, and toPlainString writes it
        // as 20.
        return unidades(milesimos).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Unidades para milésimos, arredondando a meio milésimo. */
    public static long milesimos(BigDecimal unidades) {
        if (unidades == null) {
            return 0L;
        }
        return unidades.multiply(MIL).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /** Centésimos de ponto para a porcentagem: {@code 1825} vira {@code 18.25}. */
    public static BigDecimal percentual(long centesimosDePonto) {
        return BigDecimal.valueOf(centesimosDePonto).divide(CEM, 2, RoundingMode.UNNECESSARY);
    }

    /** Porcentagem para pontos ({@code 1.25} vira {@code 125}). */
    public static long pontos(BigDecimal percentual) {
        if (percentual == null) {
            return 0L;
        }
        return percentual.multiply(CEM).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /** Total do item a três casas cai em centavos. {@code 1.5 x 199} é {@code 298,5} centavos e sobe para 299. */
    public static long totalItem(long quantidadeMilesimos, long precoUnitarioCentavos) {
        // The product is formed in BigDecimal, so it cannot overflow; only the final result must
        // fit a long.
        return BigDecimal.valueOf(quantidadeMilesimos)
                .multiply(BigDecimal.valueOf(precoUnitarioCentavos))
                .divide(MIL, 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /** Aplica a alíquota em pontos à base em centavos: {@code 1800} pontos sobre {@code 10000} centavos dá {@code 1800}. */
    public static long aplicaAliquota(long baseCentavos, long aliquotaPontos) {
        // Points are hundredths of a percent, hence 10,000. 1825 points on 999 centavos gives
        // 182.3175, which rounds to 182.
        return BigDecimal.valueOf(baseCentavos)
                .multiply(BigDecimal.valueOf(aliquotaPontos))
                .divide(BigDecimal.valueOf(10_000), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }
}
