/*
 * Exposes REST endpoints under /api/consignacoes that turn JSON bodies into calls on the injected
 * Consignacoes service. Request records carry BigDecimal quantities and costs. Before calling
 * registrar or acertar, the controller passes each quantity through Valores.milesimos and each
 * cost through Valores.centavos and builds the service's own item records. Reads either list
 * consignments by a filter string or bundle one consignment with its items, answering 404 when the
 * id is unknown.
 */
package br.com.norberel.pdv.consignado;

import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/consignacoes")
public class ConsignadoController {

    private final Consignacoes consignacoes;

    public ConsignadoController(Consignacoes consignacoes) {
        this.consignacoes = consignacoes;
    }

    /**
     * JSON shapes of the requests; money and quantities arrive as BigDecimal and are converted
     * only here in the controller.
     */
    public record ItemDaEntrega(long produtoId, BigDecimal quantidade, BigDecimal custoUnitario) {}
    public record NovaEntrega(long fornecedorId, String documento, String observacao,
            Long usuarioId, List<ItemDaEntrega> itens) {}
    public record ItemDoAcerto(long produtoId, BigDecimal quantidade) {}
    /**
     * vencimento is forwarded to acertar as the raw string it arrived as.
     */
    public record PedidoDeAcerto(String vencimento, Long usuarioId, List<ItemDoAcerto> devolvidos) {}

    @GetMapping
    public List<Consignacoes.Consignacao> listar(@RequestParam(defaultValue = "abertas") String filtro) {
        // Only the exact string "todas" lists everything, capped at 200 rows; the default, a typo
        // or any other value falls back to abertas().
        return "todas".equals(filtro) ? consignacoes.todas(200) : consignacoes.abertas();
    }

    @GetMapping("/{id}")
    public ResponseEntity<Map<String, Object>> detalhe(@PathVariable long id) {
        // Items are fetched only when porId finds the consignment; an unknown id gives an empty
        // 404.
        return consignacoes.porId(id)
                .map(c -> ResponseEntity.ok(Map.<String, Object>of(
                        "consignacao", c, "itens", consignacoes.itens(id))))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @PostMapping
    public Map<String, Object> registrar(@RequestBody NovaEntrega nova) {
        // registrar takes its arguments in a different order from the record: documento, then the
        // converted items, then observacao and usuarioId.
        var id = consignacoes.registrar(nova.fornecedorId(), nova.documento(),
                nova.itens().stream().map(i -> new Consignacoes.ItemEntregue(
                        i.produtoId(), Valores.milesimos(i.quantidade()),
                        Valores.centavos(i.custoUnitario()))).toList(),
                nova.observacao(), nova.usuarioId());
        return Map.of("id", id);
    }

    @PostMapping("/{id}/acertar")
    public Consignacoes.Acerto acertar(@PathVariable long id, @RequestBody PedidoDeAcerto pedido) {
        // A body without "devolvidos" is treated as nothing returned, so acertar still runs with
        // an empty list.
        return consignacoes.acertar(id, pedido.devolvidos() == null ? List.of()
                : pedido.devolvidos().stream().map(d -> new Consignacoes.ItemDevolvido(
                        d.produtoId(), Valores.milesimos(d.quantidade()))).toList(),
                pedido.vencimento(), pedido.usuarioId());
    }

    @PostMapping("/{id}/devolver-tudo")
    public Consignacoes.Acerto devolverTudo(@PathVariable long id,
            @RequestParam(required = false) Long usuarioId) {
        // This route calls cancelar; usuarioId is an optional query parameter and reaches the
        // service as null when absent.
        return consignacoes.cancelar(id, usuarioId);
    }
}
