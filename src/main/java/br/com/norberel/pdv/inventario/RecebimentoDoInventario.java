package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Recebe as mensagens de inventário vindas do outro lado.
 *
 * <p>O mesmo serviço escuta os mesmos tipos na loja e no site e, conforme a origem deste computador,
 * decide o que se faz com cada mensagem: as de mão dupla são gravadas nos dois lados, as que só o
 * site recebe são ignoradas na loja, e o pedido só a loja executa.</p>
 */
@Service
public class RecebimentoDoInventario {

    private static final Logger log = LoggerFactory.getLogger(RecebimentoDoInventario.class);

    private final ConfiguracaoServico configuracoes;
    private final TransactionTemplate transacao;
    private final Setores setores;
    private final Inventarios inventarios;
    private final Lancamentos lancamentos;
    private final Recontagens recontagens;
    private final EstadoDosSetores estados;
    private final Conferencias conferencias;
    private final Pedidos pedidos;
    private final SaldosDoInventario saldos;
    /** Opcional: pode não haver um canal neste computador. */
    private SituacaoDoCanal canal;

    public RecebimentoDoInventario(
        ConfiguracaoServico configuracoes,
        PlatformTransactionManager transactionManager,
        Setores setores,
        Inventarios inventarios,
        Lancamentos lancamentos,
        Recontagens recontagens,
        EstadoDosSetores estados,
        Conferencias conferencias,
        Pedidos pedidos,
        SaldosDoInventario saldos
    ) {
        this.configuracoes = configuracoes;
        this.transacao = new TransactionTemplate(transactionManager);
        this.setores = setores;
        this.inventarios = inventarios;
        this.lancamentos = lancamentos;
        this.recontagens = recontagens;
        this.estados = estados;
        this.conferencias = conferencias;
        this.pedidos = pedidos;
        this.saldos = saldos;
    }

    /** Liga o canal, se houver um. */
    @Autowired(required = false)
    public void usarCanal(SituacaoDoCanal canal) {
        this.canal = canal;
    }

    /** Aplica a mensagem, lendo a origem <em>de agora</em> (não a de quando a mensagem saiu). */
    public void aplicar(Mensagem m) {
        if (m == null || m.tipo() == null) {
            log.warn("Mensagem de inventário sem tipo: ignorada");
            return;
        }

        // The origin is read again for every message, so a change in configuration applies to the
        // next one.
        final var loja = Origem.qualSou(configuracoes) == Origem.Qual.LOJA;

        // Each type belongs to exactly one group below. A type moved to another group changes
        // which side writes it.
        switch (m.tipo()) {
            // O pedido roda fora de uma transação daqui: quem executa cuida das próprias.
            case "pedido" -> {
                if (loja) {
                    pedidos.executar(m.corpo());
                } else {
                    foraDoLugar(m, "só a loja executa pedido");
                }
            }
            // --- de mão dupla: os dois lados gravam ----------------------------------------
            case "setor", "inventario", "lancamento", "anulacao", "vinculo", "recontagem", "setor_estado" ->
                transacao.executeWithoutResult(status -> deMaoDupla(m, loja));

            // --- sentido único: a loja calcula, o site ouve --------------------------------
            case "conferencia", "saldos", "pedido_resposta", "inventario_fechado" -> {
                if (loja) {
                    foraDoLugar(m, "só o site recebe o que a loja calcula");
                } else {
                    transacao.executeWithoutResult(status -> soDoSite(m));
                }
            }
            case "recusada" -> {
                // Without a channel, a "recusada" message is dropped with no log entry, on either
                // side.
                if (canal != null) {
                    transacao.executeWithoutResult(status -> canal.receberRecusada(m.corpo()));
                }
            }
            default -> {
                // Tipo que este lado ainda não conhece: o outro pode estar numa versão mais nova.
                log.info("Mensagem de inventário de tipo desconhecido ({}), uid {}: ignorada — o outro lado está numa versão mais nova",
                    m.tipo(), m.uid());
            }
        }
    }

    /**
     * Uma mensagem que desistiu de chegar. Só os pedidos têm quem avisar do outro lado.
     */
    public void desistir(Mensagem m, String erro) {
        // Other types that give up are dropped silently, because nobody on the other side waits
        // for them.
        if (m == null || !"pedido".equals(m.tipo())) {
            return;
        }
        pedidos.recusarPorFalha(m.corpo(), erro);
    }

    /**
     * loja is true on the store. Only the store recalculates conferences; the site receives them as
     * "conferencia" messages.
     */
    private void deMaoDupla(Mensagem m, boolean loja) {
        var corpo = m.corpo();
        switch (m.tipo()) {
            case "setor" -> setores.receber(Json.converter(corpo, Setores.Setor.class));
            case "inventario" -> {
                var inventario = Json.converter(corpo, Inventarios.Inventario.class);
                // Na loja, a conferência é posta em dia a partir do vigente.
                if (inventarios.receber(inventario) && loja) {
                    conferencias.porEmDia(inventarios.vigente(inventario.uid()));
                }
            }
            case "lancamento" -> {
                var lancamento = Json.converter(corpo, Lancamentos.Lancamento.class);
                // Only GRAVADO triggers a recalculation; other results leave the conference as it
                // is.
                if (lancamentos.receber(lancamento) == Lancamentos.Gravacao.GRAVADO && loja) {
                    recalcularODoLancamento(lancamento.uid());
                }
            }
            case "anulacao" -> {
                var anulacao = Json.converter(corpo, Lancamentos.Anulacao.class);
                if (lancamentos.receberAnulacao(anulacao) == Lancamentos.Gravacao.GRAVADO && loja) {
                    recalcularODoLancamento(anulacao.lancamentoUid());
                }
            }
            case "vinculo" -> {
                var lancamentoUid = texto(corpo.get("lancamentoUid"));
                // A missing or non-numeric produtoId throws here. The transaction then rolls back
                // and nothing from this message is written.
                var produto = numero(corpo.get("produtoId"));
                // O produto de antes do vínculo também precisa ser recalculado, se mudou.
                var anterior = lancamentos.porUid(lancamentoUid).map(Lancamentos.Lancamento::produtoId).orElse(null);
                if (lancamentos.receberVinculo(
                    lancamentoUid, produto,
                    texto(corpo.get("usuarioNome")), texto(corpo.get("atualizadoEm")))
                    && loja) {
                    recalcularODoLancamento(lancamentoUid);
                    // anterior is a Long and produto a long, so != unboxes and compares values,
                    // not references.
                    if (anterior != null && anterior != produto) {
                        // The entry is read again only to get its inventarioUid.
                        lancamentos.porUid(lancamentoUid)
                            .ifPresent(l -> conferencias.recalcular(l.inventarioUid(), anterior));
                    }
                }
            }
            case "recontagem" -> {
                var inventarioUid = texto(corpo.get("inventarioUid"));
                var produto = numero(corpo.get("produtoId"));
                if (recontagens.receber(
                    texto(corpo.get("uid")), inventarioUid, produto,
                    texto(corpo.get("pedidoEm")), texto(corpo.get("usuarioNome")))
                    && loja) {
                    conferencias.recalcular(inventarios.vigente(inventarioUid), produto);
                }
            }
            // Only "setor_estado" reaches default. concluido counts as true only for Boolean true;
            // the text "true" or a missing value gives false.
            default -> estados.receber( // setor_estado
                texto(corpo.get("inventarioUid")),
                texto(corpo.get("setorUid")),
                Boolean.TRUE.equals(corpo.get("concluido")),
                texto(corpo.get("usuarioNome")),
                texto(corpo.get("atualizadoEm")));
        }
    }

    /** Recalcula a conferência do produto do lançamento, se ele tiver produto. */
    private void recalcularODoLancamento(String lancamentoUid) {
        // An entry without a product, or one not found, recalculates nothing.
        lancamentos.porUid(lancamentoUid)
            .filter(l -> l.produtoId() != null)
            .ifPresent(l -> conferencias.recalcular(l.inventarioUid(), l.produtoId()));
    }

    private void soDoSite(Mensagem m) {
        var corpo = m.corpo();
        switch (m.tipo()) {
            case "inventario_fechado" -> {
                var status = texto(corpo.get("status"));
                // Any other status is logged and ignored, so an inventory is only closed or
                // cancelled.
                if (!"fechado".equals(status) && !"cancelado".equals(status)) {
                    log.warn("inventario_fechado com status desconhecido ({}): ignorada", status);
                    return;
                }
                inventarios.marcarEncerrado(
                    texto(corpo.get("inventarioUid")),
                    status,
                    texto(corpo.get("fechadoEm")),
                    texto(corpo.get("fechadoPorNome")),
                    comoTexto(corpo.get("resumo")));
            }
            case "conferencia" -> conferencias.receber(Json.converter(corpo, Conferencias.Conferencia.class));
            case "saldos" -> saldos.receber(
                texto(corpo.get("inventarioUid")),
                texto(corpo.get("atualizadoEm")),
                pares(corpo.get("saldos")));
            // Only "pedido_resposta" reaches default. A repeated or unknown answer returns false
            // and is ignored here.
            default -> pedidos.receberResposta( // pedido_resposta
                texto(corpo.get("pedidoUid")),
                texto(corpo.get("estado")),
                comoTexto(corpo.get("resposta")));
        }
    }

    /** Mensagem num computador que não é o dela: ignorada, com aviso no log. */
    private static void foraDoLugar(Mensagem m, String porque) {
        log.warn("Mensagem de inventário {} (uid {}) chegou ao lado errado e foi ignorada: {}",
            m.tipo(), m.uid(), porque);
    }

    /** Os pares de saldo como chegaram do JSON: listas de dois números. */
    private static java.util.List<long[]> pares(Object valor) {
        var pares = new java.util.ArrayList<long[]>();
        if (valor instanceof java.util.List<?> lista) {
            for (var item : lista) {
                // Items with fewer than two elements are skipped, and extra elements are ignored.
                // [[17,3],[18]] gives one pair {17,3}. A non-number element throws.
                if (item instanceof java.util.List<?> par && par.size() >= 2) {
                    pares.add(new long[] {numero(par.get(0)), numero(par.get(1))});
                }
            }
        }
        return pares;
    }

    private static String texto(Object valor) {
        // Unlike in Pedidos, a blank string stays as it is here.
        return valor == null ? null : valor.toString();
    }

    private static long numero(Object valor) {
        if (valor instanceof Number n) {
            return n.longValue();
        }
        throw new IllegalArgumentException("esperava um número e veio: " + valor);
    }

    /** Texto fica como está; qualquer outro valor vira JSON. */
    private static String comoTexto(Object valor) {
        // A map or list becomes JSON text, for example {"a":1}. A string is kept unquoted.
        return valor == null || valor instanceof String ? (String) valor : Json.escrever(valor);
    }
}
