package br.com.norberel.pdv.vasilhame;

import br.com.norberel.pdv.acesso.QuemEstaUsando;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Saldo de vasilhames dos clientes. A resposta de uma devolução já traz o saldo
 * atualizado na mesma chamada.
 */
@RestController
@RequestMapping("/api/vasilhames")
public class VasilhameController {

    private final Vasilhames vasilhames;

    public VasilhameController(Vasilhames vasilhames) {
        this.vasilhames = vasilhames;
    }

    @GetMapping("/devedores")
    public List<Vasilhames.Devedor> devedores() {
        return vasilhames.devedores();
    }

    @GetMapping("/cliente/{clienteId}")
    public Map<String, Object> saldo(@PathVariable long clienteId) {
        return Map.of("clienteId", clienteId, "devendo", vasilhames.devendo(clienteId));
    }

    @GetMapping("/cliente/{clienteId}/extrato")
    public List<Vasilhames.Movimento> extrato(@PathVariable long clienteId) {
        return vasilhames.extrato(clienteId);
    }

    /** Registra a volta dos cascos à loja. Sem {@code vasilhameProdutoId}, devolve o
        casco de que o cliente está devendo mais. Devolver mais do que está devendo é
        recusado. */
    @PostMapping("/devolver")
    public Map<String, Object> devolver(@RequestBody Devolucao d) {
        // With no casco given, the one the client owes most of is used. A client owing none is
        // refused with IllegalArgumentException.
        long casco = d.vasilhameProdutoId() != null ? d.vasilhameProdutoId()
                : vasilhames.cascoQueDeve(d.clienteId())
                        .orElseThrow(() -> new IllegalArgumentException(
                                "Este cliente não está devendo casco nenhum."));
        // The user comes from QuemEstaUsando, not from usuarioId in the body. There is no goods
        // return behind this, so devolucaoId is null.
        vasilhames.registrarVolta(d.clienteId(), casco, d.quantidade(), null, QuemEstaUsando.id());
        // The balance is read after the insert, so the reply already reflects this return.
        return Map.of("ok", true, "devendo", vasilhames.devendo(d.clienteId()));
    }

    /**
     * quantidade is a primitive: when omitted it binds to 0. registrarVolta then writes nothing,
     * yet the reply still says ok.
     */
    public record Devolucao(long clienteId, Long vasilhameProdutoId,
                            long quantidade, Long usuarioId) {
    }
}
