/*
 * REST endpoints for bulk repricing. Preview, apply, per-run items and undo are passed to
 * Precificacoes, while the history and the category list are read directly with JdbcClient.
 * simular and aplicar take the same Pedido body, so a client can preview and then send the same
 * body to apply it.
 */
package br.com.norberel.pdv.precificacao;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Precificacao em massa. POST /api/precificacoes aplica; POST /simular
 * calcula a previa.
 */
@RestController
@RequestMapping("/api/precificacoes")
public class PrecificacaoController {

    private final Precificacoes precificacoes;
    private final JdbcClient jdbc;

    /**
     * Both collaborators are injected by the constructor and only read afterwards.
     */
    public PrecificacaoController(Precificacoes precificacoes, JdbcClient jdbc) {
        this.precificacoes = precificacoes;
        this.jdbc = jdbc;
    }

    @PostMapping("/simular")
    public Precificacoes.Previa simular(@RequestBody Precificacoes.Pedido pedido) {
        return precificacoes.simular(pedido);
    }

    @PostMapping
    public Precificacoes.Resultado aplicar(@RequestBody Precificacoes.Pedido pedido) {
        return precificacoes.aplicar(pedido);
    }

    @GetMapping
    public List<Map<String, Object>> historico() {
        // Returns at most the latest 50 runs, newest id first. Map.of throws NullPointerException
        // on any null value, so a row with a null criado_em or descricao fails the whole request.
        return jdbc.sql("""
                SELECT id, criado_em, descricao, quantos, desfeita_em
                  FROM precificacoes ORDER BY id DESC LIMIT 50
                """).query((rs, i) -> {
            // A run counts as undone when desfeita_em is set, and podeDesfazer is simply the
            // opposite of that.
            boolean desfeita = rs.getString("desfeita_em") != null;
            return Map.<String, Object>of(
                    "id", rs.getLong("id"),
                    "quando", rs.getString("criado_em"),
                    "descricao", rs.getString("descricao"),
                    "quantos", rs.getInt("quantos"),
                    "desfeita", desfeita,
                    "podeDesfazer", !desfeita);
        }).list();
    }

    /**
     * Itens de uma precificacao aplicada.
     */
    @GetMapping("/{id}/itens")
    public List<Precificacoes.ItemAplicado> itens(@PathVariable long id) {
        // The lookup by id is left entirely to Precificacoes.
        return precificacoes.itensDe(id);
    }

    /** Categorias disponiveis para escopo (so as que tem produto ativo). */
    @GetMapping("/categorias")
    public List<Map<String, Object>> categorias() {
        // The inner join with active products drops categories that have no active product, and
        // quantos counts only the active products.
        return jdbc.sql("""
                SELECT c.id, c.nome, COUNT(p.id) AS quantos
                  FROM categorias c
                  JOIN produtos p ON p.categoria_id = c.id AND p.ativo = 1
                 WHERE c.ativo = 1
                 GROUP BY c.id, c.nome
                 ORDER BY c.nome
                """).query((rs, i) -> Map.<String, Object>of(
                "id", rs.getLong("id"),
                "nome", rs.getString("nome"),
                "quantos", rs.getInt("quantos"))).list();
    }

    /**
     * Desfaz uma precificacao; o corpo pode trazer o "usuarioId".
     */
    @PostMapping("/{id}/desfazer")
    public Map<String, Object> desfazer(@PathVariable long id,
                                        @RequestBody(required = false) Map<String, Long> corpo) {
        // The body is optional: with no body or no "usuarioId" key, null is passed on as the user.
        Long usuario = corpo == null ? null : corpo.get("usuarioId");
        precificacoes.desfazer(id, usuario);
        // The response echoes the id back once desfazer returns without throwing.
        return Map.of("ok", true, "precificacaoId", id);
    }
}
