package br.com.norberel.pdv.comum;

import br.com.norberel.pdv.acesso.AcessoNegado;
import br.com.norberel.pdv.acesso.Liberacoes;
import br.com.norberel.pdv.caixa.CaixaServico;
import br.com.norberel.pdv.fiscal.danfe.DanfeServico;
import br.com.norberel.pdv.fiscal.nfce.MontadorNfe55;
import br.com.norberel.pdv.venda.VendaServico;

import java.util.Map;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Traduz exceções de regra em respostas de erro com mensagem na API de operação.
 */
@RestControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class ErrosDaApi {

    /** Ação que precisa de liberação: 403 com o nome da ação. */
    @ExceptionHandler(Liberacoes.PrecisaLiberacao.class)
    public ResponseEntity<Map<String, Object>> precisaLiberacao(Liberacoes.PrecisaLiberacao e) {
        return ResponseEntity.status(403)
                .body(Map.of("erro", "precisa_liberacao", "acao", e.acao(), "mensagem", e.getMessage()));
    }

    /** Acesso negado: 403 quando só o dono pode, 400 nos demais casos. */
    @ExceptionHandler(AcessoNegado.class)
    public ResponseEntity<Map<String, Object>> negado(AcessoNegado e) {
        // Only the code "so_dono" answers 403. Every other AcessoNegado code answers 400, and the
        // code itself goes out as "erro".
        return ResponseEntity.status("so_dono".equals(e.codigo()) ? 403 : 400)
                .body(Map.of("erro", e.codigo(), "mensagem", e.getMessage()));
    }

    // O resto são recusas com mensagem em português — pedido que não passou na regra de negócio, não erro de programação.
    @ExceptionHandler({
            // These become 422, which keeps a refused business rule apart from the 400 that a
            // malformed request gets below.
            MontadorNfe55.NfeImpossivel.class,
            DanfeServico.NotaInexistente.class,
            VendaServico.VendaInvalida.class,
            CaixaServico.CaixaInvalido.class,
    })
    public ResponseEntity<Map<String, Object>> regra(RuntimeException e) {
        // Map.of refuses null values, so without the fallback text an exception with no message
        // would fail inside this handler.
        return ResponseEntity.unprocessableEntity()
                .body(Map.of("erro", "recusado", "mensagem", e.getMessage() == null ? "Não foi possível." : e.getMessage()));
    }

    /**
     * Pedido mal montado.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> recusa(IllegalArgumentException e) {
        // This also needs the fallback text, for the same Map.of reason.
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "recusado", "mensagem", e.getMessage() == null ? "Pedido inválido." : e.getMessage()));
    }
}
