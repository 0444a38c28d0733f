package br.com.norberel.pdv.balanca;

import java.text.Normalizer;
import java.util.List;

/**
 * Monta o ITENSMGV.TXT no layout MGV6: registros de 150 posições, com a descrição em duas linhas
 * de 25, completados com zeros e separados por CRLF.
 */
public final class ItensMgv6 {

    public static final int TAMANHO_REGISTRO = 150;
    public static final int TAMANHO_LINHA_DESCRICAO = 25;

    /** Um item do MGV6, já pronto pra formatar. */
    public record Item(int departamento, boolean pesavel, int plu, long precoCent,
            int validadeDias, String descricao) {}

    private ItensMgv6() {}

    /** Uma linha do MGV6, já no tamanho fixo, sem o fim de linha. */
    public static String linha(Item item) {
        // Only the PLU is rejected. Price and validity are clamped instead, so a price of
        // 1_234_567 is sent as 999999.
        if (item.plu() < 0 || item.plu() > 999_999) {
            throw new IllegalArgumentException("Código de balança fora de 6 dígitos: " + item.plu());
        }

        String[] duas = duasLinhas(item.descricao());

        // The fields add up to 2+1+6+6+3+25+25+6+4+6+1+1 = 86 chars. A department above 99 widens
        // the first field beyond 2 digits.
        String registro = "%02d%c%06d%06d%03d%s%s%06d%04d%06d%c%c".formatted(
                item.departamento(),
                item.pesavel() ? '0' : '1',     // 0 = pesável, 1 = unitário
                item.plu(),
                Math.clamp(item.precoCent(), 0, 999_999),
                Math.clamp(item.validadeDias(), 0, 999),
                duas[0],
                duas[1],
                0,
                0,
                0,
                '1',
                '1');

        // For departments 0..99 this appends 64 zeros to reach 150.
        return registro + "0".repeat(TAMANHO_REGISTRO - registro.length());
    }

    /** O arquivo inteiro: uma linha por item, cada uma terminada em CRLF. */
    public static String arquivo(List<Item> itens) {
        var sb = new StringBuilder(itens.size() * (TAMANHO_REGISTRO + 2));
        for (Item item : itens) {
            sb.append(linha(item)).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * A descrição sem acento, em ASCII maiúsculo, dividida em duas linhas de 25 posições: quebra no
     * último espaço que couber na primeira, e palavra maior que a linha é cortada. O que passar da
     * segunda linha se perde.
     */
    static String[] duasLinhas(String descricao) {
        // A null description gives two lines of spaces.
        String limpa = Normalizer.normalize(descricao == null ? "" : descricao, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^\\p{ASCII}]", " ")
                .replaceAll("\\s+", " ")
                .trim()
                .toUpperCase();

        String primeira = limpa;
        String segunda = "";
        if (limpa.length() > TAMANHO_LINHA_DESCRICAO) {
            // Finds the last space at index 25 or before. For "QUEIJO MUSSARELA FATIADO KG" (27
            // chars) the space is at 24, giving "QUEIJO MUSSARELA FATIADO" and "KG".
            int corte = limpa.lastIndexOf(' ', TAMANHO_LINHA_DESCRICAO);
            // Reached when there is no space in the first 26 chars, since trim leaves no space at
            // index 0.
            if (corte <= 0) {
                corte = TAMANHO_LINHA_DESCRICAO; // palavra gigante: corta sem dó
            }
            primeira = limpa.substring(0, corte).trim();
            segunda = limpa.substring(corte).trim();
        }
        // completa pads each line to 25 and cuts anything past 25 on the second one.
        return new String[] { completa(primeira), completa(segunda) };
    }

    private static String completa(String texto) {
        String cortado = texto.length() > TAMANHO_LINHA_DESCRICAO
                ? texto.substring(0, TAMANHO_LINHA_DESCRICAO)
                : texto;
        return cortado + " ".repeat(TAMANHO_LINHA_DESCRICAO - cortado.length());
    }
}
