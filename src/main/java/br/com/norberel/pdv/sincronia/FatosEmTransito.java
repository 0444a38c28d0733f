/*
 * Moves closed sales between the two sides' databases as self-contained Fato records. On the
 * sending side, aEnviar selects closed, non-migration sales in this side's id range after a
 * cursor. montarFato then reads each sale's header, its items, its payments, the stock movements
 * it generated and the accounts born from it, each row as a map keyed by column. On the receiving
 * side, receber writes one incoming Fato inside its own new transaction: the header is inserted
 * first with INSERT OR IGNORE, so a resend stops there, and items, payments, movements and
 * accounts follow. References unknown on this side are nulled, or the row is skipped, with a note
 * left in an observacao, and stock movements shift the local saldo unless a later count already
 * covers them. Lote deductions run only after that transaction returns with the sale entered, so a
 * lote failure never undoes a received sale.
 */
package br.com.norberel.pdv.sincronia;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.lote.Lotes;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Transforma vendas fechadas em {@link Fato}s para o outro lado e grava
 * os que chegam de lá.
 *
 * <p>Os fatos carregam o registro inteiro, com as colunas listadas
 * explicitamente (sem {@code *}).
 */
@Service
public class FatosEmTransito {

    /**
     * Used for skipped accounts, skipped movements and lote failures, all of which must not abort
     * a receipt.
     */
    private static final Logger log = LoggerFactory.getLogger(FatosEmTransito.class);

    /**
     * Account columns read by lerContas; the receiving INSERT in inserirContaSePossivel names the
     * same fourteen columns, so a column added here must be added there too.
     */
    static final String COLUNAS_CONTA = """
            id, tipo, cliente_id, fornecedor_id, origem, venda_id, descricao, documento,
            parcela, parcelas_total, valor_cent, vencimento, observacao, criado_em
            """;
    /**
     * Header columns read by lerVenda; each one needs a matching read in mapearVenda, otherwise
     * its key is absent from the Fato and inserirVenda binds null for it on the other side.
     */
    static final String COLUNAS_VENDA = """
            id, codigo_origem, numero, sessao_id, cliente_id, usuario_id, data_hora, status,
            subtotal_cent, desconto_cent, acrescimo_cent, total_cent, quantidade_itens, origem,
            observacao, criado_em
            """;
    /**
     * Item columns; kept in step with mapearItem on reading and with inserirItem on writing.
     */
    static final String COLUNAS_ITEM = """
            id, venda_id, sequencia, produto_id, descricao, unidade, quantidade_milesimo,
            preco_unitario_cent, desconto_cent, acrescimo_cent, total_cent, codigo_digitado,
            origem_codigo, cancelado, criado_em, custo_cent
            """;
    /**
     * Payment columns; kept in step with mapearPagamento and inserirPagamento.
     */
    static final String COLUNAS_PAGAMENTO = """
            id, venda_id, forma_pagamento_id, valor_cent, valor_recebido_cent, troco_cent,
            bandeira, autorizacao, nsu, parcelas, credenciadora_cnpj, criado_em
            """;
    /**
     * Movement columns; the two saldo columns are read and sent, but inserirMovimentoSePossivel
     * stores them as NULL and only copies them into the observacao.
     */
    static final String COLUNAS_MOVIMENTO = """
            id, produto_id, tipo, sentido, quantidade_milesimo, saldo_anterior_milesimo,
            saldo_posterior_milesimo, custo_unitario_cent, custo_total_cent, documento_tipo,
            documento_id, documento_item, motivo_perda_id, observacao, usuario_id, data_movimento,
            criado_em
            """;

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    /**
     * Set up in the constructor to always open a new transaction, so each received sale commits or
     * rolls back on its own.
     */
    private final TransactionTemplate transacao;
    /**
     * Not final and may stay null; it is set only when a Lotes bean exists, and baixarLotes checks
     * for that.
     */
    private Lotes lotes;

    /**
     * Um fato: a venda inteira (cabeçalho + itens + pagamentos +
     * movimentos + contas), que atravessa para o outro lado.
     *
     * <p>{@code contas} nula (fato sem esse campo) vira lista vazia.
     */
    public record Fato(
            Map<String, Object> venda,
            List<Map<String, Object>> itens,
            List<Map<String, Object>> pagamentos,
            List<Map<String, Object>> movimentos,
            List<Map<String, Object>> contas
    ) {
        /**
         * Only contas gets a default; itens, pagamentos and movimentos are iterated as given in
         * receberDentroDaTransacao and baixarLotes, so they must not be null.
         */
        public Fato {
            contas = (contas == null) ? List.of() : contas;
        }

        /** Fato sem contas. */
        public Fato(Map<String, Object> venda, List<Map<String, Object>> itens,
                    List<Map<String, Object>> pagamentos,
                    List<Map<String, Object>> movimentos) {
            // Same as passing null contas to the canonical constructor: both end with an empty
            // list.
            this(venda, itens, pagamentos, movimentos, List.of());
        }
    }

    /**
     * O que aconteceu com uma chegada. {@code entrou = false} não é
     * erro: quer dizer "esta venda já estava aí" (reenvio ignorado).
     */
    public record Recebimento(boolean entrou, String motivo) {
    }

    /**
     * Builds its own TransactionTemplate from the given manager, so receber does not depend on how
     * its caller handles transactions.
     */
    public FatosEmTransito(JdbcClient jdbc, ConfiguracaoServico configuracoes,
                           PlatformTransactionManager transactionManager) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.transacao = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW suspends any transaction the caller holds. A sale received inside an outer
        // transaction therefore commits independently of it, and a failed sale does not roll back
        // sales received earlier.
        this.transacao.setPropagationBehavior(
                org.springframework.transaction.TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /** Opcional: sem {@link Lotes}, a baixa de lotes na chegada é pulada. */
    @Autowired(required = false)
    public void usarLotes(Lotes lotes) {
        this.lotes = lotes;
    }

    /**
     * Lê as vendas fechadas depois do cursor, até o limite, só da faixa
     * de ids DESTE lado: a nuvem envia ids a partir do piso, a loja os
     * abaixo dele. Assim uma venda recebida do outro lado não volta
     * pelo envio.
     */
    public List<Fato> aEnviar(long desdeId, int limite) {
        // The side decides the id range, and both sides use Origem.PRIMEIRO_ID_DA_NUVEM as the
        // boundary. For example, if the boundary were 1000000, the cloud would send ids 1000000
        // and above and the store ids up to 999999.
        var nuvem = Origem.qualSou(configuracoes) == Origem.Qual.NUVEM;
        // Only this condition text is spliced into the SQL; the values stay bound parameters.
        var condicaoFaixa = nuvem ? "id >= :piso" : "id < :piso";
        // desdeId is exclusive, so passing the last id already sent resumes right after it. ORDER
        // BY id with LIMIT yields the oldest pending sales first, and an empty list when none are
        // pending.
        List<Long> ids = jdbc.sql("""
                SELECT id FROM vendas
                 WHERE status = 'fechada' AND origem <> 'migracao'
                   AND id > :desdeId AND %s
                 ORDER BY id
                 LIMIT :limite
                """.formatted(condicaoFaixa))
                .param("desdeId", desdeId)
                .param("piso", Origem.PRIMEIRO_ID_DA_NUVEM)
                .param("limite", limite)
                .query(Long.class)
                .list();
        // Each id costs five further reads through montarFato, and the list keeps the ascending id
        // order.
        return ids.stream().map(this::montarFato).toList();
    }

    /**
     * Every part is read by the sale's id, and the record's argument order must match its
     * components.
     */
    private Fato montarFato(long vendaId) {
        return new Fato(
                lerVenda(vendaId),
                lerItens(vendaId),
                lerPagamentos(vendaId),
                lerMovimentos(vendaId),
                lerContas(vendaId)
        );
    }

    /**
     * listOfRows uses a generic column map instead of a typed mapper, so each value has whatever
     * type the driver returns for its column.
     */
    private List<Map<String, Object>> lerContas(long vendaId) {
        // só as contas nascidas da própria venda
        return jdbc.sql("SELECT " + COLUNAS_CONTA
                + " FROM contas WHERE venda_id = :id AND origem = 'venda' ORDER BY id")
                .param("id", vendaId).query().listOfRows();
    }

    /**
     * Grava a conta do crediário da venda, se o cliente dela já existir
     * deste lado; senão só registra no log e a pula. Reentrega: o
     * OR IGNORE pula a linha e o saldo recalcula igual.
     */
    private void inserirContaSePossivel(long vendaId, Map<String, Object> conta) {
        // The account's own cliente_id is checked here, separately from the sale's, which
        // resolverReferenciasEMontarObservacao may already have nulled.
        var cliente = conta.get("cliente_id");
        // A null cliente_id skips the check and the account is inserted. A client missing here
        // skips only this account; the sale itself still commits.
        if (cliente != null && !existeEm("clientes", numero(cliente))) {
            log.warn("Conta {} da venda {} fica para o correio de cadastro: cliente {} ainda não chegou",
                    conta.get("id"), vendaId, cliente);
            return;
        }
        // fornecedor_id is always written as NULL, and venda_id comes from the parameter rather
        // than from the map.
        jdbc.sql("""
                INSERT OR IGNORE INTO contas
                  (id, tipo, cliente_id, fornecedor_id, origem, venda_id, descricao, documento,
                   parcela, parcelas_total, valor_cent, vencimento, observacao, criado_em)
                VALUES
                  (:id, :tipo, :cliente_id, NULL, :origem, :venda_id, :descricao, :documento,
                   :parcela, :parcelas_total, :valor_cent, :vencimento, :observacao, :criado_em)
                """)
                .param("id", conta.get("id"))
                .param("tipo", conta.get("tipo"))
                .param("cliente_id", cliente)
                .param("origem", conta.get("origem"))
                .param("venda_id", vendaId)
                .param("descricao", conta.get("descricao"))
                .param("documento", conta.get("documento"))
                .param("parcela", conta.get("parcela"))
                .param("parcelas_total", conta.get("parcelas_total"))
                .param("valor_cent", conta.get("valor_cent"))
                .param("vencimento", conta.get("vencimento"))
                .param("observacao", conta.get("observacao"))
                .param("criado_em", conta.get("criado_em"))
                .update();
        // numero needs a numeric id here; an account without one throws and rolls back the whole
        // sale.
        CrediarioDerivado.recalcularConta(jdbc, numero(conta.get("id")));
    }

    /** Grava um fato vindo do outro lado. Atômica por venda. */
    public Recebimento receber(Fato fato) {
        // Any runtime exception from the callback rolls back everything written for this sale
        // (items, payments, movements, saldo changes and notes) and reaches the caller.
        var recebido = transacao.execute(status -> receberDentroDaTransacao(fato));
        // Lotes are touched only after the new transaction has finished and only when the sale
        // actually entered. A resend, where entrou is false, skips them, so a redelivery does not
        // deduct twice.
        if (recebido != null && recebido.entrou()) {
            baixarLotes(fato);
        }
        return recebido;
    }

    /**
     * Baixa os lotes dos itens não cancelados. Fora da transação: uma
     * falha de lote só é registrada, não desfaz a venda.
     */
    private void baixarLotes(Fato fato) {
        if (lotes == null) {
            return;
        }
        for (var item : fato.itens()) {
            // Uses produto_id as it came in the Fato, even when inserirItem stored the item
            // without a product because the product is missing here; lotes.baixar then gets that
            // id, and any failure is only logged.
            var produto = item.get("produto_id");
            // cancelado is compared as a number: 0 means the item counts, and any other value
            // skips it.
            if (produto == null || numero(item.get("cancelado")) != 0) {
                continue;
            }
            // Catching inside the loop lets the remaining items still be deducted after one of
            // them fails.
            try {
                lotes.baixar(numero(produto), numero(item.get("quantidade_milesimo")));
            } catch (RuntimeException e) {
                log.error("Venda {} recebida, mas o lote do produto {} não foi baixado",
                        fato.venda().get("id"), produto, e);
            }
        }
    }

    private Recebimento receberDentroDaTransacao(Fato fato) {
        // Works on a copy, so the caller's Fato keeps the references as they were sent.
        var venda = resolverReferenciasEMontarObservacao(fato.venda());
        // The id is never changed by resolution, so it is the same id the other side used.
        long vendaId = numero(venda.get("id"));

        // nenhuma linha gravada: ou a venda já existe (reenvio),
        // ou o banco recusou o registro
        if (inserirVenda(venda) == 0) {
            // Tells a resend from a refused row by whether the id is already in vendas; the lookup
            // runs inside the same transaction.
            if (existeEm("vendas", vendaId)) {
                return new Recebimento(false, "venda " + vendaId
                        + " já tinha sido recebida antes (reenvio ignorado)");
            }
            // Throwing rolls back this new transaction, so no part of the sale remains.
            throw new IllegalStateException("A venda " + vendaId
                    + " foi recusada pelo banco (violação de UNIQUE/NOT NULL/CHECK) — não é reenvio, é um Fato inválido.");
        }

        // Shared by the payment and movement inserts of this sale only, so the same note goes into
        // observacao once even if several rows trigger it. For example, two payments with the same
        // missing form yield one note.
        var notasJaAnexadas = new HashSet<String>();
        // Items and payments use plain INSERT and are only reached when the header was new; a
        // duplicate child id throws and rolls the sale back.
        for (var item : fato.itens()) {
            inserirItem(item);
        }
        for (var pagamento : fato.pagamentos()) {
            inserirPagamento(vendaId, pagamento, notasJaAnexadas);
        }
        for (var movimento : fato.movimentos()) {
            inserirMovimentoSePossivel(vendaId, movimento, notasJaAnexadas);
        }
        // Accounts go last, after all notes on the sale have been appended.
        for (var conta : fato.contas()) {
            inserirContaSePossivel(vendaId, conta);
        }
        return new Recebimento(true, "venda " + vendaId
                + " recebida com " + fato.itens().size() + " item(ns)");
    }

    // ─── Leitura: vendas prontas para embarcar ───

    private Map<String, Object> lerVenda(long vendaId) {
        // single() expects exactly one row, so an id with no matching sale at this point makes the
        // whole aEnviar call fail.
        return jdbc.sql("SELECT " + COLUNAS_VENDA + " FROM vendas WHERE id = :id")
                .param("id", vendaId)
                .query(FatosEmTransito::mapearVenda)
                .single();
    }

    /**
     * Builds the map in SELECT column order. Nullable ids and counts go through getNullableLong so
     * SQL NULL stays null, while amounts use getLong and read NULL as 0.
     */
    private static Map<String, Object> mapearVenda(ResultSet rs, int linha) throws SQLException {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", rs.getLong("id"));
        m.put("codigo_origem", getNullableLong(rs, "codigo_origem"));
        m.put("numero", getNullableLong(rs, "numero"));
        m.put("sessao_id", getNullableLong(rs, "sessao_id"));
        m.put("cliente_id", getNullableLong(rs, "cliente_id"));
        m.put("usuario_id", getNullableLong(rs, "usuario_id"));
        // Date and time values travel as the stored text, without parsing.
        m.put("data_hora", rs.getString("data_hora"));
        m.put("status", rs.getString("status"));
        m.put("subtotal_cent", rs.getLong("subtotal_cent"));
        m.put("desconto_cent", rs.getLong("desconto_cent"));
        m.put("acrescimo_cent", rs.getLong("acrescimo_cent"));
        m.put("total_cent", rs.getLong("total_cent"));
        m.put("quantidade_itens", rs.getLong("quantidade_itens"));
        m.put("origem", rs.getString("origem"));
        m.put("observacao", rs.getString("observacao"));
        m.put("criado_em", rs.getString("criado_em"));
        return m;
    }

    private List<Map<String, Object>> lerItens(long vendaId) {
        // Sorted by sequencia, so the receiver inserts items in their original sequence order.
        return jdbc.sql("SELECT " + COLUNAS_ITEM + " FROM venda_itens WHERE venda_id = :id ORDER BY sequencia")
                .param("id", vendaId)
                .query(FatosEmTransito::mapearItem)
                .list();
    }

    /**
     * cancelado is read with getLong, so a NULL flag becomes 0 and baixarLotes treats the item as
     * not cancelled.
     */
    private static Map<String, Object> mapearItem(ResultSet rs, int linha) throws SQLException {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", rs.getLong("id"));
        m.put("venda_id", rs.getLong("venda_id"));
        m.put("sequencia", rs.getLong("sequencia"));
        m.put("produto_id", getNullableLong(rs, "produto_id"));
        m.put("descricao", rs.getString("descricao"));
        m.put("unidade", rs.getString("unidade"));
        m.put("quantidade_milesimo", rs.getLong("quantidade_milesimo"));
        m.put("preco_unitario_cent", rs.getLong("preco_unitario_cent"));
        m.put("desconto_cent", rs.getLong("desconto_cent"));
        m.put("acrescimo_cent", rs.getLong("acrescimo_cent"));
        m.put("total_cent", rs.getLong("total_cent"));
        m.put("codigo_digitado", rs.getString("codigo_digitado"));
        m.put("origem_codigo", rs.getString("origem_codigo"));
        m.put("cancelado", rs.getLong("cancelado"));
        m.put("criado_em", rs.getString("criado_em"));
        // custo_cent stays nullable, so an unknown cost does not arrive as a zero cost.
        m.put("custo_cent", getNullableLong(rs, "custo_cent"));
        return m;
    }

    private List<Map<String, Object>> lerPagamentos(long vendaId) {
        return jdbc.sql("SELECT " + COLUNAS_PAGAMENTO + " FROM venda_pagamentos WHERE venda_id = :id ORDER BY id")
                .param("id", vendaId)
                .query(FatosEmTransito::mapearPagamento)
                .list();
    }

    /**
     * valor_recebido_cent and parcelas stay null when absent, while troco_cent reads NULL as 0.
     */
    private static Map<String, Object> mapearPagamento(ResultSet rs, int linha) throws SQLException {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", rs.getLong("id"));
        m.put("venda_id", rs.getLong("venda_id"));
        m.put("forma_pagamento_id", getNullableLong(rs, "forma_pagamento_id"));
        m.put("valor_cent", rs.getLong("valor_cent"));
        m.put("valor_recebido_cent", getNullableLong(rs, "valor_recebido_cent"));
        m.put("troco_cent", rs.getLong("troco_cent"));
        m.put("bandeira", rs.getString("bandeira"));
        m.put("autorizacao", rs.getString("autorizacao"));
        m.put("nsu", rs.getString("nsu"));
        m.put("parcelas", getNullableLong(rs, "parcelas"));
        m.put("credenciadora_cnpj", rs.getString("credenciadora_cnpj"));
        m.put("criado_em", rs.getString("criado_em"));
        return m;
    }

    private List<Map<String, Object>> lerMovimentos(long vendaId) {
        // só os movimentos de estoque gerados por esta venda
        return jdbc.sql("SELECT " + COLUNAS_MOVIMENTO
                + " FROM estoque_movimentos WHERE documento_tipo = 'venda' AND documento_id = :id ORDER BY id")
                .param("id", vendaId)
                .query(FatosEmTransito::mapearMovimento)
                .list();
    }

    /**
     * produto_id uses getLong because the column is NOT NULL. The saldo columns stay nullable, so
     * the receiver can print ? for an unknown value instead of a false 0.
     */
    private static Map<String, Object> mapearMovimento(ResultSet rs, int linha) throws SQLException {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", rs.getLong("id"));
        m.put("produto_id", rs.getLong("produto_id"));
        m.put("tipo", rs.getString("tipo"));
        m.put("sentido", rs.getString("sentido"));
        m.put("quantidade_milesimo", rs.getLong("quantidade_milesimo"));
        m.put("saldo_anterior_milesimo", getNullableLong(rs, "saldo_anterior_milesimo"));
        m.put("saldo_posterior_milesimo", getNullableLong(rs, "saldo_posterior_milesimo"));
        m.put("custo_unitario_cent", rs.getLong("custo_unitario_cent"));
        m.put("custo_total_cent", rs.getLong("custo_total_cent"));
        m.put("documento_tipo", rs.getString("documento_tipo"));
        m.put("documento_id", getNullableLong(rs, "documento_id"));
        m.put("documento_item", getNullableLong(rs, "documento_item"));
        m.put("motivo_perda_id", getNullableLong(rs, "motivo_perda_id"));
        m.put("observacao", rs.getString("observacao"));
        m.put("usuario_id", getNullableLong(rs, "usuario_id"));
        m.put("data_movimento", rs.getString("data_movimento"));
        m.put("criado_em", rs.getString("criado_em"));
        return m;
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull, called right after that same read, is what tells
     * a real 0 from a missing value.
     */
    private static Long getNullableLong(ResultSet rs, String coluna) throws SQLException {
        long valor = rs.getLong(coluna);
        return rs.wasNull() ? null : valor;
    }

    // ─── Referências ausentes deste lado ───

    /**
     * Anula as referências da venda (sessão, operador, cliente) que não
     * existem deste lado e registra na observação quais eram.
     *
     * @return uma cópia da venda com as referências resolvidas
     */
    private Map<String, Object> resolverReferenciasEMontarObservacao(Map<String, Object> vendaOriginal) {
        // Only sessao_id, usuario_id, cliente_id and observacao can change in this copy.
        var v = new LinkedHashMap<>(vendaOriginal);
        // Collects one label per dropped reference, in the fixed order sessão, operador, cliente.
        var rastro = new ArrayList<String>();
        var sessaoId = v.get("sessao_id");
        if (sessaoId != null && !existeEm("caixa_sessoes", numero(sessaoId))) {
            rastro.add("sessão " + numero(sessaoId));
            v.put("sessao_id", null);
        }
        var usuarioId = v.get("usuario_id");
        if (usuarioId != null && !existeEm("usuarios", numero(usuarioId))) {
            rastro.add("operador " + numero(usuarioId));
            v.put("usuario_id", null);
        }
        var clienteId = v.get("cliente_id");
        if (clienteId != null && !existeEm("clientes", numero(clienteId))) {
            rastro.add("cliente " + numero(clienteId));
            v.put("cliente_id", null);
        }
        // For example, a sale from the cloud whose operator 7 and client 12 are unknown here gets
        // the note origem: nuvem, operador 7, cliente 12, added after any existing observacao.
        if (!rastro.isEmpty()) {
            var nota = "origem: " + ladoDaVenda(numero(v.get("id"))) + ", " + String.join(", ", rastro);
            // The cast requires observacao to be a String or null.
            v.put("observacao", anexar((String) v.get("observacao"), nota));
        }
        return v;
    }

    /**
     * Uses the same boundary as aEnviar, so the label names the side whose id range the sale
     * belongs to.
     */
    private static String ladoDaVenda(long vendaId) {
        return vendaId >= Origem.PRIMEIRO_ID_DA_NUVEM ? "nuvem" : "loja";
    }

    /**
     * Null or blank text is replaced rather than joined, so no leading separator appears. For
     * example, null plus nota gives nota, and A plus nota gives A | nota.
     */
    private static String anexar(String observacaoAtual, String nota) {
        return (observacaoAtual == null || observacaoAtual.isBlank())
                ? nota : observacaoAtual + " | " + nota;
    }

    // ─── Gravações ───

    private int inserirVenda(Map<String, Object> v) {
        // Returns the affected row count. With OR IGNORE, a row that conflicts or that the
        // constraints refuse yields 0 instead of an exception, and receberDentroDaTransacao relies
        // on that to detect resends.
        return jdbc.sql("""
                INSERT OR IGNORE INTO vendas
                  (id, codigo_origem, numero, sessao_id, cliente_id, usuario_id, data_hora, status,
                   subtotal_cent, desconto_cent, acrescimo_cent, total_cent, quantidade_itens, origem,
                   observacao, criado_em)
                VALUES
                  (:id, :codigo_origem, :numero, :sessao_id, :cliente_id, :usuario_id, :data_hora, :status,
                   :subtotal_cent, :desconto_cent, :acrescimo_cent, :total_cent, :quantidade_itens, :origem,
                   :observacao, :criado_em)
                """)
                .param("id", v.get("id"))
                .param("codigo_origem", v.get("codigo_origem"))
                .param("numero", v.get("numero"))
                .param("sessao_id", v.get("sessao_id"))
                .param("cliente_id", v.get("cliente_id"))
                .param("usuario_id", v.get("usuario_id"))
                .param("data_hora", v.get("data_hora"))
                .param("status", v.get("status"))
                .param("subtotal_cent", v.get("subtotal_cent"))
                .param("desconto_cent", v.get("desconto_cent"))
                .param("acrescimo_cent", v.get("acrescimo_cent"))
                .param("total_cent", v.get("total_cent"))
                .param("quantidade_itens", v.get("quantidade_itens"))
                .param("origem", v.get("origem"))
                .param("observacao", v.get("observacao"))
                .param("criado_em", v.get("criado_em"))
                .update();
    }

    private void inserirItem(Map<String, Object> item) {
        // produto ausente deste lado não para a venda: o item entra sem
        // produto, e a descrição continua no próprio item
        var produtoId = item.get("produto_id");
        // The missing product is dropped for this insert only; the map still holds the original
        // id, which baixarLotes later uses.
        if (produtoId != null && !produtoExiste(numero(produtoId))) {
            produtoId = null;
        }
        // Plain INSERT: a duplicate item id throws and rolls back the sale.
        jdbc.sql("""
                INSERT INTO venda_itens
                  (id, venda_id, sequencia, produto_id, descricao, unidade, quantidade_milesimo,
                   preco_unitario_cent, desconto_cent, acrescimo_cent, total_cent, codigo_digitado,
                   origem_codigo, cancelado, criado_em, custo_cent)
                VALUES
                  (:id, :venda_id, :sequencia, :produto_id, :descricao, :unidade, :quantidade_milesimo,
                   :preco_unitario_cent, :desconto_cent, :acrescimo_cent, :total_cent, :codigo_digitado,
                   :origem_codigo, :cancelado, :criado_em, :custo_cent)
                """)
                .param("custo_cent", item.get("custo_cent"))
                .param("id", item.get("id"))
                .param("venda_id", item.get("venda_id"))
                .param("sequencia", item.get("sequencia"))
                .param("produto_id", produtoId)
                .param("descricao", item.get("descricao"))
                .param("unidade", item.get("unidade"))
                .param("quantidade_milesimo", item.get("quantidade_milesimo"))
                .param("preco_unitario_cent", item.get("preco_unitario_cent"))
                .param("desconto_cent", item.get("desconto_cent"))
                .param("acrescimo_cent", item.get("acrescimo_cent"))
                .param("total_cent", item.get("total_cent"))
                .param("codigo_digitado", item.get("codigo_digitado"))
                .param("origem_codigo", item.get("origem_codigo"))
                .param("cancelado", item.get("cancelado"))
                .param("criado_em", item.get("criado_em"))
                .update();
    }

    private void inserirPagamento(long vendaId, Map<String, Object> pagamento,
                                  Set<String> notasJaAnexadas) {
        // forma de pagamento ausente deste lado: o pagamento entra sem ela,
        // com uma nota na venda
        var formaPagamentoId = pagamento.get("forma_pagamento_id");
        // Each distinct missing form id leads to one note on the sale row. It is written by UPDATE
        // because the header is already inserted.
        if (formaPagamentoId != null && !existeEm("formas_pagamento", numero(formaPagamentoId))) {
            anexarObservacaoUnica(vendaId, "pagamento sem forma sincronizada (era "
                    + numero(formaPagamentoId) + ")", notasJaAnexadas);
            formaPagamentoId = null;
        }
        jdbc.sql("""
                INSERT INTO venda_pagamentos
                  (id, venda_id, forma_pagamento_id, valor_cent, valor_recebido_cent, troco_cent,
                   bandeira, autorizacao, nsu, parcelas, credenciadora_cnpj, criado_em)
                VALUES
                  (:id, :venda_id, :forma_pagamento_id, :valor_cent, :valor_recebido_cent, :troco_cent,
                   :bandeira, :autorizacao, :nsu, :parcelas, :credenciadora_cnpj, :criado_em)
                """)
                .param("id", pagamento.get("id"))
                .param("venda_id", pagamento.get("venda_id"))
                .param("forma_pagamento_id", formaPagamentoId)
                .param("valor_cent", pagamento.get("valor_cent"))
                .param("valor_recebido_cent", pagamento.get("valor_recebido_cent"))
                .param("troco_cent", pagamento.get("troco_cent"))
                .param("bandeira", pagamento.get("bandeira"))
                .param("autorizacao", pagamento.get("autorizacao"))
                .param("nsu", pagamento.get("nsu"))
                .param("parcelas", pagamento.get("parcelas"))
                .param("credenciadora_cnpj", pagamento.get("credenciadora_cnpj"))
                .param("criado_em", pagamento.get("criado_em"))
                .update();
    }

    /**
     * {@code estoque_movimentos.produto_id} é NOT NULL: movimento de
     * produto ausente deste lado é pulado, com aviso no log e nota na
     * observação da venda.
     */
    private void inserirMovimentoSePossivel(long vendaId, Map<String, Object> movimento,
                                            Set<String> notasJaAnexadas) {
        // numero requires produto_id to be present and numeric; a null value throws and fails the
        // whole sale.
        long produtoId = numero(movimento.get("produto_id"));
        if (!produtoExiste(produtoId)) {
            log.warn("Movimento de estoque da venda {} pulado: produto {} não existe neste lado ainda (estoque_movimentos.produto_id é NOT NULL)",
                    vendaId, produtoId);
            anexarObservacaoUnica(vendaId, "movimento do produto " + produtoId
                    + " não sincronizado (produto ausente aqui)", notasJaAnexadas);
            return;
        }
        // A missing reason or operator is just nulled, unlike a missing product, because only
        // produto_id blocks the insert.
        var motivoPerdaId = movimento.get("motivo_perda_id");
        if (motivoPerdaId != null && !existeEm("motivos_perda", numero(motivoPerdaId))) {
            motivoPerdaId = null;
        }
        var usuarioId = movimento.get("usuario_id");
        if (usuarioId != null && !existeEm("usuarios", numero(usuarioId))) {
            usuarioId = null;
        }
        // Os saldos anterior/posterior da origem não entram nas colunas: eles
        // se referem ao livro do outro lado. Ficam só na observação; o saldo
        // local anda pela diferença aplicada abaixo.
        var saldoAnteriorOrigem = movimento.get("saldo_anterior_milesimo");
        var saldoPosteriorOrigem = movimento.get("saldo_posterior_milesimo");
        // For example, origin saldos of 2000 and 1500 give saldo na origem: 2000 → 1500, after any
        // existing movement note; a null side prints ?.
        var observacaoDoMovimento = anexar((String) movimento.get("observacao"),
                "saldo na origem: " + (saldoAnteriorOrigem == null ? "?" : saldoAnteriorOrigem)
                        + " → " + (saldoPosteriorOrigem == null ? "?" : saldoPosteriorOrigem));
        // The movement is stored whether or not the saldo changes afterwards, so products known
        // here keep a complete movement history.
        jdbc.sql("""
                INSERT INTO estoque_movimentos
                  (id, produto_id, tipo, sentido, quantidade_milesimo, saldo_anterior_milesimo,
                   saldo_posterior_milesimo, custo_unitario_cent, custo_total_cent, documento_tipo,
                   documento_id, documento_item, motivo_perda_id, observacao, usuario_id, data_movimento,
                   criado_em)
                VALUES
                  (:id, :produto_id, :tipo, :sentido, :quantidade_milesimo, NULL,
                   NULL, :custo_unitario_cent, :custo_total_cent, :documento_tipo,
                   :documento_id, :documento_item, :motivo_perda_id, :observacao, :usuario_id, :data_movimento,
                   :criado_em)
                """)
                .param("id", movimento.get("id"))
                .param("produto_id", produtoId)
                .param("tipo", movimento.get("tipo"))
                .param("sentido", movimento.get("sentido"))
                .param("quantidade_milesimo", movimento.get("quantidade_milesimo"))
                .param("custo_unitario_cent", movimento.get("custo_unitario_cent"))
                .param("custo_total_cent", movimento.get("custo_total_cent"))
                .param("documento_tipo", movimento.get("documento_tipo"))
                .param("documento_id", movimento.get("documento_id"))
                .param("documento_item", movimento.get("documento_item"))
                .param("motivo_perda_id", motivoPerdaId)
                .param("observacao", observacaoDoMovimento)
                .param("usuario_id", usuarioId)
                .param("data_movimento", movimento.get("data_movimento"))
                .param("criado_em", movimento.get("criado_em"))
                .update();

        // Checked after the insert. The cast requires data_movimento to be a String or null, and a
        // null value falls through to the saldo change.
        if (jaRefletidoNaContagem(produtoId, (String) movimento.get("data_movimento"))) {
            // a contagem do produto é posterior ao movimento e já o inclui:
            // o movimento fica registrado, mas não mexe no saldo
            jdbc.sql("""
                    UPDATE estoque_movimentos
                       SET observacao = COALESCE(observacao || ' · ', '')
                           || 'anterior à contagem do produto: não mexeu no saldo'
                     WHERE id = :id
                    """)
                    .param("id", movimento.get("id"))
                    .update();
            return;
        }
        // For example, an outgoing movement of 1500 against a local saldo of 5000 leaves 3500.
        aplicarDiferencaNoSaldo(produtoId, numero(movimento.get("quantidade_milesimo")),
                (String) movimento.get("sentido"));
    }

    /**
     * Verdadeiro se o produto foi contado depois da data do movimento.
     * Sem data com hora, o movimento segue mexendo no saldo.
     */
    private boolean jaRefletidoNaContagem(long produtoId, String dataMovimento) {
        // A value of ten characters or fewer is taken as a bare date without a time, so no
        // comparison is attempted.
        if (dataMovimento == null || dataMovimento.length() <= 10) {
            return false;
        }
        // Compares as text: replacing T with a space puts the movement time in space-separated
        // form before the >= test. A count at or after that instant means the count already
        // includes this movement.
        return jdbc.sql("""
                SELECT 1 FROM estoque_saldo
                 WHERE produto_id = :p AND contado_em IS NOT NULL AND contado_em >= :quando
                """)
                .param("p", produtoId)
                .param("quando", dataMovimento.replace('T', ' '))
                .query(Integer.class)
                .optional()
                .isPresent();
    }

    /** Soma (entrada) ou subtrai (saída) a quantidade do saldo local. */
    private void aplicarDiferencaNoSaldo(long produtoId, long quantidadeMilesimo, String sentido) {
        // A product with no saldo row starts from 0, so a first outgoing movement goes negative,
        // for example 0 minus 1500 gives -1500.
        long atual = jdbc.sql("SELECT quantidade_milesimo FROM estoque_saldo WHERE produto_id = :id")
                .param("id", produtoId)
                .query(Long.class)
                .optional()
                .orElse(0L);
        // Only exactly E adds; any other sentido, null included, subtracts.
        long novo = "E".equals(sentido) ? atual + quantidadeMilesimo : atual - quantidadeMilesimo;
        // The upsert creates the saldo row on first use and always sets confianca to derivado,
        // replacing whatever value it had. It runs inside the receiving transaction, so a later
        // failure undoes it.
        jdbc.sql("""
                INSERT INTO estoque_saldo (produto_id, quantidade_milesimo, atualizado_em, confianca)
                VALUES (:id, :novo, datetime('now','localtime'), 'derivado')
                ON CONFLICT(produto_id) DO UPDATE
                   SET quantidade_milesimo = :novo, atualizado_em = datetime('now','localtime'),
                       confianca = 'derivado'
                """)
                .param("id", produtoId).param("novo", novo)
                .update();
    }

    /**
     * Set.add returns false for a note already seen, so the UPDATE runs once per distinct text per
     * sale.
     */
    private void anexarObservacaoUnica(long vendaId, String nota, Set<String> notasJaAnexadas) {
        if (notasJaAnexadas.add(nota)) {
            anexarObservacao(vendaId, nota);
        }
    }

    private void anexarObservacao(long vendaId, String nota) {
        // Same joining rule as anexar, but in SQL: a NULL or empty observacao is replaced,
        // otherwise the note is joined with ' | '.
        jdbc.sql("""
                UPDATE vendas SET observacao = CASE
                    WHEN observacao IS NULL OR observacao = '' THEN :nota
                    ELSE observacao || ' | ' || :nota
                END
                WHERE id = :id
                """)
                .param("nota", nota)
                .param("id", vendaId)
                .update();
    }

    private boolean produtoExiste(long produtoId) {
        return existeEm("produtos", produtoId);
    }

    /**
     * True when any row has that id. The table name is spliced into the SQL text, and every caller
     * here passes a fixed table name.
     */
    private boolean existeEm(String tabela, long id) {
        return jdbc.sql("SELECT 1 FROM " + tabela + " WHERE id = :id")
                .param("id", id).query(Integer.class).optional().isPresent();
    }

    /**
     * Accepts any Number, so an Integer 7 gives 7L. Null throws NullPointerException and a
     * non-number throws ClassCastException; inside receber either one rolls back the sale.
     */
    private static long numero(Object valor) {
        return ((Number) valor).longValue();
    }

}
