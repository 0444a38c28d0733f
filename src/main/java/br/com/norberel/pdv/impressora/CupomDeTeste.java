/*
 * Builds the ESC/POS bytes of a test slip for one print queue. It prints the queue name, the
 * column count and the current time, lines of accented capitals and lower case, and a bold line.
 * Then come two QR codes, each sized by QrNaBobina for the given columns, and the slip ends with a
 * not-a-fiscal-document notice and a partial cut.
 */
package br.com.norberel.pdv.impressora;

import br.com.norberel.pdv.fiscal.QrCodeNfce;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

/**
 * Monta a folha de teste: fila, largura, data, acentos, negrito e dois QR no mesmo gerador dos
 * cupons.
 */
@Component
public class CupomDeTeste {

  /** Tabela de caracteres Código 850 na impressora. */
  private static final EscPos.CharacterCodeTable TABELA = EscPos.CharacterCodeTable.CP850_Multilingual;

  /**
   * Must match TABELA for the accented test lines to come out whole; a mismatch between the two is
   * what those lines make visible.
   */
  private static final String CHARSET = "IBM850";

  private static final DateTimeFormatter DIA_E_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

  /** Monta o cupom para uma fila instalada na estação. */
  public byte[] montar(String fila, int colunas) {
    var saida = new ByteArrayOutputStream();
    // The ruler is exactly colunas dashes long, so if it wraps or falls short on paper, the width
    // passed in does not fit the roll.
    String regua = "-".repeat(colunas);

    try (var escpos = new EscPos(saida)) {
      escpos.initializePrinter();
      escpos.setCharacterCodeTable(TABELA);
      escpos.setCharsetName(CHARSET);

      escpos.writeLF(titulo(), "CAIXA EXEMPLO");
      escpos.writeLF(centralizado(), "TESTE DE IMPRESSÃO");
      escpos.writeLF(regua);

      escpos.writeLF("Impressora: " + fila);
      escpos.writeLF("Largura...: " + colunas + " colunas");
      // Taken from LocalDateTime.now in the JVM's default time zone, shown to the minute.
      escpos.writeLF("Quando....: " + LocalDateTime.now().format(DIA_E_HORA));
      escpos.writeLF(regua);

      escpos.writeLF("Acentos (têm de sair inteiros):");
      escpos.writeLF("ÃÁÂÀÇÉÊÍÓÔÕÚÜ ãáâàçéêíóôõúü");
      escpos.writeLF("PÃO DE AÇÚCAR REFRIGERANTE 2L");
      escpos.writeLF(new Style().setBold(true), "ISTO ESTÁ EM NEGRITO");
      escpos.writeLF(regua);

      escpos.writeLF(centralizado(), "QR da nota normal (tem de ler)");
      String normal = qrNormal(fila, colunas);
      // QrNaBobina sends the printer's own QR commands with a module size picked from this content
      // and the columns; the string passed alongside is what gets encoded.
      escpos.write(QrNaBobina.para(normal, colunas), normal);
      escpos.feed(1);

      escpos.writeLF(centralizado(), "QR de contingência (tem de ler)");
      String contingencia = qrDeContingencia();
      escpos.write(QrNaBobina.para(contingencia, colunas), contingencia);
      escpos.feed(1);

      // On narrow paper QrNaBobina caps the module by the width, so a QR that comes out below this
      // side means the roll cannot fit it.
      escpos.writeLF(centralizado(), "Os dois QR: quadrados, com " + QrNaBobina.LADO_MINIMO_MM + " mm ou mais");
      escpos.writeLF(regua);

      escpos.writeLF(titulo(), "NÃO É DOCUMENTO FISCAL");
      escpos.feed(3);
      escpos.cut(EscPos.CutMode.PART);
    } catch (IOException e) {
      throw new UncheckedIOException("Não consegui montar o cupom de teste", e);
    }

    return saida.toByteArray();
  }

  /** QR da nota normal: uma URL com a fila, as colunas e uma chave de conferência zerada. */
  static String qrNormal(String fila, int colunas) {
    // Spaces in the queue name become plus signs so the name stays a single query value; other
    // characters go in unchanged.
    return "https://caixa.example/teste?impressora=" + fila.replace(' ', '+')
        + "&colunas=" + colunas
        + "&conferencia=00000000000000000000000000000000000000000000|3|2";
  }

  /** QR de contingência com campos fixos e uma assinatura de preenchimento. */
  static String qrDeContingencia() {
    // Fixed values only, so the contingency QR has the same content and size on every test slip.
    String campos = String.join("|",
        "0".repeat(44),
        "3",
        "2",
        "25",
        "123.45",
        "2",
        "00000000000");
    // 342 letters plus two equals signs make a 344-character signature.
    String assinatura = "A".repeat(342) + "==";
    return QrCodeNfce.contingencia(campos, assinatura, 2);
  }

  /**
   * Bold, double width and height, and centred; used for the header and the closing notice.
   */
  private static Style titulo() {
    return new Style()
        .setBold(true)
        .setFontSize(Style.FontSize._2, Style.FontSize._2)
        .setJustification(EscPosConst.Justification.Center);
  }

  private static Style centralizado() {
    return new Style().setJustification(EscPosConst.Justification.Center);
  }
}
