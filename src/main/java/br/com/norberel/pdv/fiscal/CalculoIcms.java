package br.com.norberel.pdv.fiscal;

import br.com.norberel.pdv.comum.Valores;

/**
 * O ICMS de um item no Simples Nacional: a partir do CSOSN e da base, decide o
 * crédito de ICMS e o bloco de ICMS-ST retido que a nota carrega.
 *
 *   · 101, 201 e 900 levam crédito; os demais nunca, mesmo que haja alíquota no cadastro.
 *   · 202, 203, 500 e 900 repassam a ST retida do cadastro.
 *
 * CSOSN fora da lista é erro de cadastro e lança exceção, em vez de sair zerado.
 */
public final class CalculoIcms {

    private CalculoIcms() {}

    /**
     * O ICMS de UM item: o crédito e o bloco de ST que o serviço de vendas põe no XML.
     */
    public record Resultado(
            String csosn,
            long creditoIcmsCent,
            long aliquotaCreditoBp,
            long bcStRetidoCent,
            long icmsStRetidoCent,
            /** Se o XML destaca ICMS; aqui sempre falso. */
            boolean destacaIcms) {

        /** Há crédito a destacar. */
        public boolean temCredito() {
            return creditoIcmsCent > 0;
        }

        public boolean temSubstituicaoRetida() {
            return icmsStRetidoCent > 0;
        }
    }

    /**
     * O que o cadastro do produto diz sobre o imposto dele.
     */
    public record Tributacao(String csosn, long aliquotaCreditoBp, long bcStRetidoCent,
                             long icmsStRetidoCent) {
    }

    /**
     * Resolve o imposto de UM item.
     *
     * @param baseCent a base do item, sobre a qual se calcula o crédito
     */
    public static Resultado calcular(Tributacao t, long baseCent) {
        String csosn = t.csosn() == null ? "" : t.csosn().trim();
        if (baseCent < 0) {
            throw new IllegalArgumentException("Base de cálculo negativa: " + baseCent);
        }
        return switch (csosn) {
            // 102/103/300/400: sem crédito, nada a reter.
            case "102", "103", "300", "400" ->
                    new Resultado(csosn, 0, 0, 0, 0, false);

            // 101/201: destaca o crédito, sem ST retida.
            case "101", "201" -> new Resultado(csosn,
                    Valores.aplicaAliquota(baseCent, t.aliquotaCreditoBp()),
                    t.aliquotaCreditoBp(), 0, 0, false);

            // 202/203: sem crédito; repassa a ST retida do cadastro.
            case "202", "203" -> new Resultado(csosn,
                    0, 0, t.bcStRetidoCent(), t.icmsStRetidoCent(), false);

            // 500: só a ST retida do cadastro.
            case "500" -> new Resultado(csosn,
                    0, 0, t.bcStRetidoCent(), t.icmsStRetidoCent(), false);

            // 900: crédito normal e ST, ao mesmo tempo.
            case "900" -> new Resultado(csosn,
                    Valores.aplicaAliquota(baseCent, t.aliquotaCreditoBp()),
                    t.aliquotaCreditoBp(), t.bcStRetidoCent(), t.icmsStRetidoCent(), false);

            default -> throw new IllegalArgumentException("CSOSN "
                    + (csosn.isEmpty() ? "(vazio)" : csosn)
                    + " não é válido no Simples Nacional");
        };
    }
}
