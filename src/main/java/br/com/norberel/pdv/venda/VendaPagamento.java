/*
 * Stored payment of a sale in cents, where valorRecebidoCent is a nullable Long, unlike the other
 * amounts.
 */
package br.com.norberel.pdv.venda;

public record VendaPagamento(long id, long vendaId, long formaPagamentoId, String forma,
                             String tipo, long valorCent, Long valorRecebidoCent, long trocoCent,
                             String bandeira, String autorizacao, String nsu, int parcelas,
                             String credenciadoraCnpj) {
}
