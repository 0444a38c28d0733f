package br.com.norberel.pdv.comum;

import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * "Está de pé?" — responde com uma consulta mínima ao banco ({@code SELECT 1}).
 *
 * <p>Erro no banco vira 503, nunca exceção.
 */
@RestController
public class SaudeController {

    private final JdbcClient jdbc;

    public SaudeController(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    @GetMapping("/api/saude")
    public ResponseEntity<Resposta> saude() {
        try {
            jdbc.sql("SELECT 1").query(Integer.class).single();
            return ResponseEntity.ok(new Resposta(true));
        } catch (RuntimeException banco) {
            return ResponseEntity.status(503).body(new Resposta(false));
        }
    }

    public record Resposta(boolean ok) {}
}
