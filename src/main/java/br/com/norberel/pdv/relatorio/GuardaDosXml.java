package br.com.norberel.pdv.relatorio;

import br.com.norberel.pdv.backup.EnvioParaNuvem;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Guarda sozinha os XML fiscais, mês fechado por mês fechado:
 *
 * <ul>
 *   <li>para a PASTA local,
 *   <li>e, se a nuvem está configurada, também num ZIP enviado para lá.
 * </ul>
 *
 * <p>A nota mais antiga em produção define onde começa; cada lado tem o
 * seu cursor, e cada cursor só avança. Meses guardados com notas ainda
 * sem autorização voltam na passada seguinte.
 */
@Component
public class GuardaDosXml {

    private static final Logger log = LoggerFactory.getLogger(GuardaDosXml.class);

    /** Tipo com que o ZIP do mês vai para a nuvem. */
    static final String TIPO_NA_NUVEM = "xml-fiscal";

    /** Até onde a pasta local já tem os XML. */
    static final String GUARDADO_ATE = "fiscal.xml_guardado_ate";

    /** Até onde a NUVEM tem. */
    static final String NA_NUVEM_ATE = "fiscal.xml_nuvem_ate";

    /** Último erro da guarda; vazio quando a última passada deu certo. */
    static final String ULTIMO_ERRO = "fiscal.xml_ultimo_erro";

    /** Meses guardados com notas ainda sem autorização, que voltam na próxima passada. */
    static final String REABERTOS = "fiscal.xml_meses_reabertos";

    private final PacoteDoContador pacote;
    private final EnvioParaNuvem nuvem;
    private final ConfiguracaoServico configuracoes;
    private final JdbcClient jdbc;

    /** Usada quando nada foi escolhido — ao lado do arquivo do banco. */
    private final Path pastaPadrao;

    private final Supplier<LocalDate> hoje;

    @Autowired
    public GuardaDosXml(PacoteDoContador pacote,
                        EnvioParaNuvem nuvem,
                        ConfiguracaoServico configuracoes,
                        JdbcClient jdbc,
                        @Value("${pdv.banco.caminho}") String caminhoDoBanco) {
        // The package-private constructor below lets the folder and "today" be fixed from outside.
        this(pacote, nuvem, configuracoes, jdbc, pastaAoLadoDoBanco(caminhoDoBanco), LocalDate::now);
    }

    GuardaDosXml(PacoteDoContador pacote,
                 EnvioParaNuvem nuvem,
                 ConfiguracaoServico configuracoes,
                 JdbcClient jdbc,
                 Path pastaPadrao,
                 Supplier<LocalDate> hoje) {
        this.pacote = pacote;
        this.nuvem = nuvem;
        this.configuracoes = configuracoes;
        this.jdbc = jdbc;
        this.pastaPadrao = pastaPadrao;
        this.hoje = hoje;
    }

    static Path pastaAoLadoDoBanco(String caminhoDoBanco) {
        // Only a leading "~" is replaced. A path with no parent puts "xml" in the working
        // directory.
        Path banco = Path.of(caminhoDoBanco.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home")))).toAbsolutePath();
        Path pai = banco.getParent() == null ? Path.of(".") : banco.getParent();
        return pai.resolve("xml");
    }

    /** Para onde os XML estão indo agora. */
    public Path pasta() {
        // A blank setting falls back to the default folder. Changing it does not reset the
        // cursors, so months already saved are not written to the new folder.
        String escolhida = configuracoes.texto("fiscal.pasta_xml", "");
        return escolhida.isBlank()
                ? pastaPadrao
                : Path.of(escolhida.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
    }

    /**
     * Roda a cada seis horas. Uma falha fica gravada em {@link #ULTIMO_ERRO}
     * e no log, sem derrubar o PDV.
     */
    @Scheduled(initialDelay = 180_000, fixedDelay = 21_600_000)
    public void verificar() {
        // The first run is 3 minutes after start, and each later run starts 6 hours after the
        // previous one ends. The error is cleared only after a full pass succeeds.
        try {
            guardarMesesFechados();
            configuracoes.grava(ULTIMO_ERRO, "");
        } catch (RuntimeException e) {
            configuracoes.grava(ULTIMO_ERRO, hoje.get() + ": " + e.getMessage());
            log.error("A guarda dos XML fiscais falhou", e);
        }
    }

    /**
     * Guarda todo mês fechado a partir do cursor mais atrasado, mais os
     * meses reabertos.
     *
     * <p><b>O último mês fechado espera</b> até o dia 4 enquanto tiver notas
     * sem autorização.
     */
    void guardarMesesFechados() {
        // On any day of month M, the last closed month is M − 1.
        YearMonth ultimoFechado = YearMonth.from(hoje.get()).minusMonths(1);

        // Os meses reabertos, mais todos desde o primeiro ainda não guardado.
        TreeSet<YearMonth> meses = new TreeSet<>(reabertos());
        // Null means no production note exists yet, so only reopened months are handled.
        YearMonth primeiro = primeiroMesAGuardar();
        if (primeiro != null) {
            for (YearMonth m = primeiro; !m.isAfter(ultimoFechado); m = m.plusMonths(1)) {
                meses.add(m);
            }
        }

        // Mês que ainda não fechou não entra na passada.
        meses.removeIf(m -> m.isAfter(ultimoFechado));

        // This set replaces the saved list at the end. A reopened month that is now complete, and
        // in the cloud when it is configured, drops out. If an exception ends the pass early, the list is not rewritten and every month
        // comes back.
        TreeSet<YearMonth> aindaAbertos = new TreeSet<>();
        // After one upload fails, the cloud is skipped for the rest of the pass. The cloud cursor
        // only moves forward, so uploading a later month would jump over the gap and lose it.
        boolean nuvemSegue = nuvem.configurada();

        for (YearMonth mes : meses) {
            PacoteDoContador.Fiscais fiscais = pacote.fiscais(mes);

            boolean pendente = !fiscais.pendentes().isEmpty();
            // The wait covers only days 1–4 and only the last closed month. That month is last in
            // the sorted set, so break skips nothing after it.
            if (pendente && mes.equals(ultimoFechado) && hoje.get().getDayOfMonth() <= RotinaDoContador.ESPERA_ATE_O_DIA) {
                log.info("XML de {} aguardando {} nota(s) sem autorização", mes, fiscais.pendentes().size());
                break;
            }

            guardarNaPasta(mes, fiscais);
            // The folder cursor moves even with pending notes. Those months come back through
            // REABERTOS instead.
            avanca(GUARDADO_ATE, mes);
            if (nuvemSegue) {
                nuvemSegue = subirParaANuvem(mes, fiscais);
                if (nuvemSegue) {
                    avanca(NA_NUVEM_ATE, mes);
                }
            }
            // Incompleto, ou não enviado à nuvem configurada, volta na próxima passada.
            if (pendente || (!nuvemSegue && nuvem.configurada())) {
                aindaAbertos.add(mes);
            }
        }

        // Fica na lista só o mês ainda com notas pendentes ou que não chegou à nuvem.
        configuracoes.grava(REABERTOS, String.join(",",
                aindaAbertos.stream().map(YearMonth::toString).toList()));
    }

    /** Meses que ficaram incompletos e ainda precisam de nova passada. */
    private List<YearMonth> reabertos() {
        String texto = configuracoes.texto(REABERTOS, "");
        List<YearMonth> meses = new java.util.ArrayList<>();
        for (String m : texto.split(",")) {
            if (!m.isBlank()) {
                // The value must be in the "AAAA-MM" form that toString() writes. A bad entry
                // throws, and the pass is recorded in ULTIMO_ERRO.
                meses.add(YearMonth.parse(m.trim()));
            }
        }
        return meses;
    }

    /** Empurra o cursor — e nunca o faz recuar. */
    private void avanca(String chave, YearMonth mes) {
        String atual = configuracoes.texto(chave, "");
        // A blank value counts as "nothing saved yet". An earlier month never moves the cursor
        // back.
        if (atual.isBlank() || YearMonth.parse(atual).isBefore(mes)) {
            configuracoes.grava(chave, mes.toString());
        }
    }

    /**
     * O primeiro mês que ainda precisa de passada cheia. Com a nuvem
     * configurada, segue o cursor MAIS ATRÁS dos dois.
     */
    private YearMonth primeiroMesAGuardar() {
        String local = configuracoes.texto(GUARDADO_ATE, "");
        String naNuvem = configuracoes.texto(NA_NUVEM_ATE, "");

        YearMonth inicio = primeiraProducao();
        if (inicio == null) {
            return null;
        }

        // With the cursor at month X, the next pass starts at X + 1.
        YearMonth depoisDoLocal = local.isBlank() ? inicio : YearMonth.parse(local).plusMonths(1);
        if (!nuvem.configurada()) {
            return depoisDoLocal;
        }

        YearMonth depoisDaNuvem = naNuvem.isBlank() ? inicio : YearMonth.parse(naNuvem).plusMonths(1);
        // When the cloud is behind, months already in the folder are written again and their files
        // are replaced.
        return depoisDaNuvem.isBefore(depoisDoLocal) ? depoisDaNuvem : depoisDoLocal;
    }

    /** Mês da primeira NFC-e ou NF-e emitida em produção (ambiente 1). */
    private YearMonth primeiraProducao() {
        // Each inner MIN is NULL for a table with no production row, and the outer MIN ignores
        // NULLs. substr(…, 1, 7) gives the "AAAA-MM" form that YearMonth.parse reads.
        String menor = jdbc.sql("""
                SELECT MIN(mes) FROM (
                    SELECT MIN(substr(data_emissao, 1, 7)) AS mes FROM nfce WHERE ambiente = 1
                    UNION ALL
                    SELECT MIN(substr(data_emissao, 1, 7)) FROM nfe WHERE ambiente = 1)
                """)
                .query(String.class)
                .optional()
                .orElse(null);
        return menor == null ? null : YearMonth.parse(menor);
    }

    /** Grava os XML em pasta/AAAA-MM/, com FALTANDO.txt listando o que não está lá. */
    void guardarNaPasta(YearMonth mes, PacoteDoContador.Fiscais fiscais) {
        Path destino = pasta().resolve(mes.toString()).normalize();
        try {
            for (PacoteDoContador.Arquivo a : fiscais.xmls()) {
                Path arquivo = destino.resolve(a.caminho()).normalize();
                // normalize() removes ".." parts, so an entry that climbs out of the month folder
                // is refused. Files written before it stay in place.
                if (!arquivo.startsWith(destino)) {
                    throw new IllegalStateException("caminho fora da pasta do mês: " + a.caminho());
                }
                Files.createDirectories(arquivo.getParent());

                // Grava num temporário e move, para ninguém ler o XML pela metade.
                Path temporario = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
                // The temporary file sits next to the target so the move stays on one file system.
                // Where an atomic move is not supported, the IOException becomes
                // UncheckedIOException.
                Files.write(temporario, a.conteudo());
                Files.move(temporario, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            // O que falta vira aviso em FALTANDO.txt.
            if (fiscais.faltas().isEmpty() && fiscais.pendentes().isEmpty()) {
                // A complete month removes a FALTANDO.txt left by an earlier incomplete pass.
                Files.deleteIfExists(destino.resolve("FALTANDO.txt"));
            } else {
                // The folder is created even when no XML was written, so the notice has somewhere
                // to go.
                Files.createDirectories(destino);
                List<String> linhas = new java.util.ArrayList<>();
                linhas.add("Documentos do mês " + mes + " que NÃO estão nesta pasta:");
                fiscais.faltas().forEach(f -> linhas.add("  - " + f));
                fiscais.pendentes().forEach(p -> linhas.add("  - ainda sem autorização: " + p));
                Files.write(destino.resolve("FALTANDO.txt"), linhas, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Não consegui gravar os XML de " + mes + " em " + destino + ": "
                    + e.getMessage(), e);
        }
        log.info("XML fiscais de {} guardados em {} ({} arquivo(s))", mes, destino, fiscais.xmls().size());
    }

    /** Um ZIP por mês, enviado como "xml-fiscal". */
    private boolean subirParaANuvem(YearMonth mes, PacoteDoContador.Fiscais fiscais) {
        // With no XML, nothing is sent, but the month still counts as uploaded and the cloud
        // cursor moves.
        if (fiscais.xmls().isEmpty()) {
            return true;
        }
        Path zip = null;
        try {
            // Pasta só para o zip; apagar() remove a pasta junto com o arquivo.
            Path pastaTemporaria = Files.createTempDirectory("xml-fiscal-");
            zip = pastaTemporaria.resolve("xml-fiscal-%s.zip".formatted(mes));
            Files.write(zip, PacoteDoContador.zip(fiscais.xmls()));
            nuvem.enviar(TIPO_NA_NUVEM, zip);
            log.info("XML fiscais de {} enviados para a nuvem", mes);
            return true;
        } catch (EnvioParaNuvem.NuvemIndisponivel e) {
            // A pasta local continua valendo, e a próxima passada tenta de novo:
            // este mês não saiu do cursor "na nuvem".
            log.warn("XML fiscais de {} ficaram só na pasta local: {}", mes, e.getMessage());
            // Returning false turns off uploads for the rest of this pass.
            return false;
        } catch (IOException e) {
            // A failure building the ZIP is not treated as the cloud being unavailable. It ends
            // the pass after this month's folder cursor has already moved.
            throw new UncheckedIOException("Não consegui preparar o ZIP de " + mes, e);
        } finally {
            // zip is still null if the temporary folder could not be created, and then nothing is
            // deleted.
            apagar(zip);
        }
    }

    /** Apaga o ZIP e a pasta temporária junto. */
    private static void apagar(Path zip) {
        if (zip == null) {
            return;
        }
        try {
            Files.deleteIfExists(zip);
            // The folder is deleted only once it is empty. A failure is logged only at debug
            // level.
            Files.deleteIfExists(zip.getParent());
        } catch (IOException e) {
            log.debug("Não consegui apagar o temporário {}", zip);
        }
    }

}
