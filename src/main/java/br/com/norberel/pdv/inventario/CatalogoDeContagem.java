/*
 * Builds the list of active products that a stock count works against, along with a version
 * string. Two queries run in order: the first groups every row of produto_codigos by product, and
 * the second reads the active products and merges those codes with the box and internal codes. The
 * version is a SHA-256 digest of the JSON of the final list. The same content in the same order
 * gives the same version, and any change in it gives a different one.
 */
package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.validade.RegrasDeValidade;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * O catálogo de produtos usado na contagem.
 *
 * <p>A versão do catálogo é um hash do seu conteúdo.
 */
@Service
public class CatalogoDeContagem {

    private final JdbcClient jdbc;

    public CatalogoDeContagem(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /** Item do catálogo: só o que a contagem precisa saber. */
    public record Produto(long id, String descricao, List<String> codigos, String unidade,
                          boolean controlaValidade, Long categoriaId) {
    }

    public record Catalogo(String versao, List<Produto> produtos) {
    }

    /**
     * Os produtos ativos, com todos os seus códigos (barras, caixa e interno) e a flag de
     * validade resolvida: a do produto vale sobre a da categoria.
     */
    public Catalogo catalogo() {
        Map<Long, List<String>> barras = new HashMap<>();
        // The order puts each product's principal code first, then sequencia and id. The rows fill
        // the map as a side effect, so the returned list is discarded.
        jdbc.sql("SELECT produto_id, codigo FROM produto_codigos "
                        + "ORDER BY produto_id, principal DESC, sequencia, id")
                .query((rs, n) -> barras.computeIfAbsent(rs.getLong(1), p -> new ArrayList<>())
                        .add(rs.getString(2)))
                .list();

        // The two RegrasDeValidade fragments are spliced in: CONTROLA as the selected expression
        // aliased controla, and JUNCAO between FROM and WHERE. Ordering by description and then id
        // keeps the list, and so the hash, stable.
        List<Produto> produtos = jdbc.sql("""
                SELECT p.id, p.descricao, p.unidade_venda, p.categoria_id,
                       p.codigo_barras_caixa, p.codigo_interno, %s AS controla
                  FROM produtos p
                %s
                 WHERE p.ativo = 1
                 ORDER BY p.descricao, p.id
                """.formatted(RegrasDeValidade.CONTROLA, RegrasDeValidade.JUNCAO))
                .query((rs, n) -> {
                    long id = rs.getLong("id");
                    // LinkedHashSet keeps the first position of each code and drops repeats. A box
                    // code equal to a barcode therefore appears once.
                    Set<String> codigos = new LinkedHashSet<>(barras.getOrDefault(id, List.of()));
                    for (String outro : new String[]{
                            rs.getString("codigo_barras_caixa"), rs.getString("codigo_interno")}) {
                        if (outro != null && !outro.isBlank()) {
                            codigos.add(outro.trim());
                        }
                    }
                    // getLong would give 0 for a SQL NULL, so the null check keeps "no category"
                    // as null.
                    Long categoria = rs.getObject("categoria_id") == null
                            ? null : rs.getLong("categoria_id");
                    return new Produto(id, rs.getString("descricao"), List.copyOf(codigos),
                            rs.getString("unidade_venda"), rs.getInt("controla") == 1, categoria);
                })
                .list();

        // The version depends on the exact text that Json.escrever produces for the records.
        return new Catalogo(resumo(Json.escrever(produtos)), produtos);
    }

    /** SHA-256 truncado nos primeiros 8 bytes, em hexadecimal. */
    private static String resumo(String conteudo) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(conteudo.getBytes(StandardCharsets.UTF_8));
            // Only the first 8 of the 32 digest bytes are used, which gives 16 hex characters.
            return HexFormat.of().formatHex(hash, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is not expected to
            // happen.
            throw new IllegalStateException("SHA-256 não existe nesta JVM", e);
        }
    }
}
