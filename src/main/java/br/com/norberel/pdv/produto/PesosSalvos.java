package br.com.norberel.pdv.produto;

import java.util.List;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Pesos salvos por produto, para o operador escolher sem pesar de novo.
 */
@Service
public class PesosSalvos {

    /** Um peso salvo, em milésimos. */
    public record Peso(long id, long quantidadeMilesimo) {}

    /** Quantos pesos um produto pode ter salvos. */
    static final int MAXIMO_POR_PRODUTO = 9;

    /** Teto: 999,999 kg; acima disso é erro de vírgula. */
    static final long MAIOR_PESO_MILESIMO = 999_999;

    private final JdbcClient jdbc;

    public PesosSalvos(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /** Os pesos salvos do produto, menor peso primeiro. */
    public List<Peso> listar(long produtoId) {
        return jdbc.sql("""
                        SELECT id, quantidade_milesimo FROM produto_pesos_salvos
                         WHERE produto_id = :p ORDER BY quantidade_milesimo
                        """)
                .param("p", produtoId)
                .query((rs, n) -> new Peso(rs.getLong(1), rs.getLong(2)))
                .list();
    }

    /** Salvar é idempotente: o mesmo peso duas vezes não ocupa dois slots. Devolve a lista nova. */
    public List<Peso> salvar(long produtoId, long milesimos) {
        // Range checks come before any query. The upper bound of 999_999 means 999.999 in units.
        if (milesimos <= 0)
            throw new PesoInvalido("O peso tem de ser maior que zero.");
        if (milesimos > MAIOR_PESO_MILESIMO)
            throw new PesoInvalido("Peso grande demais para salvar: confira a vírgula.");
        // Checked separately because listar returns an empty list for an unknown product as well.
        boolean temProduto = jdbc.sql("SELECT COUNT(*) FROM produtos WHERE id = :p")
                .param("p", produtoId).query(Integer.class).single() > 0;
        if (!temProduto)
            throw new PesoInvalido("Produto " + produtoId + " não existe.");

        // A weight already saved skips the limit check, so saving it again at 9 saved weights does
        // not fail.
        boolean jaExiste = listar(produtoId).stream()
                .anyMatch(p -> p.quantidadeMilesimo() == milesimos);
        if (!jaExiste && listar(produtoId).size() >= MAXIMO_POR_PRODUTO)
            throw new PesoInvalido("Este produto já tem " + MAXIMO_POR_PRODUTO
                    + " pesos salvos. Tire um antes de salvar outro.");

        // OR IGNORE turns a conflicting row into a no-op. The same weight is stored once only if
        // the table enforces uniqueness.
        jdbc.sql("""
                        INSERT OR IGNORE INTO produto_pesos_salvos (produto_id, quantidade_milesimo)
                        VALUES (:p, :q)
                        """)
                .param("p", produtoId).param("q", milesimos).update();
        return listar(produtoId);
    }

    /** Remover devolve a lista nova; remover o que não existe não é erro. */
    public List<Peso> remover(long produtoId, long pesoId) {
        // Filtering by produto_id too means an id belonging to another product deletes nothing.
        jdbc.sql("DELETE FROM produto_pesos_salvos WHERE id = :id AND produto_id = :p")
                .param("id", pesoId).param("p", produtoId).update();
        return listar(produtoId);
    }

    /** Dado ruim do operador, não defeito: vira 400, não 500. */
    public static class PesoInvalido extends RuntimeException {
        public PesoInvalido(String mensagem) {
            super(mensagem);
        }
    }
}
