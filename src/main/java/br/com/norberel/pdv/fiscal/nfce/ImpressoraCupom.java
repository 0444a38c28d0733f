package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.comum.Bobina;
import br.com.norberel.pdv.comum.Papel;
import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.fiscal.QrCodeNfce;
import br.com.norberel.pdv.impressora.QrNaBobina;
import br.com.norberel.pdv.venda.Venda;
import br.com.norberel.pdv.venda.VendaItem;
import br.com.norberel.pdv.venda.VendaPagamento;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Desenha o cupom (DANFE NFC-e) em ESC/POS, a partir do XML gravado da nota.
 *
 * <p>A venda entra como plano B quando a nota não tem XML legível, e é a fonte do comprovante não
 * fiscal da venda sem nota.
 */
@Component
public class ImpressoraCupom {

  private static final Logger log = LoggerFactory.getLogger(ImpressoraCupom.class);

  static final String TITULO_DANFE = "DANFE NFC-e";
  static final String SUBTITULO_DANFE = "Documento Auxiliar da Nota Fiscal de Consumidor Eletrônica";
  static final String NAO_IDENTIFICADO = "CONSUMIDOR NÃO IDENTIFICADO";
  static final String EM_CONTINGENCIA = "EMITIDA EM CONTINGÊNCIA";
  static final String PENDENTE_DE_AUTORIZACAO = "Pendente de autorização";
  static final String HOMOLOGACAO = "EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO -";
  static final String SEM_VALOR_FISCAL = "SEM VALOR FISCAL";
  static final String CANCELADA = "NFC-e CANCELADA - SEM VALOR";
  static final String VIA_DO_CONSUMIDOR = "Via do Consumidor";
  static final String VIA_DO_ESTABELECIMENTO = "Via do Estabelecimento";
  static final String NAO_E_DOCUMENTO_FISCAL = "NÃO É DOCUMENTO FISCAL";

  /** Quantos espaços antes dos componentes da linha do item (descrição, qtd x unit). */
  private static final int RECUO_DO_ITEM = 4;

  /**
   * TABELA and CHARSET must name the same code page. Otherwise accented text prints as other
   * glyphs.
   */
  private static final EscPos.CharacterCodeTable TABELA = EscPos.CharacterCodeTable.CP850_Multilingual;

  private static final String CHARSET = "IBM850";

  private static final java.nio.charset.Charset CP850 = java.nio.charset.Charset.forName(CHARSET);

  private static final DateTimeFormatter DIA_E_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

  private final ConfiguracaoFiscal fiscal;

  private final RepositorioDadosFiscais dados;

  private final ConfiguracaoServico configuracoes;

  private final TributosAproximados tributos;

  /** Em qual momento da operação o cupom sai. */
  public enum Finalidade {
    /**
     * A emissão em si: quando a nota fica pendente de autorização, a via do estabelecimento pode
     * vir junto com a do consumidor.
     */
    EMISSAO,
    /**
     * A reimpressão posterior: libera a nota cancelada e nunca traz a via do estabelecimento.
     */
    SEGUNDA_VIA
  }

  /**
   * Um cupom pedido para imprimir.
   *
   * <p>{@code danfe} diz se {@code bytes} é o DANFE ou só o comprovante não fiscal da venda.
   * {@code motivo} nasce preenchido quando o comprovante sai no lugar de um DANFE que não pôde sair.
   */
  public record Documento(byte[] bytes, boolean danfe, String motivo) {}

  public ImpressoraCupom(ConfiguracaoFiscal fiscal, RepositorioDadosFiscais dados, ConfiguracaoServico configuracoes, TributosAproximados tributos) {

    this.fiscal = fiscal;
    this.dados = dados;
    this.configuracoes = configuracoes;
    this.tributos = tributos;
  }

  /**
   * The column count is read from configuration for every cupom, so a change applies to the next
   * print.
   */
  private int colunas() {

    return Bobina.colunas(configuracoes);
  }

  /**
   * O cupom de uma emissão recém-feita, em bytes ESC/POS (já com texto em CP850 e corte de papel).
   */
  public byte[] cupom(Venda venda, RepositorioNfce.NotaFiscal nota) {

    // This ignores the danfe flag. When the note is refused, these bytes are the non-fiscal
    // receipt, and when the sale is null an IllegalStateException escapes.
    return documento(venda, nota, Finalidade.EMISSAO).bytes();
  }

  // -- DANFE -------------------------------------------------------------------

  /**
   * Por que aquela NFC-e não pode virar um DANFE, ou vazio se pode.
   *
   * <p>A nota precisa estar autorizada, em contingência ou, na segunda via, cancelada; e precisa
   * ter QR Code.
   */
  public java.util.Optional<String> impedimento(RepositorioNfce.NotaFiscal nota, Finalidade finalidade) {

    // A null status becomes "" so the message can say "desconhecida" and the comparisons below
    // cannot throw.
    var status = nota.status() == null ? "" : nota.status();

    // Só autorizada ou em contingência vira DANFE; a cancelada, só na segunda via.
    var valida = "autorizada".equals(status)
        || "contingencia".equals(status)
        || "cancelada".equals(status) && finalidade == Finalidade.SEGUNDA_VIA;

    if (!valida) {

      return java.util.Optional.of("A NFC-e nº %d está com situação \"%s\": não há documento fiscal válido para imprimir."
          .formatted(nota.numero(), status.isEmpty() ? "desconhecida" : status));
    }

    // O QR vem do XML da nota ou, sem ele, da coluna gravada.
    if (qrCode(nota, doXml(nota).orElse(null)).isBlank()) {

      return java.util.Optional.of("A NFC-e nº %d não tem QR Code gravado, e o QR é obrigatório no DANFE."
          .formatted(nota.numero()));
    }

    return java.util.Optional.empty();
  }

  /**
   * A folha a sair para uma NFC-e: o DANFE quando a nota permitir, o comprovante não fiscal quando
   * não.
   *
   * @param venda a venda de onde saiu a nota; pode faltar, e então um impedimento ou a falta de XML
   *        legível viram {@link IllegalStateException}
   */
  public Documento documento(Venda venda, RepositorioNfce.NotaFiscal nota, Finalidade finalidade) {

    var impedimento = impedimento(nota, finalidade);

    if (impedimento.isPresent()) {

      log.error("Venda {}: DANFE recusado, sai o comprovante não fiscal — {}",
          venda == null ? nota.vendaId() : venda.id(), impedimento.get());

      // The impediment is logged first, with nota.vendaId() when the sale is missing, and only
      // then thrown.
      if (venda == null) {

        // Sem a venda não há nem o comprovante para imprimir.
        throw new IllegalStateException(impedimento.get());
      }

      // The returned Documento has danfe=false and carries the impediment as motivo for the caller
      // to show.
      return new Documento(comprovanteSemNota(venda), false, impedimento.get());
    }

    // An unreadable XML without a sale throws from inside orElseGet, so a DANFE is never drawn
    // from empty content.
    var conteudo = doXml(nota).orElseGet(() -> {

      if (venda == null) {

        throw new IllegalStateException("A NFC-e nº " + nota.numero()
            + " não tem XML legível e a venda não foi encontrada.");
      }

      // Sem XML legível, o cupom é montado pela venda e pelo cadastro atual.
      log.warn("NFC-e {} sem XML legível: o cupom sai da venda {} e do cadastro atual",
          nota.chaveAcesso(), venda.id());
      return daVenda(venda, nota);
    });

    // Cancellation comes from the stored status, not from the XML, so a status change after the
    // XML was written still shows the tarja.
    var cancelada = "cancelada".equals(nota.status());

    var pendente = pendenteDeAutorizacao(nota, conteudo);

    // A via do estabelecimento só acompanha a emissão pendente, e se a configuração pedir.
    var duasVias = pendente
        && finalidade == Finalidade.EMISSAO
        && configuracoes.booleano("fiscal.contingencia_via_estabelecimento", true);

    var cupom = new ByteArrayOutputStream();

    // Only a pending note labels its via. Without a label, identificacaoDaNota puts number, series
    // and date on one line.
    danfe(cupom, conteudo, nota, pendente, cancelada, pendente ? VIA_DO_CONSUMIDOR : null);

    if (duasVias) {

      // The second via is always pending and never cancelled, because it is only printed for a
      // pending emission.
      danfe(cupom, conteudo, nota, true, false, VIA_DO_ESTABELECIMENTO);
    }

    return new Documento(cupom.toByteArray(), true, null);
  }

  /**
   * O comprovante não fiscal da venda, montado pelo que o caixa registrou.
   */
  public byte[] comprovanteSemNota(Venda venda) {

    var conteudo = daVenda(venda, null);
    var cupom = new ByteArrayOutputStream();

    var papel = new Papel(colunas());

    try (var escpos = new EscPos(cupom)) {

      // Printer reset, code table and charset name come before any text, so the bytes EscPos
      // encodes as IBM850 match the table the printer decodes with.
      escpos.initializePrinter();
      escpos.setCharacterCodeTable(TABELA);
      escpos.setCharsetName(CHARSET);

      cabecalho(escpos, conteudo.emitente(), papel, "COMPROVANTE DE VENDA", "Documento sem valor fiscal");
      itens(escpos, conteudo, papel);
      totais(escpos, conteudo, papel);
      pagamentos(escpos, conteudo, papel);
      identificacaoDaVenda(escpos, venda, papel);
      avisoSemValorFiscal(escpos, papel);

      escpos.feed(3);
      escpos.cut(EscPos.CutMode.PART);

    } catch (IOException e) {

      throw new UncheckedIOException("Não consegui montar o comprovante", e);
    }

    return cupom.toByteArray();
  }

  /**
   * O cupom do XML gravado da nota — primeiro o do protocolo, depois o assinado —, ou vazio quando
   * nenhum é legível. O XML de outra chave é ignorado.
   */
  private static java.util.Optional<CupomDoXml> doXml(RepositorioNfce.NotaFiscal nota) {

    // The protocol XML is tried before the signed one. The first readable XML whose key matches
    // wins.
    for (var xml : new String[] { nota.xmlProtocolo(), nota.xmlAssinado() }) {

      var lido = CupomDoXml.ler(xml);

      if (lido.isEmpty()) {

        continue;
      }

      // A note with no stored key accepts whatever key the XML carries.
      if (nota.chaveAcesso() == null || nota.chaveAcesso().equals(lido.get().chave())) {

        return lido;
      }

      log.error("O XML gravado na NFC-e {} é de outra nota ({}); ignorado", nota.chaveAcesso(),
          lido.get().chave());
    }

    return java.util.Optional.empty();
  }

  /** A montagem pelo que o caixa digitou: o plano B, e o caminho da venda sem nota nenhuma. */
  private CupomDoXml daVenda(Venda venda, RepositorioNfce.NotaFiscal nota) {

    var e = fiscal.emitente();

    var emitente = new CupomDoXml.Emitente(e.razaoSocial(), e.nomeFantasia(), e.cnpj(), e.inscricaoEstadual(),
        e.logradouro(), e.numero(), e.complemento(), e.bairro(), e.municipio(), e.uf(), e.cep(), e.telefone());

    var itens = new ArrayList<CupomDoXml.Item>();

    // Cancelled items are left out here. That keeps the numbering in itens() consecutive and makes
    // "Qtd. total de itens" count only printed lines.
    for (var item : venda.itens()) {

      if (item.cancelado()) {

        continue;
      }

      itens.add(new CupomDoXml.Item(codigo(item), item.descricao(), Valores.unidades(item.quantidadeMilesimo()),
          item.unidade(), Valores.reais(item.precoUnitarioCent()), Valores.reais(item.totalCent())));
    }

    var pagamentos = new ArrayList<CupomDoXml.Pagamento>();

    long troco = 0;

    for (var p : venda.pagamentos()) {

      // Vale o valor recebido quando houver; o troco soma à parte.
      var valor = p.valorRecebidoCent() == null ? p.valorCent() : p.valorRecebidoCent();

      // The form and bandeira go already joined in xPag, and tBand stays empty.
      pagamentos.add(new CupomDoXml.Pagamento("99", formaComBandeira(p), Valores.reais(valor), ""));
      troco += p.trocoCent();
    }

    // Tipo "IDENTIFICADO" falls into the default branch of consumidor(), so the cupom says the
    // customer is identified without printing any document.
    var consumidor = venda.clienteId() == null
        ? null
        : new CupomDoXml.Consumidor("IDENTIFICADO", "", "");

    // Without a note the content gets number 0, series 0, the sale's date, tipoEmissao 1 (never
    // pending, since that needs 9) and ambiente 2. Legal info, QR and URL stay empty.
    return new CupomDoXml(nota == null ? null : nota.chaveAcesso(),
        nota == null ? 0 : nota.numero(), nota == null ? 0 : nota.serie(),
        nota == null ? venda.dataHora() : nota.dataEmissao(),
        nota == null ? 1 : nota.tipoEmissao(), nota == null ? 2 : nota.ambiente(), emitente, itens,
        Valores.reais(venda.subtotalCent()), Valores.reais(venda.descontoCent()),
        Valores.reais(venda.acrescimoCent()), Valores.reais(venda.totalCent()), pagamentos, Valores.reais(troco),
        consumidor,
        nota == null ? "" : informacoesLegais(venda, e, nota),
        nota == null ? "" : nota.qrcode(), nota == null ? "" : nota.urlConsulta(),
        null);
  }

  /**
   * As informações complementares: o aviso do Simples Nacional (CRT 1) e, quando o imposto entra no
   * cupom, o valor aproximado dos tributos pelo IBPT.
   */
  private String informacoesLegais(Venda venda, EmpresaServico.Empresa emitente, RepositorioNfce.NotaFiscal nota) {

    var frases = new ArrayList<String>();

    // Per this class, CRT 1 means Simples Nacional, which takes the fixed notice.
    if (emitente.crt() == 1) {

      frases.add("DOCUMENTO EMITIDO POR ME OU EPP OPTANTE PELO SIMPLES NACIONAL");
    }

    if (fiscal.impostoNoCupom()) {

      // The tax estimate is looked up for the day the note was issued, not the day it is printed.
      var t = tributos.comDescontoDaVenda(venda, diaDaEmissao(nota));

      if (!t.vazio()) {

        frases.add("Valor aproximado dos tributos: R$ %s (Federais R$ %s, Estaduais R$ %s, Municipais R$ %s) - Fonte: IBPT%s, conforme Lei 12.741/2012"
            .formatted(dinheiro(Valores.reais(t.totalCent())), dinheiro(Valores.reais(t.federalCent())),
                dinheiro(Valores.reais(t.estadualCent())), dinheiro(Valores.reais(t.municipalCent())),
                t.versao() == null ? "" : " " + t.versao()));
      }
    }

    // With no sentences the result is "", and informacoesComplementares then prints nothing.
    return String.join(" | ", frases);
  }

  /**
   * O dia da emissão da nota, ou hoje quando a data gravada não puder ser lida.
   */
  private static LocalDate diaDaEmissao(RepositorioNfce.NotaFiscal nota) {

    try {
      // A null or unparseable date throws here and falls back to today.
      return OffsetDateTime.parse(nota.dataEmissao()).toLocalDate();
    } catch (RuntimeException e) {
      return LocalDate.now();
    }
  }

  /**
   * Emitida em contingência (tpEmis 9), com a nota ainda em contingência e sem autorização no XML.
   */
  private static boolean pendenteDeAutorizacao(RepositorioNfce.NotaFiscal nota, CupomDoXml conteudo) {

    var autorizadaNoXml = conteudo.autorizacao() != null && conteudo.autorizacao().autorizada();

    // All three conditions must hold. An XML that already carries an authorization stops the
    // pending warning even while the stored status is still "contingencia".
    return conteudo.tipoEmissao() == 9 && "contingencia".equals(nota.status()) && !autorizadaNoXml;
  }

  /**
   * O QR do XML quando houver; senão o gravado na coluna {@code nota.qrcode}.
   */
  private static String qrCode(RepositorioNfce.NotaFiscal nota, CupomDoXml conteudo) {

    // A blank QR in the XML counts as absent and falls back to the column. A null column yields
    // "", which impedimento treats as missing.
    if (conteudo != null && conteudo.qrCode() != null && !conteudo.qrCode().isBlank()) {

      return conteudo.qrCode();
    }

    return nota.qrcode() == null ? "" : nota.qrcode();
  }

  private void danfe(ByteArrayOutputStream cupom, CupomDoXml d, RepositorioNfce.NotaFiscal nota, boolean pendente,
      boolean cancelada, String via) {

    var papel = new Papel(colunas());

    // Each via gets its own EscPos over a wrapper that does not close the shared buffer, so a
    // second call to danfe can still append the via do estabelecimento to the same bytes.
    try (var escpos = new EscPos(new NaoFecha(cupom))) {

      escpos.initializePrinter();
      escpos.setCharacterCodeTable(TABELA);
      escpos.setCharsetName(CHARSET);

      cabecalho(escpos, d.emitente(), papel, TITULO_DANFE, SUBTITULO_DANFE);

      // The contingency warning appears twice: under the header here and again after the note's
      // identification.
      if (pendente) {

        avisoDeContingencia(escpos, papel);
      }

      if (cancelada) {

        tarjaDeCancelada(escpos, papel);
      }

      itens(escpos, d, papel);
      totais(escpos, d, papel);
      pagamentos(escpos, d, papel);
      chaveDeAcesso(escpos, d, nota, papel);
      consumidor(escpos, d, papel);
      identificacaoDaNota(escpos, d, nota, papel, via, pendente);

      if (pendente) {

        avisoDeContingencia(escpos, papel);
      }

      mensagemFiscal(escpos, d, papel, cancelada);
      qrCode(escpos, qrCode(nota, d), papel);
      informacoesComplementares(escpos, d, papel);

      escpos.feed(3);
      // Every via ends in its own feed and partial cut, so with two vias the printer separates the
      // consumer and establishment copies.
      escpos.cut(EscPos.CutMode.PART);

    } catch (IOException e) {

      throw new UncheckedIOException("Não consegui montar o cupom", e);
    }
  }

  private void cabecalho(EscPos escpos, CupomDoXml.Emitente e, Papel papel, String titulo, String subtitulo)
      throws IOException {

    centralizado(escpos, papel, negrito().setJustification(EscPosConst.Justification.Center), e.razaoSocial());

    if (e.nomeFantasia() != null && !e.nomeFantasia().isBlank()) {

      centralizado(escpos, papel, e.nomeFantasia());
    }

    // An empty IE prints as "ISENTO".
    centralizado(escpos, papel, "CNPJ " + cnpjFormatado(e.cnpj()) + "   IE " + (vazio(e.ie()) ? "ISENTO" : e.ie()));
    centralizado(escpos, papel, endereco(e));
    centralizado(escpos, papel, e.municipio() + "/" + e.uf() + "   CEP " + cepFormatado(e.cep()));

    if (!vazio(e.telefone())) {

      centralizado(escpos, papel, "Fone: " + telefoneFormatado(e.telefone()));
    }

    escpos.writeLF(papel.traco());

    centralizado(escpos, papel, negrito().setJustification(EscPosConst.Justification.Center), titulo);
    centralizado(escpos, papel, subtitulo);
    escpos.writeLF(papel.traco());
  }

  /** O recado de espera, em dois centros: "EMITIDA EM CONTINGÊNCIA" e "Pendente de autorização". */
  private void avisoDeContingencia(EscPos escpos, Papel papel) throws IOException {

    var destaque = negrito().setJustification(EscPosConst.Justification.Center);

    centralizado(escpos, papel, destaque, EM_CONTINGENCIA);
    centralizado(escpos, papel, destaque, PENDENTE_DE_AUTORIZACAO);
    escpos.writeLF(papel.traco());
  }

  /** A tarja de cancelada. */
  private void tarjaDeCancelada(EscPos escpos, Papel papel) throws IOException {

    var destaque = negrito().setJustification(EscPosConst.Justification.Center);

    centralizado(escpos, papel, destaque, CANCELADA);
    escpos.writeLF(papel.traco());
  }

  private static void centralizado(EscPos escpos, Papel papel, String texto) throws IOException {

    centralizado(escpos, papel, centralizado(), texto);
  }

  private static void centralizado(EscPos escpos, Papel papel, Style estilo, String texto) throws IOException {

    // Text is converted to CP850-safe characters before wrapping, so the width is measured on what
    // is actually printed.
    for (var linha : papel.quebra(paraBobina(texto))) {

      escpos.writeLF(estilo, linha);
    }
  }

  private static void linha(EscPos escpos, String texto) throws IOException {

    escpos.writeLF(paraBobina(texto));
  }

  /** A listagem dos itens: código e descrição, depois quantidade, unidade, unitário e total. */
  private void itens(EscPos escpos, CupomDoXml d, Papel papel) throws IOException {

    linha(escpos, papel.cabe("ITEM CÓDIGO   DESCRIÇÃO"));
    linha(escpos, papel.doisLados("     QTD UN x VL UNIT", "VL TOTAL"));
    escpos.writeLF(papel.traco());

    int posicao = 0;

    for (var item : d.itens()) {

      posicao++;

      for (var l : linhasDoItem(posicao, item.codigo(), item.descricao(), papel)) {

        linha(escpos, l);
      }

      var quantidades = "%s%s %s x %s".formatted(" ".repeat(RECUO_DO_ITEM), quantidade(item.quantidade()),
          item.unidade(), unitario(item.valorUnitario()));

      linha(escpos, papel.doisLados(quantidades, dinheiro(item.valorTotal())));
    }

    escpos.writeLF(papel.traco());
  }

  /**
   * As linhas de posição, código e descrição de um item, com a descrição quebrada na largura que
   * sobra depois do prefixo.
   */
  static List<String> linhasDoItem(int posicao, String codigo, String descricao, Papel papel) {

    // The code is padded to 8 but never cut. Position 7 with code "123" gives "007 123      ",
    // which is 13 characters.
    var prefixo = "%03d %-8s ".formatted(posicao, codigo == null ? "" : codigo);

    // Prefixo maior que meia linha: ele fica numa linha só dele e a descrição desce recuada.
    var linhas = new ArrayList<String>();

    // On 32 columns the half is 16, so any code longer than 11 characters pushes the prefix over
    // and the description moves below it, indented by RECUO_DO_ITEM.
    if (prefixo.length() > papel.colunas() / 2) {

      linhas.add(papel.cabe(prefixo.stripTrailing()));

      var recuo = " ".repeat(RECUO_DO_ITEM);

      for (var trecho : new Papel(papel.colunas() - RECUO_DO_ITEM).quebra(descricao)) {

        linhas.add(recuo + trecho);
      }

      return linhas;
    }

    var recuo = " ".repeat(prefixo.length());

    // On 48 columns with a 13-character prefix, the description wraps at 35, and continuation
    // lines are indented by 13 spaces.
    var descricaoLinhas = new Papel(papel.colunas() - prefixo.length()).quebra(descricao);

    for (int i = 0; i < descricaoLinhas.size(); i++) {

      linhas.add((i == 0 ? prefixo : recuo) + descricaoLinhas.get(i));
    }

    return linhas;
  }

  private void totais(EscPos escpos, CupomDoXml d, Papel papel) throws IOException {

    // This counts item lines, not the sum of quantities.
    linha(escpos, papel.doisLados("Qtd. total de itens", String.valueOf(d.itens().size())));
    linha(escpos, papel.doisLados("Valor total R$", dinheiro(d.valorProdutos())));

    // Zero or negative discount and surcharge are not printed.
    if (d.desconto().signum() > 0) {

      linha(escpos, papel.doisLados("Desconto R$", dinheiro(d.desconto())));
    }

    if (d.acrescimo().signum() > 0) {

      linha(escpos, papel.doisLados("Acréscimo R$", dinheiro(d.acrescimo())));
    }

    // linha takes no style, so the text is converted here and written in bold directly.
    escpos.writeLF(negrito(), paraBobina(papel.doisLados("VALOR A PAGAR R$", dinheiro(d.valorNota()))));
    escpos.writeLF(papel.traco());
  }

  /**
   * Pagamentos e troco.
   */
  private void pagamentos(EscPos escpos, CupomDoXml d, Papel papel) throws IOException {

    linha(escpos, papel.doisLados("FORMA DE PAGAMENTO", "VALOR PAGO R$"));

    for (var pagamento : d.pagamentos()) {

      var forma = CupomDoXml.nomeDaForma(pagamento.tPag(), pagamento.xPag());
      var bandeira = CupomDoXml.nomeDaBandeira(pagamento.tBand());

      linha(escpos, papel.doisLados(bandeira.isEmpty() ? forma : forma + " " + bandeira, dinheiro(pagamento.valor())));
    }

    if (d.troco().signum() > 0) {

      linha(escpos, papel.doisLados("Troco R$", dinheiro(d.troco())));
    }

    escpos.writeLF(papel.traco());
  }

  /** "Cartao de Debito" + "VISA" = "Cartao de Debito VISA". */
  private static String formaComBandeira(VendaPagamento pagamento) {

    return vazio(pagamento.bandeira()) ? pagamento.forma() : pagamento.forma() + " " + pagamento.bandeira();
  }

  private void chaveDeAcesso(EscPos escpos, CupomDoXml d, RepositorioNfce.NotaFiscal nota, Papel papel)
      throws IOException {

    // The URL comes from the XML first, then the note column, and last the default for the
    // content's ambiente.
    var url = !vazio(d.urlChave()) ? d.urlChave()
        : !vazio(nota.urlConsulta()) ? nota.urlConsulta()
        : QrCodeNfce.urlDeConsultaPorChave(d.ambiente());

    var chave = vazio(d.chave()) ? nota.chaveAcesso() : d.chave();

    centralizado(escpos, papel, "Consulte pela Chave de Acesso em");
    centralizado(escpos, papel, url);

    // A 44-digit key becomes 11 groups, 54 characters with spaces. Below 54 columns it splits into
    // 6 groups (29 chars) and 5 groups (24 chars).
    for (var l : chaveEmLinhas(emGruposDeQuatro(chave), papel)) {

      // The key lines are centered by style but not wrapped, so each half must fit the paper on
      // its own.
      escpos.writeLF(centralizado(), l);
    }

    escpos.writeLF(papel.traco());
  }

  private void consumidor(EscPos escpos, CupomDoXml d, Papel papel) throws IOException {

    var c = d.consumidor();

    if (c == null) {

      centralizado(escpos, papel, NAO_IDENTIFICADO);
    } else {

      var s = switch (c.tipo()) {
        case "CPF" -> "CONSUMIDOR CPF: " + cpfFormatado(c.documento());
        case "CNPJ" -> "CONSUMIDOR CNPJ: " + cnpjFormatado(c.documento());
        case "ESTRANGEIRO" -> "CONSUMIDOR Id. Estrangeiro: " + c.documento();
        // Consumidor sem tipo de documento conhecido: a nota o identifica, mas o documento não sai.
        default -> "CONSUMIDOR IDENTIFICADO NA NOTA";
      };

      centralizado(escpos, papel, s);

      if (!vazio(c.nome())) {

        centralizado(escpos, papel, c.nome());
      }
    }

    escpos.writeLF(papel.traco());
  }

  private void identificacaoDaNota(EscPos escpos, CupomDoXml d, RepositorioNfce.NotaFiscal nota, Papel papel,
      String via, boolean pendente) throws IOException {

    // Number and series are taken together from the same source, so an XML number is never paired
    // with a stored series.
    var numero = d.numero() > 0 ? d.numero() : nota.numero();
    var serie = d.numero() > 0 ? d.serie() : nota.serie();
    var emissao = quando(vazio(d.dataEmissao()) ? nota.dataEmissao() : d.dataEmissao());

    if (via == null) {

      centralizado(escpos, papel, "NFC-e nº %d  Série %d  %s".formatted(numero, serie, emissao));

    } else {

      // Com a via, a data desce para a linha de baixo, junto da indicação da via.
      centralizado(escpos, papel, "NFC-e nº %d  Série %d".formatted(numero, serie));
      centralizado(escpos, papel, emissao + " - " + via);
    }

    // Pendente ainda não tem protocolo de autorização.
    if (pendente) {

      return;
    }

    String protocolo;
    String autorizadaEm;

    if (d.autorizacao() != null && d.autorizacao().autorizada()) {

      protocolo = d.autorizacao().protocolo();
      autorizadaEm = d.autorizacao().dataRecebimento();

    } else {

      // Sem autorização no XML, vale o que a nota gravou.
      protocolo = nota.protocolo();
      autorizadaEm = nota.dataAutorizacao();
    }

    if (!vazio(protocolo)) {

      centralizado(escpos, papel, "Protocolo de Autorização: " + protocolo);

      if (!vazio(autorizadaEm)) {

        centralizado(escpos, papel, "Data de Autorização: " + quando(autorizadaEm));
      }
    }
  }

  private void mensagemFiscal(EscPos escpos, CupomDoXml d, Papel papel, boolean cancelada) throws IOException {

    var destaque = negrito().setJustification(EscPosConst.Justification.Center);

    // Ambiente 2 is the one this class labels as homologação.
    if (d.ambiente() == 2) {

      escpos.feed(1);
      centralizado(escpos, papel, destaque, HOMOLOGACAO);
      centralizado(escpos, papel, destaque, SEM_VALOR_FISCAL);
    }

    // A tarja de cancelada se repete ao pé do cupom.
    if (cancelada) {

      escpos.feed(1);
      centralizado(escpos, papel, destaque, CANCELADA);
    }
  }

  /** O número da venda, ou o id quando ela não tiver número, com a data e hora. */
  private void identificacaoDaVenda(EscPos escpos, Venda venda, Papel papel) throws IOException {

    centralizado(escpos, papel, "VENDA no %s   %s".formatted(venda.numero() == null ? venda.id() : venda.numero(),
        quando(venda.dataHora())));
  }

  /**
   * O aviso de que o comprovante não é documento fiscal.
   */
  private void avisoSemValorFiscal(EscPos escpos, Papel papel) throws IOException {

    var destaque = negrito().setJustification(EscPosConst.Justification.Center);

    escpos.feed(1);
    centralizado(escpos, papel, destaque, NAO_E_DOCUMENTO_FISCAL);
    centralizado(escpos, papel, destaque, SEM_VALOR_FISCAL);
  }

  // -- Partes do cupom --------------------------------------------------------

  private void qrCode(EscPos escpos, String conteudo, Papel papel) throws IOException {

    escpos.feed(1);
    // The QR size comes from the paper's column count.
    escpos.write(QrNaBobina.para(conteudo, papel.colunas()), conteudo);
    escpos.feed(1);
  }

  private void informacoesComplementares(EscPos escpos, CupomDoXml d, Papel papel) throws IOException {

    if (vazio(d.informacoesComplementares())) {

      return;
    }

    escpos.writeLF(papel.traco());
    centralizado(escpos, papel, d.informacoesComplementares());
  }

  // -- Bobina e números -------------------------------------------------------

  /**
   * Troca os caracteres que a CP850 não grava por parecidos (espaço rígido vira espaço, travessões
   * viram -, aspas curvas viram retas, … vira ...) e tira o acento dos demais; o que nem assim cabe
   * vira ?.
   */
  static String paraBobina(String texto) {

    if (texto == null) {

      return "";
    }

    // O que a CP850 sabe gravar desce intacto.
    var cp850 = CP850.newEncoder();

    // Text the encoder accepts as a whole skips the per-character loop unchanged.
    if (cp850.canEncode(texto)) {

      return texto;
    }

    var saida = new StringBuilder(texto.length());

    for (int i = 0; i < texto.length(); i++) {

      char c = texto.charAt(i);

      // A character outside the BMP arrives as two surrogate halves. Each half fails canEncode and
      // becomes "?".
      if (cp850.canEncode(c)) {

        saida.append(c);

        continue;
      }

      switch (c) {
        case '\u00a0':
          saida.append(' ');
          break;
        case '–', '—', '−':
          saida.append('-');
          break;
        case '‘', '’', '‚':
          saida.append('\'');
          break;
        case '“', '”', '„':
          saida.append('"');
          break;
        case '…':
          saida.append("...");
          break;
        default:

          // NFD splits the base letter from its marks, so "ă" becomes "a". A sign with no
          // decomposition and no CP850 form, such as "€", becomes "?".
          var semAcento = java.text.Normalizer.normalize(String.valueOf(c), java.text.Normalizer.Form.NFD)
              .replaceAll("\\p{M}", "");

          saida.append(semAcento.isEmpty() || !cp850.canEncode(semAcento) ? "?" : semAcento);
      }
    }

    return saida.toString();
  }

  private static Style centralizado() {

    return new Style().setJustification(EscPosConst.Justification.Center);
  }

  private static Style negrito() {

    return new Style().setBold(true);
  }

  // -- Dados ------------------------------------------------------------------

  private String codigo(VendaItem item) {

    if (item.produtoId() == null) {

      return "";
    }

    // The internal code is used when present, then the product id. If the product is not found,
    // the item's own produtoId is used.
    return dados.produto(item.produtoId())
        .map(p -> p.codigoInterno() != null && !p.codigoInterno().isBlank()
            ? p.codigoInterno()
            : String.valueOf(p.id()))
        .orElse(String.valueOf(item.produtoId()));
  }

  private static String dinheiro(BigDecimal valor) {

    return numero(valor.setScale(2, RoundingMode.HALF_UP), 2);
  }

  /**
   * A quantidade sai com 3 ou 4 casas, conforme a precisão que ela tem.
   */
  private static String quantidade(BigDecimal quantidade) {

    // 1.5 gives scale 1, raised to 3: "1,500". 0.12345 gives scale 5, capped at 4: "0,1235". 100
    // gives scale -2, so "100,000".
    var casas = Math.max(3, Math.min(4, quantidade.stripTrailingZeros().scale()));

    return numero(quantidade.setScale(casas, RoundingMode.HALF_UP), casas);
  }

  private static String unitario(BigDecimal valor) {

    return numero(valor.setScale(2, RoundingMode.HALF_UP), 2);
  }

  /** 1234,5 com 2 casas sai "1.234,50". */
  private static String numero(BigDecimal valor, int casas) {

    // pt-BR uses "." for grouping and "," for decimals.
    return String.format(java.util.Locale.of("pt", "BR"), "%,." + casas + "f", valor);
  }

  private static String emGruposDeQuatro(String chave) {

    // The lookahead adds a space only when another digit follows, so there is never a trailing
    // space.
    return chave == null ? "" : chave.replaceAll("(\\d{4})(?=\\d)", "$1 ");
  }

  /**
   * A chave numa linha se couber; senão em duas, partida na metade dos grupos.
   */
  static List<String> chaveEmLinhas(String chaveEmGrupos, Papel papel) {

    if (chaveEmGrupos.length() <= papel.colunas()) {

      return List.of(chaveEmGrupos);
    }

    var grupos = chaveEmGrupos.split(" ");
    // The half rounds up, so with an odd number of groups the first line carries the extra group.
    var metade = (grupos.length + 1) / 2;

    return List.of(String.join(" ", java.util.Arrays.copyOfRange(grupos, 0, metade)),
        String.join(" ", java.util.Arrays.copyOfRange(grupos, metade, grupos.length)));
  }

  private static String quando(String dataIso) {

    if (dataIso == null) {

      return "";
    }

    // ISO values with an offset are tried first. A local value with a space between date and time
    // is retried after swapping the space for T, and anything else prints as stored.
    try {

      return OffsetDateTime.parse(dataIso).format(DIA_E_HORA);

    } catch (RuntimeException e) {

      try {

        return LocalDateTime.parse(dataIso.replace(' ', 'T')).format(DIA_E_HORA);

      } catch (RuntimeException e2) {

        return dataIso;
      }
    }
  }

  private static String endereco(CupomDoXml.Emitente e) {

    var endereco = new StringBuilder(e.logradouro() == null ? "" : e.logradouro());

    if (!vazio(e.numero())) {

      endereco.append(", ").append(e.numero());
    }

    if (!vazio(e.complemento())) {

      endereco.append(", ").append(e.complemento());
    }

    if (!vazio(e.bairro())) {

      endereco.append(" - ").append(e.bairro());
    }

    return endereco.toString();
  }

  private static String cnpjFormatado(String cnpj) {

    var d = somenteDigitos(cnpj);

    // Any input without exactly 14 digits is returned as given.
    return d.length() != 14
        ? cnpj
        : "%s.%s.%s/%s-%s".formatted(d.substring(0, 2), d.substring(2, 5), d.substring(5, 8),
            d.substring(8, 12), d.substring(12));
  }

  private static String cpfFormatado(String cpf) {

    var d = somenteDigitos(cpf);

    return d.length() != 11 ? cpf : "%s.%s.%s-%s".formatted(d.substring(0, 3), d.substring(3, 6),
        d.substring(6, 9), d.substring(9));
  }

  private static String cepFormatado(String cep) {

    var d = somenteDigitos(cep);

    return d.length() != 8 ? cep : d.substring(0, 5) + "-" + d.substring(5);
  }

  private static String telefoneFormatado(String telefone) {

    var d = somenteDigitos(telefone);

    // 10 digits split 2-4-4, 11 digits 2-5-4. Any other length is returned unformatted.
    return switch (d.length()) {
      case 10 -> "(%s) %s-%s".formatted(d.substring(0, 2), d.substring(2, 6), d.substring(6));
      case 11 -> "(%s) %s-%s".formatted(d.substring(0, 2), d.substring(2, 7), d.substring(7));
      default -> telefone;
    };
  }

  private static String somenteDigitos(String s) {

    return s == null ? "" : s.replaceAll("\\D", "");
  }

  private static boolean vazio(String s) {

    return s == null || s.isBlank();
  }

  /**
   * Envelope que não fecha o fluxo de destino: ao fechar o {@link EscPos} de uma via, só este
   * envelope é fechado, e o buffer segue aberto para a próxima via.
   */
  private static final class NaoFecha extends FilterOutputStream {

    NaoFecha(OutputStream destino) {

      super(destino);
    }

    // Repassa o vetor inteiro, em vez de byte a byte como faz o FilterOutputStream.
    @Override
    public void write(byte[] b, int off, int len) throws IOException {

      // FilterOutputStream would otherwise write the array one byte at a time.
      out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {

      // Closing only flushes. The EscPos try-with-resources closes this wrapper, and the buffer
      // behind it stays open for the next via.
      flush();
    }
  }
}
