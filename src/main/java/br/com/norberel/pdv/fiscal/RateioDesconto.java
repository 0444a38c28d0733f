package br.com.norberel.pdv.fiscal;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Divide o desconto da venda entre os itens, em centavos, de modo que a soma das
 * partes seja exatamente o desconto total.
 */
public final class RateioDesconto {

    private RateioDesconto() {
    }

    /**
     * Rateia o desconto pelos itens da nota, na proporção do valor de cada um.
     *
     * @param valoresCent vProd de cada item, em centavos
     * @return o vDesc de cada item, na mesma ordem
     */
    public static long[] ratear(long descontoCent, long[] valoresCent) {
        if (descontoCent < 0) {
            throw new IllegalArgumentException("Desconto negativo: " + descontoCent);
        }
        long total = 0;
        for (long v : valoresCent) {
            if (v < 0) {
                throw new IllegalArgumentException("Item com valor negativo: " + v);
            }
            total += v;
        }
        if (descontoCent > total) {
            throw new IllegalArgumentException(
                    "Desconto de " + descontoCent + " é maior que a venda de " + total);
        }

        long[] resposta = new long[valoresCent.length];
        if (descontoCent == 0 || total == 0) {
            // Nada a dividir.
            return resposta;
        }

        // Cada item recebe a parte inteira da sua fatia proporcional (multiplica antes
        // de dividir). Os centavos que faltam vão, um a um, aos itens com a maior
        // fração descartada, sem passar do valor do item.
        BigDecimal[] sobra = new BigDecimal[valoresCent.length];
        long distribuido = 0;
        for (int i = 0; i < valoresCent.length; i++) {
            BigDecimal exato = BigDecimal.valueOf(valoresCent[i])
                    .multiply(BigDecimal.valueOf(descontoCent))
                    .divide(BigDecimal.valueOf(total), 10, RoundingMode.DOWN);
            resposta[i] = exato.setScale(0, RoundingMode.DOWN).longValueExact();
            // A fração descartada daquele item.
            sobra[i] = exato.subtract(BigDecimal.valueOf(resposta[i]));
            distribuido += resposta[i];
        }

        long falta = descontoCent - distribuido;
        while (falta-- > 0) {
            int candidato = -1;
            for (int i = 0; i < resposta.length; i++) {
                if (resposta[i] >= valoresCent[i]) {
                    // O desconto deste item já é igual ao valor dele.
                    continue;
                }
                if (candidato < 0 || sobra[i].compareTo(sobra[candidato]) > 0) {
                    candidato = i;
                }
            }
            if (candidato < 0) {
                break;
            }
            resposta[candidato]++;
            // Cada item recebe no máximo um centavo extra antes dos demais.
            sobra[candidato] = BigDecimal.valueOf(-1);
        }
        return resposta;
    }
}
