/*
 * Exposes the printer operations over HTTP under /api/impressoras. GET lists the system queues as
 * Impressoras.Fila records, and POST /teste prints the test slip and answers with the queue used,
 * the column count and a message. Both delegate to Impressoras; this class only shapes the
 * responses.
 */
package br.com.norberel.pdv.impressora;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lista as filas de impressão do computador e imprime o cupom de teste.
 */
@RestController
@RequestMapping("/api/impressoras")
public class ImpressoraController {

  private final Impressoras impressoras;

  public record PedidoDeTeste(String nome) {}

  public ImpressoraController(Impressoras impressoras) {
    this.impressoras = impressoras;
  }

  @GetMapping
  public List<Impressoras.Fila> listar() { return impressoras.listar(); }

  @PostMapping("/teste")
  public ResponseEntity<Object> testar(
      @RequestBody(required = false) PedidoDeTeste pedido) {
    // A missing body or name leaves the choice to Impressoras, which then tries the configured
    // queue and then the system default. Only ImpressoraIndisponivel becomes a 503 carrying its
    // message; any other exception is not caught here.
    try {
      String fila = impressoras.imprimirTeste(pedido == null ? null : pedido.nome());

      return ResponseEntity.ok(Map.of(
          "impressora", fila,
          "colunas", impressoras.colunas(),
          "mensagem", "Cupom de teste enviado para \"" + fila + "\"."));
    } catch (Impressoras.ImpressoraIndisponivel e) {
      // 503: a impressora está fora de operação; a mensagem já diz a saída.
      return ResponseEntity.status(503).body(Map.of("mensagem", e.getMessage()));
    }
  }
}
