/*
 * Exposes the cash-register session over HTTP under /api/caixa: opening, sangria and suprimento
 * movements, summaries, per-kind conferences and closing. Each write endpoint converts decimal
 * reais from the request to cents and delegates the business rule to CaixaServico. It then wraps
 * the returned domain session in CaixaDto.Sessao and prints a receipt through ComprovanteDeCaixa
 * and SaidaDeCupom. Closing reports and a closed session's sales come from FechamentoDoCaixa.
 * Printing runs only after the service call returns and catches its own RuntimeExceptions, so a
 * runtime failure at the printer does not turn a completed operation into an error response.
 */
package br.com.norberel.pdv.caixa;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.fiscal.nfce.SaidaDeCupom;
import br.com.norberel.pdv.impressora.ComprovanteDeCaixa;
import br.com.norberel.pdv.relatorio.VendasDetalhadas;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * Endpoints do ciclo de vida de uma {@link br.com.norberel.pdv.caixa.Sessao}: abrir
 * o caixa, registrar sangria ou suprimento, conferir e fechar.
 *
 * <p>Dinheiro entra em reais decimais e vira centavos ({@link Valores#centavos}),
 * e volta a ser decimal na resposta ({@link Valores#reais}).
 *
 * <p>O operador entra como dado do pedido ({@code usuarioId}).
 */
@RestController
@RequestMapping("/api/caixa")
public class CaixaController {

    /**
     * usuarioId is nullable. It is passed to the service and also used to look up the operator
     * name placed on the receipt.
     */
    public record AberturaPedido(long caixaId, Long usuarioId, BigDecimal valorAbertura) {}

    public record MovimentoPedido(BigDecimal valor, String observacao, Long usuarioId) {}

    public record FechamentoPedido(BigDecimal valorContado, Long usuarioId) {}

    /**
     * contados maps each kind name to the counted amount in reais; fecharPorEspecie converts every
     * entry to cents before calling the service.
     */
    public record FechamentoPorEspeciePedido(
            Map<String, BigDecimal> contados,
            Long usuarioId) {}

    private static final Logger log = LoggerFactory.getLogger(CaixaController.class);

    private final CaixaServico servico;
    private final ComprovanteDeCaixa comprovantes;
    private final SaidaDeCupom saida;
    private final FechamentoDoCaixa fechamentos;

    public CaixaController(CaixaServico servico, ComprovanteDeCaixa comprovantes, SaidaDeCupom saida,
            FechamentoDoCaixa fechamentos) {
        this.servico = servico;
        this.comprovantes = comprovantes;
        this.saida = saida;
        this.fechamentos = fechamentos;
    }

    /**
     * Looks up the operator's name, which is passed as null when absent, then builds the receipt
     * with the current time and sends it to the printer. A RuntimeException is logged with the
     * session id and the lower-cased receipt title and is not rethrown, so the caller's already
     * completed operation stands.
     */
    private void imprime(ComprovanteDeCaixa.Tipo tipo, CaixaDto.Sessao sessao, long valorCent,
            String observacao, Long usuarioId) {
        try {
            String operador = servico.nomeDoUsuario(usuarioId).orElse(null);
            saida.imprimir(comprovantes.comprovante(tipo, sessao.id(), sessao.caixaNome(),
                    operador, valorCent, observacao, LocalDateTime.now()));
        } catch (RuntimeException e) {
            log.error("Sessao {}: o comprovante de {} nao imprimiu",
                    sessao.id(), tipo.titulo().toLowerCase(Locale.ROOT), e);
        }
    }

    /**
     * Uses the same catch-and-log pattern as imprime, but for the per-kind closing receipt. Each
     * EspecieConferida is copied into an EspecieNoPapel with its expected, counted and difference
     * cents, and the opening amount goes back to cents from the DTO's reais.
     */
    private void imprimeConferencia(CaixaDto.Sessao sessao,
            List<CaixaServico.EspecieConferida> conferidas, Long usuarioId) {
        try {
            String operador = servico.nomeDoUsuario(usuarioId).orElse(null);
            saida.imprimir(comprovantes.fechamentoPorEspecie(
                    sessao.id(), sessao.caixaNome(), operador,
                    Valores.centavos(sessao.valorAbertura()),
                    conferidas.stream()
                            .map(c -> new ComprovanteDeCaixa.EspecieNoPapel(
                                    c.especie(), c.esperadoCent(), c.contadoCent(), c.diferencaCent()))
                            .toList(),
                    LocalDateTime.now()));
        } catch (RuntimeException e) {
            log.error("Sessao {}: o comprovante por especie nao imprimiu", sessao.id(), e);
        }
    }

    @PostMapping("/sessoes")
    public ResponseEntity<CaixaDto.Sessao> abrir(@RequestBody AberturaPedido pedido) {
        // The session must exist before printing because the receipt needs its id and caixa name.
        // The response is 201 Created with the session as body.
        CaixaDto.Sessao sessao = CaixaDto.Sessao.de(
                servico.abrir(pedido.caixaId(), pedido.usuarioId(), Valores.centavos(pedido.valorAbertura())));
        imprime(ComprovanteDeCaixa.Tipo.ABERTURA, sessao, Valores.centavos(pedido.valorAbertura()),
                "Troco inicial na gaveta", pedido.usuarioId());
        return ResponseEntity.status(HttpStatus.CREATED).body(sessao);
    }

    @GetMapping("/sessoes/{id}")
    public CaixaDto.Sessao porId(@PathVariable long id) {
        return CaixaDto.Sessao.de(servico.porId(id));
    }

    /** Último fechamento deste caixa, ou resposta vazia se ele nunca foi fechado. */
    @GetMapping("/{caixaId}/ultimo-fechamento")
    public ResponseEntity<FechamentoDoCaixa.UltimoFechamento> ultimoFechamento(@PathVariable long caixaId) {
        // Answers 200 with the last closing, or 204 with no body when the caixa has never been
        // closed.
        return fechamentos.ultimo(caixaId)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @GetMapping("/{caixaId}/sessao-aberta")
    public ResponseEntity<CaixaDto.Sessao> sessaoAberta(@PathVariable long caixaId) {
        // Same 200/204 pattern: 204 means the caixa has no open session.
        return servico.sessaoAberta(caixaId)
                .map(sessao -> ResponseEntity.ok(CaixaDto.Sessao.de(sessao)))
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @PostMapping("/sessoes/{id}/sangria")
    public CaixaDto.Sessao sangria(@PathVariable long id, @RequestBody MovimentoPedido pedido) {
        // The service records the movement and returns the updated session. The printed value is
        // the requested amount, not one read back from the session.
        CaixaDto.Sessao sessao = CaixaDto.Sessao.de(
                servico.sangria(id, Valores.centavos(pedido.valor()), pedido.observacao(), pedido.usuarioId()));
        imprime(ComprovanteDeCaixa.Tipo.SANGRIA, sessao, Valores.centavos(pedido.valor()),
                pedido.observacao(), pedido.usuarioId());
        return sessao;
    }

    @PostMapping("/sessoes/{id}/suprimento")
    public CaixaDto.Sessao suprimento(@PathVariable long id, @RequestBody MovimentoPedido pedido) {
        CaixaDto.Sessao sessao = CaixaDto.Sessao.de(
                servico.suprimento(id, Valores.centavos(pedido.valor()), pedido.observacao(), pedido.usuarioId()));
        imprime(ComprovanteDeCaixa.Tipo.SUPRIMENTO, sessao, Valores.centavos(pedido.valor()),
                pedido.observacao(), pedido.usuarioId());
        return sessao;
    }

    /**
     * Resumo da sessão para conferir a gaveta. {@code revelarDinheiro} vem
     * {@code false} por padrão.
     */
    @GetMapping("/sessoes/{id}/resumo")
    public CaixaDto.Resumo resumo(@PathVariable long id,
            @RequestParam(defaultValue = "false") boolean revelarDinheiro) {
        // How the flag changes the summary is decided by the service; null totals in its result
        // stay null in the DTO.
        return CaixaDto.Resumo.de(servico.resumo(id, revelarDinheiro));
    }

    /** O fechamento da sessão em uma resposta só. */
    @GetMapping("/sessoes/{id}/fechamento")
    public FechamentoDoCaixa.Fechamento fechamento(@PathVariable long id) {
        return fechamentos.daSessao(id);
    }

    /** Detalhe de uma venda da sessão. */
    @GetMapping("/sessoes/{id}/fechamento/vendas/{vendaId}")
    public VendasDetalhadas.Detalhe vendaDoFechamento(@PathVariable long id,
            @PathVariable long vendaId) {
        return fechamentos.vendaDaSessao(id, vendaId);
    }

    /** O esperado, o contado e a diferença de cada espécie da sessão. */
    @GetMapping("/sessoes/{id}/conferencia")
    public List<CaixaServico.EspecieConferida> conferencia(@PathVariable long id) {
        return servico.conferenciaDaSessao(id);
    }

    /** As espécies com valor esperado na sessão. */
    @GetMapping("/sessoes/{id}/especies")
    public List<String> especies(@PathVariable long id) {
        // Only the keys of the expected-per-kind map are returned, copied into an unmodifiable
        // list in the map's iteration order.
        return List.copyOf(servico.esperadoPorEspecie(id).keySet());
    }

    /** Fecha com a contagem por espécie e imprime a conferência. */
    @PostMapping("/sessoes/{id}/fechar-por-especie")
    public CaixaDto.Sessao fecharPorEspecie(@PathVariable long id,
            @RequestBody FechamentoPorEspeciePedido pedido) {
        // LinkedHashMap keeps the request map's iteration order while each amount becomes cents;
        // for example, 12.50 becomes 1250.
        Map<String, Long> contados = new LinkedHashMap<>();
        pedido.contados().forEach((especie, valor) -> contados.put(especie, Valores.centavos(valor)));
        CaixaDto.Sessao sessao = CaixaDto.Sessao.de(
                servico.fecharPorEspecie(id, contados, pedido.usuarioId()));
        // The conference is read again after closing, so the receipt reflects the session as the
        // service left it.
        imprimeConferencia(sessao, servico.conferenciaDaSessao(id), pedido.usuarioId());
        return sessao;
    }

    /** Fecha com o total contado na gaveta e imprime o comprovante. */
    @PostMapping("/sessoes/{id}/fechar")
    public CaixaDto.Sessao fechar(@PathVariable long id, @RequestBody FechamentoPedido pedido) {
        CaixaDto.Sessao sessao = CaixaDto.Sessao.de(
                servico.fechar(id, Valores.centavos(pedido.valorContado()), pedido.usuarioId()));
        // The receipt shows the counted amount sent by the operator, not the session's calculated
        // or difference values.
        imprime(ComprovanteDeCaixa.Tipo.FECHAMENTO, sessao, Valores.centavos(pedido.valorContado()),
                "Valor contado na gaveta", pedido.usuarioId());
        return sessao;
    }

    /** Um caixa inválido responde 400 com a mensagem do serviço. */
    @ExceptionHandler(CaixaServico.CaixaInvalido.class)
    public ResponseEntity<Map<String, Object>> caixaInvalido(CaixaServico.CaixaInvalido e) {
        // A CaixaInvalido thrown by this controller's handlers becomes a 400 with the fixed code
        // caixa_invalido and the service's message.
        return ResponseEntity.badRequest().body(Map.of(
                "erro", "caixa_invalido",
                "mensagem", e.getMessage()));
    }
}
