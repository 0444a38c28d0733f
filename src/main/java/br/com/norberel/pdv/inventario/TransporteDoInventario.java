package br.com.norberel.pdv.inventario;

import java.io.IOException;
import java.util.List;

/**
 * O meio pelo qual as mensagens do inventário são enviadas e buscadas.
 */
public interface TransporteDoInventario {

    /** Uma mensagem recebida do canal, com seu id no canal. */
    record Recebida(long id, Mensagem mensagem) {}

    /** O resultado de uma busca no canal. */
    record Busca(List<Recebida> mensagens) {}

    /**
     * Busca no canal, a partir do id {@code apos}, no máximo {@code limite}
     * mensagens.
     *
     * @param quem quem está buscando
     */
    Busca buscar(long apos, int limite, String quem) throws IOException;

    /**
     * Envia um lote de mensagens.
     *
     * @param destino para quem as mensagens vão
     */
    boolean enviar(String destino, List<Mensagem> mensagens) throws IOException;

    /** Recusa de uma mensagem pelo canal, com o status devolvido. */
    final class MensagemRecusada extends IOException {
        /**
         * Because this extends IOException, a caller catching the IOException from buscar or
         * enviar also gets this. status() tells the two apart.
         */
        private final int status;

        public MensagemRecusada(int status, String mensagem) {
            super(mensagem);
            this.status = status;
        }

        public int status() {
            return status;
        }
    }
}
