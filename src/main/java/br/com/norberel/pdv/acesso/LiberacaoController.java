package br.com.norberel.pdv.acesso;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Liberação "na hora" pro que o operador comum não pode fazer sozinho.
 *
 * <ul>
 *   <li>{@code GET /api/liberacoes/exige?acao=}.. — diz se a ação precisa de
 *       liberação e até quanto de desconto o operador comum pode dar;</li>
 *   <li>{@code POST /api/liberacoes} — confere o login e a senha do
 *       supervisor, registra a liberação e devolve quem liberou.</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/liberacoes")
public class LiberacaoController {

    private final Liberacoes liberacoes;
    private final ConfiguracaoServico configuracoes;

    /**
     * {@code login}/{@code senha} são do supervisor; {@code operadorId} é
     * quem pediu a liberação. {@code detalhe}/{@code vendaId}/{@code sessaoId}
     * identificam o que foi liberado.
     */
    public record Pedido(String acao, String login, String senha, Long operadorId,
                         String detalhe, Long vendaId, Long sessaoId) {}

    public LiberacaoController(Liberacoes liberacoes, ConfiguracaoServico configuracoes) {
        this.liberacoes = liberacoes;
        this.configuracoes = configuracoes;
    }

    /**
     * Resposta: {@code exigeLiberacao} e {@code descontoLivrePct} (até quanto
     * o operador comum pode dar sem chamar o supervisor). Ação desconhecida
     * não exige liberação.
     */
    @GetMapping("/exige")
    public Map<String, Object> exige(@RequestParam String acao,
                                     @RequestParam(defaultValue = "0") long totalCent,
                                     @RequestParam(defaultValue = "0") long descontoCent) {
        boolean precisa = switch (acao) {
            case "desconto" -> liberacoes.exigeLiberacaoParaDesconto(totalCent, descontoCent);
            case "cancelar_item" -> liberacoes.exigeLiberacao("caixa.exige_liberacao_cancelar_item");
            case "sangria" -> liberacoes.exigeLiberacao("caixa.exige_liberacao_sangria");
            default -> false;
        };
        return Map.of("acao", acao,
                "exigeLiberacao", precisa,
                "descontoLivrePct", configuracoes.inteiro("caixa.desconto_livre_pct", 5L));
    }

    @PostMapping
    public ResponseEntity<?> autorizar(@RequestBody Pedido pedido) {
        Liberacoes.Resultado r = liberacoes.autorizar(pedido.acao(), pedido.login(),
                pedido.senha(), pedido.operadorId(), pedido.detalhe(),
                pedido.vendaId(), pedido.sessaoId());
        if (!r.liberado()) {
            return ResponseEntity.status(403)
                    .body(Map.of("liberado", false, "mensagem", r.motivo()));
        }
        return ResponseEntity.ok(Map.of("liberado", true,
                "supervisor", r.supervisorNome(), "supervisorId", r.supervisorId()));
    }
}
