/*
 * REST endpoints for a product's saved weights, each delegating to PesosSalvos and answering with
 * the product's current list. Requests and responses carry decimal quantities, which are converted
 * to and from the thousandths the service stores. Every PesoInvalido, whether thrown here or by
 * the service, is turned into a 400 response by the handler at the end.
 */
package br.com.norberel.pdv.produto;

import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Os pesos salvos do produto: {@code GET} lista, {@code POST} guarda um peso, {@code DELETE}
 * remove. Todas devolvem a lista atualizada.
 */
@RestController
@RequestMapping("/api/produtos/{produtoId}/pesos")
public class PesosSalvosController {

    /** Peso em unidades decimais, convertido dos milésimos. */
    public record PesoDto(long id, BigDecimal quantidade) {
        /**
         * Keeps the service's order, so the lightest weight comes first.
         */
        static List<PesoDto> de(List<PesosSalvos.Peso> pesos) {
            return pesos.stream()
                    .map(p -> new PesoDto(p.id(), Valores.unidades(p.quantidadeMilesimo())))
                    .toList();
        }
    }

    public record NovoPeso(BigDecimal quantidade) {}

    private final PesosSalvos pesos;

    public PesosSalvosController(PesosSalvos pesos) {
        this.pesos = pesos;
    }

    @GetMapping
    public List<PesoDto> listar(@PathVariable long produtoId) {
        return PesoDto.de(pesos.listar(produtoId));
    }

    @PostMapping
    public List<PesoDto> salvar(@PathVariable long produtoId, @RequestBody NovoPeso pedido) {
        // A missing body or quantity goes through the same handler as range errors, so the client
        // gets 400 rather than a server error.
        if (pedido == null || pedido.quantidade() == null)
            throw new PesosSalvos.PesoInvalido("Diga o peso a salvar.");
        return PesoDto.de(pesos.salvar(produtoId, Valores.milesimos(pedido.quantidade())));
    }

    @DeleteMapping("/{pesoId}")
    public List<PesoDto> remover(@PathVariable long produtoId, @PathVariable long pesoId) {
        // An unknown pesoId, or one belonging to another product, deletes nothing and still
        // returns the list.
        return PesoDto.de(pesos.remover(produtoId, pesoId));
    }

    /**
     * Only covers this controller's endpoints, for example {"erro":"peso_invalido","mensagem":"O
     * peso tem de ser maior que zero."}.
     */
    @ExceptionHandler(PesosSalvos.PesoInvalido.class)
    public ResponseEntity<Map<String, String>> invalido(PesosSalvos.PesoInvalido e) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(Map.of("erro", "peso_invalido", "mensagem", e.getMessage()));
    }
}
