package br.com.norberel.pdv.relatorio;

/** Uma faixa de {@code nfce_inutilizacoes}; {@code ambiente} pode vir nulo. */
record InutilizacaoDoPacote(int serie, long inicial, long fina, String justificativa,
        String protocolo, String xml, String data, Integer ambiente) {}
