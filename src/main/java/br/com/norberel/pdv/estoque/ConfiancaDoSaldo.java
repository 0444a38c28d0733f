package br.com.norberel.pdv.estoque;

import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Quanto confiar em cada saldo, e o que contar para melhorá-los.
 */
@Service
public class ConfiancaDoSaldo {

    public enum Confianca {
        /** Alguém viu a prateleira e contou. */
        CONTADO("contado"),
        /** Vem de uma contagem que envelheceu, ou do saldo que zerou vendendo. */
        DERIVADO("derivado"),
        /** Saldo que ninguém confirma: herança ou sistema antigo. */
        DESCONHECIDO("desconhecido");

        /**
         * These strings are the values the SQL in this class writes and filters on.
         */
        private final String noBanco;

        Confianca(String noBanco) {
            this.noBanco = noBanco;
        }

        public String noBanco() {
            return noBanco;
        }
    }

    /**
     * Um produto a contar, com o saldo que o sistema tem e o motivo de
     * ter entrado na fila.
     */
    public record ProdutoParaContar(long produtoId, String produto, String unidade,
                                    BigDecimal saldoAtual, String confianca,
                                    String ancoradoEm, BigDecimal giro30d,
                                    /** Por que entrou na fila. */
                                    String motivo,
                                    /** Peso na fila — maior, mais cedo. */
                                    long prioridade,
                                    /** Saldo zero ou negativo: confirmar a prateleira vazia basta. */
                                    boolean bastaConfirmarVazio) {}

    public record Panorama(/** Produtos ativos com saldo registrado. */
            int total,
            /** Saldos com confiança {@code contado}. */
            int contados,
            /** Saldos com confiança {@code derivado}. */
            int derivados,
            /** Ninguém confirmou de onde veio este número. É a herança. */
            int desconhecidos,
            /** Saldo menor que zero: vendeu-se o que a prateleira não tem. */
            int negativos,
            /** Em reais, a custo: saldos contados ou derivados. */
            BigDecimal valorSobControle,
            /** Em reais, a custo: saldos desconhecidos. */
            BigDecimal valorSemControle,
            /**
             * Percentual dos produtos que giram cujo saldo é contado
             * ou derivado.
             */
            int percentualSobControle,
            /**
             * Produtos da curva A: os que somam 80% do faturamento.
             */
            int metaProdutos,
            /** Dos quais têm saldo de confiança. */
            int metaResolvidos) {}

    private final JdbcClient jdbc;
    private final EstoqueServico estoque;

    public ConfiancaDoSaldo(JdbcClient jdbc, EstoqueServico estoque) {
        this.jdbc = jdbc;
        this.estoque = estoque;
    }

    /**
     * Ancora o saldo numa contagem feita em {@code contadoEm} (ou agora),
     * somando o que se movimentou depois dela. Devolve o instante usado.
     */
    @Transactional
    public String ancorarEm(long produtoId, long quantidadeMilesimo, String contadoEm,
                            String origem, Long usuarioId) {
        // Read once, so the count instant, the stamps and the resolved pending items in this call
        // all share the same moment.
        String agora = agora();
        // Fonte única do instante: o relógio do SQLite.
        String instante = normalizaInstante(contadoEm, agora);

        // Uma contagem antiga não pode passar por cima de uma mais nova.
        String maisNova = jdbc.sql("SELECT contado_em FROM estoque_saldo"
                      + " WHERE produto_id = :p")
                .param("p", produtoId).query(String.class).optional().orElse(null);
        // Comparing strings works because both values use the yyyy-MM-dd HH:mm:ss layout, where
        // text order equals time order. An equal instant is accepted, so recounting at the same
        // moment goes through.
        if (maisNova != null && maisNova.compareTo(instante) > 0) {
            throw new IllegalArgumentException(("Este produto já tem uma contagem "
                    + "mais nova, de %s. A contagem de %s é anterior a ela e não muda "
                    + "o saldo — conte de novo se achar que a de %s está errada.")
                        .formatted(dataHora(maisNova), dataHora(instante),
                                   dataHora(maisNova)));
        }
        // The saldo is what was counted plus the net movement since then. Example: 10 units
        // counted at 14:00 (10000) and 3 sold afterwards (-3000) gives a final saldo of 7000.
        long movimentado = movimentadoDepois(produtoId, instante);
        long saldoFinal = quantidadeMilesimo + movimentado;

        // A explicação conta quando o número foi visto.
        String explicacao = instante.equals(agora)
                ? "%s · sistema dizia %s, contado %s".formatted(origem,
                        Valores.quantidadeEscrita(estoque.saldo(produtoId)),
                        Valores.quantidadeEscrita(quantidadeMilesimo))
                : ("%s · contagem de %s: %s contados%s").formatted(origem, instante,
                        Valores.quantidadeEscrita(quantidadeMilesimo),
                        movimentado == 0 ? ""
                        // "movimentados", não "vendidos": nem toda saída é venda.
                        : ", %s movimentados depois"
                                .formatted(Valores.quantidadeEscrita(movimentado)));

        // Mesma porta da reconciliação: ajuste de inventário e saldo carimbado.
        ancorarComRastro(produtoId, saldoFinal, origem, explicacao, usuarioId,
                instante, agora);
        return instante;
    }

    /** "2026-04-23 07:21:09" → "23/04/2026 07:21" — do jeito que lê. */
    private static String dataHora(String noBanco) {
        // null or anything shorter than 16 characters is returned unchanged, null as "null".
        return (noBanco == null || noBanco.length() < 16) ? String.valueOf(noBanco)
                : noBanco.substring(8, 10) + "/" + noBanco.substring(5, 7) + "/"
                    + noBanco.substring(0, 4) + " " + noBanco.substring(11, 16);
    }

    /** Ancora como se a prateleira tivesse sido vista agora. */
    public String ancorar(long produtoId, long quantidadeMilesimo, String origem, Long usuarioId) {
        // A null instant means the count is taken as now.
        return ancorarEm(produtoId, quantidadeMilesimo, null, origem, usuarioId);
    }

    /**
     * Soma líquida do que entrou e saiu depois do instante, sem contar
     * ajustes de inventário.
     */
    public long movimentadoDepois(long produtoId, String instante) {
        // Inventory adjustments are left out so an earlier anchoring's correction is not added on
        // top of the count again. The strict ">" treats a movement stamped at the count instant as
        // already on the shelf. Any sentido other than 'E' subtracts.
        Long naJanela = jdbc.sql("""
                SELECT COALESCE(SUM(CASE WHEN sentido = 'E' THEN quantidade_milesimo
                                         ELSE -quantidade_milesimo END), 0)
                  FROM estoque_movimentos
                 WHERE produto_id = :p
                   AND tipo <> 'inventario'
                   AND data_movimento > :desde
                """)
                .param("p", produtoId).param("desde", instante)
                .query(Long.class).single();
        return naJanela == null ? 0L : naJanela;
    }

    /**
     * O agora do SQLite, em hora local — fonte única do instante.
     */
    String agora() {
        return jdbc.sql("SELECT datetime('now','localtime')")
                .query(String.class).single();
    }

    /**
     * Same layout as SQLite's datetime() output, which the string comparisons rely on.
     */
    private static final java.time.format.DateTimeFormatter NO_BANCO =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Folga para o relógio deste computador não ser palavra final. */
    private static final int MINUTOS_DE_FOLGA_NO_RELOGIO = 5;

    /**
     * Interpreta a hora informada da contagem. Recusa o que não entende
     * e o que está no futuro além da folga do relógio.
     */
    String normalizaInstante(String informado, String agora) {
        if (informado == null || informado.isBlank()) return agora;
        final LocalDateTime quando;
        try {
            // Accepts the ISO "T" separator and a missing seconds field. Example:
            // "2026-09-30T14:00" becomes "2026-09-30 14:00:00".
            String limpo = informado.trim().replace('T', ' ');
            quando = LocalDateTime.parse(
                    limpo.length() == 16 ? limpo + ":00" : limpo, NO_BANCO);
        } catch (java.time.format.DateTimeParseException e) {
            throw new IllegalArgumentException("Não entendi a hora da contagem ("
                    + informado + "). Use dia e hora, como 30/09/2026 14:00.");
        }
        LocalDateTime servidor = LocalDateTime.parse(agora, NO_BANCO);
        // More than MINUTOS_DE_FOLGA_NO_RELOGIO ahead of the SQLite clock is refused.
        if (quando.isAfter(servidor.plusMinutes(MINUTOS_DE_FOLGA_NO_RELOGIO))) {
            throw new IllegalArgumentException("A contagem está no futuro (" + quando.format(NO_BANCO)
                    + "). Confira a data e a hora deste computador antes de lançar.");
        }
        // Dentro da folga, vale a hora do servidor.
        return quando.isAfter(servidor) ? agora : quando.format(NO_BANCO);
    }

    /**
     * Ancora num saldo final já calculado, gravando a diferença como
     * ajuste de inventário. Devolve o id do ajuste, ou null se o saldo
     * já batia.
     */
    @Transactional
    public Long ancorarNoSaldo(long produtoId, long saldoFinal,
                               String contadoEm, String origem,
                               String explicacao, Long usuarioId) {
        String agora = agora();
        // No check against a newer count and no movements are added here: saldoFinal is taken as
        // already final. A blank contadoEm means now.
        return ancorarComRastro(produtoId, saldoFinal, origem, explicacao,
                usuarioId, (contadoEm == null || contadoEm.isBlank())
                        ? agora : contadoEm, agora);
    }

    private Long ancorarComRastro(long produtoId, long saldoFinal, String origem,
                                  String explicacao, Long usuarioId,
                                  String contadoEm, String agora) {
        // The adjustment is the gap to the current saldo. Example: the system says 12000 and the
        // final saldo is 7000, so a -5000 inventory movement is recorded. With no gap there is no
        // movement and null is returned, but the row is still stamped contado.
        long antes = estoque.saldo(produtoId);
        long diferenca = saldoFinal - antes;
        Long movimentoId = null;
        if (diferenca != 0L) {
            // Custo zero: a contagem diz a quantidade, não o valor.
            estoque.registrar(new EstoqueServico.Movimento(produtoId,
                    EstoqueServico.Tipo.INVENTARIO, diferenca, 0L, "manual",
                    null, null, null, explicacao, usuarioId));
            // Takes the highest inventory id for the product, relying on the movement just
            // registered in this transaction being the newest.
            movimentoId = jdbc.sql("SELECT MAX(id) FROM estoque_movimentos"
                          + " WHERE produto_id = :p AND tipo = 'inventario'")
                    .param("p", produtoId).query(Long.class).optional().orElse(null);
        }
        // ancorado_em is when the anchoring was recorded, contado_em is when the shelf was seen.
        // reavaliar ages the row from ancorado_em.
        jdbc.sql("""
                INSERT INTO estoque_saldo (produto_id, quantidade_milesimo, confianca,
                                           ancorado_em, ancorado_por, contado_em, atualizado_em)
                VALUES (:p, :q, 'contado', :agora, :origem, :contado, :agora)
                ON CONFLICT(produto_id) DO UPDATE SET
                    quantidade_milesimo = :q,
                    confianca = 'contado',
                    ancorado_em = :agora,
                    ancorado_por = :origem,
                    contado_em = :contado,
                    atualizado_em = :agora
                """)
                .param("p", produtoId).param("q", saldoFinal)
                .param("origem", origem).param("agora", agora)
                .param("contado", contadoEm).update();
        // Os lotes não podem somar mais que o saldo contado.
        estoque.lotesNaoPassamDoSaldoContado(produtoId);
        // Foi contado: a pendência está resolvida.
        jdbc.sql("UPDATE contagem_pendencias SET resolvido_em = :agora"
                + " WHERE produto_id = :p AND resolvido_em IS NULL")
                .param("p", produtoId).param("agora", agora).update();
        return movimentoId;
    }

    /**
     * Prateleira confirmada vazia: ancora em zero, agora, com o motivo
     * "prateleira vazia".
     */
    @Transactional
    public void confirmarVazio(long produtoId, Long usuarioId) {
        // A count of 0 taken now, so nothing that moved earlier is added.
        ancorar(produtoId, 0L, "prateleira vazia", usuarioId);
    }

    /**
     * Prateleira confirmada vazia, com origem e explicação de quem chama.
     * Devolve o id do ajuste, se houve.
     */
    @Transactional
    public Long confirmarVazio(long produtoId, Long usuarioId, String origem, String explicacao) {
        return ancorarNoSaldo(produtoId, 0L, null, origem, explicacao, usuarioId);
    }

    /**
     * Reavalia a confiança:
     *
     * <ul>
     *   <li>saldo negativo vira {@code desconhecido}: vendeu o que a
     *       prateleira não tinha.</li>
     *   <li>{@code contado} que ficou velho vira {@code derivado}.</li>
     * </ul>
     *
     * Depois remonta a fila. Nada sobe de confiança aqui: isso é trabalho
     * de mão.
     */
    @Transactional
    public void reavaliar() {
        // Negative saldos drop to desconhecido first. The aging step only touches non-negative
        // contado rows, so a negative one never ends up derivado. Nothing here raises confidence.
        jdbc.sql("""
                UPDATE estoque_saldo SET confianca = 'desconhecido'
                 WHERE quantidade_milesimo < 0 AND confianca <> 'desconhecido'
                """).update();

        // Contagem velha vira derivado; com vazamento apurado, envelhece
        // mais cedo.
        jdbc.sql("""
                UPDATE estoque_saldo SET confianca = 'derivado'
                 WHERE confianca = 'contado'
                   AND quantidade_milesimo >= 0
                   AND ancorado_em IS NOT NULL
                   AND julianday('now','localtime') - julianday(ancorado_em)
                       > CASE WHEN %s THEN :diasComVazamento ELSE :dias END
                """.formatted(TEVE_VAZAMENTO))
                .param("dias", DIAS_ATE_DUVIDAR)
                .param("diasComVazamento", DIAS_ATE_DUVIDAR_COM_VAZAMENTO).update();

        montaFilaDeContagem();
    }

    /** Dias até uma contagem perder o crédito. */
    private static final int DIAS_ATE_DUVIDAR = 90;

    /** Prazo menor para duvidar de uma contagem que achou buraco. */
    private static final int DIAS_ATE_DUVIDAR_COM_VAZAMENTO = 21;

    /**
     * Houve, desde a ancoragem, um ajuste de inventário de ao menos uma
     * unidade e de ao menos um quinto do saldo anterior.
     */
    private static final String TEVE_VAZAMENTO =
            "EXISTS (SELECT 1\n"
            + "          FROM estoque_movimentos m\n"
            + "         WHERE m.produto_id = estoque_saldo.produto_id\n"
            + "           AND m.tipo = 'inventario'\n"
            + "           AND m.data_movimento >= estoque_saldo.ancorado_em\n"
            + "           AND m.quantidade_milesimo >= 1000\n"
            + "           AND m.quantidade_milesimo\n"
            + "               >= ABS(COALESCE(m.saldo_anterior_milesimo, 0)) / 5)\n";

    /** Saldo que daria mais que estes dias de venda é cobertura absurda. */
    private static final int DIAS_DE_COBERTURA_ABSURDA = 365;

    /**
     * Abaixo desta venda em 90 dias, a velocidade de venda não é medida
     * confiável.
     */
    private static final long VENDA_MINIMA_PARA_MEDIR_MILESIMO = 30_000L;

    /**
     * Saldo positivo maior que a venda média diária dos últimos 90 dias
     * vezes a cobertura, desde que a venda do período alcance o mínimo.
     */
    private static final String COBERTURA_ABSURDA =
            "(COALESCE(e.quantidade_milesimo, 0) > 0\n"
            + " AND (SELECT COALESCE(SUM(i3.quantidade_milesimo), 0)\n"
            + "        FROM venda_itens i3\n"
            + "        JOIN vendas v3 ON v3.id = i3.venda_id\n"
            + "       WHERE i3.produto_id = p.id AND v3.status = 'fechada'\n"
            + "         AND i3.cancelado = 0\n"
            + "         AND julianday('now','localtime')\n"
            + "             - julianday(substr(v3.data_hora, 1, 10)) <= 90)\n"
            + "     >= :vendaMinima\n"
            + " AND e.quantidade_milesimo >\n"
            + "     (SELECT SUM(i4.quantidade_milesimo) / 90.0 * :diasCobertura\n"
            + "        FROM venda_itens i4\n"
            + "        JOIN vendas v4 ON v4.id = i4.venda_id\n"
            + "       WHERE i4.produto_id = p.id AND v4.status = 'fechada'\n"
            + "         AND i4.cancelado = 0\n"
            + "         AND julianday('now','localtime')\n"
            + "             - julianday(substr(v4.data_hora, 1, 10)) <= 90))\n";

    /**
     * Refaz a fila de contagem do zero.
     */
    @Transactional
    public void montaFilaDeContagem() {
        jdbc.sql("DELETE FROM contagem_pendencias").update();
        // Rebuilds the whole queue, resolved rows included, so the table only ever holds the
        // current picture. A product with no estoque_saldo row counts as desconhecido. Products
        // already contado never enter, and neither do products that never had a closed,
        // uncancelled sale. The motive is the first matching CASE branch, so reordering the
        // branches changes what the operator is told. Priority is the 30-day sales in cents times
        // 10 for desconhecido, 3 for derivado and 1 otherwise, plus 1000000000 when the saldo is
        // negative. For example, a desconhecido item that sold 500.00 in 30 days gets 50000 × 10 =
        // 500000. The negative band stays on top only while 30-day sales × 10 stay below
        // 1000000000 cents. The alias rewrite makes TEVE_VAZAMENTO refer to the joined row e
        // instead of the updated table.
        jdbc.sql("""
                INSERT INTO contagem_pendencias (produto_id, motivo, prioridade)
                SELECT p.id,
                       -- A ordem aqui é a ordem do que o motivo ensina, não a
                       -- da regra mais fácil de escrever. Diagnóstico vence
                       -- ausência de informação: "nunca conferido" descreve o
                       -- sistema, "este saldo daria dois anos de venda"
                       -- descreve o problema — e é o que faz alguém ir olhar.
                       CASE
                         WHEN COALESCE(e.quantidade_milesimo, 0) < 0 THEN 'saldo_negativo'
                         -- Voltou à fila depois de contado porque a contagem
                         -- achou buraco. O operador precisa saber disso: é a
                         -- diferença entre "confere de novo" e "aqui tem algo
                         -- errado, olhe em volta".
                         WHEN {VAZAMENTO} THEN 'divergencia_apurada'
                         -- O saldo não bate com a velocidade de venda. Se sai
                         -- 1/dia e o sistema diz que há 900, são dois anos e
                         -- meio de estoque de um item de mercearia.
                         WHEN {COBERTURA_ABSURDA} THEN 'cobertura_impossivel'
                         WHEN COALESCE(e.confianca, 'desconhecido') = 'desconhecido'
                              THEN 'nunca_conferido'
                         WHEN e.ancorado_em IS NULL THEN 'nunca_conferido'
                         WHEN julianday('now','localtime') - julianday(e.ancorado_em) > 180
                              THEN 'sem_conferir_ha_muito'
                         ELSE 'giro_alto'
                       END,
                       -- Faixa + giro. Saldo negativo é erro PROVADO, não
                       -- suspeita: vai para uma faixa acima de qualquer giro,
                       -- senão o campeão de vendas empurraria para trás um
                       -- número que já se sabe errado. Dentro da faixa, quem
                       -- vende mais vem antes — contar o que não gira não muda
                       -- nada.
                       CAST(
                         CASE
                           WHEN COALESCE(e.quantidade_milesimo, 0) < 0 THEN 1000000000
                           ELSE 0
                         END
                         + COALESCE(giro.total, 0) *
                           CASE
                             WHEN COALESCE(e.confianca, 'desconhecido') = 'desconhecido' THEN 10
                             WHEN COALESCE(e.confianca, '') = 'derivado' THEN 3
                             ELSE 1
                           END
                       AS INTEGER)
                  FROM produtos p
                  LEFT JOIN estoque_saldo e ON e.produto_id = p.id
                  LEFT JOIN (
                        SELECT i.produto_id, SUM(i.total_cent) AS total
                          FROM venda_itens i
                          JOIN vendas v ON v.id = i.venda_id
                         WHERE v.status = 'fechada' AND i.cancelado = 0
                           AND julianday('now','localtime') - julianday(substr(v.data_hora, 1, 10)) <= 30
                         GROUP BY i.produto_id
                  ) giro ON giro.produto_id = p.id
                 WHERE p.ativo = 1 AND p.controla_estoque = 1
                   AND COALESCE(e.confianca, 'desconhecido') <> 'contado'
                   -- Produto que nunca vendeu não entra na fila. Nunca.
                   --
                   -- No cadastro do cliente, 1.431 dos 2.868 produtos não
                   -- venderam uma única vez em cinco meses: metade do catálogo
                   -- é peso morto — cadastro duplicado, item fora de linha,
                   -- coisa que o fornecedor parou de trazer. Eles não se movem,
                   -- ninguém decide nada sobre eles, e contá-los não muda nada.
                   -- Podem ficar no escuro para sempre sem prejuízo. Se um dia
                   -- venderem, entram na fila sozinhos no dia seguinte.
                   --
                   -- É esta linha que transforma "contar a loja" — 2.868
                   -- produtos, que ninguém faz — em 131 produtos, que é o que
                   -- responde por 80% do faturamento. A 15 por dia, nove dias.
                   AND EXISTS (SELECT 1 FROM venda_itens i
                                 JOIN vendas v ON v.id = i.venda_id
                                WHERE i.produto_id = p.id
                                  AND v.status = 'fechada' AND i.cancelado = 0)
                """.replace("{VAZAMENTO}", TEVE_VAZAMENTO.replace(
                                "estoque_saldo.", "e."))
                    .replace("{COBERTURA_ABSURDA}", COBERTURA_ABSURDA))
                .param("diasCobertura", DIAS_DE_COBERTURA_ABSURDA)
                .param("vendaMinima", VENDA_MINIMA_PARA_MEDIR_MILESIMO)
                .update();
    }

    /**
     * Zera os saldos negativos de produtos ativos.
     */
    @Transactional
    public int zerarPassivoNegativo(Long usuarioId) {
        return zera(false, usuarioId);
    }

    /**
     * Zera todo saldo diferente de zero de produtos ativos, negativo ou
     * positivo.
     */
    @Transactional
    public int zerarTodoOEstoque(Long usuarioId) {
        return zera(true, usuarioId);
    }

    /**
     * Each target gets an inventory movement of minus its saldo, bringing it to zero without
     * touching lots. Only active products are included, whether or not they control stock.
     */
    private int zera(boolean inclusivePositivos, Long usuarioId) {
        List<SaldoAZerar> alvos = jdbc.sql("""
                SELECT e.produto_id, e.quantidade_milesimo
                  FROM estoque_saldo e
                  JOIN produtos p ON p.id = e.produto_id
                 WHERE p.ativo = 1 AND e.quantidade_milesimo <> 0
                   AND (:tudo = 1 OR e.quantidade_milesimo < 0)
                """)
                .param("tudo", inclusivePositivos ? 1 : 0)
                .query((rs, n) -> new SaldoAZerar(rs.getLong(1), rs.getLong(2))).list();

        for (SaldoAZerar alvo : alvos) {
            estoque.registrarSemMexerEmLote(new EstoqueServico.Movimento(
                    alvo.produtoId(), EstoqueServico.Tipo.INVENTARIO,
                    -alvo.quantidade(), 0L,
                    "manual", null, null, null, alvo.quantidade() < 0
                    ? "saldo negativo herdado do sistema antigo (%s) zerado em lote — ".formatted(
                            Valores.quantidadeEscrita(alvo.quantidade())) + "nenhuma prateleira tem menos que nada"
                    : "saldo herdado do sistema antigo (%s) zerado em lote — ".formatted(
                            Valores.quantidadeEscrita(alvo.quantidade())) + "nunca foi conferido por ninguém",
                    usuarioId));
        }
        // Saldo zerado que ninguém ancorou volta a desconhecido.
        jdbc.sql("""
                UPDATE estoque_saldo
                   SET confianca = 'desconhecido',
                       ancorado_em = NULL,
                       ancorado_por = NULL,
                       atualizado_em = datetime('now','localtime')
                 WHERE quantidade_milesimo = 0 AND ancorado_por IS NULL
                """).update();
        montaFilaDeContagem();
        // The number of products targeted, not the number of rows reset to desconhecido.
        return alvos.size();
    }

    /** As pendências abertas da fila, por prioridade. */
    public List<ProdutoParaContar> filaDoDia(int limite) {
        return jdbc.sql("""
                SELECT p.id, p.descricao, p.unidade_venda,
                       COALESCE(e.quantidade_milesimo, 0),
                       COALESCE(e.confianca, 'desconhecido'),
                       e.ancorado_em, c.motivo, c.prioridade,
                       COALESCE(giro.total, 0)
                  FROM contagem_pendencias c
                  JOIN produtos p          ON p.id = c.produto_id
                  LEFT JOIN estoque_saldo e ON e.produto_id = p.id
                  LEFT JOIN (
                        SELECT i.produto_id, SUM(i.total_cent) AS total
                          FROM venda_itens i
                          JOIN vendas v ON v.id = i.venda_id
                         WHERE v.status = 'fechada' AND i.cancelado = 0
                           AND julianday('now','localtime') - julianday(substr(v.data_hora, 1, 10)) <= 30
                         GROUP BY i.produto_id
                  ) giro ON giro.produto_id = p.id
                 WHERE c.resolvido_em IS NULL
                 ORDER BY c.prioridade DESC, p.descricao
                 LIMIT :limite
                """)
                .param("limite", limite)
                .query((rs, n) -> {
                    // The saldo is in thousandths. Zero or negative means the item only needs
                    // confirming as empty.
                    long saldo = rs.getLong(4);
                    return new ProdutoParaContar(rs.getLong(1), rs.getString(2),
                            rs.getString(3), Valores.unidades(saldo),
                            rs.getString(5), rs.getString(6),
                            Valores.reais(rs.getLong(9)),
                            rs.getString(7), rs.getLong(8),
                            // Zero ou negativo: confirmar a prateleira vazia basta.
                            saldo <= 0);
                })
                .list();
    }

    public Panorama panorama() {
        // Value in cents is milesimo × cost cents / 1000, with integer division per row. Example:
        // 2500 × 399 / 1000 = 997. Only positive saldos add value. On an empty table the SUMs come
        // back NULL and getInt/getLong read them as 0.
        TotaisDoPanorama c = jdbc.sql("""
                SELECT COUNT(*),
                       SUM(CASE WHEN e.confianca = 'contado' THEN 1 ELSE 0 END),
                       SUM(CASE WHEN e.confianca = 'derivado' THEN 1 ELSE 0 END),
                       SUM(CASE WHEN e.confianca = 'desconhecido' THEN 1 ELSE 0 END),
                       SUM(CASE WHEN e.quantidade_milesimo < 0 THEN 1 ELSE 0 END),
                       COALESCE(SUM(CASE WHEN e.confianca IN ('contado','derivado')
                            AND e.quantidade_milesimo > 0
                            THEN e.quantidade_milesimo * p.preco_custo_cent / 1000 ELSE 0 END), 0),
                       COALESCE(SUM(CASE WHEN e.confianca = 'desconhecido'
                            AND e.quantidade_milesimo > 0
                            THEN e.quantidade_milesimo * p.preco_custo_cent / 1000 ELSE 0 END), 0)
                  FROM estoque_saldo e
                  JOIN produtos p ON p.id = e.produto_id
                 WHERE p.ativo = 1
                """)
                .query((rs, n) -> new TotaisDoPanorama(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4),
                        rs.getInt(5), rs.getLong(6), rs.getLong(7)))
                .single();
        Meta meta = meta();
        // Zero when nothing active ever sold. Example: 45 of 131 gives 34.35, which rounds to 34.
        int percentual = meta.giram() == 0 ? 0
                : (int) Math.round(100.0 * meta.giramConfiaveis() / meta.giram());
        return new Panorama(c.total(), c.contados(), c.derivados(), c.desconhecidos(), c.negativos(),
                Valores.reais(c.valorControlado()), Valores.reais(c.valorSolto()), percentual,
                meta.total(), meta.resolvidos());
    }

    /** A META da contagem: os produtos que giram, medidos pelo faturamento. */
    private record Meta(int total, int resolvidos, int giram, int giramConfiaveis) {}

    /**
     * Sales here cover all time, not the 30 days used by the queue. The running sum is ordered by
     * total and then produto_id, so ties give a stable curve. Example: totals 50, 30 and 20 (soma
     * 100) have prior sums 0, 50 and 80; only the first two are below 80, so the curve has two
     * products. The curve is built over every product that sold, and the active filter is applied
     * to the result afterwards.
     */
    private Meta meta() {
        // A meta não é o catálogo: são os produtos que giram.
        return jdbc.sql("""
                WITH giro AS (
                    SELECT i.produto_id, SUM(i.total_cent) AS total
                      FROM venda_itens i
                      JOIN vendas v ON v.id = i.venda_id
                     WHERE v.status = 'fechada' AND i.cancelado = 0
                     GROUP BY i.produto_id
                ),
                acumulado AS (
                    SELECT g.produto_id, g.total,
                           SUM(g.total) OVER (ORDER BY g.total DESC, g.produto_id)
                               AS ate_aqui,
                           (SELECT SUM(total) FROM giro) AS soma
                      FROM giro g
                ),
                curva_a AS (
                    -- `ate_aqui - total` é a soma ANTES desta linha: assim o
                    -- produto que cruza a marca dos 80% entra, em vez de ficar
                    -- de fora por um centavo.
                    SELECT produto_id FROM acumulado
                     WHERE soma > 0 AND (ate_aqui - total) < soma * 0.8
                )
                SELECT
                  (SELECT COUNT(*) FROM curva_a a
                     JOIN produtos p ON p.id = a.produto_id AND p.ativo = 1),
                  (SELECT COUNT(*) FROM curva_a a
                     JOIN produtos p ON p.id = a.produto_id AND p.ativo = 1
                     LEFT JOIN estoque_saldo e ON e.produto_id = a.produto_id
                    WHERE COALESCE(e.confianca, 'desconhecido') IN ('contado','derivado')),
                  -- A loja que gira: todo produto ativo que já vendeu alguma
                  -- vez. É o denominador honesto do "quanto está sob controle".
                  (SELECT COUNT(*) FROM giro g
                     JOIN produtos p ON p.id = g.produto_id AND p.ativo = 1),
                  (SELECT COUNT(*) FROM giro g
                     JOIN produtos p ON p.id = g.produto_id AND p.ativo = 1
                     LEFT JOIN estoque_saldo e ON e.produto_id = g.produto_id
                    WHERE COALESCE(e.confianca, 'desconhecido') IN ('contado','derivado'))
                """)
                .query((rs, n) -> new Meta(rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4)))
                .single();
    }

    /**
     * Um saldo que zerou vendendo passa a {@code derivado}, ancorado
     * agora — a não ser que fosse {@code desconhecido}.
     */
    @Transactional
    public void aoChegarAZero(long produtoId) {
        // Only an exact zero qualifies. Setting ancorado_em to now restarts the aging clock, and a
        // contado row drops to derivado here.
        jdbc.sql("""
                UPDATE estoque_saldo
                   SET confianca = 'derivado',
                       ancorado_em = datetime('now','localtime'),
                       ancorado_por = 'zerou vendendo'
                 WHERE produto_id = :p
                   AND quantidade_milesimo = 0
                   AND confianca <> 'desconhecido'
                """)
                .param("p", produtoId).update();
    }

}
