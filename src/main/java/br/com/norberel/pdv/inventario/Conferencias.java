package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;
import br.com.norberel.pdv.validade.RegrasDeValidade;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A conferência de cada produto do inventário. Lê os lançamentos VÁLIDOS de um produto e roda
 * `Parcelas` e `Conciliacao` por cima deles; esta classe só cola, persiste e decide os avisos.
 *
 * <p>A ÂNCORA (`ancora_contado_em`) é o `contado_em` do saldo registrado no Aplicar. Uma
 * contagem no caixa igual à âncora não gera o aviso `contagem_mais_nova`.
 */
@Service
public class Conferencias {

    /** A parcela de UM setor: quanto foi contado ali e o instante da contagem. */
    public record PorSetor(String setorUid, long quantidadeMilesimo, String instante) {}

    /** A conferência de um produto, gravada em `inv_conferencias` e emitida pela saída do inventário. */
    public record Conferencia(
            String inventarioUid, long produtoId, long contadoMilesimo,
            List<PorSetor> porSetor, long sistemaMilesimo, long movVendaMilesimo,
            long movOutrosMilesimo, long saldoFinalMilesimo, long diferencaMilesimo,
            long custoUnitarioCent, List<String> avisos, String estado, String motivo,
            String aplicadoEm, String aplicadoPorNome, Long movimentoId,
            String ancoraContadoEm, String calculadoEm) {}

    /**
     * O que `recalcular` produz: a conferência E as parcelas que a fundamentaram. `resultado` é
     * null quando nada foi recalculado: aí a conferência guardada é devolvida SEM ser reescrita.
     */
    public record Calculo(
            Conferencia conferencia, Conciliacao.Resultado resultado,
            List<Parcelas.Parcela> parcelas) {}

    /** Os avisos que impedem aplicar a conferência. */
    public static final Set<String> BLOQUEIOS = Set.of(
            "recontagem_pendente", "contagem_mais_nova", "saldo_negativo",
            "produto_desconhecido", "fora_do_estoque");

    /** A frase de cada aviso de bloqueio. */
    private static final Map<String, String> FRASES = Map.of(
            "recontagem_pendente", "Há recontagem pedida e ainda falta setor para recontar.",
            "contagem_mais_nova", "Este produto foi contado de novo no caixa depois desta contagem. "
                    + "Conte outra vez para aplicar.",
            "saldo_negativo", "Vendeu, depois da contagem, mais do que foi contado. Conte de novo.",
            "produto_desconhecido", "O cadastro deste produto ainda não chegou ao computador da loja.",
            "fora_do_estoque", "Este produto está inativo ou não controla estoque.");

    /** A ordem dos avisos; bloqueios no topo. */
    private static final List<String> ORDEM = List.of(
            "recontagem_pendente", "contagem_mais_nova", "saldo_negativo",
            "produto_desconhecido", "fora_do_estoque", "divergencia_pessoas",
            "movimento_na_janela", "setores_distantes", "validade_faltando");

    /** Minutos entre setores acima dos quais sai o aviso `setores_distantes`, quando não configurado. */
    static final int INTERVALO_PADRAO_MIN = 120;

    /**
     * Anonymous subclasses keep the generic element type so Jackson can rebuild the lists of
     * PorSetor and String.
     */
    private static final TypeReference<List<PorSetor>> POR_SETOR = new TypeReference<>() {};
    private static final TypeReference<List<String>> AVISOS = new TypeReference<>() {};

    private static final String SELECT = """
            SELECT inventario_uid, produto_id, contado_milesimo, por_setor, sistema_milesimo,
                   mov_venda_milesimo, mov_outros_milesimo, saldo_final_milesimo,
                   diferenca_milesimo, custo_unitario_cent, avisos, estado, motivo, aplicado_em,
                   aplicado_por_nome, movimento_id, ancora_contado_em, calculado_em
              FROM inv_conferencias
            """;

    private final JdbcClient jdbc;
    private final SaidaDoInventario saida;
    private final ConfiguracaoServico configuracoes;
    private final Inventarios inventarios;
    private final Lancamentos lancamentos;
    private final Setores setores;
    private final Recontagens recontagens;
    private final RegrasDeValidade regras;

    public Conferencias(JdbcClient jdbc, SaidaDoInventario saida, ConfiguracaoServico configuracoes,
                        Inventarios inventarios, Lancamentos lancamentos, Setores setores,
                        Recontagens recontagens, RegrasDeValidade regras) {
        this.jdbc = jdbc;
        this.saida = saida;
        this.configuracoes = configuracoes;
        this.inventarios = inventarios;
        this.lancamentos = lancamentos;
        this.setores = setores;
        this.recontagens = recontagens;
        this.regras = regras;
    }

    /** Se algum aviso da conferência impede aplicá-la. */
    public static boolean bloqueada(Conferencia conferencia) {
        // A single blocking aviso is enough. Informational avisos such as divergencia_pessoas
        // never block.
        return conferencia.avisos().stream().anyMatch(BLOQUEIOS::contains);
    }

    /** A frase do primeiro bloqueio, na ordem dos avisos. Null quando nada trava. */
    public static String fraseDoBloqueio(Conferencia conferencia) {
        // Every name in BLOQUEIOS needs an entry in FRASES. Otherwise map yields null, and
        // findFirst throws NullPointerException when that aviso comes first.
        return ORDEM.stream()
                .filter(BLOQUEIOS::contains)
                .filter(conferencia.avisos()::contains)
                .map(FRASES::get)
                .findFirst()
                .orElse(null);
    }

    /**
     * Relê os lançamentos válidos e reconcilia a conferência guardada. Nunca apaga uma
     * conferência aplicada. Devolve Optional vazio quando não há conferência a mostrar.
     */
    @Transactional
    public Optional<Conferencia> recalcular(String inventarioUid, long produtoId) {
        return recalcularComDetalhe(inventarioUid, produtoId).map(Calculo::conferencia);
    }

    /**
     * O cálculo inteiro, com as parcelas expostas. Na nuvem o motor não roda: devolve ausente
     * sem tocar nada.
     */
    @Transactional
    public Optional<Calculo> recalcularComDetalhe(String inventarioUid, long produtoId) {
        // Only the store computer computes. In the cloud nothing is read, deleted or emitted.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) return Optional.empty();
        Optional<Conferencia> existente = doProduto(inventarioUid, produtoId);
        boolean aplicada = existente.map(conferencia -> "aplicado".equals(conferencia.estado()))
                .orElse(false);
        boolean aberto = inventarios.porUid(inventarioUid)
                .map(inventario -> "aberto".equals(inventario.status()))
                .orElse(false);

        // Inventário que não está aberto: nada recalcula, nada é sobrescrito. Devolve a
        // conferência como está.
        if (!aberto) return existente.map(conferencia -> new Calculo(conferencia, null, List.of()));

        List<Lancamentos.Lancamento> validos = lancamentos.validosDoProduto(inventarioUid, produtoId);
        if (validos.isEmpty()) {
            // Sem o que conciliar, a conferência é apagada — a menos que já tenha sido aplicada,
            // e aí ela fica como registro do ajuste.
            if (aplicada) return existente.map(conferencia -> new Calculo(conferencia, null, List.of()));
            // Removes only this product's row. An applied conferência returned earlier, so it is
            // never reached here.
            jdbc.sql("DELETE FROM inv_conferencias WHERE inventario_uid = :i AND produto_id = :p")
                    .param("i", inventarioUid).param("p", produtoId).update();
            return Optional.empty();
        }

        List<Parcelas.Parcela> parcelas = Parcelas.calcular(validos);
        List<PorSetor> porSetor = parcelas.stream()
                .map(parcela -> new PorSetor(parcela.setorUid(), parcela.quantidadeMilesimo(),
                        parcela.instante()))
                .toList();

        // Já aplicada e com as mesmas parcelas: devolve a conferência que já tem.
        if (aplicada && existente.get().porSetor().equals(porSetor)) {
            return existente.map(conferencia -> new Calculo(conferencia, null, parcelas));
        }

        // A área de venda de cada setor entra à parte da Parcela, só na conciliação.
        Map<String, Boolean> areaDeVenda = new HashMap<>();
        // A setor missing from the registry counts as not being a sales area.
        for (Setores.Setor setor : setores.todos()) areaDeVenda.put(setor.uid(), setor.areaDeVenda());
        List<Conciliacao.ParcelaNoSetor> noSetor = parcelas.stream()
                .map(parcela -> new Conciliacao.ParcelaNoSetor(
                        parcela, areaDeVenda.getOrDefault(parcela.setorUid(), false)))
                .toList();

        Optional<Map<String, Object>> produto = jdbc
                .sql("SELECT ativo, controla_estoque, preco_custo_cent FROM produtos WHERE id = :p")
                .param("p", produtoId).query().listOfRows().stream().findFirst();
        Optional<Map<String, Object>> saldo = jdbc
                .sql("SELECT quantidade_milesimo, contado_em FROM estoque_saldo WHERE produto_id = :p")
                .param("p", produtoId).query().listOfRows().stream().findFirst();
        // With no stock-balance row the system quantity is 0.
        long saldoAtual = saldo
                .map(linha -> ((Number) linha.get("quantidade_milesimo")).longValue()).orElse(0L);
        String contadoEm = saldo.map(linha -> (String) linha.get("contado_em")).orElse(null);
        String ancora = existente.map(Conferencia::ancoraContadoEm).orElse(null);

        Conciliacao.Resultado r = Conciliacao.calcular(noSetor, saldoAtual, new Kardex(produtoId));

        // Avisos mantidos na ordem de ORDEM.
        Set<String> avisos = new TreeSet<>(Comparator.comparingInt(ORDEM::indexOf));
        if (recontagens.temPendente(inventarioUid, produtoId)) avisos.add("recontagem_pendente");
        // Os instantes são comparados como texto; uma contagem igual à âncora não é mais nova.
        if (contadoEm != null && contadoEm.compareTo(r.tVenda()) > 0 && !contadoEm.equals(ancora)) {
            avisos.add("contagem_mais_nova");
        }
        if (r.saldoFinal() < 0) avisos.add("saldo_negativo");
        if (produto.isEmpty()) {
            avisos.add("produto_desconhecido");
        } else if (numero(produto.get(), "ativo") == 0 || numero(produto.get(), "controla_estoque") == 0) {
            avisos.add("fora_do_estoque");
        }
        if (parcelas.stream().anyMatch(Parcelas.Parcela::divergenciaDePessoas)) {
            avisos.add("divergencia_pessoas");
        }
        if (r.movimentoNaJanela()) avisos.add("movimento_na_janela");
        // Strictly greater. With the default of 120, a 120-minute gap between setores does not
        // warn, but 121 does.
        long intervalo = configuracoes.inteiro("inventario.aviso_intervalo_min", INTERVALO_PADRAO_MIN);
        if (r.minutosEntreSetores() > intervalo) avisos.add("setores_distantes");
        // Só avisa da validade faltando quando o produto controla validade.
        boolean faltouData = parcelas.stream().anyMatch(parcela -> parcela.semDataMilesimo() > 0);
        // The validity rules are only looked up for a known product.
        if (faltouData && produto.isPresent() && regras.doProduto(produtoId).controla()) {
            avisos.add("validade_faltando");
        }

        Conferencia nova = new Conferencia(
                inventarioUid, produtoId, r.contado(), porSetor, r.sistemaNaContagem(),
                r.movVenda(), r.movOutros(), r.saldoFinal(), r.diferenca(),
                produto.map(linha -> numero(linha, "preco_custo_cent")).orElse(0L),
                List.copyOf(avisos), "pendente", null, null, null,
                existente.map(Conferencia::movimentoId).orElse(null), ancora,
                Hora.depoisDe(Hora.agora(jdbc), existente.map(Conferencia::calculadoEm).orElse(null)));
        gravar(nova);
        // Every write is emitted under a fresh uid, including rewrites of the same product.
        saida.emitir("conferencia", SaidaDoInventario.novoUid(), nova);
        return Optional.of(new Calculo(nova, r, parcelas));
    }

    /**
     * Recalcula os produtos atrasados do inventário e devolve quantos foram recalculados.
     */
    @Transactional
    public int porEmDia(String inventarioUid) {
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) return 0;
        // Dois grupos: os produtos com lançamento válido SEM conferência nenhuma, e as
        // conferências não aplicadas cujo aviso de `produto_desconhecido` ou `fora_do_estoque`
        // já não vale para o cadastro atual.
        Set<Long> atrasados = new TreeSet<>(jdbc.sql("""
                SELECT DISTINCT COALESCE(l.produto_id, v.produto_id)
                  FROM inv_lancamentos l
                  LEFT JOIN inv_vinculos v ON v.lancamento_uid = l.uid
                 WHERE l.inventario_uid = :i AND l.fora_do_prazo = 0
                   AND COALESCE(l.produto_id, v.produto_id) IS NOT NULL
                   AND NOT EXISTS (SELECT 1 FROM inv_anulacoes a WHERE a.lancamento_uid = l.uid)
                   AND NOT EXISTS (SELECT 1 FROM inv_conferencias c
                                    WHERE c.inventario_uid = l.inventario_uid
                                      AND c.produto_id = COALESCE(l.produto_id, v.produto_id))
                """)
                .param("i", inventarioUid).query(Long.class).list());
        // Matches the aviso name with its surrounding quotes inside the JSON array written by
        // gravar, so one name cannot match as a fragment of another. The TreeSet merges products
        // found by both queries.
        atrasados.addAll(jdbc.sql("""
                SELECT c.produto_id FROM inv_conferencias c
                 WHERE c.inventario_uid = :i AND c.estado <> 'aplicado'
                   AND ((c.avisos LIKE '%"produto_desconhecido"%'
                         AND EXISTS (SELECT 1 FROM produtos p WHERE p.id = c.produto_id))
                     OR (c.avisos LIKE '%"fora_do_estoque"%'
                         AND EXISTS (SELECT 1 FROM produtos p WHERE p.id = c.produto_id
                                        AND p.ativo = 1 AND p.controla_estoque = 1)))
                """)
                .param("i", inventarioUid).query(Long.class).list());
        int recalculados = 0;
        for (Long produto : atrasados) {
            // Counts only real recalculations. Products whose conferência was deleted, or returned
            // unchanged because the inventory is closed or the applied parcels matched, do not
            // count.
            if (recalcularComDetalhe(inventarioUid, produto).map(c -> c.resultado() != null).orElse(false)) {
                recalculados++;
            }
        }
        return recalculados;
    }

    /**
     * Registra que o Aplicar foi executado: estado, quem aplicou, o movimento e a âncora recebida.
     */
    @Transactional
    public Conferencia marcarAplicada(String inventarioUid, long produtoId, String quemNome,
                                      Long movimentoId, String ancoraContadoEm) {
        // Applying requires a stored conferência. This method does not check bloqueios or the
        // current estado.
        Conferencia atual = doProduto(inventarioUid, produtoId)
                .orElseThrow(() -> new IllegalStateException("Não há conferência para aplicar."));
        String agora = Hora.agora(jdbc);
        // Figures, parcels and avisos are copied unchanged. Only the estado, who applied it, when,
        // the movement and the anchor change.
        Conferencia aplicada = new Conferencia(
                atual.inventarioUid(), atual.produtoId(), atual.contadoMilesimo(), atual.porSetor(),
                atual.sistemaMilesimo(), atual.movVendaMilesimo(), atual.movOutrosMilesimo(),
                atual.saldoFinalMilesimo(), atual.diferencaMilesimo(), atual.custoUnitarioCent(),
                atual.avisos(), "aplicado", null, agora, quemNome, movimentoId, ancoraContadoEm,
                Hora.depoisDe(agora, atual.calculadoEm()));
        gravar(aplicada);
        saida.emitir("conferencia", SaidaDoInventario.novoUid(), aplicada);
        return aplicada;
    }

    /** Marca a conferência como recusada, com o motivo. Devolve vazio se não há conferência ou
     *  se ela já foi aplicada. */
    @Transactional
    public Optional<Conferencia> marcarRecusada(String inventarioUid, long produtoId, String motivo) {
        // An applied conferência cannot be refused. The empty result covers both the missing and
        // the applied case.
        Optional<Conferencia> atual = doProduto(inventarioUid, produtoId)
                .filter(conferencia -> !"aplicado".equals(conferencia.estado()));
        // Refusing clears movimento_id, aplicado_em and aplicado_por_nome, and keeps the anchor.
        atual = atual.map(conferencia -> new Conferencia(
                conferencia.inventarioUid(), conferencia.produtoId(), conferencia.contadoMilesimo(),
                conferencia.porSetor(), conferencia.sistemaMilesimo(), conferencia.movVendaMilesimo(),
                conferencia.movOutrosMilesimo(), conferencia.saldoFinalMilesimo(),
                conferencia.diferencaMilesimo(), conferencia.custoUnitarioCent(), conferencia.avisos(),
                "recusado", motivo, null, null, null, conferencia.ancoraContadoEm(),
                Hora.depoisDe(Hora.agora(jdbc), conferencia.calculadoEm())));
        atual.ifPresent(conferencia -> {
            gravar(conferencia);
            saida.emitir("conferencia", SaidaDoInventario.novoUid(), conferencia);
        });
        return atual;
    }

    /** Grava a conferência recebida, a menos que a guardada tenha sido calculada depois dela. */
    @Transactional
    public boolean receber(Conferencia recebido) {
        Optional<Conferencia> atual = doProduto(recebido.inventarioUid(), recebido.produtoId());
        // Keeps whichever copy has the larger calculado_em, comparing the strings as text, so both
        // sides must use the same timestamp format. On a tie the received copy is written.
        if (atual.isPresent() && atual.get().calculadoEm().compareTo(recebido.calculadoEm()) > 0) return false;
        gravar(recebido);
        return true;
    }

    public List<Conferencia> doInventario(String inventarioUid) {
        // Ordered by produto_id so the listing is stable between calls.
        return jdbc.sql(SELECT + " WHERE inventario_uid = :i ORDER BY produto_id")
                .param("i", inventarioUid).query(Conferencias::mapear).list();
    }

    public Optional<Conferencia> doProduto(String inventarioUid, long produtoId) {
        return jdbc.sql(SELECT + " WHERE inventario_uid = :i AND produto_id = :p")
                .param("i", inventarioUid).param("p", produtoId).query(Conferencias::mapear)
                .optional();
    }

    /**
     * Os movimentos de estoque do produto depois de um instante: os de venda e devolução, e os
     * demais, sem os do próprio inventário.
     */
    private final class Kardex implements Conciliacao.Movimentos {
        /**
         * Entries (sentido 'E') add and everything else subtracts. Example: one entry of 2000 and
         * one exit of 500 give 1500, and no rows give 0. Only movements strictly after :desde
         * count.
         */
        private static final String SOMA = """
                SELECT COALESCE(SUM(CASE WHEN sentido = 'E' THEN quantidade_milesimo
                                         ELSE -quantidade_milesimo END), 0)
                  FROM estoque_movimentos
                 WHERE produto_id = :p AND data_movimento > :desde
                """;
        private static final String DE_VENDA = " AND tipo IN ('venda', 'devolucao')";
        /**
         * Movements of type 'inventario' are left out, so a stock adjustment does not come back as
         * a movement to reconcile.
         */
        private static final String OUTROS =
                " AND tipo NOT IN ('venda', 'devolucao', 'inventario')";

        private final long produtoId;

        private Kardex(long produtoId) {
            this.produtoId = produtoId;
        }

        @Override
        public long vendaDepois(String instante) {
            return jdbc.sql(SOMA + DE_VENDA)
                    .param("p", produtoId).param("desde", instante).query(Long.class).single();
        }

        @Override
        public long outrosDepois(String instante) {
            return jdbc.sql(SOMA + OUTROS)
                    .param("p", produtoId).param("desde", instante).query(Long.class).single();
        }

        @Override
        public boolean outrosEntre(String depoisDe, String ate) {
            // The window is open at the start and closed at the end: (depoisDe, ate].
            return jdbc.sql("SELECT COUNT(*) FROM estoque_movimentos WHERE produto_id = :p"
                            + " AND data_movimento > :desde AND data_movimento <= :ate"
                            + OUTROS)
                    .param("p", produtoId).param("desde", depoisDe).param("ate", ate)
                    .query(Integer.class).single() > 0;
        }
    }

    /**
     * Upserts on (inventario_uid, produto_id). Every column is overwritten, so null fields in the
     * record clear what was stored.
     */
    private void gravar(Conferencia c) {
        jdbc.sql("""
                        INSERT INTO inv_conferencias (inventario_uid, produto_id, contado_milesimo,
                            por_setor, sistema_milesimo, mov_venda_milesimo, mov_outros_milesimo,
                            saldo_final_milesimo, diferenca_milesimo, custo_unitario_cent, avisos, estado,
                            motivo, aplicado_em, aplicado_por_nome, movimento_id, ancora_contado_em,
                            calculado_em)
                        VALUES (:i, :p, :contado, :porSetor, :sistema, :movVenda, :movOutros, :saldoFinal,
                            :diferenca, :custo, :avisos, :estado, :motivo, :aplicadoEm, :aplicadoPor,
                            :movimento, :ancora, :calculadoEm)
                        ON CONFLICT(inventario_uid, produto_id) DO UPDATE SET
                            contado_milesimo = :contado, por_setor = :porSetor,
                            sistema_milesimo = :sistema, mov_venda_milesimo = :movVenda,
                            mov_outros_milesimo = :movOutros, saldo_final_milesimo = :saldoFinal,
                            diferenca_milesimo = :diferenca, custo_unitario_cent = :custo,
                            avisos = :avisos, estado = :estado, motivo = :motivo,
                            aplicado_em = :aplicadoEm, aplicado_por_nome = :aplicadoPor,
                            movimento_id = :movimento, ancora_contado_em = :ancora,
                            calculado_em = :calculadoEm
                        """)
                .param("i", c.inventarioUid()).param("p", c.produtoId())
                .param("contado", c.contadoMilesimo()).param("porSetor", Json.escrever(c.porSetor()))
                .param("sistema", c.sistemaMilesimo()).param("movVenda", c.movVendaMilesimo())
                .param("movOutros", c.movOutrosMilesimo()).param("saldoFinal", c.saldoFinalMilesimo())
                .param("diferenca", c.diferencaMilesimo()).param("custo", c.custoUnitarioCent())
                .param("avisos", Json.escrever(c.avisos())).param("estado", c.estado())
                .param("motivo", c.motivo()).param("aplicadoEm", c.aplicadoEm())
                .param("aplicadoPor", c.aplicadoPorNome()).param("movimento", c.movimentoId())
                .param("ancora", c.ancoraContadoEm()).param("calculadoEm", c.calculadoEm())
                .update();
    }

    private static long numero(Map<String, Object> linha, String coluna) {
        return ((Number) linha.get(coluna)).longValue();
    }

    private static Conferencia mapear(ResultSet rs, int n) throws SQLException {
        // getLong returns 0 for SQL NULL, so the null is checked first to keep "no movement" apart
        // from movement 0.
        Long movimento = rs.getObject("movimento_id") == null ? null : rs.getLong("movimento_id");
        return new Conferencia(
                rs.getString("inventario_uid"), rs.getLong("produto_id"),
                rs.getLong("contado_milesimo"),
                Json.ler(rs.getString("por_setor"), POR_SETOR, List.of()),
                rs.getLong("sistema_milesimo"), rs.getLong("mov_venda_milesimo"),
                rs.getLong("mov_outros_milesimo"), rs.getLong("saldo_final_milesimo"),
                rs.getLong("diferenca_milesimo"), rs.getLong("custo_unitario_cent"),
                Json.ler(rs.getString("avisos"), AVISOS, List.of()),
                rs.getString("estado"), rs.getString("motivo"), rs.getString("aplicado_em"),
                rs.getString("aplicado_por_nome"), movimento, rs.getString("ancora_contado_em"),
                rs.getString("calculado_em"));
    }
}
