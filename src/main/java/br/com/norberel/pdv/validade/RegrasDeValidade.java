/*
 * Decides how far ahead of its expiry date a batch needs attention, and records which layer each
 * number came from. Every value is resolved in the same order: the product's saved rule, then its
 * category's, then the store default held in configuration. The same order is shared as SQL
 * fragments, so that queries elsewhere compute the same values as doProduto. classificar turns
 * days-to-expiry into one of five situations, and the write methods check range and consistency
 * before they upsert a layer and pass the changed row to the Anotador.
 */
package br.com.norberel.pdv.validade;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Anotador;

import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Quantos dias de antecedência um lote pede para se atender a tempo — e de quem veio esse número.
 *
 * <p>A régua é uma só: vencido, hoje, urgente, atenção ou em dia, conforme os dias até a validade.
 *
 * <p>Os prazos têm três andares, e o valor de cada um é o primeiro que tiver resposta: o prazo do
 * próprio produto, o da categoria, e o padrão da loja — que mora em {@code configuracao}.
 */
@Service
public class RegrasDeValidade {

    // Prazos padrão da loja quando a configuração não diz outros.
    static final int PADRAO_ATENCAO = 15;
    /**
     * Urgente must stay at or below atencao, or the ATENCAO band in classificar can never be
     * reached. 3 and 15 already satisfy this.
     */
    static final int PADRAO_URGENTE = 3;
    /** O maior prazo aceito, em dias. */
    static final int MAIOR_PRAZO = 730;

    /**
     * Trechos de SQL compartilhados que resolvem a regra produto → categoria → loja.
     */
    public static final String JUNCAO = """
             LEFT JOIN validade_produtos vp ON vp.produto_id = p.id
             LEFT JOIN validade_categorias vc ON vc.categoria_id = p.categoria_id
            """;
    /**
     * The SQL counterpart of doProduto, field by field. The :padraoAtencao and :padraoUrgente
     * parameters must be bound to padraoDaLoja() by whoever uses these fragments, and JUNCAO must
     * be in the query so the aliases vp and vc exist.
     */
    public static final String DIAS_ATENCAO =
            "COALESCE(vp.dias_atencao, vc.dias_atencao, :padraoAtencao)";
    public static final String DIAS_URGENTE =
            "COALESCE(vp.dias_urgente, vc.dias_urgente, :padraoUrgente)";
    /**
     * The default is 0 here because padraoDaLoja always reports controla as false. Keep the two in
     * step.
     */
    public static final String CONTROLA = "COALESCE(vp.controla, vc.controla, 0)";

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final Anotador anotador;

    /** As cinco situações, da mais grave à mais branda. */
    public enum Situacao {
        /**
         * The noJson strings are what PainelDeValidade stores and compares in its filters, so
         * renaming one changes the results of those filters.
         */
        VENCIDO("vencido"), HOJE("hoje"), URGENTE("urgente"), ATENCAO("atencao"), EM_DIA("em_dia");

        private final String noJson;

        Situacao(String noJson) { this.noJson = noJson; }

        public String noJson() { return noJson; }
    }

    /** De onde saiu cada número da regra. */
    public enum Fonte { PRODUTO, CATEGORIA, LOJA }

    /**
     * Each fonte field says which layer supplied its value. The three are independent, so one
     * Regra can mix PRODUTO, CATEGORIA and LOJA.
     */
    public record Regra(boolean controla, int diasAtencao, int diasUrgente,
                        Fonte fonteControla, Fonte fonteAtencao, Fonte fonteUrgente) {}

    /** Uma camada como está gravada: vazio = herdada. */
    public record RegraGravada(Boolean controla, Integer diasAtencao, Integer diasUrgente) {
        /**
         * Stands for "no row saved": every field is null, so each value falls through to the next
         * layer.
         */
        static final RegraGravada VAZIA = new RegraGravada(null, null, null);
    }

    public record RegraDaCategoria(long categoriaId, String nome, Boolean controla,
                                   Integer diasAtencao, Integer diasUrgente) {}

    /**
     * Both the configuration service and the Anotador are built here on the same JdbcClient, so
     * they run on the same database as the queries in this class.
     */
    public RegrasDeValidade(JdbcClient jdbc) {
        this.jdbc = jdbc;
        this.configuracoes = new ConfiguracaoServico(jdbc);
        this.anotador = new Anotador(jdbc, configuracoes);
    }

    /** A régua: a situação de um lote a {@code dias} da validade. */
    public static Situacao classificar(long dias, int diasAtencao, int diasUrgente) {
        // The checks run in order, so a day that falls in both bands is reported as URGENTE. With
        // atencao 15 and urgente 3: -1 is VENCIDO, 0 is HOJE, 2 is URGENTE, 10 is ATENCAO, 20 is
        // EM_DIA.
        if (dias < 0) return Situacao.VENCIDO;
        if (dias == 0) return Situacao.HOJE;
        if (dias <= diasUrgente) return Situacao.URGENTE;
        if (dias <= diasAtencao) return Situacao.ATENCAO;
        return Situacao.EM_DIA;
    }

    /** O padrão da loja, lido da configuração. */
    public Regra padraoDaLoja() {
        // Controla is fixed at false for the store layer. Only a product or category row can turn
        // it on.
        return new Regra(false,
                (int) configuracoes.inteiro("validade.dias_atencao", PADRAO_ATENCAO),
                (int) configuracoes.inteiro("validade.dias_urgente", PADRAO_URGENTE),
                Fonte.LOJA, Fonte.LOJA, Fonte.LOJA);
    }

    /** Produto, depois categoria, depois padrão da loja. */
    public Regra doProduto(long produtoId) {
        var padrao = padraoDaLoja();
        var doProduto = gravadaDoProduto(produtoId);
        var daCategoria = categoriaDo(produtoId)
                .map(this::gravadaDaCategoria).orElse(RegraGravada.VAZIA);

        // Each field is resolved on its own. If the product saves only atencao 30 and the category
        // only urgente 5, the result is 30 from PRODUTO, 5 from CATEGORIA, and controla false from
        // LOJA.
        boolean controla = doProduto.controla() != null ? doProduto.controla()
                : daCategoria.controla() != null ? daCategoria.controla() : padrao.controla();
        int atencao = doProduto.diasAtencao() != null ? doProduto.diasAtencao()
                : daCategoria.diasAtencao() != null ? daCategoria.diasAtencao() : padrao.diasAtencao();
        int urgente = doProduto.diasUrgente() != null ? doProduto.diasUrgente()
                : daCategoria.diasUrgente() != null ? daCategoria.diasUrgente() : padrao.diasUrgente();
        return new Regra(controla, atencao, urgente,
                fonte(doProduto.controla(), daCategoria.controla()),
                fonte(doProduto.diasAtencao(), daCategoria.diasAtencao()),
                fonte(doProduto.diasUrgente(), daCategoria.diasUrgente()));
    }

    private static Fonte fonte(Object doProduto, Object daCategoria) {
        // A non-null value means that layer answered. The store is the fallback even when its
        // configuration key is missing.
        return doProduto != null ? Fonte.PRODUTO : daCategoria != null ? Fonte.CATEGORIA : Fonte.LOJA;
    }

    public RegraGravada gravadaDoProduto(long produtoId) {
        return gravada("validade_produtos", "produto_id", produtoId);
    }

    private RegraGravada gravadaDaCategoria(long categoriaId) {
        return gravada("validade_categorias", "categoria_id", categoriaId);
    }

    /**
     * The table and key names are joined into the SQL text. The callers here pass only fixed
     * literals. A missing row becomes VAZIA, and a stored 1 reads as true while any other non-null
     * number reads as false.
     */
    private RegraGravada gravada(String tabela, String chave, long id) {
        return jdbc.sql("SELECT controla, dias_atencao, dias_urgente FROM " + tabela
                        + " WHERE " + chave + " = :id")
                .param("id", id)
                .query((rs, n) -> new RegraGravada(
                        rs.getObject(1) == null ? null : rs.getInt(1) == 1,
                        rs.getObject(2) == null ? null : rs.getInt(2),
                        rs.getObject(3) == null ? null : rs.getInt(3)))
                .optional().orElse(RegraGravada.VAZIA);
    }

    /**
     * Empty both when the product does not exist and when it has no category. In either case the
     * category layer is VAZIA.
     */
    private Optional<Long> categoriaDo(long produtoId) {
        return jdbc.sql("SELECT categoria_id FROM produtos WHERE id = :p AND categoria_id IS NOT NULL")
                .param("p", produtoId).query(Long.class).optional();
    }

    /** As categorias ativas, com a regra gravada de cada uma, se houver. */
    public List<RegraDaCategoria> dasCategorias() {
        // The LEFT JOIN keeps categories that have no saved rule, with all three fields null.
        return jdbc.sql("""
                        SELECT c.id, c.nome, v.controla, v.dias_atencao, v.dias_urgente
                          FROM categorias c
                          LEFT JOIN validade_categorias v ON v.categoria_id = c.id
                         WHERE c.ativo = 1
                         ORDER BY c.nome
                        """)
                .query((rs, n) -> new RegraDaCategoria(rs.getLong(1), rs.getString(2),
                        rs.getObject(3) == null ? null : rs.getInt(3) == 1,
                        rs.getObject(4) == null ? null : rs.getInt(4),
                        rs.getObject(5) == null ? null : rs.getInt(5)))
                .list();
    }

    /** Grava o padrão da loja; só vale no computador da loja. */
    @Transactional
    public void gravarPadrao(int diasAtencao, int diasUrgente) {
        // The origin check runs before any validation, so an online session is refused even when
        // its values are valid. Example: 10 and 12 pass the range check but fail the consistency
        // check, so nothing is written.
        SoNaLoja.exigir(configuracoes, "O padrão de prazos da loja");
        confereFaixa(diasAtencao);
        confereFaixa(diasUrgente);
        confereCoerencia(diasAtencao, diasUrgente);
        configuracoes.grava("validade.dias_atencao", String.valueOf(diasAtencao));
        configuracoes.grava("validade.dias_urgente", String.valueOf(diasUrgente));
    }

    @Transactional
    public void gravarDaCategoria(long categoriaId, RegraGravada regra) {
        confereFaixa(regra.diasAtencao());
        confereFaixa(regra.diasUrgente());
        // When only controla is sent, there are no day values to compare. When one side is empty,
        // the store default stands in. For example, urgente 20 with the store's atencao 15 is
        // rejected.
        if (regra.diasAtencao() != null || regra.diasUrgente() != null) {
            // Os campos vazios herdam do padrão da loja.
            var padrao = padraoDaLoja();
            confereCoerencia(regra.diasAtencao() != null ? regra.diasAtencao() : padrao.diasAtencao(),
                    regra.diasUrgente() != null ? regra.diasUrgente() : padrao.diasUrgente());
        }
        gravar("validade_categorias", "categoria_id", categoriaId, regra);
    }

    @Transactional
    public void gravarDoProduto(long produtoId, RegraGravada regra) {
        confereFaixa(regra.diasAtencao());
        confereFaixa(regra.diasUrgente());
        if (regra.diasAtencao() != null || regra.diasUrgente() != null) {
            // Os campos vazios herdam da categoria ou, sem ela, do padrão da loja.
            var daCategoria = categoriaDo(produtoId)
                    .map(this::gravadaDaCategoria).orElse(RegraGravada.VAZIA);
            var padrao = padraoDaLoja();
            // A product inherits from its saved category layer first, then from the store. This
            // check covers only the combination the product itself would produce.
            int atencao = daCategoria.diasAtencao() != null ? daCategoria.diasAtencao() : padrao.diasAtencao();
            int urgente = daCategoria.diasUrgente() != null ? daCategoria.diasUrgente() : padrao.diasUrgente();
            confereCoerencia(regra.diasAtencao() != null ? regra.diasAtencao() : atencao,
                    regra.diasUrgente() != null ? regra.diasUrgente() : urgente);
        }
        gravar("validade_produtos", "produto_id", produtoId, regra);
    }

    private void gravar(String tabela, String chave, long id, RegraGravada regra) {
        // An upsert keyed by the id column, which relies on a unique constraint on that column. A
        // null parameter stores NULL, which later reads as "inherited", so sending null clears an
        // override.
        jdbc.sql("""
                        INSERT INTO %s (%s, controla, dias_atencao, dias_urgente, atualizado_em)
                        VALUES (:id, :c, :a, :u, datetime('now','localtime'))
                        ON CONFLICT(%s) DO UPDATE SET controla = :c, dias_atencao = :a,
                               dias_urgente = :u, atualizado_em = datetime('now','localtime')
                        """.formatted(tabela, chave, chave))
                .param("id", id)
                .param("c", regra.controla() == null ? null : (regra.controla() ? 1 : 0))
                .param("a", regra.diasAtencao())
                .param("u", regra.diasUrgente())
                .update();
        // Runs after the write, inside the same transaction as the calling method, so the row
        // passed on already holds the new values.
        anotador.anotarLinha(tabela, chave, id);
    }

    private static void confereFaixa(Integer dias) {
        // Null means inherited and is accepted. The range is inclusive, so 0 and 730 are valid and
        // 731 is rejected.
        if (dias != null && (dias < 0 || dias > MAIOR_PRAZO)) {
            throw new IllegalArgumentException(
                    "O prazo tem de ficar entre 0 e " + MAIOR_PRAZO + " dias — veio " + dias + ".");
        }
    }

    private static void confereCoerencia(int atencao, int urgente) {
        // Equal values are accepted. With both at 5, the URGENTE check comes first, so ATENCAO is
        // skipped.
        if (urgente > atencao) {
            throw new IllegalArgumentException(
                    "O prazo urgente (%d dias) não pode ser maior que o de atenção (%d dias): "
                            .formatted(urgente, atencao)
                    + "o lote ficaria urgente antes de entrar na lista.");
        }
    }
}
