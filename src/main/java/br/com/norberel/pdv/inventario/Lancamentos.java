package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.acesso.Usuario;
import br.com.norberel.pdv.lote.Lotes;

import com.fasterxml.jackson.core.type.TypeReference;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Os lançamentos de contagem do inventário: gravação, anulação e
 * vínculo manual de produto. O que se grava por `lancar`, `anular` e
 * `vincular` é emitido pela saída do inventário; o que chega de outra
 * ponta entra por `receber`, `receberAnulacao` e `receberVinculo`,
 * sem emitir.
 */
@Service
public class Lancamentos {

    /** Quanto se contou com uma data de validade, em milésimos. */
    public record Validade(String validade, long quantidadeMilesimo) {
    }

    public record Lancamento(
            String uid,
            String inventarioUid,
            String setorUid,
            Long produtoId,
            String codigoLido,
            long quantidadeMilesimo,
            String modo,
            List<Validade> validades,
            String observacao,
            String contadoEm,
            Long usuarioId,
            String usuarioNome,
            String origem,
            boolean foraDoPrazo
    ) {
    }

    public record Anulacao(String uid, String lancamentoUid, String usuarioNome, String anuladoEm) {
    }

    /** Resultado de uma gravação. */
    public enum Gravacao {
        /** Gravado agora. */
        GRAVADO,
        /** Já existia; nada foi gravado. */
        REPETIDO
    }

    /**
     * Lançamentos e anulações gravados depois de um ponto, com o seq
     * até onde a fatia chegou em cada um.
     */
    public record Fatia(List<Lancamento> lancamentos, List<Anulacao> anulacoes, long ateLancamento, long ateAnulacao) {
    }

    /** Modos de lançamento aceitos. */
    private static final java.util.Set<String> MODOS = java.util.Set.of("novo", "somar", "substituir");

    private static final int TETO_DO_UID = 64;
    private static final int TETO_DA_OBSERVACAO = 500;
    private static final int TETO_DO_CODIGO = 64;

    /** Teto da lista de validades de um lançamento. */
    private static final int TETO_DE_VALIDADES = 50;

    /** Quantos minutos o relógio do aparelho pode estar adiantado em relação ao servidor. */
    private static final int MINUTOS_DE_FOLGA_NO_RELÓGIO = 5;

    private static final TypeReference<List<Validade>> VALIDADES = new TypeReference<>() {};

    private static final String SELECT = """
            SELECT l.seq, l.uid, l.inventario_uid, l.setor_uid, l.produto_id,
                   COALESCE(l.produto_id, v.produto_id) AS produto_efetivo,
                   l.codigo_lido, l.quantidade_milesimo, l.modo, l.validades, l.observacao,
                   l.contado_em, l.usuario_id, l.usuario_nome, l.origem, l.fora_do_prazo
              FROM inv_lancamentos l
              LEFT JOIN inv_vinculos v ON v.lancamento_uid = l.uid
            """;

    /** A régua dos válidos: não anulado, dentro do prazo, do inventário. */
    private static final String VALIDO = """
             WHERE l.inventario_uid = :i AND l.fora_do_prazo = 0
               AND NOT EXISTS (SELECT 1 FROM inv_anulacoes a WHERE a.lancamento_uid = l.uid)
            """;

    private final JdbcClient jdbc;
    private final SaidaDoInventario saida;
    private final Inventarios inventarios;
    private final Setores setores;

    public Lancamentos(
            JdbcClient jdbc,
            SaidaDoInventario saida,
            Inventarios inventarios,
            Setores setores
    ) {
        this.jdbc = jdbc;
        this.saida = saida;
        this.inventarios = inventarios;
        this.setores = setores;
    }

    /**
     * Converte um instante com fuso (ISO-8601) para a hora local, no
     * formato do banco e truncada nos segundos.
     */
    public static String horaLocal(String horaContada) {
        if (horaContada == null || horaContada.isBlank()) {
            throw new IllegalArgumentException("Faltou a hora da contagem.");
        }
        try {
            java.time.LocalDateTime quando = OffsetDateTime.parse(horaContada.trim())
                    .atZoneSameInstant(java.time.ZoneId.systemDefault())
                    .toLocalDateTime()
                    .truncatedTo(ChronoUnit.SECONDS);
            return quando.format(Hora.NO_BANCO);
        } catch (java.time.format.DateTimeParseException e) {
            throw new IllegalArgumentException("Não entendi a hora da contagem (" + horaContada + ").");
        }
    }

    // ──────────────────────────────────────────────────────────────
    // LANÇAR — a entrada do celular e da página. O uid já gravado
    // devolve REPETIDO, o que torna o reenvio inofensivo.
    // ──────────────────────────────────────────────────────────────

    @Transactional
    public Gravacao lancar(Lancamento mensagem) {
        if (mensagem.uid() == null || mensagem.uid().isBlank() || mensagem.uid().length() > TETO_DO_UID) {
            throw new IllegalArgumentException("Lançamento sem identificação.");
        }
        if (existe("inv_lancamentos", mensagem.uid())) {
            return Gravacao.REPETIDO;
        }

        // O inventário vigente é quem recebe o lançamento.
        String inventarioUid = inventarios.vigente(mensagem.inventarioUid());
        Optional<Inventarios.Inventario> vivo = inventarios.porUid(inventarioUid);
        Inventarios.Inventario inventario = vivo.orElseThrow(() ->
                new IllegalArgumentException("Este inventário não existe mais. Atualize a tela."));

        if (mensagem.modo() == null || !MODOS.contains(mensagem.modo())) {
            throw new IllegalArgumentException("Modo de lançamento desconhecido: " + mensagem.modo());
        }

        if (mensagem.observacao() != null && mensagem.observacao().length() > TETO_DA_OBSERVACAO) {
            throw new IllegalArgumentException("A observação é longa demais: no máximo " + TETO_DA_OBSERVACAO + " letras.");
        }
        if (mensagem.codigoLido() != null && mensagem.codigoLido().length() > TETO_DO_CODIGO) {
            throw new IllegalArgumentException("O código lido é longo demais: no máximo " + TETO_DO_CODIGO + " caracteres.");
        }
        if (mensagem.validades() != null && mensagem.validades().size() > TETO_DE_VALIDADES) {
            throw new IllegalArgumentException("Datas de validade demais num lançamento só.");
        }

        Setores.Setor setor = setores.porUid(mensagem.setorUid()).filter(Setores.Setor::ativo)
                .orElseThrow(() -> new IllegalArgumentException("Este setor não existe ou foi desativado. Escolha outro setor."));
        if (mensagem.quantidadeMilesimo() < 0) {
            throw new IllegalArgumentException("A quantidade contada não pode ser negativa.");
        }
        String codigoLido = limpo(mensagem.codigoLido());
        if (mensagem.produtoId() == null && codigoLido == null) {
            throw new IllegalArgumentException("Informe o produto ou o código que foi lido.");
        }

        List<Validade> validades = validadesConferidas(mensagem);

        // A hora do aparelho, conferida contra a do servidor.
        String contadoEm = instanteConferido(mensagem.contadoEm(), Hora.agora(jdbc));

        Lancamento local = new Lancamento(
                mensagem.uid(),
                inventarioUid,
                setor.uid(),
                mensagem.produtoId(),
                codigoLido,
                mensagem.quantidadeMilesimo(),
                mensagem.modo(),
                validades,
                limpo(mensagem.observacao()),
                contadoEm,
                mensagem.usuarioId(),
                mensagem.usuarioNome(),
                // Sem origem informada, vale "celular".
                limpo(mensagem.origem()) == null ? "celular" : limpo(mensagem.origem()),
                // Inventário que não está aberto: o lançamento entra fora do prazo.
                !"aberto".equals(inventario.status()));
        inserir(local);
        saida.emitir("lancamento", local.uid(), local);
        return Gravacao.GRAVADO;
    }

    // ──────────────────────────────────────────────────────────────
    // RECEBER — o lançamento que chega de outra ponta; só se guarda,
    // uma vez por uid.
    // ──────────────────────────────────────────────────────────────

    @Transactional
    public Gravacao receber(Lancamento mensagem) {
        if (existe("inv_lancamentos", mensagem.uid())) {
            return Gravacao.REPETIDO;
        }
        // O inventário vigente manda; se já estiver fechado aqui, o
        // lançamento entra fora do prazo.
        String inventarioUid = inventarios.vigente(mensagem.inventarioUid());
        boolean fechado = inventarios.porUid(inventarioUid).map(i -> !"aberto".equals(i.status())).orElse(false);
        inserir(new Lancamento(
                mensagem.uid(), inventarioUid, mensagem.setorUid(), mensagem.produtoId(),
                mensagem.codigoLido(), mensagem.quantidadeMilesimo(), mensagem.modo(),
                mensagem.validades() == null ? List.of() : mensagem.validades(),
                mensagem.observacao(), mensagem.contadoEm(), mensagem.usuarioId(), mensagem.usuarioNome(),
                mensagem.origem() == null ? "celular" : mensagem.origem(),
                mensagem.foraDoPrazo() || fechado));
        return Gravacao.GRAVADO;
    }

    // ──────────────────────────────────────────────────────────────
    // ANULAR — o lançamento NÃO some: a anulação é um registro do
    // fato. A idempotência é o uid da anulação; anular duas vezes o
    // mesmo lançamento (uids diferentes) é REPETIDO, nunca o segundo
    // registro. Só quem lançou — ou o dono — desfaz.
    // ──────────────────────────────────────────────────────────────

    @Transactional
    public Gravacao anular(Anulacao mensagem, Usuario quem) {
        if (mensagem.uid() == null || mensagem.uid().isBlank()) {
            throw new IllegalArgumentException("Anulação sem identificação.");
        }
        if (existe("inv_anulacoes", mensagem.uid())) {
            return Gravacao.REPETIDO;
        }
        Lancamento lancamento = porUid(mensagem.lancamentoUid())
                .orElseThrow(() -> new IllegalArgumentException("Este lançamento não existe."));
        // Sem usuário, ou sendo o dono, qualquer lançamento pode ser
        // anulado; fora isso, só o de quem lançou.
        boolean ehDono = quem == null || quem.perfil().ehDono();
        if (!ehDono && !Objects.equals(lancamento.usuarioId(), Long.valueOf(quem.id()))) {
            throw new IllegalArgumentException("Só quem lançou, ou o dono, pode anular esta contagem.");
        }
        // REPETIDO também para o segundo uid sobre o mesmo alvo.
        if (anulado(lancamento.uid())) {
            return Gravacao.REPETIDO;
        }
        Anulacao local = new Anulacao(
                mensagem.uid(),
                lancamento.uid(),
                quem == null ? mensagem.usuarioNome() : quem.nome(),
                Hora.agora(jdbc));
        inserirAnulacao(local);
        saida.emitir("anulacao", local.uid(), local);
        return Gravacao.GRAVADO;
    }

    @Transactional
    public Gravacao receberAnulacao(Anulacao mensagem) {
        if (existe("inv_anulacoes", mensagem.uid())) {
            return Gravacao.REPETIDO;
        }
        inserirAnulacao(mensagem);
        return Gravacao.GRAVADO;
    }

    // ──────────────────────────────────────────────────────────────
    // VINCULAR — liga um produto a um lançamento que só tem o código
    // lido. O vínculo registra quem pôs e quando; lançamento que já
    // tem produto não se vincula.
    // ──────────────────────────────────────────────────────────────

    @Transactional
    public void vincular(String lancamentoUid, long produtoId, Usuario usuario) {
        Map<String, Object> l = jdbc.sql("SELECT produto_id FROM inv_lancamentos WHERE uid = :u")
                .param("u", lancamentoUid).query().listOfRows().stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Este lançamento não existe."));
        if (l.get("produto_id") != null) {
            throw new IllegalArgumentException("Este lançamento já tem produto. Para trocar, anule e lance de novo.");
        }
        boolean produtoExiste = jdbc.sql("SELECT COUNT(*) FROM produtos WHERE id = :p")
                .param("p", produtoId).query(Integer.class).single() > 0;
        if (!produtoExiste) {
            throw new IllegalArgumentException("Produto não encontrado.");
        }
        String anterior = jdbc.sql("SELECT atualizado_em FROM inv_vinculos WHERE lancamento_uid = :u")
                .param("u", lancamentoUid).query(String.class).optional().orElse(null);
        // O instante do vínculo fica depois do vínculo anterior, se houver.
        String quando = Hora.depoisDe(Hora.agora(jdbc), anterior);
        gravarVinculo(lancamentoUid, produtoId, usuario == null ? null : usuario.nome(), quando);

        Map<String, Object> corpo = new LinkedHashMap<>();
        corpo.put("lancamentoUid", lancamentoUid);
        corpo.put("produtoId", produtoId);
        corpo.put("usuarioNome", usuario == null ? null : usuario.nome());
        corpo.put("atualizadoEm", quando);
        // Cada vínculo sai com uid novo: um novo vínculo para o mesmo
        // lançamento é outro evento, não uma repetição.
        saida.emitir("vinculo", SaidaDoInventario.novoUid(), corpo);
    }

    @Transactional
    public boolean receberVinculo(String lancamentoUid, long produtoId, String usuarioNome, String atualizadoEm) {
        String atual = jdbc.sql("SELECT atualizado_em FROM inv_vinculos WHERE lancamento_uid = :u")
                .param("u", lancamentoUid).query(String.class).optional().orElse(null);
        // O mais novo vence; empate mantém o já gravado.
        if (atual != null && atual.compareTo(atualizadoEm) >= 0) {
            return false;
        }
        gravarVinculo(lancamentoUid, produtoId, usuarioNome, atualizadoEm);
        return true;
    }

    // ──────────────────────────────────────────────────────────────
    // LEITURA
    // ──────────────────────────────────────────────────────────────

    /** Os lançamentos válidos de um produto, contando o vínculo. */
    public List<Lancamento> validosDoProduto(String inventarioUid, long produtoId) {
        return jdbc.sql(SELECT + VALIDO + """
                   AND COALESCE(l.produto_id, v.produto_id) = :p
                 ORDER BY l.contado_em, l.uid
                """)
                .param("i", inventarioUid)
                .param("p", produtoId)
                .query((rs, n) -> mapear(rs, true))
                .list();
    }

    /** Os lançamentos válidos do inventário que têm produto. */
    public List<Lancamento> validosDoInventario(String inventarioUid) {
        return jdbc.sql(SELECT + VALIDO + """
                   AND COALESCE(l.produto_id, v.produto_id) IS NOT NULL
                 ORDER BY l.contado_em, l.uid
                """)
                .param("i", inventarioUid)
                .query((rs, n) -> mapear(rs, true))
                .list();
    }

    public Optional<Lancamento> porUid(String uid) {
        return jdbc.sql(SELECT + " WHERE l.uid = :u")
                .param("u", uid)
                .query((rs, n) -> mapear(rs, true))
                .optional();
    }

    /** Os lançamentos e anulações do inventário gravados depois dos seqs dados. */
    public Fatia desde(String inventarioUid, long lancamento, long anulacao) {
        record LancamentoLinha(long seq, Lancamento lancamento) {
        }
        record AnulacaoLinha(long seq, Anulacao anulacao) {
        }
        List<LancamentoLinha> lancados = jdbc.sql(SELECT + " WHERE l.inventario_uid = :i AND l.seq > :desde ORDER BY l.seq")
                .param("i", inventarioUid)
                .param("desde", lancamento)
                .query((rs, n) -> new LancamentoLinha(rs.getLong("seq"), mapear(rs, true)))
                .list();
        List<AnulacaoLinha> anulados = jdbc.sql("""
                SELECT a.seq, a.uid, a.lancamento_uid, a.usuario_nome, a.anulado_em
                  FROM inv_anulacoes a
                  LEFT JOIN inv_lancamentos l ON l.uid = a.lancamento_uid
                 WHERE a.seq > :desde AND (l.uid IS NULL OR l.inventario_uid = :i)
                 ORDER BY a.seq
                """)
                .param("i", inventarioUid)
                .param("desde", anulacao)
                .query((rs, n) -> new AnulacaoLinha(rs.getLong("seq"), new Anulacao(
                        rs.getString("uid"), rs.getString("lancamento_uid"),
                        rs.getString("usuario_nome"), rs.getString("anulado_em"))))
                .list();
        return new Fatia(
                lancados.stream().map(LancamentoLinha::lancamento).toList(),
                anulados.stream().map(AnulacaoLinha::anulacao).toList(),
                lancados.isEmpty() ? lancamento : lancados.get(lancados.size() - 1).seq(),
                anulados.isEmpty() ? anulacao : anulados.get(anulados.size() - 1).seq());
    }

    /** Os lançamentos válidos do inventário ainda sem produto. */
    public List<Lancamento> naoEncontrados(String inventarioUid) {
        return jdbc.sql(SELECT + VALIDO + """
                   AND COALESCE(l.produto_id, v.produto_id) IS NULL
                 ORDER BY l.contado_em, l.uid
                """)
                .param("i", inventarioUid)
                .query((rs, n) -> mapear(rs, false))
                .list();
    }

    // ──────────────────────────────────────────────────────────────
    // Internos
    // ──────────────────────────────────────────────────────────────

    /**
     * Confere as validades: cada uma com quantidade maior que zero e
     * data válida. Datas repetidas são somadas, e a soma não pode
     * passar do que foi contado.
     */
    private List<Validade> validadesConferidas(Lancamento mensagem) {
        if (mensagem.validades() == null || mensagem.validades().isEmpty()) {
            return List.of();
        }
        java.util.TreeMap<String, Long> somadas = new java.util.TreeMap<>();
        long conferido = 0L;
        for (Validade v : mensagem.validades()) {
            if (v == null || v.quantidadeMilesimo() <= 0) {
                throw new IllegalArgumentException("Cada validade precisa de uma quantidade maior que zero.");
            }
            Lotes.confereValidade(v.validade());
            somadas.merge(v.validade(), v.quantidadeMilesimo(), Long::sum);
            conferido += v.quantidadeMilesimo();
        }
        if (conferido > mensagem.quantidadeMilesimo()) {
            throw new IllegalArgumentException("As quantidades por validade somam mais do que foi contado.");
        }
        // Uma validade por data, com o total somado.
        List<Validade> normais = new ArrayList<>();
        somadas.forEach((data, quantia) -> normais.add(new Validade(data, quantia)));
        return normais;
    }

    /**
     * A hora da contagem no formato do banco. Sem hora, vale a do
     * servidor; adiantada dentro da folga, também; além da folga, é
     * recusada.
     */
    private static String instanteConferido(String horaContada, String agora) {
        if (horaContada == null || horaContada.isBlank()) {
            return agora;
        }
        java.time.LocalDateTime quando;
        try {
            quando = java.time.LocalDateTime.parse(
                    horaContada.trim().replace('T', ' '), Hora.NO_BANCO);
        } catch (java.time.format.DateTimeParseException e) {
            throw new IllegalArgumentException("Não entendi a hora da contagem (" + horaContada + ").");
        }
        java.time.LocalDateTime servidor = java.time.LocalDateTime.parse(agora, Hora.NO_BANCO);
        if (quando.isAfter(servidor.plusMinutes(MINUTOS_DE_FOLGA_NO_RELÓGIO))) {
            throw new IllegalArgumentException("A contagem está no futuro (" + quando.format(Hora.NO_BANCO)
                    + "). Confira a data e a hora do aparelho.");
        }
        return quando.isAfter(servidor) ? agora : quando.format(Hora.NO_BANCO);
    }

    private boolean existe(String tabela, String uid) {
        return jdbc.sql("SELECT COUNT(*) FROM " + tabela + " WHERE uid = :u")
                .param("u", uid).query(Integer.class).single() > 0;
    }

    private boolean anulado(String lancamentoUid) {
        return jdbc.sql("SELECT COUNT(*) FROM inv_anulacoes WHERE lancamento_uid = :u")
                .param("u", lancamentoUid).query(Integer.class).single() > 0;
    }

    private void inserir(Lancamento l) {
        jdbc.sql("""
                INSERT INTO inv_lancamentos (uid, inventario_uid, setor_uid, produto_id,
                    codigo_lido, quantidade_milesimo, modo, validades, observacao, contado_em,
                    usuario_id, usuario_nome, origem, fora_do_prazo)
                VALUES (:uid, :inventario, :setor, :produto, :codigo, :quantidade, :modo,
                    :validades, :observacao, :contadoEm, :usuarioId, :usuarioNome, :origem,
                    :foraDoPrazo)
                """)
                .param("uid", l.uid())
                .param("inventario", l.inventarioUid())
                .param("setor", l.setorUid())
                .param("produto", l.produtoId())
                .param("codigo", l.codigoLido())
                .param("quantidade", l.quantidadeMilesimo())
                .param("modo", l.modo())
                .param("validades", Json.escrever(l.validades()))
                .param("observacao", l.observacao())
                .param("contadoEm", l.contadoEm())
                .param("usuarioId", l.usuarioId())
                .param("usuarioNome", l.usuarioNome())
                .param("origem", l.origem())
                .param("foraDoPrazo", l.foraDoPrazo() ? 1 : 0)
                .update();
    }

    private void inserirAnulacao(Anulacao a) {
        jdbc.sql("""
                INSERT INTO inv_anulacoes (uid, lancamento_uid, usuario_nome, anulado_em)
                VALUES (:uid, :lancamento, :nome, :em)
                """)
                .param("uid", a.uid())
                .param("lancamento", a.lancamentoUid())
                .param("nome", a.usuarioNome())
                .param("em", a.anuladoEm())
                .update();
    }

    private void gravarVinculo(String lancamentoUid, long produtoId, String usuarioNome, String atualizadoEm) {
        jdbc.sql("""
                INSERT INTO inv_vinculos (lancamento_uid, produto_id, usuario_nome, atualizado_em)
                VALUES (:u, :p, :n, :em)
                ON CONFLICT(lancamento_uid) DO UPDATE SET
                    produto_id = :p, usuario_nome = :n, atualizado_em = :em
                """)
                .param("u", lancamentoUid)
                .param("p", produtoId)
                .param("n", usuarioNome)
                .param("em", atualizadoEm)
                .update();
    }

    private static String limpo(String texto) {
        return texto == null || texto.isBlank() ? null : texto.trim();
    }

    /**
     * {@code produtoEfetivo = true} lê o produto já com o vínculo (a
     * coluna COALESCE da SELECT); {@code false} lê só o produto gravado
     * no próprio lançamento.
     */
    private static Lancamento mapear(ResultSet rs, boolean produtoEfetivo) throws SQLException {
        String colunaProduto = produtoEfetivo ? "produto_efetivo" : "produto_id";
        Long produtoId = rs.getObject(colunaProduto) == null ? null : rs.getLong(colunaProduto);
        Long usuarioId = rs.getObject("usuario_id") == null ? null : rs.getLong("usuario_id");
        return new Lancamento(
                rs.getString("uid"),
                rs.getString("inventario_uid"),
                rs.getString("setor_uid"),
                produtoId,
                rs.getString("codigo_lido"),
                rs.getLong("quantidade_milesimo"),
                rs.getString("modo"),
                Json.ler(rs.getString("validades"), VALIDADES, List.of()),
                rs.getString("observacao"),
                rs.getString("contado_em"),
                usuarioId,
                rs.getString("usuario_nome"),
                rs.getString("origem"),
                rs.getInt("fora_do_prazo") == 1);
    }
}
