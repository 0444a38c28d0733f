/*
 * Serves the stock REST endpoints: reads of the movement log, loss reasons, losses per reason and
 * the ABC curve, plus writes for manual losses, adjustments and entries without an invoice. Writes
 * go through EstoqueServico.registrar, which turns the quantity into a direction, updates the
 * balance and returns the new balance in thousandths; reads come from EstoqueConsulta and are
 * mapped to EstoqueDto records. The manual entry also uses Lotes for expiry batches and
 * Precificacoes for the selling price, all inside one transaction. Any IllegalArgumentException
 * raised on the way is answered as HTTP 400.
 */
package br.com.norberel.pdv.estoque;

import br.com.norberel.pdv.comum.Valores;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registra anotação de perda, ajuste e entrada sem nota, mostra o livro de
 * movimentos, o resumo de perdas por motivo e a curva ABC.
 */
@RestController
@RequestMapping("/api/estoque")
public class EstoqueController {

    /**
     * servico does every write and consulta every read; lotes and precificacoes are used only by
     * the manual entry.
     */
    private final EstoqueServico servico;
    private final EstoqueConsulta consulta;
    private final br.com.norberel.pdv.lote.Lotes lotes;
    private final br.com.norberel.pdv.precificacao.Precificacoes precificacoes;

    public EstoqueController(EstoqueServico servico, EstoqueConsulta consulta,
            br.com.norberel.pdv.lote.Lotes lotes,
            br.com.norberel.pdv.precificacao.Precificacoes precificacoes) {
        this.servico = servico;
        this.consulta = consulta;
        this.lotes = lotes;
        this.precificacoes = precificacoes;
    }

    // ---------- leitura ----------

    @GetMapping("/movimentos")
    public List<EstoqueDto.Movimento> movimentos(
            @RequestParam(required = false) Long produtoId,
            @RequestParam(required = false) String tipo,
            @RequestParam(required = false) String desde,
            @RequestParam(required = false) String ate,
            @RequestParam(defaultValue = "200") int limite) {
        // The limit is forced into 1..1000 before the query, so limite=0 asks for 1 row and
        // limite=5000 for 1000.
        return consulta.movimentos(produtoId, tipo, desde, ate, Math.clamp(limite, 1, 1000))
                .stream().map(EstoqueDto.Movimento::de).toList();
    }

    @GetMapping("/motivos-perda")
    public List<Map<String, Object>> motivosDePerda() {
        return consulta.motivosDePerda();
    }

    /**
     * Perda e ajuste entram aqui à mão.
     */
    @PostMapping("/perdas")
    public Map<String, Object> registrarPerda(@RequestBody PerdaPedido pedido) {
        // PERDA always counts as an exit, so the sign of the quantity is dropped. Cost 0 makes the
        // service fall back to the product's current cost. A null motivoPerdaId makes the service
        // throw, which ends as a 400. The lots are also lowered by the lost quantity.
        long saldo = servico.registrar(new EstoqueServico.Movimento(
                pedido.produtoId(), EstoqueServico.Tipo.PERDA,
                Valores.milesimos(pedido.quantidade()), 0L,
                "manual", null, null, pedido.motivoPerdaId(), pedido.observacao(),
                pedido.usuarioId()));
        return Map.of("produtoId", pedido.produtoId(), "saldo", Valores.unidades(saldo));
    }

    @PostMapping("/ajustes")
    public Map<String, Object> registrarAjuste(@RequestBody AjustePedido pedido) {
        // AJUSTE takes its direction from the sign. Quantity -3 means 3000 thousandths leave the
        // stock, and on that exit the lots are lowered too; +3 adds 3000.
        long saldo = servico.registrar(new EstoqueServico.Movimento(
                pedido.produtoId(), EstoqueServico.Tipo.AJUSTE,
                Valores.milesimos(pedido.quantidade()), 0L,
                "manual", null, null, null, pedido.observacao(), pedido.usuarioId()));
        return Map.of("produtoId", pedido.produtoId(), "saldo", Valores.unidades(saldo));
    }

    /**
     * quantidade arrives in units and is converted to thousandths before recording.
     */
    public record PerdaPedido(long produtoId, java.math.BigDecimal quantidade,
                              Long motivoPerdaId, String observacao, Long usuarioId) {}
    public record AjustePedido(long produtoId, java.math.BigDecimal quantidade,
                               String observacao, Long usuarioId) {}

    @GetMapping("/perdas/por-motivo")
    public List<EstoqueDto.ResumoPerda> perdasPorMotivo(
            @RequestParam(required = false) String desde,
            @RequestParam(required = false) String ate) {
        return consulta.perdasPorMotivo(desde, ate).stream()
                .map(EstoqueDto.ResumoPerda::de).toList();
    }

    @GetMapping("/curva-abc")
    public List<EstoqueDto.ProdutoNaCurva> curvaAbc(
            @RequestParam(required = false) String desde,
            @RequestParam(required = false) String ate,
            @RequestParam(required = false) String curva,
            @RequestParam(defaultValue = "200") int limite) {
        // The whole curve is computed first; filtering and the limit run in memory afterwards.
        List<EstoqueConsulta.ProdutoNaCurva> todos = consulta.curvaAbc(desde, ate);
        // Blank or absent curva keeps every class and otherwise compares case-insensitively. The
        // limit (clamped to 1..3000) is applied after the filter, so it counts only matching
        // products.
        return todos.stream()
                .filter(p -> curva == null || curva.isBlank() || p.curva().equalsIgnoreCase(curva))
                .limit(Math.clamp(limite, 1, 3000))
                .map(EstoqueDto.ProdutoNaCurva::de).toList();
    }

    // ---------- entrada sem nota ----------

    /**
     * Mercadoria que chegou sem nota. Grava um movimento "entrada_manual"; o
     * custo só entra se foi informado, senão o movimento entra sem custo.
     * Com validade, registra também o lote; com preço de venda, reajusta o
     * preço do produto.
     */
    @PostMapping("/entradas-manuais")
    @org.springframework.transaction.annotation.Transactional
    public Map<String, Object> entradaSemNota(@RequestBody EntradaManualPedido pedido) {
        // Every check runs before the first write, so a rejected request leaves nothing recorded.
        if (pedido.quantidade() == null || pedido.quantidade().signum() <= 0) {
            throw new IllegalArgumentException("Diga quanto chegou.");
        }
        // Preço de venda opcional, informado junto com a entrada.
        Long precoCent = pedido.precoVenda() == null ? null
                : Valores.centavos(pedido.precoVenda());
        // A price that rounds to zero or below in cents is refused, for example 0.001.
        if (precoCent != null && precoCent <= 0) {
            throw new IllegalArgumentException("O preço de venda tem de ser maior que zero.");
        }
        boolean temValidade = pedido.validade() != null && !pedido.validade().isBlank();
        if (temValidade) {
            // Validade exige a loja preparada pros lotes; a falta vira pedido inválido.
            try {
                // The store's missing lot setup is turned into IllegalArgumentException so that
                // invalido answers 400 instead of letting the error pass unhandled.
                lotes.exigeLoja();
            } catch (IllegalStateException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            br.com.norberel.pdv.lote.Lotes.confereValidade(pedido.validade());
        }
        // With no cost sent, 0 is passed; the service then records the product's current cost on
        // the movement.
        long custoCent = pedido.custoUnitario() == null
                ? 0L : Valores.centavos(pedido.custoUnitario());
        // Movimento e lote entram juntos, na mesma transação.
        long saldo = servico.registrar(new EstoqueServico.Movimento(
                pedido.produtoId(), EstoqueServico.Tipo.ENTRADA_MANUAL,
                Valores.milesimos(pedido.quantidade()), custoCent,
                "manual", null, null, null,
                pedido.deQuem() == null || pedido.deQuem().isBlank()
                        ? "entrada sem nota" : "entrada sem nota · " + pedido.deQuem().trim(),
                pedido.usuarioId()));
        // registrar does not touch lots for an entry, so the batch with its expiry date is created
        // here. Being in the same transaction, a failure here also undoes the movement.
        if (temValidade) {
            lotes.registrar(new br.com.norberel.pdv.lote.Lotes.NovoLote(
                    pedido.produtoId(), pedido.lote(), pedido.validade(),
                    Valores.milesimos(pedido.quantidade()), null, "entrada",
                    pedido.usuarioId()));
        }
        // O custo informado vira o custo do produto e entra no histórico de custo.
        if (custoCent > 0) {
            // Only a positive cost replaces the product cost and adds a history row; a missing
            // cost leaves both unchanged.
            servico.atualizaCustoDaCompra(pedido.produtoId(), custoCent);
        }
        // A mutable map is needed because the price keys are added conditionally inside the
        // lambda; insertion order keeps produtoId and saldo first.
        var resposta = new java.util.LinkedHashMap<String, Object>();
        resposta.put("produtoId", pedido.produtoId());
        resposta.put("saldo", Valores.unidades(saldo));
        if (precoCent != null) {
            // When the Optional is empty, no price keys are added; otherwise r[0] is the price
            // before and r[1] the price after.
            precificacoes.reajustarUm(pedido.produtoId(), precoCent,
                    "preço da entrada sem nota", pedido.usuarioId())
                    .ifPresent(r -> {
                        resposta.put("precoAntes", Valores.reais(r[0]));
                        resposta.put("precoDepois", Valores.reais(r[1]));
                    });
        }
        return resposta;
    }

    /**
     * Quanto chegou, com custo unitário, origem, validade, lote e preço de
     * venda opcionais.
     */
    public record EntradaManualPedido(long produtoId, java.math.BigDecimal quantidade,
                                      java.math.BigDecimal custoUnitario, String deQuem,
                                      Long usuarioId, String validade, String lote,
                                      java.math.BigDecimal precoVenda) {}

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> invalido(IllegalArgumentException e) {
        // Covers only this controller's handlers and returns the exception message under a fixed
        // error code.
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "estoque_invalido", "mensagem", e.getMessage()));
    }
}
