/*
 * Serves read-only reports under /api/relatorios by handing each request to one of four injected
 * collaborators: RelatorioConsulta for the summary, daily, payment-form, best-seller and
 * accountant rows; VendasDetalhadas for sale lists and details; AnaliseDaLoja for hourly, weekday,
 * register, stock and product views; and PacoteDoContador for the monthly package. Optional desde
 * and ate strings reach the collaborators unchanged. The CSV export is the one endpoint that
 * builds its body here, from the rows RelatorioConsulta returns. The month endpoints parse
 * competencia as a YearMonth, and a parse failure becomes a 400 through the handler at the end of
 * the class.
 */
package br.com.norberel.pdv.relatorio;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Relatórios e exports: resumo, por dia, forma de pagamento, mais vendidos e o extrato para o contador. */
@RestController
@RequestMapping("/api/relatorios")
public class RelatorioController {

    private final RelatorioConsulta consulta;
    private final VendasDetalhadas vendasDetalhadas;
    private final AnaliseDaLoja analise;
    private final PacoteDoContador pacote;

    /**
     * Spring matches each constructor parameter by type, so the parameter order can differ from
     * the field order without affecting injection.
     */
    public RelatorioController(
            RelatorioConsulta consulta,
            PacoteDoContador pacote,
            VendasDetalhadas vendasDetalhadas,
            AnaliseDaLoja analise) {
        this.analise = analise;
        this.consulta = consulta;
        this.vendasDetalhadas = vendasDetalhadas;
        this.pacote = pacote;
    }

    @GetMapping("/resumo")
    public RelatorioConsulta.ResumoPeriodo resumo(
            @RequestParam(required = false) String desde, @RequestParam(required = false) String ate) {
        // Either bound may be absent; RelatorioConsulta turns a null or blank value into SQL NULL,
        // which leaves that side of the period open. With only ate given, every closed sale up to
        // and including that day counts.
        return consulta.resumo(desde, ate);
    }

    @GetMapping("/por-dia")
    public List<RelatorioConsulta.VendaPorDia> porDia(
            @RequestParam(required = false) String desde, @RequestParam(required = false) String ate) {
        return consulta.porDia(desde, ate);
    }

    @GetMapping("/por-forma-pagamento")
    public List<RelatorioConsulta.VendaPorForma> porForma(
            @RequestParam(required = false) String desde, @RequestParam(required = false) String ate) {
        return consulta.porFormaDePagamento(desde, ate);
    }

    @GetMapping("/vendas-detalhadas")
    public List<VendasDetalhadas.NaLista> vendasDetalhadas(
            @RequestParam String de,
            @RequestParam String ate,
            @RequestParam(required = false) Long usuarioId,
            @RequestParam(required = false) Long formaId,
            @RequestParam(required = false) Long produtoId,
            @RequestParam(required = false) Integer hora,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "200") int limite) {
        // Unlike the other period endpoints, de and ate are required here, and a request without
        // them fails before listar runs; limite defaults to 200 and reaches listar as given.
        return vendasDetalhadas.listar(de, ate, usuarioId, formaId, produtoId, hora, status, limite);
    }

    // A análise da loja.

    @GetMapping("/por-hora")
    public List<AnaliseDaLoja.PorHora> porHora(
            @RequestParam(required = false) String desde, @RequestParam(required = false) String ate) {
        return analise.porHora(desde, ate);
    }

    @GetMapping("/por-dia-da-semana")
    public List<AnaliseDaLoja.PorDiaDaSemana> porDiaDaSemana(
            @RequestParam(required = false) String desde, @RequestParam(required = false) String ate) {
        return analise.porDiaDaSemana(desde, ate);
    }

    @GetMapping("/caixas")
    public List<AnaliseDaLoja.SessaoDeCaixa> caixas(
            @RequestParam(required = false) String desde, @RequestParam(required = false) String ate) {
        return analise.caixas(desde, ate);
    }

    @GetMapping("/estoque")
    public AnaliseDaLoja.RetratoDoEstoque estoque() {
        return analise.estoque();
    }

    @GetMapping("/produto/{produtoId}")
    public AnaliseDaLoja.FichaDoProduto produto(
            @PathVariable long produtoId,
            @RequestParam(required = false) String desde,
            @RequestParam(required = false) String ate) {
        return analise.produto(produtoId, desde, ate);
    }

    /** O detalhe de uma venda. */
    @GetMapping("/vendas-detalhadas/{vendaId}")
    public VendasDetalhadas.Detalhe detalheDaVenda(@PathVariable long vendaId) {
        return vendasDetalhadas.detalhe(vendaId);
    }

    @GetMapping("/mais-vendidos")
    public List<RelatorioConsulta.ProdutoVendido> maisVendidos(
            @RequestParam(required = false) String desde,
            @RequestParam(required = false) String ate,
            @RequestParam(defaultValue = "50") int limite) {
        // Math.clamp keeps the LIMIT between 1 and 500, so 0 becomes 1, 1000 becomes 500 and the
        // default 50 stays.
        return consulta.maisVendidos(desde, ate, Math.clamp(limite, 1, 500));
    }

    /**
     * O contador: cada item de cada venda do período, em CSV.
     * Separador `;`, fim de linha CRLF e BOM no começo.
     */
    @GetMapping(value = "/contador.csv", produces = "text/csv; charset=UTF-8")
    public ResponseEntity<byte[]> paraOContador(
            @RequestParam(required = false) String desde, @RequestParam(required = false) String ate) {
        // The byte order mark goes first so that readers which look for it treat the file as
        // UTF-8; getBytes encodes it as three bytes.
        var csv = new StringBuilder("\uFEFF");
        // The header is joined without linhaCsv quoting, which works because none of the fixed
        // names contains a semicolon, quote or line break. Its 13 names must stay in the same
        // order as the columns from linhasParaOContador.
        csv.append(String.join(";", RelatorioConsulta.CABECALHO_CONTADOR)).append("\r\n");
        for (var linha : consulta.linhasParaOContador(desde, ate)) {
            // Each row goes through linhaCsv for quoting, and every row, including the last, ends
            // in CRLF.
            csv.append(RelatorioConsulta.linhaCsv(linha)).append("\r\n");
        }
        // A missing desde becomes "inicio" and a missing ate becomes today's server date, e.g.
        // "norberel-pdv-inicio-a-" plus today's ISO date and ".csv". Blank values are not replaced
        // here, so desde="" yields "norberel-pdv--a-…".
        var nome = "norberel-pdv-%s-a-%s.csv"
                .formatted(desde == null ? "inicio" : desde, ate == null ? LocalDate.now().toString() : ate);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + nome + "\"")
                .contentType(MediaType.parseMediaType("text/csv; charset=UTF-8"))
                .body(csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** O resumo do pacote do mês. */
    @GetMapping("/contador/resumo")
    public PacoteDoContador.Resumo resumoDoPacote(@RequestParam String competencia) {
        // competencia must be in year-month form, yyyy-MM. Anything else makes YearMonth.parse
        // throw DateTimeParseException, answered 400 below.
        return pacote.resumo(YearMonth.parse(competencia));
    }

    /** O pacote do mês para o contador, em zip. */
    @GetMapping("/contador/pacote.zip")
    public ResponseEntity<byte[]> pacoteDoContador(@RequestParam String competencia) {
        // YearMonth.parse accepts only yyyy-MM and otherwise throws DateTimeParseException, which
        // competenciaInvalida turns into a 400 before montar is called.
        var mes = YearMonth.parse(competencia);
        var zip = pacote.montar(mes);
        // The download name comes from the same parsed month as the zip contents, so the two
        // always refer to one competência.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + pacote.nomeDoArquivo(mes) + "\"")
                .contentType(MediaType.parseMediaType("application/zip"))
                .body(zip);
    }

    /** Competência fora do formato yyyy-MM: 400 com a mensagem, como as outras recusas. */
    @ExceptionHandler(DateTimeParseException.class)
    public ResponseEntity<Map<String, Object>> competenciaInvalida(DateTimeParseException e) {
        // getParsedString returns the text that failed to parse, so the message repeats the
        // rejected competência back to the caller.
        return ResponseEntity.badRequest().body(Map.of("erro", "recusado",
                "mensagem", "Competência inválida: " + e.getParsedString() + " (use aaaa-MM)."));
    }
}
