package br.com.norberel.pdv.produto;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Autocompletar da tabela NCM.
 *
 * <p>Dois jeitos de consultar, escolhidos pela forma que o operador digitou:
 *
 * <ul>
 *   <li>só dígitos ({@code "2202"}) → busca por prefixo do código;
 *   <li>palavras ("refrigerante") → busca FTS5 na descrição.
 * </ul>
 */
@Service
public class NcmConsulta {

    public record Item(String codigo, String descricao) {}

    private final JdbcClient jdbc;

    public NcmConsulta(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    public List<Item> buscar(String termo, int limite) {
        String limpo = termo == null ? "" : termo.trim();
        // Fewer than two characters after trimming returns empty without querying.
        if (limpo.length() < 2) return List.of();

        String soDigitos = limpo.replaceAll("\\D", "");
        // Only input made entirely of digits takes the prefix search. "22.02" has a dot and goes
        // to full-text search.
        if (soDigitos.length() >= 2 && soDigitos.length() == limpo.length()) {
            // soDigitos holds only digits, so the trailing % is the only wildcard in the pattern.
            return jdbc.sql("""
                            SELECT codigo, descricao FROM ncm
                             WHERE codigo LIKE :prefixo ORDER BY codigo LIMIT :limite
                            """)
                    .param("prefixo", soDigitos + "%").param("limite", limite)
                    .query(Item.class).list();
        }

        // Cada palavra vira termo FTS5 com prefixo: "refri" casa "Refrigerantes...".
        String fts = paraFts(limpo);
        // Só pontuação não sobra termo, e MATCH '' é erro do FTS5.
        if (fts.isEmpty()) return List.of();
        return jdbc.sql("""
                        SELECT n.codigo, n.descricao
                          FROM ncm_fts f
                          JOIN ncm n ON n.rowid = f.rowid
                         WHERE ncm_fts MATCH :termo
                         ORDER BY rank
                         LIMIT :limite
                        """)
                .param("termo", fts).param("limite", limite)
                .query(Item.class).list();
    }

    /** "Diet Kuat 1L" → "\"Diet\"* \"Kuat\"* \"1L\"*" — tira aspas e caracteres especiais. */
    private static String paraFts(String termo) {
        // Stripping everything but letters and digits keeps quotes and FTS5 operators out of the
        // MATCH expression. For example, "1,5L" becomes "15L".
        return Arrays.stream(termo.split("\\s+"))
                .map(p -> p.replaceAll("[^\\p{L}\\p{N}]", ""))
                .filter(p -> !p.isEmpty())
                .map(p -> "\"" + p + "\"*")
                .reduce((a, b) -> a + " " + b).orElse("");
    }
}
