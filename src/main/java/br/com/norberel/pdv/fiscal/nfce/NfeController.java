package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.fiscal.danfe.DanfeServico;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A emissão de NF-e pela web: abre o rascunho, acrescenta e remove itens, transmite,
 * mostra a DANFE e cancela.
 */
@RestController
@RequestMapping("/api/nfe")
public class NfeController {

	private final EmissorNfe55 emissor;
	private final JdbcClient jdbc;
	private final DanfeServico danfe;

	/** Abre o rascunho para um cliente; a forma de pagamento e o consumidor final são opcionais. */
	public record NovaNota(long clienteId, String naturezaOperacao, Long usuarioId,
						   String pagamento, Boolean consumidorFinal) {}

	/** Forma de pagamento e consumidor final de um rascunho já aberto. */
	public record Condicoes(String pagamento, Boolean consumidorFinal) {}

	public record NovoItem(long produtoId, BigDecimal quantidade, BigDecimal precoUnitario) {}

	public record PedidoDeCancelamento(String motivo) {}

	public NfeController(EmissorNfe55 emissor, JdbcClient jdbc, DanfeServico danfe) {
		this.emissor = emissor;
		this.jdbc = jdbc;
		this.danfe = danfe;
	}

	/** As últimas 100 notas, a mais nova primeiro. */
	@GetMapping
	public List<Map<String, Object>> listar() {
		return jdbc.sql("""
				SELECT n.id, n.numero, n.serie, n.status, n.data_emissao, n.valor_total_cent,
				       n.chave_acesso, n.motivo, COALESCE(c.nome, '-') AS cliente,
				       (SELECT COUNT(*) FROM nfe_itens i WHERE i.nfe_id = n.id) AS itens
				  FROM nfe n
				  LEFT JOIN clientes c ON c.id = n.cliente_id
				 ORDER BY n.id DESC LIMIT 100
				""").query((rs, i) -> {
					long numero = rs.getLong("numero");
					return Map.<String, Object>of(
							"id", rs.getLong("id"),
							// Rascunho ainda sem número.
							"numero", numero <= 0 ? "\u2014" : String.valueOf(numero),
							"serie", rs.getInt("serie"),
							"status", rs.getString("status"),
							"quando", rs.getString("data_emissao"),
							"cliente", rs.getString("cliente"),
							"itens", rs.getInt("itens"),
							"totalCent", rs.getLong("valor_total_cent"),
							"motivo", rs.getString("motivo") == null ? "" : rs.getString("motivo"));
				}).list();
	}

	/** Os itens de uma NF-e, na ordem da sequência. */
	@GetMapping("/{id}/itens")
	public List<Map<String, Object>> itens(@PathVariable long id) {
		return jdbc.sql("""
				SELECT sequencia, descricao, unidade, quantidade_milesimo,
				       preco_unitario_cent, total_cent
				  FROM nfe_itens WHERE nfe_id = :n ORDER BY sequencia
				""").param("n", id).query((rs, i) -> Map.<String, Object>of(
						"sequencia", rs.getInt("sequencia"),
						"descricao", rs.getString("descricao"),
						"unidade", rs.getString("unidade"),
						"quantidade", Valores.unidades(rs.getLong("quantidade_milesimo")),
						"precoUnitarioCent", rs.getLong("preco_unitario_cent"),
						"totalCent", rs.getLong("total_cent"))).list();
	}

	/** Cria o rascunho para o cliente. */
	@PostMapping
	public Map<String, Object> abrir(@RequestBody NovaNota nova) {
		long id = emissor.abrirRascunho(nova.clienteId(), nova.naturezaOperacao(), nova.usuarioId());
		if (nova.pagamento() != null || nova.consumidorFinal() != null) {
			emissor.definirCondicoes(id, nova.pagamento(), nova.consumidorFinal());
		}
		return Map.of("id", id);
	}

	/** Grava a forma do pagamento e o consumidor final no rascunho. */
	@PostMapping("/{id}/condicoes")
	public Map<String, Object> condicoes(@PathVariable long id, @RequestBody Condicoes c) {
		emissor.definirCondicoes(id, c.pagamento(), c.consumidorFinal());
		return Map.of("ok", true);
	}

	/** Pega o item do catálogo e amarra à nota; sem preço informado, vale o preço de venda. */
	@PostMapping("/{id}/itens")
	public Map<String, Object> acrescentar(@PathVariable long id, @RequestBody NovoItem item) {
		String[] p = jdbc.sql("SELECT descricao, unidade_venda, preco_venda_cent FROM produtos WHERE id = :p")
				.param("p", item.produtoId()).query((rs, n) -> new String[]{
						rs.getString("descricao"), rs.getString("unidade_venda"),
						String.valueOf(rs.getLong("preco_venda_cent"))})
				.optional().orElseThrow(() -> new IllegalArgumentException("Produto n\u00e3o existe."));
		long q = Valores.milesimos(item.quantidade());
		long preco = item.precoUnitario() == null
				? Long.parseLong(p[2]) : Valores.centavos(item.precoUnitario());
		// A quantidade vem em milésimos; o total sai em centavos, arredondado.
		long total = Math.round(q * preco / 1000.0);
		emissor.acrescentarItem(id, new EmissorNfe55.Item(
				item.produtoId(), p[0], p[1], q, preco, total));
		return Map.of("ok", true);
	}

	@DeleteMapping("/{id}/itens/{sequencia}")
	public Map<String, Object> remover(@PathVariable long id, @PathVariable int sequencia) {
		emissor.removerItem(id, sequencia);
		return Map.of("ok", true);
	}

	/** Envia a nota para a SEFAZ. */
	@PostMapping("/{id}/transmitir")
	public ResponseEntity<EmissorNfe55.Resultado> transmitir(@PathVariable long id) {
		return ResponseEntity.ok(emissor.transmitir(id));
	}

	/** A DANFE da nota, em HTML. */
	@GetMapping(value = "/{id}/danfe", produces = "text/html")
	public ResponseEntity<String> danfe(@PathVariable long id) {
		return ResponseEntity.ok(danfe.html(id));
	}

	/** Cancela a nota, com o motivo informado. */
	@PostMapping("/{id}/cancelar")
	public ResponseEntity<EmissorNfe55.Cancelamento> cancelar(
			@PathVariable long id, @RequestBody PedidoDeCancelamento pedido) {
		return ResponseEntity.ok(emissor.cancelar(id, pedido.motivo()));
	}
}
