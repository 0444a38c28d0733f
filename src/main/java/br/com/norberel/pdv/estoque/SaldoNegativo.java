package br.com.norberel.pdv.estoque;

/** Saldo negativo de produto não contado, zerado na finalização. */
record SaldoNegativo(long produtoId, long saldo) {}
