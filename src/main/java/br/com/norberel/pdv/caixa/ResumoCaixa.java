package br.com.norberel.pdv.caixa;

import java.util.List;

/**
 * O que o caixa precisa para conferir a gaveta: em dinheiro, os números que
 * compõem o esperado e o que o operador contou; fora do dinheiro, só referência
 * por forma.
 */
public record ResumoCaixa(
        long sessaoId,
        Sessao.Status status,

        // Compõem o esperado em dinheiro; cego() os esconde.
        Long valorAberturaCent,
        Long suprimentosCent,
        Long sangriasCent,
        Long vendasDinheiroCent,
        long vendasOutrasFormasCent,
        int quantidadeVendas,
        List<PorForma> porFormaSemDinheiro,

        // Esperado, contado e diferença da gaveta.
        Long esperadoEmDinheiroCent,
        Long informadoCent,
        Long diferencaCent
) {

    /**
     * @param tipo é o tipo da forma de pagamento.
     */
    public record PorForma(String forma, String tipo, long valorCent, int quantidade) {
    }

    /**
     * Versão do resumo para a contagem cega: os números em dinheiro, o esperado e a
     * diferença saem, para o operador contar a gaveta sem ver quanto deveria haver.
     */
    public ResumoCaixa cego() {
        // The opening, top-ups, withdrawals, cash sales, expected, counted and difference all
        // become null. Non-cash totals and the sale count stay, since they don't reveal what the
        // drawer should hold.
        return new ResumoCaixa(sessaoId, status,
                null, null, null, null, vendasOutrasFormasCent, quantidadeVendas, porFormaSemDinheiro,
                null, null, null);
    }
}
