package br.com.norberel.pdv.lote;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Anotador;
import br.com.norberel.pdv.sincronia.Origem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Os lotes com validade de cada produto, com quantidade em milésimos.
 *
 * Na {@code nuvem} lote não se lança nem se corrige, e baixa, estorno e limite
 * ao saldo não fazem nada. Toda escrita passa pelo Anotador, para o lote
 * sincronizar.
 */
@Service
public class Lotes {

    private static final Logger log = LoggerFactory.getLogger(Lotes.class);

    private static final int ANOS_PARA_TRAS = 2;   // abaixo disso, a data não é de validade
    private static final int ANOS_PARA_FRENTE = 10;

    private static final Set<String> ORIGENS = Set.of(
            "entrada", "manual", "contagem", "planilha", "inventario");
    private static final Set<String> MOTIVOS = Set.of("vendido", "vencido", "ausente", "corrigido");

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final Anotador anotador;

    /** Lote como a loja o enxerga, com os dias que faltam para vencer. */
    public record Lote(long id, long produtoId, String descricaoProduto,
                       String lote, String validade, long quantidadeMilesimo,
                       long diasParaVencer) {}

    /** Um lote para lançar. {@code origem} diz de onde a validade veio;
     *  {@code usuarioId} é o operador que a lançou. */
    public record NovoLote(long produtoId, String lote, String validade,
                           long quantidadeMilesimo, Long entradaId,
                           String origem, Long usuarioId) {}

    public Lotes(JdbcClient jdbc) {
        this.jdbc = jdbc;
        // Builds its own configuration and Anotador over the same JdbcClient, so notes are written
        // through this connection source.
        this.configuracoes = new ConfiguracaoServico(jdbc);
        this.anotador = new Anotador(jdbc, configuracoes);
    }

    // -- Qual sou eu --------------------------------------------------------

    private boolean naNuvem() {
        return Origem.qualSou(configuracoes) == Origem.Qual.NUVEM;
    }

    /** Na nuvem, lote não se lança nem se conserta; o lugar de lançar é o
     *  sistema da loja. */
    public void exigeLoja() {
        if (naNuvem()) throw new IllegalStateException(
                "A validade é lançada no sistema da loja. O que se lança aqui, no "
                        + "acesso online, não chega ao caixa — abra o PDV no computador da loja.");
    }

    // -- Escrita: a loja lança ----------------------------------------------

    /** Forma curta: a origem é "entrada" quando há entrada, senão "manual". */
    public long registrar(long produtoId, String lote, String validade,
                          long quantidadeMilesimo, Long entradaId) {
        return registrar(new NovoLote(produtoId, lote, validade, quantidadeMilesimo, entradaId,
                entradaId != null ? "entrada" : "manual", null));
    }

    /**
     * Ponto único do lançamento. Recusa validade fora do mundo ({@link #confereValidade})
     * e quantidade que não é positiva.
     */
    @Transactional
    public long registrar(NovoLote novo) {
        // The store check comes first, so the cloud refuses before any validation message.
        exigeLoja();
        if (novo.quantidadeMilesimo() <= 0)
            throw new IllegalArgumentException("A quantidade do lote precisa ser maior que zero.");
        String origem = novo.origem() == null ? "manual" : novo.origem();
        if (!ORIGENS.contains(origem))
            throw new IllegalArgumentException("Origem de lote desconhecida: " + origem);
        confereValidade(novo.validade());

        var chave = new GeneratedKeyHolder();
        jdbc.sql("""
            INSERT INTO produto_lotes (produto_id, lote, validade, quantidade_milesimo,
                                       entrada_id, origem, usuario_id, atualizado_em)
            VALUES (:p, :l, :v, :q, :e, :o, :u, datetime('now','localtime'))
            """)
                .param("p", novo.produtoId()).param("l", limpo(novo.lote()))
                .param("v", novo.validade()).param("q", novo.quantidadeMilesimo())
                .param("e", novo.entradaId()).param("o", origem)
                .param("u", novo.usuarioId())
                .update(chave);
        long id = chave.getKey().longValue();
        anotar(id);
        return id;
    }

    /** Corrige um lote aberto (nome, validade ou quantidade errados). Encerrado
     *  não se conserta. */
    @Transactional
    public void corrigir(long loteId, String lote, String validade, long quantidadeMilesimo) {
        exigeLoja();
        if (quantidadeMilesimo <= 0)
            throw new IllegalArgumentException(
                    "A quantidade do lote precisa ser maior que zero. Se não há mais nada, baixe o lote.");
        confereValidade(validade);
        int mudou = jdbc.sql("""
            UPDATE produto_lotes
               SET lote = :l, validade = :v, quantidade_milesimo = :q,
                   atualizado_em = datetime('now','localtime')
             WHERE id = :id AND encerrado_em IS NULL
            """)
                .param("l", limpo(lote)).param("v", validade)
                .param("q", quantidadeMilesimo).param("id", loteId)
                .update();
        // Zero rows covers both an unknown id and an already closed lot.
        if (mudou == 0)
            throw new IllegalArgumentException("Este lote não existe ou já foi baixado.");
        anotar(loteId);
    }

    // -- Escrita: baixa e estorno -------------------------------------------

    /**
     * Baixa pela venda. FEFO: menor validade primeiro. Na <code>nuvem</code>
     * não faz nada.
     */
    @Transactional
    public void baixar(long produtoId, long quantidadeMilesimo) {
        baixar(produtoId, quantidadeMilesimo, "vendido");
    }

    /**
     * Baixa com motivo: o lote que zera encerra com esse motivo. Na
     * <code>nuvem</code> não faz nada.
     */
    @Transactional
    public void baixar(long produtoId, long quantidadeMilesimo, String motivo) {
        // On the cloud, a sale returns silently instead of throwing as registrar does, so selling
        // never fails because of lots.
        if (naNuvem()) return;
        tirar(produtoId, quantidadeMilesimo, motivo);
    }

    /** Tira pelo FEFO, sem conferir o lado. {@link #baixar} e
     *  {@link #limitarAoSaldo} o chamam. */
    private void tirar(long produtoId, long quantidadeMilesimo, String motivo) {
        // Example: open lots of 300 and 500, earliest expiry first, and a sale of 400. The first
        // lot drops to 0 and closes with the reason; the second goes to 400. Whatever is left
        // after the last lot is simply dropped.
        long restante = quantidadeMilesimo;
        boolean venda = "vendido".equals(motivo);
        for (Lote l : doProduto(produtoId)) {
            if (restante <= 0) break;
            long tira = Math.min(l.quantidadeMilesimo(), restante);
            // doProduto returns open lots regardless of quantity, so an open lot at zero or below
            // is skipped.
            if (tira <= 0) continue;
            jdbc.sql("""
                UPDATE produto_lotes
                   SET quantidade_milesimo = quantidade_milesimo - :t,
                       encerrado_em = CASE WHEN quantidade_milesimo - :t <= 0
                                           THEN datetime('now','localtime') ELSE NULL END,
                       encerrado_motivo = CASE WHEN quantidade_milesimo - :t <= 0
                                               THEN :m ELSE NULL END,
                       atualizado_em = datetime('now','localtime')
                 WHERE id = :id
                """)
                    .param("t", tira).param("m", motivo).param("id", l.id()).update();
            // Computed from the quantity read before the UPDATE. Because tira = min(quantity,
            // restante), tira >= quantity exactly when the SQL set the lot to zero and closed it.
            boolean fechou = tira >= l.quantidadeMilesimo();
            // Na venda, só o lote que encerrou é anotado; as outras baixas anotam sempre.
            if (fechou || !venda) anotar(l.id());
            restante -= tira;
        }
    }

    /**
     * Estorno sem hora: devolve no primeiro lote aberto ou, sem ele, no último
     * encerrado pela venda.
     */
    @Transactional
    public void estornar(long produtoId, long quantidadeMilesimo) {
        estornar(produtoId, quantidadeMilesimo, null);
    }

    /**
     * Devolve a quantidade num lote do produto.
     *
     * <p>Com {@code desde}, vale o primeiro lote aberto ou encerrado pela venda
     * desde essa hora. Sem {@code desde}, o primeiro lote aberto; sem lote
     * aberto, o mais novo encerrado pela venda. Sem candidato, não faz nada.
     * Na <code>nuvem</code> não faz nada.
     */
    @Transactional
    public void estornar(long produtoId, long quantidadeMilesimo, String desde) {
        if (naNuvem()) return;
        // Turns an ISO "T" separator into a space, so the text compares correctly with
        // encerrado_em, which is stored by datetime() as "YYYY-MM-DD HH:MM:SS".
        String hora = desde == null ? null : desde.replace('T', ' ');
        java.util.Optional<Long> alvo;
        if (hora != null) {
            // Picks the earliest-expiring lot that is open or was closed by a sale (or with no
            // reason) at or after that time.
            alvo = jdbc.sql("""
                SELECT l.id FROM produto_lotes l
                 WHERE l.produto_id = :p
                   AND (l.encerrado_em IS NULL
                        OR ((l.encerrado_motivo IS NULL OR l.encerrado_motivo = 'vendido')
                            AND l.encerrado_em >= :desde))
                 ORDER BY l.validade, l.id
                 LIMIT 1
                """)
                    .param("p", produtoId).param("desde", hora).query(Long.class).optional();
        } else {
            alvo = jdbc.sql("""
                SELECT l.id FROM produto_lotes l
                 WHERE l.produto_id = :p AND l.encerrado_em IS NULL
                 ORDER BY l.validade, l.id
                 LIMIT 1
                """)
                    .param("p", produtoId).query(Long.class).optional();
            // With no open lot, falls back to the most recently closed lot. Lots closed as
            // vencido, ausente or corrigido are never reopened here.
            if (alvo.isEmpty())
                alvo = jdbc.sql("""
                    SELECT l.id FROM produto_lotes l
                     WHERE l.produto_id = :p
                       AND (l.encerrado_motivo IS NULL OR l.encerrado_motivo = 'vendido')
                     ORDER BY l.encerrado_em DESC, l.id DESC
                     LIMIT 1
                    """)
                        .param("p", produtoId).query(Long.class).optional();
        }
        alvo.ifPresent(id -> {
            // Soma a quantidade e reabre o lote, se estava encerrado.
            jdbc.sql("""
                UPDATE produto_lotes
                   SET quantidade_milesimo = quantidade_milesimo + :q,
                       encerrado_em = NULL, encerrado_motivo = NULL,
                       atualizado_em = datetime('now','localtime')
                 WHERE id = :id
                """)
                    .param("q", quantidadeMilesimo).param("id", id).update();
            anotar(id);
        });
    }

    /** Encerra o lote inteiro. Sem motivo, ou com "descartado", vale "ausente". */
    @Transactional
    public void encerrar(long loteId, String motivo) {
        exigeLoja();
        // "descartado" is mapped to "ausente" before the MOTIVOS check, so it is accepted even
        // though it is not in the set.
        String m = motivo == null || motivo.isBlank() || "descartado".equals(motivo)
                ? "ausente" : motivo;
        if (!MOTIVOS.contains(m))
            throw new IllegalArgumentException("Motivo de baixa desconhecido: " + motivo);
        int mudou = jdbc.sql("""
            UPDATE produto_lotes
               SET encerrado_em = datetime('now','localtime'), encerrado_motivo = :m,
                   atualizado_em = datetime('now','localtime')
             WHERE id = :id AND encerrado_em IS NULL
            """)
                .param("m", m).param("id", loteId).update();
        if (mudou > 0) anotar(loteId);  // já encerrado não tem o que anotar
    }

    /** Tira dos lotes, como "corrigido", o que passa do saldo do produto, e
     *  devolve esse excedente. Na <code>nuvem</code> não faz nada. */
    @Transactional
    public long limitarAoSaldo(long produtoId, long saldoMilesimo) {
        if (naNuvem()) return 0;
        // A negative balance counts as 0, so all live quantity is cut. Example: live 1200 and
        // balance 800 take 400, earliest expiry first, as "corrigido"; a balance of -50 takes all
        // 1200.
        long excedente = somaViva(produtoId) - Math.max(saldoMilesimo, 0);
        if (excedente <= 0) return 0;
        tirar(produtoId, excedente, "corrigido");
        return excedente;
    }

    /** Soma dos lotes abertos com saldo do produto. */
    public long somaViva(long produtoId) {
        return jdbc.sql("""
            SELECT COALESCE(SUM(quantidade_milesimo), 0) FROM produto_lotes
             WHERE produto_id = :p AND encerrado_em IS NULL AND quantidade_milesimo > 0
            """)
                .param("p", produtoId).query(Long.class).single();
    }

    /**
     * Anota de novo os lotes abertos alterados depois de {@code desde}; sem
     * marco, todos os abertos.
     */
    public Varridos anotarAlteradosDesde(String desde) {
        // A null or blank marker becomes the empty marker, which the query treats as no cutoff.
        // Otherwise atualizado_em is compared as text.
        String marco = desde == null ? "" : desde.trim();
        List<Long> alterados = jdbc.sql("""
                SELECT id FROM produto_lotes
                 WHERE encerrado_em IS NULL
                   AND (:marco = '' OR atualizado_em > :marco)
                 ORDER BY id
                """)
                .param("marco", marco).query(Long.class).list();
        int anotados = 0;
        for (Long id : alterados) if (anotar(id)) anotados++;
        return new Varridos(alterados.size(), anotados);
    }

    /** {@code candidatos} veio da tabela; {@code anotados} é o que se conseguiu
     *  anotar. */
    public record Varridos(int candidatos, int anotados) {
        /** Todos os candidatos anotados. */
        public boolean todos() { return anotados == candidatos; }
    }

    // -- Sincronia ----------------------------------------------------------

    /** As colunas que viajam na sincronia. */
    private static final List<String> COLUNAS_QUE_VIAJAM = List.of(
            "produto_id", "lote", "validade", "quantidade_milesimo",
            "origem", "encerrado_em", "encerrado_motivo", "criado_em");

    private static final String SELECT = """
            SELECT l.id, l.produto_id, p.descricao, l.lote, l.validade, l.quantidade_milesimo
              FROM produto_lotes l
              JOIN produtos p ON p.id = l.produto_id
            """;

    /** Anota o lote pelo estado que ele tem agora, só com as colunas que viajam.
     *  Falha vira aviso no log e {@code false}. */
    public boolean anotar(long loteId) {
        try {
            List<Map<String, Object>> linhas = jdbc.sql("SELECT * FROM produto_lotes WHERE id = :id")
                    .param("id", loteId).query().listOfRows();
            if (linhas.isEmpty()) return false;
            var campos = new LinkedHashMap<String, Object>();
            // Only the listed columns are sent. The id travels separately, and a column absent
            // from the row goes as null.
            for (String coluna : COLUNAS_QUE_VIAJAM) campos.put(coluna, linhas.get(0).get(coluna));
            anotador.anotar("produto_lotes", loteId, campos);
            return true;
        } catch (RuntimeException e) {
            log.warn("Não consegui anotar o lote {} para sincronizar: {}", loteId, e.getMessage());
            return false;
        }
    }

    // -- Leitura ------------------------------------------------------------

    /** Lotes abertos do produto, do que vence primeiro. */
    public List<Lote> doProduto(long produtoId) {
        return jdbc.sql(SELECT + """
                 WHERE l.produto_id = :p AND l.encerrado_em IS NULL
                 ORDER BY l.validade, l.id
                """)
                .param("p", produtoId).query(Lotes::mapear).list();
    }

    /** Lotes abertos com saldo que vencem nos próximos {@code dias} (de 0 a 365)
     *  ou já venceram. */
    public List<Lote> vencendoEm(int dias) {
        return jdbc.sql(SELECT + """
                 WHERE l.encerrado_em IS NULL
                   AND l.quantidade_milesimo > 0
                   AND date(l.validade) <= date('now', 'localtime', '+' || :dias || ' days')
                 ORDER BY l.validade, l.id
                """)
                .param("dias", Math.clamp(dias, 0, 365)).query(Lotes::mapear).list();
    }

    public Optional<Lote> porId(long id) {
        return jdbc.sql(SELECT + " WHERE l.id = :id")
                .param("id", id).query(Lotes::mapear).optional();
    }

    /** Recusa data ilegível, mais de {@link #ANOS_PARA_TRAS} anos no passado ou
     *  mais de {@link #ANOS_PARA_FRENTE} anos à frente. */
    public static void confereValidade(String validade) {
        LocalDate venc;
        try {
            // A null or unreadable date ends up as IllegalArgumentException.
            venc = LocalDate.parse(validade);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Validade inválida: " + validade);
        }
        // isBefore and isAfter are strict, so a date exactly two years back or ten years ahead is
        // accepted.
        if (venc.isBefore(LocalDate.now().minusYears(ANOS_PARA_TRAS)))
            throw new IllegalArgumentException("Validade em " + validade + " está anos no passado. Confira a data.");
        if (venc.isAfter(LocalDate.now().plusYears(ANOS_PARA_FRENTE)))
            throw new IllegalArgumentException("Validade em " + validade
                    + " está mais de dez anos à frente. Confira a data.");
    }

    private static String limpo(String lote) {
        // A blank lot name is stored as null; any other name is trimmed.
        return lote != null && !lote.isBlank() ? lote.trim() : null;
    }

    private static Lote mapear(ResultSet rs, int n) throws SQLException {
        String validade = rs.getString("validade");
        // Negative for lots already expired, for example -1 for yesterday. A stored date that is
        // not ISO makes the read fail.
        long dias = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(validade));
        return new Lote(rs.getLong("id"), rs.getLong("produto_id"), rs.getString("descricao"),
                rs.getString("lote"), validade, rs.getLong("quantidade_milesimo"), dias);
    }

}
