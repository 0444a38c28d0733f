package br.com.norberel.pdv.fiscal.nfce;

/** 🖨️ Saída do cupom impresso, recebido em bytes. */
public interface SaidaDeCupom {
    /**
     * Receives the receipt already encoded as ESC/POS bytes.
     */
    void imprimir(byte[] escPos);
}
