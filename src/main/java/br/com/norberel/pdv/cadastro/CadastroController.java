/*
 * Exposes client and supplier registration over HTTP as JSON, passing each request straight to the
 * Clientes or Fornecedores service held in the two constructor-injected fields. Lookups by id
 * answer 404 when the service returns an empty Optional. Creation answers with the new id. Edits,
 * deactivation and reactivation answer {"ok": true} once the service call returns. Suppliers have
 * the same routes as clients except the NF-e readiness check.
 */
package br.com.norberel.pdv.cadastro;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CadastroController {

    private final Clientes clientes;
    private final Fornecedores fornecedores;

    public CadastroController(Clientes clientes, Fornecedores fornecedores) {
        this.clientes = clientes;
        this.fornecedores = fornecedores;
    }

    // ---- clientes ----

    @GetMapping("/api/clientes")
    public List<Clientes.Cliente> procurarClientes(
            @RequestParam(name = "q", defaultValue = "") String termo,
            @RequestParam(defaultValue = "false") boolean inativos) {
        // An absent q arrives as the empty string and inativos as false, so a bare GET lists
        // active clients only; the filtering itself is done by the service.
        return clientes.procurar(termo, inativos);
    }

    @GetMapping("/api/clientes/{id}")
    public ResponseEntity<Clientes.Cliente> cliente(@PathVariable long id) {
        // An empty Optional becomes a bodyless 404 rather than a 200 with a null body.
        return clientes.porId(id).map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    /** Checagem sem bloqueio: o que ainda falta para emitir nota para o cliente. */
    @GetMapping("/api/clientes/{id}/falta-para-nfe")
    public Map<String, Object> faltaParaNfe(@PathVariable long id) {
        List<String> falta = clientes.faltaParaNfe(id);
        // pode is true only when the list is empty; for an unknown id the service returns a
        // one-item list, so the answer is pode=false with that reason.
        return Map.of("pode", falta.isEmpty(), "falta", falta);
    }

    @PostMapping("/api/clientes")
    public Map<String, Object> criarCliente(@RequestBody Clientes.Dados dados) {
        // The body carries the id the service generated; validation exceptions thrown by the
        // service are not caught here.
        return Map.of("id", clientes.criar(dados));
    }

    @PutMapping("/api/clientes/{id}")
    public Map<String, Object> alterarCliente(@PathVariable long id, @RequestBody Clientes.Dados dados) {
        clientes.alterar(id, dados);
        return Map.of("ok", true);
    }

    @DeleteMapping("/api/clientes/{id}")
    public Map<String, Object> desativarCliente(@PathVariable long id) {
        // DELETE does not remove the row: the service only flags it inactive, and the reativar
        // route below undoes it.
        clientes.desativar(id);
        return Map.of("ok", true);
    }

    @PostMapping("/api/clientes/{id}/reativar")
    public Map<String, Object> reativarCliente(@PathVariable long id) {
        clientes.reativar(id);
        return Map.of("ok", true);
    }

    // ---- fornecedores ----

    @GetMapping("/api/fornecedores")
    public List<Fornecedores.Fornecedor> procurarFornecedores(
            @RequestParam(name = "q", defaultValue = "") String termo,
            @RequestParam(defaultValue = "false") boolean inativos) {
        // Same defaults as the client search: empty term, active suppliers only.
        return fornecedores.procurar(termo, inativos);
    }

    @GetMapping("/api/fornecedores/{id}")
    public ResponseEntity<Fornecedores.Fornecedor> fornecedor(@PathVariable long id) {
        return fornecedores.porId(id).map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @PostMapping("/api/fornecedores")
    public Map<String, Object> criarFornecedor(@RequestBody Fornecedores.Dados dados) {
        return Map.of("id", fornecedores.criar(dados));
    }

    @PutMapping("/api/fornecedores/{id}")
    public Map<String, Object> alterarFornecedor(@PathVariable long id, @RequestBody Fornecedores.Dados dados) {
        fornecedores.alterar(id, dados);
        return Map.of("ok", true);
    }

    @DeleteMapping("/api/fornecedores/{id}")
    public Map<String, Object> desativarFornecedor(@PathVariable long id) {
        fornecedores.desativar(id);
        return Map.of("ok", true);
    }

    @PostMapping("/api/fornecedores/{id}/reativar")
    public Map<String, Object> reativarFornecedor(@PathVariable long id) {
        fornecedores.reativar(id);
        return Map.of("ok", true);
    }
}
