/*
 * Drives the sale cart end to end through the HTTP API, and each test creates its own products and
 * its own cash register session so tests share no rows. The first test covers item entry, changes
 * to quantity, price and discounts, and the owner's one-time release for an operator. The second
 * covers hold and resume, closing with change and client credit, the matching stock and lot
 * movements, and cancellation. The third passes a closed sale straight into the NFC-e emission
 * path, with a fixed company, and captures the printed bytes. Totals are asserted after every
 * step, so each expected value builds on the one before it.
 */
package br.com.norberel.pdv.venda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.balanca.LeitorEtiqueta;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.fiscal.nfce.CanceladorNfce;
import br.com.norberel.pdv.fiscal.nfce.ConfiguracaoFiscal;
import br.com.norberel.pdv.fiscal.nfce.EmissaoFiscalNfce;
import br.com.norberel.pdv.fiscal.nfce.ImpressoraCupom;
import br.com.norberel.pdv.fiscal.nfce.MotorFiscal;
import br.com.norberel.pdv.fiscal.nfce.RepositorioDadosFiscais;
import br.com.norberel.pdv.fiscal.nfce.RepositorioNfce;
import br.com.norberel.pdv.fiscal.nfce.TributosAproximados;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/** O carrinho, do bipe ao fechamento e ao cancelamento, pela API como o caixa a usa. */
class VendaTest extends ProgramaNoAr {

    /**
     * Used for the rows the API cannot write (caixas) and to read lot quantities and receivables
     * back from the tables.
     */
    @Autowired JdbcClient jdbc;
    @Autowired VendaServico vendas;
    /**
     * The fiscal beans from here down are only used by the third test, to build an
     * EmissaoFiscalNfce by hand with the company and the printer replaced.
     */
    @Autowired MotorFiscal motor;
    @Autowired CanceladorNfce cancelador;
    @Autowired RepositorioNfce notas;
    @Autowired RepositorioDadosFiscais dadosFiscais;
    @Autowired ConfiguracaoServico configuracoes;
    @Autowired TributosAproximados tributos;

    /**
     * Ids and codes of a created product; plu is 0 for unit products, which are sent with no scale
     * code.
     */
    record Produto(long id, String barras, String interno, int plu) {}

    /** Produto novo, com código de barras, código interno e (no quilo) PLU de balança únicos. */
    Produto produto(String t, String preco, boolean quilo) {
        var sorte = ThreadLocalRandom.current();
        // 789 plus nine random digits gives a 12-digit body, and its check digit completes a valid
        // 13-digit barcode that is unlikely to clash with products left by other tests.
        String doze = "789" + String.format("%09d", sorte.nextInt(1_000_000_000));
        String barras = doze + LeitorEtiqueta.digitoVerificador(doze);
        String interno = "V" + sorte.nextInt(100_000_000);
        // A five-digit PLU (10000 to 99999) fits the %05d field the first test uses to build a
        // scale label; unit products send null.
        Integer plu = quilo ? 10_000 + sorte.nextInt(90_000) : null;
        // Every product controls stock and starts with a balance of 10, which the second test's
        // 10_000 thousandths rely on.
        var corpo = m("descricao", (quilo ? "QUEIJO " : "ARROZ ") + interno, "codigoInterno", interno,
                "unidadeVenda", quilo ? "KG" : "UN", "fracionado", quilo, "precoCusto", 5,
                "precoVenda", new BigDecimal(preco), "ncm", "10063021", "csosn", "102", "origem", "0",
                "controlaEstoque", true, "balancaPlu", plu, "codigosBarras", List.of(barras), "saldoInicial", 10);
        return new Produto(ok("POST", "/api/produtos", corpo, t).path("id").asLong(), barras, interno,
                plu == null ? 0 : plu);
    }

    /** Um caixa só deste teste (a tabela caixas não tem escritor na API) e uma sessão aberta nele. */
    long sessao(String t) {
        // A random name, so the SELECT below finds exactly one row; single() fails on zero or
        // several rows.
        String nome = "Caixa venda " + ThreadLocalRandom.current().nextInt(1_000_000_000);
        jdbc.sql("INSERT INTO caixas (nome, ativo) VALUES (:n, 1)").param("n", nome).update();
        long caixa = jdbc.sql("SELECT id FROM caixas WHERE nome = :n").param("n", nome).query(Long.class).single();
        // Opens the session for user 1 with 100 of opening cash and returns its id.
        return ok("POST", "/api/caixa/sessoes", m("caixaId", caixa, "usuarioId", 1, "valorAbertura", 100), t)
                .path("id").asLong();
    }

    long saldo(String t, long produto) {
        // The API gives the balance in units, so times 1000 and rounded it matches the thousandths
        // kept per lot: 7.0 becomes 7000, and the rounding absorbs a float such as 6.9999.
        return Math.round(ok("GET", "/api/produtos/" + produto, null, t).path("saldo").asDouble() * 1000);
    }

    long noLote(long lote) {
        return jdbc.sql("SELECT quantidade_milesimo FROM produto_lotes WHERE id = :l").param("l", lote)
                .query(Long.class).single();
    }

    @Test
    void carrinhoDoBipeAoTotalComDescontosELiberacao() {
        String t = dono();
        Produto arroz = produto(t, "25.90", false), queijo = produto(t, "40.00", true);
        long s = sessao(t);
        // Asking again for a cart on the same session returns the open sale already there, not a
        // second one.
        long id = ok("POST", "/api/vendas", m("sessaoId", s), t).path("id").asLong();
        assertEquals(id, ok("POST", "/api/vendas", m("sessaoId", s), t).path("id").asLong());
        String v = "/api/vendas/" + id;

        // Items are numbered from 1 in scan order: 1 is two rice by barcode (51.80), 2 is one rice
        // by internal code (quantity defaults to 1), 3 is half a kilo of cheese (20.00), and 4 is
        // the scale label.
        reais("51.80", ok("POST", v + "/itens", m("codigo", arroz.barras(), "quantidade", 2), t).path("total"));
        reais("77.70", ok("POST", v + "/itens", m("codigo", arroz.interno()), t).path("total"));
        reais("97.70", ok("POST", v + "/itens", m("produtoId", queijo.id(), "quantidade", 0.5), t).path("total"));
        // Etiqueta de preço: R$ 12,34 do queijo a R$ 40,00/kg são 0,309 kg, e o total é o da etiqueta.
        String doze = "2%05d001234".formatted(queijo.plu());
        // A leading 2, the five-digit PLU and the six-digit price in cents make up the 12 digits
        // that the check digit completes.
        var etiqueta = ok("POST", v + "/itens", m("codigo", doze + LeitorEtiqueta.digitoVerificador(doze)), t);
        reais("110.04", etiqueta.path("total"));
        assertEquals(0.309, etiqueta.path("itens").get(3).path("quantidade").asDouble());
        assertEquals("balanca", etiqueta.path("itens").get(3).path("origemCodigo").asText());
        // A code matching no product is refused with 404 and the error key produto_desconhecido.
        var desconhecido = chama("POST", v + "/itens", m("codigo", "NAO-HA-" + arroz.interno()), t);
        assertEquals(404, desconhecido.status());
        assertEquals("produto_desconhecido", desconhecido.corpo().path("erro").asText());

        // Item 2 goes from 1 to 3 units: 110.04 - 25.90 + 77.70 = 161.84. Cancelling the 12.34
        // label item then leaves 149.50.
        reais("161.84", ok("POST", v + "/itens/2/quantidade", m("quantidade", 3), t).path("total"));
        reais("149.50", ok("POST", v + "/itens/4/cancelar", null, t).path("total"));
        var comDesconto = ok("POST", v + "/itens/1/desconto", m("valor", 1.80), t);
        reais("50.00", comDesconto.path("itens").get(0).path("total"));
        reais("147.70", comDesconto.path("total"));
        // Repricing the cheese to 38 per kg drops 0.5 kg from 20.00 to 19.00.
        reais("146.70", ok("POST", v + "/itens/3/preco", m("valor", 38), t).path("total"));
        // A sale-level discount leaves subtotal at the sum of the lines and lowers only total:
        // 146.70 - 2.70 = 144.00. A discount above the subtotal is refused.
        var venda = ok("POST", v + "/desconto", m("valor", 2.70), t);
        reais("146.70", venda.path("subtotal"));
        reais("144.00", venda.path("total"));
        assertEquals(400, chama("POST", v + "/desconto", m("valor", 500), t).status());

        // Operador comum: desconto acima do livre (5%) pede a senha do dono, que vale uma vez.
        String login = "op" + ThreadLocalRandom.current().nextInt(1_000_000_000);
        ok("POST", "/api/acesso/usuarios", m("nome", "Operador", "login", login, "senha", "senha-do-op",
                "perfil", "operador"), t);
        String op = ok("POST", "/api/acesso/entrar", m("login", login, "senha", "senha-do-op"), null)
                .path("token").asText();
        // 20 off item 2 (77.70) is about 26%, above the operator's free limit, so the answer is
        // 403 naming the action that needs a release.
        var semSenha = chama("POST", v + "/itens/2/desconto", m("valor", 20), op);
        assertEquals(403, semSenha.status());
        assertEquals("desconto", semSenha.corpo().path("acao").asText());
        // The owner's login and password, sent from the operator's session, release one discount
        // on this sale. The 20 then passes (146.70 - 20 - 2.70 = 124.00), and the next attempt is
        // refused again because the release is used up.
        ok("POST", "/api/liberacoes", m("acao", "desconto", "login", "dono", "senha", "senha-do-dono",
                "vendaId", id, "sessaoId", s), op);
        reais("124.00", ok("POST", v + "/itens/2/desconto", m("valor", 20), op).path("total"));
        assertEquals(403, chama("POST", v + "/itens/2/desconto", m("valor", 21), op).status());

        // Baixar a quantidade abaixo do desconto da linha zera a linha, não a deixa negativa.
        var pouco = ok("POST", v + "/itens/2/quantidade", m("quantidade", 0.5), t);
        reais("0.00", pouco.path("itens").get(1).path("total"));
        reais("66.30", pouco.path("total"));
    }

    @Test
    void clienteEsperaFechamentoComTrocoEFiadoECancelamento() {
        String t = dono();
        Produto arroz = produto(t, "25.90", false);
        long s = sessao(t);
        // A credit limit of 5000 cents, the cap that closing enforces later on payment form 6.
        long cliente = ok("POST", "/api/clientes", m("nome", "Fiado " + arroz.interno(), "tipoPessoa", "F",
                "limiteCreditoCent", 5000, "ativo", true), t).path("id").asLong();
        // A lot holding all 10 starting units, so the product balance and the lot can be compared
        // one to one.
        long lote = ok("POST", "/api/lotes", m("produtoId", arroz.id(), "lote", "L1",
                "validade", LocalDate.now().plusMonths(6).toString(), "quantidade", 10), t).path("id").asLong();
        long id = ok("POST", "/api/vendas", m("sessaoId", s), t).path("id").asLong();
        String v = "/api/vendas/" + id;
        // 3 × 25.90 = 77.70 is the amount every close attempt below must cover.
        ok("POST", v + "/itens", m("codigo", arroz.barras(), "quantidade", 3), t);

        // An unknown client id is refused with 400 rather than stored.
        assertEquals(400, chama("POST", v + "/cliente", m("clienteId", 987_654_321L), t).status());
        assertEquals(cliente, ok("POST", v + "/cliente", m("clienteId", cliente), t).path("clienteId").asLong());
        // While on hold, the sale is listed with its label among the session's waiting sales and
        // refuses new items until it is resumed.
        assertTrue(ok("POST", v + "/guardar", m("rotulo", "moça de azul"), t).path("emEspera").asBoolean());
        var guardada = ok("GET", "/api/vendas/em-espera?sessaoId=" + s, null, t).findParents("id").stream()
                .filter(g -> g.path("id").asLong() == id).findFirst().orElseThrow();
        assertEquals("moça de azul", guardada.path("esperaRotulo").asText());
        assertEquals(400, chama("POST", v + "/itens", m("codigo", arroz.barras()), t).status());
        assertFalse(ok("POST", v + "/retomar", m("sessaoId", s), t).path("emEspera").asBoolean());

        // Closing is refused with no payments, with payments short of 77.70, with form 6 above the
        // client's 50.00 limit, and with cash received (20) below the cash amount (27.70).
        assertEquals(400, chama("POST", v + "/fechar", m(), t).status());
        assertEquals(400, chama("POST", v + "/fechar", m("pagamentos", List.of(
                m("formaPagamentoId", 1, "valor", 50, "recebido", 50))), t).status());
        var estourou = chama("POST", v + "/fechar", m("pagamentos", List.of(m("formaPagamentoId", 6, "valor", 77.70))), t);
        assertEquals(400, estourou.status());
        assertTrue(estourou.corpo().path("mensagem").asText().contains("cabem só R$ 50,00"));
        assertEquals(400, chama("POST", v + "/fechar", m("pagamentos", List.of(
                m("formaPagamentoId", 1, "valor", 27.70, "recebido", 20), m("formaPagamentoId", 6, "valor", 50))), t).status());
        // 27.70 in cash with 30 received gives 2.30 change, and the other 50.00 on form 6 becomes
        // a receivable for the client, due in 30 days.
        var fechada = ok("POST", v + "/fechar", m("pagamentos", List.of(
                m("formaPagamentoId", 1, "valor", 27.70, "recebido", 30), m("formaPagamentoId", 6, "valor", 50))), t);
        assertEquals("fechada", fechada.path("status").asText());
        assertNotNull(fechada.path("numero").numberValue());
        reais("2.30", fechada.path("pagamentos").get(0).path("troco"));
        // Closing takes the 3 units out of both the product balance and the lot: 10 - 3 = 7, that
        // is 7000 thousandths.
        assertEquals(7_000, saldo(t, arroz.id()));
        assertEquals(7_000, noLote(lote));
        var conta = jdbc.sql("SELECT valor_cent, vencimento, cliente_id FROM contas WHERE venda_id = :v AND tipo = 'receber'")
                .param("v", id).query().singleRow();
        assertEquals(5000L, ((Number) conta.get("valor_cent")).longValue());
        assertEquals(LocalDate.now().plusDays(30).toString(), conta.get("vencimento"));
        // A closed sale accepts neither a client change nor a second close.
        assertEquals(400, chama("POST", v + "/cliente", m("clienteId", cliente), t).status());
        assertEquals(400, chama("POST", v + "/fechar", m("pagamentos", List.of(m("formaPagamentoId", 4, "valor", 77.70))), t).status());

        // Cancelling the closed sale puts the 3 units back in both the product balance and the
        // lot.
        assertEquals("cancelada", ok("POST", v + "/cancelar", m("motivo", "desistiu"), t).path("status").asText());
        assertEquals(10_000, saldo(t, arroz.id()));
        assertEquals(10_000, noLote(lote));
        // Carrinho aberto cancelado: nada saiu, nada volta ao lote.
        String aberta = "/api/vendas/" + ok("POST", "/api/vendas", m("sessaoId", s), t).path("id").asLong();
        ok("POST", aberta + "/itens", m("codigo", arroz.barras(), "quantidade", 2), t);
        assertEquals("cancelada", ok("POST", aberta + "/cancelar", null, t).path("status").asText());
        // Cancelling an open cart moves no stock, because nothing was taken out of stock before
        // closing.
        assertEquals(10_000, noLote(lote));
        assertEquals(10_000, saldo(t, arroz.id()));
        // The first sale's receivable got a cancellation time when that sale was cancelled.
        assertNotNull(jdbc.sql("SELECT cancelada_em FROM contas WHERE venda_id = :v").param("v", id)
                .query(String.class).single());
    }

    @Test
    void semFiscalConfiguradoAVendaFechaESaiOComprovanteNaoFiscal() {
        String t = dono();
        Produto arroz = produto(t, "25.90", false);
        // A 51.80 sale paid with 60 in cash, so the receipt below must show 8.20 change.
        long id = ok("POST", "/api/vendas", m("sessaoId", sessao(t)), t).path("id").asLong();
        ok("POST", "/api/vendas/" + id + "/itens", m("codigo", arroz.barras(), "quantidade", 2), t);
        var fechada = ok("POST", "/api/vendas/" + id + "/fechar", m("pagamentos", List.of(
                m("formaPagamentoId", 1, "valor", 51.80, "recebido", 60))), t);
        assertEquals("fechada", fechada.path("status").asText());

        // O mesmo caminho do fechamento, com a empresa cadastrada e a impressora trocada por um balde.
        var empresa = new EmpresaServico(jdbc) {
            @Override
            public Optional<Empresa> atual() {
                return Optional.of(new Empresa("11222333000181", "MERCEARIA TESTE LTDA", "MERCEARIA DA ANA", "",
                        null, 1, "RUA A", "10", null, "CENTRO", "3106200", "BELO HORIZONTE", "MG", 31,
                        "30110000", "3132220000", null));
            }
        };
        var papel = new ByteArrayOutputStream();
        var cupom = new ImpressoraCupom(new ConfiguracaoFiscal(configuracoes, empresa), dadosFiscais, configuracoes, tributos);
        // The printer writes into the buffer through papel::writeBytes instead of a device, and
        // the sale comes back from the service already closed.
        new EmissaoFiscalNfce(motor, cancelador, notas, cupom, papel::writeBytes, configuracoes)
                .aoFecharVenda(vendas.carregar(id));

        byte[] bytes = papel.toByteArray();
        // 0x1B followed by '@' is the ESC/POS initialize command, so the print starts by resetting
        // the printer.
        assertEquals(0x1B, bytes[0]);
        assertEquals('@', bytes[1]);
        // Decoded with code page 850, and the patterns then check comma decimals and amounts
        // padded into columns.
        String texto = new String(bytes, Charset.forName("IBM850"));
        assertTrue(texto.contains("COMPROVANTE DE VENDA"), texto);
        assertTrue(texto.contains("Documento sem valor fiscal"), texto);
        assertTrue(texto.contains("CNPJ 11.222.333/0001-81"), texto);
        assertTrue(texto.matches("(?s).*2,000 UN x 25,90 +51,80\n.*"), texto);
        assertTrue(texto.matches("(?s).*Dinheiro +60,00\n.*"), texto);
        assertTrue(texto.matches("(?s).*Troco R\\$ +8,20\n.*"), texto);
        assertTrue(texto.matches("(?s).*VENDA n\\S* " + fechada.path("numero").asLong() + " .*"), texto);
        // GS V 1 is the ESC/POS paper-cut command.
        assertTrue(texto.endsWith("\u001DV1"), "o cupom termina no corte");
    }
}
