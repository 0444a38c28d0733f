/*
 * Exercises customer and supplier records through the HTTP API: the mod-11 document check,
 * creation with formatted input, search, duplicate rejection, the NF-e readiness list,
 * deactivation and reactivation, and what an operator may and may not do. Random names, documents
 * and phones keep each run apart from rows left by earlier runs in the shared database.
 */
package br.com.norberel.pdv.cadastro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/** Clientes e fornecedores: busca, criação, edição, desativação e reativação. */
class CadastroTest extends ProgramaNoAr {

    /** Um CPF válido e novo (mód-11 como na regra). */
    private static String cpf() {
        // nextInt's upper bound is exclusive, so the base always has exactly nine digits and %09d
        // never pads.
        var d = new StringBuilder(String.format("%09d", ThreadLocalRandom.current().nextInt(100_000_000, 999_999_999)));
        for (int pos = 9; pos <= 10; pos++) {
            int soma = 0;
            // Weights run from pos+1 down to 2, so the first digit uses 10..2 over nine digits and
            // the second 11..2 over ten, including the first check digit. For 529982247 the sums
            // are 295 (remainder 9, digit 2) and 347 (remainder 6, digit 5), giving 52998224725.
            for (int i = 0; i < pos; i++) soma += (d.charAt(i) - '0') * (pos + 1 - i);
            // A remainder of 0 or 1 gives 0; any other gives 11 minus it, which is always a single
            // digit.
            d.append(soma % 11 < 2 ? 0 : 11 - soma % 11);
        }
        return d.toString();
    }

    @Test
    void documentosPorModulo11ComCnpjAlfanumerico() {
        assertTrue(Clientes.documentoValido("529.982.247-25"));
        assertFalse(Clientes.documentoValido("529.982.247-24"));
        // Repeated digits are refused even though their mod-11 check digits come out as 1 and 1.
        assertFalse(Clientes.documentoValido("111.111.111-11"));
        assertTrue(Clientes.documentoValido("11.222.333/0001-81"));
        assertFalse(Clientes.documentoValido("11.222.333/0001-82"));
        // The alphanumeric CNPJ is accepted in lower case as well.
        assertTrue(Clientes.documentoValido("12.abc.345/01de-35"));
        assertFalse(Clientes.documentoValido("12.ABC.345/01DE-36"));
        assertTrue(Clientes.documentoValido(cpf()));
    }

    @Test
    void clientesEFornecedoresDoCadastroAoReativar() {
        String t = dono();
        String nome = "Cad-" + UUID.randomUUID();
        String doc = cpf();
        String fone = String.valueOf(ThreadLocalRandom.current().nextLong(10_000_000_000L, 99_999_999_999L));
        // The CPF goes in with dots and hyphen; the next line shows only its digits are stored.
        long id = chama("POST", "/api/clientes", Map.of("nome", nome, "documento", doc.substring(0, 3) + "."
                + doc.substring(3, 6) + "." + doc.substring(6, 9) + "-" + doc.substring(9), "telefone", fone,
                "limiteCreditoCent", 30000, "ativo", true), t).corpo().path("id").asLong();
        assertEquals(doc, chama("GET", "/api/clientes/" + id, null, t).corpo().path("documento").asText());
        // Searching by part of the phone number finds the customer.
        assertEquals(id, chama("GET", "/api/clientes?q=" + fone.substring(2), null, t).corpo().get(0).path("id").asLong());
        var repetido = chama("POST", "/api/clientes", Map.of("nome", "Outro", "documento", doc, "ativo", true), t);
        assertEquals(400, repetido.status());
        assertTrue(repetido.corpo().path("mensagem").asText().contains("cadastro " + id));
        assertEquals(400, chama("POST", "/api/clientes", Map.of("nome", "X", "documento", "52998224724",
                "ativo", true), t).status());
        assertEquals(404, chama("GET", "/api/clientes/987654321", null, t).status());

        var falta = chama("GET", "/api/clientes/" + id + "/falta-para-nfe", null, t).corpo();
        assertFalse(falta.path("pode").asBoolean());
        // Before the address is filled, two items are missing for an NF-e; after the update below
        // none remain.
        assertEquals(2, falta.path("falta").size());
        assertEquals(200, chama("PUT", "/api/clientes/" + id, Map.ofEntries(Map.entry("nome", nome),
                Map.entry("documento", doc), Map.entry("logradouro", "Rua A"), Map.entry("bairro", "Centro"),
                Map.entry("municipio", "Campinas"), Map.entry("uf", "SP"), Map.entry("cep", "13010000"),
                Map.entry("codigoMunicipio", "3509502"), Map.entry("limiteCreditoCent", 40000),
                Map.entry("ativo", true)), t).status());
        assertTrue(chama("GET", "/api/clientes/" + id + "/falta-para-nfe", null, t).corpo().path("pode").asBoolean());
        assertEquals(40000, chama("GET", "/api/clientes/" + id, null, t).corpo().path("limiteCreditoCent").asLong());

        // DELETE only deactivates: plain search hides the record, inativos=true still finds it,
        // and reativar brings it back.
        assertEquals(200, chama("DELETE", "/api/clientes/" + id, null, t).status());
        assertEquals(0, chama("GET", "/api/clientes?q=" + nome, null, t).corpo().size());
        assertEquals(1, chama("GET", "/api/clientes?inativos=true&q=" + nome, null, t).corpo().size());
        chama("POST", "/api/clientes/" + id + "/reativar", null, t);
        assertTrue(chama("GET", "/api/clientes/" + id, null, t).corpo().path("ativo").asBoolean());

        // O operador cadastra, mas sem crédito; editar e desativar são do dono.
        String login = "cad" + ThreadLocalRandom.current().nextInt(1_000_000);
        chama("POST", "/api/acesso/usuarios", Map.of("nome", "Caixa", "login", login, "senha", "senha-do-caixa",
                "perfil", "operador"), t);
        String caixa = chama("POST", "/api/acesso/entrar", Map.of("login", login, "senha", "senha-do-caixa"), null)
                .corpo().path("token").asText();
        // The operator asks for a 999.99 limit and free credit, but the stored record ends up with
        // limit 0 and creditoLivre false.
        long doCaixa = chama("POST", "/api/clientes", Map.of("nome", "Cad " + UUID.randomUUID(),
                "limiteCreditoCent", 99999, "creditoLivre", true, "ativo", true), caixa).corpo().path("id").asLong();
        var criado = chama("GET", "/api/clientes/" + doCaixa, null, t).corpo();
        assertEquals(0, criado.path("limiteCreditoCent").asLong());
        assertFalse(criado.path("creditoLivre").asBoolean());
        assertEquals(403, chama("PUT", "/api/clientes/" + doCaixa, Map.of("nome", "Y", "ativo", true), caixa).status());
        assertEquals(403, chama("DELETE", "/api/clientes/" + doCaixa, null, caixa).status());

        String razao = "Forn-" + UUID.randomUUID();
        // Twelve-character base of 1, seven random digits and 0001; the search below uses this
        // base without the appended 00.
        String cnpj = "1" + String.format("%07d", ThreadLocalRandom.current().nextInt(10_000_000)) + "0001";
        long forn = chama("POST", "/api/fornecedores", Map.of("razaoSocial", razao, "documento", cnpj + "00",
                "ativo", true), t).corpo().path("id").asLong();
        assertEquals(400, chama("POST", "/api/fornecedores", Map.of("razaoSocial", "Outro", "documento", cnpj + "00",
                "ativo", true), t).status());
        assertEquals(forn, chama("GET", "/api/fornecedores?q=" + cnpj, null, t).corpo().get(0).path("id").asLong());
        assertEquals(200, chama("PUT", "/api/fornecedores/" + forn, Map.of("razaoSocial", razao,
                "nomeFantasia", "Fantasia", "documento", cnpj + "00", "ativo", true), t).status());
        assertEquals("Fantasia", chama("GET", "/api/fornecedores/" + forn, null, t).corpo().path("nomeFantasia").asText());
        assertEquals(403, chama("DELETE", "/api/fornecedores/" + forn, null, caixa).status());
        chama("DELETE", "/api/fornecedores/" + forn, null, t);
        assertEquals(0, chama("GET", "/api/fornecedores?q=" + razao, null, t).corpo().size());
        chama("POST", "/api/fornecedores/" + forn + "/reativar", null, t);
        assertEquals(1, chama("GET", "/api/fornecedores?q=" + razao, null, t).corpo().size());
    }
}
