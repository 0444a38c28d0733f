package br.com.norberel.pdv.entrada;

import br.com.norberel.pdv.acesso.QuemEstaUsando;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Gestão das entradas de mercadoria: importação do XML da nota ou, sem o arquivo,
 * pedido pela chave de acesso.
 */
@RestController
@RequestMapping("/api/entradas")
public class EntradaController {

    private final EntradaServico servico;
    private final EntradaPorChave porChave;

    public EntradaController(EntradaServico servico, EntradaPorChave porChave) {
        this.servico = servico;
        this.porChave = porChave;
    }

    /**
     * Corpo da conferência: margem, quem conferiu, preços novos por item e validades.
     */
    public record ConferenciaPedido(
            Long margemBp,
            Long usuarioId,
            Map<Long, BigDecimal> precos,
            Map<Long, EntradaServico.ValidadeDoItem> validades) {}

    public record ChavePedido(String chave) {}

    /** Vincular o item do XML a um produto que já existe. */
    public record VinculoPedido(Long produtoId, BigDecimal fator) {}

    @GetMapping
    public List<EntradaServico.Entrada> listar(@RequestParam(defaultValue = "50") int limite) {
        return servico.listar(Math.clamp(limite, 1, 200));
    }

    @GetMapping("/{id}")
    public EntradaServico.Entrada porId(@PathVariable long id) {
        return servico.porId(id);
    }

    @PostMapping(consumes = "multipart/form-data")
    public ResponseEntity<EntradaServico.Entrada> importarArquivo(
            @RequestParam("arquivo") MultipartFile arquivo) throws IOException {
        if (arquivo.isEmpty()) {
            throw new EntradaServico.EntradaInvalida("Nenhum arquivo enviado");
        }
        EntradaServico.Entrada criada = servico.importar(arquivo.getBytes());
        return ResponseEntity.status(HttpStatus.CREATED).body(criada);
    }

    @PostMapping(consumes = "application/xml")
    public ResponseEntity<EntradaServico.Entrada> importarXml(@RequestBody byte[] xml) {
        EntradaServico.Entrada criada = servico.importar(xml);
        return ResponseEntity.status(HttpStatus.CREATED).body(criada);
    }

    /**
     * Pede a nota pela CHAVE DE ACESSO — a outra porta de entrada. Os pedidos
     * pendentes aparecem em GET /chave.
     */
    @PostMapping("/chave")
    public EntradaPorChave.Resultado pedirPelaChave(@RequestBody ChavePedido pedido) {
        return porChave.pedir(pedido == null ? null : pedido.chave(), QuemEstaUsando.id());
    }

    /** Os pedidos de chave ainda pendentes. */
    @GetMapping("/chave")
    public List<EntradaPorChave.Pedido> pedidosPelaChave() {
        return porChave.pendentes();
    }

    /** Descarta um pedido de chave pendente. */
    @DeleteMapping("/chave/{chave}")
    public Map<String, Object> descartarChave(@PathVariable String chave) {
        porChave.descartar(chave);
        return Map.of("descartada", true);
    }

    /** Liga o item do XML a um produto existente (fator 1 se não vier). */
    @PostMapping("/{id}/itens/{itemId}/vincular")
    public EntradaServico.Entrada vincular(
            @PathVariable long id,
            @PathVariable long itemId,
            @RequestBody VinculoPedido pedido) {
        return servico.vincular(id, itemId, pedido.produtoId(),
                pedido.fator() == null ? BigDecimal.ONE : pedido.fator());
    }

    /**
     * Confere a entrada. Sem corpo, vale o usuário atual e nenhum preço novo;
     * precos{itemId→preço} traz só os itens com preço alterado.
     */
    @PostMapping("/{id}/conferir")
    public EntradaServico.Entrada conferir(
            @PathVariable long id,
            @RequestBody(required = false) ConferenciaPedido pedido) {
        Long usuario = pedido != null && pedido.usuarioId() != null
                ? pedido.usuarioId()
                : QuemEstaUsando.id();
        boolean dono = QuemEstaUsando.agora()
                .map(u -> u.perfil().ehDono())
                .orElse(true); // sem usuário resolvido, segue como dono
        return servico.conferir(id, pedido == null ? null : pedido.margemBp(), usuario,
                pedido != null && pedido.precos() != null ? pedido.precos() : java.util.Map.of(),
                dono, pedido == null ? null : pedido.validades());
    }

    /** Retorno{itemId → validade informada}. */
    @GetMapping("/{id}/validades")
    public java.util.Map<Long, EntradaServico.ValidadeDoItem> validades(@PathVariable long id) {
        return servico.validades(id);
    }

    /** Itens da entrada que ainda cobram a validade. */
    @GetMapping("/{id}/validades/cobrar")
    public List<Long> cobrarValidade(@PathVariable long id) {
        return servico.itensQueCobramValidade(id);
    }

    /** Entrada, XML ou chave inválidos = 400 entrada_invalida. */
    @ExceptionHandler({
            EntradaServico.EntradaInvalida.class,
            LeitorXmlNfe.XmlInvalido.class,
            EntradaPorChave.ChaveInvalida.class})
    public ResponseEntity<Map<String, Object>> invalida(RuntimeException e) {
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "entrada_invalida", "mensagem", e.getMessage()));
    }

    /** 403: preço é só do dono. */
    @ExceptionHandler(EntradaServico.PrecoSoDoDono.class)
    public ResponseEntity<Map<String, Object>> soDono(RuntimeException e) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("erro", "so_dono", "mensagem", e.getMessage()));
    }
}
