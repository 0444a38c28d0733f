/*
 * Checks settings, company data, fiscal readiness and shortcut keys through the running program's
 * HTTP API, each with an owner token and an operator token. The operator reads but gets 403 on the
 * writes tried; a secret setting comes back empty with flags, company data is validated and
 * normalized on save, and shortcuts are checked for conflicts and reserved keys before saving.
 */
package br.com.norberel.pdv.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/** Configurações, empresa, prontidão fiscal e teclas de atalho, pelo HTTP do programa no ar. */
class ConfiguracaoTest extends ProgramaNoAr {

    @Autowired
    JdbcClient jdbc;

    private String operador(String dono) {
        // nanoTime keeps the login unique; no perfil is sent, and this user gets 403 on every
        // write tried below.
        String login = "cfg-" + System.nanoTime();
        chama("POST", "/api/acesso/usuarios", Map.of("nome", "Op", "login", login, "senha", "senha-cfg-1"), dono);
        return chama("POST", "/api/acesso/entrar", Map.of("login", login, "senha", "senha-cfg-1"), null)
                .corpo().path("token").asText();
    }

    /**
     * Finds the first element whose field text equals valor; the AssertionError names the missing
     * value instead of failing later on a missing node.
     */
    private static JsonNode linha(JsonNode lista, String campo, String valor) {
        for (JsonNode n : lista) if (valor.equals(n.path(campo).asText())) return n;
        throw new AssertionError(valor + " não veio");
    }

    @Test
    void configuracaoGravaOSegredoVoltaVazioEEmpresaConfereOCnpj() {
        String dono = dono(), op = operador(dono);
        assertEquals(200, chama("GET", "/api/saude", null, null).status());
        assertEquals(403, chama("PUT", "/api/configuracoes/caixa.desconto_livre_pct", Map.of("valor", "50"), op).status());
        var gravado = chama("PUT", "/api/configuracoes/teste.cor", Map.of("valor", "azul"), dono);
        assertTrue(gravado.corpo().path("gravado").asBoolean());
        assertEquals("azul", linha(chama("GET", "/api/configuracoes", null, op).corpo(), "chave", "teste.cor")
                .path("valor").asText());

        // The current CSC (empty when the key has no row) is put back in finally so the test's
        // secret doesn't remain for other tests.
        String csc = jdbc.sql("SELECT valor FROM configuracoes WHERE chave = 'fiscal.csc'").query(String.class).optional().orElse("");
        try {
            chama("PUT", "/api/configuracoes/fiscal.csc", Map.of("valor", "CSC-SECRETO"), dono);
            JsonNode segredo = linha(chama("GET", "/api/configuracoes", null, op).corpo(), "chave", "fiscal.csc");
            // The secret is not echoed back: the value reads empty while preenchido and segredo
            // are true.
            assertEquals("", segredo.path("valor").asText());
            assertTrue(segredo.path("preenchido").asBoolean() && segredo.path("segredo").asBoolean());
        } finally {
            chama("PUT", "/api/configuracoes/fiscal.csc", Map.of("valor", csc), dono);
        }

        // Copied into a HashMap because the Map.of result can't be modified and the CNPJ is
        // replaced below.
        var empresa = new HashMap<String, Object>(Map.of("cnpj", "11.222.333/0001-82", "razaoSocial", "Mercadinho Teste LTDA",
                "nomeFantasia", "Mercadinho", "crt", 1, "codigoMunicipio", "3106200", "municipio", "Belo Horizonte",
                "inscricaoEstadual", "062.307.904/0081", "cep", "30.140-071", "telefone", "(31) 3333-4444"));
        // The check digits 82 are wrong (81 is valid), so the error names the cnpj field.
        var recusada = chama("PUT", "/api/configuracoes/empresa", empresa, dono);
        assertEquals(400, recusada.status());
        assertEquals("empresa_invalida", recusada.corpo().path("erro").asText());
        assertEquals("cnpj", recusada.corpo().path("campo").asText());
        empresa.put("cnpj", "11.222.333/0001-81");
        assertEquals(403, chama("PUT", "/api/configuracoes/empresa", empresa, op).status());
        var salva = chama("PUT", "/api/configuracoes/empresa", empresa, dono);
        assertEquals(200, salva.status());
        // Punctuation is stripped from CNPJ and CEP, and uf and codigoUf, which were not sent, are
        // filled in by the server.
        assertEquals("11222333000181", salva.corpo().path("cnpj").asText());
        assertEquals("30140071", salva.corpo().path("cep").asText());
        assertEquals("MG", salva.corpo().path("uf").asText());
        assertEquals(31, salva.corpo().path("codigoUf").asInt());
        assertEquals("Mercadinho", chama("GET", "/api/configuracoes/empresa", null, op).corpo().path("nomeFantasia").asText());
        // The unauthenticated state endpoint shows the new trade name as the store name.
        assertEquals("Mercadinho", chama("GET", "/api/acesso/estado", null, null).corpo().path("loja").asText());

        var prontidao = chama("GET", "/api/configuracoes/prontidao-fiscal", null, op);
        assertEquals(200, prontidao.status());
        assertTrue(prontidao.corpo().path("faltando").isArray());
        // pronto is true exactly when the faltando list is empty.
        assertEquals(prontidao.corpo().path("faltando").isEmpty(), prontidao.corpo().path("pronto").asBoolean());
        assertTrue(prontidao.corpo().has("proximoNumero") && prontidao.corpo().has("homologacao"));
    }

    @Test
    void atalhoRecusaConflitoEReservadaERestauraOPadrao() {
        String dono = dono(), op = operador(dono);
        var lista = chama("GET", "/api/atalhos", null, op).corpo();
        // The list has one row per default shortcut.
        assertEquals(AtalhoServico.PADRAO.size(), lista.size());
        assertEquals("F2", chama("GET", "/api/atalhos/mapa", null, op).corpo().path("buscar_produto").asText());
        assertEquals(403, chama("PUT", "/api/atalhos/ir_financeiro", Map.of("tecla", "Alt+X"), op).status());

        // global conflita com caixa, sem olhar maiúsculas; caixa e pagamento não conflitam entre si
        var conflito = chama("PUT", "/api/atalhos/ir_financeiro", Map.of("tecla", "f2"), dono);
        assertEquals(400, conflito.status());
        assertEquals("atalho_invalido", conflito.corpo().path("erro").asText());
        assertEquals(400, chama("PUT", "/api/atalhos/pagamento_pix", Map.of("tecla", "Alt+V"), dono).status());
        // Enter is refused for sangria as a reserved key, and an action that doesn't exist is
        // refused too.
        assertEquals(400, chama("PUT", "/api/atalhos/sangria", Map.of("tecla", "Enter"), dono).status());
        assertEquals(400, chama("PUT", "/api/atalhos/nao_existe", Map.of("tecla", "Alt+Z"), dono).status());
        // pix may take F2, already used by buscar_produto, because payment and register shortcuts
        // don't conflict.
        assertEquals(200, chama("PUT", "/api/atalhos/pagamento_pix", Map.of("tecla", "F2"), dono).status());
        // Surrounding spaces are trimmed before saving, and the empty key below clears the
        // shortcut.
        assertEquals(200, chama("PUT", "/api/atalhos/ir_financeiro", Map.of("tecla", " Alt+X "), dono).status());
        assertEquals(200, chama("PUT", "/api/atalhos/buscar_produto", Map.of("tecla", ""), dono).status());
        var mapa = chama("GET", "/api/atalhos/mapa", null, op).corpo();
        assertEquals("Alt+X", mapa.path("ir_financeiro").asText());
        assertEquals("", mapa.path("buscar_produto").asText());

        // Restoring defaults puts the changed shortcuts back: buscar_produto to F2, pagamento_pix
        // to Alt+2, and ir_financeiro away from Alt+X.
        assertEquals(200, chama("POST", "/api/atalhos/restaurar-padrao", null, dono).status());
        mapa = chama("GET", "/api/atalhos/mapa", null, op).corpo();
        assertEquals("F2", mapa.path("buscar_produto").asText());
        assertEquals("Alt+2", mapa.path("pagamento_pix").asText());
        assertFalse(mapa.path("ir_financeiro").asText().equals("Alt+X"));
    }
}
