/*
 * Exposes the shortcut table under /api/atalhos and hands every request straight to AtalhoServico.
 * Each change returns the full updated list. Invalid-shortcut errors from the service are answered
 * here, so they never reach the general handlers.
 */
package br.com.norberel.pdv.config;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Consulta e troca das teclas de atalho. */
@RestController
@RequestMapping("/api/atalhos")
public class AtalhoController {

    private final AtalhoServico servico;

    public AtalhoController(AtalhoServico servico) {
        this.servico = servico;
    }

    @GetMapping
    public List<AtalhoServico.Atalho> listar() {
        // The service may first sync the stored actions with its default list before returning
        // them.
        return servico.todos();
    }

    /**
     * Ação para tecla, numa consulta só.
     */
    @GetMapping("/mapa")
    public Map<String, String> mapa() {
        return servico.mapa();
    }

    public record TeclaPedido(String tecla) {}

    @PutMapping("/{acao}")
    public List<AtalhoServico.Atalho> redefinir(@PathVariable String acao, @RequestBody TeclaPedido pedido) {
        // The action comes from the path and only the key from the body. A null or blank key
        // clears the shortcut. Reserved keys, unknown actions and keys already taken in a
        // conflicting context are rejected.
        return servico.redefinir(acao, pedido.tecla());
    }

    @PostMapping("/restaurar-padrao")
    public List<AtalhoServico.Atalho> restaurarPadrao() {
        // Deletes every stored row and reinserts the defaults, discarding all keys the user chose.
        return servico.restaurarPadrao();
    }

    /** Atalho inválido vira resposta 400 com a mensagem. */
    @ExceptionHandler(AtalhoServico.AtalhoInvalido.class)
    public ResponseEntity<Map<String, Object>> invalido(AtalhoServico.AtalhoInvalido e) {
        // Applies only to this controller's endpoints.
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "atalho_invalido", "mensagem", e.getMessage()));
    }
}
