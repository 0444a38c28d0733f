/*
 * Exposes the product catalogue over HTTP under /api/produtos. Reads go straight to
 * ProdutoRepositorio, NcmConsulta or ConsultaDePreco, while creation, update and classification
 * suggestions go through ProdutoServico. Every endpoint that returns a product converts it with
 * ProdutoDto.de using the current date, so the effective price reflects the day of the request. A
 * ProdutoInvalido thrown while handling these endpoints is turned into a 400 body that names the
 * offending field.
 */
package br.com.norberel.pdv.produto;

import java.time.LocalDate;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Cadastro de produtos: lista com busca, consulta, criação e atualização. */
@RestController
@RequestMapping("/api/produtos")
public class ProdutoController {

    private final ProdutoRepositorio repositorio;
    private final ProdutoServico servico;
    private final NcmConsulta ncm;
    private final ConsultaDePreco consultas;

    public ProdutoController(
            ProdutoRepositorio repositorio,
            ProdutoServico servico,
            NcmConsulta ncm,
            ConsultaDePreco consultas) {
        this.repositorio = repositorio;
        this.servico = servico;
        this.ncm = ncm;
        this.consultas = consultas;
    }

    /** Busca na tabela NCM (até 30 itens). */
    @GetMapping("/ncm")
    public List<NcmConsulta.Item> ncm(@RequestParam(name = "q", required = false) String termo) {
        // The term may be null when q is absent, and the cap of 30 results is fixed here rather
        // than taken from the request.
        return this.ncm.buscar(termo, 30);
    }

    /**
     * Busca/recorte do cadastro. {@code filtro} é repetível; o padrão é "TODOS". O total do recorte
     * e a página voltam na mesma chamada.
     *
     * @param pagina  página de exibição (0-based)
     * @param limite  itens por página (entre 1 e 500)
     */
    @GetMapping
    public Map<String, Object> listar(
            @RequestParam(name = "q", required = false) String termo,
            @RequestParam(name = "filtro", defaultValue = "TODOS") List<String> filtros,
            @RequestParam(name = "limite", defaultValue = "50") int limite,
            @RequestParam(name = "pagina", defaultValue = "0") int pagina) {
        // The date is captured once so every item in the page computes its effective price against
        // the same day.
        LocalDate hoje = LocalDate.now();
        // Out-of-range sizes are pulled into bounds rather than rejected, so limite 0 becomes 1
        // and limite 1000 becomes 500.
        int tamanho = Math.clamp(limite, 1, 500);
        var recorte = filtros.stream().map(ProdutoRepositorio.Filtro::de).toList();
        // The offset is page times size, and a negative page counts as page 0, so pagina 2 with
        // limite 50 skips 100 rows.
        var achados =
                repositorio.filtrar(termo, recorte, tamanho, Math.max(0, pagina) * tamanho);
        // total counts every match for the term and filters regardless of paging, totalGeral
        // counts the whole catalogue, and quantidade is only the size of the returned page.
        return Map.of(
                "total", repositorio.contar(termo, recorte),
                "totalGeral", repositorio.total(),
                "quantidade", achados.size(),
                "itens", achados.stream().map(p -> ProdutoDto.de(p, hoje)).toList());
    }

    @GetMapping("/{id}")
    public ResponseEntity<ProdutoDto> porId(@PathVariable long id) {
        // An unknown id yields an empty 404 rather than an error body.
        return repositorio.porId(id)
                .map(p -> ResponseEntity.ok(ProdutoDto.de(p, LocalDate.now())))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    /**
     * Cria um produto novo; responde 201. Dados inválidos barram com 400 e o campo causador.
     */
    @PostMapping
    public ResponseEntity<ProdutoDto> criar(
            @RequestBody ProdutoServico.Dados dados,
            @RequestParam(name = "parecidoCom", required = false) Long parecidoCom) {
        // parecidoCom is optional and is handed to the service unchanged, so it may be null.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(ProdutoDto.de(servico.criar(dados, parecidoCom), LocalDate.now()));
    }

    /**
     * Sugestão de classificação ao cadastrar, por semelhança (descrição e/ou código); 204 sem sugestão.
     */
    @GetMapping("/classificacao-sugerida")
    public ResponseEntity<ClassificacaoPorSemelhanca.Sugestao> classificacaoSugerida(
            @RequestParam(name = "descricao", required = false) String descricao,
            @RequestParam(name = "codigo", required = false) String codigo) {
        // The service takes a list of codes, so a single code is wrapped and a missing code
        // becomes an empty list.
        return servico.sugerirClassificacao(descricao, codigo == null ? List.of() : List.of(codigo))
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @PutMapping("/{id}")
    public ProdutoDto atualizar(@PathVariable long id, @RequestBody ProdutoServico.Dados dados) {
        return ProdutoDto.de(servico.atualizar(id, dados), LocalDate.now());
    }

    /**
     * This handler applies to ProdutoInvalido thrown from this controller's endpoints and reports
     * the exception's field and message to the client.
     */
    @ExceptionHandler(ProdutoServico.ProdutoInvalido.class)
    public ResponseEntity<Map<String, Object>> invalido(ProdutoServico.ProdutoInvalido e) {
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "produto_invalido", "campo", e.campo(), "mensagem", e.getMessage()));
    }

    /**
     * Consulta de preço pelo código informado (sem espaços nas pontas); 404 se não encontrar.
     */
    @GetMapping("/consulta/{codigo}")
    public ResponseEntity<ConsultaDePreco.Consulta> consulta(@PathVariable String codigo) {
        // The code is trimmed before lookup, unlike the /codigo/{codigo} endpoint, which passes
        // the path value as received.
        return consultas.porCodigo(codigo.trim())
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    @GetMapping("/codigo/{codigo}")
    public ResponseEntity<ProdutoDto> porCodigo(@PathVariable String codigo) {
        // The lookup is by barcode, and a miss gives an empty 404.
        return repositorio.porCodigoBarras(codigo)
                .map(p -> ResponseEntity.ok(ProdutoDto.de(p, LocalDate.now())))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }
}
