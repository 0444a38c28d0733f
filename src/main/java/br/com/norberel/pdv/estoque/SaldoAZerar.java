package br.com.norberel.pdv.estoque;

/** Saldo de um produto a zerar em lote. */
record SaldoAZerar(long produtoId, long quantidade) {
}
