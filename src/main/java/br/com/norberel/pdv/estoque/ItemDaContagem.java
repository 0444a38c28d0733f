package br.com.norberel.pdv.estoque;

/** Uma contagem de implantação lida de [inventario_itens] no fechamento. */
record ItemDaContagem(long produtoId, String produto, long contado, String contadoEm, String ultimaContagem) {}
