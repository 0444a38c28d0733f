package br.com.norberel.pdv.estoque;

/** Uma linha de [inventario_itens] lida para montar a contagem exibida.
 *  Quantidades em milésimos; [apurado] é nulo até a finalização. */
record ContagemBruta(long produtoId,
                     String produto,
                     String unidade,
                     long contado,
                     String contadoEm,
                     String lancadoEm,
                     String quem,
                     long saldo,
                     Long apurado) {}
