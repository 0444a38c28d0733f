package br.com.norberel.pdv.estoque;

import br.com.norberel.pdv.acesso.QuemEstaUsando;
import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;
import java.util.List;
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
 * Contagem do estoque: panorama de confiança dos saldos, fila do dia,
 * contagem por produto e a implantação do estoque (início, contagens e
 * finalização), além das ações em massa de zerar.
 */
@RestController
@RequestMapping("/api/contagem")
public class ContagemController {

    private final ConfiancaDoSaldo confianca;
    private final EstoqueServico estoque;
    private final ImplantacaoDeEstoque implantacao;

    public ContagemController(ConfiancaDoSaldo confianca, EstoqueServico estoque,
            ImplantacaoDeEstoque implantacao) {
        this.confianca = confianca;
        this.estoque = estoque;
        this.implantacao = implantacao;
    }

    /**
     * @param quantidade quanto há na prateleira
     * @param contadoEm  data a que a contagem física se refere
     * @param usuarioId  usado só quando não há sessão
     */
    public record ContagemPedido(BigDecimal quantidade, Long usuarioId, String contadoEm) {
    }

    /**
     * @param zerarHerdado pede que o início zere o saldo herdado; padrão desligado
     */
    public record InicioPedido(Boolean zerarHerdado) {
    }

    /**
     * @param zerarNegativosNaoContados pede que a finalização zere os negativos
     *                                  não contados; padrão desligado
     */
    public record FinalizacaoPedido(Boolean zerarNegativosNaoContados) {
    }

    /** Quem está atrás da tela: a sessão ganha do corpo. */
    private static Long quem(ContagemPedido pedido) {
        Long daSessao = QuemEstaUsando.id();
        return daSessao != null ? daSessao : (pedido == null ? null : pedido.usuarioId());
    }

    @GetMapping("/panorama")
    public ConfiancaDoSaldo.Panorama panorama() {
        return confianca.panorama();
    }

    @GetMapping("/fila")
    public List<ConfiancaDoSaldo.ProdutoParaContar> fila(@RequestParam(defaultValue = "15") int limite) {
        return confianca.filaDoDia(Math.clamp(limite, 1, 200));
    }

    /** Reavalia a confiança dos saldos e devolve o panorama atualizado. */
    @PostMapping("/reavaliar")
    public ConfiancaDoSaldo.Panorama reavaliar() {
        confianca.reavaliar();
        return confianca.panorama();
    }

    /** Registra contagem zero para o produto (prateleira vazia). */
    @PostMapping("/{produtoId}/vazio")
    public Map<String, Object> vazio(@PathVariable long produtoId,
            @RequestBody(required = false) ContagemPedido pedido) {
        implantacao.contar(produtoId, 0L, pedido == null ? null : pedido.contadoEm(), quem(pedido));
        return Map.of("produtoId", produtoId, "confianca", "contado", "saldo", 0);
    }

    // --- a contagem da implantação como marco --------------------------------

    /** Situação atual da implantação. */
    @GetMapping("/implantacao")
    public ImplantacaoDeEstoque.Situacao implantacao() {
        return implantacao.situacao();
    }

    /** Contagens feitas na implantação. */
    @GetMapping("/implantacao/contagens")
    public List<ImplantacaoDeEstoque.ContagemFeita> contagensDaImplantacao() {
        return implantacao.contagens();
    }

    /** Produtos ainda pendentes na implantação. */
    @GetMapping("/implantacao/pendentes")
    public List<ImplantacaoDeEstoque.Pendente> pendentesDaImplantacao(
            @RequestParam(defaultValue = "50") int limite) {
        return implantacao.pendentes(Math.clamp(limite, 1, 500));
    }

    /** Dá início à implantação; com {@code zerarHerdado=true}, zera também o herdado. */
    @PostMapping("/implantacao/iniciar")
    public ImplantacaoDeEstoque.Situacao iniciarImplantacao(
            @RequestBody(required = false) InicioPedido pedido) {
        return implantacao.iniciar(pedido != null && Boolean.TRUE.equals(pedido.zerarHerdado()),
                QuemEstaUsando.id());
    }

    /** Finaliza a implantação. */
    @PostMapping("/implantacao/finalizar")
    public ImplantacaoDeEstoque.Resultado finalizarImplantacao(
            @RequestBody(required = false) FinalizacaoPedido pedido) {
        return implantacao.finalizar(pedido != null && Boolean.TRUE.equals(pedido.zerarNegativosNaoContados()),
                QuemEstaUsando.id());
    }

    /** Zera o passivo negativo de uma vez; só numa instalação de loja. */
    @PostMapping("/zerar-negativos")
    public Map<String, Object> zerarNegativos(@RequestBody(required = false) ContagemPedido pedido) {
        implantacao.exigeLoja();
        int zerados = confianca.zerarPassivoNegativo(quem(pedido));
        return Map.of("zerados", zerados, "panorama", confianca.panorama());
    }

    /** Zera todo o estoque; só numa instalação de loja. */
    @PostMapping("/zerar-tudo")
    public Map<String, Object> zerarTudo(@RequestBody(required = false) ContagemPedido pedido) {
        implantacao.exigeLoja();
        int zerados = confianca.zerarTodoOEstoque(quem(pedido));
        return Map.of("zerados", zerados, "panorama", confianca.panorama());
    }

    /**
     * Conta o estoque de um produto — grava o que há na prateleira e marca o
     * saldo como <em>contado</em>.
     */
    @PostMapping("/{produtoId}")
    public Map<String, Object> contar(@PathVariable long produtoId,
            @RequestBody ContagemPedido pedido) {
        if (pedido == null || pedido.quantidade() == null) {
            throw new IllegalArgumentException("Informe quanto há na prateleira.");
        }
        long saldo = implantacao.contar(produtoId, Valores.milesimos(pedido.quantidade()),
                pedido.contadoEm(), quem(pedido));
        return Map.of("produtoId", produtoId, "confianca", "contado",
                "saldo", Valores.unidades(saldo));
    }

    // --- erro honesto, não 500 genérico --------------------------------------

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> invalido(IllegalArgumentException e) {
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "contagem_invalida", "mensagem", e.getMessage()));
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> foraDeHora(IllegalStateException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(Map.of("erro", "contagem_recusada", "mensagem", e.getMessage()));
    }
}
