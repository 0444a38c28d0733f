package br.com.norberel.pdv.entrada;

import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.fiscal.nfce.ConfiguracaoFiscal;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/** Dar entrada numa NF-e recebida só pela chave de acesso: o usuário digita os
 *  44 números, a tela avisa na hora se a chave está errada, e o sistema segue
 *  consultando a nota na SEFAZ (via {@link DistribuicaoDfe}) por até 24 horas,
 *  até o XML chegar — aí entra pelo mesmo motor do upload
 *  ({@link EntradaServico#importar}).
 *
 *  A chave pedida fica na fila ({@code entradas_por_chave}) e um job reconsulta
 *  de tempos em tempos. O estado e a tentativa gravam <b>antes</b> de chamar a
 *  SEFAZ, para que as consultas feitas entrem sempre na conta do teto por hora. */
@Service
public class EntradaPorChave {

    private static final Logger log = LoggerFactory.getLogger(EntradaPorChave.class);
    private static final ZoneId FUSO = ZoneId.of("America/Sao_Paulo");

    /** Prazo de insistência, em horas, antes de desistir da nota. */
    private static final int HORAS_ATE_DESISTIR = 24;
    /** Teto próprio de consultas à SEFAZ por hora; a SEFAZ bloqueia quem passa
     *  do limite (cStat 656). */
    static final int CONSULTAS_POR_HORA = 15;
    /** Resumo recebido há este número de dias ou mais vai direto para a
     *  confirmação (210210) em vez da ciência. */
    private static final int DIAS_DA_CIENCIA = 10;

    public enum Situacao { AGUARDANDO, IMPORTADA, FALHOU }

    /** Estado de um pedido na fila. */
    public record Pedido(String chave, Situacao situacao, String mensagem,
                         Long entradaId, int tentativas, String ultimaTentativaEm) {}

    /** O que a tela mostra após pedir ou consultar uma chave. */
    public record Resultado(Pedido pedido, EntradaServico.Entrada entrada) {}

    /** A chave que o usuário digitou não é uma chave de acesso válida. */
    public static class ChaveInvalida extends RuntimeException {
        public ChaveInvalida(String mensagem) { super(mensagem); }
    }

    public EntradaPorChave(JdbcClient jdbc, EntradaServico entradas,
                           DistribuicaoDfe sefaz, EmpresaServico empresas) {
        this.jdbc = jdbc;
        this.entradas = entradas;
        this.sefaz = sefaz;
        this.empresas = empresas;
    }

    // ---------- pedidos (a tela) ----------

    /** Valida a chave, entra na fila e já tenta, a não ser que o pedido esteja
     *  esperando a hora da próxima tentativa — aí devolve o estado atual. */
    public Resultado pedir(String digitada, Long usuarioId) {
        String chave = normaliza(digitada);
        confere(chave);   // lança ChaveInvalida com a mensagem certa

        // Já é entrada: só apontar, nada de buscar na SEFAZ.
        Optional<Long> jaLida = jdbc.sql("SELECT id FROM entradas_nf WHERE chave_acesso = :c")
                .param("c", chave).query(Long.class).optional();
        // A key that is already an entry is rejected before anything is queued, so it never
        // reaches the SEFAZ.
        if (jaLida.isPresent()) {
            throw new EntradaServico.EntradaInvalida("Esta nota já foi lida (entrada "
                    + jaLida.get() + ") — está na lista abaixo.");
        }

        Optional<Pedido> existente = porChave(chave);
        if (existente.isEmpty()) {
            jdbc.sql("INSERT INTO entradas_por_chave (chave, usuario_id) VALUES (:c, :u)")
                    .param("c", chave).param("u", usuarioId)
                    .update();
        } else if (existente.get().situacao() == Situacao.FALHOU) {
            // pediu de novo uma nota que tinha dado defeito → dar nova chance
            jdbc.sql("""
                    UPDATE entradas_por_chave
                       SET situacao = 'aguardando', proxima_tentativa_em = NULL,
                           criado_em = datetime('now','localtime')
                     WHERE chave = :c
                    """).param("c", chave).update();
        } else if (esperandoAHoraCerta(chave)) {
            // duplo clique na mesma nota: não queima consulta à toa
            return new Resultado(porChave(chave).orElseThrow(), null);
        }
        // New, reset, or waiting keys whose time has come are tried right away.
        return tentar(chave);
    }

    /** Notas ainda a buscar ou com defeito (as importadas não entram). */
    public List<Pedido> pendentes() {
        // Only the 30 newest are returned, both waiting and failed.
        return jdbc.sql("""
                SELECT chave, situacao, mensagem, entrada_id, tentativas, ultima_tentativa_em
                  FROM entradas_por_chave
                 WHERE situacao <> 'importada'
                 ORDER BY criado_em DESC
                 LIMIT 30
                """).query((rs, n) -> pedido(rs)).list();
    }

    /** O usuário desistiu da nota que deu defeito. Não apaga nada importado. */
    public void descartar(String chave) {
        // The key is normalized so a formatted key matches the stored one. Imported rows are left
        // in place.
        jdbc.sql("DELETE FROM entradas_por_chave WHERE chave = :c AND situacao <> 'importada'")
                .param("c", normaliza(chave)).update();
    }

    // ---------- job de fundo ----------

    /** Retoma sozinho as chaves cuja vez chegou (máx. 5 por rodada) e depois
     *  confirma as notas já conferidas. */
    @Scheduled(initialDelay = 90_000, fixedDelay = 120_000)
    public void retomarPendentes() {
        // At most 5 keys per round. Keys never tried, or tried longest ago, come first. A NULL
        // next-attempt time means the key is due now.
        List<String> vencidas = jdbc.sql("""
                SELECT chave FROM entradas_por_chave
                 WHERE situacao = 'aguardando'
                   AND (proxima_tentativa_em IS NULL
                        OR proxima_tentativa_em <= datetime('now','localtime'))
                 ORDER BY COALESCE(ultima_tentativa_em, criado_em)
                 LIMIT 5
                """).query(String.class).list();
        for (String chave : vencidas) {
            try {
                // Each key gets its own attempt, so a throw is logged and the loop goes on to the
                // next key.
                tentar(chave);
            } catch (RuntimeException e) {
                // um erro de uma nota não derruba a fila toda
                log.warn("Nova tentativa da nota {} falhou: {}", chave, e.getMessage());
            }
        }
        confirmarConferidas();
    }

    /** Registra a confirmação (210210) das notas que o operador já conferiu e
     *  que só tinham a ciência registrada. */
    void confirmarConferidas() {
        // At most 10 per round, oldest entry first.
        List<String> chaves = jdbc.sql("""
                SELECT chave_acesso FROM entradas_nf
                 WHERE status = 'conferida' AND manifestacao = 'ciencia'
                 ORDER BY id LIMIT 10
                """).query(String.class).list();
        // With nothing to confirm, the company lookup is skipped, so a missing CNPJ does not block
        // the job.
        if (chaves.isEmpty()) return;   // nada a confirmar: não precisa conferir a empresa
        String cnpj;
        try {
            cnpj = cnpjDaLoja();
        } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
            // Here a missing CNPJ only skips the round. In tentar it marks the request 'falhou'.
            return;   // sem CNPJ da loja agora — a próxima rodada tenta de novo
        }
        for (String chave : chaves) {
            try {
                DistribuicaoDfe.Manifestacao r =
                        sefaz.manifestar(cnpj, chave, DistribuicaoDfe.Evento.CONFIRMACAO);
                // On rejection the entry stays 'ciencia' and is sent again every round until the
                // SEFAZ accepts it.
                if (r.registrada()) {
                    // declara operação realizada
                    jdbc.sql("""
                            UPDATE entradas_nf SET manifestacao = 'confirmacao'
                             WHERE chave_acesso = :c
                            """).param("c", chave).update();
                } else {
                    log.warn("A SEFAZ não aceitou a confirmação da nota {}: {} — {}",
                            chave, r.cStat(), r.motivo());
                }
            } catch (RuntimeException e) {
                // fica para a próxima rodada
                log.warn("Confirmação da nota {} fica para depois: {}", chave, e.getMessage());
            }
        }
    }

    // ---------- uma tentativa ----------

    /** Uma consulta pela chave. Grava antes, consulta depois — o que pode dar
     *  certo mais tarde (rede, 137, teto/hora, 656, resumo) volta "aguardando"
     *  para o job tentar de novo, e o definitivo (fora do prazo, negada,
     *  cancelada, erro de configuração) volta "falhou" com o texto pro usuário. */
    Resultado tentar(String chave) {
        // 0) a conta de consultas: soma uma e marca o espaçamento crescente
        //    (2 / 5 / 10 min, depois 20), gravado antes de qualquer saída pra SEFAZ.
        int tentativas = jdbc.sql("""
                UPDATE entradas_por_chave
                   SET tentativas = tentativas + 1,
                       ultima_tentativa_em = datetime('now','localtime')
                 WHERE chave = :c
                RETURNING tentativas
                """).param("c", chave).query(Integer.class).single();
        // The counter was already incremented, so the first attempt waits 2 minutes before the
        // next one. From the fourth attempt onward the wait stays at 20 minutes.
        String espera = switch (tentativas) {
            case 1 -> "+2 minutes";
            case 2 -> "+5 minutes";
            case 3 -> "+10 minutes";
            default -> "+20 minutes";
        };
        // This is written before any exit so that even a crash leaves the key spaced out. The
        // hourly-cap and 656 branches below overwrite this value with a longer wait.
        jdbc.sql("""
                UPDATE entradas_por_chave
                   SET proxima_tentativa_em = datetime('now','localtime', :espera)
                 WHERE chave = :c
                """).param("espera", espera).param("c", chave).update();

        // 1) o prazo de insistência
        if (vencida(chave)) {
            return falhou(chave, "A SEFAZ não liberou esta nota em " + HORAS_ATE_DESISTIR + " horas. Peça o arquivo XML"
                    + " ao fornecedor e use \"Escolher o arquivo XML\".");
        }

        // 2) a empresa e o certificado
        String cnpj;
        try {
            cnpj = cnpjDaLoja();
        } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
            // Without a valid store CNPJ, the pedido is marked 'falhou' straight away.
            return falhou(chave, e.getMessage());
        }

        // 3) o teto de consultas já gastas nesta hora:
        //    dar espaço e deixar o job voltar quando abrir uma vaga
        Optional<String> liberaEm = tetoDaHoraAtingido();
        // The wait set just above is replaced with the moment a slot opens.
        if (liberaEm.isPresent()) {
            jdbc.sql("UPDATE entradas_por_chave SET proxima_tentativa_em = :q WHERE chave = :c")
                    .param("q", liberaEm.get()).param("c", chave).update();
            return aguardando(chave, "O sistema já fez o máximo de consultas à SEFAZ desta hora (a"
                    + " SEFAZ bloqueia quem passa disso). Esta nota será buscada sozinha em alguns"
                    + " minutos.");
        }

        // 4) conta e consulta
        DistribuicaoDfe.Consulta consulta;
        try {
            // The query is counted before the call, so a call that times out or throws still
            // counts toward the hourly cap.
            jdbc.sql("INSERT INTO distribuicao_consultas (chave) VALUES (:c)")
                    .param("c", chave).update();   // sai daqui = entrou na conta
            consulta = sefaz.porChave(cnpj, chave);
        } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
            return falhou(chave, "Para buscar a nota pela chave, o certificado digital da loja"
                    + " precisa estar configurado: " + e.getMessage());
        } catch (DistribuicaoDfe.SemComunicacao e) {
            return aguardando(chave, "Sem conexão com a SEFAZ agora. O sistema tenta de novo"
                    + " sozinho em alguns minutos.");
        }

        return switch (consulta.cStat()) {
            case "138" -> documentoLocalizado(chave, cnpj, consulta);
            case "137" -> aguardando(chave, "A SEFAZ ainda não achou esta nota para o CNPJ da loja."
                    + " Nota recém-emitida leva alguns minutos para aparecer — o sistema tenta de"
                    + " novo sozinho. Se continuar assim, confira se a nota foi emitida para o CNPJ"
                    + " da loja.");
            // The extra minute keeps the next try past the one-hour pause.
            case "656" -> {
                // 656 = consumo indevido: trava a chave por uma hora.
                jdbc.sql("""
                        UPDATE entradas_por_chave
                           SET proxima_tentativa_em = datetime('now','localtime','+61 minutes')
                         WHERE chave = :c
                        """).param("c", chave).update();
                yield aguardando(chave, "A SEFAZ pediu uma pausa de uma hora nas consultas"
                        + " (consumo indevido). O sistema volta a tentar sozinho depois disso.");
            }
            case "632" -> falhou(chave, "A SEFAZ só entrega pela chave notas dos últimos 90 dias."
                    + " Peça o XML ao fornecedor e use \"Escolher o arquivo XML\".");
            // a SEFAZ só entrega a nota a quem a recebeu
            case "640", "641", "593" -> falhou(chave, "Esta nota não foi emitida para o CNPJ da"
                    + " loja, e a SEFAZ só entrega a nota a quem a recebeu.");
            case "653" -> falhou(chave, "Esta nota foi CANCELADA pelo fornecedor. Não dê entrada"
                    + " nela.");
            case "654" -> falhou(chave, "Esta nota foi DENEGADA pela SEFAZ. Não dê entrada nela.");
            default -> falhou(chave, "A SEFAZ recusou a consulta: " + consulta.cStat() + " — "
                    + consulta.motivo());
        };
    }

    /** A SEFAZ achou o documento (138): se já veio completo, é a nota; se veio
     *  resumo, a situação fiscal manda, e o completo sai após a manifestação. */
    private Resultado documentoLocalizado(String chave, String cnpj,
                                          DistribuicaoDfe.Consulta consulta) {
        Optional<DistribuicaoDfe.Documento> completa = consulta.documentos().stream()
                .filter(DistribuicaoDfe.Documento::notaCompleta).findFirst();
        if (completa.isPresent()) {
            // The import runs before the request is marked. If the import throws, the request
            // keeps its 'aguardando' state and the attempt still counts.
            EntradaServico.Entrada entrada =
                    entradas.importar(completa.get().xml().getBytes(StandardCharsets.UTF_8));
            jdbc.sql("""
                    UPDATE entradas_por_chave
                       SET situacao = 'importada', entrada_id = :e, mensagem = NULL,
                           proxima_tentativa_em = NULL
                     WHERE chave = :c
                    """).param("e", entrada.id()).param("c", chave).update();
            // leva para a entrada a manifestação já registrada no pedido
            jdbc.sql("""
                    UPDATE entradas_nf
                       SET manifestacao = (SELECT manifestacao FROM entradas_por_chave
                                            WHERE chave = :c)
                     WHERE id = :e
                    """).param("c", chave).param("e", entrada.id()).update();
            log.info("Nota {} baixada pela chave: entrada {}", chave, entrada.id());
            return new Resultado(porChave(chave).orElseThrow(), entrada);
        }

        // veio resumo: a situação fiscal escolhe o desfecho
        Optional<DistribuicaoDfe.Documento> resumo = consulta.documentos().stream()
                .filter(DistribuicaoDfe.Documento::resumo).findFirst();
        // With no summary in the reply, the situation is "", so the key goes on to the
        // manifestation.
        String situacao = resumo.map(d -> tag(d.xml(), "cSitNFe")).orElse("");
        if ("3".equals(situacao)) {
            return falhou(chave, "Esta nota foi CANCELADA pelo fornecedor. Não dê entrada nela.");
        }
        if ("2".equals(situacao)) {
            return falhou(chave, "Esta nota foi DENEGADA pela SEFAZ. Não dê entrada nela.");
        }
        // sem manifestação ainda: dar ciência (ou confirmar, se o resumo já tem
        // 10 dias ou mais) e aguardar o completo, que o job puxa.
        String feita = jdbc.sql("SELECT manifestacao FROM entradas_por_chave WHERE chave = :c")
                .param("c", chave).query(String.class).optional().orElse(null);
        if (feita == null) {
            // A missing or unreadable dhRecbto counts as 0 days, so the key falls back to ciência.
            boolean velha = resumo.map(d -> tag(d.xml(), "dhRecbto"))
                    .map(EntradaPorChave::diasDesde)
                    .map(dias -> dias >= DIAS_DA_CIENCIA)
                    .orElse(false);
            DistribuicaoDfe.Evento evento = velha
                    ? DistribuicaoDfe.Evento.CONFIRMACAO : DistribuicaoDfe.Evento.CIENCIA;
            DistribuicaoDfe.Manifestacao registro;
            try {
                registro = sefaz.manifestar(cnpj, chave, evento);
            } catch (DistribuicaoDfe.SemComunicacao e) {
                return aguardando(chave, "Sem conexão com a SEFAZ agora. O sistema tenta de novo"
                        + " sozinho em alguns minutos.");
            }
            // A rejected event is final, unlike a connection error, which goes back to waiting.
            if (!registro.registrada()) {
                return falhou(chave, "A SEFAZ não aceitou a manifestação da nota: "
                        + registro.cStat() + " — " + registro.motivo());
            }
            jdbc.sql("""
                    UPDATE entradas_por_chave
                       SET manifestacao = :m, ciencia_em = datetime('now','localtime')
                     WHERE chave = :c
                    """).param("m", evento == DistribuicaoDfe.Evento.CONFIRMACAO
                            ? "confirmacao" : "ciencia")
                    .param("c", chave).update();
        }
        return aguardando(chave, "A nota foi encontrada e a SEFAZ está liberando o arquivo"
                + " completo. Isso costuma levar alguns minutos — o sistema busca sozinho e ela"
                + " aparece na lista quando chegar.");
    }

    // ---------- validação da chave ----------

    /** Tira espaços, sinais e qualquer enfeite, e passa para maiúsculas. */
    static String normaliza(String digitada) {
        // Null becomes "", which then fails the 44-character check with length 0. For example,
        // "3523 0512-345…" keeps only its letters and digits.
        return digitada == null ? "" : digitada.replaceAll("[^0-9A-Za-z]", "").toUpperCase();
    }

    private void confere(String chave) {
        if (chave.length() != 44) {
            throw new ChaveInvalida("A chave de acesso tem 44 números — vieram " + chave.length()
                    + ". Copie de novo a chave inteira.");
        }
        if (!digitoConfere(chave)) {
            throw new ChaveInvalida("Esta chave tem algum número trocado (o dígito verificador não"
                    + " confere). Copie de novo, sem digitar à mão.");
        }
        // Characters 20 and 21 (zero-based) hold the model. They follow the state code (2), year
        // and month (4) and issuer CNPJ (14).
        String modelo = chave.substring(20, 22);
        if ("65".equals(modelo)) {
            throw new ChaveInvalida("Esta chave é de uma NFC-e, o cupom de consumidor. Compra para"
                    + " revenda vem em NF-e (modelo 55); peça a nota certa ao fornecedor.");
        }
        if (!"55".equals(modelo)) {
            throw new ChaveInvalida("Esta chave não é de uma NF-e (modelo " + modelo + ").");
        }
    }

    /** Dígito verificador da chave de acesso (módulo 11, pesos 2–9 da direita
     *  pra esquerda). Pega o erro de digitação na hora, sem ir à SEFAZ. */
    static boolean digitoConfere(String chave) {
        // The first 43 characters may be digits or uppercase letters, and the last one must be a
        // digit. Null or any length other than 44 fails.
        if (chave == null || chave.length() != 44 || !chave.matches("[0-9A-Z]{43}[0-9]")) {
            return false;
        }
        int soma = 0;
        // Weights run 2 to 9 from the 43rd character leftward and then wrap back to 2, so the 43rd
        // character gets weight 2, the 36th gets 9 and the 35th gets 2 again. A letter counts as
        // its code minus '0', so 'A' adds 17 times its weight.
        for (int i = 42, peso = 2; i >= 0; i--) {
            soma += (chave.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        // A remainder of 0 or 1 gives check digit 0. For example, a sum of 100 leaves 1, so the
        // digit is 0. A sum of 105 leaves 6, so the digit is 11 - 6 = 5.
        int dv = (resto == 0 || resto == 1) ? 0 : 11 - resto;
        return dv == chave.charAt(43) - '0';
    }

    private String cnpjDaLoja() {
        // A missing company gives "", so it fails the same way as a short CNPJ. Punctuation is
        // stripped first, so "12.345.678/0001-90" passes with 14 digits.
        String cnpj = empresas.atual().map(EmpresaServico.Empresa::cnpj).orElse("");
        cnpj = normaliza(cnpj);
        if (cnpj.length() != 14) {
            throw new ConfiguracaoFiscal.FiscalIndisponivel("O CNPJ da loja não está cadastrado"
                    + " em Ajustes → Empresa.");
        }
        return cnpj;
    }

    /** Se a loja já gastou o teto de consultas na última hora, devolve o
     *  instante em que abre uma vaga na contagem. */
    private Optional<String> tetoDaHoraAtingido() {
        int naHora = jdbc.sql("""
                SELECT COUNT(*) FROM distribuicao_consultas
                 WHERE quando > datetime('now','localtime','-60 minutes')
                """).query(Integer.class).single();
        if (naHora < CONSULTAS_POR_HORA) return Optional.empty();
        // a N-ésima consulta mais recente define quando abre uma vaga
        return jdbc.sql("""
                SELECT datetime(MIN(quando), '+61 minutes') FROM (
                  SELECT quando FROM distribuicao_consultas
                   WHERE quando > datetime('now','localtime','-60 minutes')
                   ORDER BY quando DESC LIMIT :n)
                """).param("n", CONSULTAS_POR_HORA).query(String.class).optional();
    }

    private boolean vencida(String chave) {
        // This needs the row to exist, because single() throws when no row comes back.
        return jdbc.sql("""
                SELECT criado_em <= datetime('now','localtime', :limite)
                  FROM entradas_por_chave WHERE chave = :c
                """).param("limite", "-" + HORAS_ATE_DESISTIR + " hours").param("c", chave)
                .query(Boolean.class).single();
    }

    private boolean esperandoAHoraCerta(String chave) {
        // A NULL next-attempt time makes the comparison false, so the key is treated as not
        // waiting.
        return jdbc.sql("""
                SELECT COUNT(*) > 0 FROM entradas_por_chave
                 WHERE chave = :c AND situacao = 'aguardando'
                   AND proxima_tentativa_em > datetime('now','localtime')
                """).param("c", chave).query(Boolean.class).single();
    }

    private static long diasDesde(String dataHora) {
        try {
            LocalDateTime quando = OffsetDateTime.parse(dataHora)
                    .atZoneSameInstant(FUSO).toLocalDateTime();
            // toDays truncates, so 9 days and 23 hours counts as 9 and still gets ciência.
            return Duration.between(quando, LocalDateTime.now(FUSO)).toDays();
        } catch (RuntimeException e) {
            return 0;   // data ilegível conta como recente
        }
    }

    private static String tag(String xml, String nome) {
        if (xml == null) return "";
        // This accepts an optional namespace prefix and returns only the first match. Content that
        // holds '<' is not matched, and a missing tag gives "".
        Matcher m = Pattern.compile("<(?:\\w+:)?" + nome + ">([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    // ---------- estado ----------

    private Resultado aguardando(String chave, String mensagem) {
        return marca(chave, "aguardando", mensagem);
    }

    private Resultado falhou(String chave, String mensagem) {
        return marca(chave, "falhou", mensagem);
    }

    private Resultado marca(String chave, String situacao, String mensagem) {
        jdbc.sql("UPDATE entradas_por_chave SET situacao = :s, mensagem = :m WHERE chave = :c")
                .param("s", situacao).param("m", mensagem).param("c", chave).update();
        // The row is read again so the returned Pedido reflects the update just made.
        return new Resultado(porChave(chave).orElseThrow(), null);
    }

    private Optional<Pedido> porChave(String chave) {
        return jdbc.sql("""
                SELECT chave, situacao, mensagem, entrada_id, tentativas, ultima_tentativa_em
                  FROM entradas_por_chave WHERE chave = :c
                """).param("c", chave).query((rs, n) -> pedido(rs)).optional();
    }

    private static Pedido pedido(ResultSet rs) throws SQLException {
        // getLong returns 0 for NULL, so wasNull is what tells "no entry" apart from id 0.
        long entrada = rs.getLong(4);
        boolean semEntrada = rs.wasNull();
        // The situation is stored in lowercase and is uppercased to match the enum. An unknown
        // value makes valueOf throw.
        return new Pedido(rs.getString(1), Situacao.valueOf(rs.getString(2).toUpperCase()),
                rs.getString(3), semEntrada ? null : entrada, rs.getInt(5),
                rs.getString(6));
    }

    private final JdbcClient jdbc;
    private final EntradaServico entradas;
    private final DistribuicaoDfe sefaz;
    private final EmpresaServico empresas;
}
