package br.com.norberel.pdv.config;

import br.com.norberel.pdv.PdvApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.system.ApplicationHome;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Fecha o servidor sozinho quando o programa instalado é trocado por uma versão nova,
 * para que ele suba na versão nova.
 *
 * <p>Só encerra com o caixa parado, e desiste depois de algumas tentativas com a mesma
 * versão.</p>
 */
@Service
public class RenovacaoDoServico {

    private static final Logger log = LoggerFactory.getLogger(RenovacaoDoServico.class);

    /** Chave da configuração onde fica a contagem de tentativas; sobrevive ao reinício. */
    static final String TENTATIVAS = "servico.renovacao";

    /** Tempo sem mudança no arquivo instalado antes de considerá-lo pronto. */
    static final Duration QUIETO = Duration.ofSeconds(60);

    /** Tentativas com a mesma versão antes de desistir. */
    static final int LIMITE_DE_TENTATIVAS = 3;

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final Path instalado;
    private final Path rodando;
    private final Supplier<Instant> agora;
    private final Runnable sair;

    /** Hashes guardados entre uma checagem e outra. */
    private String hashDoRodando;
    private String hashDoInstalado;
    private String assinaturaDoInstalado;

    @Autowired
    public RenovacaoDoServico(JdbcClient jdbc, ConfiguracaoServico configuracoes,
                              ApplicationContext contexto) {
        // Exit runs on its own named thread, so the context is closed outside the scheduled task
        // that decided to exit. A blank or missing PDV_JAR_INSTALADO gives a null path, which
        // turns the check off.
        this(jdbc, configuracoes,
                caminho(System.getenv("PDV_JAR_INSTALADO")),
                jarEmExecucao(),
                Instant::now,
                () -> new Thread(() -> System.exit(SpringApplication.exit(contexto, () -> 0)),
                        "renovacao-do-servico").start());
    }

    /**
     * Construtor com as dependências explícitas.
     *
     * @param instalado caminho da versão instalada; {@code null} desliga a checagem
     * @param rodando   caminho do JAR que está executando agora; {@code null} desliga a checagem
     */
    RenovacaoDoServico(JdbcClient jdbc, ConfiguracaoServico configuracoes,
                       Path instalado, Path rodando, Supplier<Instant> agora, Runnable sair) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.instalado = instalado;
        this.rodando = rodando;
        this.agora = agora;
        this.sair = sair;
    }

    @Scheduled(initialDelay = 60_000, fixedDelay = 30_000)
    public void tique() {
        try {
            // Any failure, such as an I/O error while hashing, only logs a warning. The next check
            // comes 30 s after this one ends.
            if (avaliar() != Decisao.RENOVAR) return;
            // This is recorded before sair because the process ends right after. Once
            // LIMITE_DE_TENTATIVAS records exist for the same hash, avaliar returns DESISTIU
            // instead of exiting again.
            anotarTentativa();
            log.info("O programa instalado mudou ({}). O caixa está parado: o servidor se encerra"
                    + " agora para subir na versão nova.", instalado);
            sair.run();
        } catch (RuntimeException e) {
            log.warn("Não consegui conferir se o programa instalado mudou: {}", e.getMessage());
        }
    }

    Decisao avaliar() {
        if (instalado == null || rodando == null) return Decisao.DESLIGADA;
        // sem os dois arquivos no disco não há o que comparar
        if (!Files.isRegularFile(instalado) || !Files.isRegularFile(rodando)) return Decisao.DESLIGADA;
        // o mesmo caminho nunca é renovação
        if (instalado.equals(rodando)) return Decisao.DESLIGADA;

        // Equal hashes stop here, before the timestamp, attempt and till checks. Hashing a file
        // still being written may fail, and tique then only logs it.
        String novo = hashDoInstalado();
        if (novo.equals(hashDoRodando())) return Decisao.IGUAL;
        // The installed file counts as settled only once its modification time is more than QUIETO
        // old. If it was modified at 10:00:00, a check at 10:00:45 gives AINDA_MUDANDO and a check
        // at 10:01:01 moves on.
        if (modificadoEm(instalado).isAfter(agora.get().minus(QUIETO))) return Decisao.AINDA_MUDANDO;
        if (tentativasPor(novo) >= LIMITE_DE_TENTATIVAS) return Decisao.DESISTIU;
        // nunca encerrar com o caixa em atendimento
        return caixaOcioso() ? Decisao.RENOVAR : Decisao.CAIXA_OCUPADO;
    }

    /**
     * Ocioso: nenhuma venda aberta com itens (fora as em espera) e nenhuma venda fechada
     * nos últimos três minutos.
     */
    private boolean caixaOcioso() {
        // "em espera" não conta
        Integer emAndamento = jdbc.sql("""
                SELECT COUNT(*) FROM vendas v
                 WHERE v.status = 'aberta' AND v.em_espera = 0
                   AND EXISTS (SELECT 1 FROM venda_itens i
                                WHERE i.venda_id = v.id AND i.cancelado = 0)
                """).query(Integer.class).single();
        // hora LOCAL
        Integer recentes = jdbc.sql("""
                SELECT COUNT(*) FROM vendas
                 WHERE status = 'fechada'
                   AND data_hora >= datetime('now', 'localtime', '-3 minutes')
                """).query(Integer.class).single();
        // The recent-sales test compares text, so data_hora must be stored in the same local
        // YYYY-MM-DD HH:MM:SS form that datetime() returns.
        return emAndamento == 0 && recentes == 0;
    }

    /**
     * Quantas vezes esta versão já tentou a renovação. Zero para versão nova e para uma
     * anotação ilegível.
     */
    private int tentativasPor(String hash) {
        String anotado = configuracoes.texto(TENTATIVAS).orElse("");
        // The note is stored as hash:count. The hex hash holds no colon, so the last colon splits
        // it. A note for another hash restarts the count at zero.
        int doisPontos = anotado.lastIndexOf(':');
        if (doisPontos < 0 || !anotado.substring(0, doisPontos).equals(hash)) return 0;
        try {
            return Integer.parseInt(anotado.substring(doisPontos + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Gravado ANTES de sair, para que a contagem limite as tentativas. */
    private void anotarTentativa() {
        String hash = hashDoInstalado();
        configuracoes.grava(TENTATIVAS, hash + ":" + (tentativasPor(hash) + 1));
    }

    private String hashDoRodando() {
        // The running JAR is hashed once, on first use, and kept for the life of the process.
        if (hashDoRodando == null) hashDoRodando = sha256(rodando);
        return hashDoRodando;
    }

    private String hashDoInstalado() {
        // só recalcula o hash quando o tamanho ou a data de modificação mudam
        String assinatura = tamanho(instalado) + "@" + modificadoEm(instalado);
        // Content that changes without altering size or modification time is not rehashed.
        if (!assinatura.equals(assinaturaDoInstalado)) {
            hashDoInstalado = sha256(instalado);
            assinaturaDoInstalado = assinatura;
        }
        return hashDoInstalado;
    }

    private static Path caminho(String texto) {
        return texto == null || texto.isBlank() ? null : Path.of(texto.trim());
    }

    /** O JAR em execução, ou {@code null} quando o programa não roda de um JAR. */
    private static Path jarEmExecucao() {
        File fonte = new ApplicationHome(PdvApplication.class).getSource();
        // When run from a classes directory, the source is not a file, so the check stays off.
        return fonte != null && fonte.isFile() ? fonte.toPath() : null;
    }

    private static long tamanho(Path arquivo) {
        try {
            return Files.size(arquivo);
        } catch (IOException e) {
            throw new IllegalStateException("não li o tamanho de " + arquivo, e);
        }
    }

    private static Instant modificadoEm(Path arquivo) {
        try {
            return Files.getLastModifiedTime(arquivo).toInstant();
        } catch (IOException e) {
            throw new IllegalStateException("não li a data de " + arquivo, e);
        }
    }

    private static String sha256(Path arquivo) {
        try (InputStream in = Files.newInputStream(arquivo)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] bloco = new byte[65536];
            // read returns -1 at end of stream. Reading in 64 KiB blocks keeps memory flat for
            // large JARs.
            for (int lidos; (lidos = in.read(bloco)) > 0; ) sha.update(bloco, 0, lidos);
            return HexFormat.of().formatHex(sha.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("não consegui ler " + arquivo, e);
        }
    }

    public enum Decisao {
        /** Falta o instalado ou o JAR em execução, ou são o mesmo caminho. */
        DESLIGADA,
        /** O instalado é a mesma versão que já está no ar. */
        IGUAL,
        /** O instalado mudou há pouco e pode ainda estar sendo gravado. */
        AINDA_MUDANDO,
        /** A versão nova está lá, mas há um caixa em atendimento. */
        CAIXA_OCUPADO,
        /** Esta versão já chegou ao limite de tentativas. */
        DESISTIU,
        /** Mudou de versão e o caixa está ocioso: encerra o servidor. */
        RENOVAR,
    }
}
