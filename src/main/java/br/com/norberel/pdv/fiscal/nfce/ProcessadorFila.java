package br.com.norberel.pdv.fiscal.nfce;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Quem termina o que ficou pela metade: notas em contingência, cancelamentos que o caixa
 * pediu mas a SEFAZ ainda não viu, e notas transmitidas sem retorno que precisam ser conferidas.
 *
 * <p>Roda a cada minuto, tratando cada pendência vencida da fila conforme a ação: transmitir,
 * cancelar ou reconciliar.</p>
 *
 * <p>Ao subir, também recupera as notas que ficaram em {@code enviando} quando o programa
 * parou no meio de uma transmissão: elas vão para a reconciliação e ganham uma trilha.</p>
 */
@Component
public class ProcessadorFila {

    private static final Logger log = LoggerFactory.getLogger(ProcessadorFila.class);

    /**
     * Queue due times reach the repository in this form, with no offset, so pendentesAte and
     * filaAdiada must get the same pattern.
     */
    private static final DateTimeFormatter NO_BANCO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * XXX prints the offset with a colon, and prints Z for a zero offset.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    /** Espera, em minutos, depois de a SEFAZ devolver 656 (Consumo Indevido). */
    private static final int ESPERA_DO_CONSUMO_INDEVIDO_MIN = 60;

    /** Justificativa da inutilização de um número que a SEFAZ confirmou não ter recebido. */
    static final String JUSTIFICATIVA_NAO_RECEBIDA =
            "NFC-e transmitida sem retorno e nao recebida pela SEFAZ (cStat 217); numero "
                    + "inutilizado pelo emissor";

    private final RepositorioNfce repositorio;
    private final MontadorNfce montador;
    private final ClienteSefaz sefaz;
    private final ConfiguracaoFiscal fiscal;
    private final CanceladorNfce cancelador;
    private final InutilizadorNumeracao inutilizador;
    private final Supplier<OffsetDateTime> relogio;

    @Autowired
    public ProcessadorFila(RepositorioNfce repositorio, MontadorNfce montador, ClienteSefaz sefaz,
                           ConfiguracaoFiscal fiscal, CanceladorNfce cancelador,
                           InutilizadorNumeracao inutilizador) {
        this(repositorio, montador, sefaz, fiscal, cancelador, inutilizador, OffsetDateTime::now);
    }

    /** Construtor de teste: permite adiantar o relógio e observar os adiamentos. */
    ProcessadorFila(RepositorioNfce repositorio, MontadorNfce montador, ClienteSefaz sefaz,
                    ConfiguracaoFiscal fiscal, CanceladorNfce cancelador,
                    InutilizadorNumeracao inutilizador, Supplier<OffsetDateTime> relogio) {
        this.repositorio = repositorio;
        this.montador = montador;
        this.sefaz = sefaz;
        this.fiscal = fiscal;
        this.cancelador = cancelador;
        this.inutilizador = inutilizador;
        this.relogio = relogio;
    }

    /**
     * Uma volta pelas pendências da fila já vencidas; o agendador a chama a cada minuto.
     */
    @Scheduled(initialDelay = 60_000, fixedDelay = 60_000)
    public void processar() {
        // This is read once per round, so every delay in the round is counted from this instant
        // and not from when the item was handled.
        OffsetDateTime agora = relogio.get();
        int ambiente = fiscal.parametros().ambiente();
        List<RepositorioNfce.NaFila> pendentes = repositorio.pendentesAte(agora.format(NO_BANCO), ambiente);
        if (pendentes.isEmpty()) return;

        log.info("Fila fiscal: {} pendência(s) para resolver", pendentes.size());

        for (RepositorioNfce.NaFila item : pendentes) {
            try {
                // Any action other than these two is transmitted, including unknown ones.
                switch (item.acao()) {
                    case "cancelar" -> cancela(item, agora);
                    case "reconciliar" -> reconcilia(item, agora);
                    default -> transmite(item, agora);
                }
            } catch (RuntimeException e) {
                // uma nota com problema não impede a fila de andar para as outras
                log.error("Falha inesperada na fila fiscal, item {} ({})", item.filaId(), item.acao(), e);
                // Unexpected errors reschedule the item with the normal delay instead of putting
                // it in error.
                adia(item, agora, e.getMessage());
            }
        }
    }

    /**
     * Notas que ficaram em {@code enviando} quando o programa parou vão para a reconciliação,
     * que consulta a SEFAZ na próxima rodada para saber se elas chegaram.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void aoSubir() {
        try {
            for (long nfceId : repositorio.enviandoParaConferir()) {
                repositorio.enfileira(nfceId, "reconciliar");
                repositorio.trilha(nfceId, "enviada_sem_retorno",
                        "O programa parou durante a transmissão; a nota vai ser conferida");
                log.warn("NFC-e {} ficou 'enviando' quando o programa parou — vai ser conferida", nfceId);
            }
        } catch (RuntimeException e) {
            // nunca derruba a subida por causa disto
            log.error("Não consegui recuperar as notas que ficaram 'enviando'", e);
        }
    }

    /**
     * This ends in one of four outcomes: authorized, adopted through a consult, postponed (656,
     * 999, network or configuration) or refused.
     */
    private void transmite(RepositorioNfce.NaFila item, OffsetDateTime agora) {
        Optional<RepositorioNfce.NotaFiscal> talvez = repositorio.porId(item.nfceId());
        if (talvez.isEmpty()) {
            repositorio.filaComErro(item.filaId(), "A nota " + item.nfceId() + " não existe");
            return;
        }
        RepositorioNfce.NotaFiscal nota = talvez.get();
        // Only these two statuses are transmitted; any other status closes the item without
        // calling SEFAZ.
        if (!"contingencia".equals(nota.status()) && !"pendente".equals(nota.status())) {
            // já foi resolvida por outro caminho enquanto esperava na fila
            repositorio.filaConcluida(item.filaId());
            return;
        }

        try {
            // The XML sent is the one stored on the queue item.
            TNFe xml = montador.notaDoXml(item.xmlAssinado());
            ClienteSefaz.Resposta resposta = sefaz.transmitir(xml);

            if (resposta.autorizada()) {
                autoriza(item, resposta, "Transmitida pela fila");
                return;
            }
            // A duplicity on this note's own key is not a refusal, so the key is consulted to
            // learn its state.
            if (resposta.duplicidadeDaPropria(nota.chaveAcesso())) {
                adotaPelaConsulta(item, nota, xml, resposta);
                return;
            }
            // This is a fixed 60-minute wait, independent of retransmiteACadaMin.
            if ("656".equals(resposta.cstat())) {
                // consumo indevido: a SEFAZ bloqueia o CNPJ por uma hora
                adia(item, agora, ESPERA_DO_CONSUMO_INDEVIDO_MIN,
                        resposta.cstat() + " " + resposta.motivo()
                                + " — a SEFAZ bloqueou o CNPJ por uma hora");
                return;
            }
            // 999 is retried with the normal delay rather than refused.
            if ("999".equals(resposta.cstat())) {
                adia(item, agora, resposta.cstat() + " " + resposta.motivo());
                return;
            }
            // Every other cStat is final for this item: the note is marked refused and the queue
            // item goes to error.
            recusa(item, resposta);

        } catch (ClienteSefaz.SemComunicacao e) {
            adia(item, agora, e.getMessage());
        } catch (ClienteSefaz.FalhaNaTransmissao e) {
            // não é falha de rede, mas a nota continua na fila para nova tentativa
            log.error("Nota {}: falha que não é de rede na retransmissão", item.nfceId(), e);
            adia(item, agora, e.getMessage());
        } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
            adia(item, agora, e.getMessage());
        }
    }

    private void autoriza(RepositorioNfce.NaFila item, ClienteSefaz.Resposta r, String como) {
        repositorio.autorizou(item.nfceId(), r.cstat(), r.motivo(),
                r.protocolo(), r.dataAutorizacao(), r.xmlProtocolo());
        repositorio.filaConcluida(item.filaId());
        repositorio.trilha(item.nfceId(), "autorizada",
                como + ": protocolo " + r.protocolo());
        log.info("Nota {} autorizada ({}), protocolo {}", item.nfceId(), como, r.protocolo());
    }

    /** A própria nota já consta na SEFAZ: é só perguntar se ela foi autorizada. */
    private void adotaPelaConsulta(RepositorioNfce.NaFila item, RepositorioNfce.NotaFiscal nota,
                                   TNFe xml, ClienteSefaz.Resposta duplicidade) {
        ClienteSefaz.Resposta consulta = sefaz.consultar(nota.chaveAcesso(), xml);
        if (consulta.autorizada()) {
            autoriza(item, consulta, "A SEFAZ disse " + duplicidade.cstat()
                    + " (duplicidade): a nota já estava autorizada");
        } else if (consulta.cancelada()) {
            repositorio.cancelou(item.nfceId());
            repositorio.trilha(item.nfceId(), "cancelada",
                    "A consulta diz que a nota foi cancelada na SEFAZ");
            repositorio.filaConcluida(item.filaId());
        } else {
            // The refusal keeps the duplicity cStat and appends the consult result to the reason;
            // protocol, date and protocol XML stay null.
            recusa(item, new ClienteSefaz.Resposta(duplicidade.cstat(),
                    duplicidade.motivo() + " — e a consulta da chave devolveu "
                            + consulta.cstat() + " " + consulta.motivo(),
                    null, null, null));
        }
    }

    private void recusa(RepositorioNfce.NaFila item, ClienteSefaz.Resposta resposta) {
        repositorio.recusou(item.nfceId(),
                resposta.denegada() ? "denegada" : "rejeitada", resposta.cstat(), resposta.motivo());
        repositorio.filaComErro(item.filaId(), resposta.cstat() + " " + resposta.motivo());
        repositorio.trilha(item.nfceId(), "rejeitada",
                resposta.cstat() + " " + resposta.motivo()
                        + " — corrigir o cadastro e reenviar com o mesmo número");
        log.warn("Nota {} recusada na retransmissão: {} {}",
                item.nfceId(), resposta.cstat(), resposta.motivo());
    }

    private void cancela(RepositorioNfce.NaFila item, OffsetDateTime agora) {
        RepositorioNfce.NotaFiscal nota = repositorio.porId(item.nfceId()).orElse(null);
        if (nota == null) {
            repositorio.filaComErro(item.filaId(), "A nota " + item.nfceId() + " não existe");
            return;
        }
        // Statuses not listed here, such as autorizada, fall to default and go to the canceller.
        switch (nota.status()) {
            case "contingencia", "pendente", "enviando", "enviada_sem_retorno" -> {
                // só se cancela nota autorizada: espera a transmissão ou a reconciliação
                adia(item, agora, "A nota ainda não foi autorizada; o cancelamento espera a transmissão");
            }
            case "rejeitada" -> {
                // contingência rejeitada de venda cancelada: não há o que reenviar, o número
                // fica para inutilizar
                if (nota.tipoEmissao() == 9) {
                    repositorio.marca(item.nfceId(), "nao_emitida",
                            "Venda cancelada com a contingência rejeitada pela SEFAZ: a nota nunca "
                                    + "valeu — número a inutilizar");
                    repositorio.encerraErrosDaFila(item.nfceId(), "transmitir", "venda cancelada");
                    repositorio.trilha(item.nfceId(), "nao_emitida",
                            "Venda cancelada; a contingência rejeitada não será reenviada");
                }
                repositorio.filaConcluida(item.filaId());
            }
            case "cancelada", "nao_emitida", "inutilizada", "denegada" ->
                repositorio.filaConcluida(item.filaId());
            default -> {
                // A reason saved when the cancel was requested takes priority over the default
                // text.
                String justificativa = repositorio.justificativaPendente(item.nfceId())
                        .orElse("Cancelamento solicitado no PDV");
                var resultado = cancelador.cancelar(item.nfceId(), justificativa);
                if (resultado.cancelada()) {
                    repositorio.filaConcluida(item.filaId());
                    repositorio.trilha(item.nfceId(), "cancelada",
                            "Cancelada pela fila: protocolo " + resultado.protocolo());
                    log.info("Nota {} cancelada na retomada da fila", item.nfceId());
                } else if (resultado.naFila()) {
                    adia(item, agora, resultado.motivo());
                } else {
                    // This refusal is final for the item; only naFila results are retried.
                    repositorio.filaComErro(item.filaId(), resultado.motivo());
                    repositorio.trilha(item.nfceId(), "cancelamento_recusado", resultado.motivo());
                    log.error("Cancelamento da nota {} não foi aceito — a venda está cancelada no "
                            + "caixa e a nota continua valendo: {}", item.nfceId(), resultado.motivo());
                }
            }
        }
    }

    private void reconcilia(RepositorioNfce.NaFila item, OffsetDateTime agora) {
        RepositorioNfce.NotaFiscal nota = repositorio.porId(item.nfceId()).orElse(null);
        if (nota == null) {
            repositorio.filaComErro(item.filaId(), "A nota " + item.nfceId() + " não existe");
            return;
        }
        // A note already marked nao_emitida goes straight to inutilization. This is how a
        // reconcile item resumes after the 217 branch below marked the note but the inutilization
        // was postponed.
        if ("nao_emitida".equals(nota.status())) {
            inutiliza(item, nota, agora);
            return;
        }
        if (!"enviada_sem_retorno".equals(nota.status()) && !"enviando".equals(nota.status())) {
            // já foi resolvida por outro caminho enquanto esperava
            repositorio.filaConcluida(item.filaId());
            return;
        }

        // With no signed XML, the consult receives null.
        TNFe xml = nota.xmlAssinado() == null ? null : montador.notaDoXml(nota.xmlAssinado());
        ClienteSefaz.Resposta consulta;
        try {
            // Network and configuration failures postpone here. Other runtime exceptions reach
            // processar, which also postpones.
            consulta = sefaz.consultar(nota.chaveAcesso(), xml);
        } catch (ClienteSefaz.SemComunicacao | ClienteSefaz.FalhaNaTransmissao
                 | ConfiguracaoFiscal.FiscalIndisponivel e) {
            adia(item, agora, e.getMessage());
            return;
        }

        if (consulta.autorizada()) {
            autorizadaNaConferencia(item, nota, consulta, agora);
        } else if (consulta.naoConsta()) {
            repositorio.marca(item.nfceId(), "nao_emitida",
                    "A SEFAZ confirmou que não recebeu esta nota (217) — número a inutilizar");
            repositorio.trilha(item.nfceId(), "nao_recebida",
                    "Conferida: " + consulta.cstat() + " " + consulta.motivo());
            inutiliza(item, nota, agora);
        } else if (consulta.cancelada()) {
            repositorio.cancelou(item.nfceId());
            repositorio.trilha(item.nfceId(), "cancelada",
                    "A consulta diz que a nota foi cancelada na SEFAZ");
            repositorio.filaConcluida(item.filaId());
        } else if (consulta.denegada()) {
            repositorio.recusou(item.nfceId(), "denegada", consulta.cstat(), consulta.motivo());
            repositorio.filaConcluida(item.filaId());
        } else {
            // Any other result leaves the item in error with no automatic retry.
            repositorio.filaComErro(item.filaId(),
                    "A consulta devolveu " + consulta.cstat() + " " + consulta.motivo());
        }
    }

    /**
     * A consulta disse "Autorizado". O que fazer depende da contingência que substitui esta nota:
     *
     * <ul>
     *   <li><b>Substituta ainda valendo</b> (nem rejeitada nem não emitida): o protocolo é
     *       registrado e, quando a substituta estiver autorizada, esta nota é cancelada por
     *       substituição; enquanto não estiver, o item é adiado, e se ela foi cancelada o item
     *       fica com erro para alguém decidir.</li>
     *   <li><b>Sem substituta, ou substituta rejeitada/não emitida</b>: esta nota vale para a
     *       venda; uma substituta rejeitada passa a número a inutilizar, e um cancelamento
     *       pendente volta para a fila.</li>
     * </ul>
     */
    private void autorizadaNaConferencia(RepositorioNfce.NaFila item, RepositorioNfce.NotaFiscal nota,
                                         ClienteSefaz.Resposta consulta, OffsetDateTime agora) {
        // An id with no matching note row counts as no substitute.
        Optional<RepositorioNfce.NotaFiscal> substituta = repositorio.substitutaDe(item.nfceId())
                .flatMap(repositorio::porId);

        if (!substituta.isEmpty() && !"rejeitada".equals(substituta.get().status())
                && !"nao_emitida".equals(substituta.get().status())) {
            // a substituta em contingência é quem cobre a venda: esta sai por substituição
            repositorio.registraProtocolo(item.nfceId(), consulta.cstat(), consulta.protocolo(),
                    consulta.dataAutorizacao(), consulta.xmlProtocolo());
            RepositorioNfce.NotaFiscal s = substituta.get();
            // Only an autorizada substitute is referenced in the cancel by substitution.
            if (!"autorizada".equals(s.status())) {
                if ("cancelada".equals(s.status())) {
                    // sem caminho automático: alguém precisa decidir
                    repositorio.filaComErro(item.filaId(), "A NFC-e " + nota.numero()
                            + " está autorizada e a contingência " + s.numero()
                            + ", que a substituiria, foi cancelada. Cancelar a original agora "
                            + "pede alguém olhando.");
                    return;
                }
                adia(item, agora,
                        "A NFC-e está autorizada; esperando a contingência " + s.numero()
                                + " ser autorizada para cancelar esta por substituição");
                return;
            }
            String justificativa = "NFC-e cancelada por substituicao: transmitida sem retorno da "
                    + "SEFAZ e a venda foi coberta pela NFC-e " + s.numero() + " em contingencia";
            ClienteSefaz.Resposta r;
            try {
                r = sefaz.cancelarPorSubstituicao(nota.chaveAcesso(), consulta.protocolo(),
                        s.chaveAcesso(), justificativa, agora);
            } catch (ClienteSefaz.SemComunicacao | ClienteSefaz.FalhaNaTransmissao
                     | ConfiguracaoFiscal.FiscalIndisponivel e) {
                adia(item, agora, e.getMessage());
                return;
            }
            // Only these three cStat count as accepted. Any other leaves the item in error without
            // retry, while the failures caught above postpone it.
            boolean aceito = "135".equals(r.cstat())
                    || "136".equals(r.cstat())
                    || "155".equals(r.cstat());
            if (!aceito) {
                repositorio.filaComErro(item.filaId(),
                        "A SEFAZ recusou o cancelamento por substituição: "
                                + r.cstat() + " " + r.motivo());
                repositorio.trilha(item.nfceId(), "cancelamento_recusado", r.cstat() + " " + r.motivo());
                return;
            }
            // The event stores the substitute's key and this round's time with its offset.
            repositorio.gravaEvento(new RepositorioNfce.Evento(item.nfceId(), "cancelamento",
                    justificativa, r.protocolo(), r.cstat(), r.motivo(),
                    agora.format(DATA_HORA), r.xmlProtocolo(), s.chaveAcesso()));
            repositorio.cancelou(item.nfceId());
            repositorio.filaConcluida(item.filaId());
            repositorio.trilha(item.nfceId(), "cancelada_por_substituicao",
                    "Evento 110112 aceito, protocolo " + r.protocolo()
                            + "; substituta " + s.chaveAcesso(), r.xmlProtocolo());
            log.info("NFC-e {} cancelada por substituição pela {}", nota.numero(), s.numero());
            return;
        }

        repositorio.autorizou(item.nfceId(), consulta.cstat(), consulta.motivo(),
                consulta.protocolo(), consulta.dataAutorizacao(), consulta.xmlProtocolo());
        repositorio.filaConcluida(item.filaId());
        repositorio.trilha(item.nfceId(), "autorizada",
                "Conferida: estava autorizada (protocolo " + consulta.protocolo()
                        + ") — a nota vale para a venda");

        // a venda tem nota: a contingência rejeitada não vai ser reenviada, vira número a inutilizar
        substituta.filter(s -> "rejeitada".equals(s.status())).ifPresent(s -> {
            // The id is read again from substitutaDe because only the note row was kept, and it
            // was present when substituta was loaded. A nao_emitida substitute is left as it is.
            long id = repositorio.substitutaDe(item.nfceId()).orElseThrow();
            repositorio.marca(id, "nao_emitida",
                    "A NFC-e " + nota.numero() + " foi autorizada e cobre a venda; esta "
                            + "contingência rejeitada não será reenviada — número a inutilizar");
            repositorio.encerraErrosDaFila(id, "transmitir", "original autorizada");
        });

        // um cancelamento pedido enquanto a nota estava sem retorno volta para a fila
        if (repositorio.justificativaPendente(item.nfceId()).isPresent()) {
            // This is enqueued only after autorizou, so cancela finds the note past the waiting
            // statuses and sends it to the canceller.
            repositorio.enfileira(item.nfceId(), "cancelar");
        }
    }

    private void inutiliza(RepositorioNfce.NaFila item, RepositorioNfce.NotaFiscal nota,
                           OffsetDateTime agora) {
        // This is a one-number range: start and end are both this note's number.
        InutilizadorNumeracao.Resultado r = inutilizador.inutilizar(
                new InutilizadorNumeracao.Faixa(nota.serie(), nota.numero(), nota.numero()),
                JUSTIFICATIVA_NAO_RECEBIDA);
        if (r.inutilizada()) {
            repositorio.filaConcluida(item.filaId());
            repositorio.trilha(item.nfceId(), "inutilizada",
                    "Número " + nota.numero() + " inutilizado, protocolo " + r.protocolo());
        } else if (r.tentarDeNovo()) {
            adia(item, agora, r.motivo());
        } else {
            // recusa definitiva: fica com erro para alguém olhar
            repositorio.filaComErro(item.filaId(), "Inutilização recusada: " + r.motivo());
        }
    }

    private void adia(RepositorioNfce.NaFila item, OffsetDateTime agora, String erro) {
        // The delay is at least one minute, so a setting of 0 or less still moves the due time
        // forward; for example, 0 becomes 1.
        adia(item, agora, Math.max(1, fiscal.parametros().retransmiteACadaMin()), erro);
    }

    private void adia(RepositorioNfce.NaFila item, OffsetDateTime agora, int minutos, String erro) {
        // Due time is agora plus minutos. With agora at 10:00:00 and 60 minutes, the item becomes
        // pending again from 11:00:00.
        repositorio.filaAdiada(item.filaId(),
                agora.plusMinutes(minutos).format(NO_BANCO), erro);
    }
}
