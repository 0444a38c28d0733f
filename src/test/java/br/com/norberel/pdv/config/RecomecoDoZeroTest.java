/*
 * Drives the reset endpoint over HTTP against the shared database. It first builds history: a
 * product with stock, a one-item sale, a discount release and a paid close. It then shows that an
 * authorized production note blocks the reset with 409. Finally the reset succeeds, saves a
 * database copy that still holds the sale, empties the sales, release and stock tables and keeps
 * the product.
 */
package br.com.norberel.pdv.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

/** Recomeçar do zero apaga o histórico do banco que os outros testes dividem: roda por último. */
@Order(Integer.MAX_VALUE)
class RecomecoDoZeroTest extends ProgramaNoAr {

    @Autowired
    JdbcClient jdbc;

    private long conta(String sql) {
        // single() expects exactly one row, which a COUNT(*) query always yields.
        return jdbc.sql(sql).query(Long.class).single();
    }

    @Test
    void copiaOBancoEApagaVendasLiberacoesEEstoqueMasRecusaComNotaDeProducao() throws Exception {
        String dono = dono();
        // The nanoTime suffix keeps the internal code unique in the shared database across runs.
        String codigo = "RZ" + System.nanoTime();
        long produto = chama("POST", "/api/produtos", Map.of("descricao", "Cafe " + codigo, "codigoInterno", codigo,
                "unidadeVenda", "UN", "precoVenda", 12, "precoCusto", 7, "ncm", "10063021", "csosn", "102",
                "saldoInicial", 10), dono).corpo().path("id").asLong();
        long venda = chama("POST", "/api/vendas", null, dono).corpo().path("id").asLong();
        // The total is kept as text and paid back unchanged, so the payment matches the sale to
        // the cent.
        String total = chama("POST", "/api/vendas/" + venda + "/itens", Map.of("produtoId", produto, "quantidade", 1), dono)
                .corpo().path("total").asText();
        assertEquals(200, chama("POST", "/api/liberacoes", Map.of("acao", "desconto", "login", "dono",
                "senha", "senha-do-dono", "vendaId", venda), dono).status());
        assertEquals("fechada", chama("POST", "/api/vendas/" + venda + "/fechar", Map.of("pagamentos",
                List.of(Map.of("formaPagamentoId", 1, "valor", total))), dono).corpo().path("status").asText());

        // The expected error below shows that an authorized row with ambiente 1 is what the
        // endpoint must treat as a production note.
        jdbc.sql("INSERT INTO nfce (serie, numero, ambiente, status) VALUES (900, 1, 1, 'autorizada')").update();
        try {
            var recusa = chama("POST", "/api/configuracoes/recomecar-do-zero", null, dono);
            assertEquals(409, recusa.status());
            assertEquals("ha_nota_de_producao", recusa.corpo().path("erro").asText());
        } finally {
            // Deleted in finally so that a failed assertion cannot leave the blocking note in
            // place for the reset below.
            jdbc.sql("DELETE FROM nfce WHERE serie = 900 AND ambiente = 1").update();
        }
        // The refused reset must not have deleted anything.
        assertEquals(1, conta("SELECT COUNT(*) FROM vendas WHERE id = " + venda));

        var feito = chama("POST", "/api/configuracoes/recomecar-do-zero", null, dono);
        assertEquals(200, feito.status(), String.valueOf(feito.corpo()));
        assertTrue(feito.corpo().path("apagados").path("liberacoes").asInt() >= 1);
        // copia carries the file path of the backup taken before deleting.
        Path copia = Path.of(feito.corpo().path("copia").asText());
        assertTrue(Files.size(copia) > 0);
        // The copy is opened as its own SQLite file to prove the sale was saved there before
        // removal.
        try (var c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + copia);
             var r = c.createStatement().executeQuery("SELECT COUNT(*) FROM vendas WHERE id = " + venda)) {
            assertEquals(1, r.getLong(1));
        }
        // Every listed table must be empty, not just the rows of this sale.
        for (String tabela : List.of("vendas", "venda_itens", "liberacoes", "estoque_movimentos", "estoque_saldo")) {
            assertEquals(0, conta("SELECT COUNT(*) FROM " + tabela), tabela);
        }
        // Registered products survive the reset.
        assertEquals(1, conta("SELECT COUNT(*) FROM produtos WHERE id = " + produto));
    }
}
