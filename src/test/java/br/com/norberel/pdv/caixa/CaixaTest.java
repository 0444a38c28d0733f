/*
 * Drives a cash session through the HTTP API on a register created just for the test: opening,
 * withdrawal and top-up rules, sales paid in cash, card and on account, receipt of account
 * payments, blind count, closing and the day report. A second test closes by payment type, and the
 * last checks the one-time mirroring of existing sessions into sincronia_mudancas, guarded by a
 * configuration flag.
 */
package br.com.norberel.pdv.caixa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/** A sessão do caixa, da abertura ao relatório do dia, pela API; e o espelho das sessões ao subir. */
class CaixaTest extends ProgramaNoAr {

    @Autowired JdbcClient jdbc;
    @Autowired CaixaServico caixas;
    @Autowired ConfiguracaoServico configuracoes;

    /**
     * Random suffix so names created here don't clash with rows from earlier runs.
     */
    static String unico() {
        return String.valueOf(ThreadLocalRandom.current().nextInt(1_000_000_000));
    }

    /** Um caixa só deste teste: a tabela caixas não tem escritor na API. */
    long novoCaixa() {
        String nome = "Caixa " + unico();
        jdbc.sql("INSERT INTO caixas (nome, ativo) VALUES (:n, 1)").param("n", nome).update();
        // single() fails if another register with the same random name exists, so the suffix has
        // to stay unique.
        return jdbc.sql("SELECT id FROM caixas WHERE nome = :n").param("n", nome).query(Long.class).single();
    }

    /**
     * A price of 10 reais makes every sale total 10 times the quantity.
     */
    long produtoDe10Reais(String t) {
        return ok("POST", "/api/produtos", m("descricao", "SABAO " + unico(), "unidadeVenda", "UN",
                "precoCusto", 4, "precoVenda", 10, "ncm", "34011190", "csosn", "102", "origem", "0"), t)
                .path("id").asLong();
    }

    /** Abre uma venda na sessão, lança {@code quantas} unidades e devolve o caminho dela. */
    String venda(String t, long sessao, long produto, int quantas) {
        // The prefix /api/vendas/ is 12 characters, which is why callers take substring(12) to get
        // the sale id back.
        String v = "/api/vendas/" + ok("POST", "/api/vendas", m("sessaoId", sessao), t).path("id").asLong();
        ok("POST", v + "/itens", m("produtoId", produto, "quantidade", quantas), t);
        return v;
    }

    @Test
    void sessaoDaAberturaAoRelatorioDoDia() {
        String t = dono();
        long caixa = novoCaixa(), produto = produtoDe10Reais(t);
        var aberta = ok("POST", "/api/caixa/sessoes", m("caixaId", caixa, "usuarioId", 1, "valorAbertura", 100), t);
        long s = aberta.path("id").asLong();
        String sessao = "/api/caixa/sessoes/" + s;
        assertEquals("ABERTO", aberta.path("status").asText());
        // A second open session on the same register is refused.
        assertEquals(400, chama("POST", "/api/caixa/sessoes", m("caixaId", caixa, "valorAbertura", 5), t).status());
        assertEquals(s, ok("GET", "/api/caixa/" + caixa + "/sessao-aberta", null, t).path("id").asLong());
        reais("100.00", ok("GET", sessao, null, t).path("valorAbertura"));

        // Sangria é do dono, e não passa do que há na gaveta.
        String login = "cx" + unico();
        ok("POST", "/api/acesso/usuarios", m("nome", "Caixa", "login", login, "senha", "senha-do-cx", "perfil", "operador"), t);
        String op = ok("POST", "/api/acesso/entrar", m("login", login, "senha", "senha-do-cx"), null).path("token").asText();
        assertEquals(403, chama("POST", sessao + "/sangria", m("valor", 10), op).status());
        // The drawer holds 100 at this point, so 100.01 is refused; after the 30 withdrawal and 20
        // top-up it holds 90 before any sale, and the top-up is allowed to the operator.
        assertEquals(400, chama("POST", sessao + "/sangria", m("valor", 100.01), t).status());
        ok("POST", sessao + "/sangria", m("valor", 30, "observacao", "cofre", "usuarioId", 1), t);
        ok("POST", sessao + "/suprimento", m("valor", 20, "observacao", "troco"), op);
        assertEquals(400, chama("POST", sessao + "/suprimento", m("valor", 0), t).status());

        // Venda de 50: 20 em dinheiro (recebidos 50, troco 30) e 30 no crédito.
        String paga = venda(t, s, produto, 5);
        // Only the 20 in cash counts for the drawer; receiving 50 records 30 of change, checked as
        // trocoCent 3000 in the sale detail.
        ok("POST", paga + "/fechar", m("pagamentos", List.of(m("formaPagamentoId", 1, "valor", 20, "recebido", 50),
                m("formaPagamentoId", 2, "valor", 30, "bandeira", "VISA"))), t);
        // Venda de 20 no fiado, e 5 dele recebidos em dinheiro nesta sessão.
        long cliente = ok("POST", "/api/clientes", m("nome", "Cliente " + unico(), "tipoPessoa", "F",
                "limiteCreditoCent", 10000, "ativo", true), t).path("id").asLong();
        String fiado = venda(t, s, produto, 2);
        ok("POST", fiado + "/cliente", m("clienteId", cliente), t);
        ok("POST", fiado + "/fechar", m("pagamentos", List.of(m("formaPagamentoId", 6, "valor", 20))), t);
        long conta = jdbc.sql("SELECT id FROM contas WHERE venda_id = :v").param("v", Long.parseLong(fiado.substring(12)))
                .query(Long.class).single();
        // Receiving 5 of the on-account sale in this session adds 500 cents to the cash expected.
        ok("POST", "/api/financeiro/contas/baixar", m("contaId", conta, "valorCent", 500, "sessaoId", s), t);
        // Pagar fornecedor na sessão não é fiado recebido: não entra no esperado da gaveta.
        long fornecedor = jdbc.sql("INSERT INTO fornecedores (razao_social) VALUES (:r) RETURNING id")
                .param("r", "Fornecedor " + unico()).query(Long.class).single();
        long aPagar = ok("POST", "/api/financeiro/contas", m("tipo", "pagar", "fornecedorId", fornecedor,
                "descricao", "Boleto", "valorCent", 2500, "vencimento", "2030-01-10"), t)
                .path("id").asLong();
        ok("POST", "/api/financeiro/contas/baixar", m("contaId", aPagar, "valorCent", 2500, "sessaoId", s), t);

        // Venda com item em aberto impede o fechamento.
        String emAndamento = venda(t, s, produto, 1);
        // The still-open sale blocks the close; it is then cancelled and shows up in canceladas
        // below.
        assertEquals(400, chama("POST", sessao + "/fechar", m("valorContado", 1), t).status());
        ok("POST", emAndamento + "/cancelar", null, t);

        // Contagem cega: sem revelar, o esperado não aparece. Esperado = 100 + 20 + 5 − 30 + 20 = 115.
        assertTrue(ok("GET", sessao + "/resumo", null, t).path("esperadoEmDinheiro").isNull());
        var resumo = ok("GET", sessao + "/resumo?revelarDinheiro=true", null, t);
        reais("115.00", resumo.path("esperadoEmDinheiro"));
        // vendasDinheiro of 25 is the 20 cash part plus the 5 received on account; the cancelled
        // sale is left out of quantidadeVendas.
        reais("25.00", resumo.path("vendasDinheiro"));
        assertEquals(2, resumo.path("quantidadeVendas").asInt());
        var especies = ok("GET", sessao + "/especies", null, t).toString();
        assertTrue(especies.contains("dinheiro") && especies.contains("cartao_credito") && especies.contains("prazo"), especies);
        // The day report is only available after the session is closed.
        assertEquals(400, chama("GET", sessao + "/fechamento", null, t).status());

        var fechada = ok("POST", sessao + "/fechar", m("valorContado", 114, "usuarioId", 1), t);
        assertEquals("FECHADO", fechada.path("status").asText());
        reais("115.00", fechada.path("valorCalculado"));
        // Counted 114 against expected 115 gives -1, and the session row stores all three in
        // cents.
        reais("-1.00", fechada.path("diferenca"));
        assertEquals(List.of(11400L, 11500L, -100L), jdbc.sql("""
                SELECT valor_informado_cent, valor_calculado_cent, diferenca_cent FROM caixa_sessoes WHERE id = :s""")
                .param("s", s).query((rs, n) -> List.of(rs.getLong(1), rs.getLong(2), rs.getLong(3))).single());
        var deNovo = chama("POST", sessao + "/fechar", m("valorContado", 114), t);
        assertEquals(400, deNovo.status());
        assertTrue(deNovo.corpo().path("mensagem").asText().contains("já está fechada"));
        assertEquals(s, ok("GET", "/api/caixa/" + caixa + "/ultimo-fechamento", null, t).path("sessaoId").asLong());
        // With the session closed, the register answers 204 for its open session.
        assertEquals(204, chama("GET", "/api/caixa/" + caixa + "/sessao-aberta", null, t).status());

        var dia = ok("GET", sessao + "/fechamento", null, t);
        assertEquals(2, dia.path("totais").path("vendas").asInt());
        // 7000 cents is the 50 and 20 sales; the cancelled sale is counted apart.
        assertEquals(7000, dia.path("totais").path("totalCent").asLong());
        assertEquals(1, dia.path("totais").path("canceladas").asInt());
        assertEquals(11500, dia.path("gaveta").path("esperadoCent").asLong());
        assertEquals(500, dia.path("gaveta").path("fiadoRecebidoCent").asLong());
        var detalhe = ok("GET", sessao + "/fechamento/vendas/" + paga.substring(12), null, t);
        assertEquals(3000, detalhe.path("pagamentos").get(0).path("trocoCent").asLong());
        // A sale id that this session did not record (the cancelled id with 9 appended) gets 400.
        assertEquals(400, chama("GET", sessao + "/fechamento/vendas/" + emAndamento.substring(12) + "9", null, t).status());
    }

    @Test
    void fechamentoPorEspecieConfereCadaForma() {
        String t = dono();
        long caixa = novoCaixa(), produto = produtoDe10Reais(t);
        long s = ok("POST", "/api/caixa/sessoes", m("caixaId", caixa, "valorAbertura", 50), t).path("id").asLong();
        String sessao = "/api/caixa/sessoes/" + s;
        // Sale of 20: 5 in cash (form 1) and 15 in form 4, which the conference reports as pix.
        ok("POST", venda(t, s, produto, 2) + "/fechar", m("pagamentos", List.of(
                m("formaPagamentoId", 1, "valor", 5), m("formaPagamentoId", 4, "valor", 15))), t);

        // A count for vale is refused with 400 and leaves the session open, so the valid count
        // below still closes it.
        assertEquals(400, chama("POST", sessao + "/fechar-por-especie", m("contados", m("vale", 1)), t).status());
        var fechada = ok("POST", sessao + "/fechar-por-especie", m("contados", m("dinheiro", 54, "pix", 15)), t);
        reais("-1.00", fechada.path("diferenca"));
        var conferencia = ok("GET", sessao + "/conferencia", null, t);
        // Cash expected 5500 is the 50 opening plus the 5 cash part; counted 5400 gives -100,
        // while pix matches exactly.
        assertEquals("[{\"especie\":\"dinheiro\",\"esperadoCent\":5500,\"contadoCent\":5400,\"diferencaCent\":-100},"
                + "{\"especie\":\"pix\",\"esperadoCent\":1500,\"contadoCent\":1500,\"diferencaCent\":0}]", conferencia.toString());
    }

    @Test
    void espelhoAnotaAsSessoesQueJaExistiamUmaVezSo() {
        String t = dono();
        ok("POST", "/api/caixa/sessoes", m("caixaId", novoCaixa(), "valorAbertura", 0), t);
        // Blanking the flag lets espelharOQueJaExistia run again over the existing sessions.
        configuracoes.grava("sincronia.caixa_espelhado", "");
        long antes = jdbc.sql("SELECT COUNT(*) FROM sincronia_mudancas WHERE tabela = 'caixa_sessoes'").query(Long.class).single();
        int sessoes = jdbc.sql("SELECT COUNT(*) FROM caixa_sessoes").query(Integer.class).single();

        // It returns how many sessions it mirrored, adds one sincronia_mudancas row per session
        // and sets the flag to 1, so the next call mirrors nothing.
        assertEquals(sessoes, caixas.espelharOQueJaExistia());
        assertEquals(antes + sessoes, jdbc.sql("SELECT COUNT(*) FROM sincronia_mudancas WHERE tabela = 'caixa_sessoes'")
                .query(Long.class).single());
        assertEquals("1", configuracoes.texto("sincronia.caixa_espelhado", ""));
        assertEquals(0, caixas.espelharOQueJaExistia());
    }
}
