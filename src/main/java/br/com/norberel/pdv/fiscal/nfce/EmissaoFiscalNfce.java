package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.venda.EmissaoFiscal;
import br.com.norberel.pdv.venda.Venda;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A NFC-e e o cupom postos no caminho da venda: emite a nota ao fechar, cancela ao cancelar e imprime
 * o cupom. Falha de emissão ou de impressão fica no log e não desfaz a venda.
 */
@Service
public class EmissaoFiscalNfce implements EmissaoFiscal {

  private static final Logger log = LoggerFactory.getLogger(EmissaoFiscalNfce.class);

  private final MotorFiscal emissor;
  private final CanceladorNfce cancelador;
  private final RepositorioNfce repositorio;
  private final ImpressoraCupom impressora;
  private final SaidaDeCupom saida;

  /** {@code null} pelo construtor sem configurações; aí vale o padrão — imprimir sempre. */
  private final ConfiguracaoServico configuracoes;

  public EmissaoFiscalNfce(MotorFiscal emissor,
                           CanceladorNfce cancelador,
                           RepositorioNfce repositorio,
                           ImpressoraCupom impressora,
                           SaidaDeCupom saida) {
    this(emissor, cancelador, repositorio, impressora, saida, null);
  }

  @Autowired
  public EmissaoFiscalNfce(MotorFiscal emissor,
                           CanceladorNfce cancelador,
                           RepositorioNfce repositorio,
                           ImpressoraCupom impressora,
                           SaidaDeCupom saida,
                           ConfiguracaoServico configuracoes) {
    this.emissor = emissor;
    this.cancelador = cancelador;
    this.repositorio = repositorio;
    this.impressora = impressora;
    this.saida = saida;
    this.configuracoes = configuracoes;
  }

  /**
   * Com {@code impressao.ao_fechar = perguntar}, o cupom não sai sozinho ao fechar a venda. Sem
   * configuração alguma, imprime.
   */
  private boolean perguntaAntesDeImprimir() {
    // Only the exact value "perguntar" holds printing back. A missing key reads as "sempre".
    return configuracoes != null
        && "perguntar".equals(configuracoes.texto("impressao.ao_fechar", "sempre"));
  }

  @Override
  public void aoCancelarVenda(Venda venda, String motivo) {
    CanceladorNfce.Resultado resultado = cancelador.cancelarPorVenda(venda.id(), motivo);
    // Cancelled, no note and queued all return normally. Any other outcome throws
    // NotaNaoPodeSerCancelada to the caller.
    if (resultado.cancelada() || resultado.semNota() || resultado.naFila()) {
      if (resultado.naFila()) {
        log.warn("Venda {}: cancelamento da nota ficou na fila — {}", venda.id(), resultado.motivo());
      }
      return;
    }
    throw new NotaNaoPodeSerCancelada(resultado.motivo());
  }

  @Override
  public void aoFecharVenda(Venda venda) {
    MotorFiscal.Resultado resultado;
    try {
      // Only runtime exceptions are caught here, and then nothing is printed for this sale.
      resultado = emissor.emitir(venda);
    } catch (RuntimeException e) {
      // Falha na emissão não desfaz a venda já fechada.
      log.error("Venda {}: a emissão da NFC-e falhou", venda.id(), e);
      return;
    }

    // Checked first, so a dispensed sale is logged at debug level whatever saiuNota reports.
    if (resultado.status() == MotorFiscal.Status.DISPENSADA) {
      log.debug("Venda {} não emite nota: {}", venda.id(), resultado.motivo());
      imprimeComprovante(venda);
      return;
    }
    if (!resultado.saiuNota()) {
      log.warn("Venda {} fechou sem NFC-e ({}): {}",
          venda.id(), resultado.status(), resultado.motivo());
      imprimeComprovante(venda);
      return;
    }
    // A pending note has passed the saiuNota check, but it still gets only the non-fiscal receipt.
    if (resultado.status() == MotorFiscal.Status.PENDENTE) {
      // Nota ainda não transmitida: sai o comprovante não fiscal, não o DANFE.
      log.warn("Venda {}: NFC-e pendente de transmissão ({}); sai o comprovante não fiscal",
          venda.id(), resultado.motivo());
      imprimeComprovante(venda);
      return;
    }
    imprime(venda, resultado);
  }

  /** O comprovante não fiscal, montado a partir da venda. */
  private void imprimeComprovante(Venda venda) {
    // With the ask setting on, nothing is printed here.
    if (perguntaAntesDeImprimir()) {
      return;
    }
    try {
      saida.imprimir(impressora.comprovanteSemNota(venda));
    } catch (RuntimeException erro) {
      log.error("Venda {}: o comprovante nao fiscal nao imprimiu", venda.id(), erro);
    }
  }

  /** Imprime o documento da nota; em contingência, imprime mesmo com a pergunta ligada. */
  private void imprime(Venda venda, MotorFiscal.Resultado resultado) {
    // Every status other than CONTINGENCIA that reaches here obeys the ask setting.
    if (resultado.status() != MotorFiscal.Status.CONTINGENCIA && perguntaAntesDeImprimir()) {
      return;
    }
    try {
      // The note is read back by id. If it is missing, the IllegalStateException lands in the
      // catch below and is only logged.
      RepositorioNfce.NotaFiscal nota = repositorio.porId(resultado.nfceId())
          .orElseThrow(() -> new IllegalStateException(
              "Nota " + resultado.nfceId() + " sumiu logo depois de gravada"));
      ImpressoraCupom.Documento papel =
          impressora.documento(venda, nota, ImpressoraCupom.Finalidade.EMISSAO);
      if (!papel.danfe()) {
        // O documento sai mesmo assim, mas fica registrado que não é um DANFE e por quê.
        log.error("Venda {}: a NFC-e {} não pode sair como DANFE — {}",
            venda.id(), nota.chaveAcesso(), papel.motivo());
      }
      saida.imprimir(papel.bytes());
    } catch (RuntimeException e) {
      // Falha de impressão não desfaz a nota já emitida.
      log.error("Venda {}: a NFC-e saiu ({}), mas o cupom não imprimiu",
          venda.id(), resultado.status(), e);
    }
  }
}
