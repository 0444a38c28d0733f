/*
 * Manages cash-register sessions: opening with a starting amount, cash withdrawals (sangria) and
 * additions (suprimento), closing with a counted amount, and summaries for the closing screen.
 * Each method that changes a session first calls exigeLoja, so it throws when Origem reports
 * NUVEM; the read methods run anywhere. After each write, espelhar marks the session row and all
 * its movement rows in the Anotador so they can be mirrored from the store to the site. The
 * expected drawer cash comes from dinheiroNaGaveta; fechar stores it with the difference, and
 * fecharPorEspecie adds a per-payment-type breakdown.
 */
package br.com.norberel.pdv.caixa;

import br.com.norberel.pdv.comum.Colunas;
import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Anotador;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CaixaServico {

    /** Mensagem explicando que o caixa só se movimenta no computador da loja. */
    static final String SO_NA_LOJA =
            "O caixa se abre, sangra e fecha no computador da loja. " +
            "Pelo site você acompanha o caixa da loja como ele está.";

    private final JdbcClient jdbc;
    /**
     * Receives the table name, key column and id of each row that espelhar marks.
     */
    private final Anotador anotador;
    /**
     * Read by Origem.qualSou to tell store from cloud, and holds the one-time flag checked by
     * espelharOQueJaExistia.
     */
    private final ConfiguracaoServico configuracoes;

    public static class CaixaInvalido extends RuntimeException {
        public CaixaInvalido(String mensagem) { super(mensagem); }
    }

    @Autowired
    public CaixaServico(JdbcClient jdbc, Anotador anotador, ConfiguracaoServico configuracoes) {
        this.jdbc = jdbc;
        this.anotador = anotador;
        this.configuracoes = configuracoes;
    }

    /** Monta o anotador e as configurações a partir do próprio JdbcClient. */
    public CaixaServico(JdbcClient jdbc) {
        // Builds two separate ConfiguracaoServico instances over the same JdbcClient: one for the
        // Anotador and one for this service.
        this(jdbc, new Anotador(jdbc, new ConfiguracaoServico(jdbc)), new ConfiguracaoServico(jdbc));
    }

    /** Nome do usuário, se houver. */
    public java.util.Optional<String> nomeDoUsuario(Long usuarioId) {
        // A null id returns empty without a query; an id with no matching user also gives empty.
        if (usuarioId == null) return java.util.Optional.empty();

        return jdbc.sql("SELECT nome FROM usuarios WHERE id = :id")
                .param("id", usuarioId)
                .query(String.class)
                .optional();
    }

    @Transactional
    public Sessao abrir(long caixaId, Long usuarioId, long valorAberturaCent) {
        // Checks run in a fixed order before any insert: the location, a non-negative amount (zero
        // is accepted), no session already open on this register, and a register that exists and
        // is active.
        exigeLoja();

        if (valorAberturaCent < 0)
            throw new CaixaInvalido("Valor de abertura não pode ser negativo");

        // The throw inside ifPresent works because CaixaInvalido is unchecked; it aborts abrir
        // before the insert.
        sessaoAberta(caixaId).ifPresent(s -> {
            throw new CaixaInvalido("O caixa " + caixaId + " já está aberto na sessão " +
                    s.id() + ". Feche antes de abrir de novo.");
        });

        boolean existe = jdbc.sql("SELECT COUNT(*) FROM caixas WHERE id = :id AND ativo = 1")
                .param("id", caixaId)
                .query(Integer.class).single() > 0;
        if (!existe) throw new CaixaInvalido("Caixa " + caixaId + " não existe ou está inativo");

        // Receives the id the database generates for the new caixa_sessoes row.
        GeneratedKeyHolder chave = new GeneratedKeyHolder();

        jdbc.sql("""
                INSERT INTO caixa_sessoes (caixa_id, usuario_abertura_id, valor_abertura_cent,
                                           status)
                VALUES (:caixa, :usuario, :valor, 'aberto')
                """)
                .param("caixa", caixaId)
                .param("usuario", usuarioId)
                .param("valor", valorAberturaCent)
                .update(chave);

        long id = chave.getKey().longValue();
        // Marks the new session for mirroring. It is then reloaded through porId, so the result
        // carries the register name from the join and an empty movement list.
        espelhar(id);
        return porId(id);
    }

    /** Sessão aberta neste caixa, se houver. */
    public Optional<Sessao> sessaoAberta(long caixaId) {
        // map(this::porId) turns the found id into a full Sessao, movements included.
        return jdbc.sql("SELECT id FROM caixa_sessoes WHERE caixa_id = :c AND status = 'aberto'")
                .param("c", caixaId)
                .query(Long.class)
                .optional()
                .map(this::porId);
    }

    /**
     * Works in two steps: the first query maps the joined row with an empty movement list, then
     * the record is rebuilt with movimentos attached. Nullable columns such as the closing user
     * and the amounts go through Colunas.longOuNulo, and an unknown id throws CaixaInvalido.
     */
    public Sessao porId(long sessaoId) {
        Sessao base = jdbc.sql("""
                SELECT s.id, s.caixa_id, c.nome, s.usuario_abertura_id, s.aberto_em,
                       s.valor_abertura_cent, s.usuario_fechamento_id, s.fechado_em,
                       s.valor_informado_cent, s.valor_calculado_cent, s.diferenca_cent, s.status
                  FROM caixa_sessoes s JOIN caixas c ON c.id = s.caixa_id
                 WHERE s.id = :id
                """)
                .param("id", sessaoId)
                .query((rs, n) -> new Sessao(
                        rs.getLong(1), rs.getLong(2), rs.getString(3),
                        Colunas.longOuNulo(rs, 4), rs.getString(5),
                        rs.getLong(6), Colunas.longOuNulo(rs, 7), rs.getString(8),
                        Colunas.longOuNulo(rs, 9), Colunas.longOuNulo(rs, 10),
                        Colunas.longOuNulo(rs, 11), Sessao.Status.de(rs.getString(12)), List.of()))
                .optional()
                .orElseThrow(() -> new CaixaInvalido("Sessão " + sessaoId + " não existe"));

        return new Sessao(base.id(), base.caixaId(), base.caixaNome(),
                base.usuarioAberturaId(), base.abertoEm(), base.valorAberturaCent(),
                base.usuarioFechamentoId(), base.fechadoEm(), base.valorInformadoCent(),
                base.valorCalculadoCent(), base.diferencaCent(), base.status(),
                movimentos(sessaoId));
    }

    /** Tirar dinheiro da gaveta (sangria). */
    @Transactional
    public Sessao sangria(long sessaoId, long valorCent, String observacao, Long usuarioId) {
        // Location and open-session checks run before the amount checks. A zero or negative amount
        // is rejected, and so is an amount larger than the cash currently in the drawer.
        exigeLoja();
        exigeAberta(sessaoId);
        if (valorCent <= 0)
            throw new CaixaInvalido("Sangria tem de ser maior que zero");

        // Example: opening 10000, cash sales 5000 and an earlier sangria of 3000 give 12000
        // available, so a sangria of 15000 is refused and one of 12000 is accepted.
        long disponivel = dinheiroNaGaveta(sessaoId);
        if (valorCent > disponivel)
            throw new CaixaInvalido("Não há %s na gaveta para sangrar — o disponível é %s"
                    .formatted(Valores.reais(valorCent), Valores.reais(disponivel)));

        lancar(sessaoId, "sangria", valorCent, observacao, usuarioId);
        return porId(sessaoId);
    }

    /** Colocar dinheiro no caixa (suprimento). */
    @Transactional
    public Sessao suprimento(long sessaoId, long valorCent, String observacao, Long usuarioId) {
        // Unlike sangria, a suprimento has no upper limit; only a positive amount is required.
        exigeLoja();
        exigeAberta(sessaoId);
        if (valorCent <= 0)
            throw new CaixaInvalido("Suprimento tem de ser maior que zero");

        lancar(sessaoId, "suprimento", valorCent, observacao, usuarioId);
        return porId(sessaoId);
    }

    /**
     * Fecha o caixa. O operador informa o que contou; o sistema calcula o
     * esperado e grava a diferença.
     */
    @Transactional
    public Sessao fechar(long sessaoId, long valorInformadoCent, Long usuarioId) {
        exigeLoja();
        exigeAberta(sessaoId);

        if (valorInformadoCent < 0)
            throw new CaixaInvalido("Valor contado não pode ser negativo");

        // An open sale blocks closing only if it is not on hold and has at least one non-cancelled
        // item, so an open sale with no items, or only cancelled ones, does not block.
        Integer emAndamento = jdbc.sql("""
                SELECT COUNT(*) FROM vendas v
                 WHERE v.sessao_id = :s AND v.status = 'aberta' AND v.em_espera = 0
                   AND EXISTS (SELECT 1 FROM venda_itens i
                                WHERE i.venda_id = v.id AND i.cancelado = 0)
                """)
                .param("s", sessaoId)
                .query(Integer.class).single();
        if (emAndamento > 0)
            throw new CaixaInvalido("Há venda em andamento neste caixa. " +
                    "Finalize ou cancele antes de fechar.");

        // Compra guardada (em espera) esperando cliente também impede o fechamento.
        Integer guardadas = jdbc.sql("""
                SELECT COUNT(*) FROM vendas
                 WHERE (sessao_id = :s OR sessao_id IS NULL)
                   AND status = 'aberta' AND em_espera = 1
                """)
                .param("s", sessaoId)
                .query(Integer.class).single();
        // The count also includes held sales with a null sessao_id, so held sales not tied to any
        // session block the closing of every session.
        if (guardadas > 0)
            throw new CaixaInvalido("Há %d compra(s) guardada(s) esperando cliente. ".formatted(guardadas) +
                    "Retome e finalize, ou cancele, antes de fechar o caixa.");

        // Computed after the blocking checks and inside the same transaction as the update below.
        long esperado = dinheiroNaGaveta(sessaoId);
        // A positive value means more cash was counted than expected. Example: expected 12000,
        // counted 11500 gives a difference of -500.
        long diferenca = valorInformadoCent - esperado;

        // fechado_em uses SQLite's datetime('now','localtime'), so the timestamp comes from the
        // database's local clock.
        jdbc.sql("""
                UPDATE caixa_sessoes
                   SET status = 'fechado',
                       fechado_em = datetime('now','localtime'),
                       usuario_fechamento_id = :usuario,
                       valor_informado_cent = :informado,
                       valor_calculado_cent = :esperado,
                       diferenca_cent = :diferenca
                 WHERE id = :id
                """)
                .param("usuario", usuarioId)
                .param("informado", valorInformadoCent)
                .param("esperado", esperado)
                .param("diferenca", diferenca)
                .param("id", sessaoId)
                .update();

        // Marks the session again so the closed status and the amounts reach the mirror.
        espelhar(sessaoId);
        return porId(sessaoId);
    }

    /**
     * Resumo da sessão para a tela de fechamento.
     *
     * @param revelarDinheiro false com a sessão ainda aberta devolve o resumo cego,
     *        sem o número esperado.
     */
    public ResumoCaixa resumo(long sessaoId, boolean revelarDinheiro) {
        Sessao sessao = porId(sessaoId);
        long suprimentos = somaMovimentos(sessaoId, "suprimento");
        long sangrias = somaMovimentos(sessaoId, "sangria");
        // Cash sales plus fiado received in cash, minus cash refunds; the opening amount and the
        // movements are added only in the total passed to ResumoCaixa below.
        long dinheiro = vendasPorTipo(sessaoId, true)
                + OutrasEntradasDaGaveta.fiadoRecebido(jdbc, sessaoId, true)
                - OutrasEntradasDaGaveta.devolvidoEmDinheiro(jdbc, sessaoId);
        // Non-cash sales plus fiado received in other forms; refunds are subtracted only from the
        // cash figure.
        long outras = vendasPorTipo(sessaoId, false)
                + OutrasEntradasDaGaveta.fiadoRecebido(jdbc, sessaoId, false);

        int quantidadeVendas = jdbc.sql("SELECT COUNT(*) FROM vendas WHERE sessao_id = :s AND status = 'fechada'")
                .param("s", sessaoId)
                .query(Integer.class).single();

        // Lists only non-cash forms, grouped by name and type and sorted by name; cash is shown
        // through the dinheiro figure instead.
        List<ResumoCaixa.PorForma> porForma = jdbc.sql("""
                SELECT f.nome, f.tipo, SUM(p.valor_cent), COUNT(*)
                  FROM venda_pagamentos p
                  JOIN vendas v          ON v.id = p.venda_id
                  JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
                 WHERE v.sessao_id = :s AND v.status = 'fechada' AND f.tipo <> 'dinheiro'
                 GROUP BY f.nome, f.tipo ORDER BY f.nome
                """)
                .param("s", sessaoId)
                .query((rs, n) -> new ResumoCaixa.PorForma(
                        rs.getString(1), rs.getString(2), rs.getLong(3), rs.getInt(4)))
                .list();
        // Copied into an ArrayList this method owns so the fiado rows can be appended with addAll.
        porForma = new ArrayList<>(porForma);
        porForma.addAll(OutrasEntradasDaGaveta.fiadoPorForma(jdbc, sessaoId));

        // The expected drawer total uses the same formula as dinheiroNaGaveta. Example: opening
        // 10000, dinheiro 5000, suprimentos 2000 and sangrias 3000 give 14000.
        ResumoCaixa completo = new ResumoCaixa(sessaoId, sessao.status(), sessao.valorAberturaCent(),
                suprimentos, sangrias, dinheiro, outras, quantidadeVendas, porForma,
                sessao.valorAberturaCent() + dinheiro + suprimentos - sangrias,
                sessao.valorInformadoCent(), sessao.diferencaCent());

        boolean jaContou = sessao.status() == Sessao.Status.FECHADO;
        // The blind version is returned only when the caller asks not to reveal it and the session
        // is not yet FECHADO; a closed session always returns the full summary.
        return !revelarDinheiro && !jaContou ? completo.cego() : completo;
    }

    /**
     * contadoCent and diferencaCent are null for a payment type that was expected but not counted
     * at closing.
     */
    public record EspecieConferida(String especie, long esperadoCent, Long contadoCent, Long diferencaCent) {}

    /**
     * O esperado desta sessão, separado pela forma de pagamento — para conferir
     * o movimento do caixa todo, e não só a gaveta.
     */
    public java.util.Map<String, Long> esperadoPorEspecie(long sessaoId) {
        // LinkedHashMap keeps the order of insertion: the sale payment types first, then fiado
        // types, then the dinheiro adjustment. merge sums values that share a type.
        java.util.Map<String, Long> porEspecie = new java.util.LinkedHashMap<>();

        jdbc.sql("""
                SELECT f.tipo, COALESCE(SUM(p.valor_cent), 0)
                  FROM venda_pagamentos p
                  JOIN vendas v           ON v.id = p.venda_id
                  JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
                 WHERE v.sessao_id = :s AND v.status = 'fechada'
                 GROUP BY f.tipo
                """)
                .param("s", sessaoId)
                .query((rs, n) -> java.util.Map.entry(rs.getString(1), rs.getLong(2)))
                .list().forEach(e -> porEspecie.merge(e.getKey(), e.getValue(), Long::sum));

        // Recebimentos de venda a prazo (fiado) entram pela forma em que foram
        // recebidos.
        OutrasEntradasDaGaveta.fiadoRecebidoPorTipo(jdbc, sessaoId)
                .forEach((tipo, valor) -> porEspecie.merge(tipo, valor, Long::sum));

        // O dinheiro esperado é o que tem na gaveta: abertura + suprimentos
        // − sangrias − devolvidos em dinheiro, somados às entradas em dinheiro.
        Sessao s = porId(sessaoId);
        // Leaves out cash sales and cash fiado because those were already merged in under their
        // type. The key dinheiro therefore ends up equal to dinheiroNaGaveta.
        long naGaveta = s.valorAberturaCent()
                + somaMovimentos(sessaoId, "suprimento")
                - somaMovimentos(sessaoId, "sangria")
                - OutrasEntradasDaGaveta.devolvidoEmDinheiro(jdbc, sessaoId);
        // After this merge the key dinheiro is always present, even with no cash sales. Example:
        // cash sales of 5000 and an opening of 10000 give dinheiro 15000.
        porEspecie.merge("dinheiro", naGaveta, Long::sum);

        return porEspecie;
    }

    /**
     * Fecha o caixa conferindo cada forma de pagamento separadamente. O
     * dinheiro contado define o fechamento (e a diferença); as demais, quando
     * contadas, ficam registradas para conferência.
     */
    @Transactional
    public Sessao fecharPorEspecie(long sessaoId, java.util.Map<String, Long> contados, Long usuarioId) {
        // Both checks run before any write, so an invalid call leaves nothing recorded.
        exigeLoja();
        exigeAberta(sessaoId);

        java.util.Map<String, Long> esperado = esperadoPorEspecie(sessaoId);
        // Every counted type must appear in the expected map; since dinheiro is always present, a
        // cash count is always accepted.
        for (String especie : contados.keySet()) {
            if (!esperado.containsKey(especie))
                throw new CaixaInvalido("Não há movimento em \"" + especie +
                        "\" nesta sessão para conferir.");
        }

        // A missing cash count is treated as zero, so fechar records the whole expected cash
        // amount as a shortfall.
        long contadoEmDinheiro = contados.getOrDefault("dinheiro", 0L);
        // Called on this, so it runs inside this method's transaction. It repeats the location and
        // open checks, enforces the blocking-sale rules, and closes with the cash count.
        Sessao fechada = fechar(sessaoId, contadoEmDinheiro, usuarioId);

        // Loops over every expected type, whether counted or not: an uncounted type gets a null
        // count and a null difference.
        for (java.util.Map.Entry<String, Long> e : esperado.entrySet()) {
            Long contado = contados.get(e.getKey());
            Long diferenca = contado == null ? null : contado - e.getValue();
            // The upsert on (sessao_id, especie) makes a repeated write for the same session and
            // type replace the stored values.
            jdbc.sql("""
                    INSERT INTO caixa_fechamento_especies
                        (sessao_id, especie, esperado_cent, contado_cent, diferenca_cent)
                    VALUES (:s, :e, :esp, :con, :dif)
                    ON CONFLICT(sessao_id, especie) DO UPDATE SET
                        esperado_cent = :esp, contado_cent = :con, diferenca_cent = :dif
                    """)
                    .param("s", sessaoId)
                    .param("e", e.getKey())
                    .param("esp", e.getValue())
                    .param("con", contado)
                    .param("dif", diferenca)
                    .update();
        }
        // Returns the session exactly as fechar loaded it.
        return fechada;
    }

    /** O que foi conferido no fechamento, por espécie. */
    public List<EspecieConferida> conferenciaDaSessao(long sessaoId) {
        return jdbc.sql("""
                SELECT especie, esperado_cent, contado_cent, diferenca_cent
                  FROM caixa_fechamento_especies
                 WHERE sessao_id = :s ORDER BY especie
                """)
                .param("s", sessaoId)
                .query((rs, n) -> {
                    // getLong returns 0 for SQL NULL, so wasNull is read right after each call to
                    // tell a real zero from an uncounted value.
                    long contado = rs.getLong("contado_cent");
                    Long contadoOuNulo = rs.wasNull() ? null : contado;
                    long dif = rs.getLong("diferenca_cent");
                    Long difOuNulo = rs.wasNull() ? null : dif;
                    return new EspecieConferida(
                            rs.getString("especie"), rs.getLong("esperado_cent"),
                            contadoOuNulo, difOuNulo);
                })
                .list();
    }

    /**
     * Example: opening 10000, cash sales 5000, cash fiado 1000, cash refund 500, suprimento 2000
     * and sangria 3000 give 14500.
     */
    long dinheiroNaGaveta(long sessaoId) {
        Sessao s = porId(sessaoId);
        return s.valorAberturaCent()
                + vendasPorTipo(sessaoId, true)
                + OutrasEntradasDaGaveta.fiadoRecebido(jdbc, sessaoId, true)
                // O que foi devolvido em dinheiro sai da gaveta.
                - OutrasEntradasDaGaveta.devolvidoEmDinheiro(jdbc, sessaoId)
                + somaMovimentos(sessaoId, "suprimento")
                - somaMovimentos(sessaoId, "sangria");
    }

    /**
     * porId throws first if the session is unknown; any status other than ABERTO is reported as
     * already closed.
     */
    private void exigeAberta(long sessaoId) {
        if (porId(sessaoId).status() != Sessao.Status.ABERTO)
            throw new CaixaInvalido("A sessão " + sessaoId + " já está fechada");
    }

    /**
     * The insert comes before espelhar, so the new movement id is among those it marks.
     */
    private void lancar(long sessaoId, String tipo, long valorCent, String observacao, Long usuarioId) {
        jdbc.sql("""
                INSERT INTO caixa_movimentos (sessao_id, tipo, valor_cent, observacao, usuario_id)
                VALUES (:s, :t, :v, :o, :u)
                """)
                .param("s", sessaoId)
                .param("t", tipo)
                .param("v", valorCent)
                .param("o", observacao)
                .param("u", usuarioId)
                .update();
        espelhar(sessaoId);
    }

    /** O caixa é feito na loja: a criação/edição das sessões só acontece lá. */
    private boolean souONuvem() {
        return Origem.qualSou(configuracoes) == Origem.Qual.NUVEM;
    }

    private void exigeLoja() {
        if (souONuvem()) throw new CaixaInvalido(SO_NA_LOJA);
    }

    // --- espelho (loja → site) ---
    // Reenviar a sessão inteira é seguro de repetir: os movimentos saem com os
    // mesmos ids.

    void espelhar(long sessaoId) {
        // Does nothing in the cloud. Otherwise it marks the session row, then every movement row
        // of the session in id order, so repeating the call marks the same rows again.
        if (souONuvem()) return;
        anotador.anotarLinha("caixa_sessoes", "id", sessaoId);
        jdbc.sql("SELECT id FROM caixa_movimentos WHERE sessao_id = :s ORDER BY id")
                .param("s", sessaoId)
                .query(Long.class).list()
                .forEach(id -> anotador.anotarLinha("caixa_movimentos", "id", id));
    }

    /**
     * Anota todas as sessões que já existiam antes do espelho. Roda uma vez só:
     * depois grava a marca em "sincronia.caixa_espelhado".
     */
    @Transactional
    public int espelharOQueJaExistia() {
        // Returns 0 without doing anything in the cloud, or once the flag already reads "1".
        if (souONuvem() || "1".equals(configuracoes.texto("sincronia.caixa_espelhado").orElse(null))) {
            return 0;
        }
        // Every session is marked, whatever its status; the flag is written only after all of
        // them, in the same transaction, and the method returns how many were marked.
        List<Long> sessoes = jdbc.sql("SELECT id FROM caixa_sessoes ORDER BY id")
                .query(Long.class).list();
        sessoes.forEach(this::espelhar);
        configuracoes.grava("sincronia.caixa_espelhado", "1");
        return sessoes.size();
    }

    private long somaMovimentos(long sessaoId, String tipo) {
        // COALESCE turns an empty sum into 0, so a session with no movements of this type adds
        // nothing.
        return jdbc.sql("SELECT COALESCE(SUM(valor_cent), 0) FROM caixa_movimentos " +
                "WHERE sessao_id = :s AND tipo = :t")
                .param("s", sessaoId)
                .param("t", tipo)
                .query(Long.class)
                .single();
    }

    /**
     * Sums payments of closed sales only. SQLite evaluates (f.tipo = 'dinheiro') to 1 or 0, so
     * true selects cash payments and false selects every other form.
     */
    private long vendasPorTipo(long sessaoId, boolean apenasDinheiro) {
        return jdbc.sql("""
                SELECT COALESCE(SUM(p.valor_cent), 0)
                  FROM venda_pagamentos p
                  JOIN vendas v           ON v.id = p.venda_id
                  JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
                 WHERE v.sessao_id = :s AND v.status = 'fechada'
                   AND (f.tipo = 'dinheiro') = :dinheiro
                """)
                .param("s", sessaoId)
                .param("dinheiro", apenasDinheiro ? 1 : 0)
                .query(Long.class)
                .single();
    }

    /**
     * Movements come in id order, the same order in which espelhar marks them.
     */
    private List<Sessao.Movimento> movimentos(long sessaoId) {
        return jdbc.sql("""
                SELECT id, tipo, valor_cent, observacao, usuario_id, criado_em
                  FROM caixa_movimentos WHERE sessao_id = :s ORDER BY id
                """)
                .param("s", sessaoId)
                .query((rs, n) -> new Sessao.Movimento(
                        rs.getLong(1), rs.getString(2), rs.getLong(3),
                        rs.getString(4), Colunas.longOuNulo(rs, 5), rs.getString(6)))
                .list();
    }
}
