/*
 * Builds one printable HTML page of shelf labels from items whose price is already formatted. The
 * public entry points all end in gerarComSalto, which validates the request and then writes the
 * header, the blank cells to skip, one cell per requested unit, and the footer, in that order. The
 * Layout sets the number of grid columns and the page title, and decides whether the validity date
 * and barcode are printed. Every text field from an item is HTML-escaped before it is written.
 */
package br.com.norberel.pdv.etiqueta;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Etiquetas de gôndola, geradas como HTML próprio para impressão.
 */
@Service
public class Etiquetas {

  /**
   * The column count feeds the grid's repeat() in cabecalho. Only VALIDADE makes umaEtiqueta print
   * the validity date and the barcode.
   */
  public enum Layout {
    /** Três colunas: o preço é o que o cliente lê. */
    GONDOLA(3, "Gôndola"),
    /** Três colunas; acrescenta validade e código de barras. */
    VALIDADE(3, "Validade e preço"),
    /** Bobina de impressora térmica: uma coluna. */
    TERMICA(1, "Impressora térmica");

    private final int colunas;
    private final String nome;

    Layout(int colunas, String nome) {
      this.colunas = colunas;
      this.nome = nome;
    }

    public int colunas() { return colunas; }

    public String nomeLegivel() { return nome; }
  }

  /**
   * Um item da etiqueta. O preço já vem formatado para impressão
   * ("12,49"): quem decide qual preço vale (promoção vigente) é quem
   * consulta o cadastro, não o gerador.
   */
  public record Item(long produtoId, String descricao, String codigoBarras,
                     String preco, String unidade, LocalDate validade) {}

  /** Um produto e quantas etiquetas dele a operadora quer na mesma tirada. */
  public record Pedido(Item item, int quantidade) {}

  /**
   * Validity dates print as day/month/year, for example 05/03/2025.
   */
  private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

  /** Uma etiqueta por item, na ordem em que a operadora listou. */
  public String gerar(List<Item> itens, Layout layout) {
    // Each item becomes a Pedido with quantity 1, so the order of the list is kept.
    return gerarComQuantidade(
        itens.stream().map(i -> new Pedido(i, 1)).toList(), layout);
  }

  /** Cada produto impresso na sua quantidade. */
  public String gerarComQuantidade(List<Pedido> pedidos, Layout layout) {
    return gerarComSalto(pedidos, layout, 0);
  }

  /**
   * Como o anterior, mas começando {@code saltar} etiquetas adiante na
   * primeira página: os quadros anteriores saem em branco.
   */
  public String gerarComSalto(List<Pedido> pedidos, Layout layout, int saltar) {
    if (pedidos == null || pedidos.isEmpty()) {
      throw new IllegalArgumentException(
          "Escolha ao menos um produto: nenhum produto foi informado para etiquetar.");
    }
    // Both ends are allowed: 0 and 200 pass, 201 fails.
    if (saltar < 0 || saltar > 200) {
      throw new IllegalArgumentException(
          "O salto precisa estar entre 0 e 200 etiquetas (recebido: " + saltar + ").");
    }
    // Negative quantities count as zero here, and the loop below runs zero times for them. For
    // example, quantities 3, -2 and 5 give a total of 8 labels.
    long total = pedidos.stream().mapToLong(p -> Math.max(0, p.quantidade())).sum();
    if (total == 0) {
      throw new IllegalArgumentException(
          "Escolha ao menos um produto: nenhum produto ficou com quantidade maior que zero.");
    }
    // Skipped cells are not counted in this limit, so a page can hold up to 2,000 labels plus 200
    // blank cells.
    if (total > 2_000) {
      throw new IllegalArgumentException(
          "São " + total + " etiquetas — mais do que cabe numa tirada. "
              + "Imprima em lotes menores.");
    }
    var html = new StringBuilder(cabecalho(layout));
    // Blank cells take the first grid positions. With 3 columns and saltar = 4, the first label
    // lands in the second cell of the second row.
    for (int i = 0; i < saltar; i++) {
      html.append("  <div class=\"etiqueta vazia\"></div>\n");
    }
    for (var p : pedidos) {
      for (int i = 0; i < p.quantidade(); i++) {
        html.append(umaEtiqueta(p.item(), layout));
      }
    }
    return html.append(rodape()).toString();
  }

  private String umaEtiqueta(Item item, Layout layout) {
    var e = new StringBuilder("  <div class=\"etiqueta\">\n");
    e.append("    <div class=\"nome\">").append(escapar(item.descricao())).append("</div>\n");
    e.append("    <div class=\"preco\">R$ ").append(escapar(item.preco())).append("</div>\n");
    // The date is not escaped because it comes from a LocalDate through a fixed pattern.
    if (layout == Layout.VALIDADE) {
      if (item.validade() != null) {
        e.append("    <div class=\"validade\">Val. ").append(item.validade().format(DIA)).append("</div>\n");
      }
      if (item.codigoBarras() != null && !item.codigoBarras().isBlank()) {
        e.append("    <div class=\"codigo\">").append(escapar(item.codigoBarras())).append("</div>\n");
      }
    }
    e.append("    <div class=\"unidade\">").append(escapar(item.unidade())).append("</div>\n");
    return e.append("  </div>\n").toString();
  }

  /**
   * The header opens the folha div that rodape closes, so the two must always be used as a pair.
   * The %s slot gets the readable layout name and the %d slot gets the column count.
   */
  private String cabecalho(Layout layout) {
    return """
        <!doctype html>
        <html lang="pt-BR">
        <head>
        <meta charset="utf-8">
        <title>Etiquetas · %s</title>
        <style>
          @page { size: A4; margin: 8mm; }
          * { box-sizing: border-box; }
          body { margin: 0; font-family: Arial, Helvetica, sans-serif; }
          .folha { display: grid; grid-template-columns: repeat(%d, 1fr); gap: 2mm; }
          .etiqueta {
            border: 1px dashed #bbb; border-radius: 2mm; padding: 3mm 2mm;
            height: 28mm; display: flex; flex-direction: column;
            justify-content: center; text-align: center; overflow: hidden;
          }
          .etiqueta.vazia { border-color: transparent; }
          .nome { font-size: 10pt; font-weight: bold; line-height: 1.15;
                  max-height: 2.4em; overflow: hidden; }
          /* O preço é o que o cliente lê a dois metros da gôndola. */
          .preco { font-size: 22pt; font-weight: 900; margin: 1mm 0; letter-spacing: -0.5pt; }
          .validade { font-size: 9pt; }
          .codigo { font-size: 8pt; font-family: "Courier New", monospace; }
          .unidade { font-size: 8pt; color: #555; }
          .barra-de-acao { padding: 10px; text-align: center; background: #f3f3f3; }
          @media print {
            .barra-de-acao { display: none; }
            .etiqueta { border-color: transparent; }
          }
        </style>
        </head>
        <body>
        <div class="barra-de-acao">
          <button onclick="window.print()">Imprimir etiquetas</button>
        </div>
        <div class="folha">
        """.formatted(layout.nomeLegivel(), layout.colunas());
  }

  /**
   * Closes the folha div, body and html elements opened by cabecalho.
   */
  private String rodape() {
    return """
        </div>
        </body>
        </html>
        """;
  }

  /**
   * Null becomes an empty string. The & is replaced first so the entities added later are not
   * escaped twice, for example "A&B <1>" becomes "A&amp;B &lt;1&gt;".
   */
  static String escapar(String texto) {
    if (texto == null) return "";
    return texto.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;");
  }
}
