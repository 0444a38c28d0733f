/*
 * Asks the SEFAZ status service, always in the homologation environment, whether it is in
 * operation, and stores every check as a row in fiscal_canario. voar reads the certificate expiry,
 * times the call, turns the answer or failure into a Veredito and inserts it. ultimo returns the
 * newest row so a caller can decide when to check again, and reprovasSeguidas counts recent
 * consecutive rejections. The clock is injected, so the time stamp and the certificate day count
 * can be controlled.
 */
package br.com.norberel.pdv.fiscal.nfce;

import br.com.swconsultoria.certificado.Certificado;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * O canário fiscal pergunta à SEFAZ, em homologação, se o serviço de status está em operação,
 * e guarda o veredito de cada voo.
 */
@Service
public class CanarioFiscal {

    private static final Logger log = LoggerFactory.getLogger(CanarioFiscal.class);

    // Código de "serviço em operação" devolvido pela SEFAZ.
    private static final String EM_OPERACAO = "107";

    // O canário consulta sempre em homologação.
    private static final int HOMOLOGACAO = 2;

    /**
     * quando is stored without an offset, so a reader of ultimo must supply the zone itself.
     */
    private static final DateTimeFormatter NO_BANCO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JdbcClient jdbc;
    private final ClienteSefaz sefaz;
    private final ConfiguracaoFiscal fiscal;
    /**
     * Read separately for the time stamp and for the certificate days.
     */
    private final Supplier<OffsetDateTime> relogio;

    /** Uma ida ao ar. Aprovado significa que a SEFAZ respondeu em operação. */
    public record Veredito(String quando, String gatilho, String resultado, String cstat,
            String motivo, String versaoLeiaute, Integer diasCertificado, Long msResposta) {

        public boolean aprovado() {
            return "aprovado".equals(resultado);
        }

        public boolean reprovado() {
            return "reprovado".equals(resultado);
        }
    }

    @Autowired
    public CanarioFiscal(JdbcClient jdbc, ClienteSefaz sefaz, ConfiguracaoFiscal fiscal) {
        // The Spring constructor uses the system clock, while the package-private one accepts
        // another supplier.
        this(jdbc, sefaz, fiscal, OffsetDateTime::now);
    }

    CanarioFiscal(JdbcClient jdbc, ClienteSefaz sefaz, ConfiguracaoFiscal fiscal,
            Supplier<OffsetDateTime> relogio) {
        this.jdbc = jdbc;
        this.sefaz = sefaz;
        this.fiscal = fiscal;
        this.relogio = relogio;
    }

    /** Consulta a SEFAZ e guarda o que viu; falhas na consulta viram veredito. */
    public Veredito voar(String gatilho) {
        OffsetDateTime agora = relogio.get();
        // Read before the timer starts, so certificate loading is not included in msResposta.
        Integer dias = diasDoCertificado();

        long comecou = System.nanoTime();
        String resultado;
        String cstat = null;
        String motivo = null;
        String versao = null;

        try {
            ClienteSefaz.Resposta r = sefaz.statusServico(HOMOLOGACAO);
            cstat = r.cstat();
            motivo = r.motivo();
            versao = versaoNoMotivo(r.motivo());
            // Any other cstat, including null, counts as reprovado.
            resultado = EM_OPERACAO.equals(r.cstat()) ? "aprovado" : "reprovado";
        } catch (ClienteSefaz.SemComunicacao e) {
            // SEFAZ fora do ar fica registrada à parte de SEFAZ respondendo que não está em operação.
            resultado = "indisponivel";
            // cstat stays null, because no answer came back.
            motivo = e.getMessage();
        } catch (ConfiguracaoFiscal.FiscalIndisponivel | ClienteSefaz.FalhaNaTransmissao e) {
            resultado = "erro";
            motivo = e.getMessage();
        } catch (RuntimeException e) {
            // Unexpected failures are logged with the stack trace and recorded as erro, so voar
            // does not throw for a failed query.
            log.error("Canário fiscal falhou de um jeito não previsto", e);
            resultado = "erro";
            motivo = e.getMessage();
        }

        // Elapsed milliseconds from a monotonic clock, so a change of wall time does not affect
        // it.
        long ms = (System.nanoTime() - comecou) / 1_000_000L;
        Veredito voo = new Veredito(agora.format(NO_BANCO), gatilho, resultado, cstat,
                motivo, versao, dias, ms);
        // The insert is not inside the try, so a database failure propagates out of voar.
        grava(voo);

        if (voo.reprovado()) {
            log.warn("Canário fiscal REPROVOU em homologação: {} {}", cstat, motivo);
        }
        return voo;
    }

    private Integer diasDoCertificado() {
        try {
            Certificado certificado = fiscal.certificado();
            LocalDate vencimento = certificado.getVencimento();
            if (vencimento == null) return null;
            // Days from today to expiry: 30 when it expires in 30 days, negative once it has
            // expired.
            return (int) ChronoUnit.DAYS.between(relogio.get().toLocalDate(), vencimento);
        } catch (RuntimeException e) {
            // Sem certificado legível, o voo segue sem a contagem de dias.
            return null;
        }
    }

    /**
     * A versão do leiaute é tirada do motivo devolvido pela SEFAZ.
     */
    static String versaoNoMotivo(String motivo) {
        // Takes the first digits-dot-two-digits run. For example, "versao 4.00 ok" gives "4.00",
        // "12.345" gives "12.34" and "1.5" gives null.
        if (motivo == null) return null;
        Matcher casa = Pattern.compile("(\\d+\\.\\d{2})").matcher(motivo);
        return casa.find() ? casa.group(1) : null;
    }

    private void grava(Veredito v) {
        // ambiente is always stored as homologation, whatever the caller does.
        jdbc.sql("""
                INSERT INTO fiscal_canario (quando, gatilho, resultado, ambiente, cstat,
                                            motivo, versao_leiaute, dias_certificado, ms_resposta)
                VALUES (:quando, :gatilho, :resultado, :ambiente, :cstat, :motivo,
                        :versao, :dias, :ms)
                """)
                .param("quando", v.quando())
                .param("gatilho", v.gatilho())
                .param("resultado", v.resultado())
                .param("ambiente", HOMOLOGACAO)
                .param("cstat", v.cstat())
                .param("motivo", v.motivo())
                .param("versao", v.versaoLeiaute())
                .param("dias", v.diasCertificado())
                .param("ms", v.msResposta())
                .update();
    }

    /** O último voo. */
    public Optional<Veredito> ultimo() {
        // The newest row is the one with the highest id, not the latest quando. An empty table
        // gives empty.
        return jdbc.sql("""
                SELECT quando, gatilho, resultado, cstat, motivo, versao_leiaute,
                       dias_certificado, ms_resposta
                  FROM fiscal_canario ORDER BY id DESC LIMIT 1
                """)
                .query((rs, n) -> {
                    // getInt returns 0 for SQL NULL, so wasNull is checked to keep the missing day
                    // count as null.
                    int dias = rs.getInt("dias_certificado");
                    Integer diasOuNulo = rs.wasNull() ? null : Integer.valueOf(dias);
                    // The same check for ms_resposta, keeping a stored NULL distinct from 0.
                    long ms = rs.getLong("ms_resposta");
                    Long msOuNulo = rs.wasNull() ? null : Long.valueOf(ms);
                    return new Veredito(
                            rs.getString("quando"),
                            rs.getString("gatilho"),
                            rs.getString("resultado"),
                            rs.getString("cstat"),
                            rs.getString("motivo"),
                            rs.getString("versao_leiaute"),
                            diasOuNulo,
                            msOuNulo);
                })
                .optional();
    }

    /**
     * Quantas idas ao ar seguidas a SEFAZ reprovou, entre os dez últimos voos.
     */
    public int reprovasSeguidas() {
        // At most ten rows, newest first, so the result never exceeds 10.
        List<String> ultimos = jdbc.sql(
                "SELECT resultado FROM fiscal_canario ORDER BY id DESC LIMIT 10")
                .query(String.class).list();
        // Counts reprovado until the first aprovado. For example, reprovado, erro, reprovado,
        // aprovado, reprovado gives 2, and an empty table gives 0.
        int seguidas = 0;
        for (String r : ultimos) {
            if ("reprovado".equals(r)) seguidas++;
            else if ("aprovado".equals(r)) break;
            // Indisponível ou erro não zera a sequência de reprovas.
        }
        return seguidas;
    }
}
