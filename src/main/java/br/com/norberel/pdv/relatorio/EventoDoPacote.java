package br.com.norberel.pdv.relatorio;

/**
 * Um evento fiscal, saindo de {@code nfce_eventos} ou do cancelamento gravado em {@code nfe} — as
 * duas consultas caem aqui.
 */
record EventoDoPacote(String tipo, int sequencia, String protocolo, String xml,
        String chave, long numero) {}
