/*
 * Exposes the sale workflow as REST endpoints under /api/vendas. Each handler unwraps its request
 * record, converts decimal amounts into cents or thousandths through Valores, calls VendaServico
 * and maps the returned Venda to VendaDto. Open, cancel, hold and resume accept a missing body and
 * pass nulls to the service. Cancelling reads the fiado already paid before calling the service,
 * so it can attach a refund notice to the response. Three exception handlers turn unknown-product,
 * invalid-sale and uncancellable-invoice errors into 404, 400 and 409 JSON bodies.
 */
package br.com.norberel.pdv.venda;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.financeiro.ContasDaVenda;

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

@RestController
@RequestMapping("/api/vendas")
public class VendaController {

    /**
     * Both fields may be null, and abrir also accepts no body at all.
     */
    public record AberturaPedido(Long sessaoId, Long usuarioId) {
    }

    /** Quantidade em decimal, como o balcão fala: "3", "1,250". */
    public record ItemPedido(String codigo, Long produtoId, BigDecimal quantidade) {
    }

    public record QuantidadePedido(BigDecimal quantidade) {
    }

    public record DescontoPedido(BigDecimal valor) {
    }

    /**
     * Amounts arrive in reais. recebido stays null when absent, so "not informed" is kept apart
     * from zero, and the card fields are passed on unchanged.
     */
    public record PagamentoEntrada(long formaPagamentoId, BigDecimal valor, BigDecimal recebido,
                                    String bandeira, String autorizacao, String nsu) {

        /** Converte os valores em reais para centavos. */
        VendaServico.PagamentoPedido paraServico() {
            return new VendaServico.PagamentoPedido(formaPagamentoId, Valores.centavos(valor),
                recebido == null ? null : Valores.centavos(recebido), bandeira, autorizacao, nsu);
        }
    }

    public record FechamentoPedido(List<PagamentoEntrada> pagamentos) {
    }

    public record CancelamentoPedido(String motivo) {
    }

    public record EsperaPedido(String rotulo) {
    }

    public record RetomadaPedido(Long sessaoId) {
    }

    private final VendaServico servico;
    /* Consulta o que já foi pago do fiado antes do cancelamento. */
    private final ContasDaVenda contasDaVenda;

    public VendaController(VendaServico servico, ContasDaVenda contasDaVenda) {
        this.servico = servico;
        this.contasDaVenda = contasDaVenda;
    }

    @PostMapping
    public ResponseEntity<VendaDto> abrir(@RequestBody(required = false) AberturaPedido pedido) {
        // A missing body and a body with null fields end up the same for the service.
        Long sessao = pedido == null ? null : pedido.sessaoId();
        Long usuario = pedido == null ? null : pedido.usuarioId();
        // Answers 201 Created with the new sale rather than 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(VendaDto.de(servico.abrir(sessao, usuario)));
    }

    @GetMapping("/{id}")
    public VendaDto carregar(@PathVariable long id) {
        return VendaDto.de(servico.carregar(id));
    }

    @PostMapping("/{id}/itens")
    public VendaDto lancarItem(@PathVariable long id, @RequestBody ItemPedido pedido) {
        // A null quantity means none was typed.
        Long quantidade = pedido.quantidade() == null ? null : Valores.milesimos(pedido.quantidade());
        // A product id wins over the code, so if both are sent the code is ignored; with a product
        // id and no quantity the default is 1_000 thousandths, one whole unit, while a code keeps
        // the null and leaves the choice to the service.
        if (pedido.produtoId() != null) {
            return VendaDto.de(servico.lancarProduto(id, pedido.produtoId(), quantidade == null ? 1_000L : quantidade));
        }
        return VendaDto.de(servico.lancarPorCodigo(id, pedido.codigo(), quantidade));
    }

    @PostMapping("/{id}/itens/{sequencia}/quantidade")
    public VendaDto alterarQuantidade(@PathVariable long id, @PathVariable int sequencia,
                                      @RequestBody QuantidadePedido pedido) {
        return VendaDto.de(servico.alterarQuantidade(id, sequencia, Valores.milesimos(pedido.quantidade())));
    }

    @PostMapping("/{id}/itens/{sequencia}/cancelar")
    public VendaDto cancelarItem(@PathVariable long id, @PathVariable int sequencia) {
        return VendaDto.de(servico.cancelarItem(id, sequencia));
    }

    @PostMapping("/{id}/itens/{sequencia}/desconto")
    public VendaDto descontoNoItem(@PathVariable long id, @PathVariable int sequencia,
                                   @RequestBody DescontoPedido pedido) {
        return VendaDto.de(servico.descontoNoItem(id, sequencia, Valores.centavos(pedido.valor())));
    }

    /**
     * Reuses DescontoPedido, but here valor is the new unit price, not a discount.
     */
    @PostMapping("/{id}/itens/{sequencia}/preco")
    public VendaDto alterarPreco(@PathVariable long id, @PathVariable int sequencia,
                                 @RequestBody DescontoPedido pedido) {
        return VendaDto.de(servico.alterarPreco(id, sequencia, Valores.centavos(pedido.valor())));
    }

    @PostMapping("/{id}/desconto")
    public VendaDto descontoNaVenda(@PathVariable long id, @RequestBody DescontoPedido pedido) {
        return VendaDto.de(servico.descontoNaVenda(id, Valores.centavos(pedido.valor())));
    }

    public record ClientePedido(Long clienteId) {
    }

    @PostMapping("/{id}/cliente")
    public VendaDto definirCliente(@PathVariable long id, @RequestBody ClientePedido pedido) {
        // A missing body and a null clienteId both reach the service as null.
        return VendaDto.de(servico.definirCliente(id, pedido == null ? null : pedido.clienteId()));
    }

    @PostMapping("/{id}/fechar")
    public VendaDto fechar(@PathVariable long id, @RequestBody FechamentoPedido pedido) {
        // Payments are converted to cents and kept in request order. Without the list the service
        // answers that a payment is missing.
        return VendaDto.de(servico.fechar(id, pedido.pagamentos() == null ? null
            : pedido.pagamentos().stream().map(PagamentoEntrada::paraServico).toList()));
    }

    /* Fiado já pago antes do cancelamento volta como aviso de devolução ao cliente. */
    @PostMapping("/{id}/cancelar")
    public VendaDto cancelar(@PathVariable long id,
                             @RequestBody(required = false) CancelamentoPedido pedido) {
        // Must run before servico.cancelar, so the amount reflects the fiado as it stood before
        // the sale's accounts are reversed.
        long jaPago = contasDaVenda.jaPagoDoFiado(id); // antes do cancelamento
        VendaDto cancelada = VendaDto.de(servico.cancelar(id, pedido == null ? null : pedido.motivo()));
        // The notice is added only when something was paid and the returned status really is
        // "cancelada"; otherwise the plain DTO is returned. The decimal point is swapped for a
        // comma, so a value such as 15.00 prints as 15,00.
        if (jaPago > 0 && "cancelada".equals(cancelada.status())) {
            return cancelada.comAviso(("O cliente já tinha pago R$ %s deste fiado: esse valor é dele."
                    + " Devolva, ou combine abater numa próxima compra.")
                    .formatted(Valores.reais(jaPago).toPlainString().replace('.', ',')));
        }
        return cancelada;
    }

    @PostMapping("/{id}/guardar")
    public VendaDto guardar(@PathVariable long id, @RequestBody(required = false) EsperaPedido pedido) {
        // The hold endpoint maps to servico.suspender, and the label is optional.
        return VendaDto.de(servico.suspender(id, pedido == null ? null : pedido.rotulo()));
    }

    @PostMapping("/{id}/retomar")
    public VendaDto retomar(@PathVariable long id, @RequestBody(required = false) RetomadaPedido pedido) {
        Long sessao = pedido == null ? null : pedido.sessaoId();
        // A missing body or sessaoId reaches the service as null.
        return VendaDto.de(servico.retomar(id, sessao));
    }

    @GetMapping("/em-espera")
    public List<VendaDto> emEspera(@RequestParam(required = false) Long sessaoId) {
        // Without the query parameter the service receives null; each held sale is mapped to a
        // VendaDto.
        return servico.emEspera(sessaoId).stream().map(VendaDto::de).toList();
    }

    /* Erros do PDV */

    @ExceptionHandler(VendaServico.ProdutoDesconhecido.class)
    public ResponseEntity<Map<String, Object>> produtoDesconhecido(VendaServico.ProdutoDesconhecido e) {
        // Map.of does not accept null values, so this body needs both e.codigo() and the message
        // to be non-null.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of(
            "erro", "produto_desconhecido",
            "codigo", e.codigo(),
            "mensagem", e.getMessage()));
    }

    @ExceptionHandler(VendaServico.VendaInvalida.class)
    public ResponseEntity<Map<String, Object>> vendaInvalida(VendaServico.VendaInvalida e) {
        // 400 Bad Request for rule violations, including the fiado check that
        // EfeitosDaVenda.antesDeFechar turns into VendaInvalida.
        return ResponseEntity.badRequest().body(Map.of(
            "erro", "venda_invalida",
            "mensagem", e.getMessage()));
    }

    /* 409: o pedido está certo, mas o estado da nota não deixa cancelar. */
    @ExceptionHandler(br.com.norberel.pdv.venda.EmissaoFiscal.NotaNaoPodeSerCancelada.class)
    public ResponseEntity<Map<String, Object>> notaNaoPodeSerCancelada(
            br.com.norberel.pdv.venda.EmissaoFiscal.NotaNaoPodeSerCancelada e) {
        // Its own error code lets the client tell this conflict apart from a generic invalid sale.
        return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
            "erro", "nota_nao_pode_ser_cancelada",
            "mensagem", e.getMessage()));
    }
}
