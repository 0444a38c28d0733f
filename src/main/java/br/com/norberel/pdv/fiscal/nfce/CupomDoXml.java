/*
 * Turns an NFC-e XML string into an immutable record tree for printing the receipt. It also offers
 * static lookups that turn payment-method and card-brand codes into display names. ler parses with
 * a factory that is not namespace-aware and rejects DOCTYPE. It then finds each section with
 * primeiro, which takes the first descendant with a given tag name, and reads trimmed text with
 * texto. A missing element becomes an empty string, a zero decimal or a default number instead of
 * an error, and any exception thrown while reading makes the result Optional.empty.
 */
package br.com.norberel.pdv.fiscal.nfce;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * O espelho da nota: tudo o que o cupom precisa, extraído do XML da NFC-e.
 *
 * <p>A leitura é por nome de tag: a fábrica é configurada sem conhecimento do namespace, e
 * {@code getElementsByTagName} funciona com ou sem o namespace {@code http://www.portalfiscal.inf.br/nfe}.
 */
record CupomDoXml(
    // === ide ===
    String chave,
    long numero,
    int serie,
    String dataEmissao,
    int tipoEmissao,
    int ambiente,
    // === emitente ===
    Emitente emitente,
    // === itens ===
    List<Item> itens,
    // === totais ===
    BigDecimal valorProdutos,
    BigDecimal desconto,
    BigDecimal acrescimo,
    BigDecimal valorNota,
    // === pagamento ===
    List<Pagamento> pagamentos,
    BigDecimal troco,
    // === consumidor ===
    Consumidor consumidor,
    // === fecho ===
    String informacoesComplementares,
    String qrCode,
    String urlChave,
    // === autorização (nula quando o XML não traz protocolo) ===
    Autorizacao autorizacao
) {

  /**
   * Every field comes from emit or its enderEmit child; a missing tag, or a missing emit, leaves
   * the field as an empty string.
   */
  record Emitente(String razaoSocial, String nomeFantasia, String cnpj, String ie,
                  String logradouro, String numero, String complemento,
                  String bairro, String municipio, String uf, String cep, String telefone) {}

  record Item(String codigo, String descricao, BigDecimal quantidade, String unidade,
              BigDecimal valorUnitario, BigDecimal valorTotal) {}

  /**
   * Holds the raw codes from detPag; nomeDaForma and nomeDaBandeira turn them into printable
   * names.
   */
  record Pagamento(String tPag, String xPag, BigDecimal valor, String tBand) {}

  /** Tipo: CPF, CNPJ ou ESTRANGEIRO. {@code null} quando a nota saiu sem destinatário identificado. */
  record Consumidor(String tipo, String documento, String nome) {}

  record Autorizacao(String cstat, String motivo, String protocolo, String dataRecebimento) {

    /** Os códigos 100, 120 e 150 contam como nota autorizada. */
    boolean autorizada() {
      // Putting the constant first means a null cstat gives false instead of throwing.
      return "100".equals(cstat) || "120".equals(cstat) || "150".equals(cstat);
    }
  }

  /** Lê o cupom. {@link Optional#empty} se o XML não é uma nota que dê para exibir. */
  static Optional<CupomDoXml> ler(String xml) {
    // Null or blank input returns early, so the parser never sees an empty document.
    if (xml == null || xml.isBlank()) {
      return Optional.empty();
    }
    try {
      DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();

      // Nota fiscal não tem DOCTYPE; recusá-lo fecha a porta para entidades externas.
      fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // Without namespace awareness, tags are matched by their name as written, so a prefixed
      // element such as ns:det would not match "det".
      fabrica.setNamespaceAware(false);

      // The Java string is encoded as UTF-8 and parsed from those bytes.
      Element raiz = fabrica.newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
          .getDocumentElement();

      // getElementsByTagName searches every descendant, so infNFe is found whether the root is the
      // note itself or a wrapper around it; without it there is nothing to show.
      Element inf = primeiro(raiz, "infNFe");
      if (inf == null) {
        return Optional.empty();
      }

      Element ide = primeiro(inf, "ide");
      Element emit = primeiro(inf, "emit");
      // If emit is absent, emit is null, primeiro returns null here, and every address field
      // becomes an empty string.
      Element ender = primeiro(emit, "enderEmit");
      Element tot = primeiro(inf, "ICMSTot");
      Element dest = primeiro(inf, "dest");
      // Looked up from the root rather than from inf, since this element sits outside infNFe.
      Element supl = primeiro(raiz, "infNFeSupl");

      // --- emitente ---
      Emitente emitente = new Emitente(
          texto(emit, "xNome"),
          texto(emit, "xFant"),
          texto(emit, "CNPJ"),
          texto(emit, "IE"),
          texto(ender, "xLgr"),
          texto(ender, "nro"),
          texto(ender, "xCpl"),
          texto(ender, "xBairro"),
          texto(ender, "xMun"),
          texto(ender, "UF"),
          texto(ender, "CEP"),
          texto(ender, "fone"));

      // --- itens ---
      List<Item> itens = new ArrayList<>();
      // One Item per det, in document order; a det without prod gives an item with empty texts and
      // zero amounts.
      var dets = inf.getElementsByTagName("det");
      for (int i = 0; i < dets.getLength(); i++) {
        Element prod = primeiro((Element) dets.item(i), "prod");
        itens.add(new Item(
            texto(prod, "cProd"),
            texto(prod, "xProd"),
            decimal(texto(prod, "qCom")),
            texto(prod, "uCom"),
            decimal(texto(prod, "vUnCom")),
            decimal(texto(prod, "vProd"))));
      }

      // --- pagamento ---
      List<Pagamento> pagamentos = new ArrayList<>();
      var detPags = inf.getElementsByTagName("detPag");
      for (int i = 0; i < detPags.getLength(); i++) {
        Element det = (Element) detPags.item(i);
        pagamentos.add(new Pagamento(
            texto(det, "tPag"), texto(det, "xPag"),
            decimal(texto(det, "vPag")), texto(det, "tBand")));
      }

      // Extra charges are summed from three totals; for example vOutro 1.50, vFrete 2.00 and no
      // vSeg give 3.50.
      BigDecimal acrescimo = decimal(texto(tot, "vOutro"))
          .add(decimal(texto(tot, "vFrete")))
          .add(decimal(texto(tot, "vSeg")));

      // --- destinatário ---
      Consumidor consumidor = consumidor(dest);

      // Missing or invalid numbers fall back to defaults: nNF 0, serie 0, tpEmis 1 and tpAmb 2.
      return Optional.of(new CupomDoXml(
          chaveDe(inf),
          longo(texto(ide, "nNF")),
          inteiro(texto(ide, "serie"), 0),
          texto(ide, "dhEmi"),
          inteiro(texto(ide, "tpEmis"), 1),
          inteiro(texto(ide, "tpAmb"), 2),
          emitente,
          itens,
          decimal(texto(tot, "vProd")),
          decimal(texto(tot, "vDesc")),
          acrescimo,
          decimal(texto(tot, "vNF")),
          pagamentos,
          // Sem vTroco no XML, o troco fica zero.
          decimal(texto(primeiro(inf, "pag"), "vTroco")),
          consumidor,
          texto(primeiro(inf, "infAdic"), "infCpl"),
          texto(supl, "qrCode"),
          texto(supl, "urlChave"),
          autorizacao(raiz)));

    } catch (Exception e) {
      // XML quebrado: não há cupom para exibir.
      return Optional.empty();
    }
  }

  /**
   * CPF wins over CNPJ, and CNPJ over idEstrangeiro; a dest carrying none of them yields null, the
   * same as having no dest.
   */
  private static Consumidor consumidor(Element dest) {
    if (dest == null) {
      return null;
    }
    String nome = texto(dest, "xNome");
    if (!texto(dest, "CPF").isEmpty()) {
      return new Consumidor("CPF", texto(dest, "CPF"), nome);
    }
    if (!texto(dest, "CNPJ").isEmpty()) {
      return new Consumidor("CNPJ", texto(dest, "CNPJ"), nome);
    }
    // This checks that the element exists rather than that it has text, so an empty idEstrangeiro
    // still gives a foreign consumer with an empty document.
    if (primeiro(dest, "idEstrangeiro") != null) {
      return new Consumidor("ESTRANGEIRO", texto(dest, "idEstrangeiro"), nome);
    }
    return null;
  }

  private static Autorizacao autorizacao(Element raiz) {
    // Searched from the root because the protocol lies outside infNFe; without it the record's
    // autorizacao is null.
    Element infProt = primeiro(raiz, "infProt");
    if (infProt == null) {
      // Nota sem protocolo de autorização.
      return null;
    }
    return new Autorizacao(
        texto(infProt, "cStat"),
        texto(infProt, "xMotivo"),
        texto(infProt, "nProt"),
        texto(infProt, "dhRecbto"));
  }

  private static String chaveDe(Element inf) {
    String id = inf.getAttribute("Id");
    // Removes a leading "NFe" from the Id, so "NFe" followed by the digits gives just the digits;
    // a missing Id attribute yields an empty string.
    return id.startsWith("NFe") ? id.substring(3) : id;
  }

  /**
   * O texto impresso ao lado da forma: para a forma 99 (outros), o que veio declarado em {@code xPag},
   * quando houver; senão, o nome padrão da forma.
   */
  static String nomeDaForma(String tPag, String xPag) {
    // Only code 99 with a non-blank xPag uses the declared text; any other case falls back to the
    // code table.
    if ("99".equals(tPag) && xPag != null && !xPag.isBlank()) {
      return xPag;
    }
    return nomeDaForma(tPag);
  }

  static String nomeDaForma(String tPag) {
    // Null becomes "" so the switch does not throw; unlisted codes, 99 included, print as
    // "Outros".
    return switch (tPag == null ? "" : tPag) {
      case "01" -> "Dinheiro";
      case "02" -> "Cheque";
      case "03" -> "Cartão de Crédito";
      case "04" -> "Cartão de Débito";
      case "05" -> "Crédito Loja";
      case "10" -> "Vale Alimentação";
      case "11" -> "Vale Refeição";
      case "12" -> "Vale Presente";
      case "13" -> "Vale Combustível";
      case "15" -> "Boleto Bancário";
      case "16" -> "Depósito Bancário";
      case "17" -> "PIX";
      case "18" -> "Transferência bancária";
      case "19" -> "Programa de fidelidade";
      case "20" -> "PIX Estático";
      case "21" -> "Crédito em Loja";
      case "22" -> "Pagamento Eletrônico não Informado";
      case "90" -> "Sem pagamento";
      default -> "Outros";
    };
  }

  static String nomeDaBandeira(String tBand) {
    // Null or unlisted brand codes give an empty string, so nothing is printed for them.
    return switch (tBand == null ? "" : tBand) {
      case "01" -> "VISA";
      case "02" -> "MASTERCARD";
      case "03" -> "AMEX";
      case "04" -> "SOROCRED";
      case "05" -> "DINERS";
      case "06" -> "ELO";
      case "07" -> "HIPERCARD";
      case "08" -> "AURA";
      case "09" -> "CABAL";
      case "10" -> "ALELO";
      case "11" -> "BANES CARD";
      case "12" -> "CALCARD";
      case "13" -> "CREDZ";
      case "14" -> "DISCOVER";
      case "15" -> "GOODCARD";
      case "16" -> "GREENCARD";
      case "17" -> "HIPER";
      case "18" -> "JCB";
      case "19" -> "MAIS";
      case "20" -> "MAXVAN";
      case "21" -> "POLICARD";
      case "22" -> "REDECOMPRAS";
      case "23" -> "SODEXO";
      case "24" -> "VALECARD";
      case "25" -> "VEROCHEQUE";
      case "26" -> "VR";
      case "27" -> "TICKET";
      default -> "";
    };
  }

  // --- leitura por nome de tag, sem namespace ---

  private static Element primeiro(Element pai, String tag) {
    // Passing null through lets callers chain lookups on optional sections without checking each
    // one.
    if (pai == null) {
      return null;
    }
    // The search covers all descendants, not only direct children, and takes the first match in
    // document order.
    var lista = pai.getElementsByTagName(tag);
    return lista.getLength() == 0 ? null : (Element) lista.item(0);
  }

  private static String texto(Element pai, String tag) {
    Element e = primeiro(pai, tag);
    if (e == null) {
      return "";
    }
    // O conteúdo de um elemento pode vir partido em vários nós de texto e CDATA; junta todos.
    StringBuilder sb = new StringBuilder();
    var filhos = e.getChildNodes();
    for (int i = 0; i < filhos.getLength(); i++) {
      Node n = filhos.item(i);
      // Only direct text and CDATA children count, so text inside nested child elements is not
      // included.
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        sb.append(n.getNodeValue());
      }
    }
    return sb.toString().trim();
  }

  private static BigDecimal decimal(String s) {
    try {
      // Blank or unparseable text gives ZERO; for example "12,50" with a comma fails to parse and
      // reads as 0.
      return s == null || s.isBlank() ? BigDecimal.ZERO : new BigDecimal(s.trim());
    } catch (NumberFormatException e) {
      return BigDecimal.ZERO;
    }
  }

  private static int inteiro(String s, int padrao) {
    try {
      // Catching RuntimeException covers both NumberFormatException and a null argument; for
      // example "" fails and returns padrao.
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return padrao;
    }
  }

  private static long longo(String s) {
    try {
      // Same fallback as inteiro, but with a fixed default of 0.
      return Long.parseLong(s.trim());
    } catch (RuntimeException e) {
      return 0;
    }
  }
}
