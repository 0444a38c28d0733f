package br.com.norberel.pdv.caixa;

import java.util.List;

/**
 * Uma abertura de caixa (não o cadastro do ponto de venda). O fundo de troco é o
 * {@code valorAberturaCent}.
 */
public record Sessao(
        long id,
        long caixaId,
        String caixaNome,
        Long usuarioAberturaId,
        String abertoEm,
        long valorAberturaCent,

        // Do fechamento.
        Long usuarioFechamentoId,
        String fechadoEm,
        Long valorInformadoCent,  // quanto o caixa contou na gaveta
        Long valorCalculadoCent,    // quanto o sistema esperava
        Long diferencaCent,   // diferença entre o informado e o esperado

        Status status,
        // Lançamentos do livro da sessão.
        List<Movimento> movimentos
) {

    public enum Status {
        ABERTO("aberto"),
        FECHADO("fechado");

        /**
         * noBanco is the text written to the status column. The queries elsewhere compare against
         * 'fechado' literally, so that string must not change.
         */
        private final String noBanco;

        Status(String noBanco) {
            this.noBanco = noBanco;
        }

        public String noBanco() {
            return noBanco;
        }

        /**
         * Any value other than "fechado", including null or an unknown text, reads as ABERTO.
         */
        public static Status de(String valor) {
            return "fechado".equals(valor) ? FECHADO : ABERTO;
        }
    }

    /**
     * Um lançamento do livro da sessão.
     *
     * @param valorCent positivo — o tipo diz o sentido.
     * @param observacao o motivo que o operador digitou; pode ser null.
     * @param usuarioId quem lançou.
     */
    public record Movimento(long id,
                            String tipo,
                            long valorCent,
                            String observacao,
                            Long usuarioId,
                            String criadoEm) {
    }
}
