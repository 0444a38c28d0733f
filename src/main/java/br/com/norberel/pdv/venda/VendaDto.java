/*
 * Turns a Venda into the payload the point of sale reads. Cent amounts become reais, quantities in
 * thousandths become units, and Status becomes its database text. de builds the record, item and
 * pagamento convert each nested row, and comAviso copies the record with only the notice replaced.
 * Paid and remaining amounts come from Venda's pagoCent and faltaCent, computed once at
 * conversion.
 */
package br.com.norberel.pdv.venda;

import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;
import java.util.List;

/**
 * O payload do PDV, com os valores em reais.
 */
public record VendaDto(
        long id,
        Long numero,
        String status,
        String dataHora,
        BigDecimal subtotal,
        BigDecimal desconto,
        BigDecimal acrescimo,
        BigDecimal total,
        BigDecimal pago,
        BigDecimal falta,
        int quantidadeItens,
        boolean emEspera,
        String esperaRotulo,
        String esperaDesde,
        Long clienteId,
        List<ItemDto> itens,
        List<PagamentoDto> pagamentos,
        String aviso) {

    /**
     * Records are immutable, so the notice is added by building a full copy. Any new component
     * must also be added to this constructor call in the same position.
     */
    public VendaDto comAviso(String novoAviso) {
        return new VendaDto(id, numero, status, dataHora, subtotal, desconto, acrescimo, total,
            pago, falta, quantidadeItens, emEspera, esperaRotulo, esperaDesde, clienteId, itens,
            pagamentos, novoAviso);
    }

    public record ItemDto(
            int sequencia,
            Long produtoId,
            String descricao,
            String unidade,
            BigDecimal quantidade,
            BigDecimal precoUnitario,
            BigDecimal desconto,
            BigDecimal total,
            String origemCodigo,
            boolean cancelado) {
    }

    public record PagamentoDto(
            String forma,
            String tipo,
            BigDecimal valor,
            BigDecimal recebido,
            BigDecimal troco,
            String bandeira) {
    }

    /**
     * aviso always starts null here; only comAviso fills it.
     */
    public static VendaDto de(Venda v) {
        return new VendaDto(
                v.id(),
                v.numero(),
                v.status().noBanco(),
                v.dataHora(),
                Valores.reais(v.subtotalCent()),
                Valores.reais(v.descontoCent()),
                Valores.reais(v.acrescimoCent()),
                Valores.reais(v.totalCent()),
                Valores.reais(v.pagoCent()),
                Valores.reais(v.faltaCent()),
                v.quantidadeItens(),
                v.emEspera(),
                v.esperaRotulo(),
                v.esperaDesde(),
                v.clienteId(),
                v.itens().stream().map(VendaDto::item).toList(),
                v.pagamentos().stream().map(VendaDto::pagamento).toList(),
                null);
    }

    /**
     * Cancelled items are kept and flagged through cancelado rather than filtered out.
     */
    private static ItemDto item(VendaItem i) {
        return new ItemDto(
                i.sequencia(),
                i.produtoId(),
                i.descricao(),
                i.unidade(),
                Valores.unidades(i.quantidadeMilesimo()),
                Valores.reais(i.precoUnitarioCent()),
                Valores.reais(i.descontoCent()),
                Valores.reais(i.totalCent()),
                i.origemCodigo(),
                i.cancelado());
    }

    /**
     * recebido stays null when it was not informed, while troco is always converted; autorizacao,
     * nsu and the installment data are left out of the payload.
     */
    private static PagamentoDto pagamento(VendaPagamento p) {
        return new PagamentoDto(
                p.forma(),
                p.tipo(),
                Valores.reais(p.valorCent()),
                p.valorRecebidoCent() == null ? null : Valores.reais(p.valorRecebidoCent()),
                Valores.reais(p.trocoCent()),
                p.bandeira());
    }
}
