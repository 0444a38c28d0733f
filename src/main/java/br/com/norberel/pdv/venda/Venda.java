/*
 * Immutable sale snapshot returned by the sales module, with money in cents and the status kept as
 * an enum that maps to the text stored in the database; pagoCent and faltaCent are derived from
 * the pagamentos list each time they are called.
 */
package br.com.norberel.pdv.venda;

import java.util.List;

/** Retornos do módulo, imutáveis. */
public record Venda(
        long id,
        Long numero,
        Long sessaoId,
        Long clienteId,
        Long usuarioId,
        String dataHora,
        Status status,
        long subtotalCent,
        long descontoCent,
        long acrescimoCent,
        long totalCent,
        int quantidadeItens,
        String observacao,
        boolean emEspera,
        String esperaRotulo,
        String esperaDesde,
        List<VendaItem> itens,
        List<VendaPagamento> pagamentos) {

    /* Status gravado no banco como texto. */
    public enum Status {
        ABERTA("aberta"),
        FECHADA("fechada"),
        CANCELADA("cancelada");

        private final String noBanco;

        Status(String noBanco) {
            this.noBanco = noBanco;
        }

        public String noBanco() {
            return noBanco;
        }

        /**
         * Matches the stored text exactly and is case-sensitive, so a null, "Aberta" or any
         * unknown text throws instead of returning null.
         */
        public static Status de(String valor) {
            for (Status s : values()) {
                if (s.noBanco.equals(valor)) {
                    return s;
                }
            }
            throw new IllegalArgumentException("Status de venda desconhecido: " + valor);
        }
    }

    /**
     * An empty list gives 0, and faltaCent turns negative when payments add up to more than
     * totalCent.
     */
    public long pagoCent() {
        return pagamentos.stream().mapToLong(VendaPagamento::valorCent).sum();
    }

    public long faltaCent() {
        return totalCent - pagoCent();
    }
}
