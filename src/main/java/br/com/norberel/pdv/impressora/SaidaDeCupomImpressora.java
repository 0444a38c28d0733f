package br.com.norberel.pdv.impressora;

import br.com.norberel.pdv.fiscal.nfce.SaidaDeCupom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Manda o cupom da venda para a térmica escolhida.
 */
@Service
public class SaidaDeCupomImpressora implements SaidaDeCupom {

  private static final Logger log = LoggerFactory.getLogger(SaidaDeCupomImpressora.class);

  private final Impressoras impressoras;
  private final FilasDoSistema filas;

  public SaidaDeCupomImpressora(Impressoras impressoras, FilasDoSistema filas) {
    this.impressoras = impressoras;
    this.filas = filas;
  }

  /**
   * Sem fila disponível, só registra um aviso e segue sem imprimir; com a fila recusando, lança
   * {@link Impressoras.ImpressoraIndisponivel}.
   */
  @Override
  public void imprimir(byte[] cupom) {
    // fila is assigned once, so the catch can return before sending.
    final String fila;
    try {
      fila = impressoras.filaEscolhida();
    } catch (Impressoras.ImpressoraIndisponivel e) {
      // A missing queue does not stop the sale; the receipt simply is not printed.
      log.warn("Cupom não impresso: {}", e.getMessage());
      return;
    }
    try {
      // The receipt bytes are sent exactly as given.
      filas.enviar(fila, cupom);
    } catch (RuntimeException e) {
      // A refusing queue does propagate, unlike a missing one.
      throw new Impressoras.ImpressoraIndisponivel(
          "A impressora \"" + fila + "\" recusou o cupom: " + e.getMessage(), e);
    }
  }
}
