/*
 * REST endpoints for the fiscal sheet. GET returns the CSV from PlanilhaFiscal.exportar, and two
 * multipart POSTs pass the uploaded bytes to previa or aplicar and return the Resultado as the
 * body. PlanilhaInvalida thrown by the service becomes a 400 carrying a small error map.
 */
package br.com.norberel.pdv.produto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** Baixa a planilha fiscal e recebe de volta a planilha preenchida. */
@RestController
@RequestMapping("/api/produtos/planilha-fiscal")
public class PlanilhaFiscalController {

    private final PlanilhaFiscal planilha;

    public PlanilhaFiscalController(PlanilhaFiscal planilha) { this.planilha = planilha; }

    /** todos=false: só os que travam a emissão. todos=true: o cadastro fiscal inteiro. */
    @GetMapping
    public ResponseEntity<byte[]> baixar(@RequestParam(defaultValue = "false") boolean todos) {
        String nome = todos ? "cadastro-fiscal-completo.csv" : "produtos-que-travam-a-nota.csv";
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + nome + "\"")
                .contentType(new MediaType("text", "csv", StandardCharsets.UTF_8))
                .body(planilha.exportar(todos));
    }

    /**
     * Preview only: nothing is written, and the returned Resultado has gravado set to false.
     */
    @PostMapping(value = "/previa", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public PlanilhaFiscal.Resultado previa(@RequestParam("arquivo") MultipartFile arquivo) throws IOException {
        return planilha.previa(arquivo.getBytes());
    }

    @PostMapping(value = "/aplicar", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public PlanilhaFiscal.Resultado aplicar(@RequestParam("arquivo") MultipartFile arquivo) throws IOException {
        // The call goes through the injected Spring bean, so the @Transactional on aplicar takes
        // effect.
        return planilha.aplicar(arquivo.getBytes());
    }

    // planilha inválida: 400 com a mensagem explicando o que está errado
    @ExceptionHandler(PlanilhaFiscal.PlanilhaInvalida.class)
    public ResponseEntity<Map<String, Object>> invalida(RuntimeException e) {
        // Catches only PlanilhaInvalida from this controller's handlers; the body pairs a fixed
        // error code with the service's message.
        return ResponseEntity.badRequest().body(Map.of("erro", "planilha_invalida",
                "mensagem", e.getMessage()));
    }
}
