/*
 * Holds records that turn stock query results, stored as thousandths of a unit and as cents, into
 * BigDecimal units and reais for the stock screens. Each record's static de copies one
 * EstoqueConsulta row field by field and converts only the numeric fields, passing text and ids
 * through unchanged.
 */
package br.com.norberel.pdv.estoque;

import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;

/**
 * A tela de estoque fala a unidade que o dono conta no balcão, não o
 * milésimo que o banco guarda.
 */
public final class EstoqueDto {

    private EstoqueDto() {}

    public record Movimento(long id, long produtoId, String produto, String unidade,
                            String tipo, String sentido, BigDecimal quantidade,
                            BigDecimal saldoAnterior, BigDecimal saldoPosterior,
                            BigDecimal custoUnitario, String documentoTipo, Long documentoId,
                            String motivoPerda, String observacao,
                            String dataMovimento, String criadoEm) {

        /**
         * The balance before and the balance after are null-checked and stay null when absent;
         * quantity and cost are always converted, so a stored 2500 is reported as 2.5 units.
         */
        public static Movimento de(EstoqueConsulta.Movimento m) {
            return new Movimento(m.id(), m.produtoId(), m.produto(), m.unidade(),
                    m.tipo(), m.sentido(),
                    Valores.unidades(m.quantidadeMilesimo()),
                    m.saldoAnteriorMilesimo() == null ? null
                            : Valores.unidades(m.saldoAnteriorMilesimo()),
                    m.saldoPosteriorMilesimo() == null ? null
                            : Valores.unidades(m.saldoPosteriorMilesimo()),
                    Valores.reais(m.custoUnitarioCent()),
                    m.documentoTipo(), m.documentoId(), m.motivoPerda(), m.observacao(),
                    m.dataMovimento(), m.criadoEm());
        }
    }

    public record ResumoPerda(String motivo, String categoria, int ocorrencias,
                              BigDecimal quantidade, BigDecimal custo) {

        /**
         * Occurrence count passes through as is; the lost quantity is converted from thousandths
         * and the cost from cents.
         */
        public static ResumoPerda de(EstoqueConsulta.ResumoPerda r) {
            return new ResumoPerda(r.motivo(), r.categoria(), r.ocorrencias(),
                    Valores.unidades(r.quantidadeMilesimo()), Valores.reais(r.custoCent()));
        }
    }

    public record ProdutoNaCurva(long produtoId, String produto, String unidade,
                                 BigDecimal saldo, BigDecimal giro,
                                 String curva, String confianca) {

        /**
         * giro is converted with the money conversion, since it is held in cents; the balance is
         * converted from thousandths.
         */
        public static ProdutoNaCurva de(EstoqueConsulta.ProdutoNaCurva p) {
            return new ProdutoNaCurva(p.produtoId(), p.produto(), p.unidade(),
                    Valores.unidades(p.saldoMilesimo()), Valores.reais(p.giroCent()),
                    p.curva(), p.confianca());
        }
    }
}
