package br.com.norberel.pdv.impressora;

import br.com.norberel.pdv.comum.Bobina;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Acha a térmica e manda o cupom de teste.
 */
@Service
public class Impressoras {

  private final ConfiguracaoServico configuracoes;
  private final FilasDoSistema filas;
  private final CupomDeTeste cupom;

  public record Fila(String nome, boolean padraoDoSistema, boolean escolhida) {}

  /**
   * Não ter impressora disponível é um estado esperado, não um bug. A mensagem diz o caminho de
   * saída por completo.
   */
  public static class ImpressoraIndisponivel extends RuntimeException {
    public ImpressoraIndisponivel(String mensagem) { super(mensagem); }

    public ImpressoraIndisponivel(String mensagem, Throwable causa) { super(mensagem, causa); }
  }

  public Impressoras(ConfiguracaoServico configuracoes, FilasDoSistema filas, CupomDeTeste cupom) {
    this.configuracoes = configuracoes;
    this.filas = filas;
    this.cupom = cupom;
  }

  /**
   * Lista as filas do sistema e marca qual está escolhida.
   *
   * <p>Sem nome configurado, a escolhida é a padrão do sistema; com ele, é a fila nomeada.
   */
  public List<Impressoras.Fila> listar() {
    // A blank setting means "use the system default".
    String configurada = configuracoes.texto("impressora.nome", "");
    Optional<String> padrao = filas.padrao();
    // Both flags compare names ignoring case. With no setting, escolhida equals padraoDoSistema. A
    // configured name absent from the list marks no queue.
    return filas.nomes().stream()
        .map(nome -> new Impressoras.Fila(
            nome,
            padrao.filter(nome::equalsIgnoreCase).isPresent(),
            configurada.isBlank() ? padrao.filter(nome::equalsIgnoreCase).isPresent() : nome.equalsIgnoreCase(configurada)))
        .toList();
  }

  /** Manda o cupom de teste e devolve a fila que usou. */
  public String imprimirTeste(String nomePedido) {
    String alvo = escolher(nomePedido);
    try {
      // The width is read from the settings on every print.
      filas.enviar(alvo, cupom.montar(alvo, colunas()));
      return alvo;
    } catch (RuntimeException e) {
      // Fila existente mas recusando: o caixa precisa saber que não saiu papel.
      throw new ImpressoraIndisponivel(
          "A impressora \"" + alvo + "\" recusou o cupom: " + e.getMessage(), e);
    }
  }

  /** A fila onde o cupom de venda deve sair: a escolhida, ou a padrão do sistema. */
  public String filaEscolhida() {
    // A null request skips straight to the configured name.
    return escolher(null);
  }

  /** Colunas da bobina configurada. */
  public int colunas() {
    return Bobina.colunas(configuracoes);
  }

  /** A fila pedida; sem ela, a configurada; sem esta, a padrão do sistema. */
  private String escolher(String nomePedido) {
    List<String> existentes = filas.nomes();
    // This check comes first, so even a configured name gets this message when no queues exist.
    if (existentes.isEmpty()) {
      throw new ImpressoraIndisponivel("Este computador não mostra nenhuma impressora instalada."
          + " Instale o driver da impressora do caixa pelo painel do sistema e tente de novo.");
    }

    // The requested name is trimmed. A blank one falls back to the setting.
    String pedido = nomePedido == null ? "" : nomePedido.trim();
    String configurada = pedido.isBlank() ? "" : pedido;
    if (configurada.isBlank()) {
      configurada = configuracoes.texto("impressora.nome", "");
    }
    if (!configurada.isBlank()) {
      // This returns the system's spelling of the name, not the spelling that was requested.
      return achar(configurada, existentes);
    }

    // The default queue is not checked against existentes.
    return filas.padrao().orElseThrow(() -> new ImpressoraIndisponivel(
        "Não há impressora configurada nem impressora padrão neste computador."
            + " Escolha uma na lista: " + String.join(", ", existentes)));
  }

  private static String achar(String nome, List<String> existentes) {
    // O nome tem de ser igual ao da fila, sem diferenciar maiúsculas.
    return existentes.stream()
        .filter(nome::equalsIgnoreCase)
        .findFirst()
        .orElseThrow(() -> new ImpressoraIndisponivel("Não encontrei a impressora \"" + nome
            + "\" neste computador. As que ele enxerga: " + String.join(", ", existentes)
            + ". O nome tem de ser igual ao da fila no sistema."));
  }
}
