/*
 * Builds the ESC/POS bytes for cash-register slips: comprovante prints one movement of any Tipo
 * with its amount and an optional note, and fechamentoPorEspecie prints the closing with expected,
 * counted and difference per payment species. Both follow the same steps on a fresh in-memory
 * buffer: reset the printer, select code page 850, print the company name if there is one, then a
 * bold title between dashes, the session fields in two columns, a signature area, three blank
 * lines and a partial cut. The bytes are returned to the caller; nothing is sent to a printer
 * here.
 */
package br.com.norberel.pdv.impressora;

import br.com.norberel.pdv.comum.Bobina;
import br.com.norberel.pdv.comum.Papel;
import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.config.EmpresaServico;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Monta o comprovante de operações de caixa que vai para a impressora térmica: abertura, sangria,
 * suprimento e fechamento, com linha para assinatura.
 */
@Component
public class ComprovanteDeCaixa {

  /** Tabela de caracteres Código 850 (europeu ocidental) na impressora. */
  private static final EscPos.CharacterCodeTable TABELA = EscPos.CharacterCodeTable.CP850_Multilingual;

  /**
   * Java encoding the EscPos library uses to turn text into bytes; it has to match TABELA, or
   * accented letters print as other glyphs.
   */
  private static final String CHARSET = "IBM850";

  private static final DateTimeFormatter DIA_E_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

  /**
   * Source of the header name; when it has no current company, the slip starts straight at the
   * first dash line.
   */
  private final EmpresaServico empresas;
  private final ConfiguracaoServico configuracoes;

  /**
   * Each constant carries the heading printed bold and centred; fechamentoPorEspecie takes no Tipo
   * and always prints FECHAMENTO's.
   */
  public enum Tipo {
    ABERTURA("ABERTURA DE CAIXA"),
    SANGRIA("SANGRIA"),
    SUPRIMENTO("SUPRIMENTO"),
    FECHAMENTO("FECHAMENTO DE CAIXA");

    private final String titulo;

    Tipo(String titulo) { this.titulo = titulo; }

    public String titulo() { return titulo; }
  }

  public ComprovanteDeCaixa(EmpresaServico empresas, ConfiguracaoServico configuracoes) {
    this.empresas = empresas;
    this.configuracoes = configuracoes;
  }

  /** Nome impresso de cada espécie de pagamento; a chave desconhecida sai como veio. */
  private static final Map<String, String> NOME_DA_ESPECIE = Map.of(
      "dinheiro", "Dinheiro",
      "cartao_credito", "Cartao credito",
      "cartao_debito", "Cartao debito",
      "pix", "PIX",
      "vale", "Vale",
      "prazo", "A prazo",
      "outro", "Outros");

  /**
   * Uma linha do fechamento: o sistema esperava X, o operador achou Y.
   *
   * <p>{@code contadoCent} é {@code null} quando o operador não conferiu aquela espécie — imprime
   * "nao conferido", não "0,00".
   */
  public record EspecieNoPapel(String especie, long esperadoCent, Long contadoCent, Long diferencaCent) {}

  /**
   * Versão por espécie do fechamento: sistema × contado × diferença, linha por forma de pagamento.
   */
  public byte[] fechamentoPorEspecie(long sessaoId,
                                     String caixa,
                                     String operador,
                                     long aberturaCent,
                                     List<EspecieNoPapel> conferidas,
                                     LocalDateTime quando) {
    // Each call owns its buffer and Papel, so the column count is read from configuration again
    // every time and a changed paper width applies to the next slip.
    var saida = new ByteArrayOutputStream();
    var papel = new Papel(Bobina.colunas(configuracoes));

    try (var escpos = new EscPos(saida)) {
      // The reset comes first because it clears modes left on the printer; the code table and
      // charset set after it stay in force for the whole slip.
      escpos.initializePrinter();
      escpos.setCharacterCodeTable(TABELA);
      escpos.setCharsetName(CHARSET);

      // The lambda cannot throw the checked IOException, so it is wrapped; that
      // UncheckedIOException is not caught by the catch below and reaches the caller without the
      // closing message.
      empresas.atual().ifPresent(empresa -> {
        try {
          // A null or blank trade name falls back to the legal name; each line returned by
          // papel.quebra is printed centred on its own line.
          String nome = empresa.nomeFantasia() == null || empresa.nomeFantasia().isBlank()
              ? empresa.razaoSocial()
              : empresa.nomeFantasia();
          for (String linha : papel.quebra(nome)) {
            escpos.writeLF(centralizado(), linha);
          }
        } catch (IOException erro) {
          throw new UncheckedIOException(erro);
        }
      });

      escpos.writeLF(papel.traco());
      escpos.writeLF(negritoCentralizado(), Tipo.FECHAMENTO.titulo());
      escpos.writeLF(papel.traco());

      // Null caixa and null or blank operador print as a dash, so every label still has a value on
      // the right.
      escpos.writeLF(papel.doisLados("Caixa", caixa == null ? "-" : caixa));
      escpos.writeLF(papel.doisLados("Sessao", String.valueOf(sessaoId)));
      escpos.writeLF(papel.doisLados("Operador", operador == null || operador.isBlank() ? "-" : operador));
      escpos.writeLF(papel.doisLados("Data", quando.format(DIA_E_HORA)));
      escpos.writeLF(papel.doisLados("Abertura R$", dinheiro(aberturaCent)));

      escpos.writeLF(papel.traco());
      escpos.writeLF(negritoCentralizado(), "CONFERENCIA POR ESPECIE");
      // Set only by a counted species whose difference is not zero; a species left unchecked, or
      // counted with a null difference, never turns the verdict into a difference to justify.
      boolean temDiferenca = false;
      for (var e : conferidas) {
        escpos.writeLF(papel.traco());
        // Keys missing from NOME_DA_ESPECIE, such as a new species code, print as received; a null
        // especie fails here because maps from Map.of reject null lookups.
        escpos.writeLF(NOME_DA_ESPECIE.getOrDefault(e.especie(), e.especie()));
        escpos.writeLF(papel.doisLados("Sistema", dinheiro(e.esperadoCent())));
        // An unchecked species prints "nao conferido" instead of 0,00 and skips the difference
        // line.
        if (e.contadoCent() == null) {
          escpos.writeLF(papel.doisLados("Contado", "nao conferido"));
          continue;
        }
        escpos.writeLF(papel.doisLados("Contado", dinheiro(e.contadoCent())));
        long dif = e.diferencaCent() == null ? 0 : e.diferencaCent();
        // A positive difference gets an explicit plus sign; zero prints without one.
        escpos.writeLF(papel.doisLados("Diferenca", (dif > 0 ? "+" : "") + dinheiro(dif)));
        if (dif != 0) {
          temDiferenca = true;
        }
      }

      escpos.writeLF(papel.traco());
      escpos.writeLF(
          negritoCentralizado(),
          temDiferenca ? "HA DIFERENCA A JUSTIFICAR" : "CONFERIDO SEM DIFERENCA");

      // Duas assinaturas: operador e conferente.
      escpos.feed(2);
      // The underscore line is eight columns shorter than the paper but at least ten long: 48
      // columns give 40, and 12 columns give 10.
      escpos.writeLF(centralizado(), "_".repeat(Math.max(10, papel.colunas() - 8)));
      escpos.writeLF(centralizado(), "Operador");
      escpos.feed(1);
      escpos.writeLF(centralizado(), "_".repeat(Math.max(10, papel.colunas() - 8)));
      escpos.writeLF(centralizado(), "Conferente");

      escpos.feed(3);
      escpos.cut(EscPos.CutMode.PART);
    } catch (IOException e) {
      throw new UncheckedIOException("Não consegui montar o fechamento de caixa", e);
    }

    return saida.toByteArray();
  }

  public byte[] comprovante(Tipo tipo, long sessaoId, String caixa, String operador,
                            long valorCent, String observacao, LocalDateTime quando) {
    var saida = new ByteArrayOutputStream();
    var papel = new Papel(Bobina.colunas(configuracoes));

    try (var escpos = new EscPos(saida)) {
      escpos.initializePrinter();
      escpos.setCharacterCodeTable(TABELA);
      escpos.setCharsetName(CHARSET);

      empresas.atual().ifPresent(empresa -> {
        try {
          String nome = empresa.nomeFantasia() == null || empresa.nomeFantasia().isBlank()
              ? empresa.razaoSocial()
              : empresa.nomeFantasia();
          for (String linha : papel.quebra(nome)) {
            escpos.writeLF(centralizado(), linha);
          }
        } catch (IOException erro) {
          throw new UncheckedIOException(erro);
        }
      });

      escpos.writeLF(papel.traco());
      escpos.writeLF(negritoCentralizado(), tipo.titulo());
      escpos.writeLF(papel.traco());

      escpos.writeLF(papel.doisLados("Caixa", caixa == null ? "-" : caixa));
      escpos.writeLF(papel.doisLados("Sessao", String.valueOf(sessaoId)));
      escpos.writeLF(papel.doisLados("Operador", operador == null || operador.isBlank() ? "-" : operador));
      escpos.writeLF(papel.doisLados("Data", quando.format(DIA_E_HORA)));
      escpos.writeLF(papel.doisLados("Valor R$", dinheiro(valorCent)));

      // A non-blank note goes after a dash line, wrapped by papel.quebra and printed left-aligned.
      if (observacao != null && !observacao.isBlank()) {
        escpos.writeLF(papel.traco());
        for (String linha : papel.quebra(observacao)) {
          escpos.writeLF(linha);
        }
      }

      // Linha de assinatura, com o nome do operador embaixo quando houver.
      escpos.feed(3);
      // The signature line is four columns shorter than the paper, capped at 32: 48 columns give
      // 32, and 30 columns give 26.
      escpos.writeLF(centralizado(), "_".repeat(Math.min(papel.colunas() - 4, 32)));
      escpos.writeLF(centralizado(), operador == null || operador.isBlank() ? "Assinatura" : operador);

      escpos.feed(3);
      escpos.cut(EscPos.CutMode.PART);
    } catch (IOException e) {
      throw new UncheckedIOException("Não consegui montar o comprovante de caixa", e);
    }

    return saida.toByteArray();
  }

  private static Style centralizado() {
    return new Style().setJustification(EscPosConst.Justification.Center);
  }

  private static Style negritoCentralizado() {
    return new Style().setBold(true).setJustification(EscPosConst.Justification.Center);
  }

  /**
   * Formats with two decimals and pt-BR separators, so a value of 1234.5 from Valores.reais prints
   * as 1.234,50; no currency symbol is added, since the labels carry R$.
   */
  private static String dinheiro(long centavos) {
    return String.format(Locale.of("pt", "BR"), "%,.2f", Valores.reais(centavos).doubleValue());
  }
}
