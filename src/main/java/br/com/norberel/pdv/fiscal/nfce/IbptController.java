/*
 * Exposes the IBPT table under /api/fiscal/ibpt: one handler reports its situation for today's
 * date, and the other imports an uploaded file for today's date. Both delegate to ImportadorIbpt.
 * An invalid-file error from the importer is mapped to 400.
 */
package br.com.norberel.pdv.fiscal.nfce;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/fiscal/ibpt")
public class IbptController {

    private final ImportadorIbpt importador;

    public IbptController(ImportadorIbpt importador) {
        this.importador = importador;
    }

    /** Situação da tabela IBPT na data de hoje. */
    @GetMapping
    public ImportadorIbpt.Situacao situacao() {
        // The date is read from the server clock on each call, so the answer depends on the day of
        // the request.
        return importador.situacao(LocalDate.now());
    }

    /** Recebe a tabela baixada do IBPT. */
    @PostMapping(consumes = "multipart/form-data")
    public ImportadorIbpt.Resultado importar(@RequestParam("arquivo") MultipartFile arquivo)
            throws IOException {
        // The whole upload is read into memory, and the importer receives the raw bytes.
        return importador.importar(arquivo.getBytes(), LocalDate.now());
    }

    @ExceptionHandler(ImportadorIbpt.ArquivoInvalido.class)
    public ResponseEntity<Map<String, Object>> invalido(RuntimeException e) {
        // Maps only ImportadorIbpt.ArquivoInvalido to 400 with the tabela_ibpt_invalida code and
        // the exception message. Other errors, such as the IOException from reading the upload,
        // are left to Spring's default handling.
        return ResponseEntity.badRequest().body(Map.of(
                "erro", "tabela_ibpt_invalida",
                "mensagem", e.getMessage()));
    }
}
