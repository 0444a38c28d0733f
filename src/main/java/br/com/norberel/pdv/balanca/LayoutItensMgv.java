package br.com.norberel.pdv.balanca;

import java.text.Normalizer;
import java.util.List;

/**
 * Formato do ITENSMGV.TXT em registros de 38 posições:
 *
 * <pre>
 * pppppp[descrição 22][preço 6][validade 3]t
 * </pre>
 *
 * <p>PLU com 6 dígitos, descrição sem acento em maiúsculas, preço em centavos, validade em dias e o
 * tipo do item ({@link ItemBalanca#PESAVEL} ou {@link ItemBalanca#UNITARIO}).</p>
 */
public final class LayoutItensMgv {

    public static final int TAMANHO_REGISTRO = 38;
    public static final int TAMANHO_DESCRICAO = 22;

    private LayoutItensMgv() {}

    /** Uma linha do arquivo, sem o fim de linha. */
    public static String linha(ItemBalanca item) {
        // No range check is made here. The widths 6+22+6+3+1 = 38 hold only because ItemBalanca
        // limits its fields.
        return "%06d%s%06d%03d%c".formatted(
                item.plu(),
                ajusta(item.descricao()),
                item.precoCent(),
                item.validadeDias(),
                item.tipo());
    }

    /** O arquivo inteiro: uma linha por item, cada uma terminada em CRLF. */
    public static String arquivo(List<ItemBalanca> itens) {
        var sb = new StringBuilder(itens.size() * (TAMANHO_REGISTRO + 2));
        for (ItemBalanca item : itens) {
            sb.append(linha(item)).append("\r\n");
        }
        return sb.toString();
    }

    /** A descrição sem acento, em ASCII maiúsculo, cortada ou completada com espaços até 22 posições. */
    static String ajusta(String descricao) {
        // Unlike ItensMgv6, spaces are neither collapsed nor trimmed, and there is no word break.
        String semAcento = Normalizer.normalize(descricao, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^\\p{ASCII}]", " ")
                .toUpperCase();
        if (semAcento.length() > TAMANHO_DESCRICAO) {
            return semAcento.substring(0, TAMANHO_DESCRICAO);
        }
        return semAcento + " ".repeat(TAMANHO_DESCRICAO - semAcento.length());
    }
}
