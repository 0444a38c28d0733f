/*
 * Scans the script one character at a time, tracking whether it is inside a quoted string, a line
 * comment, a block comment or a BEGIN/CASE…END block. It cuts at a semicolon only outside all of
 * these. Comments are left out of the returned statements.
 */
package br.com.norberel.pdv.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Separa um script SQL nos comandos que o JDBC executa um a um.
 *
 * <p>Cortar em todo {@code ;} quebraria os blocos {@code BEGIN ... END;} de gatilhos.</p>
 */
public final class ComandosSql {

    private ComandosSql() {}

    public static List<String> separa(String sql) {
        List<String> comandos = new ArrayList<>();
        StringBuilder atual = new StringBuilder();

        // BEGIN e CASE aumentam a profundidade, END diminui. Dentro de um bloco, ';' não separa comandos.
        int profundidadeDeBloco = 0;
        boolean emString = false;
        boolean emComentarioLinha = false;
        boolean emComentarioBloco = false;

        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            char proximo = i + 1 < sql.length() ? sql.charAt(i + 1) : '\0';

            // A line comment's text is dropped, but its newline is kept so the next line does not
            // run into the preceding text.
            if (emComentarioLinha) {
                if (c == '\n') {
                    emComentarioLinha = false;
                    atual.append(c);
                }
            } else if (emComentarioBloco) {
                if (c == '*' && proximo == '/') {
                    emComentarioBloco = false;
                    i++;
                }
            } else if (!emString && c == '-' && proximo == '-') {
                emComentarioLinha = true;
                i++;
            } else if (!emString && c == '/' && proximo == '*') {
                emComentarioBloco = true;
                i++;
            } else if (c == '\'') {
                // '' dentro de uma string é a aspa escapada, não o fecho dela
                if (emString && proximo == '\'') {
                    atual.append(c).append(proximo);
                    i++;
                } else {
                    emString = !emString;
                    atual.append(c);
                }
            } else if (emString) {
                atual.append(c);
            } else if (Character.isLetter(c)) {
                // The whole run of letters is read, so only a full word counts: ENDED or BEGINNING
                // change nothing. The index is then set to fim - 1 because the loop adds one.
                int fim = i;
                while (fim < sql.length() && Character.isLetter(sql.charAt(fim))) {
                    fim++;
                }
                String palavra = sql.substring(i, fim);
                if (palavra.equalsIgnoreCase("BEGIN") || palavra.equalsIgnoreCase("CASE")) {
                    profundidadeDeBloco++;
                } else if (palavra.equalsIgnoreCase("END")) {
                    // Depth never drops below zero, so a stray END cannot stop later semicolons
                    // from splitting. For example, in "...BEGIN UPDATE y SET a=1; END; SELECT 1"
                    // the first ';' is at depth 1 and is kept. The second is at depth 0 and ends
                    // the trigger.
                    profundidadeDeBloco = Math.max(0, profundidadeDeBloco - 1);
                }
                atual.append(palavra);
                i = fim - 1;
            } else if (c == ';' && profundidadeDeBloco == 0) {
                adiciona(comandos, atual);
                atual.setLength(0);
            } else {
                atual.append(c);
            }
        }
        // Adds the final statement even when the script has no closing semicolon.
        adiciona(comandos, atual);
        return comandos;
    }

    private static void adiciona(List<String> destino, StringBuilder comando) {
        // Trimming and skipping blanks keeps doubled semicolons and trailing whitespace from
        // producing empty statements.
        String limpo = comando.toString().trim();
        if (!limpo.isEmpty()) {
            destino.add(limpo);
        }
    }
}
