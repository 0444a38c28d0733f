/*
 * Serves /api/devolucoes with the reads a return screen needs and one write. The reads cover
 * active reasons, a closed sale looked up by number, per-line returnable quantities and the
 * returns already made on a sale. The POST hands the whole body to Devolucoes.registrar. The
 * reason list and the returnable-quantity list query the database directly through JdbcClient; the
 * other endpoints delegate to Devolucoes. The returnable quantity uses the same already-returned
 * subquery that Devolucoes.conferir uses to enforce the limit, so the numbers shown match what the
 * server accepts.
 */
package br.com.norberel.pdv.devolucao;

import br.com.norberel.pdv.comum.Valores;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/devolucoes")
public class DevolucaoController {

    private final Devolucoes devolucoes;
    private final JdbcClient jdbc;

    public DevolucaoController(Devolucoes devolucoes, JdbcClient jdbc) {
        this.devolucoes = devolucoes;
        this.jdbc = jdbc;
    }

    @GetMapping("/motivos")
    public List<Map<String, Object>> motivos() {
        // Lists only reasons with ativo = 1, the same filter registrar applies when it resolves
        // motivoId; the 0/1 column becomes a boolean.
        return jdbc.sql("""
                SELECT id, descricao, retorna_ao_estoque FROM devolucao_motivos
                 WHERE ativo = 1 ORDER BY descricao
                """).query((rs, n) -> Map.<String, Object>of(
                        "id", rs.getLong("id"),
                        "descricao", rs.getString("descricao"),
                        "retornaAoEstoque", rs.getInt("retorna_ao_estoque") == 1)).list();
    }

    /** Localiza a venda fechada pelo seu número. */
    @GetMapping("/venda-por-numero/{numero}")
    public ResponseEntity<Map<String, Object>> porNumero(@PathVariable long numero) {
        // Only closed sales are found; a number with no closed sale answers 404 with no body.
        return devolucoes.idDaVendaPeloNumero(numero)
                .map(id -> ResponseEntity.ok(Map.<String, Object>of("vendaId", id)))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    /** Os itens da venda com o quanto ainda pode ser devolvido em cada um. */
    @GetMapping("/venda/{vendaId}/itens")
    public List<Map<String, Object>> itensDevolviveis(@PathVariable long vendaId) {
        // Cancelled lines are left out, and COALESCE makes a line with no earlier returns report 0
        // instead of null. Quantities are in thousandths.
        return jdbc.sql("""
                SELECT i.id, i.descricao, i.unidade, i.quantidade_milesimo, i.total_cent,
                       COALESCE((SELECT SUM(d.quantidade_milesimo) FROM devolucao_itens d
                                  WHERE d.venda_item_id = i.id), 0) AS ja_devolvido
                  FROM venda_itens i
                 WHERE i.venda_id = :v AND i.cancelado = 0
                 ORDER BY i.sequencia
                """)
                .param("v", vendaId)
                .query((rs, n) -> {
                    long comprado = rs.getLong("quantidade_milesimo");
                    long devolvido = rs.getLong("ja_devolvido");
                    // podeDevolver is computed in thousandths before converting with
                    // Valores.unidades: for example, 3000 bought minus 1000 returned leaves 2000.
                    // totalCent is the stored line total, not the discounted share that registrar
                    // refunds.
                    return Map.<String, Object>of(
                            "vendaItemId", rs.getLong("id"),
                            "descricao", rs.getString("descricao"),
                            "unidade", rs.getString("unidade"),
                            "comprado", Valores.unidades(comprado),
                            "jaDevolvido", Valores.unidades(devolvido),
                            "podeDevolver", Valores.unidades(comprado - devolvido),
                            "totalCent", rs.getLong("total_cent"));
                }).list();
    }

    @GetMapping("/venda/{vendaId}")
    public List<Devolucoes.Registro> daVenda(@PathVariable long vendaId) {
        return devolucoes.daVenda(vendaId);
    }

    /**
     * The body binds straight to Devolucoes.Pedido; every check and every error message comes from
     * registrar.
     */
    @PostMapping
    public Devolucoes.Resultado registrar(@RequestBody Devolucoes.Pedido pedido) {
        return devolucoes.registrar(pedido);
    }
}
