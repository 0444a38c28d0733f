/*
 * Builds the list of fiscal deadlines the till operator must see: NFC-e issued in contingency and
 * still unauthorized, cancellations awaiting acceptance, contingency substitutions, number ranges
 * to void and a digital certificate nearing expiry. pendencias() reads the clock and environment
 * once, runs each branch through juntaSemCair so a failing branch is logged and skipped, then
 * sorts everything by minutes left. Each branch turns a stored timestamp into a deadline and the
 * minutes remaining. Most branches grade urgency with gravidade(), which compares the time left
 * with the whole window, while the certificate uses its own day-based scale.
 */
package br.com.norberel.pdv.fiscal.nfce;

import java.time.Duration;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state besides its injected collaborators and clock, so one instance serves every call.
 */
@Service
public class RelogioFiscal {

    private static final Logger log = LoggerFactory.getLogger(RelogioFiscal.class);

    /** Prazo, em horas, para tratar a nota substituída em contingência. */
    static final int PRAZO_SUBSTITUICAO_HORAS = 168;

    /** A inutilização vale até este dia do mês seguinte ao da ocorrência. */
    static final int DIA_LIMITE_DA_INUTILIZACAO = 10;

    /** Aviso de certificado vencendo, em dias. */
    static final int AVISO_DO_CERTIFICADO_DIAS = 30;

    /**
     * Pendências fiscais com prazo: contingência não transmitida, cancelamento na
     * janela, inutilização pendente e certificado vencendo. Só lê o que já existe
     * (repositório + configuração) e conta o tempo.
     */
    public enum Tipo {
        CONTINGENCIA_NAO_TRANSMITIDA,
        CANCELAMENTO_NA_JANELA,
        INUTILIZACAO_PENDENTE,
        CERTIFICADO_VENCENDO
    }

    /**
     * Urgency levels from most time left to overdue; gravidade() picks the first three by the
     * fraction of the window left, and VENCIDO once minutes left reach zero or below.
     */
    public enum Gravidade {
        TRANQUILO,
        APERTANDO,
        ESTOURANDO,
        VENCIDO
    }

    /**
     * minutosRestantes turns negative once the deadline has passed and is the sort key in
     * pendencias(); nfceId is null for number ranges and the certificate, which are not tied to
     * one note.
     */
    public record Pendencia(Tipo tipo, String descricao, OffsetDateTime vence, long minutosRestantes,
                            Gravidade gravidade, Long nfceId) {}

    private final RepositorioNfce repositorio;
    private final ConfiguracaoFiscal fiscal;
    private final Supplier<OffsetDateTime> relogio;

    /**
     * Spring uses this constructor; the clock is OffsetDateTime::now, so times carry the JVM's
     * current offset.
     */
    @Autowired
    public RelogioFiscal(RepositorioNfce repositorio, ConfiguracaoFiscal fiscal) {
        this(repositorio, fiscal, OffsetDateTime::now);
    }

    /** Construtor com o relógio injetado (para testes). */
    RelogioFiscal(RepositorioNfce repositorio, ConfiguracaoFiscal fiscal,
                  Supplier<OffsetDateTime> relogio) {
        this.repositorio = repositorio;
        this.fiscal = fiscal;
        this.relogio = relogio;
    }

    /** O que o caixa precisa saber, já colocado em ordem de urgência (o menos tempo primeiro). */
    public List<Pendencia> pendencias() {
        // Read once so every branch measures against the same instant and the sorted minutes are
        // comparable.
        OffsetDateTime agora = relogio.get();
        // Read outside juntaSemCair, so an exception here propagates and no list is returned at
        // all.
        int ambiente = fiscal.parametros().ambiente();
        List<Pendencia> tudo = new ArrayList<>();
        // 🛡️ um ramo que cai não pode levar os outros com ele: o aviso com dado
        //    faltante é melhor do que aviso nenhum.
        juntaSemCair(tudo, () -> contingencias(agora, ambiente));
        juntaSemCair(tudo, () -> cancelamentos(agora, ambiente));
        juntaSemCair(tudo, () -> substituicoes(agora, ambiente));
        juntaSemCair(tudo, () -> inutilizacoes(agora, ambiente));
        juntaSemCair(tudo, () -> certificado(agora));
        // Ascending minutes left puts overdue items (negative) first, then the nearest deadlines;
        // List.sort is stable, so ties keep branch order.
        tudo.sort(Comparator.comparingLong(Pendencia::minutosRestantes));
        // Returns an unmodifiable copy.
        return List.copyOf(tudo);
    }

    /**
     * The branch's list is added only after it is fully built, so a branch that throws midway
     * contributes nothing rather than a partial list; only RuntimeException is caught.
     */
    private static void juntaSemCair(List<Pendencia> tudo, Supplier<List<Pendencia>> conta) {
        try {
            tudo.addAll(conta.get());
        } catch (RuntimeException e) {
            log.error("Não consegui calcular uma das pendências fiscais", e);
        }
    }

    // ------------------------------------------------------------------
    // 1. Contingência não transmitida (rejeitada também conta)
    // ------------------------------------------------------------------

    private List<Pendencia> contingencias(OffsetDateTime agora, int ambiente) {
        // The window is read from configuration on each call; for example, 24 h puts the deadline
        // 24 h after issue and gives gravidade a total of 1440 minutes.
        int prazoHoras = fiscal.parametros().prazoContingenciaHoras();
        long prazoMinutos = Duration.ofHours(prazoHoras).toMinutes();
        List<Pendencia> lista = new ArrayList<>();
        for (RepositorioNfce.Pendente nota : repositorio.naoTransmitidas(ambiente)) {
            // dataEmissao must be ISO-8601 text with an offset; a parse failure throws and drops
            // this whole branch through juntaSemCair.
            OffsetDateTime emissao = OffsetDateTime.parse(nota.dataEmissao());
            OffsetDateTime vence = emissao.plusHours(prazoHoras);
            // toMinutes truncates toward zero and goes negative past the deadline, which gravidade
            // marks VENCIDO.
            long restantes = Duration.between(agora, vence).toMinutes();
            // A rejected note stays in this list with the same deadline; only the wording changes.
            String descricao = "rejeitada".equals(nota.status())
                    ? "Nota " + nota.numero() + " em contingência foi rejeitada: corrigir o cadastro e reenviar com o mesmo número"
                    : "Nota " + nota.numero() + " emitida em contingência, ainda sem autorização";
            lista.add(new Pendencia(Tipo.CONTINGENCIA_NAO_TRANSMITIDA, descricao, vence, restantes,
                    gravidade(restantes, prazoMinutos), nota.id()));
        }
        return lista;
    }

    // ------------------------------------------------------------------
    // 2. Cancelamento cuja janela está aberta — o que o caixa não vê
    // ------------------------------------------------------------------

    private List<Pendencia> cancelamentos(OffsetDateTime agora, int ambiente) {
        int prazo = fiscal.parametros().prazoCancelamentoMin();
        // The deadline shown is the configured window shortened by CanceladorNfce.MARGEM, and that
        // shortened window is also the total gravidade compares against.
        Duration janela = Duration.ofMinutes(prazo).minus(CanceladorNfce.MARGEM);
        List<Pendencia> lista = new ArrayList<>();
        for (RepositorioNfce.CancelamentoPendente c : repositorio.cancelamentosPendentes(ambiente)) {
            // Only entries whose note is authorized and has an authorization time get a deadline;
            // the others are skipped without a warning.
            if (c.dataAutorizacao() == null || !"autorizada".equals(c.status())) continue;
            OffsetDateTime vence = OffsetDateTime.parse(c.dataAutorizacao()).plus(janela);
            long restantes = Duration.between(agora, vence).toMinutes();
            lista.add(new Pendencia(Tipo.CANCELAMENTO_NA_JANELA,
                    "Cancelamento da nota " + c.numero() + " ainda não aceito pela SEFAZ — a venda já foi cancelada no caixa",
                    vence, restantes, gravidade(restantes, janela.toMinutes()), c.nfceId()));
        }
        return lista;
    }

    // ------------------------------------------------------------------
    // 3. Substituição mandada e nunca autorizada
    // ------------------------------------------------------------------

    private List<Pendencia> substituicoes(OffsetDateTime agora, int ambiente) {
        // 168 h is 10080 minutes, the fixed total used to grade every substitution.
        long prazoMinutos = Duration.ofHours(PRAZO_SUBSTITUICAO_HORAS).toMinutes();
        List<Pendencia> lista = new ArrayList<>();
        for (RepositorioNfce.Substituicao s : repositorio.substituicoesPendentes(ambiente)) {
            // The deadline counts from the substitute's issue time.
            OffsetDateTime vence = OffsetDateTime.parse(s.dataEmissao()).plusHours(PRAZO_SUBSTITUICAO_HORAS);
            long restantes = Duration.between(agora, vence).toMinutes();
            lista.add(new Pendencia(Tipo.CANCELAMENTO_NA_JANELA,
                    "Nota " + s.numero() + " saiu sem retorno e foi substituída em contingência: conferir e, se autorizada, cancelar por substituição",
                    vence, restantes, gravidade(restantes, prazoMinutos), s.nfceId()));
        }
        return lista;
    }

    // ------------------------------------------------------------------
    // 4. Faixas de números a inutilizar
    // ------------------------------------------------------------------

    private List<Pendencia> inutilizacoes(OffsetDateTime agora, int ambiente) {
        // Only ranges of the configured series are requested.
        int serie = fiscal.parametros().serie();
        List<Pendencia> lista = new ArrayList<>();
        for (RepositorioNfce.FaixaAInutilizar f : repositorio.faixasAInutilizar(ambiente, serie)) {
            // With no reference time the range is dated now, so restantes equals total and it
            // grades TRANQUILO until time passes.
            OffsetDateTime referencia = f.referencia() == null ? agora : OffsetDateTime.parse(f.referencia());
            OffsetDateTime vence = prazoDaInutilizacao(referencia);
            long restantes = Duration.between(agora, vence).toMinutes();
            // Keeps the divisor at least 1 for gravidade.
            long total = Math.max(1, Duration.between(referencia, vence).toMinutes());
            // A single-number range reads "o número N", a longer one "os números A a B".
            String numeros = f.inicial() == f.fina() ? "o número " + f.inicial()
                    : "os números " + f.inicial() + " a " + f.fina();
            lista.add(new Pendencia(Tipo.INUTILIZACAO_PENDENTE,
                    "Inutilizar " + numeros + " da série " + f.serie() + " (até o dia " + DIA_LIMITE_DA_INUTILIZACAO + ")",
                    vence, restantes, gravidade(restantes, total), null));
        }
        return lista;
    }

    /** Até o dia 10 do mês seguinte ao da ocorrência, no fuso do próprio horário da faixa. */
    static OffsetDateTime prazoDaInutilizacao(OffsetDateTime referencia) {
        // Takes the reference's calendar date, moves to day 1, adds a month and sets day 10 at
        // 23:59:59 with the reference's own offset; a reference early in a month therefore gets
        // about 40 days, and one on its last day about 10.
        return referencia.toLocalDate().withDayOfMonth(1).plusMonths(1)
                .withDayOfMonth(DIA_LIMITE_DA_INUTILIZACAO)
                .atTime(LocalTime.of(23, 59, 59))
                .atOffset(referencia.getOffset());
    }

    // ------------------------------------------------------------------
    // 5. Certificado vencendo
    // ------------------------------------------------------------------

    private List<Pendencia> certificado(OffsetDateTime agora) {
        return fiscal.dadosDoCertificado()
                .filter(d -> d.vencimento() != null)
                .map(d -> {
                    // The expiry is placed in the JVM's default zone so it can be compared with
                    // agora.
                    OffsetDateTime vence = d.vencimento().atZone(ZoneId.systemDefault()).toOffsetDateTime();
                    long restantes = Duration.between(agora, vence).toMinutes();
                    // toDays truncates, so 7 days 23 h counts as 7 (ESTOURANDO) and 30 days 20 h
                    // as 30 (still warned); past 30 whole days nothing is reported.
                    long dias = Duration.between(agora, vence).toDays();
                    if (dias > AVISO_DO_CERTIFICADO_DIAS) return List.<Pendencia>of();
                    // This scale bypasses gravidade(): zero or fewer minutes is VENCIDO, up to 7
                    // whole days is ESTOURANDO, otherwise APERTANDO, and TRANQUILO never occurs
                    // here.
                    Gravidade g = restantes <= 0 ? Gravidade.VENCIDO
                            : dias <= 7 ? Gravidade.ESTOURANDO : Gravidade.APERTANDO;
                    String descricao = restantes <= 0
                            ? "O certificado digital A1 venceu — a loja não emite nota até renová-lo"
                            : "O certificado digital A1 vence em " + dias + " dia(s)";
                    return List.of(new Pendencia(Tipo.CERTIFICADO_VENCENDO, descricao, vence, restantes, g, null));
                })
                .orElse(List.of());
    }

    // ------------------------------------------------------------------
    // Gravidade: a régua em si, testável sem o resto do mundo
    // ------------------------------------------------------------------

    static Gravidade gravidade(long restantes, long prazoTotalMinutos) {
        // Zero minutes left already counts as expired.
        if (restantes <= 0) return Gravidade.VENCIDO;
        // With a 1440-minute window, 300 left gives 0.21 (ESTOURANDO), 600 gives 0.42 (APERTANDO)
        // and 800 gives 0.56 (TRANQUILO); a zero total makes this double division infinite, so any
        // positive remainder is TRANQUILO.
        double fracao = (double) restantes / (double) prazoTotalMinutos;
        // Apertando a partir da metade do prazo, estourando no quarto final.
        if (fracao < 0.25) return Gravidade.ESTOURANDO;
        if (fracao < 0.5) return Gravidade.APERTANDO;
        return Gravidade.TRANQUILO;
    }

    /** "vence em 2 h" / "venceu há 3 h" — números que o caixa lê na hora. */
    static String tempo(long minutos) {
        // Integer division truncates: 1500 gives "vence em 1 dia(s)", 119 gives "vence em 1 h",
        // -190 gives "venceu há 3 h", and 0 reads "vence em 0 min".
        long abs = Math.abs(minutos);
        String t;
        if (abs >= 1440) t = (abs / 1440) + " dia(s)";
        else if (abs >= 60) t = (abs / 60) + " h";
        else t = abs + " min";
        return minutos < 0 ? "venceu há " + t : "vence em " + t;
    }
}
