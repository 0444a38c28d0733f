package br.com.norberel.pdv.entrada;

import java.util.List;

/**
 * Entrada de nota pela SEFAZ: consulta a distribuição de DF-e pela chave de acesso.
 * Quando vem a nota completa, dá pra importar direto; quando vem só um resumo, a loja
 * manifesta "ciência da operação" e pede de novo. Fica atrás de uma interface pra dar
 * pra trocar o como-que-fala-com-a-SEFAZ sem encostar no resto.
 */
public interface DistribuicaoDfe {

    /** Consulta uma nota pela chave de acesso. */
    Consulta porChave(String cnpjDaLoja, String chaveDeAcesso);

    /** Registra a manifestação (ciência/confirmação) na chave. */
    Manifestacao manifestar(String cnpjDaLoja, String chaveDeAcesso, Evento evento);

    enum Evento { CIENCIA, CONFIRMACAO }

    /** Retorno da consulta: cStat, motivo e os documentos que vieram. */
    record Consulta(String cStat, String motivo, List<Documento> documentos) {}

    /**
     * Um documento da nota. schema diz o que é: "procNFe..." = nota completa;
     * "resNFe..." = resumo.
     */
    record Documento(String schema, String xml) {
        public boolean notaCompleta() { return schema != null && schema.startsWith("procNFe"); }
        public boolean resumo() { return schema != null && schema.startsWith("resNFe"); }
    }

    /** cStat do evento de manifestação: 135/136/573 = registrado (ok). */
    record Manifestacao(String cStat, String motivo) {
        public boolean registrada() { return "135".equals(cStat) || "136".equals(cStat) || "573".equals(cStat); }
    }

    /** Falha ao falar com a SEFAZ ou ao processar a resposta. */
    class SemComunicacao extends RuntimeException {
        public SemComunicacao(String msg, Throwable causa) { super(msg, causa); }
    }
}
