/*
 * Builds a fresh snapshot of the store on every call to agora(): its name, the current time,
 * whether a cash session is open, today's sales, the payment breakdown, a 14-day series, the top
 * sellers, the stock valuation and the fiscal status. Sales figures come from RelatorioConsulta,
 * queried with today as both start and end. The open-cash check, stock and NFC-e counts come from
 * direct SQL. Fiscal diagnosis, deadlines and the count of products that would not be issued come
 * from the sentinel, clock and conference services. Nothing is kept between calls, so every call
 * repeats every query.
 */
package br.com.norberel.pdv.nuvem;

import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.fiscal.nfce.ConferenciaFiscal;
import br.com.norberel.pdv.fiscal.nfce.RelogioFiscal;
import br.com.norberel.pdv.fiscal.nfce.SentinelaFiscal;
import br.com.norberel.pdv.relatorio.RelatorioConsulta;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Retrato do negocio AO VIVO: o que esta acontecendo agora e como foram os
 * ultimos dias. E o que a tela de inicio desenha e o que o painel da nuvem
 * recebe.
 */
@Service
public class PulsoDaLoja {

    /**
     * Used only for the queries RelatorioConsulta does not answer: open cash sessions, stock
     * totals and the NFC-e counts.
     */
    private final JdbcClient jdbc;
    private final RelatorioConsulta relatorios;
    private final EmpresaServico empresas;
    private final SentinelaFiscal sentinela;
    private final RelogioFiscal relogio;
    private final ConferenciaFiscal conferencia;

    public PulsoDaLoja(JdbcClient jdbc, RelatorioConsulta relatorios, EmpresaServico empresas,
                       SentinelaFiscal sentinela, RelogioFiscal relogio,
                       ConferenciaFiscal conferencia) {
        this.jdbc = jdbc;
        this.relatorios = relatorios;
        this.empresas = empresas;
        this.sentinela = sentinela;
        this.relogio = relogio;
        this.conferencia = conferencia;
    }

    /* =========================== formas do retrato =========================== */

    /**
     * Tudo que a tela de inicio precisa, numa resposta so.
     */
    public record Retrato(
            String loja,
            String momento,
            String dia,
            boolean caixaAberto,
            Dia hoje,
            List<PorForma> formasDePagamento,
            List<Serie> ultimosDias,
            List<Produto> maisVendidos,
            Estoque estoque,
            Fiscal fiscal) {}

    /**
     * Filled field by field from the period summary; faturamento takes resumo.total().
     */
    public record Dia(int cupons, BigDecimal faturamento, BigDecimal ticketMedio,
                      BigDecimal descontos, BigDecimal margemBruta, int cuponsCancelados) {}

    public record PorForma(String forma, int cupons, BigDecimal total) {}

    public record Serie(String dia, int cupons, BigDecimal total) {}

    public record Produto(String descricao, BigDecimal quantidade, BigDecimal total) {}

    /**
     * Valores em reais, a preco de custo:
     *
     * <ul>
     *   <li>{@code valorSobControle} — saldo com confianca 'contado'/'derivado'.</li>
     *   <li>{@code valorSemControle} — saldo com qualquer outra confianca.</li>
     * </ul>
     */
    public record Estoque(int produtos, int negativos, int semGiro,
                          BigDecimal valorSobControle, BigDecimal valorSemControle) {}

    /**
     * Situacao fiscal do dia: notas emitidas, fila pendente, diagnostico do
     * sentinela e a lista estruturada de pendencias.
     */
    public record Fiscal(int emitidasHoje, int pendentes, boolean emitindo, String estado,
                         List<PendenciaNoPulso> pendencias, int produtosComProblema,
                         List<String> cstatRecentes, boolean rejeicaoEmMassa,
                         String canario, Integer diasCertificado) {}

    /**
     * Pendencia estruturada: {@code tipo} estavel, {@code descricao} para humano,
     * e os brutos {@code vence}/{@code minutosRestantes}.
     */
    public record PendenciaNoPulso(String tipo, String descricao, String vence,
                                   long minutosRestantes, String gravidade) {}

    /* ================================ montagem ================================ */

    public Retrato agora() {
        // Taken once, so that today's totals, the payment breakdown, the top sellers and the
        // fiscal count all use the same yyyy-MM-dd string even if the call crosses midnight.
        LocalDate hoje = LocalDate.now();
        String dia = hoje.toString();

        // O mesmo resumo do relatorio por periodo, restrito a hoje.
        RelatorioConsulta.ResumoPeriodo resumo = relatorios.resumo(dia, dia);

        // The name falls back from nomeFantasia to razaoSocial when the former is null or blank,
        // and to "Loja" when there is no current company.
        return new Retrato(
                empresas.atual().map(e -> e.nomeFantasia() != null && !e.nomeFantasia().isBlank()
                        ? e.nomeFantasia() : e.razaoSocial()).orElse("Loja"),
                OffsetDateTime.now().toString(),
                dia,
                caixaAberto(),
                new Dia(resumo.cupons(), resumo.total(), resumo.ticketMedio(),
                        resumo.descontos(), resumo.margemBruta(), resumo.cuponsCancelados()),
                formasDePagamento(dia),
                ultimosDias(hoje),
                maisVendidos(dia),
                estoque(),
                fiscal(dia));
    }

    private boolean caixaAberto() {
        // COUNT(*) always returns exactly one row, so single() does not fail. Any number of
        // sessions with status 'aberto', including two or more, gives true.
        Integer abertos = jdbc.sql("SELECT COUNT(*) FROM caixa_sessoes WHERE status = 'aberto'")
                .query(Integer.class).single();
        return abertos != null && abertos > 0;
    }

    private List<PorForma> formasDePagamento(String dia) {
        return relatorios.porFormaDePagamento(dia, dia).stream()
                .map(f -> new PorForma(f.forma(), f.cupons(), f.total()))
                .toList();
    }

    /**
     * hoje.minusDays(13) up to hoje, both inclusive, spans 14 calendar days. The result is sorted
     * by the dia text, which is oldest first when dia is in ISO form.
     */
    private List<Serie> ultimosDias(LocalDate hoje) {
        return relatorios.porDia(hoje.minusDays(13).toString(), hoje.toString()).stream()
                .map(d -> new Serie(d.dia(), d.cupons(), d.total()))
                .sorted(Comparator.comparing(Serie::dia))
                .toList();
    }

    /**
     * Keeps at most the top 8 products of the day, in the order the report returns them.
     */
    private List<Produto> maisVendidos(String dia) {
        return relatorios.maisVendidos(dia, dia, 8).stream()
                .map(p -> new Produto(p.produto(), p.quantidade(), p.total()))
                .toList();
    }

    /**
     * Totais do estoque dos produtos ativos; os valores sao separados pela
     * confianca do saldo.
     */
    private Estoque estoque() {
        // quantidade_milesimo is in thousandths of a unit and preco_custo_cent is in cents, so
        // dividing by 1000.0 gives cents and dividing by 100.0 gives reais. For example, 2500 ×
        // 400 / 1000 = 1000 cents, which is 10.00. A missing cost counts as zero, and negative
        // balances lower the total. A row whose confianca is NULL falls into neither sum, because
        // both IN and NOT IN evaluate to unknown. With no rows, the SUMs are NULL, and getInt and
        // getDouble read them as 0, which gives 0.00.
        return jdbc.sql("""
                SELECT COUNT(*) AS produtos,
                       SUM(CASE WHEN e.quantidade_milesimo < 0 THEN 1 ELSE 0 END) AS negativos,
                       SUM(CASE WHEN COALESCE(e.quantidade_milesimo,0) = 0 THEN 1 ELSE 0 END)
                           AS sem_giro,
                       SUM(CASE WHEN e.confianca IN ('contado','derivado')
                                THEN e.quantidade_milesimo * COALESCE(p.preco_custo_cent,0) / 1000.0
                                ELSE 0 END) / 100.0 AS sob_controle,
                       SUM(CASE WHEN e.confianca NOT IN ('contado','derivado')
                                THEN e.quantidade_milesimo * COALESCE(p.preco_custo_cent,0) / 1000.0
                                ELSE 0 END) / 100.0 AS sem_controle
                  FROM estoque_saldo e
                  JOIN produtos p ON p.id = e.produto_id AND p.ativo = 1
                """)
                .query((rs, n) -> new Estoque(
                        rs.getInt("produtos"),
                        rs.getInt("negativos"),
                        rs.getInt("sem_giro"),
                        BigDecimal.valueOf(rs.getDouble("sob_controle"))
                                .setScale(2, RoundingMode.HALF_UP),
                        BigDecimal.valueOf(rs.getDouble("sem_controle"))
                                .setScale(2, RoundingMode.HALF_UP)))
                .single();
    }

    /**
     * Counts NFC-e notes authorized today by comparing the first 10 characters of data_emissao
     * with dia. emitindo is true as soon as one note has been authorized today.
     */
    private Fiscal fiscal(String dia) {
        Integer emitidas = jdbc.sql("""
                SELECT COUNT(*) FROM nfce
                 WHERE status = 'autorizada' AND substr(data_emissao, 1, 10) = :dia
                """)
                .param("dia", dia).query(Integer.class).single();

        // So a fila do ambiente fiscal atual (2 quando nao configurado).
        Integer pendentes = jdbc.sql("""
                SELECT COUNT(*) FROM nfce_fila f JOIN nfce n ON n.id = f.nfce_id
                 WHERE f.status IN ('pendente','erro')
                   AND n.ambiente = COALESCE((SELECT CAST(valor AS INTEGER) FROM configuracoes
                                               WHERE chave = 'fiscal.ambiente'), 2)
                """).query(Integer.class).single();

        // Provides the estado, recent cStat codes, mass-rejection flag, canary and certificate
        // days that are copied into the result.
        SentinelaFiscal.Diagnostico diagnostico = sentinela.diagnosticar();

        // Enum values are sent by name() and the deadline by toString(), so the snapshot holds
        // only plain values.
        List<PendenciaNoPulso> pendencias = relogio.pendencias().stream()
                .map(p -> new PendenciaNoPulso(p.tipo().name(), p.descricao(),
                        p.vence().toString(), p.minutosRestantes(), p.gravidade().name()))
                .toList();

        // A null count is turned into 0 here.
        return new Fiscal(emitidas == null ? 0 : emitidas,
                pendentes == null ? 0 : pendentes,
                emitidas != null && emitidas > 0,
                diagnostico.estado().name(),
                pendencias,
                conferencia.quantosNaoEmitiriam(),
                diagnostico.cstatRecentes(),
                diagnostico.rejeicaoEmMassa(),
                diagnostico.canario(),
                diagnostico.diasCertificado());
    }
}
