package br.com.norberel.pdv.fiscal.nfce;

import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Como a loja está — e o que fazer. Lê os medidores (relógio fiscal, notas com
 * problema, cadastros, certificado, tabela do IBPT, reforma tributária, relógio
 * do PC) mais o último voo do canário e devolve UM veredito: tudo em ordem,
 * atenção, ou crítico.
 *
 * <p>Só MONTA o laudo. Não grava, não emite, não fala com a SEFAZ.
 */
@Service
public class SentinelaFiscal {

    /** Códigos de autorização da SEFAZ. Qualquer outro é rejeição. */
    private static final Set<String> AUTORIZADA = Set.of("100", "120", "150");

    /** Rejeições seguidas com o MESMO código que indicam regra nova, não erro pontual. */
    private static final int GATILHO_DE_MASSA = 3;

    /**
     * The order of these constants is load-bearing. pior() compares ordinals, so SAUDAVEL <
     * ATENCAO < CRITICO, and reordering them changes every verdict.
     */
    public enum Estado { SAUDAVEL, ATENCAO, CRITICO }

    /** O veredito e o porquê de cada ponto levantado. */
    public record Diagnostico(Estado estado,
                              List<String> motivos,
                              List<String> cstatRecentes,
                              boolean rejeicaoEmMassa,
                              /** Resultado do último voo do canário; null se nunca rodou. */
                              String canario,
                              /** Dias que faltam, do veredito mais recente. Null = não sabe. */
                              Integer diasCertificado,
                              List<RepositorioNfce.NotaComProblema> notasComProblema) {}

    private final RelogioFiscal relogio;
    private final ConferenciaFiscal conferencia;
    private final RepositorioNfce repositorio;
    private final CanarioFiscal canario;
    private final ConfiguracaoFiscal fiscal;

    /** Sem configuração fiscal: o ambiente fica desconhecido. */
    public SentinelaFiscal(RelogioFiscal relogio, ConferenciaFiscal conferencia,
                           RepositorioNfce repositorio, CanarioFiscal canario) {
        // With no configuration the ambiente passed to the repository queries is null, and the
        // IBPT table check always returns SAUDAVEL.
        this(relogio, conferencia, repositorio, canario, null);
    }

    /** Opcional: sem importador, o cheque da tabela do IBPT não roda. */
    private ImportadorIbpt ibpt;

    /** Opcional: sem ela, o cheque do grupo IBS/CBS não roda. */
    private ReformaTributaria reforma;

    /**
     * Read only by the IBPT check. The package-private setIbpt replaces it so the check can run
     * against a fixed day.
     */
    private Supplier<LocalDate> hoje = LocalDate::now;

    @Autowired
    public SentinelaFiscal(RelogioFiscal relogio,
                           ConferenciaFiscal conferencia,
                           RepositorioNfce repositorio,
                           CanarioFiscal canario,
                           ConfiguracaoFiscal fiscal) {
        this.relogio = relogio;
        this.conferencia = conferencia;
        this.repositorio = repositorio;
        this.canario = canario;
        this.fiscal = fiscal;
    }

    @Autowired(required = false)
    public void setIbpt(ImportadorIbpt ibpt) {
        this.ibpt = ibpt;
    }

    @Autowired(required = false)
    public void setReforma(ReformaTributaria reforma) {
        this.reforma = reforma;
    }

    /** Permite fixar o dia de referência do cheque da tabela do IBPT. */
    void setIbpt(ImportadorIbpt ibpt, Supplier<LocalDate> hoje) {
        this.ibpt = ibpt;
        this.hoje = hoje;
    }

    /** Limites da diferença entre o relógio do PC e o carimbo da SEFAZ. */
    static final Duration RELOGIO_ATENCAO = Duration.ofMinutes(2);
    static final Duration RELOGIO_CRITICO = Duration.ofMinutes(5);

    /** Usa o último voo guardado do canário; não dispara um novo. */
    public Diagnostico diagnosticar() {
        List<String> motivos = new ArrayList<>();

        // rejeicaoEmMassa counts consecutive entries, so it depends on the order the repository
        // returns these codes in.
        List<String> cstat = repositorio.cstatRecentes(20);
        boolean massa = rejeicaoEmMassa(cstat, GATILHO_DE_MASSA);
        Integer ambiente = fiscal == null ? null : fiscal.parametros().ambiente();

        Estado estado = Estado.SAUDAVEL;
        if (massa) {
            // Assigning CRITICO directly gives the same result as pior(), since it is the top
            // level. Lower levels must go through pior() so they never downgrade an earlier
            // CRITICO.
            estado = Estado.CRITICO;
            motivos.add("A SEFAZ recusou as últimas notas com o mesmo código "
                    + "— parece regra nova, não cadastro de produto");
        }

        for (RelogioFiscal.Pendencia p : relogio.pendencias()) {
            switch (p.gravidade()) {
                case VENCIDO, ESTOURANDO -> {
                    estado = Estado.CRITICO;
                    motivos.add(p.descricao() + " — "
                            + RelogioFiscal.tempo(p.minutosRestantes()));
                }
                case APERTANDO -> {
                    estado = pior(estado, Estado.ATENCAO);
                    motivos.add(p.descricao());
                }
                // Any other severity adds no reason and leaves the state unchanged.
                default -> { /* nada a mostrar */ }
            }
        }

        List<RepositorioNfce.NotaComProblema> problemas = repositorio.notasComProblema(ambiente);
        long criticas = problemas.stream().filter(RepositorioNfce.NotaComProblema::critico).count();
        // Every problem note is either critical or not, so the two counts always add up to the
        // list size.
        long outras = problemas.size() - criticas;
        if (criticas > 0) {
            estado = Estado.CRITICO;
            motivos.add(criticas + " nota(s) fiscal(is) com problema grave: "
                    + resumo(problemas, true));
        }
        if (outras > 0) {
            estado = pior(estado, Estado.ATENCAO);
            motivos.add(outras + " nota(s) fiscal(is) esperando alguém: "
                    + resumo(problemas, false));
        }

        int naoEmitiriam = conferencia.quantosNaoEmitiriam();
        if (naoEmitiriam > 0) {
            estado = pior(estado, Estado.ATENCAO);
            motivos.add(naoEmitiriam + " produto(s) do catálogo derrubariam a nota");
        }

        Optional<CanarioFiscal.Veredito> voo = canario.ultimo();

        // Uma reprovação do canário avisa; duas seguidas indicam regra nova da SEFAZ.
        int reprovas = canario.reprovasSeguidas();
        // Two or more failures in a row are CRITICAL. Exactly one is ATENCAO. Zero adds nothing.
        if (reprovas >= 2) {
            estado = Estado.CRITICO;
            motivos.add("O canário reprovou " + reprovas + " vezes seguidas em homologação "
                    + "— a SEFAZ mudou alguma regra, e produção é a próxima");
        } else if (reprovas == 1) {
            estado = pior(estado, Estado.ATENCAO);
            motivos.add("O canário reprovou uma vez em homologação: "
                    + voo.map(CanarioFiscal.Veredito::motivo).orElse("sem motivo"));
        }

        if (voo.isPresent() && "erro".equals(voo.get().resultado())) {
            String motivo = voo.get().motivo() == null ? "" : voo.get().motivo();
            // Locale.ROOT keeps the lowercasing independent of the machine's language. Only an
            // error message mentioning the certificate escalates to CRITICO.
            boolean certificado = motivo.toLowerCase(Locale.ROOT).contains("certificado");
            estado = certificado ? Estado.CRITICO : pior(estado, Estado.ATENCAO);
            motivos.add("O canário não conseguiu consultar a SEFAZ: " + motivo);
        }

        Integer dias = voo.map(CanarioFiscal.Veredito::diasCertificado).orElse(null);
        if (dias != null) {
            // Seven days or fewer, including negative values (already expired), is CRITICO. From 8
            // to 30 days is ATENCAO. Above 30, or unknown, adds nothing.
            if (dias <= 7) {
                estado = Estado.CRITICO;
                motivos.add(dias < 0
                        ? "O certificado A1 venceu — a loja não emite nota"
                        : "O certificado A1 vence em " + dias + " dia(s) "
                        + "— sem ele a loja para de emitir");
            } else if (dias <= RelogioFiscal.AVISO_DO_CERTIFICADO_DIAS) {
                estado = pior(estado, Estado.ATENCAO);
                motivos.add("O certificado A1 vence em " + dias + " dias");
            }
        }

        // These three checks add their own reasons, so their reasons always come after the earlier
        // ones. Each returns SAUDAVEL when it cannot check.
        estado = pior(estado, tabelaDoIbpt(motivos));
        estado = pior(estado, ibsCbsExigido(motivos));
        estado = pior(estado, relogioDoPc(ambiente, motivos));

        String resultadoDoCanario = voo.map(CanarioFiscal.Veredito::resultado).orElse(null);
        return new Diagnostico(estado, List.copyOf(motivos), cstat, massa,
                resultadoDoCanario, dias, problemas);
    }

    /**
     * No modo automático, avisa desde quando a SEFAZ exige o grupo IBS/CBS
     * (rejeição 1115). Nos outros modos a lâmpada fica verde.
     */
    private Estado ibsCbsExigido(List<String> motivos) {
        if (reforma == null || reforma.modo() != ReformaTributaria.Modo.AUTOMATICO) {
            return Estado.SAUDAVEL;
        }
        Optional<String> desde = reforma.exigidoEm();
        if (desde.isEmpty()) return Estado.SAUDAVEL;
        // Expects an ISO date at the start, e.g. "yyyy-MM-dd…" becomes "dd/MM/yyyy". Anything
        // shorter than 10 characters is shown as it is.
        String dia = desde.get().length() >= 10
                ? desde.get().substring(8, 10) + "/" + desde.get().substring(5, 7) + "/"
                + desde.get().substring(0, 4)
                : desde.get();
        motivos.add("A SEFAZ passou a exigir o grupo IBS/CBS em " + dia
                + " (rejeição 1115). O PDV já envia o grupo em todas as notas; "
                + "confirme com o contador as alíquotas em Ajustes → Nota fiscal "
                + "e mude o modo para \"ligado\" para apagar este aviso");
        return Estado.ATENCAO;
    }

    /**
     * Quando o cupom mostra o imposto, avisa se a tabela do IBPT venceu ou
     * vence em até 7 dias.
     */
    private Estado tabelaDoIbpt(List<String> motivos) {
        if (ibpt == null || fiscal == null || !fiscal.impostoNoCupom()) return Estado.SAUDAVEL;
        ImportadorIbpt.Situacao s;
        try {
            s = ibpt.situacao(hoje.get());
        } catch (RuntimeException e) {
            // Falha ao ler a tabela não derruba o diagnóstico.
            return Estado.SAUDAVEL;
        }
        // With the version or the remaining days unknown, there is nothing to compare, so no
        // warning.
        if (s.versao() == null || s.diasParaVencer() == null) return Estado.SAUDAVEL;

        String data = s.vigenteAte().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // Negative means already expired. From 0 to 7 days warns. At 8 or more days the state
        // stays SAUDAVEL.
        if (s.diasParaVencer() < 0) {
            motivos.add("A tabela do IBPT (" + s.versao() + ") venceu em " + data
                    + " — o cupom sai sem o valor aproximado dos tributos. "
                    + "Baixe a nova no site De Olho no Imposto e importe em "
                    + "Nota fiscal → Tabela do IBPT");
            return Estado.ATENCAO;
        }
        if (s.diasParaVencer() <= 7) {
            motivos.add("A tabela do IBPT (" + s.versao() + ") vence em " + data
                    + " — baixe a próxima no site De Olho no Imposto");
            return Estado.ATENCAO;
        }
        return Estado.SAUDAVEL;
    }

    /**
     * Compara a data de emissão (relógio DESTE computador) com o carimbo de
     * autorização da SEFAZ da nota mais recente.
     */
    private Estado relogioDoPc(Integer ambiente, List<String> motivos) {
        Optional<RepositorioNfce.Carimbo> carimbo = repositorio.ultimoCarimbo(ambiente);
        if (carimbo.isEmpty()) return Estado.SAUDAVEL;

        try {
            // Both texts must carry an offset. A missing offset, a null value or a bad format
            // throws, and the catch below treats it as healthy.
            OffsetDateTime emissao = OffsetDateTime.parse(carimbo.get().dataEmissao());
            OffsetDateTime recebimento = OffsetDateTime.parse(carimbo.get().dataAutorizacao());
            // The result is positive when emission is later than authorization, meaning the PC is
            // ahead ("adiantado"). Negative means it is behind.
            Duration diferenca = Duration.between(recebimento, emissao);
            Duration absoluta = diferenca.abs();
            // Up to 2 minutes inclusive is healthy. Over 2 and up to 5 minutes inclusive is
            // ATENCAO. Over 5 is CRITICO. toMinutes truncates, so 2m30s is reported as "2
            // minuto(s)".
            if (absoluta.compareTo(RELOGIO_ATENCAO) <= 0) return Estado.SAUDAVEL;
            motivos.add("O relógio do computador está " + absoluta.toMinutes() + " minuto(s) "
                    + (diferenca.isNegative() ? "atrasado" : "adiantado")
                    + " em relação ao da SEFAZ — acerte a hora do Windows, "
                    + "ou a SEFAZ passa a recusar as notas (703/704)");
            return absoluta.compareTo(RELOGIO_CRITICO) > 0 ? Estado.CRITICO : Estado.ATENCAO;
        } catch (RuntimeException e) {
            // Carimbo ilegível: o cheque não tem como ser feito.
            return Estado.SAUDAVEL;
        }
    }

    /**
     * Regra PURA: uma rejeição - código diferente de "autorizada" -, ocorrendo
     * {@code gatilho} vezes seguidas (com o MESMO código), é rejeição em massa.
     * Autorização no meio quebra a sequência.
     */
    static boolean rejeicaoEmMassa(List<String> cstatRecentes, int gatilho) {
        // Example with gatilho 3: 539,539,539 gives true. 539,539,100,539 gives false, because the
        // authorization resets the run. 539,204,539 restarts at 1 on each new code. An empty list
        // gives false. With gatilho 1, the first rejection is enough.
        int seguidas = 0;
        String anterior = null;
        for (String cstat : cstatRecentes) {
            if (AUTORIZADA.contains(cstat)) {
                seguidas = 0;
                anterior = null;
                continue;
            }
            seguidas = cstat.equals(anterior) ? seguidas + 1 : 1;
            anterior = cstat;
            if (seguidas >= gatilho) return true;
        }
        return false;
    }

    /**
     * Lists at most 5 notes, while the message before it still shows the full count. Underscores
     * in the action become spaces.
     */
    private static String resumo(List<RepositorioNfce.NotaComProblema> problemas, boolean criticas) {
        return String.join(", ", problemas.stream()
                .filter(p -> p.critico() == criticas)
                .limit(5)
                .map(p -> "nº " + p.numero() + " (" + p.acao().replace('_', ' ') + ")")
                .toList());
    }

    private static Estado pior(Estado a, Estado b) {
        // On a tie the first argument is kept. The result is never lower than either argument.
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
