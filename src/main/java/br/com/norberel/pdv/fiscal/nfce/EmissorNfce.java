package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.venda.Venda;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Amarra montador, cliente SEFAZ, banco e sentinela em uma emissão completa.
 *
 * <h3>Transações</h3>
 * Cada gravação no banco roda em transação própria, e a transmissão à SEFAZ
 * acontece fora de qualquer transação.
 *
 * <h3>A contingência offline</h3>
 * Começa tentando a nota normal, em {@code tpEmis} 1. Sem comunicação com a
 * SEFAZ, o mesmo número é emitido em {@code tpEmis} 9. Se a nota saiu e não
 * houve retorno, ela fica para conferência e a venda segue em {@code tpEmis} 9
 * com outro número.
 */
@Service
public class EmissorNfce implements MotorFiscal {

    private static final Logger log = LoggerFactory.getLogger(EmissorNfce.class);

    /**
     * ISO form with offset, used for dhEmi, dhCont and the stored emission time. xxx, not XXX:
     * the XSD refuses the Z that XXX prints at UTC.
     */
    private static final DateTimeFormatter DATA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    private static final DateTimeFormatter NO_BANCO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Quanto esperar antes de conferir na SEFAZ uma nota que saiu sem retorno. */
    static final int MINUTOS_ATE_CONFERIR = 3;

    private final ConfiguracaoFiscal fiscal;
    private final MontadorNfce montador;
    private final RepositorioNfce repositorio;
    private final ClienteSefaz sefaz;
    private final SentinelaFiscal sentinela;
    private final EmergenciaFiscal emergencia;
    private final Supplier<OffsetDateTime> relogio;
    private final TransactionTemplate transacao;

    /** Grupo IBS/CBS da reforma tributária. Opcional. */
    private ReformaTributaria reforma;

    @Override
    public String nome() {
        return "java-nfe";
    }

    @Autowired
    public EmissorNfce(ConfiguracaoFiscal fiscal, MontadorNfce montador,
                       RepositorioNfce repositorio, ClienteSefaz sefaz,
                       SentinelaFiscal sentinela, EmergenciaFiscal emergencia,
                       PlatformTransactionManager transacoes) {
        this(fiscal, montador, repositorio, sefaz, sentinela, emergencia,
                OffsetDateTime::now, transacaoPropria(transacoes));
    }

    EmissorNfce(ConfiguracaoFiscal fiscal, MontadorNfce montador, RepositorioNfce repositorio,
                ClienteSefaz sefaz, Supplier<OffsetDateTime> relogio) {
        this(fiscal, montador, repositorio, sefaz, null, null, relogio, null);
    }

    EmissorNfce(ConfiguracaoFiscal fiscal, MontadorNfce montador, RepositorioNfce repositorio,
                ClienteSefaz sefaz, SentinelaFiscal sentinela, EmergenciaFiscal emergencia,
                Supplier<OffsetDateTime> relogio) {
        this(fiscal, montador, repositorio, sefaz, sentinela, emergencia, relogio, null);
    }

    EmissorNfce(ConfiguracaoFiscal fiscal, MontadorNfce montador, RepositorioNfce repositorio,
                ClienteSefaz sefaz, SentinelaFiscal sentinela, EmergenciaFiscal emergencia,
                Supplier<OffsetDateTime> relogio, TransactionTemplate transacao) {
        this.fiscal = fiscal;
        this.montador = montador;
        this.repositorio = repositorio;
        this.sefaz = sefaz;
        this.sentinela = sentinela;
        this.emergencia = emergencia;
        this.relogio = relogio;
        this.transacao = transacao;
    }

    @Autowired(required = false)
    public void setReforma(ReformaTributaria reforma) {
        this.reforma = reforma;
    }

    /** Transação que sempre abre uma nova ({@code REQUIRES_NEW}); sem gerenciador, nenhuma. */
    private static TransactionTemplate transacaoPropria(PlatformTransactionManager transacoes) {
        // Without a manager, the template is null and every "own transaction" simply runs in
        // place.
        if (transacoes == null) {
            return null;
        }
        TransactionTemplate t = new TransactionTemplate(transacoes);
        t.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return t;
    }

    /** Roda em transação própria, comitando ali mesmo. Sem o gerenciador — testes — já
        roda direto; não há o que isolar sem banco. */
    private <T> T emTransacaoPropria(Supplier<T> trabalho) {
        // With a manager, REQUIRES_NEW suspends any caller transaction and commits this work on
        // its own, so a later failure cannot undo it. Without one, the work joins whatever the
        // caller has open.
        return transacao == null ? trabalho.get() : transacao.execute(s -> trabalho.get());
    }

    private void emTransacaoPropria(Runnable trabalho) {
        emTransacaoPropria(() -> {
            trabalho.run();
            return null;
        });
    }

    @Override
    public Resultado emitir(Venda venda) {
        try {
            return emite(venda);
        } catch (RuntimeException e) {
            // emitir never lets a RuntimeException escape. Any one becomes NAO_EMITIDA with its
            // message.
            log.error("Falha inesperada emitindo a NFC-e da venda {}", venda.id(), e);
            return naoEmitida("Falha inesperada na emissão: " + e.getMessage());
        }
    }

    private Resultado emite(Venda venda) {
        // Repetir o pedido não emite a nota de novo.
        Optional<Long> jaTem = repositorio.notaQueValeDaVenda(venda.id());
        if (jaTem.isPresent()) {
            return new Resultado(Status.JA_EMITIDA, jaTem.get(), null, null, "Esta venda já tem NFC-e emitida");
        }
        // This runs before the configuration check, so a waived sale returns DISPENSADA even when
        // settings are incomplete.
        if (dispensaNota(venda)) {
            return new Resultado(Status.DISPENSADA, null, null, null,
                    "A loja está configurada para emitir NFC-e apenas nas vendas com cartão");
        }

        List<String> pendencias = fiscal.pendencias();
        if (!pendencias.isEmpty()) {
            return naoEmitida("Ainda falta configurar: " + String.join(" ", pendencias));
        }

        // Pergunta ao montador se a venda está pronta para virar nota.
        List<String> impedimentos = montador.impedimentos(venda);
        if (!impedimentos.isEmpty()) {
            return naoEmitida(String.join("; ", impedimentos));
        }

        ConfiguracaoFiscal.Parametros p = fiscal.parametros();
        // agora is read once and shared by the emission time, the dhCont fallback and the
        // conference schedule, so they all agree.
        OffsetDateTime agora = relogio.get();

        // Reserva, monta, assina e grava em transação própria, antes de transmitir.
        Preparada normal = emTransacaoPropria(() -> prepara(venda, p, agora, null, 1,
                "enviando", "Transmitindo à SEFAZ"));
        if (normal.falha() != null) {
            // A próxima venda não herda o número que esta não usou.
            return new Resultado(Status.NAO_EMITIDA, normal.id(), null, null, normal.falha());
        }

        // The number and signed XML are already committed, so the record outlives any failure from
        // here on. Every later write goes through its own transaction.
        try {
            ClienteSefaz.Resposta resposta = sefaz.transmitir(normal.assinada().nfe());

            // A SEFAZ pediu o grupo IBS/CBS. Remonta com ele e retransmite.
            if (!resposta.autorizada() && reforma != null
                    && reforma.exigiu(resposta.cstat())) {
                Preparada comGrupo = remontaComIbsCbs(venda, normal, p, agora);
                // null means the rebuild failed, so this falls through and records the first
                // refusal as it is.
                if (comGrupo != null) {
                    resposta = sefaz.transmitir(comGrupo.assinada().nfe());
                    // There is no third attempt: a second refusal is recorded like any other.
                    return registraResposta(comGrupo, resposta);
                }
            }

            return registraResposta(normal, resposta);
        } catch (ClienteSefaz.EnviadaSemRetorno e) {
            // A nota pode ter chegado à SEFAZ: a contingência sai com outro número.
            log.warn("NFC-e {} da venda {} saiu sem retorno: {}",
                    normal.nota().numero(), venda.id(), e.getMessage());
            return contingenciaComOutroNumero(venda, normal, p, agora, e.getMessage());
        } catch (ClienteSefaz.SemComunicacao e) {
            // A nota não saiu: o mesmo número serve para a contingência.
            log.warn("SEFAZ fora do ar na venda {}: {}", venda.id(), e.getMessage());
            return contingenciaNoMesmoNumero(venda, normal, p, agora, e.getMessage());
        } catch (ClienteSefaz.FalhaNaTransmissao e) {
            log.error("NFC-e {} da venda {}: falha que não é de rede",
                    normal.nota().numero(), venda.id(), e);
            // Se a nota pode ter chegado, fica para conferir; se não chegou, o número
            // fica para inutilizar.
            if (e.podeTerChegado()) {
                // The note is kept for conference, not voided, because the number may already be
                // authorized.
                aguardaConferencia(normal.id(),
                        "A SEFAZ respondeu algo que não consegui ler: " + e.getMessage(), agora);
                return new Resultado(Status.NAO_EMITIDA, normal.id(), normal.chave(), null,
                        "A nota foi à SEFAZ e a resposta veio ilegível. Ela será conferida"
                        + " em alguns minutos; " + e.getMessage());
            }
            return naoSaiu(normal, "A SEFAZ recusou a comunicação: " + e.getMessage());
        } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
            // The failure happened before or without transmission, so the number is released for
            // voiding.
            return naoSaiu(normal, e.getMessage());
        } catch (RuntimeException e) {
            // Fora da hierarquia do cliente: não dá para saber se chegou, então fica
            // para conferir na SEFAZ.
            log.error("Falha inesperada transmitindo a NFC-e da venda {}", venda.id(), e);
            // The key is still returned, since the note may exist at SEFAZ.
            aguardaConferencia(normal.id(),
                    "Falha inesperada na transmissão: " + e.getMessage(), agora);
            return new Resultado(Status.NAO_EMITIDA, normal.id(), normal.chave(), null,
                    "Falha inesperada na transmissão; a nota será conferida na SEFAZ: " + e.getMessage());
        }
    }

    /** O que a preparação deixou gravado. Sem nota montada, {@code falha} diz o porquê. */
    private record Preparada(long id, MontadorNfce.NotaMontada nota,
                             ClienteSefaz.NotaAssinada assinada, String falha) {
        String chave() {
            return nota == null ? null : nota.chave().completa();
        }
    }

    /**
     * Reserva o número (se ainda não veio reservado), monta, assina e grava. Se a
     * montagem ou a assinatura falha, grava o número reservado para inutilizar.
     */
    private Preparada prepara(Venda venda, ConfiguracaoFiscal.Parametros p, OffsetDateTime agora,
                              Long numeroJaReservado, int tipoEmissao, String status,
                              String motivo) {
        // A number is reserved only when none is passed in. Contingency on the same number skips
        // prepara altogether.
        long numero = numeroJaReservado != null ? numeroJaReservado
                : repositorio.reservaNumero(p.ambiente(), p.serie());
        Montada montada;
        try {
            montada = montaEAssina(venda, numero, tipoEmissao, agora, p);
        } catch (RuntimeException e) {
            // Número reservado e nota não chegou a existir: fica para inutilizar.
            log.error("Falha montando ou assinando a NFC-e {} da venda {}",
                    numero, venda.id(), e);
            String falha = "Não consegui preparar a nota: " + e.getMessage();
            // The failure is caught inside the transaction and turned into a record, not rethrown.
            // The block therefore commits, and the reserved number stays on record to be voided
            // rather than being rolled back and reused.
            long id = repositorio.grava(semNota(venda, p, numero, tipoEmissao, agora,
                    "O número " + numero + " foi reservado e a nota não chegou a existir"
                            + " — inutilizar. " + falha));
            repositorio.trilha(id, "nao_emitida", falha);
            return new Preparada(id, null, null, falha);
        }
        long id = repositorio.grava(registro(venda, montada.nota(), montada.assinada(), p, agora, status, motivo));
        return new Preparada(id, montada.nota(), montada.assinada(), null);
    }

    private record Montada(MontadorNfce.NotaMontada nota, ClienteSefaz.NotaAssinada assinada) {
    }

    /**
     * Remonta a nota recusada com o grupo IBS/CBS, no mesmo número e no mesmo
     * registro. Devolve {@code null} se não conseguir.
     */
    private Preparada remontaComIbsCbs(Venda venda, Preparada recusada,
                                       ConfiguracaoFiscal.Parametros p, OffsetDateTime agora) {
        try {
            return emTransacaoPropria(() -> {
                // The rebuild keeps the number, tpEmis 1 and the same agora as the refused note.
                Montada m = montaEAssina(venda, recusada.nota().numero(), 1, agora, p);
                repositorio.trilha(recusada.id(), "rejeitada",
                        ReformaTributaria.REJEICAO_SEM_GRUPO + " Grupo IBSCBS não informado — reenviando com o grupo IBS/CBS");
                repositorio.substituiConteudo(recusada.id(), registro(venda,
                        m.nota(), m.assinada(), p, agora, "enviando",
                        "Reenviando com o grupo IBS/CBS, que a SEFAZ passou a exigir"));
                return new Preparada(recusada.id(), m.nota(), m.assinada(), null);
            });
        } catch (RuntimeException e) {
            log.error("Não consegui remontar a NFC-e {} com o grupo IBS/CBS",
                    recusada.nota().numero(), e);
            return null;
        }
    }

    /**
     * Monta e assina {@code nota} com o {@code tpEmis} indicado. Compartilhado pelo caminho normal e pela contingência offline.
     */
    private Montada montaEAssina(Venda venda, long numero, int tipoEmissao, OffsetDateTime agora,
                                 ConfiguracaoFiscal.Parametros p) {
        MontadorNfce.NotaMontada nota = montador.monta(venda, numero, tipoEmissao, agora);
        if (tipoEmissao == 9) {
            // dhCont é o início da contingência em curso, ou agora se não houver uma.
            String inicio = repositorio.inicioDaContingencia(p.ambiente())
                    .orElse(agora.format(DATA_HORA));
            nota.nfe().getInfNFe().getIde().setDhCont(inicio);
        }
        // dhCont is set before signing because it lies inside infNFe, which the signature covers.
        // infNFeSupl is a sibling of infNFe, so the QR group can be attached after signing without
        // breaking the signature.
        ClienteSefaz.NotaAssinada assinada = sefaz.assinar(nota.nfe());
        // O QR Code da contingência é assinado à parte e enxertado no XML já assinado.
        if (tipoEmissao == 9) {
            String campos = montador.camposQrContingencia(nota);
            assinada.nfe().setInfNFeSupl(
                    montador.qrCodeContingencia(campos, sefaz.assinarQrCode(campos)));
        }
        return new Montada(nota, assinada);
    }

    /**
     * Grava o desfecho em transação própria e, se a nota foi rejeitada, pergunta à
     * sentinela se é rejeição em massa para abrir a emergência.
     */
    private Resultado registraResposta(Preparada normal, ClienteSefaz.Resposta resposta) {
        // Duplicidade da própria nota: antes de condenar, consulta; se autorizou, era a nossa.
        if (resposta.duplicidadeDaPropria(normal.chave())) {
            try {
                ClienteSefaz.Resposta consulta = sefaz.consultar(normal.chave(), normal.assinada().nfe());
                if (consulta.autorizada()) {
                    resposta = consulta;
                }
            } catch (RuntimeException e) {
                log.warn("Duplicidade na NFC-e {}, e a consulta falhou: {}", normal.id(), e.getMessage());
                aguardaConferencia(normal.id(), "A SEFAZ acusou duplicidade da própria chave e a consulta"
                        + " falhou: " + e.getMessage(), relogio.get());
                return new Resultado(Status.NAO_EMITIDA, normal.id(), normal.chave(), null,
                        "A SEFAZ acusou duplicidade desta nota. Ela será conferida em alguns minutos; "
                        + e.getMessage());
            }
        }

        // denegada is only looked at when the note is not authorized. Anything else counts as
        // REJEITADA.
        Status status = resposta.autorizada() ? Status.AUTORIZADA
                : resposta.denegada() ? Status.DENEGADA : Status.REJEITADA;
        String noBanco = switch (status) {
            case AUTORIZADA -> "autorizada";
            case DENEGADA -> "denegada";
            default -> "rejeitada";
        };

        // This is an effectively final copy so the lambda can capture it, because resposta may be
        // reassigned above.
        ClienteSefaz.Resposta r = resposta;
        // O desfecho comita já, em transação própria.
        emTransacaoPropria(() -> repositorio.registraDesfecho(normal.id(), noBanco, r.cstat(),
                r.motivo(), r.protocolo(), r.xmlProtocolo(), r.dataAutorizacao()));

        // A sentinela diferencia uma rejeição pontual de uma rejeição em massa.
        if (status == Status.REJEITADA) {
            try {
                // Both are null when built through the test constructors. In that case mass
                // rejection is never evaluated.
                if (sentinela != null && emergencia != null
                        && sentinela.diagnosticar().rejeicaoEmMassa()) {
                    emergencia.abrir(resposta.cstat(), resposta.motivo());
                }
            } catch (RuntimeException e) {
                // Avaliar a emergência não derruba o desfecho já gravado.
                log.error("Não consegui avaliar a emergência fiscal", e);
            }
        }

        return new Resultado(status, normal.id(), normal.chave(), resposta.protocolo(), resposta.motivo());
    }

    /**
     * Não houve comunicação com a SEFAZ: emite a mesma nota com {@code tpEmis} 9.
     */
    private Resultado contingenciaNoMesmoNumero(Venda venda, Preparada normal,
                                                ConfiguracaoFiscal.Parametros p, OffsetDateTime agora,
                                                String motivo) {
        try {
            return emTransacaoPropria(() -> {
                // The number is the same, but tpEmis 9 changes the key because tpEmis is one of
                // its digits. The trail below records both keys.
                Montada montada = montaEAssina(venda, normal.nota().numero(), 9, agora, p);
                MontadorNfce.NotaMontada nota = montada.nota();
                repositorio.substituiConteudo(normal.id(), registro(venda, nota, montada.assinada(),
                        p, agora, "contingencia",
                        "Emitida em contingência offline: sem comunicação com a SEFAZ"));
                repositorio.enfileira(normal.id());
                repositorio.trilha(normal.id(), "contingencia",
                        "A nota normal " + normal.chave() + " não saiu (" + motivo
                                + "); o mesmo número foi emitido em contingência offline, chave "
                                + nota.chave().completa(),
                        montador.xml(normal.assinada().nfe()));
                return new Resultado(Status.CONTINGENCIA, normal.id(), nota.chave().completa(), null,
                        "Nota emitida em contingência — será transmitida quando a internet voltar");
            });
        } catch (RuntimeException e) {
            log.error("Não consegui emitir a contingência da venda {}", venda.id(), e);
            return naoSaiu(normal, "Sem SEFAZ, e a contingência falhou: " + e.getMessage());
        }
    }

    /**
     * A nota saiu sem retorno da SEFAZ e pode estar autorizada: fica para
     * conferência, e a venda segue em contingência com número novo.
     */
    private Resultado contingenciaComOutroNumero(Venda venda, Preparada normal,
                                                 ConfiguracaoFiscal.Parametros p, OffsetDateTime agora,
                                                 String motivo) {
        // Marking for conference commits first and on its own. The original stays queued for
        // reconciliation even if the contingency below fails.
        aguardaConferencia(normal.id(), "Enviada sem retorno da SEFAZ (" + motivo
                + ") — a venda seguiu em contingência com outro número; esta será conferida", agora);
        Preparada contingencia;
        try {
            contingencia = emTransacaoPropria(() -> {
                Preparada c = prepara(venda, p, agora, null, 9, "contingencia",
                        "Emitida em contingência offline: a NFC-e " + normal.nota().numero()
                                + " saiu sem retorno da SEFAZ");
                // When c.falha() is set, prepara has already recorded the reserved number for
                // voiding. Nothing is linked or queued.
                if (c.falha() == null) {
                    repositorio.ligaSubstituta(normal.id(), c.id());
                    repositorio.enfileira(c.id());
                    repositorio.trilha(normal.id(), "substituta",
                            "Contingência " + c.nota().numero() + " (chave " + c.chave()
                                    + ") emitida no lugar desta");
                    repositorio.trilha(c.id(), "contingencia",
                            "Emitida no lugar da NFC-e " + normal.nota().numero()
                                    + ", que saiu sem retorno — número novo, porque a original pode estar autorizada");
                }
                return c;
            });
        } catch (RuntimeException e) {
            log.error("Não consegui emitir a contingência da venda {}", venda.id(), e);
            return new Resultado(Status.NAO_EMITIDA, normal.id(), normal.chave(), null,
                    "A nota saiu sem retorno e a contingência falhou: " + e.getMessage());
        }
        if (contingencia.falha() != null) {
            return new Resultado(Status.NAO_EMITIDA, normal.id(), normal.chave(), null,
                    "A nota saiu sem retorno e a contingência falhou: " + contingencia.falha());
        }
        return new Resultado(Status.CONTINGENCIA, contingencia.id(), contingencia.chave(), null,
                "Nota emitida em contingência — será transmitida quando a internet voltar");
    }

    /** Marca a nota como enviada_sem_retorno e a enfileira para o reconciliador
        conferir depois de {@link #MINUTOS_ATE_CONFERIR} minutos. */
    private void aguardaConferencia(long nfceId, String motivo, OffsetDateTime agora) {
        emTransacaoPropria(() -> {
            repositorio.marca(nfceId, "enviada_sem_retorno", motivo);
            // If agora is 10:00:00 with any offset, this stores local wall time 10:03:00 in
            // NO_BANCO form, without the offset.
            repositorio.enfileira(nfceId, "reconciliar",
                    agora.plusMinutes(MINUTOS_ATE_CONFERIR).format(NO_BANCO));
            repositorio.trilha(nfceId, "enviada_sem_retorno", motivo);
        });
    }

    private Resultado naoSaiu(Preparada normal, String motivo) {
        emTransacaoPropria(() -> {
            repositorio.marca(normal.id(), "nao_emitida",
                    "A nota não saiu e o número " + normal.nota().numero() + " fica para inutilizar. " + motivo);
            repositorio.trilha(normal.id(), "nao_emitida", motivo);
        });
        // The key is left out because the note never reached SEFAZ.
        return new Resultado(Status.NAO_EMITIDA, normal.id(), null, null, motivo);
    }

    private RepositorioNfce.NotaFiscal registro(Venda venda, MontadorNfce.NotaMontada nota,
                                                ClienteSefaz.NotaAssinada assinada,
                                                ConfiguracaoFiscal.Parametros p, OffsetDateTime agora,
                                                String status, String motivo) {
        TNFe nfe = assinada.nfe();
        String chave = nota.chave().completa();
        return new RepositorioNfce.NotaFiscal(
                venda.id(), p.modelo(), p.serie(), nota.numero(),
                nota.chave().codigoNumerico(),
                java.lang.Character.getNumericValue(chave.charAt(43)), // dígito verificador da chave
                chave, nota.tipoEmissao(), p.ambiente(), status,
                agora.format(DATA_HORA), null, null, null, motivo,
                nota.valorTotalCent(),
                nfe.getInfNFeSupl() == null ? null : nfe.getInfNFeSupl().getQrCode(),
                nfe.getInfNFeSupl() == null ? null : nfe.getInfNFeSupl().getUrlChave(),
                montador.xml(nfe), null);
    }

    /** Registro do número reservado quando a nota não chegou a ser montada. */
    private RepositorioNfce.NotaFiscal semNota(Venda venda, ConfiguracaoFiscal.Parametros p,
                                               long numero, int tipoEmissao, OffsetDateTime agora, String motivo) {
        return new RepositorioNfce.NotaFiscal(venda.id(), p.modelo(), p.serie(), numero,
                null, 0, null, tipoEmissao, p.ambiente(), "nao_emitida",
                agora.format(DATA_HORA), null, null, null, motivo, venda.totalCent(),
                null, null, null, null);
    }

    private Resultado naoEmitida(String motivo) {
        return new Resultado(Status.NAO_EMITIDA, null, null, null, motivo);
    }

    /**
     * Dispensa a nota quando a loja emite só nas vendas com cartão e a venda não
     * tem pagamento em cartão.
     */
    @Override
    public boolean dispensaNota(Venda venda) {
        // When somenteCartao is false, no sale is waived. When it is true, a sale with no payments
        // at all has no card and is waived.
        return fiscal.parametros().somenteCartao() && !temCartao(venda);
    }

    private static boolean temCartao(Venda venda) {
        return venda.pagamentos().stream()
                .anyMatch(p -> "cartao_credito".equals(p.tipo())
                        || "cartao_debito".equals(p.tipo()));
    }

}
