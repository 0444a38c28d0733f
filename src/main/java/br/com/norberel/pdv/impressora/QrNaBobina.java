package br.com.norberel.pdv.impressora;

import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.barcode.BarCodeWrapperInterface;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * QR Code nativo da impressora (ESC/POS GS ( k), com o módulo dimensionado para a bobina.
 */
public final class QrNaBobina implements BarCodeWrapperInterface<QrNaBobina> {

  /** Uma térmica de 203 dpi faz cerca de 8 pontos por mm. */
  static final int PONTOS_POR_MM = 8;

  /** Lado mínimo desejado do QR, em mm. */
  static final int LADO_MINIMO_MM = 25;

  /** Maior módulo pedido à impressora. */
  private static final int MODULO_MAXIMO = 16;

  /** Pontos por coluna de texto: 48 colunas dão 576 pontos. */
  private static final int PONTOS_POR_COLUNA = 12;

  /** QR modelo 2. */
  static final int MODELO_2 = 50;

  /** Correção de erro nível M. */
  private static final int CORRECAO_M = 49;

  private final int modulo;
  private EscPosConst.Justification justificacao = EscPosConst.Justification.Center;

  private QrNaBobina(int modulo) {
    this.modulo = modulo;
  }

  public static QrNaBobina para(String conteudo, int colunas) {
    return new QrNaBobina(modulo(conteudo, colunas));
  }

  @Override
  public QrNaBobina setJustification(EscPosConst.Justification justificacao) {
    this.justificacao = justificacao;
    return this;
  }

  /**
   * Alinhar, modelo, tamanho do módulo, correção, armazenar os dados e imprimir.
   */
  @Override
  public byte[] getBytes(String conteudo) {
    // Characters outside ISO-8859-1 become '?' in the stored data.
    byte[] dados = conteudo.getBytes(StandardCharsets.ISO_8859_1);
    var saida = new ByteArrayOutputStream(dados.length + 32);

    // ESC a n sets the justification for the symbol.
    saida.write(0x1B);
    saida.write(0x61);
    saida.write(justificacao.value);

    // Function 65 selects the model, with parameters 50 and 0.
    funcao(saida, 65, MODELO_2, 0);
    funcao(saida, 67, modulo);
    funcao(saida, 69, CORRECAO_M);

    // The length counts cn, fn and m (3 bytes) plus the data, low byte first. For example, 300
    // bytes give 303, which is written as 47 and 1.
    int tamanho = dados.length + 3;
    saida.write(0x1D);
    saida.write(0x28);
    saida.write(0x6B);
    saida.write(tamanho % 256);
    saida.write(tamanho / 256);
    saida.write(0x31);
    saida.write(0x50);
    saida.write(0x30);
    saida.write(dados, 0, dados.length);

    // Function 81 prints the stored symbol. It must come after the data is stored.
    funcao(saida, 81, 0x30);

    return saida.toByteArray();
  }

  private static void funcao(ByteArrayOutputStream saida, int fn, int... parametros) {
    // pL/pH count cn and fn plus the parameters.
    int tamanho = parametros.length + 2;
    saida.write(0x1D);
    saida.write(0x28);
    saida.write(0x6B);
    saida.write(tamanho % 256);
    saida.write(tamanho / 256);
    saida.write(0x31);
    saida.write(fn);
    for (int p : parametros) {
      saida.write(p);
    }
  }

  /**
   * O menor módulo que dá o lado mínimo, limitado pela largura da bobina e pelo módulo máximo.
   */
  static int modulo(String conteudo, int colunas) {
    int modulos = modulos(conteudo);

    // This is ceiling division. 25 mm × 8 is 200 dots, so a 29-module QR needs (200 + 28) / 29 =
    // 7, which is 203 dots.
    int minimo = (LADO_MINIMO_MM * PONTOS_POR_MM + modulos - 1) / modulos;
    // 48 columns × 12 is 576 dots, and 576 / 29 = 19 modules at most.
    int cabe = Math.max(1, colunas * PONTOS_POR_COLUNA / modulos);

    // The result is clamped to 1..16. When the minimum exceeds the width, the width wins and the
    // QR comes out under 25 mm.
    return Math.max(1, Math.min(Math.min(minimo, cabe), MODULO_MAXIMO));
  }

  /** O lado que sai na bobina, em mm. */
  static double ladoEmMm(String conteudo, int colunas) {
    // Example: 29 modules × 7 / 8 = 25.375 mm.
    return modulos(conteudo) * modulo(conteudo, colunas) / (double) PONTOS_POR_MM;
  }

  /** Módulos por lado da versão que o zxing escolhe para o conteúdo, com correção M. */
  static int modulos(String conteudo) {
    try {
      return Encoder.encode(conteudo, ErrorCorrectionLevel.M)
          .getVersion()
          .getDimensionForVersion();
    } catch (WriterException e) {
      // On an encoding failure the code assumes the largest QR, 177 modules.
      return 177; // versão 40, o maior QR possível
    }
  }
}
