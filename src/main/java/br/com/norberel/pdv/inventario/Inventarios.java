package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.acesso.Usuario;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Os invent\u00e1rios da loja (inv_inventarios). S\u00f3 um invent\u00e1rio fica aberto de cada vez.
 *
 * <p>A abertura gera um uid novo e emite o invent\u00e1rio pela {@link SaidaDoInventario}.
 *
 * <p>Auto-resolu\u00e7\u00e3o: se houver dois abertos ({@link #receber}), mant\u00e9m-se o mais
 * antigo e o outro cede lan\u00e7amentos, recontagens e estado dos setores antes de ser cancelado.
 */
@Service
public class Inventarios {

    /**
     * O inventário. {@code categorias} vazio + {@code tipo} "geral" = loja toda;
     * {@code tipo} "parcial" = só os produtos dessas categorias. {@code mostrarSaldo}
     * marca se o saldo dos produtos é mostrado.
     * {@code resumo} \u00e9 nulo enquanto aberto, JSON no encerramento.
     */
    public record Inventario(String uid, String nome, String tipo, List<Long> categorias,
            boolean mostrarSaldo, String status, String abertoEm, Long abertoPor, String abertoPorNome,
            String fechadoEm, String fechadoPorNome, String resumo, String atualizadoEm) {}

    private static final TypeReference<List<Long>> IDS = new TypeReference<>() {};
    private static final TypeReference<Map<String, Object>> MAPA = new TypeReference<>() {};

    private final JdbcClient jdbc;
    private final SaidaDoInventario saida;

    public Inventarios(JdbcClient jdbc, SaidaDoInventario saida) {
        this.jdbc = jdbc;
        this.saida = saida;
    }

    /**
     * O inventário aberto, se houver. Determinístico se (pior) houver dois:
     * o mais antigo vence — o outro é resolvido por {@link #resolverDoisAbertos}.
     */
    public Optional<Inventario> aberto() {
        return jdbc.sql(SELECT + " WHERE status = 'aberto' ORDER BY aberto_em, uid LIMIT 1")
                .query(Inventarios::mapear).optional();
    }

    public Optional<Inventario> porUid(String uid) {
        return jdbc.sql(SELECT + " WHERE uid = :u").param("u", uid)
                .query(Inventarios::mapear).optional();
    }

    /** Inventários já encerrados (fechados e cancelados), do mais recente pro mais antigo. */
    public List<Inventario> historico() {
        // Inventories without fechado_em sort by aberto_em; uid breaks ties.
        return jdbc.sql(SELECT + " WHERE status <> 'aberto' ORDER BY COALESCE(fechado_em, aberto_em) DESC, uid")
                .query(Inventarios::mapear).list();
    }

    /** Abre um inventário novo. Só há um aberto por vez. */
    @Transactional
    public Inventario abrir(String nome, String tipo, List<Long> categorias,
            boolean mostrarSaldo, Usuario quem) {
        String limpo = nome == null ? "" : nome.trim();
        if (limpo.isEmpty()) throw new IllegalArgumentException("Dê um nome ao inventário.");
        if (!"geral".equals(tipo) && !"parcial".equals(tipo))
            throw new IllegalArgumentException("O inventário é geral ou parcial.");
        // For "geral", categorias are ignored. For "parcial" they are deduplicated and sorted,
        // e.g. [5, 2, 5] → [2, 5].
        List<Long> escopo = "geral".equals(tipo) || categorias == null ? List.of()
                : categorias.stream().distinct().sorted().toList();
        if ("parcial".equals(tipo) && escopo.isEmpty())
            throw new IllegalArgumentException("Escolha ao menos uma categoria para o inventário parcial.");
        // This only blocks local opens. A second open inventory can still arrive through receber()
        // and is then resolved there.
        aberto().ifPresent(a -> {
            throw new IllegalStateException("Já há um inventário aberto (" + a.nome()
                    + "). Feche ou cancele antes de abrir outro.");
        });
        String agora = Hora.agora(jdbc);
        // abertoEm and atualizadoEm share one timestamp. A null user leaves both opener fields
        // null.
        Inventario novo = new Inventario(SaidaDoInventario.novoUid(), limpo, tipo, escopo, mostrarSaldo,
                "aberto", agora, quem == null ? null : Long.valueOf(quem.id()), quem == null ? null : quem.nome(),
                null, null, null, agora);
        inserir(novo);
        saida.emitir("inventario", novo.uid(), novo);
        return novo;
    }

    /**
     * Recebe um inventário. Idempotente pelo uid; resolve dois abertos em
     * seguida. Devolve se era mesmo novo aqui.
     */
    @Transactional
    public boolean receber(Inventario i) {
        // An existing uid is not updated with the incoming data. The two-open check still runs on
        // every call.
        boolean novo = porUid(i.uid()).isEmpty();
        if (novo) inserir(i);
        resolverDoisAbertos();
        return novo;
    }

    /**
     * Dois invent\u00e1rios abertos: o mais antigo vence; o outro \u00e9 cancelado com os
     * dados migrados para o vencedor — lan\u00e7amentos/recontagens passam para o vencedor,
     * os estados de setor entram s\u00f3 onde o vencedor n\u00e3o tinha registro, os saldos e
     * as confer\u00eancias n\u00e3o aplicadas s\u00e3o descartados.
     */
    @Transactional
    public void resolverDoisAbertos() {
        // Same ordering as aberto(), so the winner kept here is the inventory that aberto()
        // reports. Ties on aberto_em fall back to uid, so every node picks the same winner.
        List<Inventario> abertos = jdbc.sql(SELECT + " WHERE status = 'aberto' ORDER BY aberto_em, uid")
                .query(Inventarios::mapear).list();
        if (abertos.size() < 2) return;
        String fica = abertos.get(0).uid();
        String agora = Hora.agora(jdbc);
        for (Inventario outro : abertos.subList(1, abertos.size())) {
            // Dados do invent\u00e1rio absorvido passam para o vencedor.
            for (String tabela : List.of("inv_lancamentos", "inv_recontagens")) {
                // Table names come only from the fixed list; identifiers cannot be bound as
                // parameters.
                jdbc.sql("UPDATE " + tabela + " SET inventario_uid = :fica WHERE inventario_uid = :outro")
                        .param("fica", fica).param("outro", outro.uid()).update();
            }
            // Estado de setor do absorvido só pega onde o vencedor não tinha registro.
            jdbc.sql("""
                    INSERT OR IGNORE INTO inv_setores_estado
                        (inventario_uid, setor_uid, concluido, usuario_nome, atualizado_em)
                    SELECT :fica, setor_uid, concluido, usuario_nome, atualizado_em
                      FROM inv_setores_estado WHERE inventario_uid = :outro
                    """).param("fica", fica).param("outro", outro.uid()).update();
            // Runs only after the INSERT OR IGNORE above. Deleting the absorbed inventory's sector
            // state first would leave nothing to copy.
            for (String tabela : List.of("inv_setores_estado", "inv_saldos")) {
                jdbc.sql("DELETE FROM " + tabela + " WHERE inventario_uid = :outro")
                        .param("outro", outro.uid()).update();
            }
            // Conferences already applied stay under the absorbed uid. Only unapplied ones are
            // dropped.
            jdbc.sql("DELETE FROM inv_conferencias WHERE inventario_uid = :outro AND estado <> 'aplicado'")
                    .param("outro", outro.uid()).update();
            // The absorvidoPor key written into resumo is what vigente() follows to reach the
            // winner.
            jdbc.sql("""
                    UPDATE inv_inventarios
                       SET status = 'cancelado', fechado_em = :agora, resumo = :resumo,
                           atualizado_em = :agora
                     WHERE uid = :outro
                    """).param("agora", agora).param("outro", outro.uid())
                    .param("resumo", Json.escrever(Map.of("absorvidoPor", fica))).update();
        }
    }

    /**
     * O inventário vigente a partir de um uid: se o referenciado foi cancelado
     * por {@link #resolverDoisAbertos}, os dados dele migraram pro vencedor.
     * Segue o {@code absorvidoPor} do resumo (limitado a 5 pulos contra ciclo).
     */
    public String vigente(String uid) {
        String atual = uid;
        // Stops after 5 hops and returns the uid reached, even if it is still cancelled. This
        // bounds a cycle such as A→B→A.
        for (int salto = 0; salto < 5; salto++) {
            var i = porUid(atual);
            // An unknown uid is returned unchanged.
            if (i.isEmpty() || !"cancelado".equals(i.get().status())) return atual;
            Object absorveu = Json.ler(i.get().resumo(), MAPA, Map.of()).get("absorvidoPor");
            // A cancelled inventory without absorvidoPor, such as one closed through
            // marcarEncerrado, resolves to itself.
            if (!(absorveu instanceof String proximo) || proximo.isBlank()) return atual;
            atual = proximo;
        }
        return atual;
    }

    /** Marca o encerramento (fechar/cancelar) de um inventário aberto. */
    @Transactional
    public void marcarEncerrado(String uid, String status, String em, String porNome, String resumoJson) {
        if (!"fechado".equals(status) && !"cancelado".equals(status))
            throw new IllegalArgumentException("Inventário encerra como fechado ou cancelado.");
        // The status guard makes a second close a no-op. The update count is not checked, so an
        // unknown or already-closed uid fails silently.
        jdbc.sql("""
                UPDATE inv_inventarios
                   SET status = :s, fechado_em = :em, fechado_por_nome = :por, resumo = :r,
                       atualizado_em = :em
                 WHERE uid = :u AND status = 'aberto'
                """).param("s", status).param("em", em).param("por", porNome)
                .param("r", resumoJson).param("u", uid).update();
    }

    /** Produtos que contam neste inventário. */
    public List<Long> esperados(Inventario i) {
        if ("parcial".equals(i.tipo())) {
            // A parcial inventory with no categories expects no products and skips the query.
            if (i.categorias().isEmpty()) return List.of();
            return jdbc.sql("""
                    SELECT id FROM produtos
                     WHERE ativo = 1 AND controla_estoque = 1 AND categoria_id IN (:categorias)
                     ORDER BY id
                    """).param("categorias", i.categorias()).query(Long.class).list();
        }
        return jdbc.sql("SELECT id FROM produtos WHERE ativo = 1 AND controla_estoque = 1 ORDER BY id")
                .query(Long.class).list();
    }

    private void inserir(Inventario i) {
        jdbc.sql("""
                INSERT INTO inv_inventarios (uid, nome, tipo, categorias, mostrar_saldo, status,
                    aberto_em, aberto_por, aberto_por_nome, fechado_em, fechado_por_nome, resumo,
                    atualizado_em)
                VALUES (:uid, :nome, :tipo, :categorias, :mostrar, :status, :abertoEm, :abertoPor,
                    :abertoPorNome, :fechadoEm, :fechadoPorNome, :resumo, :atualizadoEm)
                """)
                .param("uid", i.uid()).param("nome", i.nome()).param("tipo", i.tipo())
                .param("categorias", Json.escrever(i.categorias() == null ? List.of() : i.categorias()))
                .param("mostrar", i.mostrarSaldo() ? 1 : 0).param("status", i.status())
                .param("abertoEm", i.abertoEm()).param("abertoPor", i.abertoPor())
                .param("abertoPorNome", i.abertoPorNome()).param("fechadoEm", i.fechadoEm())
                .param("fechadoPorNome", i.fechadoPorNome()).param("resumo", i.resumo())
                .param("atualizadoEm", i.atualizadoEm()).update();
    }

    /**
     * No WHERE clause, so callers append their own filter and ordering.
     */
    private static final String SELECT = """
            SELECT uid, nome, tipo, categorias, mostrar_saldo, status, aberto_em, aberto_por,
                   aberto_por_nome, fechado_em, fechado_por_nome, resumo, atualizado_em
              FROM inv_inventarios
            """;

    private static Inventario mapear(ResultSet rs, int n) throws SQLException {
        // getLong yields 0 for SQL NULL, so the null check keeps a missing opener as null rather
        // than id 0.
        Long abertoPor = rs.getObject("aberto_por") == null ? null : rs.getLong("aberto_por");
        return new Inventario(rs.getString("uid"), rs.getString("nome"), rs.getString("tipo"),
                Json.ler(rs.getString("categorias"), IDS, List.of()),
                rs.getInt("mostrar_saldo") == 1,
                rs.getString("status"), rs.getString("aberto_em"), abertoPor,
                rs.getString("aberto_por_nome"), rs.getString("fechado_em"),
                rs.getString("fechado_por_nome"), rs.getString("resumo"), rs.getString("atualizado_em"));
    }
}
