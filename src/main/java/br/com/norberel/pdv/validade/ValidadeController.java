/*
 * Serves the HTTP endpoints under /api/validade that read the expiry panel and record what the
 * shopkeeper corrects by hand: lots, losses, absences and alert-day rules for the store, for
 * categories and for products. Reads go to the panel and the rules. Lot writes go to lotes and
 * baixa, and rule writes go to regras. Quantities arrive as BigDecimal and go through
 * Valores.milesimos before reaching the services. Two handlers turn IllegalArgumentException into
 * 400 and IllegalStateException into 409, each with a JSON body holding erro and mensagem. Some
 * writes answer by calling the matching read endpoint again, so the screen gets the refreshed
 * state.
 */
package br.com.norberel.pdv.validade;

import br.com.norberel.pdv.acesso.QuemEstaUsando;
import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.estoque.EstoqueServico;
import br.com.norberel.pdv.lote.Lotes;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controle de validade. As telas leem o painel e gravam o que o lojista corrige
 * na mão: lote, perda, ausência e regras.
 */
@RestController
@RequestMapping("/api/validade")
public class ValidadeController {

    private final PainelDeValidade painel;
    private final RegrasDeValidade regras;
    private final Lotes lotes;
    private final BaixaPorVencimento baixa;
    private final EstoqueServico estoque;
    private final ConfiguracaoServico configuracoes;

    public ValidadeController(PainelDeValidade painel, RegrasDeValidade regras, Lotes lotes,
                              BaixaPorVencimento baixa, EstoqueServico estoque,
                              ConfiguracaoServico configuracoes) {
        this.painel = painel;
        this.regras = regras;
        this.lotes = lotes;
        this.baixa = baixa;
        this.estoque = estoque;
        this.configuracoes = configuracoes;
    }

    @GetMapping("/painel")
    public PainelDeValidade.Painel painel() {
        return painel.painel();
    }

    @GetMapping("/lotes")
    public List<PainelDeValidade.LoteClassificado> lotes(
            @RequestParam(required = false) String situacao,
            @RequestParam(required = false) Long categoriaId,
            @RequestParam(required = false) String busca) {
        return painel.lotes(situacao, categoriaId, busca);
    }

    @GetMapping("/pendentes")
    public List<PainelDeValidade.Pendente> pendentes() {
        return painel.pendentes();
    }

    /**
     * Ficha do produto na conferência: a regra que está valendo, a gravada, os
     * lotes cadastrados e a conta "no sistema" × "coberto" — a falta é o que
     * ainda não tem lote informado.
     */
    @GetMapping("/produto/{produtoId}")
    public Map<String, Object> doProduto(@PathVariable long produtoId) {
        long saldo = estoque.saldo(produtoId);
        long coberto = lotes.somaViva(produtoId);
        // Math.max stops a surplus showing as a negative gap: with saldo 5000 and coberto 7000 the
        // result is 0, not -2000. Map.of throws NullPointerException on a null value, so each of
        // the six values must be non-null.
        return Map.of(
                "regra", regras.doProduto(produtoId),
                "gravada", regras.gravadaDoProduto(produtoId),
                "lotes", lotes.doProduto(produtoId),
                "saldoMilesimo", saldo,
                "cobertoMilesimo", coberto,
                "faltaMilesimo", Math.max(saldo - coberto, 0));
    }

    @PostMapping("/lotes")
    public Map<String, Object> lancar(@RequestBody NovoLotePedido novo) {
        // The null check runs before Valores.milesimos, so an omitted quantity becomes a 400 with
        // this message through invalido.
        if (novo.quantidade() == null) {
            throw new IllegalArgumentException("Informe a quantidade do lote.");
        }
        // The lot is tagged with the origin "manual" and the current user from QuemEstaUsando. The
        // lot code and validade strings are passed on unchanged.
        long id = lotes.registrar(new Lotes.NovoLote(novo.produtoId, novo.lote,
                novo.validade, Valores.milesimos(novo.quantidade), null,
                "manual", QuemEstaUsando.id()));
        return Map.of("id", id);
    }

    @PutMapping("/lotes/{id}")
    public Map<String, Object> corrigir(@PathVariable long id,
                                        @RequestBody CorrecaoPedido c) {
        // The same quantity rule applies as when a lot is first entered.
        if (c.quantidade() == null) {
            throw new IllegalArgumentException("Informe a quantidade do lote.");
        }
        lotes.corrigir(id, c.lote(), c.validade(), Valores.milesimos(c.quantidade()));
        return Map.of("ok", true);
    }

    /**
     * Dá baixa no lote como perda. O corpo é opcional:
     * {@code { "quantidade": 1.5 }} informa quanto foi perdido; sem ele, a
     * quantidade segue nula para a baixa.
     */
    @PostMapping("/lotes/{id}/perda")
    public BaixaPorVencimento.Resultado perda(@PathVariable long id,
                                              @RequestBody(required = false) PerdaPedido pedido) {
        // The quantity is null both when there is no body and when the body has no quantidade
        // field. Otherwise 1.5 goes through Valores.milesimos before the write-off.
        Long quantidade = pedido == null || pedido.quantidade() == null
                ? null : Valores.milesimos(pedido.quantidade());
        return baixa.baixarComoPerda(id, quantidade, QuemEstaUsando.id());
    }

    /** Marca que o lote não está mais na loja. */
    @PostMapping("/lotes/{id}/ausente")
    public Map<String, Object> ausente(@PathVariable long id) {
        // Any IllegalArgumentException or IllegalStateException thrown by the service becomes 400
        // or 409 through the handlers below.
        baixa.marcarAusente(id);
        return Map.of("ok", true);
    }

    @GetMapping("/regras")
    public Map<String, Object> regras() {
        RegrasDeValidade.Regra padrao = regras.padraoDaLoja();
        return Map.of(
                "padrao", Map.of("diasAtencao", padrao.diasAtencao(),
                        "diasUrgente", padrao.diasUrgente()),
                "avisoNoCaixa", configuracoes.booleano("validade.aviso_no_caixa", false),
                "categorias", regras.dasCategorias());
    }

    @PutMapping("/regras/padrao")
    public Map<String, Object> gravarPadrao(@RequestBody PadraoPedido p) {
        // The default days are saved first. If this throws, the cash-register alert setting is
        // left untouched.
        regras.gravarPadrao(p.diasAtencao(), p.diasUrgente());
        // O campo do aviso no caixa é opcional — quem não manda, não mexe.
        if (p.avisoNoCaixa() != null) {
            configuracoes.grava("validade.aviso_no_caixa", String.valueOf(p.avisoNoCaixa()));
        }
        // The answer is re-read through regras(), so it shows what was actually persisted.
        return regras();
    }

    @PutMapping("/regras/categoria/{categoriaId}")
    public Map<String, Object> gravarCategoria(@PathVariable long categoriaId,
                                               @RequestBody RegrasDeValidade.RegraGravada regra) {
        regras.gravarDaCategoria(categoriaId, regra);
        return Map.of("ok", true);
    }

    @PutMapping("/regras/produto/{produtoId}")
    public Map<String, Object> gravarProduto(@PathVariable long produtoId,
                                             @RequestBody RegrasDeValidade.RegraGravada regra) {
        regras.gravarDoProduto(produtoId, regra);
        // The answer recomputes the whole product record, including the rule now in force.
        return doProduto(produtoId);
    }

    /**
     * Every IllegalArgumentException thrown in this controller's endpoints, including the quantity
     * checks above, becomes 400 with erro "validade_invalida".
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> invalido(IllegalArgumentException e) {
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "validade_invalida", "mensagem", e.getMessage()));
    }

    /**
     * IllegalStateException from the services becomes 409 with erro "validade_recusada".
     */
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> soNaLoja(IllegalStateException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(Map.of("erro", "validade_recusada", "mensagem", e.getMessage()));
    }

    /**
     * quantidade is boxed, so an omitted field arrives as null and is caught at the check in
     * lancar.
     */
    public record NovoLotePedido(long produtoId, String lote, String validade,
                                 BigDecimal quantidade) {
    }

    public record CorrecaoPedido(String lote, String validade, BigDecimal quantidade) {
    }

    public record PerdaPedido(BigDecimal quantidade) {
    }

    /**
     * avisoNoCaixa is a boxed Boolean, so an omitted field arrives as null, and gravarPadrao then
     * leaves that setting alone.
     */
    public record PadraoPedido(int diasAtencao, int diasUrgente, Boolean avisoNoCaixa) {
    }
}
