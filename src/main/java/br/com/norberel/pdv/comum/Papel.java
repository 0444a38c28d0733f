package br.com.norberel.pdv.comum;

import java.util.ArrayList;
import java.util.List;

/**
 * A folha da bobina, com a largura em colunas.
 */
public record Papel(int colunas) {

    public String traco() {
        return "-".repeat(colunas);
    }

    /** Uma linha com o rótulo colado à esquerda e o valor à direita. */
    public String doisLados(String esquerda, String direita) {
        // With 48 columns, "Total" (5) and "12,50" (5) leave 38 spaces between them.
        int espacos = colunas - esquerda.length() - direita.length();
        if (espacos > 0) {
            return esquerda + " ".repeat(espacos) + direita;
        }
        // Não cabe: o valor fica inteiro e o rótulo é cortado para caber com um espaço antes dele.
        int sobra = colunas - direita.length() - 1;
        // If the value alone fills the line, it is returned by itself and may be wider than the
        // sheet.
        return sobra <= 0 ? direita : esquerda.substring(0, Math.min(esquerda.length(), sobra)) + " " + direita;
    }

    /** Corta um nome enorme para nunca saltar da folha. */
    public String cabe(String texto) {
        if (texto == null) {
            return "";
        }
        return texto.length() <= colunas ? texto : texto.substring(0, colunas);
    }

    /**
     * Quebra o texto em linhas da folha, entre palavras; só a palavra maior que a linha é partida.
     */
    public List<String> quebra(String texto) {
        // Null or empty text still gives one blank line, never an empty list.
        if (texto == null || texto.isEmpty()) {
            return List.of("");
        }
        List<String> linhas = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        // The split is on single spaces. Repeated spaces give empty words, and each one adds an
        // extra space to the line.
        for (String palavra : texto.split(" ")) {
            if (!atual.isEmpty() && atual.length() + 1 + palavra.length() > colunas) {
                linhas.add(atual.toString());
                atual.setLength(0);
            }
            // A word longer than the line comes out in full-width slices, and only its last slice
            // may share a line.
            while (palavra.length() > colunas) {
                linhas.add(palavra.substring(0, colunas));
                palavra = palavra.substring(colunas);
            }
            atual.append(atual.isEmpty() ? "" : " ").append(palavra);
        }
        if (!atual.isEmpty()) {
            linhas.add(atual.toString());
        }
        return linhas;
    }
}
