/*
 * Stored line of a sale, with quantity in thousandths of a unit, money in cents, and cancelled
 * lines kept and flagged.
 */
package br.com.norberel.pdv.venda;

public record VendaItem(long id, long vendaId, int sequencia, Long produtoId, String descricao,
                        String unidade, long quantidadeMilesimo, long precoUnitarioCent,
                        long descontoCent, long acrescimoCent, long totalCent,
                        String codigoDigitado, String origemCodigo, boolean cancelado) {
}
