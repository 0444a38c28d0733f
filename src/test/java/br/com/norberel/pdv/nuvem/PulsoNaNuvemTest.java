package br.com.norberel.pdv.nuvem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.SincroniaTest.Nuvem;

import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** O retrato da loja na tela e o pulso que vai para a nuvem (NuvemSubstituta). */
class PulsoNaNuvemTest extends ProgramaNoAr {

    @Autowired EnvioDoPulso envio;
    @Autowired ConfiguracaoServico configuracoes;

    @AfterAll
    static void devolve(@Autowired ConfiguracaoServico configuracoes) {
        Nuvem.devolver(configuracoes);
    }

    @Test
    void retratoNaTelaEPulsoNaNuvem() throws Exception {
        var retrato = chama("GET", "/api/nuvem/pulso", null, dono());
        assertEquals(200, retrato.status());
        assertEquals(LocalDate.now().toString(), retrato.corpo().path("dia").asText());
        assertTrue(retrato.corpo().path("hoje").has("cupons"));
        assertTrue(retrato.corpo().path("fiscal").has("estado"));

        Nuvem.ligar(configuracoes);
        try {
            envio.enviar();
            var guardado = JSON.readTree(Files.readString(Nuvem.pastaDaLoja().resolve("pulso.json")));
            assertEquals(LocalDate.now().toString(), guardado.path("retrato").path("dia").asText());
            assertTrue(guardado.path("retrato").path("estoque").has("produtos"));

            Files.delete(Nuvem.pastaDaLoja().resolve("pulso.json"));
            configuracoes.grava("nuvem.token", "token-errado");
            envio.enviar();
            assertFalse(Files.exists(Nuvem.pastaDaLoja().resolve("pulso.json")));
        } finally {
            Nuvem.desligar(configuracoes);
        }
    }
}
