package br.com.norberel.pdv.precificacao;

import br.com.norberel.pdv.sincronia.Anotador;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Reajustes de preço em lote, com prévia, volta atrás e salvaguarda. */
@Service
public class Precificacoes {

    private static final Logger log = LoggerFactory.getLogger(Precificacoes.class);

    /** Reajuste acima deste percentual (de qualquer sinal) é bloqueado. */
    private static final int MAIOR_PERCENTUAL_BP = 20_000;

    private final JdbcClient jdbc;
    private final Anotador anotador;

    /**
     * Seleção de produtos. Todos os campos são combinados com AND; {@code null} em
     * cada um significa "não filtra por isso".
     */
    public record Filtro(Long categoriaId, Long fornecedorId, List<Long> produtoIds) {}

    /** O que reajustar e como. */
    public record Pedido(String regra, int parametroBp, Filtro filtro, Long usuarioId) {}

    /** Um produto antes e depois. */
    public record ItemAplicado(long produtoId, String descricao,
                               long precoAntesCent, long precoDepoisCent, long custoCent) {}

    /** Prévia: o que aconteceria, sem ter gravado nada. */
    public record Previa(String descricao, List<ItemAplicado> itens, int semCusto) {}

    /** O que foi gravado. */
    public record Resultado(long precificacaoId, int quantos, String descricao) {}

    public Precificacoes(JdbcClient jdbc, Anotador anotador) {
        this.jdbc = jdbc;
        this.anotador = anotador;
    }

    /** Prévia sem gravar nada. */
    public Previa simular(Pedido pedido) {
        // The same validation as aplicar runs here, so a preview fails exactly where applying
        // would, but writes nothing.
        var c = calcular(pedido);
        return new Previa(descrever(pedido, c.itens().size()), c.itens(), c.semCusto());
    }

    /**
     * Aplica o reajuste e devolve o id da precificação gravada e quantos produtos
     * mudaram de preço.
     */
    @Transactional
    public Resultado aplicar(Pedido pedido) {
        // The calculation is redone from current prices at apply time, so the result can differ
        // from an earlier preview.
        var itens = calcular(pedido).itens();
        String descricao = descrever(pedido, itens.size());

        var chave = new GeneratedKeyHolder();
        jdbc.sql("""
                INSERT INTO precificacoes (usuario_id, descricao, regra, parametro_bp, quantos)
                VALUES (:u, :d, :r, :p, :q)
                """)
            .param("u", pedido.usuarioId())
            .param("d", descricao)
            .param("r", regraValida(pedido.regra()))
            .param("p", pedido.parametroBp())
            .param("q", itens.size())
            .update(chave);
        // The generated header id links every item row written below.
        long id = chave.getKey().longValue();

        for (var i : itens) {
            jdbc.sql("""
                    INSERT INTO precificacao_itens (precificacao_id, produto_id,
                                                    preco_antes_cent, preco_depois_cent)
                    VALUES (:pr, :p, :antes, :depois)
                    """)
                .param("pr", id)
                .param("p", i.produtoId())
                .param("antes", i.precoAntesCent())
                .param("depois", i.precoDepoisCent())
                .update();

            jdbc.sql("UPDATE produtos SET preco_venda_cent = :novo, atualizado_em = datetime('now','localtime') WHERE id = :id")
                .param("novo", i.precoDepoisCent())
                .param("id", i.produtoId())
                .update();
            anotador.anotarLinha("produtos", "id", i.produtoId());
        }

        log.info("Precificação {}: {} ({} produtos)", id, descricao, itens.size());
        return new Resultado(id, itens.size(), descricao);
    }

    /**
     * Troca o preço de UM produto e, se mudou de verdade, registra a troca como uma
     * precificação de um único item.
     *
     * <p>Não abre transação própria: roda na transação de quem chama.
     *
     * @param origem de onde veio a troca ("Compra #42", "Ajuste manual") — entra na
     *               descrição do reajuste
     * @return vazio se o preço já era esse (nada a anotar); senão, o preço que era e o que ficou
     */
    public Optional<long[]> reajustarUm(long produtoId, long precoNovoCent,
                                        String origem, Long usuarioId) {
        // Zero and negative prices are rejected before anything is read or written.
        if (precoNovoCent <= 0) {
            throw new IllegalArgumentException("O preço de venda tem de ser maior que zero.");
        }
        // singleRow throws if no product has this id.
        var produto = jdbc.sql("SELECT descricao, preco_venda_cent FROM produtos WHERE id = :id")
            .param("id", produtoId).query().singleRow();
        long antes = ((Number) produto.get("preco_venda_cent")).longValue();
        String descricao = origem + " · " + produto.get("descricao");
        // Returning here when the price is unchanged means no repricing header or item is written.
        if (antes == precoNovoCent) return Optional.empty();

        var chave = new GeneratedKeyHolder();
        // A single-item change is recorded as a fixed-price repricing with no parameter.
        jdbc.sql("""
                INSERT INTO precificacoes (usuario_id, descricao, regra, parametro_bp, quantos)
                VALUES (:u, :d, 'valor_fixo', NULL, 1)
                """)
            .param("u", usuarioId).param("d", descricao).update(chave);
        jdbc.sql("""
                INSERT INTO precificacao_itens (precificacao_id, produto_id,
                                                preco_antes_cent, preco_depois_cent)
                VALUES (:pr, :p, :antes, :depois)
                """)
            .param("pr", chave.getKey().longValue()).param("p", produtoId)
            .param("antes", antes).param("depois", precoNovoCent).update();
        jdbc.sql("UPDATE produtos SET preco_venda_cent = :novo, atualizado_em = datetime('now','localtime') WHERE id = :id")
            .param("novo", precoNovoCent).param("id", produtoId).update();
        anotador.anotarLinha("produtos", "id", produtoId);
        log.info("Preço de {}: {} → {} ({})", produtoId, antes, precoNovoCent, descricao);
        return Optional.of(new long[] {antes, precoNovoCent});
    }

    /**
     * Volta ao preço anterior todos os produtos que esta precificação trocou e a
     * marca como desfeita.
     */
    @Transactional
    public void desfazer(long precificacaoId, Long usuarioId) {
        // The "already undone" check runs before the existence check. A missing id passes the
        // first check and fails the second.
        if (jdbc.sql("SELECT COUNT(*) FROM precificacoes WHERE id = :id AND desfeita_em IS NOT NULL")
                .param("id", precificacaoId).query(Integer.class).single() > 0) {
            throw new IllegalArgumentException("Esta precificação já foi desfeita.");
        }
        if (jdbc.sql("SELECT COUNT(*) FROM precificacoes WHERE id = :id")
                .param("id", precificacaoId).query(Integer.class).single() == 0) {
            throw new IllegalArgumentException("Precificação " + precificacaoId + " não existe.");
        }

        // Each product gets back the preco_antes_cent stored for this repricing. Any later price
        // change to those products is overwritten as well.
        int voltaram = jdbc.sql("""
                UPDATE produtos SET preco_venda_cent = (
                    SELECT i.preco_antes_cent FROM precificacao_itens i
                     WHERE i.produto_id = produtos.id AND i.precificacao_id = :pr
                ), atualizado_em = datetime('now','localtime')
                 WHERE id IN (SELECT produto_id FROM precificacao_itens
                               WHERE precificacao_id = :pr)
                """)
            .param("pr", precificacaoId).update();
        // Every product listed in the items is noted, whether or not its price differs now.
        jdbc.sql("SELECT produto_id FROM precificacao_itens WHERE precificacao_id = :pr")
            .param("pr", precificacaoId).query(Long.class).list()
            .forEach(id -> anotador.anotarLinha("produtos", "id", id));

        // Marking the repricing as undone after the restore lets the first check above reject a
        // second undo.
        jdbc.sql("""
                UPDATE precificacoes SET desfeita_em = datetime('now','localtime'),
                                         desfeita_por = :u
                 WHERE id = :id
                """)
            .param("u", usuarioId).param("id", precificacaoId).update();
        log.info("Precificação {} desfeita: {} produto(s) voltaram ao preço anterior",
                 precificacaoId, voltaram);
    }

    /** Os produtos de uma precificação, para auditar o que ela fez. */
    public List<ItemAplicado> itensDe(long precificacaoId) {
        // The inner join drops items whose product row no longer exists. The cost shown is the
        // product's current cost, not its cost at the time of the change.
        return jdbc.sql("""
                SELECT i.produto_id, p.descricao, i.preco_antes_cent, i.preco_depois_cent,
                       p.preco_custo_cent
                  FROM precificacao_itens i
                  JOIN produtos p ON p.id = i.produto_id
                 WHERE i.precificacao_id = :pr ORDER BY p.descricao
                """)
            .param("pr", precificacaoId)
            .query((rs, n) -> new ItemAplicado(
                    rs.getLong("produto_id"), rs.getString("descricao"),
                    rs.getLong("preco_antes_cent"), rs.getLong("preco_depois_cent"),
                    rs.getLong("preco_custo_cent")))
            .list();
    }

    /** O cálculo de fato, separado para a prévia e a aplicação usarem a mesma conta. */
    private Calculo calcular(Pedido pedido) {
        String regra = regraValida(pedido.regra());

        // 20000 bp is 200%. "valor_fixo" carries a price in cents, not a percentage, so the limit
        // does not apply to it.
        if (!"valor_fixo".equals(regra) && Math.abs(pedido.parametroBp()) > MAIOR_PERCENTUAL_BP) {
            throw new IllegalArgumentException("Percentual fora do razoável ("
                    + pedido.parametroBp() / 100.0 + "%). Confira antes de aplicar.");
        }

        List<Alvo> alvos = buscarAlvos(pedido.filtro());
        if (alvos.isEmpty()) {
            throw new IllegalArgumentException("O filtro não pegou nenhum produto."
                    + " Confira a categoria, o fornecedor ou a lista escolhida.");
        }

        var itens = new ArrayList<ItemAplicado>();
        var abaixoDoCusto = new ArrayList<String>();
        int semCusto = 0;

        for (var a : alvos) {
            // "Aumentar o lucro em X%" sem custo cadastrado não tem base: o produto é pulado e contado.
            if ("margem".equals(regra) && a.custoCent() <= 0) {
                semCusto++;
                continue;
            }

            long novo = switch (regra) {
                // Basis points: 10000 = 100%. Example: cost 800 with 2500 gives 800 × 1.25 = 1000.
                case "margem" -> Math.round(a.custoCent() * (1 + pedido.parametroBp() / 10_000.0));
                case "percentual" -> Math.round(a.precoCent() * (1 + pedido.parametroBp() / 10_000.0));
                // For "valor_fixo", parametroBp holds the new price in cents, not basis points.
                case "valor_fixo" -> pedido.parametroBp();
                case "arredondar" -> arredondarParaNove(a.precoCent());
                default -> a.precoCent();
            };
            // Negative results are clamped to zero. Example: "percentual" with -15000 on a price
            // of 1000 gives 1000 × (1 − 1.5) = −500, which becomes 0.
            novo = Math.max(0, novo);

            // Qualquer produto abaixo do custo barra o lote inteiro: nada é gravado, e a
            // mensagem aponta o primeiro e a contagem.
            if (a.custoCent() > 0 && novo < a.custoCent()) {
                abaixoDoCusto.add(a.descricao());
            }

            // Products whose price would not change are left out, so "quantos" counts only real
            // changes.
            if (novo != a.precoCent()) {
                itens.add(new ItemAplicado(a.id(), a.descricao(), a.precoCent(), novo, a.custoCent()));
            }
        }

        // This runs after the loop, so the message counts every product below cost. Products come
        // sorted by description, so the one named is the first alphabetically.
        if (!abaixoDoCusto.isEmpty()) {
            throw new IllegalArgumentException(
                    "Este reajuste deixaria %d produto(s) abaixo do custo, entre eles \"%s\". "
                            .formatted(abaixoDoCusto.size(), abaixoDoCusto.get(0))
                    + "Nada foi alterado.");
        }
        // An empty result is an error, so aplicar never records a repricing with no items.
        if (itens.isEmpty()) {
            throw new IllegalArgumentException(semCusto > 0
                    ? "Nenhum produto mudaria de preço: os " + semCusto
                        + " que o filtro pegou estão sem custo cadastrado, e acréscimo sobre o"
                        + " custo precisa do custo."
                    : "Nenhum produto mudaria de preço com esta regra.");
        }

        return new Calculo(itens, semCusto);
    }

    /** 12,34→11,99 | 20,00→19,99 | 10,50→9,99. */
    static long arredondarParaNove(long precoCent) {
        // Prices under 100 cents have no whole real to drop to, so they are kept.
        if (precoCent < 100) return precoCent; // menos de um real fica como está
        long reais = precoCent / 100;
        long centavos = precoCent % 100;
        // Only a price already ending in 99 is kept. Every other price goes down, never up.
        if (centavos >= 99) return precoCent; // já termina em ,99: não regride
        // Examples: 1234 becomes 1199, 2000 becomes 1999, 1050 becomes 999, 100 becomes 99.
        return reais * 100 - 1;
    }

    private List<Alvo> buscarAlvos(Filtro filtro) {
        // Os valores concatenados são todos Long, não texto do usuário.
        var sql = new StringBuilder(
                "SELECT id, descricao, preco_venda_cent, preco_custo_cent"
                        + "\n  FROM produtos WHERE ativo = 1\n");
        // A null filter yields no products, which calcular turns into the "no product" error.
        if (filtro == null) return List.of();
        if (filtro.categoriaId() != null) {
            sql.append(" AND categoria_id = ").append(filtro.categoriaId());
        }
        if (filtro.fornecedorId() != null) {
            sql.append(" AND fornecedor_id = ").append(filtro.fornecedorId());
        }
        // An empty id list counts as no id filter, not as "match nothing".
        if (filtro.produtoIds() != null && !filtro.produtoIds().isEmpty()) {
            sql.append(" AND id IN (")
               .append(filtro.produtoIds().stream().map(String::valueOf)
                       .reduce((a, b) -> a + "," + b).orElse("0"))
               .append(")");
        }
        sql.append(" ORDER BY descricao");
        return jdbc.sql(sql.toString())
            .query((rs, n) -> new Alvo(rs.getLong("id"), rs.getString("descricao"),
                    rs.getLong("preco_venda_cent"), rs.getLong("preco_custo_cent")))
            .list();
    }

    private static String regraValida(String regra) {
        // A null rule is mapped to "" because a switch on a null String throws. It then falls to
        // the default and is rejected.
        return switch (regra == null ? "" : regra) {
            case "margem", "percentual", "valor_fixo", "arredondar" -> regra;
            default -> throw new IllegalArgumentException("Regra de preço desconhecida: " + regra);
        };
    }

    private static String descrever(Pedido p, int quantos) {
        // regraValida allows only four rules, so the default branch here is always "arredondar".
        String oQue = switch (regraValida(p.regra())) {
            case "margem" -> "acréscimo de " + p.parametroBp() / 100.0 + "% sobre o custo";
            // A negative percentage already carries its own minus sign, so "+" is added only for
            // zero or positive values.
            case "percentual" -> (p.parametroBp() >= 0 ? "+" : "") + p.parametroBp() / 100.0 + "% no preço";
            case "valor_fixo" -> "preço fixo";
            default -> "arredondamento";
        };
        return oQue + " · " + quantos + " produto(s)";
    }

    private record Alvo(long id, String descricao, long precoCent, long custoCent) {}

    private record Calculo(List<ItemAplicado> itens, int semCusto) {}
}
