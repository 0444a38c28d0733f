package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.acesso.Usuario;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Pedidos de recontagem de produtos num inventário aberto.
 *
 * <p>Um setor fica pendente para um produto quando o contou antes do último
 * pedido de recontagem e ainda não lançou uma contagem depois dele.
 */
@Service
public class Recontagens {

    private final JdbcClient jdbc;
    private final SaidaDoInventario saida;
    private final Inventarios inventarios;
    private final Lancamentos lancamentos;

    public Recontagens(JdbcClient jdbc, SaidaDoInventario saida, Inventarios inventarios,
                       Lancamentos lancamentos) {
        this.jdbc = jdbc;
        this.saida = saida;
        this.inventarios = inventarios;
        this.lancamentos = lancamentos;
    }

    /** Um produto com recontagem pedida e os setores que ainda não recontaram. */
    public record Pendente(long produtoId, String descricao, String pedidoEm,
                           List<String> setoresPendentes) {}

    /**
     * Registra o pedido de recontagem aqui e enfileira uma mensagem por produto.
     * Idempotente pelo uid de cada pedido.
     */
    @Transactional
    public void pedir(String pedidoPara, List<Long> produtos, Usuario quem) {
        // An empty list is rejected before anything is looked up or written, so a call with no
        // products leaves no trace.
        if (produtos == null || produtos.isEmpty()) {
            throw new IllegalArgumentException("Escolha ao menos um produto para recontar.");
        }
        String inventarioUid = inventarios.vigente(pedidoPara);
        // An inventory that cannot be found counts as not open and gets the same refusal.
        boolean aberto = inventarios.porUid(inventarioUid)
                .map(i -> "aberto".equals(i.status())).orElse(false);
        if (!aberto) {
            throw new IllegalStateException("Este inventário não está aberto.");
        }
        // Every product in one call shares this same request time.
        String agora = Hora.agora(jdbc);
        String nome = quem == null ? null : quem.nome();
        // The TreeSet drops repeated ids and sorts them, so a product listed twice gets only one
        // request. A null id throws here.
        for (Long produto : new TreeSet<>(produtos)) {
            String uid = SaidaDoInventario.novoUid();
            // The local row and the queued message share one uid, and both sit in this method's
            // transaction. If either fails, neither is kept.
            receber(uid, inventarioUid, produto, agora, nome);
            Map<String, Object> corpo = new LinkedHashMap<>();
            corpo.put("uid", uid);
            corpo.put("inventarioUid", inventarioUid);
            corpo.put("produtoId", produto);
            corpo.put("pedidoEm", agora);
            corpo.put("usuarioNome", nome);
            saida.emitir("recontagem", uid, corpo);
        }
    }

    /** Grava um pedido de recontagem; devolve {@code false} se o uid já existia. */
    @Transactional
    public boolean receber(String uid, String inventarioUid, long produtoId, String pedidoEm,
                           String usuarioNome) {
        // INSERT OR IGNORE makes a repeated uid a no-op, so a message delivered twice stores one
        // request.
        int n = jdbc.sql("""
                        INSERT OR IGNORE INTO inv_recontagens
                            (uid, inventario_uid, produto_id, pedido_em, usuario_nome)
                        VALUES (:uid, :i, :p, :em, :nome)
                        """)
                .param("uid", uid)
                // Grava no inventário vigente para o uid recebido.
                .param("i", inventarios.vigente(inventarioUid))
                .param("p", produtoId).param("em", pedidoEm).param("nome", usuarioNome)
                .update();
        // Zero rows means the insert was ignored, for example because the uid was already stored.
        return n > 0;
    }

    /** As recontagens ainda pendentes de um inventário, por produto. */
    public List<Pendente> pendentes(String inventarioUid) {
        // Each product runs through doProduto, which makes several queries per product.
        List<Long> produtos = jdbc.sql(
                "SELECT DISTINCT produto_id FROM inv_recontagens "
                        + "WHERE inventario_uid = :i ORDER BY produto_id")
                .param("i", inventarioUid).query(Long.class).list();
        List<Pendente> pendentes = new ArrayList<>();
        for (Long produto : produtos) {
            // Products whose latest request every counting sector has already answered are left
            // out.
            doProduto(inventarioUid, produto).ifPresent(pendentes::add);
        }
        return pendentes;
    }

    /** Se algum setor ainda deve a recontagem deste produto. */
    public boolean temPendente(String inventarioUid, long produtoId) {
        return doProduto(inventarioUid, produtoId).isPresent();
    }

    /**
     * A product is pending only for sectors that counted it before the latest request and never
     * after it. A sector that never counted the product is not pending.
     */
    private Optional<Pendente> doProduto(String inventarioUid, long produtoId) {
        String pedidoEm = jdbc.sql("""
                        SELECT MAX(pedido_em) FROM inv_recontagens
                        WHERE inventario_uid = :i AND produto_id = :p
                        """)
                .param("i", inventarioUid).param("p", produtoId)
                .query(String.class).optional().orElse(null);
        // No request for this product in this inventory means there is nothing pending.
        if (pedidoEm == null) return Optional.empty();

        // Só conta como recontado o setor que lançou depois do último pedido.
        TreeSet<String> contadosAntes = new TreeSet<>();
        TreeSet<String> recontados = new TreeSet<>();
        // The times are compared as text, so contadoEm and pedidoEm must share one format for text
        // order to match time order. A count made exactly at pedidoEm counts as before the
        // request.
        for (Lancamentos.Lancamento l : lancamentos.validosDoProduto(inventarioUid, produtoId)) {
            (l.contadoEm().compareTo(pedidoEm) > 0 ? recontados : contadosAntes)
                    .add(l.setorUid());
        }
        // A sector that counted both before and after the request has already answered it.
        contadosAntes.removeAll(recontados);
        if (contadosAntes.isEmpty()) return Optional.empty();

        // Descrição atual do produto, ou um nome genérico se ele não existir mais.
        String descricao = jdbc.sql("SELECT descricao FROM produtos WHERE id = :p")
                .param("p", produtoId).query(String.class).optional()
                .orElse("Produto " + produtoId);
        // The TreeSet makes the sector list sorted, and List.copyOf makes it immutable.
        return Optional.of(new Pendente(produtoId, descricao, pedidoEm, List.copyOf(contadosAntes)));
    }
}
