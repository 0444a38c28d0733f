package br.com.norberel.pdv.etiqueta;

import br.com.norberel.pdv.comum.Valores;

import java.time.LocalDate;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Etiquetas de gôndola, servidas como HTML para impressão.
 */
@RestController
@RequestMapping("/api/etiquetas")
public class EtiquetaController {

  private final JdbcClient jdbc;
  private final Etiquetas etiquetas;

  public EtiquetaController(JdbcClient jdbc, Etiquetas etiquetas) {
    this.jdbc = jdbc;
    this.etiquetas = etiquetas;
  }

  /**
   * Pedido de etiqueta vindo da tela: o produto, a quantidade e,
   * opcionalmente, a validade da remessa. Layout VALIDADE não inventa
   * validade — usa a que a operadora informar.
   */
  public record PedidoDeEtiqueta(long produtoId, int quantidade, String validade) {}

  /**
   * Itens escolhidos na tela, com o layout e o salto na folha.
   * {@code saltar} conta quantas etiquetas pular no começo da primeira
   * página.
   */
  public record Lote(List<PedidoDeEtiqueta> itens, String layout, Integer saltar) {}

  /** Uma etiqueta por unidade, na ordem em que a operadora listou os produtos. */
  @PostMapping(produces = MediaType.TEXT_HTML_VALUE)
  public String gerar(@RequestBody Lote lote) {
    var layout = layoutDe(lote.layout());
    // Each product is loaded on its own, so one unknown id aborts the whole batch.
    var pedidos = lote.itens().stream()
        .map(p -> new Etiquetas.Pedido(carregar(p.produtoId(), p.validade()), p.quantidade()))
        .toList();
    // An absent skip counts as 0. Its range is checked by the generator.
    return etiquetas.gerarComSalto(pedidos, layout,
        lote.saltar() == null ? 0 : lote.saltar());
  }

  /**
   * Etiquetas direto da nota de entrada. Só itens vinculados ao cadastro
   * entram; cada um sai com a quantidade recebida arredondada para cima,
   * entre 1 e 99 etiquetas.
   */
  @PostMapping(value = "/da-entrada/{entradaId}", produces = MediaType.TEXT_HTML_VALUE)
  public String daEntrada(@PathVariable long entradaId,
                          @RequestParam(defaultValue = "GONDOLA") String layout,
                          @RequestParam(defaultValue = "0") int saltar) {
    // The subquery prefers the code flagged as principal, then the lowest id, and yields null when
    // the product has no code. Labels come out in description order, not in the note's item order.
    var pedidos = jdbc.sql("""
        SELECT i.produto_id, p.descricao, p.unidade_venda,
               p.preco_venda_cent, p.promo_preco_cent, p.promo_inicio, p.promo_fim,
               i.quantidade_milesimo,
               (SELECT c.codigo FROM produto_codigos c
                 WHERE c.produto_id = p.id
                 ORDER BY c.principal DESC, c.id LIMIT 1) AS codigo
          FROM entrada_nf_itens i
          JOIN produtos p ON p.id = i.produto_id
         WHERE i.entrada_id = :e AND i.produto_id IS NOT NULL AND i.vinculado = 1
         ORDER BY p.descricao
        """)
        .param("e", entradaId)
        .query((rs, n) -> {
          var preco = precoVigente(rs.getLong("preco_venda_cent"),
              rs.getLong("promo_preco_cent"),
              rs.getString("promo_inicio"), rs.getString("promo_fim"));
          // The quantity is stored in thousandths and rounded up, so 2500 gives 3 labels and 1
          // gives 1. The clamp then turns 0 or a negative into 1 and caps 150000 (150 units) at
          // 99.
          int quantas = (int) Math.ceil(rs.getLong("quantidade_milesimo") / 1000.0);
          return new Etiquetas.Pedido(new Etiquetas.Item(
              rs.getLong("produto_id"), rs.getString("descricao"),
              rs.getString("codigo"), Valores.reais(preco).toString().replace('.', ','),
              rs.getString("unidade_venda"), null), Math.clamp(quantas, 1, 99));
        }).list();
    // This is checked here so the operator learns that items need linking, instead of getting the
    // generator's generic "no product" message.
    if (pedidos.isEmpty()) {
      throw new IllegalArgumentException(
          "Esta nota não tem item vinculado a produto do cadastro. "
              + "Vincule os itens antes de imprimir as etiquetas.");
    }
    return etiquetas.gerarComSalto(pedidos, layoutDe(layout), saltar);
  }

  /**
   * Blank or missing means GONDOLA. The name is trimmed and case-insensitive, and an unknown name
   * is rethrown listing the accepted ones.
   */
  private Etiquetas.Layout layoutDe(String nome) {
    if (nome == null || nome.isBlank()) return Etiquetas.Layout.GONDOLA;
    try {
      return Etiquetas.Layout.valueOf(nome.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(
          "Layout de etiqueta desconhecido: " + nome
              + ". Use GONDOLA, VALIDADE ou TERMICA.");
    }
  }

  /** Monta o item a partir do cadastro, sem confiar em preço vindo da tela. */
  private Etiquetas.Item carregar(long produtoId, String validade) {
    return jdbc.sql("""
        SELECT p.id, p.descricao, p.unidade_venda, p.preco_venda_cent,
               p.promo_preco_cent, p.promo_inicio, p.promo_fim,
               (SELECT c.codigo FROM produto_codigos c
                 WHERE c.produto_id = p.id
                 ORDER BY c.principal DESC, c.id LIMIT 1) AS codigo
          FROM produtos p WHERE p.id = :id
        """)
        .param("id", produtoId)
        .query((rs, n) -> {
          var preco = precoVigente(rs.getLong("preco_venda_cent"),
              rs.getLong("promo_preco_cent"),
              rs.getString("promo_inicio"), rs.getString("promo_fim"));
          // The validity date must be ISO yyyy-MM-dd, or LocalDate.parse throws and the whole
          // request fails.
          return new Etiquetas.Item(
              rs.getLong("id"), rs.getString("descricao"), rs.getString("codigo"),
              Valores.reais(preco).toString().replace('.', ','),
              rs.getString("unidade_venda"),
              validade == null || validade.isBlank() ? null : LocalDate.parse(validade));
        }).optional()
        .orElseThrow(() -> new IllegalArgumentException(
            "Produto " + produtoId + " não existe no cadastro."));
  }

  /**
   * Preço que vale hoje: a promoção, se houver e se hoje estiver dentro
   * da janela (datas ISO comparadas como texto); senão, o preço normal.
   * Na falta de janela, vale a promoção cadastrada.
   */
  private static long precoVigente(long precoCent, long promoCent,
                                   String promoInicio, String promoFim) {
    // A zero or negative promotional price means there is no promotion. A SQL NULL also lands
    // here, because getLong reads it as 0.
    if (promoCent <= 0) return precoCent;
    // ISO dates (yyyy-MM-dd) sort the same as text, so plain string comparison works. Both bounds
    // are inclusive: a day equal to the start or the end still gets the promotion.
    String hoje = java.time.LocalDate.now().toString();
    if (promoInicio != null && hoje.compareTo(promoInicio) < 0) return precoCent;
    if (promoFim != null && hoje.compareTo(promoFim) > 0) return precoCent;
    return promoCent;
  }
}
