package br.com.norberel.pdv.lote;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A API dos lotes com validade: consulta, lancamento e baixa.
 */
@RestController
@RequestMapping("/api/lotes")
public class LoteController {

    private final Lotes lotes;

    public LoteController(Lotes lotes) {
        this.lotes = lotes;
    }

    /**
     * Tudo que vence nos proximos {@code dias} (ou ja venceu), do que vence
     * primeiro.
     */
    @GetMapping("/vencendo")
    public java.util.List<Lotes.Lote> vencendo(@RequestParam(defaultValue = "15") int dias) {
        // dias is clamped to 0..365 further down, so a negative value behaves as 0.
        return lotes.vencendoEm(dias);
    }

    /** Lotes abertos de um produto, do que vence primeiro. */
    @GetMapping("/produto/{produtoId}")
    public java.util.List<Lotes.Lote> doProduto(@PathVariable long produtoId) {
        return lotes.doProduto(produtoId);
    }

    /** Corpo do lancamento. Quantidade vem decimal; a conversao para milesimo
     *  mora aqui. */
    public record NovoLote(long produtoId, String lote, String validade,
                           java.math.BigDecimal quantidade, Long entradaId) {}

    /** Baixa o lote inteiro; o motivo vem, opcional, no corpo. */
    @PostMapping("/{id}/encerrar")
    public Map<String, Object> encerrar(@PathVariable long id, @RequestBody(required = false) Map<String, String> corpo) {
        // A missing body or missing "motivo" passes null, which encerrar turns into "ausente".
        lotes.encerrar(id, corpo == null ? null : corpo.get("motivo"));
        return Map.of("ok", true);
    }

    /** Lanca um lote novo e devolve o id dele. */
    @PostMapping
    public Map<String, Object> registrar(@RequestBody NovoLote novo) {
        // The decimal quantity is turned into thousandths here. The short overload sets origin to
        // "entrada" when entradaId is present, otherwise "manual".
        long id = lotes.registrar(novo.produtoId(), novo.lote(), novo.validade(),
                br.com.norberel.pdv.comum.Valores.milesimos(novo.quantidade()), novo.entradaId());
        return Map.of("id", id);
    }

    /**
     * Every IllegalArgumentException from these handlers becomes a 400 labelled
     * "validade_invalida", including errors about quantity, origin, reason or a missing lot, not
     * only bad dates.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> invalido(IllegalArgumentException e) {
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "validade_invalida", "mensagem", e.getMessage()));
    }

    /**
     * IllegalStateException, such as the one Lotes.exigeLoja throws on the cloud side, becomes a
     * 409.
     */
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> soNaLoja(IllegalStateException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(Map.of("erro", "validade_recusada", "mensagem", e.getMessage()));
    }
}
