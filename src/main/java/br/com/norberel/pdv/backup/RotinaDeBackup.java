package br.com.norberel.pdv.backup;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * O relógio das cópias: de hora em hora confere se a de hoje já foi, e se faltar, faz.
 * Se a de hoje já existe, tenta subir para a nuvem uma cópia que ainda não foi.
 *
 * A FALHA NÃO SOME CALADA: {@code backup.ultimo_erro} fica escrito e a seção Ajustes
 * mostra.
 */
@Service
public class RotinaDeBackup {

    private static final Logger log = LoggerFactory.getLogger(RotinaDeBackup.class);

    private static final String ULTIMA = "backup.ultima_data";
    private static final String ULTIMO_ERRO = "backup.ultimo_erro";

    private final Backup backup;
    private final EnvioParaNuvem nuvem;
    private final ConfiguracaoServico configuracoes;

    public RotinaDeBackup(Backup backup, EnvioParaNuvem nuvem, ConfiguracaoServico configuracoes) {
        this.backup = backup;
        this.nuvem = nuvem;
        this.configuracoes = configuracoes;
    }

    /** Primeira checagem 30 s depois da subida; depois, de hora em hora. */
    @Scheduled(initialDelay = 30_000, fixedDelay = 3_600_000)
    public void tique() {
        // fixedDelay counts from the end of the previous run, so a slow upload pushes the next
        // tick back. With backup.automatico off, neither copies nor pending uploads run.
        if (!configuracoes.booleano("backup.automatico", true)) {
            return;
        }
        if (jaHouveHoje()) {
            tentarSubirPendentes();
            return;
        }
        try {
            fazerAgora();
        } catch (RuntimeException e) {
            // Only failures on the clock's path are written here. A failure from the button goes
            // to the screen and leaves ultimo_erro as it was. ULTIMA stays unwritten, so the next
            // tick, an hour later, tries again.
            configuracoes.grava(ULTIMO_ERRO,
                    LocalDate.now() + ": " + e.getMessage());
            log.error("Cópia automática falhou: {}", e.getMessage());
        }
    }

    /**
     * Cópia AGORA: feita aqui e, se a nuvem estiver configurada, mandada para o servidor.
     * Chamada pelo botão da seção e pela rotina automática. Sem nuvem configurada a cópia
     * fica só na máquina — e sem erro. Falha da nuvem não derruba a cópia: vai no
     * {@code erroDaNuvem} do resultado.
     */
    public Backup.Resultado fazerAgora() {
        // Passo 1: a cópia. Logo que ela existe, a data do dia fica gravada e o erro limpo.
        Backup.Resultado r = backup.executar();
        // The day is recorded before the cloud step, so a cloud failure does not make the clock
        // repeat the copy every hour. The upload is retried later by tentarSubirPendentes().
        configuracoes.grava(ULTIMA, LocalDate.now().toString());
        configuracoes.grava(ULTIMO_ERRO, "");

        // Passo 2: ir para a nuvem. Se o servidor está fora, a cópia não se perde:
        // fica na pasta sem marca, e a rotina automática tenta subir depois.
        String erroDaNuvem = null;
        if (nuvem.configurada()) {
            try {
                nuvem.enviar("backup", backup.pasta().resolve(r.arquivo()));
                marcarComoEnviada(r.arquivo());
            } catch (RuntimeException e) {
                erroDaNuvem = e.getMessage();
                log.warn("A cópia ficou só no computador da loja: {}", e.getMessage());
            }
        }
        // A new Resultado, since records can't be changed. Only erroDaNuvem differs from the one
        // executar() returned.
        return new Backup.Resultado(r.arquivo(), r.bytes(), r.bytesOriginal(), r.produtos(), erroDaNuvem);
    }

    /**
     * Sobe uma cópia que ainda não foi para o servidor — uma por tique. Se o servidor
     * continua fora, o envio falha em silêncio (o {@code ultimo_erro} não é tocado).
     */
    private void tentarSubirPendentes() {
        if (!nuvem.configurada()) {
            return;
        }
        // listar() vem da mais nova para a mais velha; o findFirst pega a pendência
        // MAIS NOVA.
        Optional<Backup.Copia> pendente = backup.listar().stream()
                .filter(c -> !c.naNuvem())
                .findFirst();
        if (pendente.isEmpty()) {
            return;
        }
        try {
            // One copy per tick. Older pending copies wait until the newer ones have gone up.
            nuvem.enviar("backup", backup.pasta().resolve(pendente.get().arquivo()));
            marcarComoEnviada(pendente.get().arquivo());
            log.info("Cópia atrasada subiu: {}", pendente.get().arquivo());
        } catch (RuntimeException e) {
            log.debug("Ainda não deu para subir {}: {}", pendente.get().arquivo(), e.getMessage());
        }
    }

    /** O rastro "esta cópia já está no servidor" (ver {@code Backup.marcaDeNuvem}). */
    private void marcarComoEnviada(String arquivo) {
        try {
            // If the mark can't be written, the copy stays unmarked and a later tick uploads it
            // again.
            Files.createFile(backup.marcaDeNuvem(backup.pasta().resolve(arquivo)));
        } catch (FileAlreadyExistsException ignorada) {
            // já marcada: nada de errado.
        } catch (IOException e) {
            // O arquivo já está na nuvem; só a marca não foi.
            log.warn("Não consegui marcar {} como enviada: {}", arquivo, e.getMessage());
        }
    }

    private boolean jaHouveHoje() {
        // Compares ISO text yyyy-MM-dd. After midnight the two differ and a new copy is due.
        return LocalDate.now().toString().equals(
                configuracoes.texto(ULTIMA, ""));
    }

    /** O que a seção mostra: estado da rotina + as cópias que existem agora. */
    public record Situacao(
            boolean automatico,
            boolean nuvemConfigurada,
            String ultimaData,
            String ultimoErro,
            String pasta,
            List<Backup.Copia> copias) {}

    public Situacao situacao() {
        return new Situacao(
                configuracoes.booleano("backup.automatico", true),
                nuvem.configurada(),
                configuracoes.texto(ULTIMA, ""),
                configuracoes.texto(ULTIMO_ERRO, ""),
                backup.pasta().toString(),
                backup.listar());
    }
}
