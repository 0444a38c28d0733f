/*
 * Drives the inventory HTTP API of the running application as the owner and as operator logins. It
 * covers sector and settings rules, and a full count with review, recount, stock application and
 * closing. It also covers a partial inventory that is cancelled and a site request run through
 * RecebimentoDoInventario. The helpers create products, sectors, users and count entries through
 * the same API the phone uses, with unique names per run. Only one inventory may be open at a
 * time, so abre closes any leftover one first and the tests work in any order on the shared
 * database.
 */
package br.com.norberel.pdv.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/** O inventário pelo celular, pela API, na loja: setores, contagem, revisão, aplicação, fechamento e cancelamento. */
class InventarioTest extends ProgramaNoAr {

    private static final String API = "/api/inventario";

    @Autowired
    JdbcClient jdbc;

    @Autowired
    RecebimentoDoInventario recebimento;

    /**
     * A nanoTime suffix keeps descriptions unique across runs. Prices go as strings and the
     * starting stock in whole units; the call must answer 201 and return the new id.
     */
    private long produto(String nome, String custo, int saldo) {
        var r = chama("POST", "/api/produtos", Map.of("descricao", nome + " " + System.nanoTime(),
                "precoCusto", custo, "precoVenda", "20.00", "saldoInicial", saldo), dono());
        assertEquals(201, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("id").asLong();
    }

    private String setor(String nome, boolean areaDeVenda) {
        var r = chama("POST", API + "/setores", Map.of("nome", nome + " " + System.nanoTime() % 100000,
                "areaDeVenda", areaDeVenda), dono());
        assertEquals(200, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("uid").asText();
    }

    private String pessoa(String login) {
        // The result of creating the user is not checked; only the login below must work, and it
        // returns the session token.
        chama("POST", "/api/acesso/usuarios", Map.of("nome", "Contador " + login, "login", login,
                "senha", "senha-" + login, "perfil", "operador"), dono());
        return chama("POST", "/api/acesso/entrar", Map.of("login", login, "senha", "senha-" + login), null)
                .corpo().path("token").asText();
    }

    /** Um lançamento como o celular manda; produto ou código lido, e a hora com fuso. */
    private static Map<String, Object> conta(String uid, String setor, Long produto, String codigo, long milesimos,
                                             String modo, OffsetDateTime em) {
        // Quantities are in thousandths, so 8000 is 8 units. Map.of rejects null values and cannot
        // be changed, so the optional fields are added to a HashMap only when given.
        var l = new HashMap<String, Object>(Map.of("uid", uid, "setorUid", setor, "quantidadeMilesimo", milesimos,
                "modo", modo, "contadoEm", em.toString()));
        if (produto != null) l.put("produtoId", produto);
        if (codigo != null) l.put("codigoLido", codigo);
        return l;
    }

    private JsonNode lanca(String inv, String token, Map<?, ?>... lancamentos) {
        // All entries go in one batch. The status is 200 even when some are refused, since each
        // entry's outcome comes back in the body.
        var r = chama("POST", API + "/" + inv + "/lancamentos", Map.of("lancamentos", List.of(lancamentos)), token);
        assertEquals(200, r.status(), String.valueOf(r.corpo()));
        return r.corpo();
    }

    private JsonNode conferencia(String inv, long produto) {
        // Fails the test if the panel has no line for the product.
        return StreamSupport.stream(chama("GET", API + "/" + inv + "/painel", null, dono()).corpo()
                        .path("conferencias").spliterator(), false)
                .filter(c -> c.path("produtoId").asLong() == produto).findFirst().orElseThrow();
    }

    private HttpResponse<String> catalogo(String etiqueta) throws Exception {
        // A raw client is used so the ETag, If-None-Match and bare status code can be handled.
        var pedido = HttpRequest.newBuilder(URI.create("http://localhost:" + porta + API + "/catalogo"))
                .header("Authorization", "Bearer " + dono());
        if (etiqueta != null) pedido.header("If-None-Match", etiqueta);
        return HttpClient.newHttpClient().send(pedido.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Abre um inventário; o que tiver ficado aberto por outro teste é fechado antes. */
    private String abre(Map<String, Object> pedido) {
        String t = dono();
        var aberto = chama("GET", API + "/atual", null, t).corpo().path("inventario");
        if (aberto.hasNonNull("uid")) chama("POST", API + "/" + aberto.path("uid").asText() + "/fechar", null, t);
        var r = chama("POST", API, pedido, t);
        assertEquals(200, r.status(), String.valueOf(r.corpo()));
        assertEquals("aberto", r.corpo().path("status").asText());
        assertEquals(409, chama("POST", API, Map.of("nome", "Outro", "tipo", "geral"), t).status());
        return r.corpo().path("uid").asText();
    }

    @Test
    void setoresEIntervaloDoAviso() {
        String t = dono();
        String nome = "Gondola " + System.nanoTime() % 100000;
        String frente = chama("POST", API + "/setores", Map.of("nome", nome, "areaDeVenda", true), t)
                .corpo().path("uid").asText();
        // The same name in upper case is refused, and no areaDeVenda is needed to hit that rule.
        var mesmoNome = chama("POST", API + "/setores", Map.of("nome", nome.toUpperCase()), t);
        assertEquals(400, mesmoNome.status());
        assertEquals("inventario_invalido", mesmoNome.corpo().path("erro").asText());

        var alterado = chama("PUT", API + "/setores/" + frente, Map.of("nome", "Gondola central " + System.nanoTime(),
                "ordem", 90), t).corpo();
        assertTrue(alterado.path("areaDeVenda").asBoolean()); // o que não veio fica como estava
        assertEquals(90, alterado.path("ordem").asInt());
        // An unknown sector uid gives 400, not 404.
        assertEquals(400, chama("PUT", API + "/setores/nao-existe", Map.of("nome", "x"), t).status());
        assertTrue(chama("GET", API + "/setores", null, t).corpo().findValues("uid").stream()
                .anyMatch(u -> u.asText().equals(frente)));

        // An interval of 5 is refused and 45 is accepted. The last call sets it to 120 so 45 does
        // not stay behind.
        assertEquals(400, chama("PUT", API + "/ajustes", Map.of("avisoIntervaloMin", 5), t).status());
        assertEquals(204, chama("PUT", API + "/ajustes", Map.of("avisoIntervaloMin", 45), t).status());
        assertEquals(45, chama("GET", API + "/ajustes", null, t).corpo().path("avisoIntervaloMin").asInt());
        assertEquals(204, chama("PUT", API + "/ajustes", Map.of("avisoIntervaloMin", 120), t).status());
    }

    @Test
    void contagemPeloCelularRevisaoAplicacaoEFechamento() throws Exception {
        String t = dono();
        String caio = pessoa("caio-inventario");
        String bia = pessoa("bia-inventario");
        long arroz = produto("Arroz inventariado", "4.00", 10);
        long feijao = produto("Feijao inventariado", "2.00", 10);
        long oleo = produto("Oleo inventariado", "1.00", 10);
        long sal = produto("Sal nao contado", "3.00", 6);
        String frente = setor("Frente de loja", true);
        String fundo = setor("Fundo", false);

        String inv = abre(Map.of("nome", "Inventário geral", "tipo", "geral", "mostrarSaldo", true));
        var atual = chama("GET", API + "/atual", null, caio).corpo();
        assertEquals(inv, atual.path("inventario").path("uid").asText());
        assertEquals("loja", atual.path("lado").asText());

        var primeira = catalogo(null);
        assertEquals(200, primeira.statusCode());
        String etiqueta = primeira.headers().firstValue("ETag").orElseThrow();
        // Sending back the same ETag gives 304, so the phone can skip downloading an unchanged
        // catalogue.
        assertEquals(304, catalogo(etiqueta).statusCode());

        // O arroz na frente e no fundo, o feijão no fundo, um código sem cadastro.
        var antes = OffsetDateTime.now();
        // Of six entries, the one dated an hour ahead and the one with an unknown sector are
        // refused, so 4 are stored. Rice totals 8000 + 3000 = 11 units over two sectors.
        var lote = lanca(inv, t, conta("i13-a1", frente, arroz, null, 8000, "novo", antes),
                conta("i13-a2", fundo, arroz, null, 3000, "novo", antes),
                conta("i13-f1", fundo, feijao, null, 4000, "novo", antes),
                conta("i13-x1", fundo, null, "7890000013013", 2000, "novo", antes),
                conta("i13-futuro", frente, oleo, null, 1000, "novo", OffsetDateTime.now().plusHours(1)),
                conta("i13-sem-setor", "nao-existe", oleo, null, 1000, "novo", antes));
        assertEquals(4, lote.path("gravados").asInt());
        assertEquals(List.of("i13-futuro", "i13-sem-setor"), lote.path("recusados").findValues("uid").stream()
                .map(JsonNode::asText).toList());
        // Sending the same uid again is counted as repeated, not stored a second time.
        assertEquals(1, lanca(inv, t, conta("i13-a1", frente, arroz, null, 8000, "novo", antes))
                .path("repetidos").asInt());

        // Caio soma um feijão; só ele ou o dono anulam.
        lanca(inv, caio, conta("i13-f2", fundo, feijao, null, 1000, "somar", antes));
        assertEquals(5000, conferencia(inv, feijao).path("contadoMilesimo").asLong());
        var anula = Map.of("anulacoes", List.of(Map.of("uid", "i13-an1", "lancamentoUid", "i13-f2")));
        // Another operator's annulment is refused; the author's is stored, and the count drops
        // back to 4000.
        assertEquals(1, chama("POST", API + "/" + inv + "/anulacoes", anula, bia).corpo().path("recusados").size());
        assertEquals(1, chama("POST", API + "/" + inv + "/anulacoes", anula, caio).corpo().path("gravados").asInt());
        assertEquals(4000, conferencia(inv, feijao).path("contadoMilesimo").asLong());
        // Since zero: the 4 stored entries plus the somar one make 5; refused and repeated entries
        // are not listed.
        var fatia = chama("GET", API + "/" + inv + "/lancamentos?desdeLancamento=0&desdeAnulacao=0", null, caio).corpo();
        assertEquals(5, fatia.path("lancamentos").size());
        assertEquals("i13-f2", fatia.path("anulacoes").get(0).path("lancamentoUid").asText());

        assertEquals(204, chama("PUT", API + "/" + inv + "/setores/" + frente + "/estado",
                Map.of("concluido", true), caio).status());
        assertTrue(chama("GET", API + "/atual", null, caio).corpo().path("setores").findParents("uid").stream()
                .anyMatch(s -> s.path("uid").asText().equals(frente) && s.path("concluido").asBoolean()));

        // Revisão: o código lido vira óleo; o feijão vai para a recontagem, só no setor que o contou.
        var painel = chama("GET", API + "/" + inv + "/painel", null, t).corpo();
        assertEquals("7890000013013", painel.path("naoEncontrados").get(0).path("codigoLido").asText());
        // An entry that already has a product cannot be linked again.
        assertEquals(400, chama("POST", API + "/" + inv + "/vinculos",
                Map.of("lancamentoUid", "i13-a1", "produtoId", oleo), t).status()); // já tem produto
        assertEquals(204, chama("POST", API + "/" + inv + "/vinculos",
                Map.of("lancamentoUid", "i13-x1", "produtoId", oleo), t).status());
        // The unread code now counts as oil: 2000. The refused oil entries add nothing.
        assertEquals(2000, conferencia(inv, oleo).path("contadoMilesimo").asLong());

        assertEquals(204, chama("POST", API + "/" + inv + "/recontagens", Map.of("produtos", List.of(feijao)), t).status());
        var recontar = chama("GET", API + "/" + inv + "/recontar", null, caio).corpo();
        assertEquals(feijao, recontar.get(0).path("produtoId").asLong());
        // Only the sector that counted the beans is pending for recount.
        assertEquals("[\"" + fundo + "\"]", recontar.get(0).path("setoresPendentes").toString());
        assertTrue(conferencia(inv, feijao).path("bloqueada").asBoolean());
        // While the recount is pending, the product is blocked and applying it is refused.
        var recusada = chama("POST", API + "/" + inv + "/aplicar", Map.of("modo", "selecionados",
                "produtos", List.of(feijao)), t).corpo();
        assertEquals(0, recusada.path("aplicados").asInt());
        assertEquals(feijao, recusada.path("recusas").get(0).path("produtoId").asLong());
        Thread.sleep(1100); // a recontagem tem de vir depois do pedido, que tem a hora em segundos
        // Replacing with 5000 clears the pending recount, and the beans now count 5.
        lanca(inv, t, conta("i13-f3", fundo, feijao, null, 5000, "substituir", OffsetDateTime.now()));
        assertEquals(0, chama("GET", API + "/" + inv + "/recontar", null, caio).corpo().size());

        // Vendeu 2 arrozes depois da contagem: o saldo fica 8, e os saldos do celular mostram isso.
        String venda = "/api/vendas/" + ok("POST", "/api/vendas", m(), t).path("id").asLong();
        ok("POST", venda + "/itens", m("produtoId", arroz, "quantidade", 2), t);
        assertEquals("fechada", ok("POST", venda + "/fechar", m("pagamentos", List.of(
                m("formaPagamentoId", 1, "valor", 40, "recebido", 40))), t).path("status").asText());
        // Stock seen by the phone: 10 − 2 = 8 units.
        assertEquals(8000, chama("GET", API + "/" + inv + "/saldos", null, caio).corpo()
                .path("saldos").path(String.valueOf(arroz)).asLong());

        // This call sends the session in X-Sessao instead of a Bearer header.
        var planilha = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + porta
                + API + "/" + inv + "/divergencias.csv")).header("X-Sessao", t).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        assertEquals((byte) 0xEF, planilha[0]); // o CSV sai com a marca do UTF-8

        var aplicado = chama("POST", API + "/" + inv + "/aplicar", Map.of("modo", "todos",
                "produtos", List.of()), t).corpo();
        // Three products are applied. Rice was 10 in the system at count time (8 now + 2 sold
        // since) and counted 11, a difference of +1, so 8 + 1 = 9. Beans go from 10 to the counted
        // 5.
        assertEquals(3, aplicado.path("aplicados").asInt(), aplicado.toString());
        assertEquals(9.0, chama("GET", "/api/produtos/" + arroz, null, t).corpo().path("saldo").asDouble());
        assertEquals(5.0, chama("GET", "/api/produtos/" + feijao, null, t).corpo().path("saldo").asDouble());
        var arrozVisto = conferencia(inv, arroz);
        assertEquals(10000, arrozVisto.path("sistemaMilesimo").asLong()); // 8 agora + 2 vendidos depois da contagem
        assertEquals(1000, arrozVisto.path("diferencaMilesimo").asLong());
        // The inventory stock movement for rice goes in with 1000 thousandths.
        assertEquals("E 1000", jdbc.sql("SELECT sentido || ' ' || quantidade_milesimo FROM estoque_movimentos"
                + " WHERE produto_id = :p AND tipo = 'inventario'").param("p", arroz).query(String.class).single());

        // Once stock has been applied, the inventory can no longer be cancelled.
        assertEquals(409, chama("POST", API + "/" + inv + "/cancelar", null, t).status());
        // Rice was counted, so only the uncounted salt is zeroed.
        var resumo = chama("POST", API + "/" + inv + "/fechar", Map.of("zerar", List.of(sal, arroz)), t).corpo();
        assertEquals(3, resumo.path("contados").asInt());
        assertEquals(3, resumo.path("aplicados").asInt());
        assertEquals(1, resumo.path("zerados").asInt());
        assertEquals(400, resumo.path("sobrasCent").asLong());             // 1 arroz a 4,00
        // Beans 5 × 2.00 = 1000, oil 8 × 1.00 = 800 (10 down to 2), salt 6 × 3.00 = 1800.
        assertEquals(1000 + 800 + 1800, resumo.path("faltasCent").asLong()); // 5 feijões, 8 óleos, 6 sais zerados
        assertEquals(0.0, chama("GET", "/api/produtos/" + sal, null, t).corpo().path("saldo").asDouble());
        assertEquals("fechado", chama("GET", API + "/" + inv + "/detalhe", null, t).corpo()
                .path("inventario").path("status").asText());

        // Contagem que chega depois do fechamento entra fora do prazo e não mexe em nada.
        assertEquals(1, lanca(inv, caio, conta("i13-tarde", frente, arroz, null, 1000, "novo", OffsetDateTime.now()))
                .path("gravados").asInt());
        assertEquals(1, jdbc.sql("SELECT fora_do_prazo FROM inv_lancamentos WHERE uid = 'i13-tarde'")
                .query(Integer.class).single());
        // Closing an already closed inventory is refused.
        assertEquals(409, chama("POST", API + "/" + inv + "/fechar", null, t).status());
    }

    @Test
    void inventarioParcialSemSaldoECancelado() {
        String t = dono();
        String inv = abre(Map.of("nome", "Parcial", "tipo", "parcial", "categorias", List.of(77, 3, 77)));
        assertEquals(404, chama("GET", API + "/" + inv + "/saldos", null, t).status()); // não mostra saldo
        assertEquals(204, chama("POST", API + "/" + inv + "/cancelar", null, t).status());
        // Cancelling twice: the second call is refused.
        assertEquals(409, chama("POST", API + "/" + inv + "/cancelar", null, t).status());
        var visto = StreamSupport.stream(chama("GET", API + "/historico", null, t).corpo().spliterator(), false)
                .filter(i -> i.path("uid").asText().equals(inv)).findFirst().orElseThrow();
        assertEquals("cancelado", visto.path("status").asText());
        assertEquals("[3,77]", visto.path("categorias").toString());
        // After cancelling, there is no current inventory.
        assertFalse(chama("GET", API + "/atual", null, t).corpo().path("inventario").hasNonNull("uid"));
    }

    /** O pedido que o site manda pelo canal: a loja executa uma vez e responde; o que não cabe volta recusado. */
    @Test
    void pedidoDoSiteExecutadoNaLoja() {
        String inv = abre(Map.of("nome", "Pedido do site", "tipo", "geral"));
        // The nanoTime suffix keeps uids unique per run. The fechar uid is longer, so ORDER BY
        // length(uid) puts the cancel request first.
        String cancelar = "i13-pedido-" + System.nanoTime();
        String fechar = cancelar + "-fechar";
        var pedido = new Mensagem(cancelar, 1, "pedido", Map.of("uid", cancelar, "inventarioUid", inv,
                "tipo", "cancelar", "corpo", Map.of(), "pedidoEm", "2026-01-05 10:00:00", "usuarioNome", "Ana no site"));
        recebimento.aplicar(pedido);
        recebimento.aplicar(pedido); // a mesma mensagem de novo não executa nem responde outra vez
        // The fechar request reaches an inventory that is already cancelled, so it ends refused.
        recebimento.aplicar(new Mensagem(fechar, 1, "pedido", Map.of("uid", fechar, "inventarioUid", inv,
                "tipo", "fechar", "corpo", Map.of("zerar", List.of()))));

        assertEquals("cancelado", chama("GET", API + "/" + inv + "/detalhe", null, dono()).corpo()
                .path("inventario").path("status").asText());
        assertEquals(List.of("feito", "recusado"), jdbc.sql("SELECT estado FROM inv_pedidos WHERE uid IN (:u)"
                + " ORDER BY length(uid)").param("u", List.of(cancelar, fechar)).query(String.class).list());
        // Exactly one reply mentions the cancel uid, so the repeated message produced no second
        // reply.
        assertEquals(1, jdbc.sql("SELECT COUNT(*) FROM inv_saida WHERE tipo = 'pedido_resposta' AND corpo LIKE :u")
                .param("u", "%\"" + cancelar + "\"%").query(Integer.class).single());
    }
}
