/*
 * Converts the caixa domain objects, which hold money as long cents, into response records
 * carrying BigDecimal reais through Valores.reais. Each record has a static de factory that maps
 * one domain object, with nested conversions for movements and per-payment-form totals. Nullable
 * cent fields stay null instead of becoming zero.
 */
package br.com.norberel.pdv.caixa;

import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;
import java.util.List;

/**
 * Os objetos de transferência do módulo de caixa. O domínio trabalha em centavos
 * (ver {@link Valores}); aqui os valores viram reais decimais para a resposta.
 */
public final class CaixaDto {

    private CaixaDto() {}

    public record Movimento(
            long id,
            String tipo,
            BigDecimal valor,
            String observacao,
            String criadoEm) {

        /**
         * The fully qualified name is needed because this class declares its own record called
         * Sessao, which would otherwise shadow the domain one.
         */
        static Movimento de(br.com.norberel.pdv.caixa.Sessao.Movimento m) {
            return new Movimento(m.id(), m.tipo(), Valores.reais(m.valorCent()),
                    m.observacao(), m.criadoEm());
        }
    }

    public record Sessao(
            long id,
            long caixaId,
            String caixaNome,
            String abertoEm,
            BigDecimal valorAbertura,
            String fechadoEm,
            BigDecimal valorInformado,
            BigDecimal valorCalculado,
            BigDecimal diferenca,
            String status,
            List<Movimento> movimentos) {

        /**
         * The informed, calculated and difference values are nullable Longs and map to null when
         * absent. status becomes its enum name, and the movements are converted in their original
         * order.
         */
        public static Sessao de(br.com.norberel.pdv.caixa.Sessao s) {
            return new Sessao(s.id(), s.caixaId(), s.caixaNome(), s.abertoEm(),
                    Valores.reais(s.valorAberturaCent()),
                    s.fechadoEm(),
                    s.valorInformadoCent() == null ? null : Valores.reais(s.valorInformadoCent().longValue()),
                    s.valorCalculadoCent() == null ? null : Valores.reais(s.valorCalculadoCent().longValue()),
                    s.diferencaCent() == null ? null : Valores.reais(s.diferencaCent().longValue()),
                    s.status().name(),
                    s.movimentos().stream().map(Movimento::de).toList());
        }
    }

    /**
     * One payment form's total in reais and its sale count, built inside Resumo.de.
     */
    public record PorForma(String forma, String tipo, BigDecimal valor, int quantidade) {}

    /**
     * Os totais em espécie podem vir {@code null}.
     */
    public record Resumo(
            long sessaoId,
            String status,
            BigDecimal valorAbertura,
            BigDecimal suprimentos,
            BigDecimal sangrias,
            BigDecimal vendasDinheiro,
            BigDecimal vendasOutrasFormas,
            int quantidadeVendas,
            List<PorForma> porFormaSemDinheiro,
            BigDecimal esperadoEmDinheiro,
            BigDecimal informado,
            BigDecimal diferenca) {

        /**
         * Most totals go through ou, so a missing value stays null. vendasOutrasFormasCent and
         * each form's valorCent go straight to Valores.reais.
         */
        public static Resumo de(ResumoCaixa r) {
            return new Resumo(r.sessaoId(), r.status().name(),
                    ou(r.valorAberturaCent()), ou(r.suprimentosCent()), ou(r.sangriasCent()),
                    ou(r.vendasDinheiroCent()), Valores.reais(r.vendasOutrasFormasCent()),
                    r.quantidadeVendas(),
                    r.porFormaSemDinheiro().stream()
                            .map(f -> new PorForma(f.forma(), f.tipo(),
                                    Valores.reais(f.valorCent()), f.quantidade()))
                            .toList(),
                    ou(r.esperadoEmDinheiroCent()), ou(r.informadoCent()), ou(r.diferencaCent()));
        }

        /** {@code null} quando o valor não veio — ausente, nunca zero. */
        private static BigDecimal ou(Long centavos) {
            return centavos == null ? null : Valores.reais(centavos.longValue());
        }
    }
}
