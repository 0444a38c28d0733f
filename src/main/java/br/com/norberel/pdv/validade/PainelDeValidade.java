package br.com.norberel.pdv.validade;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * O que vence no estoque: os lotes em aberto, classificados pela régua de {@link RegrasDeValidade},
 * e os produtos com saldo que ainda não têm data cobrindo tudo.
 *
 * <p>O prazo de cada linha já vem resolvido — produto, depois categoria, depois o padrão da loja.
 */
@Service
public class PainelDeValidade {

    /**
     * O código que aparece na tela: o principal, ou o primeiro que houver, ou o código interno.
     */
    private static final String CODIGO = """
            COALESCE((SELECT c.codigo FROM produto_codigos c
                       WHERE c.produto_id = p.id
                       ORDER BY c.principal DESC, c.id LIMIT 1), p.codigo_interno)
            """;

    /**
     * Reads always go through this client; this class never writes.
     */
    private final JdbcClient jdbc;
    private final RegrasDeValidade regras;
    /**
     * The day used to count days to expiry, read once per call to lotes().
     */
    private final Supplier<LocalDate> hoje;

    /** Uma linha da grade: o lote, o produto e o tamanho do risco já em vista. */
    public record LoteClassificado(long id, long produtoId, String produto, String codigo,
                                   Long categoriaId, String categoria, String lote, String validade,
                                   long quantidadeMilesimo, String unidade, long dias, String situacao,
                                   long valorCent, int diasAtencao, int diasUrgente) {}

    /** Para os cartões do topo: quantos lotes, e quanto custa o que está ali. */
    public record Faixa(int lotes, long valorCent) {}

    public record Painel(Faixa vencidos, Faixa hoje, Faixa urgentes, Faixa atencao,
                         int semValidade, int emAlerta) {}

    /**
     * Uma linha do "Sem data de validade": produto com saldo maior que o que os lotes em aberto cobrem.
     * {@code cobertoMilesimo} é a parte que já tem data (soma dos lotes em aberto); a {@code faltaMilesimo}
     * é a diferença — o que ainda não se sabe quando vence.
     */
    public record Pendente(long produtoId, String produto, String codigo, String categoria,
                           String unidade, long saldoMilesimo, long cobertoMilesimo, long faltaMilesimo) {}

    @Autowired
    public PainelDeValidade(JdbcClient jdbc, RegrasDeValidade regras) {
        // In production the day is the system clock's; the package-level constructor lets a fixed
        // day be supplied.
        this(jdbc, regras, LocalDate::now);
    }

    /** Construtor com o dia de hoje fornecido de fora. */
    PainelDeValidade(JdbcClient jdbc, RegrasDeValidade regras, Supplier<LocalDate> hoje) {
        this.jdbc = jdbc;
        this.regras = regras;
        this.hoje = hoje;
    }

    /**
     * Os lotes em aberto, já classificados. {@code categoriaId} e {@code busca} filtram na consulta;
     * {@code situacao} (um de vencido/hoje/urgente/atencao/em_dia, ou "todos") filtra o resultado.
     * A ordem é a da validade, do que vence primeiro ao que vence por último.
     */
    public List<LoteClassificado> lotes(String situacao, Long categoriaId, String busca) {
        // The store default is read once per call and bound as the last fallback in DIAS_ATENCAO
        // and DIAS_URGENTE.
        var padrao = regras.padraoDaLoja();
        var dia = hoje.get();
        // A null or all-blank search becomes "", which switches off the text filter through the
        // `:termo = ''` branch.
        var termo = busca == null ? "" : busca.trim();
        // Columns are read by position, so their order is fixed: CODIGO is column 4, and the two
        // deadlines are 12 and 13. JUNCAO must come before WHERE because the deadline expressions
        // use its vp and vc aliases. Only open lots with a positive quantity appear. Lots are
        // ordered by validade, then description, then id.
        var todos = jdbc.sql("""
                        SELECT l.id, l.produto_id, p.descricao, %s
                ,
                               p.categoria_id, cat.nome, l.lote, l.validade, l.quantidade_milesimo,
                               p.unidade_venda, p.preco_custo_cent,
                               %s, %s  FROM produto_lotes l
                          JOIN produtos p ON p.id = l.produto_id
                          LEFT JOIN categorias cat ON cat.id = p.categoria_id
                        %s
                         WHERE l.encerrado_em IS NULL AND l.quantidade_milesimo > 0
                           AND (:categoria IS NULL OR p.categoria_id = :categoria)
                           AND (:termo = '' OR p.descricao LIKE :parecido ESCAPE '\\'
                                OR p.codigo_interno = :termo
                                OR EXISTS (SELECT 1 FROM produto_codigos c
                                            WHERE c.produto_id = p.id AND c.codigo = :termo))
                         ORDER BY l.validade, p.descricao, l.id
                        """.formatted(
                        CODIGO,
                        RegrasDeValidade.DIAS_ATENCAO,
                        RegrasDeValidade.DIAS_URGENTE,
                        RegrasDeValidade.JUNCAO))
                .param("padraoAtencao", padrao.diasAtencao())
                .param("padraoUrgente", padrao.diasUrgente())
                .param("categoria", categoriaId)
                .param("termo", termo)
                // escapa os curingas do LIKE para o termo valer ao pé da letra
                .param("parecido", "%" + termo.replace("\\", "\\\\")
                        .replace("%", "\\%").replace("_", "\\_") + "%")
                .query((rs, n) -> {
                    // Quantity is in thousandths of a unit, so 1500 means 1.5.
                    long quantidade = rs.getLong(9);
                    int atencao = rs.getInt(12);
                    int urgente = rs.getInt(13);
                    // Past dates give negative days. A validade one day before today gives -1,
                    // which classifies as vencido.
                    long dias = ChronoUnit.DAYS.between(dia, LocalDate.parse(rs.getString(8)));
                    // A null category_id has to be checked with getObject, since getLong would
                    // turn it into 0. Value rounds half up to the cent: cost 199 × quantity 2500 =
                    // 497500, plus 500, divided by 1000 = 498.
                    return new LoteClassificado(rs.getLong(1), rs.getLong(2), rs.getString(3),
                            rs.getString(4),
                            rs.getObject(5) == null ? null : rs.getLong(5), rs.getString(6),
                            rs.getString(7), rs.getString(8), quantidade, rs.getString(10),
                            dias, RegrasDeValidade.classificar(dias, atencao, urgente).noJson(),
                            (rs.getLong(11) * quantidade + 500) / 1000, atencao, urgente);
                }).list();
        if (situacao == null || situacao.isBlank() || "todos".equals(situacao)) return todos;
        return todos.stream().filter(l -> l.situacao().equals(situacao)).toList();
    }

    /**
     * Runs the full lot query once, plus the separate pendentes query. emAlerta counts vencidos,
     * hoje and urgentes, but leaves atenção out.
     */
    public Painel painel() {
        var todos = lotes(null, null, null);
        var vencidos = faixa(todos, RegrasDeValidade.Situacao.VENCIDO);
        var hojeMesmo = faixa(todos, RegrasDeValidade.Situacao.HOJE);
        var urgentes = faixa(todos, RegrasDeValidade.Situacao.URGENTE);
        return new Painel(vencidos, hojeMesmo, urgentes,
                faixa(todos, RegrasDeValidade.Situacao.ATENCAO),
                pendentes().size(), vencidos.lotes() + hojeMesmo.lotes() + urgentes.lotes());
    }

    /**
     * Lots are matched by the JSON text of the situation, the same string lotes() stored.
     */
    private static Faixa faixa(List<LoteClassificado> todos, RegrasDeValidade.Situacao s) {
        var daFaixa = todos.stream().filter(l -> l.situacao().equals(s.noJson())).toList();
        return new Faixa(daFaixa.size(),
                daFaixa.stream().mapToLong(PainelDeValidade.LoteClassificado::valorCent).sum());
    }

    /**
     * Os produtos ativos, com estoque controlado e prazo ligado, cujo saldo é maior que a soma dos
     * lotes em aberto.
     */
    public List<Pendente> pendentes() {
        // The covered subquery is written twice, in SELECT and in WHERE. Both copies must keep the
        // same conditions as lotes(): open lots with a positive quantity only. CONTROLA defaults
        // to 0, so a product is listed only when its own rule or its category turns control on.
        // Because of the WHERE, faltaMilesimo is always greater than zero.
        return jdbc.sql("""
                        SELECT p.id, p.descricao, %s
                ,
                               cat.nome, p.unidade_venda, e.quantidade_milesimo,
                               COALESCE((SELECT SUM(l.quantidade_milesimo) FROM produto_lotes l
                                          WHERE l.produto_id = p.id AND l.encerrado_em IS NULL
                                            AND l.quantidade_milesimo > 0), 0) AS coberto
                          FROM produtos p
                          JOIN estoque_saldo e ON e.produto_id = p.id
                          LEFT JOIN categorias cat ON cat.id = p.categoria_id
                                %s
                        WHERE p.ativo = 1 AND p.controla_estoque = 1
                          AND e.quantidade_milesimo > 0
                          AND %s = 1
                           AND e.quantidade_milesimo >
                               COALESCE((SELECT SUM(l.quantidade_milesimo) FROM produto_lotes l
                                          WHERE l.produto_id = p.id AND l.encerrado_em IS NULL
                                            AND l.quantidade_milesimo > 0), 0)
                         ORDER BY p.descricao
                        """.formatted(CODIGO, RegrasDeValidade.JUNCAO, RegrasDeValidade.CONTROLA))
                .query((rs, n) -> new Pendente(rs.getLong(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getLong(6), rs.getLong(7),
                        rs.getLong(6) - rs.getLong(7)))
                .list();
    }
}
