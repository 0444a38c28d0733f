/*
 * Records a return against a closed sale in one transaction. It checks the sale, the reason and
 * every item, then inserts the return header. It offsets the sale's open receivables before
 * refunding anything, stores the item rows and, per item, can put stock back and reverse container
 * output for the sale's customer. conferir is the shared check-and-price step: registrar calls it
 * once per item to sum the total before any write, and again per item while writing. Money is long
 * cents and quantities are long thousandths throughout.
 */
package br.com.norberel.pdv.devolucao;

import br.com.norberel.pdv.acesso.QuemEstaUsando;
import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.estoque.EstoqueServico;
import br.com.norberel.pdv.financeiro.Contas;
import br.com.norberel.pdv.vasilhame.Vasilhames;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Devolução (total ou parcial) de itens de uma venda fechada: abate do fiado
 * da venda, registra o reembolso, devolve ao estoque conforme o motivo e
 * estorna a saída de vasilhames do cliente.
 */
@Service
public class Devolucoes {

    private static final Logger log = LoggerFactory.getLogger(Devolucoes.class);

    private final JdbcClient jdbc;
    private final EstoqueServico estoque;
    private final Vasilhames vasilhames;
    private final Contas contas;

    /** Uma linha do carrinho da devolução. */
    public record ItemDevolvido(long vendaItemId, long quantidadeMilesimo) {}

    /**
     * formaReembolso is normalized by formaValida. A null sessaoId is resolved through
     * sessaoAberta; usuarioId may stay null.
     */
    public record Pedido(long vendaId, long motivoId, String formaReembolso, Long sessaoId,
                         Long usuarioId, String observacao, List<ItemDevolvido> itens) {}

    /**
     * O resultado da devolução: quanto foi abatido do fiado e quanto saiu da gaveta.
     */
    public record Resultado(long devolucaoId, long valorCent, boolean saiuDinheiroDaGaveta,
                            boolean voltouAoEstoque, long abatidoDoFiadoCent, long saiuDaGavetaCent) {
        /** Construtor curto: nada abatido do fiado; se saiu dinheiro, saiu o valor todo. */
        public Resultado(long devolucaoId, long valorCent, boolean saiuDinheiroDaGaveta,
                         boolean voltouAoEstoque) {
            // Example: (7, 1500, true, false) gives abatidoDoFiadoCent 0 and saiuDaGavetaCent
            // 1500; with false, the drawer amount is 0.
            this(devolucaoId, valorCent, saiuDinheiroDaGaveta, voltouAoEstoque, 0,
                    saiuDinheiroDaGaveta ? valorCent : 0);
        }
    }

    /** Uma devolução já registrada, com a descrição do motivo. */
    public record Registro(long id, String quando, String motivo, long valorCent,
                           String formaReembolso, String observacao) {}

    public Devolucoes(JdbcClient jdbc, EstoqueServico estoque, Vasilhames vasilhames) {
        this.jdbc = jdbc;
        this.estoque = estoque;
        this.vasilhames = vasilhames;
        // Contas is built over the same JdbcClient instead of being injected, so its updates run
        // on the same DataSource and join the transaction of registrar.
        this.contas = new Contas(jdbc);
    }

    /** O id da venda fechada mais recente com este número. */
    public Optional<Long> idDaVendaPeloNumero(long numero) {
        // Sales in any other status are ignored, so a number whose only sale is open or cancelled
        // yields empty.
        return jdbc.sql("SELECT id FROM vendas WHERE numero = :n AND status = 'fechada' "
                        + "ORDER BY id DESC LIMIT 1")
                .param("n", numero).query(Long.class).optional();
    }

    /**
     * Every rejection below is an IllegalArgumentException, a runtime exception, so one thrown
     * after the first insert rolls back the header, the offsets and the item rows together.
     */
    @Transactional
    public Resultado registrar(Pedido pedido) {
        if (pedido.itens() == null || pedido.itens().isEmpty()) {
            throw new IllegalArgumentException("Escolha ao menos um item para devolver.");
        }
        // A missing sale maps to null so the message can tell "does not exist" apart from "in
        // another status".
        String status = jdbc.sql("SELECT status FROM vendas WHERE id = :v")
                .param("v", pedido.vendaId()).query(String.class).optional().orElse(null);
        if (!"fechada".equals(status)) {
            throw new IllegalArgumentException(status == null
                    ? "Esta venda não existe."
                    : "Esta venda está " + status + ": não há o que devolver dela.");
        }
        // An inactive reason is treated the same as an unknown one.
        Motivo motivo = jdbc.sql("""
                        SELECT id, descricao, retorna_ao_estoque FROM devolucao_motivos
                         WHERE id = :id AND ativo = 1
                        """).param("id", pedido.motivoId())
                .query((rs, n) -> new Motivo(rs.getLong("id"), rs.getString("descricao"),
                        rs.getInt("retorna_ao_estoque") == 1))
                .optional().orElseThrow(() -> new IllegalArgumentException("Escolha o motivo da devolução."));

        // Confere todos os itens antes da primeira gravação.
        long total = 0;
        // First pass: conferir throws on any bad item, so nothing is written unless every item
        // passes; its prices are summed into total.
        for (ItemDevolvido item : pedido.itens()) {
            total += conferir(pedido.vendaId(), item).valorDevolvido();
        }
        // Null or unknown forms become "dinheiro".
        String forma = formaValida(pedido.formaReembolso());
        // Without an explicit session, the return is tied to an open cash session, or to none if
        // no session is open.
        Long sessao = pedido.sessaoId() != null ? pedido.sessaoId() : sessaoAberta();

        var chave = new GeneratedKeyHolder();
        // The drawer and receivable amounts are not known yet; the UPDATE further down fills them
        // once the offsets are done.
        jdbc.sql("""
                INSERT INTO devolucoes (venda_id, sessao_id, motivo_id, valor_cent,
                                        forma_reembolso, observacao, usuario_id)
                VALUES (:venda, :sessao, :motivo, :valor, :forma, :obs, :usuario)
                """)
                .param("venda", pedido.vendaId()).param("sessao", sessao)
                .param("motivo", motivo.id()).param("valor", total).param("forma", forma)
                .param("obs", pedido.observacao()).param("usuario", pedido.usuarioId())
                .update(chave);
        // The generated id is used in the receivable descriptions, the stock movements and every
        // item row.
        long devolucaoId = chave.getKey().longValue();

        // Primeiro abate das contas a receber em aberto desta venda; o que
        // sobrar é reembolsado na forma escolhida.
        long abatido = 0;
        // Open receivables of this sale, oldest id first, are the ones offset.
        var contasDaVenda = jdbc.sql("""
                        SELECT id FROM contas
                         WHERE venda_id = :v AND tipo = 'receber'
                           AND quitada_em IS NULL AND cancelada_em IS NULL
                         ORDER BY id
                        """).param("v", pedido.vendaId()).query(Long.class).list();
        for (Long contaId : contasDaVenda) {
            // The amount each abater call returns is added up. Example: total 5000 with accounts
            // of 3000 and 4000: the first call is asked for 5000 and the second for the remaining
            // 2000, then the loop stops.
            if (abatido >= total) break;
            abatido += contas.abater(contaId, total - abatido,
                    "Devolução nº " + devolucaoId + " · " + motivo.descricao(), pedido.usuarioId());
        }
        // Only what receivables did not absorb is refunded, and it counts as leaving the drawer
        // only for "dinheiro"; "credito" and "nao_devolvido" record 0.
        long reembolso = total - abatido;
        long saiuDaGaveta = "dinheiro".equals(forma) ? reembolso : 0;

        jdbc.sql("UPDATE devolucoes SET saiu_da_gaveta_cent = :gaveta, abatido_do_fiado_cent = :abatido"
                + " WHERE id = :id")
                .param("gaveta", saiuDaGaveta).param("abatido", abatido).param("id", devolucaoId).update();

        // Venda com cliente: estorna a saída de vasilhames dos itens devolvidos.
        Long clienteDaVenda = jdbc.sql("SELECT cliente_id FROM vendas WHERE id = :v")
                .param("v", pedido.vendaId())
                .query((rs, n) -> { long c = rs.getLong("cliente_id"); return rs.wasNull() ? null : c; })
                .optional().orElse(null);

        for (ItemDevolvido item : pedido.itens()) {
            // Run again to get produtoId and the price for the insert. If the list repeats a sale
            // line, this second check sees the row just inserted, so an excess over what was
            // bought throws here and rolls everything back.
            Conferido c = conferir(pedido.vendaId(), item);
            jdbc.sql("""
                    INSERT INTO devolucao_itens (devolucao_id, venda_item_id, produto_id,
                                                 quantidade_milesimo, valor_cent)
                    VALUES (:d, :vi, :p, :q, :v)
                    """)
                    .param("d", devolucaoId).param("vi", item.vendaItemId()).param("p", c.produtoId())
                    .param("q", item.quantidadeMilesimo()).param("v", c.valorDevolvido()).update();
            // Stock comes back only when the reason says so and the line has a product; produto_id
            // can be null.
            if (motivo.retornaAoEstoque() && c.produtoId() != null) {
                estoque.registrar(new EstoqueServico.Movimento(c.produtoId(), EstoqueServico.Tipo.DEVOLUCAO,
                        item.quantidadeMilesimo(), 0, "devolucao", devolucaoId, null, null,
                        "Devolução da venda " + pedido.vendaId() + " · " + motivo.descricao(),
                        pedido.usuarioId()));
            }
            // Integer division keeps whole units only: 2500 thousandths reverse 2 containers, and
            // 500 reverse 0.
            if (clienteDaVenda != null && c.produtoId() != null) {
                vasilhames.estornarSaida(clienteDaVenda, c.produtoId(),
                        item.quantidadeMilesimo() / 1000, pedido.vendaId());
            }
        }
        // Cents are divided by 100.0 only for the log text.
        log.info("Devolução {} da venda {}: R$ {} ({}; R$ {} abatidos do fiado, R$ {} da gaveta)",
                devolucaoId, pedido.vendaId(), total / 100.0, motivo.descricao(),
                abatido / 100.0, saiuDaGaveta / 100.0);
        // saiuDinheiroDaGaveta is true only when a positive amount left the drawer, so a cash
        // refund fully absorbed by receivables reports false.
        return new Resultado(devolucaoId, total, saiuDaGaveta > 0, motivo.retornaAoEstoque(),
                abatido, saiuDaGaveta);
    }

    /** Confere o item na venda: não se devolve mais do que foi levado. */
    private Conferido conferir(long vendaId, ItemDevolvido item) {
        // Zero and negative quantities are rejected before any query runs.
        if (item.quantidadeMilesimo() <= 0) {
            throw new IllegalArgumentException("A quantidade a devolver precisa ser maior que zero.");
        }
        // Matching both the item id and the sale id rejects a line from another sale; cancelled
        // lines are rejected as well.
        Linha linha = jdbc.sql("""
                        SELECT i.produto_id, i.descricao, i.quantidade_milesimo, i.total_cent,
                               COALESCE((SELECT SUM(d.quantidade_milesimo) FROM devolucao_itens d
                                          WHERE d.venda_item_id = i.id), 0) AS ja_devolvido
                          FROM venda_itens i
                         WHERE i.id = :item AND i.venda_id = :venda AND i.cancelado = 0
                        """).param("item", item.vendaItemId()).param("venda", vendaId)
                .query((rs, n) -> {
                    long produto = rs.getLong("produto_id");
                    return new Linha(rs.wasNull() ? null : produto, rs.getString("descricao"),
                            rs.getLong("quantidade_milesimo"), rs.getLong("total_cent"),
                            rs.getLong("ja_devolvido"));
                }).optional().orElseThrow(() -> new IllegalArgumentException(
                        "Este item não faz parte desta venda."));

        // Available quantity in thousandths: what was bought minus every return already recorded
        // for that line.
        long disponivel = linha.quantidade() - linha.jaDevolvido();
        if (item.quantidadeMilesimo() > disponivel) {
            throw new IllegalArgumentException(
                    "\"%s\": o cliente levou %s e já devolveu %s. Só restam %s para devolver.".formatted(
                            linha.descricao(), unidades(linha.quantidade()),
                            unidades(linha.jaDevolvido()), unidades(disponivel)));
        }
        // Valor proporcional à linha, com o desconto da venda rateado sobre ela.
        long[] venda = jdbc.sql("""
                        SELECT v.total_cent,
                               (SELECT COALESCE(SUM(i.total_cent), 0) FROM venda_itens i
                                 WHERE i.venda_id = v.id AND i.cancelado = 0) AS itens
                          FROM vendas v WHERE v.id = :v
                        """).param("v", vendaId).query((rs, n) -> new long[]{rs.getLong(1), rs.getLong(2)}).single();
        // The ratio of the sale total to the sum of its active lines spreads a sale-wide discount.
        // A sale with no line total uses 1, which avoids dividing by zero.
        double proporcaoCobrada = venda[1] > 0 ? (double) venda[0] / venda[1] : 1;
        // Example: line total 1000 cents, quantity 2000, returning 500, sale total 9000 against
        // 10000 of lines: 1000*500/2000 = 250, times 0.9 = 225. Math.min keeps a sale total above
        // the line sum from raising the refund.
        long valor = Math.round((double) linha.totalCent() * item.quantidadeMilesimo() / linha.quantidade()
                * Math.min(1, proporcaoCobrada));
        return new Conferido(linha.produtoId(), valor);
    }

    public List<Registro> daVenda(long vendaId) {
        // The join has no ativo filter, so returns made under a reason that was later deactivated
        // still appear; rows come in id order.
        return jdbc.sql("""
                        SELECT d.id, d.criado_em, m.descricao, d.valor_cent,
                               d.forma_reembolso, d.observacao
                          FROM devolucoes d
                          JOIN devolucao_motivos m ON m.id = d.motivo_id
                         WHERE d.venda_id = :v ORDER BY d.id
                        """).param("v", vendaId)
                .query((rs, n) -> new Registro(rs.getLong("id"), rs.getString("criado_em"),
                        rs.getString("descricao"), rs.getLong("valor_cent"),
                        rs.getString("forma_reembolso"), rs.getString("observacao")))
                .list();
    }

    /**
     * Prefers the open session opened by the current user, since the true comparison sorts first,
     * and then the newest. Returns null when no session is open.
     */
    private Long sessaoAberta() {
        return jdbc.sql("""
                        SELECT id FROM caixa_sessoes WHERE status = 'aberto'
                         ORDER BY (usuario_abertura_id = :u) DESC, id DESC LIMIT 1
                        """).param("u", QuemEstaUsando.id())
                .query(Long.class).optional().orElse(null);
    }

    private static String formaValida(String forma) {
        // Null is mapped to "" first because a switch on a null String throws a
        // NullPointerException.
        return switch (forma == null ? "" : forma) {
            case "dinheiro", "credito", "nao_devolvido" -> forma;
            default -> "dinheiro";
        };
    }

    /**
     * stripTrailingZeros drops zeros after the decimal point, and toPlainString avoids the
     * exponent form it can produce for whole numbers, such as 1E+1 for 10.
     */
    private static String unidades(long milesimos) {
        return Valores.unidades(milesimos).stripTrailingZeros().toPlainString();
    }

    private record Motivo(long id, String descricao, boolean retornaAoEstoque) {}
    /**
     * Quantities are in thousandths; produtoId is null when the sale line has no product.
     */
    private record Linha(Long produtoId, String descricao, long quantidade, long totalCent, long jaDevolvido) {}
    private record Conferido(Long produtoId, long valorDevolvido) {}
}
