package br.com.norberel.pdv.nuvem;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Expoe o proprio retrato para a tela mostrar a loja em tempo real, sem
 * depender da nuvem. O mesmo retrato e o que vai para o painel.
 */
@RestController
@RequestMapping("/api/nuvem")
public class PulsoController {

    private final PulsoDaLoja pulso;

    public PulsoController(PulsoDaLoja pulso) {
        this.pulso = pulso;
    }

    @GetMapping("/pulso")
    public PulsoDaLoja.Retrato pulso() {
        return pulso.agora();
    }
}
