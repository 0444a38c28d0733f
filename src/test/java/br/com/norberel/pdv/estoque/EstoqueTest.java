/*
 * Tests stock and counting through the API, then checks the resulting rows directly in the
 * database. Tests cover losses, adjustments and manual entries with their movement book, and the
 * chaining of movement balances and costs. They also cover count confidence and the count queue,
 * stock implementation with zeroing, and one direct unit check of count timestamps. Product names
 * get a nanoTime suffix so repeated creation does not clash. The operador helper supplies a
 * non-owner session for the 403 checks.
 */
package br.com.norberel.pdv.estoque;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/** Estoque e contagem pela API: perdas, ajustes, entrada sem nota, confiança, implantação, zerar. */
class EstoqueTest extends ProgramaNoAr {

    @Autowired
    JdbcClient jdbc;

    /**
     * Passes saldoInicial only when given, so null means the product starts with no opening
     * movement. Fails at once unless creation returns 201.
     */
    private long produto(String nome, String custo, Number saldoInicial) {
        var dados = new HashMap<String, Object>(Map.of("descricao", nome + " " + System.nanoTime(),
                "precoCusto", custo, "precoVenda", "15.00"));
        if (saldoInicial != null) dados.put("saldoInicial", saldoInicial);
        var r = chama("POST", "/api/produtos", dados, dono());
        assertEquals(201, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("id").asLong();
    }

    private double saldo(long produtoId) {
        return chama("GET", "/api/produtos/" + produtoId, null, dono()).corpo().path("saldo").asDouble();
    }

    /**
     * The result of creating the user is not checked. A second call in the same run depends only
     * on the login succeeding with the fixed credentials.
     */
    private String operador() {
        String t = dono();
        chama("POST", "/api/acesso/usuarios",
                Map.of("nome", "Operador Estoque", "login", "op-estoque-8", "senha", "senha-op-8", "perfil", "operador"), t);
        return chama("POST", "/api/acesso/entrar", Map.of("login", "op-estoque-8", "senha", "senha-op-8"), null)
                .corpo().path("token").asText();
    }

    /**
     * Turns a JSON array into a List so the tests can use stream and index operations on it.
     */
    private static List<JsonNode> lista(JsonNode arr) {
        return StreamSupport.stream(arr.spliterator(), false).toList();
    }

    /**
     * Asks SQLite for local now shifted by a modifier such as "-1 hour". The value then has the
     * same clock and text format as the times the server stores.
     */
    private String agoraMenos(String desloca) {
        return jdbc.sql("SELECT datetime('now','localtime', :d)").param("d", desloca).query(String.class).single();
    }

    @Test
    void perdaAjusteEntradaSemNotaEOLivroDeMovimentos() {
        String t = dono();
        // Trace: 10 − 2 loss = 8. The loss without a reason is refused and leaves 8. Then −1.5
        // gives 6.5, and +12 gives 18.5.
        long p = produto("Arroz do livro", "10.00", 10);
        var perda = chama("POST", "/api/estoque/perdas",
                Map.of("produtoId", p, "quantidade", 2, "motivoPerdaId", 2, "observacao", "caiu"), t);
        assertEquals(8.0, perda.corpo().path("saldo").asDouble());
        var semMotivo = chama("POST", "/api/estoque/perdas", Map.of("produtoId", p, "quantidade", 1), t);
        assertEquals(400, semMotivo.status());
        assertEquals("estoque_invalido", semMotivo.corpo().path("erro").asText());
        assertEquals(8.0, saldo(p));

        assertEquals(6.5, chama("POST", "/api/estoque/ajustes", Map.of("produtoId", p, "quantidade", -1.5), t)
                .corpo().path("saldo").asDouble());
        // An operator session cannot post adjustments and gets 403. An owner session can.
        assertEquals(403, chama("POST", "/api/estoque/ajustes", Map.of("produtoId", p, "quantidade", 1), operador()).status());

        var entrada = chama("POST", "/api/estoque/entradas-manuais", Map.of("produtoId", p, "quantidade", 12,
                "custoUnitario", "4.80", "deQuem", "feira", "precoVenda", "16.00"), t);
        assertEquals(18.5, entrada.corpo().path("saldo").asDouble());
        // precoAntes is the catalog price before this entry, 15.00 from the helper. The entry then
        // sets the cost to 4.80 and the price to 16.00.
        assertEquals(15.0, entrada.corpo().path("precoAntes").asDouble());
        assertEquals(400, chama("POST", "/api/estoque/entradas-manuais", Map.of("produtoId", p, "quantidade", 0), t).status());
        var cadastro = chama("GET", "/api/produtos/" + p, null, t).corpo();
        assertEquals(4.8, cadastro.path("precoCusto").asDouble());
        assertEquals(16.0, cadastro.path("precoVenda").asDouble());
        // The manual entry writes exactly one cost-history row, with origin manual and cost 480
        // cents.
        assertEquals(1, jdbc.sql("SELECT COUNT(*) FROM produto_custo_historico WHERE produto_id = :p AND origem = 'manual'"
                + " AND custo_cent = 480").param("p", p).query(Integer.class).single());

        // The book lists the newest movement first, so the opening balance comes last. Its first
        // entry starts from the 6.5 left by the adjustment.
        var livro = lista(chama("GET", "/api/estoque/movimentos?produtoId=" + p, null, t).corpo());
        assertEquals(List.of("entrada_manual", "ajuste", "perda", "saldo_inicial"),
                livro.stream().map(m -> m.path("tipo").asText()).toList());
        assertEquals(6.5, livro.get(0).path("saldoAnterior").asDouble());
        // The −1.5 adjustment is recorded with sense S (out).
        assertEquals("S", livro.get(1).path("sentido").asText());
        // Only one loss is found because the loss refused for lacking a reason left no movement.
        var perdas = lista(chama("GET", "/api/estoque/movimentos?tipo=perda&produtoId=" + p + "&desde=2000-01-01", null, t).corpo());
        assertEquals("Quebra / avaria", perdas.get(0).path("motivoPerda").asText());
        assertEquals(1, perdas.size());
        // Uses >= because other data may add to the breakage total. This product alone contributes
        // 2 × 10.00 = 20.00.
        assertTrue(lista(chama("GET", "/api/estoque/perdas/por-motivo", null, t).corpo()).stream()
                .anyMatch(r -> r.path("categoria").asText().equals("quebra") && r.path("custo").asDouble() >= 20.0));
        assertTrue(lista(chama("GET", "/api/estoque/motivos-perda", null, t).corpo()).size() >= 5);
        // A large limit keeps this product inside the class C list even when other tests have
        // added products.
        assertTrue(lista(chama("GET", "/api/estoque/curva-abc?curva=c&limite=3000", null, t).corpo()).stream()
                .anyMatch(c -> c.path("produtoId").asLong() == p && c.path("curva").asText().equals("C")));
    }

    /** O motor: saldo anterior/posterior encadeados, custo pelo custo fino enquanto ele bate com o do cadastro. */
    @Test
    void movimentosEncadeiamOSaldoECustamPeloCustoFino() {
        String t = dono();
        // There is no opening balance, so the movement chain starts at 0 and losses drive the
        // balance negative.
        long p = produto("Acucar custo fino", "3.75", null);
        // The fine cost 374500 is stored alongside custo_cent 375, which matches the catalog cost
        // of 3.75.
        jdbc.sql("INSERT INTO produto_custo_fino (produto_id, custo_mcent, custo_cent, atualizado_em)"
                + " VALUES (:p, 374500, 375, datetime('now'))").param("p", p).update();
        // Quantities per movement: −10, −2.5, +5, −1. The adjustment costs 2.5 × 3.745 = 9.3625,
        // which is stored as 936.
        chama("POST", "/api/estoque/perdas", Map.of("produtoId", p, "quantidade", 10, "motivoPerdaId", 5), t);
        chama("POST", "/api/estoque/ajustes", Map.of("produtoId", p, "quantidade", -2.5), t);
        chama("POST", "/api/estoque/entradas-manuais", Map.of("produtoId", p, "quantidade", 5, "custoUnitario", "4.00"), t);
        chama("POST", "/api/estoque/perdas", Map.of("produtoId", p, "quantidade", 1, "motivoPerdaId", 5), t);

        var linhas = jdbc.sql("SELECT saldo_anterior_milesimo, saldo_posterior_milesimo, custo_total_cent, sentido"
                + " FROM estoque_movimentos WHERE produto_id = :p ORDER BY id").param("p", p)
                .query((rs, n) -> new Object[] {rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getString(4)}).list();
        // 10 × 3,745 pelo custo fino (não 10 × 3,75); a entrada vale o que custou; depois dela o
        // custo fino ficou velho e a perda de 1 sai pelo custo novo do cadastro.
        assertEquals(List.of(3745L, 936L, 2000L, 400L), linhas.stream().map(l -> (Long) l[2]).toList());
        assertEquals(List.of("S", "S", "E", "S"), linhas.stream().map(l -> (String) l[3]).toList());
        // Each row's saldo_anterior must equal the previous row's saldo_posterior, starting from
        // 0. In thousandths the chain ends at −10 − 2.5 + 5 − 1 = −8.5 = −8500.
        long anterior = 0;
        for (Object[] l : linhas) {
            assertEquals(anterior, (Long) l[0]);
            anterior = (Long) l[1];
        }
        assertEquals(-8500L, anterior);
        assertEquals(-8.5, saldo(p));
    }

    /** Contagem do dia, prateleira vazia, fila e reavaliação, com as regras de confiança. */
    @Test
    void confiancaFilaEContagem() {
        String t = dono();
        long negativo = produto("Fila negativo", "1.00", null);
        long contado = produto("Fila contado", "1.00", 5);
        long velho = produto("Fila velho", "1.00", 3);
        long vazou = produto("Fila vazou", "1.00", 10);
        long recente = produto("Fila recente", "1.00", 3);
        long nunca = produto("Fila nunca contado", "1.00", 2);
        long parado = produto("Fila nunca vendeu", "1.00", 2);
        // All five products are counted now. vazou is counted at its true 10, and negativo is
        // counted at 3 even though it had no balance.
        for (long p : List.of(contado, velho, vazou, recente, negativo)) {
            var r = chama("POST", "/api/contagem/" + p, Map.of("quantidade", p == vazou ? 10 : 3), t);
            assertEquals("contado", r.corpo().path("confianca").asText());
        }
        assertEquals(400, chama("POST", "/api/contagem/" + contado,
                Map.of("quantidade", 1, "contadoEm", "2020-01-01 10:00"), t).status());
        assertEquals(400, chama("POST", "/api/contagem/" + contado, Map.of(), t).status());
        // Counting vazou at 7 against a balance of 10 replaces the balance. This is the divergence
        // later reported for it.
        assertEquals(7.0, chama("POST", "/api/contagem/" + vazou, Map.of("quantidade", 7), t).corpo().path("saldo").asDouble());
        // negativo goes from 3 to −2.
        chama("POST", "/api/estoque/ajustes", Map.of("produtoId", negativo, "quantidade", -5), t);
        // Moves the anchor date back: 100 days for velho, and 30 days for vazou and recente.
        // Reevaluation then decides by age and by whether a gap was found.
        jdbc.sql("UPDATE estoque_saldo SET ancorado_em = datetime('now','localtime','-100 days') WHERE produto_id = :p")
                .param("p", velho).update();
        jdbc.sql("UPDATE estoque_saldo SET ancorado_em = datetime('now','localtime','-30 days') WHERE produto_id IN (:v, :r)")
                .param("v", vazou).param("r", recente).update();
        // A closed sale dated in 2020 gives one unit sold to every product except parado, so
        // parado counts as never sold. The finally block deletes the sale and its items again.
        jdbc.sql("INSERT INTO vendas (status, data_hora, total_cent) VALUES ('fechada', '2020-01-02 10:00:00', 600)").update();
        long venda = jdbc.sql("SELECT MAX(id) FROM vendas").query(Long.class).single();
        try {
            int seq = 0;
            for (long p : List.of(negativo, contado, velho, vazou, recente, nunca)) {
                jdbc.sql("INSERT INTO venda_itens (venda_id, sequencia, produto_id, quantidade_milesimo, total_cent)"
                        + " VALUES (:v, :s, :p, 1000, 100)").param("v", venda).param("s", ++seq).param("p", p).update();
            }
            var panorama = chama("POST", "/api/contagem/reavaliar", null, t);
            assertTrue(panorama.corpo().path("negativos").asInt() >= 1);
            Map<Long, String> confianca = new HashMap<>();
            // The row mapper is used only to fill the map, and list() is what makes the query run.
            jdbc.sql("SELECT produto_id, confianca FROM estoque_saldo").query((rs, n) ->
                    confianca.put(rs.getLong(1), rs.getString(2))).list();
            // negativo cai a desconhecido; 100 dias envelhece; 30 dias só envelhece quem achou buraco.
            assertEquals(List.of("desconhecido", "contado", "derivado", "derivado", "contado"),
                    List.of(negativo, contado, velho, vazou, recente).stream().map(confianca::get).toList());

            Map<Long, JsonNode> fila = new HashMap<>();
            lista(chama("GET", "/api/contagem/fila?limite=200", null, t).corpo())
                    .forEach(f -> fila.put(f.path("produtoId").asLong(), f));
            assertEquals("saldo_negativo", fila.get(negativo).path("motivo").asText());
            // A negative balance gets a priority of at least one billion, which puts it ahead of
            // the other reasons in the queue.
            assertTrue(fila.get(negativo).path("prioridade").asLong() >= 1_000_000_000L);
            assertTrue(fila.get(negativo).path("bastaConfirmarVazio").asBoolean());
            assertEquals("divergencia_apurada", fila.get(vazou).path("motivo").asText());
            assertEquals("giro_alto", fila.get(velho).path("motivo").asText());
            assertEquals("nunca_conferido", fila.get(nunca).path("motivo").asText());
            // contado and recente were counted recently with no divergence, and parado never sold,
            // so none of them is queued. nunca sold but was never counted.
            for (long fora : List.of(contado, recente, parado)) assertFalse(fila.containsKey(fora));

            // Confirming the shelf is empty sets the balance to 0 and removes the product from the
            // queue.
            var vazio = chama("POST", "/api/contagem/" + negativo + "/vazio", null, t);
            assertEquals(200, vazio.status());
            assertEquals(0.0, saldo(negativo));
            assertTrue(lista(chama("GET", "/api/contagem/fila?limite=200", null, t).corpo()).stream()
                    .noneMatch(f -> f.path("produtoId").asLong() == negativo));
            assertEquals(200, chama("GET", "/api/contagem/panorama", null, t).status());
        } finally {
            jdbc.sql("DELETE FROM venda_itens WHERE venda_id = :v").param("v", venda).update();
            jdbc.sql("DELETE FROM vendas WHERE id = :v").param("v", venda).update();
        }
    }

    @Test
    void implantacaoDoEstoqueEZerarSaldos() {
        String t = dono();
        String op = operador();
        long contado = produto("Implantacao contado", "2.00", null);
        long negativo = produto("Implantacao negativo", "2.00", null);
        chama("POST", "/api/estoque/ajustes", Map.of("produtoId", negativo, "quantidade", -2), t);
        // Starting is owner-only. A second start while one is running returns 409.
        assertEquals(403, chama("POST", "/api/contagem/implantacao/iniciar", Map.of(), op).status());
        var inicio = chama("POST", "/api/contagem/implantacao/iniciar", Map.of("zerarHerdado", false), t);
        assertEquals("EM_ANDAMENTO", inicio.corpo().path("estado").asText(), String.valueOf(inicio.corpo()));
        assertEquals(409, chama("POST", "/api/contagem/implantacao/iniciar", null, t).status());
        assertTrue(lista(chama("GET", "/api/contagem/implantacao/pendentes?limite=500", null, t).corpo()).stream()
                .anyMatch(p -> p.path("produtoId").asLong() == negativo));
        // contou 8 há uma hora; a perda de agora entra por cima da contagem
        chama("POST", "/api/contagem/" + contado, Map.of("quantidade", 8, "contadoEm", agoraMenos("-1 hour")), t);
        // The loss is posted after a count dated one hour earlier, so it sits on top of that
        // count. movimentadoDepois is −1, and apurado stays null until the implementation is
        // finalized.
        chama("POST", "/api/estoque/perdas", Map.of("produtoId", contado, "quantidade", 1, "motivoPerdaId", 4), t);
        JsonNode feita = lista(chama("GET", "/api/contagem/implantacao/contagens", null, t).corpo()).stream()
                .filter(c -> c.path("produtoId").asLong() == contado).findFirst().orElseThrow();
        assertEquals(-1.0, feita.path("movimentadoDepois").asDouble());
        assertTrue(feita.path("apurado").isNull());
        assertEquals(1, chama("GET", "/api/contagem/implantacao", null, t).corpo().path("contados").asInt());

        assertEquals(403, chama("POST", "/api/contagem/implantacao/finalizar", Map.of(), op).status());
        // On finalizing, the counted product ends at 8 − 1 = 7. The uncounted negative at −2 is
        // set to 0 because zerarNegativosNaoContados is true.
        var fim = chama("POST", "/api/contagem/implantacao/finalizar", Map.of("zerarNegativosNaoContados", true), t);
        assertEquals(200, fim.status(), String.valueOf(fim.corpo()));
        assertEquals(7.0, saldo(contado));
        assertEquals(0.0, saldo(negativo));
        var situacao = chama("GET", "/api/contagem/implantacao", null, t).corpo();
        assertEquals("CONCLUIDA", situacao.path("estado").asText());
        assertEquals(7.0, lista(chama("GET", "/api/contagem/implantacao/contagens", null, t).corpo()).get(0)
                .path("apurado").asDouble());
        // Finalizing a completed implementation returns 409.
        assertEquals(409, chama("POST", "/api/contagem/implantacao/finalizar", null, t).status());

        // zerar: só os negativos, depois tudo
        chama("POST", "/api/estoque/ajustes", Map.of("produtoId", negativo, "quantidade", -3), t);
        assertEquals(403, chama("POST", "/api/contagem/zerar-negativos", null, op).status());
        // Uses >= because other negatives may exist. The product that had dropped to −3 returns to
        // 0, while the positive 7 is left alone.
        assertTrue(chama("POST", "/api/contagem/zerar-negativos", null, t).corpo().path("zerados").asInt() >= 1);
        assertEquals(0.0, saldo(negativo));
        assertEquals(7.0, saldo(contado));
        assertEquals(403, chama("POST", "/api/contagem/zerar-tudo", null, op).status());
        // zerar-tudo also clears positive balances and leaves the confidence of the zeroed product
        // at desconhecido.
        assertEquals(200, chama("POST", "/api/contagem/zerar-tudo", null, t).status());
        assertEquals(0.0, saldo(contado));
        assertEquals("desconhecido", jdbc.sql("SELECT confianca FROM estoque_saldo WHERE produto_id = :p")
                .param("p", negativo).query(String.class).single());
    }

    @Test
    void horaDaContagemAceitaFormatosERecusaOFuturo() {
        // normalizaInstante is called directly, with null dependencies.
        var regra = new ConfiancaDoSaldo(null, null);
        String agora = "2026-05-10 12:00:00";
        // An ISO value with "T" and no seconds is rewritten as "yyyy-MM-dd HH:mm:ss", and null
        // falls back to now.
        assertEquals("2026-05-09 14:00:00", regra.normalizaInstante("2026-05-09T14:00", agora));
        assertEquals(agora, regra.normalizaInstante(null, agora));
        // A value 4 minutes ahead is clamped to now, a value 6 minutes ahead throws, and the
        // dd/MM/yyyy format is rejected.
        assertEquals(agora, regra.normalizaInstante("2026-05-10 12:04:00", agora));
        assertThrows(IllegalArgumentException.class, () -> regra.normalizaInstante("2026-05-10 12:06:00", agora));
        assertThrows(IllegalArgumentException.class, () -> regra.normalizaInstante("10/05/2026", agora));
    }
}
