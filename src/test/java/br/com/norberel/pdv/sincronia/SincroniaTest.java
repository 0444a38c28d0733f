package br.com.norberel.pdv.sincronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * Cadastro e vendas entre a loja (o programa no ar) e a nuvem, pela NuvemSubstituta de
 * stubs/nuvem; o site é feito aqui, postando na nuvem o que ele postaria.
 */
public class SincroniaTest extends ProgramaNoAr {

    @Autowired Correio correio;
    @Autowired CorreioDeFatos correioDeFatos;
    @Autowired FatosEmTransito fatos;
    @Autowired ConfiguracaoServico configuracoes;
    @Autowired JdbcClient jdbc;

    @BeforeEach
    void liga() {
        Nuvem.ligar(configuracoes);
    }

    @AfterEach
    void desliga() {
        Nuvem.desligar(configuracoes);
    }

    @AfterAll
    static void devolve(@Autowired ConfiguracaoServico configuracoes) {
        Nuvem.devolver(configuracoes);
    }

    @Test
    void cadastroViajaNosDoisSentidosCadaLadoNaSuaFaixa() {
        String dono = dono();
        long produto = chama("POST", "/api/produtos", Map.of("descricao", "Arroz da sincronia",
                "precoVenda", 25.9, "csosn", "102", "codigosBarras", List.of("7890000120012")), dono)
                .corpo().path("id").asLong();
        long cliente = chama("POST", "/api/clientes", Map.of("nome", "Cliente da sincronia", "tipoPessoa", "F",
                "limiteCreditoCent", 0, "ativo", true), dono).corpo().path("id").asLong();
        for (int i = 0; i < 50 && correio.rodada().enviadas() > 0; i++) { /* esvazia a fila */ }
        JsonNode noSite = Nuvem.pede("GET", "/pdv/mudancas?desde=0&limite=1000&origem=nuvem", null).corpo();
        assertTrue(tem(noSite.path("mudancas"), "produtos", produto, "loja"));
        assertTrue(tem(noSite.path("mudancas"), "clientes", cliente, "loja"));

        // O site manda um produto e um usuário dele, muda o produto da loja, e uma mudança para uma
        // coluna que a loja não tem (ela pula essa e segue).
        String depois = "2999-01-01T00:00:00.000001";
        Nuvem.pede("POST", "/pdv/mudancas", Map.of("origem", "nuvem", "mudancas", List.of(
                mudanca("produtos", 5_012_001, Map.of("descricao", "Feijão do site"), depois),
                mudanca("produtos", produto, Map.of("cor_da_embalagem", "azul"), depois),
                mudanca("usuarios", 5_012_001, Map.of("nome", "Gerente do site", "login", "gerente-site-12",
                        "perfil", "operador", "ativo", 1), depois),
                mudanca("produtos", produto, Map.of("descricao", "Arroz renomeado no site"), depois))));
        assertTrue(correio.rodada().recebidas() >= 3);
        assertEquals("Feijão do site", chama("GET", "/api/produtos/5012001", null, dono).corpo().path("descricao").asText());
        assertEquals("Arroz renomeado no site", chama("GET", "/api/produtos/" + produto, null, dono).corpo().path("descricao").asText());
        JsonNode daLoja = Nuvem.pede("GET", "/pdv/mudancas?desde=0&limite=1000&origem=loja", null).corpo().path("mudancas");
        assertEquals(daLoja.get(daLoja.size() - 1).path("id").asLong(), configuracoes.inteiro("sincronia.ultimo_recebido", 0));

        // Um usuário feito na loja depois do que veio do site fica na faixa da loja.
        long usuario = chama("POST", "/api/acesso/usuarios", Map.of("nome", "Caixa novo", "login", "caixa-sinc-12",
                "senha", "senha-do-caixa-12", "perfil", "operador"), dono).corpo().path("id").asLong();
        assertTrue(usuario < Origem.PRIMEIRO_ID_DA_NUVEM, "id " + usuario);

        configuracoes.grava("nuvem.token", "token-errado");
        Correio.Resultado recusado = correio.rodada();
        assertEquals(0, recusado.enviadas());
        assertTrue(recusado.erro().contains("401"), recusado.erro());
    }

    @Test
    void mudancaQueFalhaSeguraAFilaAteATerceiraRodada() {
        String depois = "2999-01-01T00:00:00.000002";
        // descricao é NOT NULL: o INSERT falha no banco, não na checagem da fusão.
        Nuvem.pede("POST", "/pdv/mudancas", Map.of("origem", "nuvem", "mudancas", List.of(
                mudanca("produtos", 5_012_002, Map.of("preco_venda_cent", 100), depois))));
        for (int i = 0; i < 50 && correio.rodada().erro() == null; i++) { /* alcança a mudança travada */ }
        long travada = configuracoes.inteiro("sincronia.item_travado_id", 0);
        assertTrue(travada > configuracoes.inteiro("sincronia.ultimo_recebido", 0));
        assertNotNull(correio.rodada().erro());
        assertEquals(travada, configuracoes.inteiro("sincronia.item_travado_id", 0));
        assertNull(correio.rodada().erro());
        assertTrue(configuracoes.inteiro("sincronia.ultimo_recebido", 0) >= travada);
        assertEquals(0, configuracoes.inteiro("sincronia.item_travado_id", 0));
    }

    @Test
    void vendaFechadaNaLojaChegaAoSiteEAVendaDoSiteChegaAqui() throws Exception {
        String dono = dono();
        long produto = chama("POST", "/api/produtos", Map.of("descricao", "Café da sincronia",
                "precoVenda", 10, "csosn", "102", "saldoInicial", 5), dono).corpo().path("id").asLong();
        long venda = vendaFechada(produto);
        for (int i = 0; i < 50 && correioDeFatos.rodada().enviados() > 0; i++) { /* esvazia */ }
        assertTrue(configuracoes.inteiro("sincronia.ultimo_fato_enviado", 0) >= venda);
        JsonNode fato = Nuvem.pede("GET", "/pdv/fatos?desde=" + (venda - 1) + "&limite=1&origem=nuvem", null)
                .corpo().path("fatos").get(0);
        assertEquals(venda, fato.path("venda").path("id").asLong());
        assertEquals(1, fato.path("itens").size());
        assertEquals(1, fato.path("pagamentos").size());
        assertEquals(produto, fato.path("movimentos").get(0).path("produto_id").asLong());

        // A venda do site (id na faixa dele) entra com a sessão que aqui não existe anulada e baixa o saldo.
        Map<?, ?> fatoDoSite = JSON.readValue("""
                {"venda": {"id": 5012101, "sessao_id": 4999777, "data_hora": "2020-01-02 10:00:00", "status": "fechada",
                   "subtotal_cent": 1000, "desconto_cent": 0, "acrescimo_cent": 0, "total_cent": 1000,
                   "quantidade_itens": 1, "origem": "pdv"},
                 "itens": [{"id": 5012101, "venda_id": 5012101, "sequencia": 1, "produto_id": %d, "descricao": "Café",
                   "unidade": "UN", "quantidade_milesimo": 1000, "preco_unitario_cent": 1000, "desconto_cent": 0,
                   "acrescimo_cent": 0, "total_cent": 1000, "cancelado": 0}],
                 "pagamentos": [{"id": 5012101, "venda_id": 5012101, "forma_pagamento_id": 1, "valor_cent": 1000,
                   "troco_cent": 0}],
                 "movimentos": [{"id": 5012101, "produto_id": %d, "tipo": "venda", "sentido": "S",
                   "quantidade_milesimo": 1000, "custo_unitario_cent": 0, "custo_total_cent": 0,
                   "documento_tipo": "venda", "documento_id": 5012101, "data_movimento": "2020-01-02 10:00:00"}]}
                """.formatted(produto, produto), Map.class);
        long saldoAntes = saldo(produto);
        Nuvem.pede("POST", "/pdv/fatos", Map.of("origem", "nuvem", "fatos", List.of(fatoDoSite)));
        assertEquals(1, correioDeFatos.rodada().recebidos());
        assertEquals(5_012_101, configuracoes.inteiro("sincronia.ultimo_fato_recebido", 0));
        assertEquals(saldoAntes - 1000, saldo(produto));
        assertTrue(jdbc.sql("SELECT observacao FROM vendas WHERE id = :id AND sessao_id IS NULL").param("id", 5_012_101)
                .query(String.class).single().contains("origem: nuvem, sessão 4999777"));
        // Reenvio: não entra de novo nem mexe no saldo.
        var reenvio = JSON.convertValue(fatoDoSite, FatosEmTransito.Fato.class);
        assertFalse(fatos.receber(reenvio).entrou());
        assertEquals(saldoAntes - 1000, saldo(produto));
    }

    /** Uma venda fechada na faixa da loja, gravada direto no banco como o caixa a deixa. */
    private long vendaFechada(long produto) {
        long id = Origem.proximoIdLocal(jdbc, configuracoes, "vendas");
        jdbc.sql("""
                INSERT INTO vendas (id, numero, data_hora, status, subtotal_cent, total_cent, quantidade_itens, origem)
                VALUES (:id, NULL, '2020-01-01 09:00:00', 'fechada', 1000, 1000, 1, 'pdv')""").param("id", id).update();
        jdbc.sql("""
                INSERT INTO venda_itens (id, venda_id, sequencia, produto_id, descricao, unidade,
                    quantidade_milesimo, preco_unitario_cent, total_cent)
                VALUES (%s, :v, 1, :p, 'Café da sincronia', 'UN', 1000, 1000, 1000)"""
                .formatted(Origem.proximoIdLocalSql(configuracoes, "venda_itens"))).param("v", id).param("p", produto).update();
        jdbc.sql("""
                INSERT INTO venda_pagamentos (id, venda_id, forma_pagamento_id, valor_cent)
                VALUES (%s, :v, 1, 1000)""".formatted(Origem.proximoIdLocalSql(configuracoes, "venda_pagamentos")))
                .param("v", id).update();
        jdbc.sql("""
                INSERT INTO estoque_movimentos (id, produto_id, tipo, sentido, quantidade_milesimo,
                    documento_tipo, documento_id, data_movimento)
                VALUES (%s, :p, 'venda', 'S', 1000, 'venda', :v, '2020-01-01 09:00:00')"""
                .formatted(Origem.proximoIdLocalSql(configuracoes, "estoque_movimentos")))
                .param("p", produto).param("v", id).update();
        return id;
    }

    private long saldo(long produto) {
        return jdbc.sql("SELECT quantidade_milesimo FROM estoque_saldo WHERE produto_id = :p")
                .param("p", produto).query(Long.class).optional().orElse(0L);
    }

    private static Map<String, Object> mudanca(String tabela, long id, Map<String, Object> campos, String carimbo) {
        return Map.of("tabela", tabela, "registroId", id, "campos", campos, "carimbo", carimbo);
    }

    private static boolean tem(JsonNode mudancas, String tabela, long id, String origem) {
        for (JsonNode m : mudancas) {
            if (m.path("tabela").asText().equals(tabela) && m.path("registroId").asLong() == id
                    && m.path("origem").asText().equals(origem)) return true;
        }
        return false;
    }

    /**
     * A NuvemSubstituta (stubs/nuvem) num processo à parte, rodada pelo java deste mesmo JDK, viva
     * até o fim da JVM dos testes. Liga o programa a ela; no fim devolve a configuração e os
     * cursores como estavam, para os testes de outras classes.
     */
    public static final class Nuvem {
        public static final String TOKEN = "token-dos-testes-12";
        private static final List<String> GUARDADAS = List.of("nuvem.url", "nuvem.token",
                "sincronia.ultimo_recebido", "sincronia.ultimo_fato_enviado", "sincronia.ultimo_fato_recebido",
                "inventario.recebido_ate", "inventario.erro_do_canal", "inventario.erro_do_canal_desde");
        private static final HttpClient HTTP = HttpClient.newHttpClient();
        private static final Map<String, String> ANTES = new HashMap<>();
        private static String base;
        private static Path pasta;

        private Nuvem() {
        }

        public static synchronized String base() {
            if (base != null) return base;
            try (var livre = new ServerSocket(0)) {
                pasta = Files.createTempDirectory("nuvem-substituta");
                String porta = String.valueOf(livre.getLocalPort());
                livre.close();
                Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                        "stubs/nuvem/NuvemSubstituta.java", porta, pasta.toString(), TOKEN)
                        .redirectErrorStream(true).redirectOutput(pasta.resolve("nuvem.log").toFile()).start();
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                base = "http://localhost:" + porta;
                for (int i = 0; i < 600 && p.isAlive(); i++) {
                    try {
                        HTTP.send(HttpRequest.newBuilder(URI.create(base + "/pdv/pulso")).build(),
                                HttpResponse.BodyHandlers.discarding());
                        return base;
                    } catch (IOException ainda) {
                        Thread.sleep(100);
                    }
                }
                throw new IllegalStateException("A NuvemSubstituta não subiu: " + Files.readString(pasta.resolve("nuvem.log")));
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A pasta dos dados da loja do token dos testes, dentro da pasta da nuvem. */
        public static Path pastaDaLoja() throws IOException {
            try (var dirs = Files.list(pasta.resolve("dados"))) {
                return dirs.findFirst().orElseThrow();
            }
        }

        public static void ligar(ConfiguracaoServico c) {
            String url = base();
            if (ANTES.isEmpty()) GUARDADAS.forEach(k -> ANTES.put(k, c.texto(k, "")));
            c.grava("nuvem.url", url);
            c.grava("nuvem.token", TOKEN);
        }

        /** Depois de cada teste: sem nuvem, como antes. */
        public static void desligar(ConfiguracaoServico c) {
            c.grava("nuvem.url", ANTES.get("nuvem.url"));
            c.grava("nuvem.token", ANTES.get("nuvem.token"));
        }

        /** Depois da classe: também os cursores voltam, para quem vier depois com outra nuvem. */
        public static void devolver(ConfiguracaoServico c) {
            ANTES.forEach(c::grava);
            ANTES.clear();
        }

        /** Fala com a nuvem como o outro lado: com o token dos testes. */
        public static Resposta pede(String metodo, String caminho, Object corpo) {
            try {
                var pedido = HttpRequest.newBuilder(URI.create(base() + caminho)).header("x-loja-token", TOKEN)
                        .header("Content-Type", "application/json")
                        .method(metodo, corpo == null ? HttpRequest.BodyPublishers.noBody()
                                : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(corpo)));
                HttpResponse<String> r = HTTP.send(pedido.build(), HttpResponse.BodyHandlers.ofString());
                return new Resposta(r.statusCode(), JSON.readTree(r.body()));
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
