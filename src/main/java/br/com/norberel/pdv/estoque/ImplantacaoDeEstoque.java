/*
 * Runs the stock implementation count as three steps kept in the database: iniciar inserts an
 * inventarios row with finalidade 'implantacao', contar anchors each product's balance and upserts
 * its line in inventario_itens, and finalizar reconciles every counted line with what moved
 * afterwards and closes the row. The open implantation is never held in a field; aberta() looks it
 * up again on each call, so contar and pendentes see whichever one iniciar last opened. Each
 * writing method calls exigeLoja first, so on the cloud origin it throws before any SQL runs.
 * situacao reports one of three states, with an open implantation taking precedence over any
 * closed one.
 */
package br.com.norberel.pdv.estoque;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** A contagem de implantação do estoque.
 *
 *  Abre um inventário de implantação, recebe as contagens e, ao finalizar,
 *  concilia o contado com o que se movimentou depois. O que vende e não foi
 *  contado fica como pendente. */
@Service
public class ImplantacaoDeEstoque {

    /** Onde a implantação está. */
    public enum Estado { NAO_INICIADA, EM_ANDAMENTO, CONCLUIDA }

    /**
     * Which fields are filled depends on the state: EM_ANDAMENTO leaves finalizadaEm,
     * finalizadaPor and resumo null; CONCLUIDA reports vendidosSemContar and negativosSemContar as
     * 0; NAO_INICIADA fills only produtosAtivos.
     */
    public record Situacao(Estado estado,
                           Long inventarioId,
                           String iniciadaEm,
                           String iniciadaPor,
                           String finalizadaEm,
                           String finalizadaPor,
                           int contados,
                           int vendidosSemContar,
                           int negativosSemContar,
                           int produtosAtivos,
                           String resumo) {}

    /** Uma contagem do inventário corrente. [apurado] é [null] enquanto ele
     *  está aberto — o valor só existe no fechamento. [movimentadoDepois] é o
     *  que se movimentou depois da contagem. */
    public record ContagemFeita(long produtoId,
                                String produto,
                                String unidade,
                                BigDecimal contado,
                                String contadoEm,
                                String lancadoEm,
                                String contadoPor,
                                BigDecimal movimentadoDepois,
                                BigDecimal saldoAtual,
                                BigDecimal apurado) {}

    /** Um produto que vende ou está negativo e ainda não foi contado na implantação. */
    public record Pendente(long produtoId,
                           String produto,
                           String unidade,
                           String codigo,
                           BigDecimal saldoAtual,
                           BigDecimal vendido) {}

    /** O que a finalização fez. [correcoes] lista cada acerto como
     *  "produto: saldo anterior → saldo apurado". */
    public record Resultado(int conciliados,
                            int corrigidos,
                            int naoContados,
                            int negativosZerados,
                            List<String> correcoes) {}

    /**
     * Id and start time of the newest implantation whose status is still 'aberto' or 'contando'.
     */
    private record Aberta(long id, String iniciadaEm) {}

    /**
     * All reads and status updates are plain SQL through jdbc, while balances and stock movements
     * go through estoque.
     */
    private final JdbcClient jdbc;
    private final EstoqueServico estoque;
    /**
     * confianca anchors counts, gives the quantity moved after a count's time, zeroes all stock
     * and rebuilds the count queue once finalizar is done.
     */
    private final ConfiancaDoSaldo confianca;
    private final ConfiguracaoServico configuracoes;

    public ImplantacaoDeEstoque(JdbcClient jdbc,
                                EstoqueServico estoque,
                                ConfiancaDoSaldo confianca,
                                ConfiguracaoServico configuracoes) {
        this.jdbc = jdbc;
        this.estoque = estoque;
        this.confianca = confianca;
        this.configuracoes = configuracoes;
    }

    // ---------- A regra do acesso online ----------

    /** No acesso online não se lança esta contagem: ela não chegaria ao caixa. */
    public void exigeLoja() {
        // Only the NUVEM origin is refused; every other origin passes.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) {
            throw new IllegalStateException(
                    "A contagem é lançada no sistema da loja. O que se lança aqui, "
                  + "no acesso online, não chega ao caixa — abra o PDV no computador da loja.");
        }
    }

    // ---------- Leitura ----------

    public Situacao situacao() {
        // The open implantation is checked first, so while it exists, older closed ones are never
        // reported.
        Optional<Aberta> aberta = aberta();
        if (aberta.isPresent()) {
            long inventarioId = aberta.get().id();
            // The subqueries give, in order, the items counted, the uncounted products that are
            // negative or have a 'venda' movement, and the uncounted negatives. The last subquery
            // gives all active stock-controlled products. The second uses the same filter as
            // pendentes(), so both report the same products. The third uses an inner join, so a
            // product with no estoque_saldo row is not counted there. single() is safe to expect
            // because the id came from aberta() in the same call.
            return jdbc.sql("""
                    SELECT i.iniciado_em, u.nome,
                           (SELECT COUNT(*) FROM inventario_itens WHERE inventario_id = i.id),
                           (SELECT COUNT(*) FROM produtos p
                              LEFT JOIN estoque_saldo e ON e.produto_id = p.id
                             WHERE p.ativo = 1 AND p.controla_estoque = 1
                               AND NOT EXISTS (SELECT 1 FROM inventario_itens ii
                                                WHERE ii.inventario_id = i.id
                                                  AND ii.produto_id = p.id)
                               AND (COALESCE(e.quantidade_milesimo, 0) < 0
                                    OR EXISTS (SELECT 1 FROM estoque_movimentos m
                                                WHERE m.produto_id = p.id AND m.tipo = 'venda'))),
                           (SELECT COUNT(*) FROM produtos p
                              JOIN estoque_saldo e ON e.produto_id = p.id
                             WHERE p.ativo = 1 AND p.controla_estoque = 1
                               AND e.quantidade_milesimo < 0
                               AND NOT EXISTS (SELECT 1 FROM inventario_itens ii
                                                WHERE ii.inventario_id = i.id
                                                  AND ii.produto_id = p.id)),
                           (SELECT COUNT(*) FROM produtos WHERE ativo = 1 AND controla_estoque = 1)
                      FROM inventarios i
                      LEFT JOIN usuarios u ON u.id = i.usuario_id
                     WHERE i.id = :id
                    """)
                    .param("id", inventarioId)
                    .query((rs, n) -> new Situacao(
                            Estado.EM_ANDAMENTO, inventarioId,
                            rs.getString(1), rs.getString(2), null, null,
                            rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6),
                            null))
                    .single();
        }

        // Picks the latest closed implantation by finalizado_em, with the higher id breaking ties,
        // and reports its item count and stored resumo.
        Optional<Situacao> concluida = jdbc.sql("""
                SELECT i.id, i.iniciado_em, u.nome, i.finalizado_em, f.nome,
                       (SELECT COUNT(*) FROM inventario_itens WHERE inventario_id = i.id),
                       (SELECT COUNT(*) FROM produtos WHERE ativo = 1 AND controla_estoque = 1),
                       i.resumo
                  FROM inventarios i
                  LEFT JOIN usuarios u ON u.id = i.usuario_id
                  LEFT JOIN usuarios f ON f.id = i.finalizado_por
                 WHERE i.finalidade = 'implantacao' AND i.status = 'fechado'
                 ORDER BY i.finalizado_em DESC, i.id DESC
                 LIMIT 1
                """)
                .query((rs, n) -> new Situacao(
                        Estado.CONCLUIDA, rs.getLong(1),
                        rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5),
                        rs.getInt(6), 0, 0, rs.getInt(7),
                        rs.getString(8)))
                .optional();

        // orElseGet runs the product count only when no closed implantation exists.
        return concluida.orElseGet(() -> new Situacao(
                Estado.NAO_INICIADA, null, null, null, null, null, 0, 0, 0,
                jdbc.sql("SELECT COUNT(*) FROM produtos WHERE ativo = 1 AND controla_estoque = 1")
                        .query(Integer.class).single(),
                null));
    }

    // ---------- Operação ----------

    /** Abre uma implantação. Com [zerarHerdado], o estoque atual vai a zero
     *  antes de começar a contagem. */
    @Transactional
    public Situacao iniciar(boolean zerarHerdado, Long usuarioId) {
        exigeLoja();
        // Only one implantation may be open; the check and the insert run in the same transaction.
        if (aberta().isPresent()) {
            throw new IllegalStateException(
                    "Já há uma implantação de estoque em andamento. "
                  + "Continue contando ou finalize a que está aberta.");
        }
        // Zeroing happens before the new inventory row exists, so the zeroing does not belong to
        // this implantation's document.
        if (zerarHerdado) {
            confianca.zerarTodoOEstoque(usuarioId);
        }
        // Status 'contando' is one of the two values aberta() accepts, so later calls find this
        // row; iniciado_em is not given here and situacao reads it back from the table.
        jdbc.sql("""
                INSERT INTO inventarios (descricao, tipo, status, finalidade, usuario_id)
                VALUES ('Implantação de estoque', 'geral', 'contando', 'implantacao', :u)
                """).param("u", usuarioId).update();
        // Rereading here returns EM_ANDAMENTO with the counters of the new, empty inventory.
        return situacao();
    }

    /** Grava uma contagem. Com implantação aberta, ela também entra no
     *  inventário da implantação. Devolve o saldo depois da contagem. */
    @Transactional
    public long contar(long produtoId, long quantidadeMilesimo, String contadoEm, Long usuarioId) {
        exigeLoja();
        // Zero is accepted, meaning the shelf is empty; only negative counts are rejected.
        if (quantidadeMilesimo < 0) {
            throw new IllegalArgumentException(
                    "Contagem não tem número negativo: informe quanto há na prateleira, ou zero se acabou.");
        }
        // Unknown products and those with controla_estoque = 0 are refused before anything is
        // written.
        exigeProdutoComEstoque(produtoId);

        // One lookup decides both the reason text given to ancorarEm and whether an
        // inventario_itens line is written.
        Optional<Aberta> aberta = aberta();
        // The balance read before and after anchoring gives the change the count caused; e.g.
        // going from -2000 to 3000 stores a difference of 5000.
        long antes = estoque.saldo(produtoId);
        // The returned instant becomes contado_em, the time later compared in finalizar and used
        // by movimentadoDepois.
        String instante = confianca.ancorarEm(produtoId, quantidadeMilesimo, contadoEm,
                aberta.isPresent() ? "implantação de estoque" : "contagem do dia", usuarioId);
        long depois = estoque.saldo(produtoId);

        // A recount of the same product in the same implantation replaces the line and clears
        // saldo_apurado_milesimo. With no implantation open, the count only anchors the balance
        // and no line is stored. The upsert needs a unique key on (inventario_id, produto_id).
        aberta.ifPresent(a -> jdbc.sql("""
                INSERT INTO inventario_itens (inventario_id, produto_id, saldo_sistema_milesimo,
                    saldo_contado_milesimo, diferenca_milesimo, contado_em, usuario_id, lancado_em)
                VALUES (:inv, :p, :antes, :contado, :dif, :quando, :u, datetime('now','localtime'))
                ON CONFLICT (inventario_id, produto_id) DO UPDATE SET
                    saldo_sistema_milesimo = :antes,
                    saldo_contado_milesimo = :contado,
                    diferenca_milesimo = :dif,
                    contado_em = :quando,
                    usuario_id = :u,
                    lancado_em = datetime('now','localtime'),
                    saldo_apurado_milesimo = NULL
                """)
                .param("inv", a.id())
                .param("p", produtoId)
                .param("antes", antes)
                .param("contado", quantidadeMilesimo)
                .param("dif", depois - antes)
                .param("quando", instante)
                .param("u", usuarioId)
                .update());

        // The balance after anchoring is returned whether or not an implantation is open.
        return depois;
    }

    /** As contagens da implantação aberta ou, sem ela, da última concluída. */
    public List<ContagemFeita> contagens() {
        // Reusing situacao makes the open implantation win, then the latest closed one;
        // NAO_INICIADA has a null id, which gives an empty list.
        Long inventarioId = situacao().inventarioId();
        if (inventarioId == null) return List.of();

        // Newest entries come first; lines without lancado_em fall back to contado_em, and the
        // higher id breaks ties.
        List<ContagemBruta> linhas = jdbc.sql("""
                SELECT ii.produto_id, p.descricao, p.unidade_venda, ii.saldo_contado_milesimo,
                       ii.contado_em, ii.lancado_em, u.nome,
                       COALESCE(e.quantidade_milesimo, 0), ii.saldo_apurado_milesimo
                  FROM inventario_itens ii
                  JOIN produtos p ON p.id = ii.produto_id
                  LEFT JOIN usuarios u ON u.id = ii.usuario_id
                  LEFT JOIN estoque_saldo e ON e.produto_id = ii.produto_id
                 WHERE ii.inventario_id = :id
                 ORDER BY COALESCE(ii.lancado_em, ii.contado_em) DESC, ii.id DESC
                """)
                .param("id", inventarioId)
                .query((rs, n) -> {
                    // O apurado é nulo até a finalização.
                    long apurado = rs.getLong(9);
                    // getLong returns 0 for SQL NULL, so wasNull is what separates a real apurado
                    // of zero from a line not yet reconciled.
                    Long apuradoOuNulo = rs.wasNull() ? null : apurado;
                    return new ContagemBruta(rs.getLong(1), rs.getString(2), rs.getString(3),
                            rs.getLong(4), rs.getString(5), rs.getString(6), rs.getString(7),
                            rs.getLong(8), apuradoOuNulo);
                })
                .list();

        List<ContagemFeita> saida = new ArrayList<>(linhas.size());
        for (ContagemBruta c : linhas) {
            // movimentadoDepois is called once per line, taking the movement after that line's own
            // count time. Thousandths are turned into the BigDecimal values shown.
            saida.add(new ContagemFeita(
                    c.produtoId(), c.produto(), c.unidade(),
                    Valores.unidades(c.contado()),
                    c.contadoEm(), c.lancadoEm(), c.quem(),
                    Valores.unidades(confianca.movimentadoDepois(c.produtoId(), c.contadoEm())),
                    Valores.unidades(c.saldo()),
                    c.apurado() == null ? null : Valores.unidades(c.apurado())));
        }
        return saida;
    }

    /** Os que ainda não entraram no inventário corrente. Negativos primeiro,
     *  depois os mais vendidos. */
    public List<Pendente> pendentes(int limite) {
        // Pending products exist only while an implantation is open; after closing, the list is
        // always empty.
        Optional<Aberta> aberta = aberta();
        if (aberta.isEmpty()) return List.of();

        // The code shown is the main barcode, else the lowest id, falling back to codigo_interno.
        // Negatives sort first, then by total sold quantity descending, then by description. In
        // SQLite a negative LIMIT removes the bound.
        return jdbc.sql("""
                SELECT p.id, p.descricao, p.unidade_venda,
                       COALESCE((SELECT c.codigo FROM produto_codigos c
                                  WHERE c.produto_id = p.id
                                  ORDER BY c.principal DESC, c.id LIMIT 1), p.codigo_interno),
                       COALESCE(e.quantidade_milesimo, 0),
                       COALESCE((SELECT SUM(m.quantidade_milesimo) FROM estoque_movimentos m
                                  WHERE m.produto_id = p.id AND m.tipo = 'venda'), 0) AS vendido
                  FROM produtos p
                  LEFT JOIN estoque_saldo e ON e.produto_id = p.id
                 WHERE p.ativo = 1 AND p.controla_estoque = 1
                   AND NOT EXISTS (SELECT 1 FROM inventario_itens ii
                                    WHERE ii.inventario_id = :inv AND ii.produto_id = p.id)
                   AND (COALESCE(e.quantidade_milesimo, 0) < 0
                        OR EXISTS (SELECT 1 FROM estoque_movimentos m
                                    WHERE m.produto_id = p.id AND m.tipo = 'venda'))
                 ORDER BY CASE WHEN COALESCE(e.quantidade_milesimo, 0) < 0 THEN 0 ELSE 1 END,
                          vendido DESC, p.descricao
                 LIMIT :limite
                """)
                .param("inv", aberta.get().id())
                .param("limite", limite)
                .query((rs, n) -> new Pendente(
                        rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        Valores.unidades(rs.getLong(5)), Valores.unidades(rs.getLong(6))))
                .list();
    }

    /** Encerra a implantação reconciliando o que foi contado.
     *
     *  Ao contado soma o que se movimentou depois da contagem, acerta o saldo
     *  por esse apurado e o grava em [saldo_apurado_milesimo]. */
    @Transactional
    public Resultado finalizar(boolean zerarNegativosNaoContados, Long usuarioId) {
        exigeLoja();
        // Finalizing without an open implantation fails before any change.
        Aberta aberta = aberta()
                .orElseThrow(() -> new IllegalStateException(
                        "Não há implantação de estoque em andamento para finalizar."));

        // e.contado_em is the product's latest anchored count, whichever flow made it, and is
        // carried as ultimaContagem.
        List<ItemDaContagem> itens = jdbc.sql("""
                SELECT ii.produto_id, p.descricao, ii.saldo_contado_milesimo, ii.contado_em,
                       e.contado_em
                  FROM inventario_itens ii
                  JOIN produtos p ON p.id = ii.produto_id
                  LEFT JOIN estoque_saldo e ON e.produto_id = ii.produto_id
                 WHERE ii.inventario_id = :id AND ii.saldo_contado_milesimo IS NOT NULL
                """)
                .param("id", aberta.id())
                .query((rs, n) -> new ItemDaContagem(
                        rs.getLong(1), rs.getString(2), rs.getLong(3),
                        rs.getString(4), rs.getString(5)))
                .list();

        int conciliados = 0;
        List<String> correcoes = new ArrayList<>();

        // The skip compares timestamps as strings, which holds only while both use the same text
        // format. Skipped lines keep a null apurado and are not counted as conciliados.
        for (ItemDaContagem item : itens) {
            // Houve contagem mais nova que a desta implantação: ela é que vale.
            if (item.ultimaContagem() != null
                    && item.ultimaContagem().compareTo(item.contadoEm()) > 0) continue;

            // Example: counted 10000 at contadoEm, and movimentadoDepois returns -3000, so apurado
            // is 7000.
            long depois = confianca.movimentadoDepois(item.produtoId(), item.contadoEm());
            long apurado = item.contado() + depois;
            // Continuing the example, with a current balance of 6000 a movement of 7000 - 6000 =
            // 1000 is registered. It is tied to document 'inventario' with this implantation's id.
            long atual = estoque.saldo(item.produtoId());

            // Só vira movimento se o saldo divergiu do apurado.
            if (apurado != atual) {
                estoque.registrar(new EstoqueServico.Movimento(
                        item.produtoId(), EstoqueServico.Tipo.INVENTARIO,
                        apurado - atual, 0L,
                        "inventario", aberta.id(), null, null,
                        "implantação finalizada · contados %s em %s, %s movimentados depois: saldo %s (sistema tinha %s)"
                                .formatted(Valores.quantidadeEscrita(item.contado()), item.contadoEm(),
                                        Valores.quantidadeEscrita(depois), Valores.quantidadeEscrita(apurado),
                                        Valores.quantidadeEscrita(atual)),
                        usuarioId));
                // Each correction is also kept as text for the Resultado and for the count in the
                // resumo.
                correcoes.add("%s: %s → %s".formatted(item.produto(),
                        Valores.quantidadeEscrita(atual), Valores.quantidadeEscrita(apurado)));
            }
            // Runs for every reconciled line, even when the balance already matched and no
            // movement was written.
            estoque.lotesNaoPassamDoSaldoContado(item.produtoId());
            // Storing apurado is what makes contagens show a value once the implantation is
            // closed.
            jdbc.sql("UPDATE inventario_itens SET saldo_apurado_milesimo = :a\n"
                            + " WHERE inventario_id = :inv AND produto_id = :p\n")
                    .param("a", apurado).param("inv", aberta.id()).param("p", item.produtoId()).update();
            // Only lines reconciled in this loop get confianca 'contado'.
            jdbc.sql("UPDATE estoque_saldo SET confianca = 'contado' WHERE produto_id = :p")
                    .param("p", item.produtoId()).update();
            conciliados++;
        }

        // Lida antes de zerar os negativos: conta os que ficaram sem contar.
        Situacao antes = situacao();
        int negativosZerados = 0;
        // Zeroing negatives is optional; without it, uncounted negative balances stay as they are.
        if (zerarNegativosNaoContados) {
            // Same filter as negativosSemContar in situacao: active, stock-controlled, negative
            // and with no line in this implantation.
            List<SaldoNegativo> negativos = jdbc.sql("""
                    SELECT e.produto_id, e.quantidade_milesimo
                      FROM estoque_saldo e
                      JOIN produtos p ON p.id = e.produto_id
                     WHERE p.ativo = 1 AND p.controla_estoque = 1
                       AND e.quantidade_milesimo < 0
                       AND NOT EXISTS (SELECT 1 FROM inventario_itens ii
                                        WHERE ii.inventario_id = :inv
                                          AND ii.produto_id = e.produto_id)
                    """)
                    .param("inv", aberta.id())
                    .query((rs, n) -> new SaldoNegativo(rs.getLong(1), rs.getLong(2)))
                    .list();
            for (SaldoNegativo negativo : negativos) {
                // Each negative gets the opposite quantity, e.g. saldo -4000 becomes a movement of
                // +4000 that lands on zero. registrarSemMexerEmLote is used instead of registrar.
                // These movements carry the same document link that the following confianca update
                // looks for.
                estoque.registrarSemMexerEmLote(new EstoqueServico.Movimento(
                        negativo.produtoId(), EstoqueServico.Tipo.INVENTARIO,
                        -negativo.saldo(), 0L,
                        "inventario", aberta.id(), null, null,
                        "implantação finalizada · não foi contado; saldo %s eram vendas anteriores "
                                .formatted(Valores.quantidadeEscrita(negativo.saldo()))
                                + "à contagem, zerado — continua não conferido",
                        usuarioId));
            }
            // Os zerados sem contagem continuam não conferidos.
            jdbc.sql("""
                    UPDATE estoque_saldo SET confianca = 'desconhecido'
                     WHERE quantidade_milesimo = 0
                       AND produto_id IN (SELECT produto_id FROM estoque_movimentos
                                           WHERE documento_tipo = 'inventario'
                                             AND documento_id = :inv)
                       AND produto_id NOT IN (SELECT produto_id FROM inventario_itens
                                               WHERE inventario_id = :inv)
                    """)
                    .param("inv", aberta.id())
                    .update();
            // Negatives found, not products later marked 'desconhecido'.
            negativosZerados = negativos.size();
        }

        // Example resumo: "12 produtos contados, 3 acertados na finalização, 5 sem contar, 2
        // negativos zerados". The suffix appears only when something was zeroed.
        String resumo = "%d produtos contados, %d acertados na finalização, %d sem contar%s"
                .formatted(conciliados, correcoes.size(), antes.vendidosSemContar(),
                        negativosZerados > 0 ? ", %d negativos zerados".formatted(negativosZerados) : "");

        // After this update aberta() no longer finds the row, and situacao reports it as CONCLUIDA
        // with this resumo.
        jdbc.sql("""
                UPDATE inventarios
                   SET status = 'fechado', finalizado_em = datetime('now','localtime'),
                       finalizado_por = :u, resumo = :r
                 WHERE id = :id
                """)
                .param("u", usuarioId)
                .param("r", resumo)
                .param("id", aberta.id())
                .update();

        // The count queue is rebuilt inside the same transaction, after the balances and
        // confidence marks above are written.
        confianca.montaFilaDeContagem();

        // naoContados comes from the snapshot taken before zeroing, the same number written in the
        // resumo.
        return new Resultado(conciliados, correcoes.size(), antes.vendidosSemContar(),
                negativosZerados, correcoes);
    }

    // ---------- Internos ----------

    private Optional<Aberta> aberta() {
        // Both 'aberto' and 'contando' mean open; if several exist, the highest id wins.
        return jdbc.sql("""
                SELECT id, iniciado_em FROM inventarios
                 WHERE finalidade = 'implantacao' AND status IN ('aberto', 'contando')
                 ORDER BY id DESC LIMIT 1
                """)
                .query((rs, n) -> new Aberta(rs.getLong(1), rs.getString(2)))
                .optional();
    }

    private void exigeProdutoComEstoque(long produtoId) {
        // A missing product and a product that does not control stock fail with different
        // messages, both as IllegalArgumentException.
        Integer controla = jdbc.sql("SELECT controla_estoque FROM produtos WHERE id = :p")
                .param("p", produtoId)
                .query(Integer.class)
                .optional()
                .orElseThrow(() -> new IllegalArgumentException("Produto " + produtoId + " não encontrado."));
        if (controla == 0) {
            throw new IllegalArgumentException(
                    "Este produto está marcado para não controlar estoque. "
                  + "Ligue o controle no cadastro antes de contar.");
        }
    }
}
