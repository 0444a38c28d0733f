package br.com.norberel.pdv.caixa;

import br.com.norberel.pdv.relatorio.VendasDetalhadas;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Monta, depois de fechar o caixa, o resumo do dia: o quanto vendeu, por qual
 * forma entrou, o movimento por hora, o que vendeu, como estava a gaveta e a
 * relação de cada venda. {@link ResumoCaixa} tem os números que o caixa usa para
 * conferir a gaveta; este serviço monta o depois.
 */
@Service
public class FechamentoDoCaixa {

    /**
     * Tudo o que a tela de fechamento exibe, num pacote só.
     *
     * @param gaveta é a conta do dinheiro, mostrada passo a passo.
     */
    public record Fechamento(long sessaoId, String caixa, String abertoEm, String fechadoEm,
                             String abriu, String fechou, Totais totais, List<PorForma> formas,
                             List<PorHora> horas, List<ProdutoDoDia> produtos, List<VendaDoDia> vendas,
                             Gaveta gaveta, List<Movimento> movimentos) {}

    /**
     * {@code maiorVendaCent} responde à pergunta que os totais sozinhos não
     * respondem: foi uma venda grande ou muitas pequenas.
     */
    public record Totais(int vendas, int itens, long subtotalCent, long descontoCent,
                         long acrescimoCent, long totalCent, long ticketMedioCent,
                         long maiorVendaCent, int canceladas, long canceladoCent) {}

    /** Quanto entrou por forma, e quantas vendas a tocaram. */
    public record PorForma(String forma, String tipo, int vendas, long valorCent) {}

    /** Horas cheias, como o relógio marca ("14" = entre 14h e 14h59). */
    public record PorHora(int hora, int vendas, long totalCent) {}

    /** Para montar o ranking dos mais vendidos da sessão. */
    public record ProdutoDoDia(Long produtoId, String descricao, String unidade,
                               long quantidadeMilesimo, int vendas, long totalCent) {}

    /**
     * @param status é o da venda (fechada ou cancelada).
     * @param formas vem formatado pelo banco ("Dinheiro + Pix" quando a venda foi
     *               dividida). {@code nota} é a NFC-e que a venda recebeu, já
     *               formatada ("NFC-e 12", com " (contingência)" ou o status entre
     *               parênteses se não foi autorizada).
     */
    public record VendaDoDia(long vendaId, Long numero, String quando, String status,
                             int itens, long subtotalCent, long descontoCent, long acrescimoCent,
                             long totalCent, String formas, String nota, String motivoCancelamento) {}

    /**
     * A conta da gaveta, passo a passo: esperado = abertura + dinheiro das vendas +
     * fiado recebido em dinheiro − devolvido em dinheiro + suprimentos − sangrias.
     * {@code contadoCent} e {@code diferencaCent} vêm nulos quando não houve contagem.
     */
    public record Gaveta(long aberturaCent, long dinheiroCent, long suprimentosCent,
                         long sangriasCent, long esperadoCent, Long contadoCent,
                         Long diferencaCent, long fiadoRecebidoCent, long devolvidoCent) {}

    /** Período de uma sessão já fechada do caixa. */
    public record UltimoFechamento(long sessaoId, String abertoEm, String fechadoEm) {}

    /**
     * Cada sangria/suprimento da sessão.
     *
     * @param tipo é 'sangria' ou 'suprimento'.
     * @param observacao é a nota digitada no lançamento; null quando não houve.
     */
    public record Movimento(String tipo, long valorCent, String quando, String observacao) {}

    /**
     * The session row as read. informadoCent and diferencaCent stay null when the drawer was never
     * counted, so that case is not mistaken for a count of zero.
     */
    private record Cabeca(String status, String caixa, String quandoAbriu,
                          String quandoFechou, String abriuPor, String fechouPor,
                          long aberturaCent, Long informadoCent, Long diferencaCent) {}

    private final JdbcClient jdbc;
    private final VendasDetalhadas detalhadas;

    /**
     * @param detalhadas monta a ficha de venda ({@code detalhe}).
     */
    @Autowired
    public FechamentoDoCaixa(JdbcClient jdbc, VendasDetalhadas detalhadas) {
        this.jdbc = jdbc;
        this.detalhadas = detalhadas;
    }

    /** Conveniência para montar o serviço avulso, fora do contêiner. */
    public FechamentoDoCaixa(JdbcClient jdbc) {
        // Builds its own VendasDetalhadas over the same JdbcClient, so the sale detail reads from
        // the same database as the summary.
        this(jdbc, new VendasDetalhadas(jdbc));
    }

    /**
     * A sessão mais recentemente fechada deste caixa. Vazio quando o caixa nunca
     * foi fechado.
     */
    public Optional<UltimoFechamento> ultimo(long caixaId) {
        // The id breaks ties when two sessions carry the same fechado_em text, so the same session
        // always comes back. LIMIT 1 keeps optional() from seeing more than one row.
        return jdbc.sql("""
                SELECT id, aberto_em, fechado_em FROM caixa_sessoes
                 WHERE caixa_id = :c AND status = 'fechado'
                 ORDER BY fechado_em DESC, id DESC LIMIT 1
                """)
                .param("c", caixaId)
                .query((rs, n) -> new UltimoFechamento(rs.getLong(1), rs.getString(2),
                        rs.getString(3)))
                .optional();
    }

    /**
     * A ficha completa de uma venda do dia. A venda só abre se for desta sessão e
     * a sessão já estiver fechada.
     */
    public VendasDetalhadas.Detalhe vendaDaSessao(long sessaoId, long vendaId) {
        // One count checks three things at once: the sale exists, it belongs to this session, and
        // the session is closed. If any of them fails, the result is 0.
        boolean daSessaoFechada = jdbc.sql(
                        "SELECT COUNT(*) FROM vendas v JOIN caixa_sessoes s ON s.id = v.sessao_id "
                                + "WHERE v.id = :v AND s.id = :s AND s.status = 'fechado'")
                .param("v", vendaId).param("s", sessaoId)
                .query(Integer.class).single() > 0;
        // A missing sale, a sale from another session and an open session all give the same
        // message.
        if (!daSessaoFechada) {
            throw new CaixaServico.CaixaInvalido("Esta venda não é deste fechamento de caixa.");
        }
        // The detail is loaded only after the check, so a sale from an open session is never shown
        // here.
        return detalhadas.detalhe(vendaId);
    }

    /**
     * @throws CaixaServico.CaixaInvalido se a sessão não existe ou ainda está aberta.
     */
    public Fechamento daSessao(long sessaoId) {
        var cabeca = jdbc.sql("""
                SELECT s.status, c.nome, s.aberto_em, s.fechado_em,
                       ua.nome, uf.nome, s.valor_abertura_cent,
                       s.valor_informado_cent, s.diferenca_cent
                  FROM caixa_sessoes s
                  JOIN caixas c ON c.id = s.caixa_id
                  LEFT JOIN usuarios ua ON ua.id = s.usuario_abertura_id
                  LEFT JOIN usuarios uf ON uf.id = s.usuario_fechamento_id
                 WHERE s.id = :s
                """)
                .param("s", sessaoId)
                .query((rs, n) -> {
                    // getLong gives 0 for SQL NULL. wasNull must be read right after each column,
                    // before the next getLong, or "not counted" turns into 0.
                    Long informadoCent = rs.getLong(8);
                    if (rs.wasNull()) informadoCent = null;
                    Long diferencaCent = rs.getLong(9);
                    if (rs.wasNull()) diferencaCent = null;

                    return new Cabeca(rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getString(6),
                            rs.getLong(7), informadoCent, diferencaCent);
                })
                .optional()
                .orElseThrow(() -> new CaixaServico.CaixaInvalido("Sessão de caixa não encontrada."));

        // This check has to come before any totals or the drawer figures are read. Otherwise the
        // expected amount would be shown while the count is still pending.
        if (!"fechado".equals(cabeca.status())) {
            throw new CaixaServico.CaixaInvalido("O resumo do dia aparece depois de fechar o caixa — antes, ele mostraria quanto deveria haver na gaveta e desfaria a contagem cega.");
        }

        // The counted amount and the difference come from the session row as saved at closing. The
        // expected amount is recomputed from the current sale, movement, credit and refund rows.
        Gaveta gaveta = gaveta(sessaoId, cabeca.aberturaCent(), cabeca.informadoCent(), cabeca.diferencaCent());

        return new Fechamento(sessaoId, cabeca.caixa(), cabeca.quandoAbriu(), cabeca.quandoFechou(),
                cabeca.abriuPor(), cabeca.fechouPor(), totais(sessaoId), formas(sessaoId),
                horas(sessaoId), produtos(sessaoId), vendas(sessaoId), gaveta, movimentos(sessaoId));
    }

    // --- Totais -------------------------------------------------------------------------------

    private Totais totais(long sessaoId) {
        // Só vendas fechadas; itens cancelados não entram na contagem de itens.
        return jdbc.sql("""
                SELECT COUNT(*),
                       COALESCE(SUM((SELECT COUNT(*) FROM venda_itens i
                                      WHERE i.venda_id = v.id AND i.cancelado = 0)), 0),
                       COALESCE(SUM(v.subtotal_cent), 0), COALESCE(SUM(v.desconto_cent), 0),
                       COALESCE(SUM(v.acrescimo_cent), 0), COALESCE(SUM(v.total_cent), 0),
                       COALESCE(MAX(v.total_cent), 0)
                  FROM vendas v
                 WHERE v.sessao_id = :s AND v.status = 'fechada'
                """)
                .param("s", sessaoId)
                .query((rs, n) -> {
                    int qtd = rs.getInt(1);
                    long totalCent = rs.getLong(6);

                    // Ticket médio = total ÷ vendas; sem venda nenhuma não há média para tirar.
                    Long[] canceladas = canceladas(sessaoId);
                    // Ticket médio is rounded to the nearest cent. For example, 1001 cents over 2
                    // sales gives 500.5, which becomes 501; 1000 over 3 gives 333. With no sales
                    // the value is 0.
                    return new Totais(qtd, rs.getInt(2), rs.getLong(3), rs.getLong(4),
                            rs.getLong(5), totalCent,
                            qtd == 0 ? 0L : Math.round((double) totalCent / qtd),
                            rs.getLong(7), canceladas[0].intValue(), canceladas[1]);
                })
                .single();
    }

    /** [quantidade, centavos] das vendas canceladas que chegaram a ter itens. */
    private Long[] canceladas(long sessaoId) {
        // The EXISTS filter leaves out sales cancelled before any item was added, so empty carts
        // don't count. COUNT always returns one row, so single() holds even with no cancellations.
        return jdbc.sql("""
                SELECT COUNT(*), COALESCE(SUM(v.total_cent), 0)
                  FROM vendas v
                 WHERE v.sessao_id = :s AND v.status = 'cancelada'
                   AND EXISTS (SELECT 1 FROM venda_itens i WHERE i.venda_id = v.id)
                """)
                .param("s", sessaoId)
                .query((rs, n) -> new Long[]{rs.getLong(1), rs.getLong(2)})
                .single();
    }

    // --- Formas -------------------------------------------------------------------------------

    private List<PorForma> formas(long sessaoId) {
        // Compra mista conta nas duas formas.
        return jdbc.sql("""
                SELECT COALESCE(f.nome, 'Outra'), COALESCE(f.tipo, 'outro'),
                       COUNT(DISTINCT v.id), COALESCE(SUM(p.valor_cent), 0) AS valor
                  FROM venda_pagamentos p
                  JOIN vendas v ON v.id = p.venda_id
                  LEFT JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
                 WHERE v.sessao_id = :s AND v.status = 'fechada'
                 GROUP BY f.id
                 ORDER BY valor DESC
                """)
                .param("s", sessaoId)
                .query((rs, n) -> new PorForma(rs.getString(1), rs.getString(2),
                        rs.getInt(3), rs.getLong(4)))
                .list();
    }

    /**
     * The hour is taken from the stored text of data_hora by SQLite's strftime, with no time zone
     * conversion. Hours with no sales are absent from the list, not rows with zero.
     */
    private List<PorHora> horas(long sessaoId) {
        return jdbc.sql("""
                SELECT CAST(strftime('%H', v.data_hora) AS INTEGER), COUNT(*), SUM(v.total_cent)
                  FROM vendas v
                 WHERE v.sessao_id = :s AND v.status = 'fechada'
                 GROUP BY 1 ORDER BY 1
                """)
                .param("s", sessaoId)
                .query((rs, n) -> new PorHora(rs.getInt(1), rs.getInt(2), rs.getLong(3)))
                .list();
    }

    // --- Produtos -----------------------------------------------------------------------------

    private List<ProdutoDoDia> produtos(long sessaoId) {
        // Agrupa pelo cadastro quando o item tem um; item avulso (produto_id NULL) fica numa
        // linha própria — o -i.id evita que dois avulsos diferentes virem um. O JOIN com o
        // cadastro traz a descrição e a unidade atuais; o MAX(i.descricao) só vale quando
        // não há cadastro.
        return jdbc.sql("""
                SELECT i.produto_id, COALESCE(p.descricao, MAX(i.descricao)),
                       COALESCE(p.unidade_venda, MAX(i.unidade)),
                       SUM(i.quantidade_milesimo), COUNT(DISTINCT v.id), SUM(i.total_cent) AS total
                  FROM venda_itens i
                  JOIN vendas v ON v.id = i.venda_id
                  LEFT JOIN produtos p ON p.id = i.produto_id
                 WHERE v.sessao_id = :s AND v.status = 'fechada' AND i.cancelado = 0
                 GROUP BY COALESCE(i.produto_id, -i.id)
                 ORDER BY total DESC
                """)
                .param("s", sessaoId)
                .query((rs, n) -> {
                    // produto_id is null for a loose item with no catalogue entry. wasNull keeps
                    // that from turning into 0.
                    Long produtoId = rs.getLong(1);
                    if (rs.wasNull()) produtoId = null;

                    return new ProdutoDoDia(produtoId, rs.getString(2), rs.getString(3),
                            rs.getLong(4), rs.getInt(5), rs.getLong(6));
                })
                .list();
    }

    // --- Vendas -------------------------------------------------------------------------------

    private List<VendaDoDia> vendas(long sessaoId) {
        // As formas de cada venda saem juntas ("Dinheiro + Pix") quando a compra foi mista.
        return jdbc.sql("""
                SELECT v.id, v.numero, v.data_hora, v.status,
                       (SELECT COUNT(*) FROM venda_itens i WHERE i.venda_id = v.id AND i.cancelado = 0),
                       v.subtotal_cent, v.desconto_cent, v.acrescimo_cent, v.total_cent,
                       (SELECT GROUP_CONCAT(nome, ' + ') FROM (
                            SELECT DISTINCT COALESCE(f.nome, 'Outra') AS nome
                              FROM venda_pagamentos p
                              LEFT JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
                             WHERE p.venda_id = v.id)),
                       (SELECT 'NFC-e ' || n.numero
                               || CASE n.status WHEN 'contingencia' THEN ' (contingência)'
                                                WHEN 'autorizada' THEN '' ELSE ' (' || n.status || ')' END
                          FROM nfce n WHERE n.venda_id = v.id
                         ORDER BY CASE n.status WHEN 'autorizada' THEN 0 WHEN 'contingencia' THEN 1 ELSE 2 END,
                                  n.id DESC
                         LIMIT 1),
                       v.motivo_cancelamento
                  FROM vendas v
                 WHERE v.sessao_id = :s
                   AND (v.status = 'fechada'
                        OR (v.status = 'cancelada'
                            AND EXISTS (SELECT 1 FROM venda_itens i WHERE i.venda_id = v.id)))
                 ORDER BY v.data_hora, v.id
                """)
                .param("s", sessaoId)
                .query((rs, n) -> {
                    // numero may be null, and wasNull keeps it from becoming 0.
                    Long numero = rs.getLong(2);
                    if (rs.wasNull()) numero = null;

                    // nota is null when the sale has no NFC-e. When there are several, an
                    // authorized one wins over contingency, then the newest by id.
                    return new VendaDoDia(rs.getLong(1), numero, rs.getString(3), rs.getString(4),
                            rs.getInt(5), rs.getLong(6), rs.getLong(7), rs.getLong(8),
                            rs.getLong(9), rs.getString(10), rs.getString(11), rs.getString(12));
                })
                .list();
    }

    // --- Gaveta -------------------------------------------------------------------------------

    /**
     * Esperado = abertura + dinheiro das vendas + fiado recebido em dinheiro −
     * devolvido em dinheiro + suprimentos − sangrias. Venda cancelada não conta.
     */
    private Gaveta gaveta(long sessaoId, long aberturaCent, Long informadoCent, Long diferencaCent) {
        // The inner join with formas_pagamento drops payments with no form, so only payments whose
        // form has tipo 'dinheiro' count as cash. The match is on tipo, not nome, so renaming a
        // form does not change the result.
        long dinheiroVendas = jdbc.sql("""
                        SELECT COALESCE(SUM(p.valor_cent), 0)
                          FROM venda_pagamentos p JOIN vendas v ON v.id = p.venda_id
                          JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
                         WHERE v.sessao_id = :s AND v.status = 'fechada' AND f.tipo = 'dinheiro'
                        """)
                .param("s", sessaoId).query(Long.class).single();
        long sangrias = soma(sessaoId, "sangria");
        long suprimentos = soma(sessaoId, "suprimento");
        long fiadoDinheiro = OutrasEntradasDaGaveta.fiadoRecebido(jdbc, sessaoId, true);
        long devolvidoDinheiro = OutrasEntradasDaGaveta.devolvidoEmDinheiro(jdbc, sessaoId);

        // Example: opening 10000 + cash sales 25000 + credit received 3000 − refunded 2000 +
        // top-ups 5000 − withdrawals 8000 = 33000 cents expected.
        return new Gaveta(aberturaCent, dinheiroVendas, suprimentos, sangrias,
                aberturaCent + dinheiroVendas + fiadoDinheiro - devolvidoDinheiro + suprimentos - sangrias,
                informadoCent, diferencaCent, fiadoDinheiro, devolvidoDinheiro);
    }

    /**
     * When no movement of this tipo exists, the result is 0, not null.
     */
    private long soma(long sessaoId, String tipo) {
        return jdbc.sql("SELECT COALESCE(SUM(valor_cent), 0) FROM caixa_movimentos "
                        + "WHERE sessao_id = :s AND tipo = :t")
                .param("s", sessaoId).param("t", tipo).query(Long.class).single();
    }

    /**
     * Only withdrawals and top-ups are listed; other tipos in caixa_movimentos are left out. The
     * id keeps a stable order when criado_em repeats.
     */
    private List<Movimento> movimentos(long sessaoId) {
        return jdbc.sql("""
                SELECT tipo, valor_cent, criado_em, observacao
                  FROM caixa_movimentos
                 WHERE sessao_id = :s AND tipo IN ('sangria', 'suprimento')
                 ORDER BY criado_em, id
                """)
                .param("s", sessaoId)
                .query((rs, n) -> new Movimento(rs.getString(1), rs.getLong(2),
                        rs.getString(3), rs.getString(4)))
                .list();
    }
}
