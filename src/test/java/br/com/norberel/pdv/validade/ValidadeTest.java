package br.com.norberel.pdv.validade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.validade.RegrasDeValidade.Situacao;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/** Validade pela API: régua, regras em três andares, painel, lotes, baixa, resumo por e-mail e fila do site. */
class ValidadeTest extends ProgramaNoAr {

    @Autowired JdbcClient jdbc;
    @Autowired ConfiguracaoServico configuracoes;
    @Autowired VarreduraDeLotes varredura;
    @Autowired PrimeiraAnotacaoDeLotes primeiraAnotacao;

    private static final String MARCA = "V15-" + System.nanoTime();

    private long produto(String t, String nome, Long categoriaId, Number saldo, boolean controlaEstoque) {
        var dados = new HashMap<String, Object>(Map.of("descricao", nome,
                "precoCusto", "2.00", "precoVenda", "5.00", "controlaEstoque", controlaEstoque));
        if (categoriaId != null) dados.put("categoriaId", categoriaId);
        if (saldo != null) dados.put("saldoInicial", saldo);
        var r = chama("POST", "/api/produtos", dados, t);
        assertEquals(201, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("id").asLong();
    }

    private long lote(String t, long produtoId, String nome, int diasAteVencer, Number quantidade) {
        var r = chama("POST", "/api/validade/lotes", Map.of("produtoId", produtoId, "lote", nome,
                "validade", dia(diasAteVencer), "quantidade", quantidade), t);
        assertEquals(200, r.status(), String.valueOf(r.corpo()));
        return r.corpo().path("id").asLong();
    }

    private static String dia(int deHoje) {
        return LocalDate.now().plusDays(deHoje).toString();
    }

    private static List<JsonNode> lista(JsonNode arr) {
        return StreamSupport.stream(arr.spliterator(), false).toList();
    }

    @Test
    void aReguaClassificaPelosDiasAteAValidade() {
        assertEquals(Situacao.VENCIDO, RegrasDeValidade.classificar(-1, 15, 3));
        assertEquals(Situacao.HOJE, RegrasDeValidade.classificar(0, 15, 3));
        assertEquals(Situacao.URGENTE, RegrasDeValidade.classificar(3, 15, 3));
        assertEquals(Situacao.ATENCAO, RegrasDeValidade.classificar(4, 15, 3));
        assertEquals(Situacao.ATENCAO, RegrasDeValidade.classificar(15, 15, 3));
        assertEquals(Situacao.EM_DIA, RegrasDeValidade.classificar(16, 15, 3));
        // urgente 0: amanhã já não é urgente, e com atenção 0 está em dia
        assertEquals(Situacao.ATENCAO, RegrasDeValidade.classificar(1, 15, 0));
        assertEquals(Situacao.EM_DIA, RegrasDeValidade.classificar(1, 0, 0));
    }

    @Test
    void regrasPainelLotesEFichaDoProduto() {
        String t = dono();
        var antes = chama("GET", "/api/validade/regras", null, t).corpo().path("padrao");
        try {
            // padrão da loja, e o urgente acima da atenção recusado
            var padrao = chama("PUT", "/api/validade/regras/padrao", Map.of("diasAtencao", 20, "diasUrgente", 5), t);
            assertEquals(200, padrao.status(), String.valueOf(padrao.corpo()));
            assertEquals(20, padrao.corpo().path("padrao").path("diasAtencao").asInt());
            var incoerente = chama("PUT", "/api/validade/regras/padrao", Map.of("diasAtencao", 4, "diasUrgente", 5), t);
            assertEquals(400, incoerente.status());
            assertEquals("validade_invalida", incoerente.corpo().path("erro").asText());
            assertEquals(20, configuracoes.inteiro("validade.dias_atencao", 0));

            // categoria (não há rota de categorias: entra pelo banco) e produto
            String m = "Regras " + MARCA;
            jdbc.sql("INSERT INTO categorias (nome) VALUES (:n)").param("n", m).update();
            long cat = jdbc.sql("SELECT id FROM categorias WHERE nome = :n").param("n", m).query(Long.class).single();
            assertEquals(200, chama("PUT", "/api/validade/regras/categoria/" + cat,
                    Map.of("controla", true, "diasAtencao", 10), t).status());
            long a = produto(t, "Presunto " + m, cat, 20, true);
            long b = produto(t, "Mortadela " + m, cat, null, true);
            long c = produto(t, "Salame " + m, null, null, true);
            // 11 urgente passa do 10 de atenção herdado da categoria
            assertEquals(400, chama("PUT", "/api/validade/regras/produto/" + b, Map.of("diasUrgente", 11), t).status());
            var ficha = chama("PUT", "/api/validade/regras/produto/" + b, Map.of("diasUrgente", 2), t).corpo();
            assertEquals("PRODUTO", ficha.path("regra").path("fonteUrgente").asText());
            assertEquals("CATEGORIA", ficha.path("regra").path("fonteAtencao").asText());
            assertEquals(2, ficha.path("regra").path("diasUrgente").asInt());
            assertEquals(10, ficha.path("regra").path("diasAtencao").asInt());
            var regras = chama("GET", "/api/validade/regras", null, t).corpo();
            assertTrue(lista(regras.path("categorias")).stream().anyMatch(r -> r.path("categoriaId").asLong() == cat
                    && r.path("controla").asBoolean() && r.path("diasUrgente").isNull()));

            long vencido = lote(t, a, "L-VENC", -1, 2);
            lote(t, a, "L-HOJE", 0, 1);
            lote(t, a, "L-URG", 5, 1);       // urgente 5 da loja
            lote(t, a, "L-ATEN", 10, 1);     // atenção 10 da categoria
            lote(t, a, "L-DIA", 11, 1);
            lote(t, b, "L-B", 3, 1);         // com urgente 2 do produto: atenção
            lote(t, c, "L-C", 20, 1);        // sem categoria: atenção 20 da loja

            var lotes = lista(chama("GET", "/api/validade/lotes?busca=" + m.replace(" ", "%20"), null, t).corpo());
            Map<String, String> situacoes = lotes.stream()
                    .collect(Collectors.toMap(l -> l.path("lote").asText(), l -> l.path("situacao").asText()));
            assertEquals(Map.of("L-VENC", "vencido", "L-HOJE", "hoje", "L-URG", "urgente", "L-ATEN", "atencao",
                    "L-DIA", "em_dia", "L-B", "atencao", "L-C", "atencao"), situacoes);
            var primeiro = lotes.get(0);
            assertEquals("L-VENC", primeiro.path("lote").asText());
            assertEquals(400, primeiro.path("valorCent").asLong()); // 2 × R$ 2,00
            var soVencidos = lista(chama("GET", "/api/validade/lotes?situacao=vencido&categoriaId=" + cat, null, t).corpo());
            assertEquals(List.of(vencido), soVencidos.stream().map(l -> l.path("id").asLong()).toList());

            var painel = chama("GET", "/api/validade/painel", null, t).corpo();
            assertTrue(painel.path("vencidos").path("lotes").asInt() >= 1);
            assertTrue(painel.path("emAlerta").asInt() >= 3);
            // saldo 20, lotes cobrem 6: faltam 14 com data
            var pendente = lista(chama("GET", "/api/validade/pendentes", null, t).corpo()).stream()
                    .filter(p -> p.path("produtoId").asLong() == a).findFirst().orElseThrow();
            assertEquals(14000, pendente.path("faltaMilesimo").asLong());
            var fichaA = chama("GET", "/api/validade/produto/" + a, null, t).corpo();
            assertEquals(6000, fichaA.path("cobertoMilesimo").asLong());
            assertEquals(5, fichaA.path("lotes").size());

            // correção do lote, e a data fora do formato recusada
            assertEquals(200, chama("PUT", "/api/validade/lotes/" + vencido,
                    Map.of("lote", "L-VENC", "validade", dia(-2), "quantidade", 3), t).status());
            assertEquals(3000L, jdbc.sql("SELECT quantidade_milesimo FROM produto_lotes WHERE id = :id")
                    .param("id", vencido).query(Long.class).single());
            var dataRuim = chama("PUT", "/api/validade/lotes/" + vencido,
                    Map.of("lote", "L-VENC", "validade", "31/12/2026", "quantidade", 3), t);
            assertEquals(400, dataRuim.status());
        } finally {
            chama("PUT", "/api/validade/regras/padrao", Map.of("diasAtencao", antes.path("diasAtencao").asInt(),
                    "diasUrgente", antes.path("diasUrgente").asInt()), t);
        }
    }

    @Test
    void baixaComoPerdaPorVencimentoOuComoAusente() {
        String t = dono();
        long p = produto(t, "Requeijão " + MARCA, null, 3, true);
        long lote = lote(t, p, "R-1", -3, 5);
        var parcial = chama("POST", "/api/validade/lotes/" + lote + "/perda", Map.of("quantidade", 1), t).corpo();
        assertEquals(1000, parcial.path("perdaMilesimo").asLong());
        assertEquals(2000, parcial.path("saldoMilesimo").asLong());
        var mov = jdbc.sql("""
                SELECT m.tipo, m.sentido, m.quantidade_milesimo, mp.categoria, m.observacao
                  FROM estoque_movimentos m JOIN motivos_perda mp ON mp.id = m.motivo_perda_id
                 WHERE m.id = :id""").param("id", parcial.path("movimentoId").asLong()).query().singleRow();
        assertEquals("perda", mov.get("tipo"));
        assertEquals("S", mov.get("sentido"));
        assertEquals(1000, ((Number) mov.get("quantidade_milesimo")).longValue());
        assertEquals("vencimento", mov.get("categoria"));
        assertTrue(mov.get("observacao").toString().contains("lote R-1"), mov.toString());

        // o resto do lote (4) passa do saldo (2): só 2 viram perda, e o lote encerra vencido
        var resto = chama("POST", "/api/validade/lotes/" + lote + "/perda", null, t).corpo();
        assertEquals(4000, resto.path("baixadoMilesimo").asLong());
        assertEquals(2000, resto.path("perdaMilesimo").asLong());
        assertTrue(resto.path("limitouAoSaldo").asBoolean());
        assertEquals(0, resto.path("saldoMilesimo").asLong());
        var fechado = jdbc.sql("SELECT encerrado_motivo, perda_movimento_id FROM produto_lotes WHERE id = :id")
                .param("id", lote).query().singleRow();
        assertEquals("vencido", fechado.get("encerrado_motivo"));
        assertEquals(resto.path("movimentoId").asLong(), ((Number) fechado.get("perda_movimento_id")).longValue());
        assertEquals(400, chama("POST", "/api/validade/lotes/" + lote + "/perda", null, t).status());
        assertEquals(400, chama("POST", "/api/validade/lotes/" + lote + "/perda", Map.of("quantidade", 0), t).status());

        // sem controle de estoque: sai do lote sem movimento
        long semEstoque = produto(t, "Coalhada " + MARCA, null, null, false);
        var semMov = chama("POST", "/api/validade/lotes/" + lote(t, semEstoque, "C-1", -1, 2) + "/perda", null, t).corpo();
        assertEquals(0, semMov.path("perdaMilesimo").asLong());
        assertTrue(semMov.path("movimentoId").isNull());

        long sumiu = lote(t, p, "R-2", -1, 2);
        assertEquals(200, chama("POST", "/api/validade/lotes/" + sumiu + "/ausente", null, t).status());
        var ausente = jdbc.sql("SELECT encerrado_motivo, quantidade_milesimo FROM produto_lotes WHERE id = :id")
                .param("id", sumiu).query().singleRow();
        assertEquals("ausente", ausente.get("encerrado_motivo"));
        assertEquals(2000, ((Number) ausente.get("quantidade_milesimo")).longValue());
        assertEquals(400, chama("POST", "/api/validade/lotes/" + sumiu + "/ausente", null, t).status());
    }

    @Test
    void resumoPorEmailPelaNuvemSubstituta() throws Exception {
        String t = dono();
        String iogurte = "Iogurte " + MARCA;
        long p = produto(t, iogurte, null, 10, true);
        chama("PUT", "/api/validade/regras/produto/" + p, Map.of("diasAtencao", 10, "diasUrgente", 2), t);
        lote(t, p, "I-VENC", -2, 1);
        lote(t, p, "I-17", 17, 1);   // atenção 10 + 7 de folga: entra
        lote(t, p, "I-18", 18, 1);   // fica de fora

        Path pasta = Files.createTempDirectory(PASTA, "nuvem");
        int portaDaNuvem;
        try (var s = new ServerSocket(0)) {
            portaDaNuvem = s.getLocalPort();
        }
        Process nuvem = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/nuvem/NuvemSubstituta.java", String.valueOf(portaDaNuvem), pasta.toString(), "token-v15")
                .redirectErrorStream(true).redirectOutput(pasta.resolve("log.txt").toFile()).start();
        try {
            esperaSubir(portaDaNuvem);
            configuracoes.grava("nuvem.url", "http://localhost:" + portaDaNuvem);
            configuracoes.grava("nuvem.token", "token-v15");

            var config = new HashMap<String, Object>(Map.of("ativo", true, "hora", 0,
                    "diasDaSemana", List.of(1, 2, 3, 4, 5, 6, 7), "mostrarValor", true, "enderecoDoSite", "",
                    "destinatarios", List.of("dono@loja.com.br", "sem-arroba")));
            var invalido = chama("PUT", "/api/validade/email", config, t);
            assertEquals(400, invalido.status());
            assertEquals("email_invalido", invalido.corpo().path("erro").asText());
            config.put("destinatarios", List.of("a@x.com", "b@x.com", "c@x.com", "d@x.com", "e@x.com", "f@x.com"));
            assertEquals(400, chama("PUT", "/api/validade/email", config, t).status());
            config.put("destinatarios", List.of(" Dono@Loja.com.br", "gerente@loja.com.br", "dono@loja.com.br"));
            var gravado = chama("PUT", "/api/validade/email", config, t).corpo();
            assertEquals(List.of("dono@loja.com.br", "gerente@loja.com.br"),
                    lista(gravado.path("config").path("destinatarios")).stream().map(JsonNode::asText).toList());
            var situacao = gravado.path("situacao");
            assertTrue(situacao.path("nuvemConfigurada").asBoolean());
            assertTrue(situacao.path("erro").isNull(), situacao.toString());
            assertFalse(situacao.path("ultimoEmailEm").isNull(), situacao.toString());

            // o retrato guardado pela nuvem e o e-mail que ela escreveu
            Path daLoja;
            try (var dados = Files.list(pasta.resolve("dados"))) {
                daLoja = dados.findFirst().orElseThrow();
            }
            var retrato = JSON.readTree(daLoja.resolve("validade.json").toFile()).path("retrato");
            var meus = lista(retrato.path("lotes")).stream()
                    .filter(l -> l.path("produto").asText().equals(iogurte)).map(l -> l.path("lote").asText()).toList();
            assertEquals(List.of("I-VENC", "I-17"), meus);
            assertEquals(situacao.path("ultimoEmailItens").asInt(), retrato.path("lotes").size());
            Path resumo;
            try (var emails = Files.list(daLoja.resolve("emails"))) {
                resumo = emails.filter(f -> f.toString().endsWith("-resumo.eml")).findFirst().orElseThrow();
            }
            String texto = Files.readString(resumo);
            assertTrue(texto.contains("To: dono@loja.com.br, gerente@loja.com.br"), texto);
            assertTrue(texto.contains("lote I-VENC") && !texto.contains("lote I-18"), texto);

            var teste = chama("POST", "/api/validade/email/teste", null, t);
            assertTrue(teste.corpo().path("mensagem").asText().contains("2 endereço"), teste.corpo().toString());
            try (var emails = Files.list(daLoja.resolve("emails"))) {
                assertTrue(emails.anyMatch(f -> f.toString().endsWith("-teste.eml")));
            }

            // token recusado: a tela mostra o erro
            configuracoes.grava("nuvem.token", "token-errado");
            var recusado = chama("PUT", "/api/validade/email", config, t).corpo().path("situacao").path("erro");
            assertTrue(recusado.asText().contains("token"), recusado.toString());
        } finally {
            configuracoes.grava("nuvem.url", "");
            configuracoes.grava("nuvem.token", "");
            configuracoes.grava("validade.email.ativo", "false");
            configuracoes.grava("validade.retrato.erro", "");
            nuvem.destroy();
        }
    }

    private static void esperaSubir(int porta) throws InterruptedException {
        var http = HttpClient.newHttpClient();
        for (int i = 0; i < 120; i++) {
            try {
                if (http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + porta + "/saude")).build(),
                        HttpResponse.BodyHandlers.discarding()).statusCode() == 200) return;
            } catch (java.io.IOException e) {
                Thread.sleep(250);
            }
        }
        throw new IllegalStateException("a nuvem substituta não subiu");
    }

    @Test
    void lotesEntramNaFilaDoSite() {
        String t = dono();
        long p = produto(t, "Manteiga " + MARCA, null, 5, true);
        long lote = lote(t, p, "M-1", 30, 2);
        // primeira anotação: todos os lotes, uma vez só
        configuracoes.grava("validade.lotes_anotados", "false");
        long todos = jdbc.sql("SELECT COUNT(*) FROM produto_lotes").query(Long.class).single();
        assertEquals(todos, primeiraAnotacao.anotarUmaVez());
        assertTrue(configuracoes.booleano("validade.lotes_anotados", false));
        assertEquals(0, primeiraAnotacao.anotarUmaVez());

        // mudança que não passou pelo anotador: a varredura a põe na fila
        jdbc.sql("""
                UPDATE produto_lotes SET quantidade_milesimo = 1234,
                       atualizado_em = datetime('now','localtime','+1 seconds') WHERE id = :id""")
                .param("id", lote).update();
        assertTrue(varredura.varrer() >= 1);
        assertFalse(configuracoes.texto("validade.lotes_varridos_em", "").isBlank());
        long naFila = jdbc.sql("""
                SELECT COUNT(*) FROM sincronia_mudancas
                 WHERE tabela = 'produto_lotes' AND registro_id = :id AND campos LIKE '%"quantidade_milesimo":1234%'""")
                .param("id", lote).query(Long.class).single();
        assertEquals(1, naFila);
    }
}
