package br.com.norberel.pdv.impressora;

import java.util.List;
import java.util.Optional;

/**
 * As filas de impressão instaladas no computador.
 */
public interface FilasDoSistema {

  /** Nomes das filas que o sistema conhece, na ordem em que ele as lista. */
  List<String> nomes();

  /** Nome da fila que o sistema sugere como padrão, se houver alguma. */
  Optional<String> padrao();

  /**
   * Manda os bytes para a fila nomeada, como vieram.
   */
  void enviar(String nome, byte[] bytes);
}
