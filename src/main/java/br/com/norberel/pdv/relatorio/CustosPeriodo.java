package br.com.norberel.pdv.relatorio;

/** O custo e o bruto das linhas com custo confiável, e quantos produtos ficaram de fora. */
record CustosPeriodo(long custo, long vendasComCusto, int aRevisar) {}
