package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.fiscal.RegrasDoProduto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Confere todo o catálogo ativo contra as regras fiscais do produto e resume quantos
 * não emitiriam nota e quantos emitiriam com ressalva. Só lê, não corrige nada.
 */
@Service
public class ConferenciaFiscal {

  private final RepositorioDadosFiscais dados;

  /** Um produto com cadastro divergente e seus problemas. */
  public record Achado(
      long produtoId,
      String descricao,
      List<RegrasDoProduto.Problema> problemas,
      boolean impedeEmissao,
      /** O motivo numa frase. */
      String motivo) {}

  /**
   * Os números do todo e os produtos com problema.
   *
   * <p>{@link #naoEmitiriam} e {@link #comRessalva} contam <em>produtos</em>, não
   * vendas. {@link #porCausa} conta quantas vezes cada problema apareceu.
   */
  public record Resumo(
      int conferidos,
      int naoEmitiriam,
      int comRessalva,
      Map<String, Integer> porCausa,
      List<Achado> achados) {}

  public ConferenciaFiscal(RepositorioDadosFiscais dados) {
    this.dados = dados;
  }

  /** Lê os ativos de uma vez e confere cada um com {@link RegrasDoProduto}. */
  public Resumo conferir() {
    List<RepositorioDadosFiscais.ProdutoFiscal> catalogo = dados.todosAtivos();
    List<Achado> achados = new ArrayList<>();
    Map<String, Integer> porCausa = new LinkedHashMap<>();
    int naoEmitiriam = 0, comRessalva = 0;
    // The flag is read once, so the same rule applies to every product in this run.
    boolean emiteNfce = dados.lojaEmiteNfce();

    for (RepositorioDadosFiscais.ProdutoFiscal f : catalogo) {
      List<RegrasDoProduto.Problema> problemas =
          RegrasDoProduto.conferir(f, emiteNfce);
      // Products with no problem count in conferidos but appear nowhere else.
      if (problemas.isEmpty()) continue;

      // One blocking problem is enough. Each product lands in exactly one of the two counts.
      boolean impede = problemas.stream().anyMatch(RegrasDoProduto.Problema::impedeEmissao);
      if (impede) naoEmitiriam++;
      else comRessalva++;

      achados.add(new Achado(f.id(), f.descricao(), problemas, impede,
          RegrasDoProduto.frase(f.descricao(), problemas)));
      for (RegrasDoProduto.Problema p : problemas) {
        // Keyed by the enum name, in order of first appearance. A product with two problems adds
        // one to each.
        porCausa.merge(p.name(), 1, Integer::sum);
      }
    }
    // conferidos is the whole active catalogue, and achados is returned as an unmodifiable copy.
    return new Resumo(catalogo.size(), naoEmitiriam, comRessalva, porCausa, List.copyOf(achados));
  }

  /** Só a contagem dos produtos que impedem a emissão. */
  public int quantosNaoEmitiriam() {
    // Runs the full check over the whole catalogue just to get this number.
    return conferir().naoEmitiriam();
  }
}
