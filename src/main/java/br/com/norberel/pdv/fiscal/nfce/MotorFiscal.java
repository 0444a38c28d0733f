package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.venda.Venda;

/**
 * Quem transforma uma venda numa nota fiscal.
 */
public interface MotorFiscal {

	/** O que aconteceu com a nota. */
	enum Status {
		AUTORIZADA,
		CONTINGENCIA,
		PENDENTE,
		REJEITADA,
		DENEGADA,
		NAO_EMITIDA,
		JA_EMITIDA,
		DISPENSADA
	}

	/**
	 * O resultado da emissão. {@code nfceId}, {@code chave} e {@code protocolo} podem faltar
	 * conforme o status.
	 */
	record Resultado(Status status, Long nfceId, String chave, String protocolo, String motivo) {

		/** A venda saiu com nota: autorizada, em contingência ou pendente. */
		public boolean saiuNota() {
			return status == Status.AUTORIZADA || status == Status.CONTINGENCIA
					|| status == Status.PENDENTE;
		}
	}

	/** Emite a nota desta venda. */
	Resultado emitir(Venda venda);

	/** Se esta venda não precisa de nota. */
	boolean dispensaNota(Venda venda);

	/** O nome do motor. */
	String nome();
}
