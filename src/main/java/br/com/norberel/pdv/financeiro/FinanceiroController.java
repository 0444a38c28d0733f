/*
 * Serves the financial HTTP endpoints under /api/financeiro for receivable ("receber") and payable
 * ("pagar") accounts. Most work is delegated to Contas, while payment forms, cash sessions and
 * dashboard totals are read directly through JdbcClient. Listing or settling payables first calls
 * SoDono.exigir. Settlement fills in a missing payment form, cash session and signing user, then
 * passes a rebuilt Contas.Baixa to contas.baixar.
 */
package br.com.norberel.pdv.financeiro;

import br.com.norberel.pdv.acesso.QuemEstaUsando;
import br.com.norberel.pdv.acesso.SoDono;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.Map;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * As contas a receber/pagar, e a checagem de fiado feita no servidor.
 */
@RestController
@RequestMapping("/api/financeiro")
public class FinanceiroController {

    private final Contas contas;
    private final JdbcClient jdbc;

    /**
     * Request body for opening an account; parcelas and intervaloDias may be null, and abrir fills
     * in 1 and 30 for them.
     */
    public record NovaContaPedido(String tipo, Long clienteId, Long fornecedorId,
                                  String descricao, String documento, long valorCent,
                                  String vencimento, Integer parcelas, Integer intervaloDias,
                                  Long usuarioId) {
    }

    public FinanceiroController(Contas contas, JdbcClient jdbc) {
        this.contas = contas;
        this.jdbc = jdbc;
    }

    /** A pergunta que o PDV faz antes de aceitar um "fiado". */
    @GetMapping("/pode-fiado")
    public Contas.Avaliacao podeFiado(@RequestParam long clienteId,
                                      @RequestParam(defaultValue = "0") long valorCent) {
        // When valorCent is absent it is 0, so the check is made on the client alone without a
        // purchase amount.
        return contas.podeComprarFiado(clienteId, valorCent);
    }

    /** A caderneta de um cliente: o que deve e quantas contas já venceram. */
    @GetMapping("/clientes/{clienteId}/caderneta")
    public Map<String, Object> caderneta(@PathVariable long clienteId) {
        // The open list is read once and reused for both "contas" and the overdue count, so those
        // two always agree; devendoCent comes from a separate saldoDoCliente call.
        var abertas = contas.emAberto("receber", clienteId);
        return Map.of(
                "clienteId", clienteId,
                "devendoCent", contas.saldoDoCliente(clienteId),
                "contas", abertas,
                "vencidas", abertas.stream().filter(Contas.Conta::vencida).count());
    }

    @GetMapping("/contas")
    public java.util.List<Contas.Conta> emAberto(
            @RequestParam(defaultValue = "receber") String tipo,
            @RequestParam(required = false) Long clienteId) {
        // Any tipo other than exactly "receber", including "pagar" or an unknown value, needs the
        // owner.
        if (!"receber".equals(tipo)) {
            SoDono.exigir("Ver as contas a pagar");
        }
        return contas.emAberto(tipo, clienteId);
    }

    @GetMapping("/contas/{id}/baixas")
    public java.util.List<Contas.BaixaFeita> baixas(@PathVariable long id) {
        return contas.baixasDe(id);
    }

    @PostMapping("/contas")
    public Object abrir(@RequestBody NovaContaPedido p) {
        // Null parcelas becomes 1 in the base, and the origin is fixed as "manual".
        var base = new Contas.Nova(p.tipo(), p.clienteId(), p.fornecedorId(), "manual",
                null, null, p.descricao(), p.documento(), 1,
                p.parcelas() == null ? 1 : p.parcelas(), p.valorCent(),
                p.vencimento(), p.usuarioId());
        // For example, parcelas 3 with no intervaloDias calls abrirParceladoEm(base, 3, 30) and
        // wraps the result under "parcelas". Null or 1 opens a single account through abrir.
        if (p.parcelas() != null && p.parcelas() > 1) {
            return Map.of("parcelas", contas.abrirParceladoEm(base, p.parcelas(),
                    p.intervaloDias() == null ? 30 : p.intervaloDias()));
        }
        return contas.abrir(base);
    }

    /** Receber de cliente: qualquer um. Pagar a fornecedor: só o dono. */
    @PostMapping("/contas/baixar")
    public Contas.Conta baixar(@RequestBody Contas.Baixa baixa) {
        // The lookup comes before the owner check, so an unknown id fails with the same error for
        // any user.
        var conta = contas.porId(baixa.contaId())
                .orElseThrow(() -> new IllegalArgumentException("Esta conta não existe."));
        if ("pagar".equals(conta.tipo())) {
            SoDono.exigir("Pagar conta de fornecedor");
        }
        // Sem forma informada, vale a primeira forma de dinheiro que houver.
        Long forma = baixa.formaPagamentoId() != null ? baixa.formaPagamentoId()
                : jdbc.sql("SELECT id FROM formas_pagamento WHERE tipo = 'dinheiro' "
                        + "ORDER BY id LIMIT 1").query(Long.class).optional().orElse(null);
        // The type is looked up even when the caller chose the form. An id missing from
        // formas_pagamento leaves tipoDaForma null, and the prazo check does not stop it.
        String tipoDaForma = forma == null ? null : jdbc.sql(
                "SELECT tipo FROM formas_pagamento WHERE id = :f")
                .param("f", forma).query(String.class).optional().orElse(null);
        // Settling an account with a "prazo" form is rejected, whether the form was given or
        // chosen by default.
        if ("prazo".equals(tipoDaForma)) {
            throw new IllegalArgumentException(
                    "Fiado não se paga com fiado: escolha dinheiro, PIX ou cartão.");
        }
        Long sessao = baixa.sessaoId();
        // A session is filled in only for receivables with no sessaoId, on a LOJA origin. The
        // query prefers an open session opened by the current user and then the newest one. For
        // example, with open sessions 5 (user 2) and 7 (user 3), user 2 gets 5. If no session is
        // open, it stays null.
        if (sessao == null && "receber".equals(conta.tipo())
                && Origem.qualSou(new ConfiguracaoServico(jdbc)) == Origem.Qual.LOJA) {
            sessao = jdbc.sql("""
                    SELECT id FROM caixa_sessoes WHERE status = 'aberto'
                     ORDER BY (usuario_abertura_id = :u) DESC, id DESC LIMIT 1
                    """).param("u", QuemEstaUsando.id())
                    .query(Long.class).optional().orElse(null);
        }
        // Quem assina: quem está usando o sistema, ou o usuário do pedido.
        Long usuario = QuemEstaUsando.id();
        // The request's usuarioId is used only when nobody is identified as using the system.
        if (usuario == null) {
            usuario = baixa.usuarioId();
        }
        // Every field except forma, sessao and usuario is passed on unchanged from the request.
        return contas.baixar(new Contas.Baixa(baixa.contaId(), baixa.valorCent(),
                baixa.jurosCent(), baixa.descontoCent(), forma, sessao, usuario,
                baixa.observacao()));
    }

    @PostMapping("/contas/{id}/cancelar")
    public Map<String, Object> cancelar(@PathVariable long id,
                                        @RequestBody(required = false) Map<String, Object> corpo) {
        Object informado = corpo == null ? null : corpo.get("motivo");
        // The body is optional, and any non-null motivo is turned into text, so 42 becomes "42".
        String motivo = informado == null ? null : String.valueOf(informado);
        contas.cancelar(id, motivo, null);
        return Map.of("ok", true);
    }

    /** O retrato financeiro para a tela inicial: todos os totais num só SELECT. */
    @GetMapping("/panorama")
    public Map<String, Object> panorama() {
        // Only rows neither settled nor cancelled count, each adding its open remainder valor_cent
        // - pago_cent. COALESCE turns an empty table into zeros. vence_hoje mixes both types, and
        // dates compare against the database's local day. An aggregate without GROUP BY returns
        // one row, which single() expects.
        return jdbc.sql("""
                SELECT
                  COALESCE(SUM(CASE WHEN tipo='receber' THEN valor_cent - pago_cent END), 0)
                    AS a_receber,
                  COALESCE(SUM(CASE WHEN tipo='pagar' THEN valor_cent - pago_cent END), 0)
                    AS a_pagar,
                  COALESCE(SUM(CASE WHEN tipo='receber' AND date(vencimento) < date('now','localtime')
                                    THEN valor_cent - pago_cent END), 0) AS receber_vencido,
                  COALESCE(SUM(CASE WHEN tipo='pagar' AND date(vencimento) < date('now','localtime')
                                    THEN valor_cent - pago_cent END), 0) AS pagar_vencido,
                  COALESCE(SUM(CASE WHEN date(vencimento) = date('now','localtime')
                                    THEN valor_cent - pago_cent END), 0) AS vence_hoje
                  FROM contas
                 WHERE quitada_em IS NULL AND cancelada_em IS NULL
                """).query((rs, n) -> Map.<String, Object>of(
                        "aReceberCent", rs.getLong("a_receber"),
                        "aPagarCent", rs.getLong("a_pagar"),
                        "receberVencidoCent", rs.getLong("receber_vencido"),
                        "pagarVencidoCent", rs.getLong("pagar_vencido"),
                        "venceHojeCent", rs.getLong("vence_hoje")))
                .single();
    }
}
