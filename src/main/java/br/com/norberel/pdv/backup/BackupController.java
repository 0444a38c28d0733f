package br.com.norberel.pdv.backup;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** A seção Ajustes → Cópia de segurança: ver a situação e fazer agora. */
@RestController
@RequestMapping("/api/backup")
public class BackupController {

    private final RotinaDeBackup rotina;

    public BackupController(RotinaDeBackup rotina) {
        this.rotina = rotina;
    }

    @GetMapping
    public RotinaDeBackup.Situacao situacao() {
        // pasta() creates the copies folder if it does not exist yet.
        return rotina.situacao();
    }

    /** O botão: cópia agora (e envio para a nuvem, se configurada). */
    @PostMapping("/agora")
    public Backup.Resultado agora() {
        // A cloud failure does not fail this call. It comes back in erroDaNuvem with a normal
        // response, and only CopiaRuim becomes a 500 here.
        return rotina.fazerAgora();
    }

    /** Copiou ruim: a mensagem vai inteira para a tela (500). */
    @ExceptionHandler(Backup.CopiaRuim.class)
    public ResponseEntity<Map<String, Object>> copiaRuim(Backup.CopiaRuim e) {
        // These handlers apply only to this controller's endpoints.
        return ResponseEntity.status(500).body(Map.of("erro", "copia_ruim", "mensagem", e.getMessage()));
    }

    /** A nuvem não aceitou o envio (502). */
    @ExceptionHandler(EnvioParaNuvem.NuvemIndisponivel.class)
    public ResponseEntity<Map<String, Object>> semNuvem(EnvioParaNuvem.NuvemIndisponivel e) {
        return ResponseEntity.status(502).body(Map.of("erro", "nuvem_indisponivel", "mensagem", e.getMessage()));
    }
}
