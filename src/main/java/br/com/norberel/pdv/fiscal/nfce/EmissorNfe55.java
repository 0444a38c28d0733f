package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.venda.VendaItem;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A parte que fala do banco e da SEFAZ, e da certeza do que já saiu.
 * <p>A tela só transmite nota em <b>rascunho</b> (ou rejeitada, ou pendente),
 * e uma nota já autorizada não é transmitida de novo.</p>
 *
 * <p>As notas em rascunho usam o número <b>negativo do id</b>: aparecem assim de
 * cara, sem confundir com nota já emitida. O número de verdade só é reservado
 * na transmissão.</p>
 */
@Service
public class EmissorNfe55 {

    private static final Logger log = LoggerFactory.getLogger(EmissorNfe55.class);
    private static final int MODELO = 55;

    /**
     * Writes the offset as -03:00 style, which OffsetDateTime.parse in foraDoPrazo reads back.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    private final JdbcClient jdbc;
    private final MontadorNfe55 montador;
    private final ClienteSefaz sefaz;
    private final ConfiguracaoServico configuracoes;
    private final Supplier<OffsetDateTime> relogio;
    private ReformaTributaria reforma;

    /** Dados de um item do rascunho, já calculados pelo PDV. */
    public record Item(long produtoId, String descricao, String unidade, long quantidadeMilesimo,
                       long precoUnitarioCent, long totalCent) {
    }

    /** O rascunho que o operador montou. */
    public record Rascunho(long id, long clienteId, String naturezaOperacao,
                           long descontoCent, String informacoesAdicionais) {
    }

    /** O que voltou da SEFAZ sobre a nota. */
    public record Resultado(long nfeId, String status, Long numero, String chave,
                            String protocolo, String motivo) {
        /**
         * Compares with the lowercase status stored in the nfe table.
         */
        public boolean autorizada() {
            return "autorizada".equals(status);
        }
    }

    /** Regras da reforma tributária (IBS/CBS), quando houver. */
    @Autowired(required = false)
    public void setReforma(ReformaTributaria reforma) {
        this.reforma = reforma;
    }

    @Autowired
    public EmissorNfe55(JdbcClient jdbc, MontadorNfe55 montador, ClienteSefaz sefaz,
                        ConfiguracaoServico configuracoes) {
        this(jdbc, montador, sefaz, configuracoes, OffsetDateTime::now);
    }

    /**
     * Lets a caller supply the clock, for example a fixed instant.
     */
    EmissorNfe55(JdbcClient jdbc, MontadorNfe55 montador, ClienteSefaz sefaz,
                 ConfiguracaoServico configuracoes, Supplier<OffsetDateTime> relogio) {
        this.jdbc = jdbc;
        this.montador = montador;
        this.sefaz = sefaz;
        this.configuracoes = configuracoes;
        this.relogio = relogio;
    }

    /** Abre uma nota em branco para o operador montar. */
    @Transactional
    public long abrirRascunho(long clienteId, String naturezaOperacao, Long usuarioId) {
        GeneratedKeyHolder chave = new GeneratedKeyHolder();
        // The draft number is minus (largest id + 1). For example, with ids up to 41 the draft
        // gets -42, and an empty table gives -1. It equals minus the new row's id whenever ids are
        // handed out as largest + 1.
        jdbc.sql("""
                INSERT INTO nfe (cliente_id, modelo, serie, numero, natureza_operacao, cfop,
                                 ambiente, status, data_emissao, usuario_id)
                VALUES (:c, 55, :serie, (SELECT -(COALESCE(MAX(id), 0) + 1) FROM nfe),
                        :nat, :cfop, :amb, 'rascunho',
                        datetime('now','localtime'), :u)
                """)
                .param("c", clienteId)
                .param("serie", serie())
                .param("nat", naturezaOperacao == null || naturezaOperacao.isBlank()
                        ? configuracoes.texto("fiscal.nfe_natureza_operacao", "VENDA") : naturezaOperacao)
                .param("cfop", configuracoes.texto("fiscal.nfe_cfop", "5405"))
                .param("amb", (int) configuracoes.inteiro("fiscal.ambiente", 2L))
                .param("u", usuarioId)
                .update(chave);
        // Relies on the insert returning a single generated key, the new note id.
        return chave.getKey().longValue();
    }

    /** Junta um item ao rascunho. */
    @Transactional
    public void acrescentarItem(long nfeId, Item item) {
        exigirRascunho(nfeId);
        if (item.quantidadeMilesimo() <= 0) {
            throw new MontadorNfe55.NfeImpossivel("A quantidade precisa ser maior que zero.");
        }
        // The next sequence is the current maximum plus one. Removing the last item lets its
        // number be reused. Removing a middle one leaves a gap; for example, 1 and 3 remain and
        // the next item gets 4.
        int sequencia = jdbc.sql("SELECT COALESCE(MAX(sequencia), 0) + 1 FROM nfe_itens WHERE nfe_id = :n")
                .param("n", nfeId).query(Integer.class).single();
        jdbc.sql("""
                INSERT INTO nfe_itens (nfe_id, sequencia, produto_id, descricao, unidade,
                                       quantidade_milesimo, preco_unitario_cent, total_cent)
                VALUES (:n, :s, :p, :d, :u, :q, :pr, :t)
                """)
                .param("n", nfeId).param("s", sequencia).param("p", item.produtoId())
                .param("d", item.descricao()).param("u", item.unidade())
                .param("q", item.quantidadeMilesimo()).param("pr", item.precoUnitarioCent())
                .param("t", item.totalCent()).update();
        // Totals are recomputed after every item change so the note header always matches its
        // items.
        recalcular(nfeId);
    }

    @Transactional
    public void removerItem(long nfeId, int sequencia) {
        exigirRascunho(nfeId);
        jdbc.sql("DELETE FROM nfe_itens WHERE nfe_id = :n AND sequencia = :s")
                .param("n", nfeId).param("s", sequencia).update();
        recalcular(nfeId);
    }

    /**
     * Transmite a nota à SEFAZ. Só anda se ela ainda está em rascunho, rejeitada ou pendente.
     */
    public Resultado transmitir(long nfeId) {
        Cabecalho nota = jdbc.sql("""
                        SELECT n.id, n.cliente_id, n.natureza_operacao, n.valor_desconto_cent,
                               n.informacoes_adicionais, n.status, n.serie, n.numero, n.chave_acesso,
                               n.pagamento, n.consumidor_final
                          FROM nfe n WHERE n.id = :id
                        """)
                .param("id", nfeId)
                .query((rs, n) -> {
                    // getInt returns 0 for SQL NULL, so wasNull is what tells "not set" (null)
                    // apart from "no" (false).
                    int cf = rs.getInt("consumidor_final");
                    Boolean consumidorFinal = rs.wasNull() ? null : cf == 1;
                    return new Cabecalho(rs.getLong("id"), rs.getLong("cliente_id"),
                        rs.getString("natureza_operacao"), rs.getLong("valor_desconto_cent"),
                        rs.getString("informacoes_adicionais"), rs.getString("status"),
                        rs.getInt("serie"), rs.getLong("numero"), rs.getString("chave_acesso"),
                        rs.getString("pagamento"), consumidorFinal);
                })
                .optional().orElseThrow(() -> new MontadorNfe55.NfeImpossivel("Nota não existe."));

        if (!"rascunho".equals(nota.status())
                && !"rejeitada".equals(nota.status())
                && !"pendente".equals(nota.status())) {
            throw new MontadorNfe55.NfeImpossivel(
                    "Esta nota já foi transmitida (situação: " + nota.status() + ").");
        }

        // One instant is used for the emission date stored, both builds and the log, so a rebuilt
        // note keeps the same emission time.
        OffsetDateTime agora = relogio.get();

        // Nota pendente que já ganhou número e chave: conferir se chegou a sair
        // antes de transmitir tudo de novo. Só se a SEFAZ não conhece a chave
        // é que a nota é montada e transmitida outra vez.
        boolean pendente = "pendente".equals(nota.status()) && nota.numero() > 0;
        // Returning any non-empty result here stops the rebuild. A pending note without a stored
        // key skips the check and is rebuilt with its reserved number.
        if (pendente && nota.chave() != null) {
            Optional<Resultado> conferida = conferePendente(nota, agora);
            if (conferida.isPresent()) {
                return conferida.get();
            }
        }

        // The empty-note and client checks run before reservarNumero, so these failures never
        // consume a number.
        List<VendaItem> itens = itensDe(nfeId);
        if (itens.isEmpty()) {
            throw new MontadorNfe55.NfeImpossivel("A nota não tem item nenhum.");
        }
        MontadorNfe55.Destinatario destino = destinatario(nota.clienteId());
        montador.conferirDestinatario(destino);

        // Pendente já tem o número reservado; só reserva número novo se ainda não tem.
        long numero = pendente ? nota.numero() : reservarNumero(nota.serie());
        MontadorNfe55.NotaMontada montada = montador.monta(itens, destino, numero, nota.serie(),
            nota.naturezaOperacao(), nota.descontoCent(), nota.informacoesAdicionais(), agora,
            MontadorNfe55.Pagamento.de(nota.pagamento()), nota.consumidorFinal());

        // This method is not @Transactional, so each UPDATE below stands on its own. The pending
        // mark stays written even if the network call that follows fails or throws.
        try {
            ClienteSefaz.NotaAssinada assinada = sefaz.assinar(montada.nfe());

            // Marca como pendente ANTES de transmitir: se cair a rede agora, a
            // próxima tentativa sabe que essa nota existiu e confere a chave.
            jdbc.sql("""
                    UPDATE nfe SET numero = :num, chave_acesso = :chave, status = 'pendente',
                                   data_emissao = :emissao, motivo = 'Transmitindo à SEFAZ',
                                   xml_assinado = :xml
                     WHERE id = :id
                    """)
                    .param("num", numero).param("chave", montada.chave().completa())
                    .param("emissao", agora.format(DATA_HORA))
                    .param("xml", xmlDaNota(assinada.nfe()))
                    .param("id", nfeId).update();

            ClienteSefaz.Resposta r = sefaz.transmitir(assinada.nfe());

            // Se a SEFAZ recusou a nota por exigir o grupo IBS/CBS, monta de novo
            // e transmite uma vez mais.
            if (!r.autorizada() && reforma != null && reforma.exigiu(r.cstat())) {
                montada = montador.monta(itens, destino, numero, nota.serie(),
                    nota.naturezaOperacao(), nota.descontoCent(), nota.informacoesAdicionais(), agora,
                    MontadorNfe55.Pagamento.de(nota.pagamento()), nota.consumidorFinal());
                assinada = sefaz.assinar(montada.nfe());
                jdbc.sql("""
                        UPDATE nfe SET chave_acesso = :chave, xml_assinado = :xml,
                                       motivo = 'Reenviando com o grupo IBS/CBS'
                         WHERE id = :id
                        """)
                        .param("chave", montada.chave().completa())
                        .param("xml", xmlDaNota(assinada.nfe()))
                        .param("id", nfeId).update();
                r = sefaz.transmitir(assinada.nfe());
            }

            // A SEFAZ diz que já recebeu esta mesma chave: consultamos e, se estiver
            // autorizada, ficamos com a autorização dela.
            if (r.duplicidadeDaPropria(montada.chave().completa())) {
                ClienteSefaz.Resposta consulta = sefaz.consultar(montada.chave().completa(), assinada.nfe());
                if (consulta.autorizada()) {
                    r = consulta;
                }
            }

            // Anything neither authorized nor denied becomes 'rejeitada', which lets the note be
            // transmitted again later under a new number.
            String status = r.autorizada() ? "autorizada" : (r.denegada() ? "denegada" : "rejeitada");
            jdbc.sql("""
                    UPDATE nfe SET numero = :num, chave_acesso = :chave, status = :st,
                                   cstat = :cstat, motivo = :motivo, protocolo = :prot,
                                   data_emissao = :emissao, data_autorizacao = :aut,
                                   xml_protocolo = :xmlProt
                     WHERE id = :id
                    """)
                    .param("num", numero).param("chave", montada.chave().completa())
                    .param("st", status).param("cstat", r.cstat()).param("motivo", r.motivo())
                    .param("prot", r.protocolo()).param("emissao", agora.format(DATA_HORA))
                    .param("aut", r.dataAutorizacao()).param("xmlProt", r.xmlProtocolo())
                    .param("id", nfeId).update();

            log.info("NF-e {} nº {}: {} ({})", nfeId, numero, status, r.cstat());
            return new Resultado(nfeId, status, numero, montada.chave().completa(), r.protocolo(), r.motivo());

        } catch (ClienteSefaz.SemComunicacao | ClienteSefaz.FalhaNaTransmissao
                 | ConfiguracaoFiscal.FiscalIndisponivel e) {
            // Sem resposta, não dá para saber se a nota saiu: fica pendente
            // para ser conferida na próxima tentativa.
            jdbc.sql("UPDATE nfe SET numero = :num, status = 'pendente', motivo = :motivo WHERE id = :id")
                    .param("num", numero).param("motivo", e.getMessage()).param("id", nfeId).update();
            log.warn("NF-e {} nº {} sem resposta da SEFAZ: fica pendente ({})", nfeId, numero, e.getMessage());
            // The key is not returned here even if it was already stored.
            return new Resultado(nfeId, "pendente", numero, null, null, e.getMessage());
        }
    }

    /**
     * Confere na SEFAZ uma nota que ficou em "pendente". Só quando a chave não
     * consta lá devolve Optional vazio — aí e só aí a nota é transmitida de novo.
     */
    private Optional<Resultado> conferePendente(Cabecalho nota, OffsetDateTime agora) {
        ClienteSefaz.Resposta c;
        try {
            // Consulta com o XML assinado guardado no envio original.
            String xml = jdbc.sql("SELECT xml_assinado FROM nfe WHERE id = :id")
                    .param("id", nota.id()).query(String.class).optional().orElse(null);
            // A null signed XML, or one that could not be read back, is passed on as a null note.
            c = sefaz.consultar(nota.chave(), xml == null ? null : notaDoXml(xml));
        } catch (ClienteSefaz.SemComunicacao | ClienteSefaz.FalhaNaTransmissao
                 | ConfiguracaoFiscal.FiscalIndisponivel e) {
            // If the check itself gets no answer, the note stays pending and is not retransmitted.
            // The next call tries the check again.
            return Optional.of(new Resultado(nota.id(), "pendente", nota.numero(), nota.chave(), null,
                "Não consegui conferir a nota na SEFAZ: " + e.getMessage()));
        }
        if (c.naoConsta()) {
            return Optional.empty();
        }
        if (c.autorizada()) {
            // A nota já tinha sido autorizada: não precisa transmitir de novo.
            jdbc.sql("""
                    UPDATE nfe SET status = 'autorizada', cstat = :cstat, motivo = :motivo,
                                   protocolo = :prot, data_autorizacao = :aut,
                                   xml_protocolo = COALESCE(:xmlProt, xml_protocolo)
                     WHERE id = :id
                    """)
                    .param("cstat", c.cstat()).param("motivo", c.motivo())
                    .param("prot", c.protocolo()).param("aut", c.dataAutorizacao())
                    .param("xmlProt", c.xmlProtocolo()).param("id", nota.id()).update();
            log.info("NF-e {} nº {} estava autorizada (conferida na retomada)", nota.id(), nota.numero());
            return Optional.of(new Resultado(nota.id(), "autorizada", nota.numero(), nota.chave(),
                c.protocolo(), c.motivo()));
        }
        // Any answer other than "not on file" or "authorized" keeps the note pending without
        // transmitting. A person has to look at it before it moves on.
        return Optional.of(new Resultado(nota.id(), "pendente", nota.numero(), nota.chave(), null,
            "A SEFAZ respondeu " + c.cstat() + " " + c.motivo()
                + " para esta chave — confira antes de transmitir de novo."));
    }

    /**
     * O que voltou do pedido de cancelamento. A nota só vira "cancelada"
     * quando a SEFAZ aceita.
     */
    public record Cancelamento(boolean cancelada, boolean naoAutorizada, String protocolo, String motivo) {
    }

    /**
     * Cancela a nota na SEFAZ com o protocolo devolvido na autorização. Só vale
     * dentro do prazo configurado: depois disso, o caminho é devolução.
     *
     * <p>Se não houver internet agora, a nota continua autorizada (e continua
     * valendo), e dá para tentar de novo depois.</p>
     */
    @Transactional
    public Cancelamento cancelar(long nfeId, String motivo) {
        ParaCancelar nota = jdbc.sql("""
                        SELECT status, chave_acesso, protocolo, data_autorizacao, data_emissao
                          FROM nfe WHERE id = :id
                        """)
                .param("id", nfeId)
                .query((rs, n) -> new ParaCancelar(rs.getString("status"), rs.getString("chave_acesso"),
                    rs.getString("protocolo"), rs.getString("data_autorizacao"),
                    rs.getString("data_emissao")))
                .optional().orElseThrow(() -> new MontadorNfe55.NfeImpossivel("Nota não existe."));

        // Cancelling twice reports success again without calling the SEFAZ.
        if ("cancelada".equals(nota.status())) {
            return new Cancelamento(true, false, nota.protocolo(), "A nota já estava cancelada.");
        }
        // naoAutorizada is set only here. An authorized note with no protocol also lands here
        // because the cancellation needs that protocol.
        if (!"autorizada".equals(nota.status()) || nota.protocolo() == null) {
            return new Cancelamento(false, true, null,
                "Esta nota ainda não foi autorizada pela SEFAZ — não há o que cancelar.");
        }

        OffsetDateTime agora = relogio.get();
        // The deadline in hours comes from configuration and is 24 when unset.
        int prazo = (int) configuracoes.inteiro("fiscal.nfe_prazo_cancelamento_horas", 24L);
        if (foraDoPrazo(nota, agora, prazo)) {
            return new Cancelamento(false, false, null,
                "Passou o prazo de " + prazo + " horas para cancelar esta NF-e na SEFAZ. "
                    + "O caminho agora é uma nota de devolução — fale com o contador.");
        }

        String justificativa = justificativa(motivo);

        try {
            ClienteSefaz.Resposta r = sefaz.cancelar(nota.chave(), nota.protocolo(), justificativa, agora);
            // Só 135, 136 e 155 contam como cancelamento aceito.
            boolean aceito = "135".equals(r.cstat()) || "136".equals(r.cstat()) || "155".equals(r.cstat());
            if (!aceito) {
                log.warn("SEFAZ recusou o cancelamento da NF-e {}: {} {}", nfeId, r.cstat(), r.motivo());
                return new Cancelamento(false, false, null, "A SEFAZ recusou o cancelamento: " + r.motivo());
            }
            jdbc.sql("""
                            UPDATE nfe SET status = 'cancelada', cancelada_em = :quando,
                                           protocolo_cancelamento = :prot,
                                           justificativa_cancelamento = :just, xml_evento = :xml
                             WHERE id = :id
                            """)
                    .param("quando", r.dataAutorizacao() != null ? r.dataAutorizacao() : agora.format(DATA_HORA))
                    .param("prot", r.protocolo()).param("just", justificativa)
                    .param("xml", r.xmlProtocolo()).param("id", nfeId).update();
            log.info("NF-e {} cancelada na SEFAZ ({})", nfeId, r.protocolo());
            return new Cancelamento(true, false, r.protocolo(), "Nota cancelada na SEFAZ.");
        } catch (ClienteSefaz.SemComunicacao | ClienteSefaz.FalhaNaTransmissao e) {
            log.warn("Cancelamento da NF-e {} não saiu: {}", nfeId, e.getMessage());
            return new Cancelamento(false, false, null,
                "Sem internet para falar com a SEFAZ agora — a nota continua valendo. "
                    + "Tente de novo em instantes; o prazo é de " + prazo + " horas.");
        } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
            return new Cancelamento(false, false, null, e.getMessage());
        }
    }

    /** O que o cancelamento precisa saber da nota. */
    private record ParaCancelar(String status, String chave, String protocolo,
                                String dataAutorizacao, String dataEmissao) {
    }

    /** Passou do prazo de cancelamento, contado da autorização (ou da emissão)? */
    private boolean foraDoPrazo(ParaCancelar nota, OffsetDateTime agora, int prazoHoras) {
        // Usa o relógio desta máquina, como o resto das notas.
        String quando = nota.dataAutorizacao() != null ? nota.dataAutorizacao() : nota.dataEmissao();
        // OffsetDateTime.parse needs an ISO date with an offset, like the ones DATA_HORA writes. A
        // null date or one without an offset throws here and counts as within the deadline.
        try {
            // The deadline is compared in minutes. With 24 hours the limit is 1440: exactly 1440
            // minutes is still inside, 1441 is outside. The 60L keeps the product in long
            // arithmetic.
            return Duration.between(OffsetDateTime.parse(quando), agora).toMinutes() > prazoHoras * 60L;
        } catch (RuntimeException e) {
            // Sem data legível, deixa a SEFAZ decidir.
            log.warn("Não consegui ler a data de autorização da NF-e: {}", quando);
            return false;
        }
    }

    /**
     * A justificativa precisa ter de 15 a 255 caracteres: se o texto do operador
     * for curto, ganha um prefixo; se ainda assim não bastar, usa um texto padrão.
     */
    private String justificativa(String motivo) {
        String limpo = motivo == null ? "" : motivo.trim();
        // A short text gets the prefix: "erro"
        // becomes "Cancelamento de NF-e no PDV: erro", 33 characters. A null or blank motive gets
        // the prefix and the standard text.
        String texto = limpo.length() >= MINIMO_DA_JUSTIFICATIVA ? limpo : PREFIXO_JUSTIFICATIVA + limpo;
        if (limpo.isEmpty()) {
            texto = PREFIXO_JUSTIFICATIVA + "cancelamento solicitado pelo operador";
        }
        // Longer texts are cut to the first 255 characters.
        return texto.length() > MAXIMO_DA_JUSTIFICATIVA ? texto.substring(0, MAXIMO_DA_JUSTIFICATIVA) : texto;
    }

    private static final int MINIMO_DA_JUSTIFICATIVA = 15;
    private static final int MAXIMO_DA_JUSTIFICATIVA = 255;
    private static final String PREFIXO_JUSTIFICATIVA = "Cancelamento de NF-e no PDV: ";

    private int serie() {
        return (int) configuracoes.inteiro("fiscal.nfe_serie", 1L);
    }

    /**
     * Pega o próximo número da série de forma atômica: uma linha por série,
     * atualizada e lida na mesma instrução, para dois não pegarem o mesmo número.
     */
    private long reservarNumero(int serie) {
        // Creates the series row at 1 only if it is missing, so the UPDATE below always finds
        // exactly one row.
        jdbc.sql("""
                INSERT INTO nfe_numeracao (modelo, serie, proximo_numero)
                VALUES (:m, :s, 1)
                ON CONFLICT(modelo, serie) DO NOTHING
                """)
                .param("m", MODELO).param("s", serie).update();
        // RETURNING yields the value after the increment, hence the minus one. On the first call
        // the row starts at 1, is raised to 2, and 1 is returned.
        return jdbc.sql("""
                UPDATE nfe_numeracao SET proximo_numero = proximo_numero + 1,
                                         atualizado_em = datetime('now','localtime')
                 WHERE modelo = :m AND serie = :s
                RETURNING proximo_numero - 1
                """)
                .param("m", MODELO).param("s", serie).query(Long.class).single();
    }

    /**
     * Only drafts may change items; rejected and pending notes may not.
     */
    private void exigirRascunho(long nfeId) {
        String status = jdbc.sql("SELECT status FROM nfe WHERE id = :id")
                .param("id", nfeId).query(String.class).optional()
                .orElseThrow(() -> new MontadorNfe55.NfeImpossivel("Nota não existe."));
        if (!"rascunho".equals(status)) {
            throw new MontadorNfe55.NfeImpossivel("Esta nota não é mais rascunho: não dá para mudar os itens.");
        }
    }

    private void recalcular(long nfeId) {
        // With no items both sums fall back to 0. The total is the products sum minus the note
        // discount and can go below zero if the discount is larger.
        jdbc.sql("""
                UPDATE nfe SET
                    valor_produtos_cent = COALESCE(
                        (SELECT SUM(total_cent) FROM nfe_itens WHERE nfe_id = :id), 0),
                    valor_total_cent = COALESCE(
                        (SELECT SUM(total_cent) FROM nfe_itens WHERE nfe_id = :id), 0)
                        - valor_desconto_cent
                 WHERE id = :id
                """)
                .param("id", nfeId).update();
    }

    private List<VendaItem> itensDe(long nfeId) {
        // Ordered by sequence so the note items keep the order they were added in.
        return jdbc.sql("""
                        SELECT sequencia, produto_id, descricao, unidade, quantidade_milesimo,
                               preco_unitario_cent, desconto_cent, total_cent
                          FROM nfe_itens WHERE nfe_id = :n ORDER BY sequencia
                        """)
                .param("n", nfeId)
                .query((rs, n) -> new VendaItem(rs.getInt("sequencia"), nfeId, rs.getInt("sequencia"),
                    rs.getLong("produto_id"), rs.getString("descricao"), rs.getString("unidade"),
                    rs.getLong("quantidade_milesimo"), rs.getLong("preco_unitario_cent"),
                    rs.getLong("desconto_cent"), 0L, rs.getLong("total_cent"), null, null, false))
                .list();
    }

    private MontadorNfe55.Destinatario destinatario(long clienteId) {
        // Inactive clients are treated as missing, which blocks transmission of their notes.
        return jdbc.sql("""
                        SELECT nome, cnpj_cpf, inscricao_estadual, indicador_ie, logradouro, numero,
                               bairro, codigo_municipio, municipio, uf, cep, telefone
                          FROM clientes WHERE id = :id AND ativo = 1
                        """)
                .param("id", clienteId)
                .query((rs, n) -> new MontadorNfe55.Destinatario(rs.getString("cnpj_cpf"), rs.getString("nome"),
                    rs.getString("inscricao_estadual"), rs.getString("indicador_ie"),
                    rs.getString("logradouro"), rs.getString("numero"), null,
                    rs.getString("bairro"), rs.getString("codigo_municipio"),
                    rs.getString("municipio"), rs.getString("uf"),
                    rs.getString("cep"), rs.getString("telefone")))
                .optional()
                .orElseThrow(() -> new MontadorNfe55.NfeImpossivel("O cliente desta nota não existe ou está inativo."));
    }

    /**
     * Reads any note regardless of status, not only drafts.
     */
    public Optional<Rascunho> porId(long nfeId) {
        return jdbc.sql("""
                        SELECT id, cliente_id, natureza_operacao, valor_desconto_cent,
                               informacoes_adicionais FROM nfe WHERE id = :id
                        """)
                .param("id", nfeId)
                .query((rs, n) -> new Rascunho(rs.getLong("id"), rs.getLong("cliente_id"),
                    rs.getString("natureza_operacao"), rs.getLong("valor_desconto_cent"),
                    rs.getString("informacoes_adicionais")))
                .optional();
    }

    /**
     * Guarda e relê o XML assinado, para consultar a SEFAZ com a mesma nota
     * que foi enviada.
     */
    private static final JAXBContext CONTEXTO_JAXB = contexto();

    private static JAXBContext contexto() {
        try {
            // Built once when the class loads. A failure here stops the class from initializing.
            return JAXBContext.newInstance(TNFe.class);
        } catch (JAXBException e) {
            throw new IllegalStateException("JAXB não conseguiu ler o modelo da NF-e", e);
        }
    }

    static String xmlDaNota(TNFe nfe) {
        try {
            // JAXBContext is shared across threads. Marshaller and Unmarshaller are not, so a new
            // one is created per call.
            Marshaller m = CONTEXTO_JAXB.createMarshaller();
            m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            StringWriter texto = new StringWriter();
            m.marshal(new JAXBElement<>(
                    new QName("http://www.portalfiscal.inf.br/nfe", "NFe"), TNFe.class, nfe), texto);
            return texto.toString();
        } catch (JAXBException | RuntimeException e) {
            log.error("Não consegui guardar o XML assinado da NF-e", e);
            return null;
        }
    }

    private static TNFe notaDoXml(String xml) {
        try {
            // The XML is written wrapped in a JAXBElement, so reading may yield a
            // JAXBElement or a bare TNFe. Both are accepted. A failed cast or parse is logged and
            // gives null.
            Object lido = CONTEXTO_JAXB.createUnmarshaller()
                    .unmarshal(new StreamSource(new StringReader(xml)), TNFe.class);
            return lido instanceof JAXBElement<?> elemento
                ? (TNFe) elemento.getValue()
                : (TNFe) lido;
        } catch (JAXBException | RuntimeException e) {
            log.warn("Não consegui reler o XML assinado da NF-e: {}", e.getMessage());
            return null;
        }
    }

    private record Cabecalho(long id, long clienteId, String naturezaOperacao, long descontoCent,
                             String informacoesAdicionais, String status, int serie, long numero,
                             String chave, String pagamento, Boolean consumidorFinal) {
    }

    /**
     * Grava a condição de pagamento e o indicador de consumidor final da nota.
     * Só enquanto ela está em rascunho ou rejeitada.
     */
    @Transactional
    public void definirCondicoes(long nfeId, String pagamento, Boolean consumidorFinal) {
        String status = jdbc.sql("SELECT status FROM nfe WHERE id = :id")
                .param("id", nfeId).query(String.class).optional()
                .orElseThrow(() -> new MontadorNfe55.NfeImpossivel("Nota não existe."));
        // Unlike item changes, rejected notes may still change payment. Pending notes may not.
        if (!"rascunho".equals(status) && !"rejeitada".equals(status)) {
            throw new MontadorNfe55.NfeImpossivel(
                    "A nota já foi transmitida: o pagamento dela não muda mais.");
        }
        // Written as null, 1 or 0, matching how transmitir reads consumidor_final back.
        jdbc.sql("UPDATE nfe SET pagamento = :p, consumidor_final = :cf WHERE id = :id")
                .param("p", MontadorNfe55.Pagamento.de(pagamento).tPag())
                .param("cf", consumidorFinal == null ? null : (consumidorFinal ? 1 : 0))
                .param("id", nfeId).update();
    }
}
