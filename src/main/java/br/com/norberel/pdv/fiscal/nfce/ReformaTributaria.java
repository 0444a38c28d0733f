package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TCIBS;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TIBSCBSMonoTot;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRed;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TTribNFe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Component;

/**
 * Grupo IBS/CBS (reforma tributária) da NFC-e: quando mandar o grupo, a
 * classificação de cada item e o cálculo dos valores.
 *
 * <h2>Modos ({@code fiscal.ibscbs_modo})</h2>
 * <ul>
 *   <li>{@code automatico} (o padrão): manda o grupo se a SEFAZ já o exigiu; a
 *       primeira rejeição {@code 1115} registra isso de vez.</li>
 *   <li>{@code ligado}: manda sempre.</li>
 *   <li>{@code desligado}: nunca manda.</li>
 * </ul>
 */
@Component
public class ReformaTributaria {

    private static final Logger log = LoggerFactory.getLogger(ReformaTributaria.class);

    /** Rejeição da SEFAZ quando falta o grupo IBS/CBS. */
    static final String REJEICAO_SEM_GRUPO = "1115";

    private static final String TABELA = "fiscal/classificacao-ibscbs.csv";

    /** Classificação padrão: tributação integral, sem redução. */
    private static final Classificacao INTEGRAL = new Classificacao("000", "000001", 0, null, false, false);

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final Supplier<OffsetDateTime> relogio;

    /**
     * Loaded on first use. Concurrent first calls may each read the file; whichever list is
     * written last is kept.
     */
    private volatile List<Linha> tabela;

    /** Como a nota decide mandar o grupo. */
    public enum Modo {
        /** Nunca manda. */
        DESLIGADO,
        /** Manda depois que a SEFAZ exigiu o grupo. É o padrão. */
        AUTOMATICO,
        /** Manda sempre. */
        LIGADO
    }

    /**
     * @param cst          CST do IBS/CBS
     * @param cClassTrib   código de classificação tributária
     * @param reducaoPct   redução da alíquota em %
     * @param anexo        anexo indicado na tabela, ou {@code null}
     * @param conferir     a classificação depende de condição e precisa ser conferida
     * @param doCadastro   veio do {@code produto_tributacao}
     */
    public record Classificacao(String cst, String cClassTrib, int reducaoPct,
                                String anexo, boolean conferir, boolean doCadastro) { }

    private record Linha(String prefixo, Classificacao classificacao) { }

    @Autowired
    public ReformaTributaria(JdbcClient jdbc, ConfiguracaoServico configuracoes) {
        this(jdbc, configuracoes, OffsetDateTime::now);
    }

    ReformaTributaria(JdbcClient jdbc, ConfiguracaoServico configuracoes,
                      Supplier<OffsetDateTime> relogio) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.relogio = relogio;
    }

    // ---------------------------------------------------------------- decisão de emissão

    public Modo modo() {
        try {
            // A missing key means "automatico". The value is trimmed and matched
            // case-insensitively.
            return Modo.valueOf(configuracoes.texto("fiscal.ibscbs_modo", "automatico")
                    .trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException naoEhUm) {
            // Valor desconhecido: volta para o padrão.
            return Modo.AUTOMATICO;
        }
    }

    /** Manda o grupo {@code gIBSCBS} nas notas que sairão a partir de agora? */
    public boolean incluiGrupo() {
        return switch (modo()) {
            case DESLIGADO -> false;
            case LIGADO    -> true;
            case AUTOMATICO -> exigidoEm().isPresent();
        };
    }

    /** Quando a SEFAZ exigiu pela primeira vez — ou vazio, se ainda não exigiu. */
    public Optional<String> exigidoEm() {
        String quando = configuracoes.texto("fiscal.ibscbs_exigido_em", "");
        return quando.isBlank() ? Optional.empty() : Optional.of(quando);
    }

    /**
     * No modo automático, a rejeição {@code 1115} grava quando a SEFAZ passou a
     * exigir o grupo, e ele fica ligado de vez. Devolve {@code true} só na primeira vez.
     */
    public boolean exigiu(String cstat) {
        // Returns true at most once. That needs rejection 1115, automatic mode and no date stored
        // yet. After that, incluiGrupo stays true in automatic mode. Changing the mode does not
        // clear the date.
        if (!REJEICAO_SEM_GRUPO.equals(cstat)
                || modo() != Modo.AUTOMATICO
                || exigidoEm().isPresent()) {
            return false;
        }
        // Stored as ISO-8601 text with offset; any non-blank value counts as required.
        configuracoes.grava("fiscal.ibscbs_exigido_em", relogio.get().toString());
        log.warn("A SEFAZ passou a exigir o grupo IBS/CBS (rejeição 1115). "
                + "Daqui em diante as notas saem com ele.");
        return true;
    }

    // ---------------------------------------------------------------- classificação

    /**
     * CST e {@code cClassTrib} do item. A ficha do produto manda; se ela não traz
     * os dois, a tabela dá o palpite pelo NCM.
     */
    public Classificacao classificacao(long produtoId, String ncm) {
        // The product wins only when both CST and cClassTrib are non-blank; otherwise the NCM
        // table decides.
        Optional<Classificacao> doProduto = jdbc.sql("""
                SELECT ibscbs_cst, ibscbs_cclasstrib FROM produto_tributacao
                 WHERE produto_id = :id
                   AND ibscbs_cst IS NOT NULL AND TRIM(ibscbs_cst) <> ''
                   AND ibscbs_cclasstrib IS NOT NULL AND TRIM(ibscbs_cclasstrib) <> ''
                """)
                .param("id", produtoId)
                .query((rs, i) -> {
                    String cst    = rs.getString(1).trim();
                    String cClass = rs.getString(2).trim();
                    // Reduction comes from the code. anexo stays null and conferir stays false for
                    // registered values.
                    return new Classificacao(cst, cClass, reducaoDoCodigo(cClass), null, false, true);
                })
                .optional();
        return doProduto.orElseGet(() -> sugestao(ncm));
    }

    /** O palpite da tabela pelo NCM, sem olhar o produto. */
    public Classificacao sugestao(String ncm) {
        if (ncm == null || ncm.isBlank()) return INTEGRAL;
        // Only digits are compared, e.g. "2202.10.00" becomes "22021000". The first matching
        // prefix wins, which is the most specific one.
        String so = ncm.replaceAll("\\D", "");
        return tabela().stream()
                .filter(l -> so.startsWith(l.prefixo()))
                .findFirst()
                .map(Linha::classificacao)
                .orElse(INTEGRAL);
    }

    /** Redução em % do código: {@code 000...} é integral; os demais vêm da tabela. */
    private int reducaoDoCodigo(String cClassTrib) {
        // Codes starting with "000" mean full taxation. The three codes listed below are 100%. Any
        // other code takes the reduction of the first table row with the same code, or 0 if none.
        if (cClassTrib.startsWith("000")) return 0;

        return switch (cClassTrib) {
            // Alíquota zerada: redução de 100%.
            case "200003", "200013", "200014" -> 100;
            default -> tabela().stream()
                    .map(Linha::classificacao)
                    .filter(c -> c.cClassTrib().equals(cClassTrib))
                    .map(Classificacao::reducaoPct)
                    .findFirst()
                    .orElse(0);
        };
    }

    private List<Linha> tabela() {
        List<Linha> t = tabela;
        if (t == null) {
            t = carrega();
            tabela = t;
        }
        return t;
    }

    /** Prefixos mais longos primeiro: a faixa de NCM mais específica manda. */
    private static List<Linha> carrega() {
        try (var in = new ClassPathResource(TABELA).getInputStream()) {
            List<Linha> linhas = new ArrayList<>();
            // The first line is a header and is skipped, as are blank lines. Columns are
            // prefix;cst;cClassTrib;reducao;anexo;condition. Split with -1 keeps trailing empty
            // fields. A row needs at least five columns and an integer reduction unless it is
            // conditional; otherwise it throws.
            for (String l : new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().skip(1).toList()) {
                if (l.isBlank()) continue;
                String[] c = l.split(";", -1);
                String prefixo = c[0].trim();

                boolean depende = c.length > 5 && c[5].trim().startsWith("SOMENTE:");
                // A "SOMENTE:" row is conditional. It falls back to full taxation (000/000001, 0%)
                // marked conferir=true, and keeps its anexo.
                Classificacao cl = depende
                        ? new Classificacao("000", "000001", 0, c[4].trim(), true, false)
                        : new Classificacao(c[1].trim(), c[2].trim(), Integer.parseInt(c[3].trim()),
                                c[4].trim(), false, false);
                linhas.add(new Linha(prefixo, cl));
            }
            // Longest prefix first, and the sort is stable, so rows with equal prefix length keep
            // file order.
            linhas.sort(Comparator.comparingInt((Linha x) -> x.prefixo().length()).reversed());
            return List.copyOf(linhas);
        } catch (IOException e) {
            // A missing resource surfaces on first use of the table, not at startup.
            throw new UncheckedIOException("Tabela de classificação do IBS/CBS não veio no pacote", e);
        }
    }

    // ---------------------------------------------------------------- o cálculo

    /** Alíquotas lidas da configuração. */
    public Calculo novoCalculo() {
        // Defaults are percentages: IBS UF 0.10, IBS Mun 0.00, CBS 0.90.
        return new Calculo(
                aliquota("fiscal.ibscbs_aliquota_ibs_uf", "0.10"),
                aliquota("fiscal.ibscbs_aliquota_ibs_mun", "0.00"),
                aliquota("fiscal.ibscbs_aliquota_cbs", "0.90"));
    }

    private BigDecimal aliquota(String chave, String padrao) {
        // A comma is accepted as the decimal separator. Blank or unparsable text falls back to the
        // default, and unparsable text also logs a warning.
        String texto = configuracoes.texto(chave, padrao).trim().replace(',', '.');
        try {
            return new BigDecimal(texto.isEmpty() ? padrao : texto);
        } catch (NumberFormatException e) {
            log.warn("Alíquota inválida em {} ({}); usando {}", chave, texto, padrao);
            return new BigDecimal(padrao);
        }
    }

    /** Calcula os itens da nota e acumula os totais do rodapé. */
    public final class Calculo {
        private final BigDecimal ibsUf;
        private final BigDecimal ibsMun;
        private final BigDecimal cbs;

        /**
         * Totals accumulate across item calls, so use one Calculo per note.
         */
        private long baseCent;
        private long ibsUfCent;
        private long ibsMunCent;
        private long cbsCent;

        private Calculo(BigDecimal ibsUf, BigDecimal ibsMun, BigDecimal cbs) {
            this.ibsUf  = ibsUf;
            this.ibsMun = ibsMun;
            this.cbs    = cbs;
        }

        /** Preenche {@code det/imposto} de um item e acumula na totalização. */
        public TTribNFe item(long produtoId, String ncm, long baseCent) {
            var c = classificacao(produtoId, ncm);
            boolean reduz = c.reducaoPct() > 0;

            // Effective rate = rate × (100 − reduction) / 100, to 4 places. Example: 0.90 with 60%
            // gives 0.3600.
            BigDecimal efetivaUf  = efetiva(ibsUf,  c.reducaoPct());
            BigDecimal efetivaMun = efetiva(ibsMun, c.reducaoPct());
            BigDecimal efetivaCbs = efetiva(cbs,    c.reducaoPct());

            // Base cents × percent / 100, rounded HALF_UP to whole cents. Example: 1000 cents ×
            // 0.3600 gives 3.6, which becomes 4 cents.
            long vUf  = valor(baseCent, efetivaUf);
            long vMun = valor(baseCent, efetivaMun);
            long vCbs = valor(baseCent, efetivaCbs);

            var uf = new TCIBS.GIBSUF();
            // The nominal rate is always shown; gRed with the effective rate is added only when
            // the reduction is above zero.
            uf.setPIBSUF(percentual(ibsUf));
            if (reduz) uf.setGRed(reducao(c.reducaoPct(), efetivaUf));
            uf.setVIBSUF(dinheiro(vUf));

            var mun = new TCIBS.GIBSMun();
            mun.setPIBSMun(percentual(ibsMun));
            if (reduz) mun.setGRed(reducao(c.reducaoPct(), efetivaMun));
            mun.setVIBSMun(dinheiro(vMun));

            var gcbs = new TCIBS.GCBS();
            gcbs.setPCBS(percentual(cbs));
            if (reduz) gcbs.setGRed(reducao(c.reducaoPct(), efetivaCbs));
            gcbs.setVCBS(dinheiro(vCbs));

            var g = new TCIBS();
            g.setVBC(dinheiro(baseCent));
            g.setGIBSUF(uf);
            g.setGIBSMun(mun);
            g.setVIBS(dinheiro(vUf + vMun)); // IBS é o agregado (UF + Mun)
            g.setGCBS(gcbs);

            var trib = new TTribNFe();
            trib.setCST(c.cst());
            trib.setCClassTrib(c.cClassTrib());
            trib.setGIBSCBS(g);

            // Qualified because the parameter has the same name as the field.
            this.baseCent += baseCent;
            ibsUfCent += vUf;
            ibsMunCent += vMun;
            cbsCent   += vCbs;
            return trib;
        }

        /** Totais do grupo IBS/CBS da nota, com a soma dos itens. */
        public TIBSCBSMonoTot totais() {
            var ibsUfTot = new TIBSCBSMonoTot.GIBS.GIBSUF();
            // Deferral, refund and presumed credit values are always zero here.
            ibsUfTot.setVDif(dinheiro(0));
            ibsUfTot.setVDevTrib(dinheiro(0));
            ibsUfTot.setVIBSUF(dinheiro(ibsUfCent));

            var ibsMunTot = new TIBSCBSMonoTot.GIBS.GIBSMun();
            ibsMunTot.setVDif(dinheiro(0));
            ibsMunTot.setVDevTrib(dinheiro(0));
            ibsMunTot.setVIBSMun(dinheiro(ibsMunCent));

            var ibsTot = new TIBSCBSMonoTot.GIBS();
            ibsTot.setGIBSUF(ibsUfTot);
            ibsTot.setGIBSMun(ibsMunTot);
            ibsTot.setVIBS(dinheiro(ibsUfCent + ibsMunCent));
            ibsTot.setVCredPres(dinheiro(0));
            ibsTot.setVCredPresCondSus(dinheiro(0));

            var cbsTot = new TIBSCBSMonoTot.GCBS();
            cbsTot.setVDif(dinheiro(0));
            cbsTot.setVDevTrib(dinheiro(0));
            cbsTot.setVCBS(dinheiro(cbsCent));
            cbsTot.setVCredPres(dinheiro(0));
            cbsTot.setVCredPresCondSus(dinheiro(0));

            var tot = new TIBSCBSMonoTot();
            tot.setVBCIBSCBS(dinheiro(baseCent));
            tot.setGIBS(ibsTot);
            tot.setGCBS(cbsTot);
            return tot;
        }
    }

    private static BigDecimal efetiva(BigDecimal aliquota, int reducaoPct) {
        return aliquota.multiply(BigDecimal.valueOf(100 - reducaoPct))
                .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
    }

    private static long valor(long baseCent, BigDecimal aliquotaPct) {
        // longValueExact throws ArithmeticException if the result exceeds the long range.
        return BigDecimal.valueOf(baseCent).multiply(aliquotaPct)
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    private static TRed reducao(int reducaoPct, BigDecimal efetiva) {
        var r = new TRed();
        r.setPRedAliq(percentual(BigDecimal.valueOf(reducaoPct)));
        r.setPAliqEfet(percentual(efetiva));
        return r;
    }

    private static String percentual(BigDecimal p) {
        // Four decimals, plain notation, e.g. 0.9 becomes "0.9000".
        return p.setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    private static String dinheiro(long cent) {
        // Cents become a two-decimal string: 1234 gives "12.34", 5 gives "0.05".
        return BigDecimal.valueOf(cent, 2).toPlainString();
    }
}
