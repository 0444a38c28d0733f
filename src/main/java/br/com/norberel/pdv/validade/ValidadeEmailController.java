/*
 * Serves the HTTP endpoints under /api/validade/email that read and save the settings for the
 * expiry report email and ask for a test send. A read combines the saved settings, a suggested
 * recipient and the send status. A save writes the settings, triggers an immediate send and
 * answers with a fresh read. Errors become 400 or 409 bodies.
 */
package br.com.norberel.pdv.validade;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/validade/email")
public class ValidadeEmailController {

    private final ConfiguracaoDoEmailDeValidade email;
    private final EnvioDoRetratoDeValidade envio;

    public ValidadeEmailController(ConfiguracaoDoEmailDeValidade email,
                                   EnvioDoRetratoDeValidade envio) {
        this.email = email;
        this.envio = envio;
    }

    @GetMapping
    public Map<String, Object> ler() {
        return Map.of("config", email.ler(),
                "sugestao", email.sugestaoDeDestinatario(),
                "situacao", envio.situacao());
    }

    @PutMapping
    public Map<String, Object> gravar(@RequestBody ConfiguracaoDoEmailDeValidade.Config nova) {
        // Saving comes before the send so that enviarAgora works with the new settings. If gravar
        // throws IllegalArgumentException, nothing is sent and the client gets 400.
        email.gravar(nova);
        envio.enviarAgora();
        return ler();
    }

    @PostMapping("/teste")
    public Map<String, Object> teste() {
        // Only the message returned by pedirTeste goes back to the client.
        return Map.of("mensagem", envio.pedirTeste());
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> invalido(IllegalArgumentException e) {
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "email_invalido", "mensagem", e.getMessage()));
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> soNaLoja(IllegalStateException e) {
        // This uses the same erro code, "validade_recusada", as ValidadeController's 409 handler.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(Map.of("erro", "validade_recusada", "mensagem", e.getMessage()));
    }
}
