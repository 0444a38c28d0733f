package br.com.norberel.pdv.venda;

/**
 * Hooks for issuing and cancelling a sale's fiscal note when the sale closes or is cancelled.
 */
public interface EmissaoFiscal {

    /**
     * Emite a nota da venda fechada.
     */
    void aoFecharVenda(Venda venda);

    /**
     * Cancela a nota da venda, se houver. Lança {@link NotaNaoPodeSerCancelada} quando não for possível.
     */
    void aoCancelarVenda(Venda venda, String motivo);

    /** Cancelamento de nota recusado. */
    class NotaNaoPodeSerCancelada extends RuntimeException {
        /**
         * VendaController turns this into HTTP 409.
         */
        public NotaNaoPodeSerCancelada(String mensagem) {
            super(mensagem);
        }
    }
}
