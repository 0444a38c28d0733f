package br.com.norberel.pdv.fiscal.danfe;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.Map;

/**
 * O código de barras Code 128 (conjunto C) da chave de acesso, em SVG.
 */
final class CodigoDeBarras {

    private CodigoDeBarras() {}

    /** Os módulos do código, um por unidade de largura: true é barra. */
    static boolean[] modulos(String chave) {
        // Null, spaces or punctuation throw before encoding. With 44 digits, set C packs them as
        // 22 two-digit symbols.
        if (chave == null || !chave.matches("\\d{44}"))
            throw new IllegalArgumentException("A chave de acesso tem de ter 44 dígitos");
        // Conjunto C: dois dígitos por símbolo, sem margem.
        BitMatrix m = new Code128Writer().encode(chave, BarcodeFormat.CODE_128, 0, 1,
                Map.of(EncodeHintType.FORCE_CODE_SET, "C", EncodeHintType.MARGIN, 0));
        boolean[] modulos = new boolean[m.getWidth()];
        for (int x = 0; x < m.getWidth(); x++) modulos[x] = m.get(x, 0);
        return modulos;
    }

    /**
     * SVG de 10 unidades de altura, esticado até a altura pedida, com margem de
     * silêncio dos dois lados; cada sequência de barras vira um retângulo.
     */
    static String svg(String chave, double alturaMm) {
        boolean[] modulos = modulos(chave);
        // Quiet zone of 10 modules on each side. The viewBox width is the module count plus 20.
        final int QUIET = 10;
        int largura = modulos.length + 2 * QUIET;

        StringBuilder s = new StringBuilder(4096);
        // With preserveAspectRatio none the 10-unit height stretches to the mm height in the
        // style. crispEdges keeps bar edges from being anti-aliased.
        s.append("<svg class=\"barras\" xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ")
                .append(largura).append(" 10\" preserveAspectRatio=\"none\" ")
                .append("shape-rendering=\"crispEdges\" style=\"height:").append(alturaMm).append("mm\" ")
                .append("role=\"img\" aria-label=\"Código de barras da chave de acesso\">");
        // Each run of consecutive bars becomes one rect shifted right by QUIET. Modules 1,1,0,1
        // give rects at x=10 width 2 and x=13 width 1. Spaces are left unpainted.
        int x = 0;
        while (x < modulos.length) {
            if (!modulos[x]) { x++; continue; }
            int inicio = x;
            while (x < modulos.length && modulos[x]) x++;
            s.append("<rect x=\"").append(inicio + QUIET).append("\" y=\"0\" width=\"")
                    .append(x - inicio).append("\" height=\"10\"/>");
        }
        return s.append("</svg>").toString();
    }
}
