/*
 * REST endpoints for opening, counting, applying, closing and cancelling inventories, plus sectors
 * and the alert-interval setting. Most handlers delegate directly to a service, passing the
 * current user obtained from QuemEstaUsando. When this instance runs as the cloud origin, aplicar,
 * fechar and cancelar do not touch stock: they build a request body, store it through Pedidos for
 * the store to run later, and return that request's identifier. The ajustes endpoint, by contrast,
 * refuses outright on the cloud side.
 */
package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.acesso.QuemEstaUsando;
import br.com.norberel.pdv.acesso.Usuario;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * API do módulo de inventário.
 *
 * No acesso online (nuvem), aplicar, fechar e cancelar não são executados aqui: viram
 * pedidos que a loja executa, e a resposta é 202 com o identificador do pedido.
 *
 * IllegalArgumentException vira 400 e IllegalStateException vira 409, com a mensagem
 * do serviço.
 */
@RestController
@RequestMapping("/api/inventario")
public class InventarioController {

    // Limites do intervalo do aviso, em minutos.
    private static final int MENOR_INTERVALO_MIN = 10;
    /**
     * 1440 minutes is 24 hours, so together with the lower limit the accepted interval is 10 to
     * 1440 minutes, both ends inclusive, as checked in ajustes.
     */
    private static final int MAIOR_INTERVALO_MIN = 1440;
    /**
     * U+FEFF encoded as UTF-8 becomes the three bytes EF BB BF at the start of the CSV body,
     * marking the file's encoding for programs that open it.
     */
    private static final String MARCA_UTF8 = "\uFEFF";

    public record AbrirPedido(String nome, String tipo, List<Long> categorias, boolean mostrarSaldo) {}
    public record ProdutosPedido(List<Long> produtos) {}
    public record VinculoPedido(String lancamentoUid, Long produtoId) {}

    /**
     * `contados` é a quantidade contada por produto; pode vir ausente.
     */
    public record AplicarPedido(String modo, List<Long> produtos, Map<Long, Long> contados) {
        /**
         * Shorter form that leaves contados null; aplicar then omits contados from the cloud
         * request body and passes null to the service locally.
         */
        public AplicarPedido(String modo, List<Long> produtos) {
            this(modo, produtos, null);
        }
    }
    /** Os produtos a zerar no fechamento. */
    public record FecharPedido(List<Long> zerar) {}
    /**
     * Fields are boxed so an absent field arrives as null: alterarSetor keeps the current value
     * for each null, and criarSetor treats a null areaDeVenda as false.
     */
    public record SetorPedido(String nome, Boolean areaDeVenda, Boolean ativo, Integer ordem) {}
    public record AjustesPedido(Integer avisoIntervaloMin) {}

    private final Inventarios inventarios;
    private final Setores setores;
    private final Lancamentos lancamentos;
    private final Recontagens recontagens;
    private final Conferencias conferencias;
    private final AplicacaoDoInventario aplicacao;
    private final FechamentoDoInventario fechamento;
    private final PainelDoInventario painel;
    private final ConfiguracaoServico configuracoes;
    private final Pedidos pedidos;

    public InventarioController(Inventarios inventarios, Setores setores, Lancamentos lancamentos,
                                Recontagens recontagens, Conferencias conferencias,
                                AplicacaoDoInventario aplicacao, FechamentoDoInventario fechamento,
                                PainelDoInventario painel, ConfiguracaoServico configuracoes,
                                Pedidos pedidos) {
        this.inventarios = inventarios;
        this.setores = setores;
        this.lancamentos = lancamentos;
        this.recontagens = recontagens;
        this.conferencias = conferencias;
        this.aplicacao = aplicacao;
        this.fechamento = fechamento;
        this.painel = painel;
        this.configuracoes = configuracoes;
        this.pedidos = pedidos;
    }

    @PostMapping
    public PainelDoInventario.InventarioVisto abrir(@RequestBody AbrirPedido pedido) {
        return PainelDoInventario.visto(inventarios.abrir(pedido.nome(), pedido.tipo(),
                pedido.categorias(), pedido.mostrarSaldo(), quem()));
    }

    /** O painel do inventário. */
    @GetMapping("/{uid}/painel")
    public PainelDoInventario.Painel painel(@PathVariable String uid) {
        return painel.painel(uid);
    }

    @PostMapping("/{uid}/recontagens")
    public ResponseEntity<Void> recontagens(@PathVariable String uid,
                                            @RequestBody ProdutosPedido pedido) {
        // The recount request is stored first, then each listed product is recalculated in list
        // order; a repeated id is recalculated twice.
        recontagens.pedir(uid, pedido.produtos(), quem());
        // Recalcula a conferência de cada produto que volta a ser contado.
        pedido.produtos().forEach(produto -> conferencias.recalcular(uid, produto));
        return ResponseEntity.noContent().build();
    }

    /**
     * Vincula à mão o código lançado a um produto e recalcula a conferência do produto
     * novo e, se mudou, a do produto anterior.
     */
    @PostMapping("/{uid}/vinculos")
    public ResponseEntity<Void> vinculos(@PathVariable String uid,
                                         @RequestBody VinculoPedido pedido) {
        if (pedido.produtoId() == null) {
            throw new IllegalArgumentException("Escolha o produto deste código.");
        }
        // Read before vincular so the launch's previous product is still known; if the launch is
        // not found this stays null and only the new product is recalculated.
        Long antes = lancamentos.porUid(pedido.lancamentoUid())
                .map(Lancamentos.Lancamento::produtoId).orElse(null);
        lancamentos.vincular(pedido.lancamentoUid(), pedido.produtoId(), quem());

        // The inventory comes from the launch itself, so recalculation targets the launch's
        // inventory even if the path uid differs; the path uid is only the fallback when the
        // launch is not found.
        String inventario = lancamentos.porUid(pedido.lancamentoUid())
                .map(Lancamentos.Lancamento::inventarioUid).orElse(uid);
        conferencias.recalcular(inventario, pedido.produtoId());
        // Example: moving a launch from product 7 to product 9 recalculates 9 and then 7; linking
        // it again to 9 recalculates only 9.
        if (antes != null && !antes.equals(pedido.produtoId())) {
            conferencias.recalcular(inventario, antes);
        }
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/{uid}/aplicar")
    public ResponseEntity<?> aplicar(@PathVariable String uid,
                                     @RequestBody AplicarPedido pedido) {
        if (noSite()) {
            // `Map.of` não aceita null, e o modo pode vir nulo.
            var corpo = new LinkedHashMap<String, Object>();
            corpo.put("modo", pedido.modo());
            // A missing product list is stored in the request as an empty list rather than null.
            corpo.put("produtos", pedido.produtos() == null ? List.of() : pedido.produtos());
            if (pedido.contados() != null) corpo.put("contados", pedido.contados());
            return pedir(uid, "aplicar", corpo);
        }
        Usuario quem = quem();
        // Modo.de converts the text mode; with no logged user, both name and id go as null.
        var resultado = aplicacao.aplicar(uid, AplicacaoDoInventario.Modo.de(pedido.modo()), pedido.produtos(),
                quem == null ? null : quem.nome(),
                quem == null ? null : quem.id(),
                pedido.contados());
        return ResponseEntity.ok(resultado);
    }

    @PostMapping("/{uid}/fechar")
    public ResponseEntity<?> fechar(@PathVariable String uid,
                                    @RequestBody(required = false) FecharPedido pedido) {
        if (noSite()) {
            // Map.of rejects null values, so a missing body or list becomes an empty list in the
            // request. Locally a missing body passes null, and fechar then skips zeroing because
            // it only zeroes with a non-empty list.
            List<Long> zerar = pedido != null && pedido.zerar() != null ? pedido.zerar() : List.of();
            return pedir(uid, "fechar", Map.of("zerar", zerar));
        }
        Usuario quem = quem();
        var resumo = fechamento.fechar(uid, pedido == null ? null : pedido.zerar(),
                quem == null ? null : quem.nome(),
                quem == null ? null : quem.id());
        return ResponseEntity.ok(resumo);
    }

    /**
     * Cancela o inventário; é recusado quando já houve aplicação.
     */
    @PostMapping("/{uid}/cancelar")
    public ResponseEntity<?> cancelar(@PathVariable String uid) {
        // Cancel needs no parameters, so the stored request body is an empty map.
        if (noSite()) return pedir(uid, "cancelar", Map.of());
        Usuario quem = quem();
        fechamento.cancelar(uid, quem == null ? null : quem.nome());
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/historico")
    public List<PainelDoInventario.InventarioVisto> historico() {
        return painel.historico();
    }

    @GetMapping("/{uid}/detalhe")
    public PainelDoInventario.Detalhe detalhe(@PathVariable String uid) {
        return painel.detalhe(uid);
    }

    /**
     * As divergências do inventário em CSV, com a marca de UTF-8 no início.
     */
    @GetMapping("/{uid}/divergencias.csv")
    public ResponseEntity<byte[]> divergencias(@PathVariable String uid) {
        // The mark is prepended to the text before encoding, so the bytes of the mark come before
        // the first CSV line.
        byte[] corpo = (MARCA_UTF8 + painel.csvDasDivergencias(uid)).getBytes(StandardCharsets.UTF_8);
        return ResponseEntity.ok()
                .header("Content-Type", "text/csv; charset=UTF-8")
                .header("Content-Disposition",
                        "attachment; filename=\"divergencias-do-inventario.csv\"")
                .body(corpo);
    }

    // --- Setores ----------------

    @PostMapping("/setores")
    public Setores.Setor criarSetor(@RequestBody SetorPedido pedido) {
        // A null areaDeVenda counts as false when creating.
        return setores.criar(pedido.nome(), Boolean.TRUE.equals(pedido.areaDeVenda()));
    }

    @PutMapping("/setores/{uid}")
    public Setores.Setor alterarSetor(@PathVariable String uid,
                                      @RequestBody SetorPedido pedido) {
        // The current sector is loaded first so unspecified fields keep their values; an unknown
        // uid becomes a 400 through the handler below.
        var atual = setores.porUid(uid)
                .orElseThrow(() -> new IllegalArgumentException("Este setor não existe."));
        return setores.alterar(uid,
                pedido.nome() == null ? atual.nome() : pedido.nome(),
                pedido.areaDeVenda() == null ? atual.areaDeVenda() : pedido.areaDeVenda(),
                pedido.ativo() == null ? atual.ativo() : pedido.ativo(),
                pedido.ordem() == null ? atual.ordem() : pedido.ordem());
    }

    /**
     * O intervalo do aviso. Só se ajusta no computador da loja.
     */
    @PutMapping("/ajustes")
    public ResponseEntity<Void> ajustes(@RequestBody AjustesPedido pedido) {
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) {
            // Same test as noSite, but with its own message explaining that a value saved on the
            // cloud side would not reach the store.
            throw new IllegalStateException("O intervalo do aviso se ajusta no computador da loja. "
                    + "O que se grava aqui, no acesso online, não chega a ela "
                    + "— abra o PDV no computador da loja.");
        }
        Integer minutos = pedido.avisoIntervaloMin();
        // Example: 5 or null gives 400; 10 and 1440 are accepted; 1441 gives 400.
        if (minutos == null || minutos < MENOR_INTERVALO_MIN || minutos > MAIOR_INTERVALO_MIN) {
            throw new IllegalArgumentException(
                    "O intervalo do aviso vai de " + MENOR_INTERVALO_MIN + " a "
                    + MAIOR_INTERVALO_MIN + " minutos.");
        }
        // The minutes are stored as text under this key; whatever reads the setting converts them
        // back.
        configuracoes.grava("inventario.aviso_intervalo_min", String.valueOf(minutos));
        return ResponseEntity.noContent().build();
    }

    private boolean noSite() {
        return Origem.qualSou(configuracoes) == Origem.Qual.NUVEM;
    }

    /**
     * Registra o pedido para a loja executar e devolve 202 com o identificador dele.
     */
    private ResponseEntity<?> pedir(String inventarioUid, String tipo, Map<String, Object> corpo) {
        // The response carries only the request identifier returned by pedidos.criar, which also
        // receives the current user.
        return ResponseEntity.accepted().body(Map.of("pedidoUid", pedidos.criar(inventarioUid, tipo, corpo, quem())));
    }

    /**
     * O usuário da requisição atual, ou null se não houver.
     */
    private static Usuario quem() {
        // An absent user becomes null; each caller then turns it into null name and id before
        // calling the services.
        return QuemEstaUsando.agora().orElse(null);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> invalido(IllegalArgumentException e) {
        // The body has a fixed error code plus the exception message, so the service's text
        // reaches the client unchanged.
        return ResponseEntity.badRequest().body(Map.of(
                "erro", "inventario_invalido", "mensagem", e.getMessage()));
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> recusado(IllegalStateException e) {
        // Refusals such as cancelling an already-applied inventory or acting from the cloud side
        // come back as 409 with the service's message.
        return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of(
                "erro", "inventario_recusado", "mensagem", e.getMessage()));
    }
}
