/*
 * Drives the running program over HTTP, as the till does, to check login, team management and
 * supervisor release. Both tests create their own operator with a random suffix, because every
 * class extending ProgramaNoAr shares one database and an existing login answers 409. The first
 * test follows one user's life: create, sign in, change password, sign out, deactivate, lock. The
 * second checks that a discount above the free limit is blocked until a supervisor authorizes it,
 * and that the authorization is used up once.
 */
package br.com.norberel.pdv.acesso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Entrada, equipe e liberação do supervisor, pelo HTTP do programa no ar. */
class AcessoTest extends ProgramaNoAr {

    /**
     * Eight random characters keep logins and product codes unique when the shared database
     * already holds earlier runs.
     */
    private final String sufixo = UUID.randomUUID().toString().substring(0, 8);

    private Resposta entra(String login, String senha) {
        // Sends no session token and returns the whole response, so callers can check the status
        // or read the token.
        return chama("POST", "/api/acesso/entrar", Map.of("login", login, "senha", senha), null);
    }

    @Test
    void equipeEntraTrocaSenhaSaiETrancaPorSenhaErrada() throws Exception {
        String dono = dono();
        String login = "op-" + sufixo;
        var criado = chama("POST", "/api/acesso/usuarios",
                Map.of("nome", "Operadora", "login", login.toUpperCase(), "senha", "senha-op-1", "perfil", "operador"), dono);
        assertEquals(200, criado.status());
        assertEquals(login, criado.corpo().path("login").asText());
        assertEquals("OPERADOR", criado.corpo().path("perfil").asText());
        long id = criado.corpo().path("id").asLong();
        // The same login again, now in lower case, is a conflict.
        assertEquals(409, chama("POST", "/api/acesso/usuarios",
                Map.of("nome", "Outra", "login", login, "senha", "senha-op-1"), dono).status());
        assertEquals(200, chama("GET", "/api/acesso/usuarios", null, dono).status());

        String op = entra(login, "senha-op-1").corpo().path("token").asText();
        assertEquals(login, chama("GET", "/api/acesso/eu", null, op).corpo().path("login").asText());
        assertEquals(401, chama("GET", "/api/acesso/eu", null, null).status());
        // An operator calling an owner-only route gets 403 with error code "so_dono".
        var soDono = chama("GET", "/api/acesso/usuarios", null, op);
        assertEquals(403, soDono.status());
        assertEquals("so_dono", soDono.corpo().path("erro").asText());
        // An operator cannot edit a user, not even to give one the "admin" profile.
        assertEquals(403, chama("PUT", "/api/acesso/usuarios/" + id, Map.of("nome", "X", "perfil", "admin"), op).status());

        assertEquals(204, chama("PUT", "/api/acesso/usuarios/" + id,
                Map.of("nome", "Operadora Dois", "perfil", "operador"), dono).status());
        // o dono troca a senha: a sessão velha cai
        assertEquals(400, chama("POST", "/api/acesso/usuarios/" + id + "/senha", Map.of("senha", "curta"), dono).status());
        // "curta" (five characters) was refused with 400. An owner reset then ends the operator's
        // open session, so the old token gets 401.
        assertEquals(204, chama("POST", "/api/acesso/usuarios/" + id + "/senha", Map.of("senha", "senha-op-2"), dono).status());
        assertEquals(401, chama("GET", "/api/acesso/eu", null, op).status());
        assertEquals(404, chama("POST", "/api/acesso/usuarios/999999/senha", Map.of("senha", "senha-op-2"), dono).status());

        // A new token is needed after every password change, because each change or sign-out kills
        // the previous one.
        op = entra(login, "senha-op-2").corpo().path("token").asText();
        assertEquals(401, chama("POST", "/api/acesso/minha-senha",
                Map.of("senhaAtual", "errada-000", "senhaNova", "senha-op-3"), op).status());
        assertEquals(204, chama("POST", "/api/acesso/minha-senha",
                Map.of("senhaAtual", "senha-op-2", "senhaNova", "senha-op-3"), op).status());
        op = entra(login, "senha-op-3").corpo().path("token").asText();
        assertEquals(204, chama("POST", "/api/acesso/sair", null, op).status());
        assertEquals(401, chama("GET", "/api/acesso/eu", null, op).status());
        // Quem entrou com "Authorization: Bearer" também sai por ele.
        op = entra(login, "senha-op-3").corpo().path("token").asText();
        // Uses a separate request because chama only sends X-Sessao.
        assertEquals(204, HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + porta + "/api/acesso/sair")).header("Authorization", "Bearer " + op)
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        assertEquals(401, chama("GET", "/api/acesso/eu", null, op).status());

        // desativada não entra; reativada, volta
        assertEquals(204, chama("DELETE", "/api/acesso/usuarios/" + id, null, dono).status());
        // Deactivation blocks sign-in with 401 even with the right password. Reactivating restores
        // it.
        assertEquals(401, entra(login, "senha-op-3").status());
        assertEquals(204, chama("POST", "/api/acesso/usuarios/" + id + "/reativar", null, dono).status());
        assertEquals(200, entra(login, "senha-op-3").status());

        // cinco erros (o padrão) trancam; nem a senha certa passa até o dono reativar
        for (int i = 0; i < 5; i++) assertEquals(401, entra(login, "errada-" + i).status());
        // After five wrong tries even the correct password is refused, with code "aguarde" and
        // status 429. Reactivation by the owner clears the lock.
        assertEquals("aguarde", entra(login, "senha-op-3").corpo().path("erro").asText());
        assertEquals(429, entra(login, "senha-op-3").status());
        chama("POST", "/api/acesso/usuarios/" + id + "/reativar", null, dono);
        assertEquals(200, entra(login, "senha-op-3").status());
    }

    @Test
    void descontoAcimaDoLivrePedeLiberacaoQueOSupervisorDaUmaVez() {
        String dono = dono();
        String login = "caixa-" + sufixo;
        chama("POST", "/api/acesso/usuarios",
                Map.of("nome", "Caixa", "login", login, "senha", "senha-caixa", "perfil", "operador"), dono);
        String op = entra(login, "senha-caixa").corpo().path("token").asText();
        long produto = chama("POST", "/api/produtos", Map.of("descricao", "Sabao " + sufixo, "codigoInterno", "LB" + sufixo,
                "unidadeVenda", "UN", "precoVenda", 10, "precoCusto", 5, "ncm", "10063021", "csosn", "102"), dono)
                .corpo().path("id").asLong();

        // 100 cents off 1000 is 10%, above the free 5%, so a release is required.
        var exige = chama("GET", "/api/liberacoes/exige?acao=desconto&totalCent=1000&descontoCent=100", null, op).corpo();
        assertTrue(exige.path("exigeLiberacao").asBoolean());
        assertEquals(5, exige.path("descontoLivrePct").asInt());

        long venda = chama("POST", "/api/vendas", null, op).corpo().path("id").asLong();
        var comItem = chama("POST", "/api/vendas/" + venda + "/itens", Map.of("produtoId", produto, "quantidade", 1), op);
        // Half the item total, a 50% discount; a product at 10 with quantity 1 would give 5.
        BigDecimal metade = new BigDecimal(comItem.corpo().path("total").asText()).divide(BigDecimal.TWO);
        var barrado = chama("POST", "/api/vendas/" + venda + "/desconto", Map.of("valor", metade), op);
        assertEquals(403, barrado.status());
        assertEquals("precisa_liberacao", barrado.corpo().path("erro").asText());

        // o operador não libera; senha errada não libera; o dono libera com o login em maiúsculas
        var pedido = new java.util.HashMap<String, Object>(Map.of("acao", "desconto", "login", login,
                "senha", "senha-caixa", "vendaId", venda));
        // The requesting operator's own credentials do not authorize, and a wrong owner password
        // does not either.
        assertEquals(403, chama("POST", "/api/liberacoes", pedido, op).status());
        pedido.putAll(Map.of("login", "DONO", "senha", "senha-errada"));
        assertEquals(403, chama("POST", "/api/liberacoes", pedido, op).status());
        pedido.put("senha", "senha-do-dono");
        var liberado = chama("POST", "/api/liberacoes", pedido, op);
        assertEquals(200, liberado.status());
        assertTrue(liberado.corpo().path("liberado").asBoolean());

        var comDesconto = chama("POST", "/api/vendas/" + venda + "/desconto", Map.of("valor", metade), op);
        assertEquals(200, comDesconto.status());
        // compareTo ignores scale, so 5 and 5.00 count as equal.
        assertEquals(0, metade.compareTo(new BigDecimal(comDesconto.corpo().path("desconto").asText())));
        // uma liberação serve uma vez: aumentar de novo pede outra
        assertEquals(403, chama("POST", "/api/vendas/" + venda + "/desconto", Map.of("valor", metade.add(BigDecimal.ONE)), op).status());
        // Cancels the sale so it does not stay open in the database the other classes share.
        chama("POST", "/api/vendas/" + venda + "/cancelar", Map.of("motivo", "teste"), dono);
    }
}
