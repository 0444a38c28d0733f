package br.com.norberel.pdv.venda;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.NumeroDaVenda;
import br.com.norberel.pdv.sincronia.Origem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;

/**
 * Persistência da venda, dos seus itens e dos seus pagamentos, em SQL
 * escrito à mão sobre o {@link JdbcClient}.
 */
@Repository
public class VendaRepositorio {

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;

    public VendaRepositorio(JdbcClient jdbc, ConfiguracaoServico configuracoes) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
    }

    /* ------------------------------------------------------------------
     * Venda
     * ------------------------------------------------------------------ */

    public long abrir(Long sessaoId, Long usuarioId) {
        // The id is written explicitly by the INSERT, and the key holder returns whatever value
        // the row received.
        var chave = new GeneratedKeyHolder();

        // proximoIdLocalSql is spliced into the SQL text, not bound as a parameter. This data_hora
        // is only provisional: the first item replaces it, and fechar replaces it again.
        jdbc.sql("""
            INSERT INTO vendas (id, sessao_id, usuario_id, data_hora, status, origem)
            VALUES (%s, :sessao, :usuario, datetime('now','localtime'), 'aberta', 'pdv')
            """.formatted(Origem.proximoIdLocalSql(configuracoes, "vendas")))
          .param("sessao", sessaoId)
          .param("usuario", usuarioId)
          .update(chave);

        return chave.getKey().longValue();
    }

    /**
     * A venda aberta mais recente da sessão, fora as que estão em espera e
     * as vindas de migração.
     *
     * <p>Com {@code sessaoId} nulo busca a venda aberta sem sessão: comparar
     * com {@code = :sessao} usando nulo não casaria linha nenhuma.
     */
    public Optional<Venda> abertaMaisRecente(Long sessaoId) {
        // The sessao parameter is passed only in the non-null branch, because only that filter
        // contains :sessao.
        var filtroSessao = sessaoId == null ? "sessao_id IS NULL" : "sessao_id = :sessao";

        return jdbc.sql("""
                SELECT id FROM vendas
                 WHERE status = 'aberta'
                   AND origem <> 'migracao'
                   AND em_espera = 0
                   AND\s""" + filtroSessao + """
                 ORDER BY id DESC LIMIT 1
                """)
            .params(sessaoId == null ? Map.of() : Map.of("sessao", sessaoId))
            .query(Long.class).optional().flatMap(this::porId);
    }

    public Optional<Venda> porId(long id) {
        // Primeiro o cabeçalho; itens e pagamentos entram depois, em consultas próprias.
        var cabecalho = jdbc.sql("""
                SELECT id, numero, sessao_id, cliente_id, usuario_id, data_hora, status,
                       subtotal_cent, desconto_cent, acrescimo_cent, total_cent,
                       quantidade_itens, observacao, em_espera, espera_rotulo, espera_desde
                  FROM vendas WHERE id = :id
                """)
            .param("id", id)
            .query((rs, i) -> mapeia(rs))
            .optional();

        // Venda is rebuilt with every header field copied over. A field added to Venda must be
        // added both here and in mapeia. Items and payments are only queried when the header
        // exists.
        return cabecalho.map(v -> new Venda(
            v.id(), v.numero(), v.sessaoId(), v.clienteId(), v.usuarioId(),
            v.dataHora(), v.status(), v.subtotalCent(), v.descontoCent(),
            v.acrescimoCent(), v.totalCent(), v.quantidadeItens(), v.observacao(),
            v.emEspera(), v.esperaRotulo(), v.esperaDesde(),
            itens(id), pagamentos(id)
        ));
    }

    /**
     * Cancelled items come back too, with cancelado set to true, in sequence order. Callers filter
     * them when they need to.
     */
    public List<VendaItem> itens(long vendaId) {
        return jdbc.sql("""
            SELECT id, venda_id, sequencia, produto_id, descricao, unidade,
                   quantidade_milesimo, preco_unitario_cent, desconto_cent,
                   acrescimo_cent, total_cent, codigo_digitado, origem_codigo, cancelado
              FROM venda_itens WHERE venda_id = :v ORDER BY sequencia
            """)
            .param("v", vendaId)
            .query((rs, i) -> new VendaItem(
                rs.getLong("id"), rs.getLong("venda_id"), rs.getInt("sequencia"),
                longOuNulo(rs, "produto_id"), rs.getString("descricao"),
                rs.getString("unidade"), rs.getLong("quantidade_milesimo"),
                rs.getLong("preco_unitario_cent"), rs.getLong("desconto_cent"),
                rs.getLong("acrescimo_cent"), rs.getLong("total_cent"),
                rs.getString("codigo_digitado"), rs.getString("origem_codigo"),
                rs.getInt("cancelado") == 1
            ))
            .list();
    }

    /**
     * Math.max turns a NULL or 0 in parcelas into 1, since getInt returns 0 for NULL. This method
     * also reads parcelas and the CNPJ, which inserirPagamento does not write.
     */
    public List<VendaPagamento> pagamentos(long vendaId) {
        // The inner JOIN leaves out any payment whose forma_pagamento_id has no matching row in
        // formas_pagamento.
        return jdbc.sql("""
            SELECT p.id, p.venda_id, p.forma_pagamento_id, f.nome, f.tipo, p.valor_cent,
                   p.valor_recebido_cent, p.troco_cent, p.bandeira, p.autorizacao, p.nsu,
                   p.parcelas,
                   -- O CNPJ do pagamento manda; sem ele, o da maquininha
                   -- cadastrada na forma. É o que evita digitar 14 dígitos
                   -- a cada cartão — e o que ninguém digitaria.
                   COALESCE(p.credenciadora_cnpj, f.credenciadora_cnpj) AS credenciadora
              FROM venda_pagamentos p
              JOIN formas_pagamento f ON f.id = p.forma_pagamento_id
             WHERE p.venda_id = :v ORDER BY p.id
            """)
            .param("v", vendaId)
            .query((rs, i) -> new VendaPagamento(
                rs.getLong("id"), rs.getLong("venda_id"), rs.getLong("forma_pagamento_id"),
                rs.getString("nome"), rs.getString("tipo"), rs.getLong("valor_cent"),
                longOuNulo(rs, "valor_recebido_cent"), rs.getLong("troco_cent"),
                rs.getString("bandeira"), rs.getString("autorizacao"),
                rs.getString("nsu"), Math.max(1, rs.getInt("parcelas")),
                rs.getString("credenciadora")
            ))
            .list();
    }

    /* ------------------------------------------------------------------
     * Itens
     * ------------------------------------------------------------------ */

    public int proximaSequencia(long vendaId) {
        // A sale with no items yields one row holding NULL. The orElse and the null check on the
        // next line both turn that into 0, so the first item gets sequence 1.
        Integer maior = jdbc.sql("SELECT MAX(sequencia) FROM venda_itens WHERE venda_id = :v")
            .param("v", vendaId)
            .query(Integer.class).optional().orElse(0);
        // Cancelled items keep their rows, so their sequence numbers are never handed out again.
        // With sequences 1, 2 and 3 where 3 is cancelled, the next item is still 4.
        return (maior == null ? 0 : maior) + 1;
    }

    public long inserirItem(VendaItem item) {
        var chave = new GeneratedKeyHolder();

        // item.id() is ignored, because the id comes from proximoIdLocalSql. cancelado is not
        // listed, so it takes the column's default.
        jdbc.sql("""
            INSERT INTO venda_itens (id, venda_id, sequencia, produto_id, descricao, unidade,
                quantidade_milesimo, preco_unitario_cent, desconto_cent, acrescimo_cent,
                total_cent, codigo_digitado, origem_codigo)
            VALUES (%s, :venda, :seq, :produto, :descricao, :unidade, :qtd, :preco,
                    :desconto, :acrescimo, :total, :codigo, :origem)
            """.formatted(Origem.proximoIdLocalSql(configuracoes, "venda_itens")))
          .param("venda", item.vendaId())
          .param("seq", item.sequencia())
          .param("produto", item.produtoId())
          .param("descricao", item.descricao())
          .param("unidade", item.unidade())
          .param("qtd", item.quantidadeMilesimo())
          .param("preco", item.precoUnitarioCent())
          .param("desconto", item.descontoCent())
          .param("acrescimo", item.acrescimoCent())
          .param("total", item.totalCent())
          .param("codigo", item.codigoDigitado())
          .param("origem", item.origemCodigo())
          .update(chave);

        // A data da venda passa a ser a do primeiro item, não a da abertura.
        // Só o primeiro item a muda; os seguintes não a sobrescrevem.
        if (item.sequencia() == 1) {
            jdbc.sql("UPDATE vendas SET data_hora = datetime('now','localtime') WHERE id = :v")
                .param("v", item.vendaId())
                .update();
        }
        return chave.getKey().longValue();
    }

    public void cancelarItem(long vendaId, int sequencia) {
        // The row is only flagged, not deleted, and itens still returns it. The sale totals do not
        // change until atualizarTotais is called.
        jdbc.sql("UPDATE venda_itens SET cancelado = 1 WHERE venda_id = :v AND sequencia = :s")
            .param("v", vendaId).param("s", sequencia).update();
    }

    /**
     * Corrige quantidade, desconto e total de uma linha da venda.
     *
     * <p>O código digitado, o produto e o preço unitário da linha ficam como
     * estão.
     */
    public void atualizarItem(long vendaId, int sequencia,
                              long quantidadeMilesimo, long descontoCent, long totalCent) {
        // If no row has this sequence, nothing changes and no error is raised. The sale totals are
        // not recalculated here.
        jdbc.sql("""
            UPDATE venda_itens
               SET quantidade_milesimo = :q, desconto_cent = :d, total_cent = :t
             WHERE venda_id = :v AND sequencia = :s
            """)
            .param("q", quantidadeMilesimo).param("d", descontoCent)
            .param("t", totalCent).param("v", vendaId).param("s", sequencia)
            .update();
    }

    /**
     * Troca o preço unitário de uma linha da venda.
     *
     * <p>O desconto da linha vira zero e o total passa a ser o informado.
     */
    public void alterarPrecoItem(long vendaId, int sequencia, long precoUnitarioCent, long totalCent) {
        jdbc.sql("""
            UPDATE venda_itens
               SET preco_unitario_cent = :p, desconto_cent = 0, total_cent = :t
             WHERE venda_id = :v AND sequencia = :s
            """)
            .param("p", precoUnitarioCent).param("t", totalCent)
            .param("v", vendaId).param("s", sequencia)
            .update();
    }

    /**
     * Registra na auditoria o preço anterior e o novo de uma linha da venda.
     */
    public void auditarPrecoItem(VendaItem item, long precoNovoCent, Long usuarioId) {
        // The item must be read before alterarPrecoItem runs, because its fields become
        // dados_antes. Double quotes in the description are swapped for single quotes so they
        // cannot end the JSON string early.
        jdbc.sql("""
            INSERT INTO auditoria (usuario_id, entidade, entidade_id, acao, dados_antes, dados_depois)
            VALUES (:u, 'venda_item', :id, 'alterar', :antes, :depois)
            """)
            .param("u", usuarioId)
            .param("id", item.id())
            .param("antes", "{\"preco_unitario_cent\":%d,\"descricao\":\"%s\",\"venda_id\":%d}"
                .formatted(item.precoUnitarioCent(), item.descricao().replace("\"", "'"), item.vendaId()))
            .param("depois", "{\"preco_unitario_cent\":%d}".formatted(precoNovoCent))
            .update();
    }

    public void atualizarTotais(long vendaId, long subtotal, long desconto, long acrescimo,
                                long total, int quantidadeItens) {
        // The values are stored as given; nothing is summed from the items here.
        jdbc.sql("""
            UPDATE vendas SET subtotal_cent = :sub, desconto_cent = :desc,
                   acrescimo_cent = :acre, total_cent = :tot, quantidade_itens = :qtd
             WHERE id = :id
            """)
            .param("sub", subtotal).param("desc", desconto).param("acre", acrescimo)
            .param("tot", total).param("qtd", quantidadeItens).param("id", vendaId)
            .update();
    }

    /* ------------------------------------------------------------------
     * Pagamento
     * ------------------------------------------------------------------ */

    public void inserirPagamento(long vendaId, long formaId, long valorCent, Long recebidoCent,
                                 long trocoCent, String bandeira, String autorizacao, String nsu) {
        // A null recebidoCent is stored as NULL and read back as null through longOuNulo.
        jdbc.sql("""
            INSERT INTO venda_pagamentos (id, venda_id, forma_pagamento_id, valor_cent,
                valor_recebido_cent, troco_cent, bandeira, autorizacao, nsu)
            VALUES (%s, :v, :f, :valor, :recebido, :troco, :bandeira, :aut, :nsu)
            """.formatted(Origem.proximoIdLocalSql(configuracoes, "venda_pagamentos")))
          .param("v", vendaId).param("f", formaId).param("valor", valorCent)
          .param("recebido", recebidoCent).param("troco", trocoCent)
          .param("bandeira", bandeira).param("aut", autorizacao).param("nsu", nsu)
          .update();
    }

    /**
     * Liga a venda a um cliente — ou a desliga, com {@code null}.
     *
     * <p>Guarda-se o <b>id</b> do cliente, não o nome. Só mexe em venda
     * aberta, e só aceita cliente existente e ativo.
     */
    public void definirCliente(long vendaId, Long clienteId) {
        String status = jdbc.sql("SELECT status FROM vendas WHERE id = :v")
            .param("v", vendaId).query(String.class).optional()
            .orElseThrow(() -> new IllegalArgumentException("Esta venda não existe."));

        if (!"aberta".equals(status)) {
            // Only 'aberta' passes. The message repeats the stored status as is, for example "Esta
            // venda já foi fechada".
            throw new IllegalArgumentException("Esta venda já foi " + status
                + " — não dá para trocar o cliente.");
        }

        // With null the checks are skipped and the UPDATE below clears cliente_id.
        if (clienteId != null) {
            int ativo = jdbc.sql("SELECT ativo FROM clientes WHERE id = :c")
                .param("c", clienteId).query(Integer.class).optional()
                .orElseThrow(() -> new IllegalArgumentException("Este cliente não existe."));
            // Any value other than 1 counts as inactive.
            if (ativo != 1) {
                throw new IllegalArgumentException(
                    "Este cliente está desativado. Reative-o em Clientes antes de vender no nome dele.");
            }
        }

        jdbc.sql("UPDATE vendas SET cliente_id = :c WHERE id = :v")
            .param("c", clienteId).param("v", vendaId)
            .update();
    }

    /**
     * Congela o custo de cada item não cancelado da venda no
     * {@code custo_cent} da linha, a partir do custo atual do produto.
     */
    public void congelarCustos(long vendaId) {
        // Usa o custo fino (em milésimos de centavo) quando ele corresponde ao
        // custo atual do produto; senão, o custo em centavos. Arredonda ao centavo.
        jdbc.sql("""
            UPDATE venda_itens
               SET custo_cent = (
                   SELECT CASE WHEN p.preco_custo_cent > 0 THEN
                            (venda_itens.quantidade_milesimo
                               * COALESCE((SELECT f.custo_mcent FROM produto_custo_fino f
                                            WHERE f.produto_id = p.id
                                              AND f.custo_cent = p.preco_custo_cent),
                                          p.preco_custo_cent * 1000)
                             + 500000) / 1000000
                          END
                     FROM produtos p WHERE p.id = venda_itens.produto_id)
             WHERE venda_id = :v AND cancelado = 0 AND produto_id IS NOT NULL
            """)
            .param("v", vendaId)
            .update();
    }

    /**
     * Fecha a venda e lhe dá o número.
     */
    public void fechar(long vendaId, long numero) {
        // Ao fechar, a venda sai da espera e data_hora passa a ser a do fechamento.
        jdbc.sql("""
            UPDATE vendas SET status = 'fechada', numero = :n,
                   data_hora = datetime('now','localtime'),
                   em_espera = 0, espera_desde = NULL
             WHERE id = :id
            """)
            .param("n", numero).param("id", vendaId)
            .update();
    }

    /**
     * Põe a venda em espera: ela continua aberta e guarda todos os itens.
     * O rótulo serve para reconhecê-la depois; em branco vira nulo.
     */
    public void suspender(long vendaId, String rotulo) {
        // The status stays 'aberta'. em_espera = 1 keeps abertaMaisRecente from returning this
        // sale as the current one.
        jdbc.sql("""
            UPDATE vendas SET em_espera = 1, espera_rotulo = :r,
                   espera_desde = datetime('now','localtime')
             WHERE id = :id
            """)
            .param("r", rotulo == null || rotulo.isBlank() ? null : rotulo.trim())
            .param("id", vendaId)
            .update();
    }

    /** Tira a venda da espera e a liga à sessão de quem a retoma. */
    public void retomar(long vendaId, Long sessaoId) {
        // Passing a null sessaoId clears the session link. Setting em_espera to 0 lets
        // abertaMaisRecente see the sale again.
        jdbc.sql("""
            UPDATE vendas SET em_espera = 0, espera_desde = NULL, sessao_id = :sessao
             WHERE id = :id
            """)
            .param("sessao", sessaoId).param("id", vendaId)
            .update();
    }

    /**
     * As vendas abertas em espera, das mais antigas às mais novas. Com sessão,
     * só as dela e as sem sessão; sem sessão, todas.
     */
    public List<Long> emEspera(Long sessaoId) {
        String vinculo = sessaoId == null
            ? "" : " AND (sessao_id = :sessao OR sessao_id IS NULL)";

        // espera_desde is written by datetime('now','localtime') as 'YYYY-MM-DD HH:MM:SS', so
        // sorting the text also sorts by time, oldest first. vinculo starts with a space so it
        // does not run into the status condition.
        return jdbc.sql("""
            SELECT id FROM vendas
             WHERE em_espera = 1 AND status = 'aberta'
            """ + vinculo + """
             ORDER BY espera_desde
            """)
            .params(sessaoId == null ? Map.of() : Map.of("sessao", sessaoId))
            .query(Long.class).list();
    }

    public void cancelar(long vendaId, String motivo) {
        // em_espera is left as it is, but emEspera only lists sales whose status is 'aberta', so a
        // cancelled sale drops off the waiting list.
        jdbc.sql("""
            UPDATE vendas SET status = 'cancelada',
                   cancelada_em = datetime('now','localtime'), motivo_cancelamento = :m
             WHERE id = :id
            """)
            .param("m", motivo).param("id", vendaId)
            .update();
    }

    /**
     * O próximo número de venda da estação.
     */
    public long proximoNumero() {
        return NumeroDaVenda.proximo(jdbc, configuracoes);
    }

    /* ------------------------------------------------------------------
     * Leitura
     * ------------------------------------------------------------------ */

    private static Venda mapeia(ResultSet rs) throws SQLException {
        // Items and payments start as empty lists here; porId fills them in.
        return new Venda(
            rs.getLong("id"), longOuNulo(rs, "numero"), longOuNulo(rs, "sessao_id"),
            longOuNulo(rs, "cliente_id"), longOuNulo(rs, "usuario_id"),
            rs.getString("data_hora"), Venda.Status.de(rs.getString("status")),
            rs.getLong("subtotal_cent"), rs.getLong("desconto_cent"),
            rs.getLong("acrescimo_cent"), rs.getLong("total_cent"),
            rs.getInt("quantidade_itens"), rs.getString("observacao"),
            rs.getInt("em_espera") == 1, rs.getString("espera_rotulo"),
            rs.getString("espera_desde"),
            List.of(), List.of()
        );
    }

    /** {@code rs.getLong} entrega 0 onde a chave estrangeira é nula. */
    private static Long longOuNulo(ResultSet rs, String coluna) throws SQLException {
        long v = rs.getLong(coluna);
        // A stored 0 comes back as 0. Only an SQL NULL becomes null, so
        // a sale's numero reads as null until fechar sets it.
        return rs.wasNull() ? null : v;
    }
}
