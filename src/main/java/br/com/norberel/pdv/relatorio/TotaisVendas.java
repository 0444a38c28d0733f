package br.com.norberel.pdv.relatorio;

/** Os totais das vendas fechadas do período, em centavos. */
record TotaisVendas(int cupons, long total, long descontos) {}
