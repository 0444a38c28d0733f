package br.com.norberel.pdv.inventario;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.SincroniaTest.Nuvem;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** O canal do inventário leva as mensagens da loja ao site e traz as do site, pela NuvemSubstituta. */
class CanalDoInventarioTest extends ProgramaNoAr {

    @Autowired CorreioDoInventario correio;
    @Autowired ConfiguracaoServico configuracoes;

    @AfterAll
    static void devolve(@Autowired ConfiguracaoServico configuracoes) {
        Nuvem.devolver(configuracoes);
    }

    @Test
    void setorDaLojaVaiEOSetorDoSiteVem() throws Exception {
        String dono = dono();
        String nome = "Corredor " + UUID.randomUUID().toString().substring(0, 8);
        assertTrue(chama("POST", "/api/inventario/setores", Map.of("nome", nome, "areaDeVenda", true), dono).status() < 300);
        String doSite = UUID.randomUUID().toString();
        Nuvem.pede("POST", "/pdv/inventario", Map.of("origem", "nuvem", "mensagens", List.of(Map.of(
                "uid", UUID.randomUUID().toString(), "v", 1, "tipo", "setor", "corpo", Map.of("uid", doSite,
                        "nome", "Depósito do site", "areaDeVenda", false, "ativo", true, "ordem", 9,
                        "atualizadoEm", "2026-01-02 03:04:05")))));
        Nuvem.ligar(configuracoes);
        try {
            // Uma rodada do relógio pode estar em curso: tenta de novo até a mensagem ir.
            for (int i = 0; i < 20 && !tem(Nuvem.pede("GET", "/pdv/inventario?desde=0&limite=1000&origem=nuvem", null)
                    .corpo().path("mensagens"), nome); i++) {
                correio.rodada();
                Thread.sleep(100);
            }
            assertTrue(tem(Nuvem.pede("GET", "/pdv/inventario?desde=0&limite=1000&origem=nuvem", null)
                    .corpo().path("mensagens"), nome));
            assertTrue(chama("GET", "/api/inventario/setores", null, dono).corpo().toString().contains(doSite));

            configuracoes.grava("nuvem.token", "token-errado");
            assertTrue(correio.rodada().erro().contains("401"));
            assertTrue(configuracoes.texto("inventario.erro_do_canal", "").contains("401"));
        } finally {
            Nuvem.desligar(configuracoes);
        }
    }

    private static boolean tem(JsonNode mensagens, String nome) {
        for (JsonNode m : mensagens) {
            if (m.path("tipo").asText().equals("setor") && m.path("corpo").path("nome").asText().equals(nome)) return true;
        }
        return false;
    }
}
