package br.com.norberel.pdv.vasilhame;

import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Vasilhames de retorno. O cliente leva a bebida e fica devendo o casco; quando
 * devolve vazio, a dívida encolhe.
 */
@Service
public class Vasilhames {

    private final JdbcClient jdbc;

    public Vasilhames(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Cliente saiu levando itens. Se o produto carrega um casco, o cliente passa
     * a dever a quantidade vendida × cascos por unidade desse casco.
     */
    @Transactional
    public void registrarSaida(Long clienteId, long produtoId, long quantidadeVendida,
                               Long vendaId, Long usuarioId) {
        // Zero or negative quantities write nothing.
        if (quantidadeVendida <= 0) return;
        if (clienteId == null) return; // venda de balcão, sem cliente, não tem onde cobrar
        // The link is read as it stands now in produtos.
        Optional<Vinculo> vinculo = vinculoDe(produtoId);
        if (vinculo.isEmpty()) return;

        // The result is stored as is in quantidade_milesimo, for example 12 sold × 2 cascos = 24.
        // The long multiplication is unchecked.
        long cascos = quantidadeVendida * vinculo.get().quantidadePorUnidade();
        jdbc.sql("""
                INSERT INTO vasilhame_movimentos (cliente_id, produto_id, sentido,
                                                  quantidade_milesimo, venda_id, usuario_id)
                VALUES (:c, :p, 'saiu', :q, :v, :u)
                """)
                .param("c", clienteId).param("p", vinculo.get().vasilhameProdutoId())
                .param("q", cascos).param("v", vendaId).param("u", usuarioId)
                .update();
    }

    /** A venda foi cancelada: lança de volta os cascos que ela tinha deixado em dívida. */
    @Transactional
    public void estornarSaida(long clienteId, long produtoId, long quantidadeVendida,
                              long vendaId) {
        // Without a link, or with a non-positive count, the reversal writes nothing. The link read
        // is the current one in produtos.
        vinculoDe(produtoId).ifPresent(v -> {
            long cascos = quantidadeVendida * v.quantidadePorUnidade();
            // This return leaves only the lambda.
            if (cascos <= 0) return;
            // Unlike registrarVolta, this entry is not checked against the current debt.
            jdbc.sql("""
                    INSERT INTO vasilhame_movimentos (cliente_id, produto_id, sentido,
                                                      quantidade_milesimo, venda_id, observacao)
                    VALUES (:c, :p, 'voltou', :q, :v, 'venda cancelada')
                    """)
                    .param("c", clienteId).param("p", v.vasilhameProdutoId())
                    .param("q", cascos).param("v", vendaId).update();
        });
    }

    /**
     * O cliente voltou com os cascos. Recusa quando devolve mais do que está
     * devendo: sem essa trava o saldo desceria abaixo de zero.
     *
     * @param devolucaoId a devolução de mercadoria que trouxe os cascos, ou null
     */
    public void registrarVolta(long clienteId, long vasilhameProdutoId, long quantidade,
                               Long devolucaoId, Long usuarioId) {
        // Zero or negative returns are ignored without error.
        if (quantidade <= 0) return;
        // The limit is the client's total across every casco product, not only the one being
        // returned. For example, owing 3 of A and 0 of B, returning 2 of B is accepted.
        long devendo = devendo(clienteId);
        if (quantidade > devendo) {
            throw new IllegalArgumentException(
                    "Este cliente está devendo %d vasilhame(s). Não dá para receber %d."
                            .formatted(devendo, quantidade));
        }
        jdbc.sql("""
                INSERT INTO vasilhame_movimentos (cliente_id, produto_id, sentido,
                                                  quantidade_milesimo, devolucao_id, usuario_id)
                VALUES (:c, :p, 'voltou', :q, :d, :u)
                """)
                .param("c", clienteId).param("p", vasilhameProdutoId)
                .param("q", quantidade).param("d", devolucaoId).param("u", usuarioId)
                .update();
    }

    /** Cascos que o cliente deve: o que saiu menos o que voltou. */
    public long devendo(long clienteId) {
        // COALESCE yields 0 when the client has no movements.
        Long saldo = jdbc.sql("""
                SELECT COALESCE(SUM(CASE WHEN sentido = 'saiu' THEN quantidade_milesimo
                                         ELSE -quantidade_milesimo END), 0)
                  FROM vasilhame_movimentos WHERE cliente_id = :c
                """).param("c", clienteId).query(Long.class).single();
        return saldo == null ? 0 : saldo;
    }

    /** O casco de que o cliente está devendo mais. */
    public Optional<Long> cascoQueDeve(long clienteId) {
        // Only cascos with a positive balance qualify. When balances tie, which one comes back is
        // left to the database.
        return jdbc.sql("""
                SELECT produto_id
                  FROM vasilhame_movimentos
                 WHERE cliente_id = :c
                 GROUP BY produto_id
                HAVING SUM(CASE WHEN sentido = 'saiu' THEN quantidade_milesimo
                                ELSE -quantidade_milesimo END) > 0
                 ORDER BY SUM(CASE WHEN sentido = 'saiu' THEN quantidade_milesimo
                                   ELSE -quantidade_milesimo END) DESC
                 LIMIT 1
                """).param("c", clienteId).query(Long.class).optional();
    }

    public record Devedor(long clienteId, String nome, String telefone, long devendo) {
    }

    /** Quem deve vasilhame, maior dívida primeiro. */
    public List<Devedor> devedores() {
        // The inner join leaves out movements whose client has no row in clientes.
        return jdbc.sql("""
                SELECT m.cliente_id, c.nome, c.telefone,
                       SUM(CASE WHEN m.sentido = 'saiu' THEN m.quantidade_milesimo
                                ELSE -m.quantidade_milesimo END) AS devendo
                  FROM vasilhame_movimentos m
                  JOIN clientes c ON c.id = m.cliente_id
                 GROUP BY m.cliente_id, c.nome, c.telefone
                HAVING devendo > 0
                 ORDER BY devendo DESC, c.nome
                """)
                .query((rs, i) -> new Devedor(
                        rs.getLong("cliente_id"), rs.getString("nome"),
                        rs.getString("telefone"), rs.getLong("devendo"))).list();
    }

    public List<Movimento> extrato(long clienteId) {
        // Ordered by id, which is the order the movements were written.
        return jdbc.sql("""
                SELECT id, sentido, quantidade_milesimo, criado_em, observacao
                  FROM vasilhame_movimentos WHERE cliente_id = :c ORDER BY id
                """).param("c", clienteId)
                .query((rs, i) -> new Movimento(rs.getLong("id"), rs.getString("sentido"),
                        rs.getLong("quantidade_milesimo"), rs.getString("criado_em"),
                        rs.getString("observacao"))).list();
    }

    public record Movimento(long id, String sentido, long quantidadeMilesimo,
                            String quando, String observacao) {
    }

    // ---- leitura ------------------------------------------------------------

    private Optional<Vinculo> vinculoDe(long produtoId) {
        // A product with no casco, or with a count of zero or less, counts as having no link.
        return jdbc.sql("""
                SELECT vasilhame_produto_id, vasilhame_quantidade
                  FROM produtos
                 WHERE id = :id AND vasilhame_produto_id IS NOT NULL
                   AND vasilhame_quantidade > 0
                """).param("id", produtoId)
                .query((rs, i) -> new Vinculo(rs.getLong("vasilhame_produto_id"),
                        rs.getInt("vasilhame_quantidade"))).optional();
    }

    private record Vinculo(long vasilhameProdutoId, int quantidadePorUnidade) {
    }
}
