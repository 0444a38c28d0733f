package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Os saldos de estoque que a loja envia para um inventário.
 *
 * <p>{@code inv_saldos} guarda o último saldo enviado ou recebido de cada
 * produto, para que só o que mudou volte a sair. Os saldos saem em pedaços de
 * até {@link #POR_MENSAGEM} produtos por mensagem.
 */
@Service
public class SaldosDoInventario {

    /** Quantos produtos cabem numa mensagem de saldos. */
    static final int POR_MENSAGEM = 500;

    /** Configuração com o uid do último inventário cujos saldos foram enviados por inteiro. */
    private static final String CARGA_DE = "inventario.saldos_de";

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final TransactionTemplate transacao;
    private final SaidaDoInventario saida;
    private final Inventarios inventarios;

    public SaldosDoInventario(JdbcClient jdbc, ConfiguracaoServico configuracoes,
                              PlatformTransactionManager transactionManager, SaidaDoInventario saida,
                              Inventarios inventarios) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.transacao = new TransactionTemplate(transactionManager);
        this.saida = saida;
        this.inventarios = inventarios;
    }

    /** Se esta loja já enviou os saldos completos deste inventário. */
    public boolean jaEnviouTodos(String inventarioUid) {
        // This compares with the uid of the last full send. Only the most recent inventory is
        // remembered.
        return inventarioUid.equals(configuracoes.texto(CARGA_DE, ""));
    }

    /**
     * Envia o saldo de todo produto esperado pelo inventário, pulando os que já
     * saíram com o mesmo valor. Produto sem linha no estoque vai com saldo zero.
     */
    public void enviarTodos(String inventarioUid) {
        // Only the store sends balances. On any other origin both send methods do nothing.
        if (Origem.qualSou(configuracoes) != Origem.Qual.LOJA) {
            return;
        }
        Optional<Inventarios.Inventario> inventario = inventarios.porUid(inventarioUid);
        if (inventario.isEmpty()) {
            return;
        }
        // The map is filled inside the row mapper. The list that query returns is discarded.
        Map<Long, Long> atual = new HashMap<>();
        jdbc.sql("SELECT produto_id, quantidade_milesimo FROM estoque_saldo")
                .query((rs, n) -> atual.put(rs.getLong(1), rs.getLong(2))).list();
        Map<Long, Long> enviado = new HashMap<>();
        jdbc.sql("SELECT produto_id, saldo_milesimo FROM inv_saldos WHERE inventario_uid = :uid")
                .param("uid", inventarioUid)
                .query((rs, n) -> enviado.put(rs.getLong(1), rs.getLong(2))).list();
        List<long[]> mudados = new ArrayList<>();
        // The expected products come from the inventory, not from the stock table. A product
        // without a stock row is sent as zero.
        for (long produto : inventarios.esperados(inventario.get())) {
            long saldo = atual.getOrDefault(produto, 0L);
            Long antes = enviado.get(produto);
            // The Long unboxes against the primitive, so this compares values, not references.
            if (antes == null || antes != saldo) {
                mudados.add(new long[] {produto, saldo});
            }
        }
        // emitirEmPedacos sends nothing for an empty list. Without this message, a first full send
        // with no changes would leave no trace on the other side.
        if (mudados.isEmpty() && !jaEnviouTodos(inventarioUid)) {
            emitir(inventarioUid, List.of()); // mensagem vazia: a carga completa também acontece sem mudanças
        }
        emitirEmPedacos(inventarioUid, mudados);
        // This is recorded only after every piece has been queued. If a piece fails, the next full
        // send repeats and skips products already written to inv_saldos.
        configuracoes.grava(CARGA_DE, inventarioUid);
    }

    /** Envia os saldos que mudaram desde o último envio para este inventário. */
    public void enviarMudados(String inventarioUid) {
        if (Origem.qualSou(configuracoes) != Origem.Qual.LOJA) {
            return;
        }
        // Only products already in inv_saldos for this inventory are checked. Products never sent
        // don't appear here. A missing stock row counts as zero, as in enviarTodos.
        List<long[]> mudados = jdbc.sql("""
                SELECT s.produto_id, COALESCE(e.quantidade_milesimo, 0) AS saldo
                  FROM inv_saldos s
                  LEFT JOIN estoque_saldo e ON e.produto_id = s.produto_id
                 WHERE s.inventario_uid = :uid
                   AND s.saldo_milesimo <> COALESCE(e.quantidade_milesimo, 0)
                 ORDER BY s.produto_id
                """)
                .param("uid", inventarioUid)
                .query((rs, n) -> new long[] {rs.getLong(1), rs.getLong(2)})
                .list();
        emitirEmPedacos(inventarioUid, mudados);
    }

    /**
     * Grava saldos recebidos. Um saldo só substitui o guardado se não for mais
     * antigo que ele.
     */
    public void receber(String inventarioUid, String atualizadoEm, List<long[]> saldos) {
        // All balances of one received message commit together. A row whose atualizado_em is older
        // than the stored one is skipped, while an equal one still replaces it.
        transacao.executeWithoutResult(status -> {
            for (long[] par : saldos) {
                jdbc.sql("""
                        INSERT INTO inv_saldos (inventario_uid, produto_id, saldo_milesimo, atualizado_em)
                        VALUES (:uid, :produto, :saldo, :em)
                        ON CONFLICT(inventario_uid, produto_id) DO UPDATE
                           SET saldo_milesimo = excluded.saldo_milesimo, atualizado_em = excluded.atualizado_em
                         WHERE excluded.atualizado_em >= inv_saldos.atualizado_em
                        """)
                        .param("uid", inventarioUid).param("produto", par[0])
                        .param("saldo", par[1]).param("em", atualizadoEm)
                        .update();
            }
        });
    }

    /** Parte a lista em mensagens de até {@link #POR_MENSAGEM} produtos. */
    private void emitirEmPedacos(String inventarioUid, List<long[]> mudados) {
        // For example, 1203 changed products go out as three messages of 500, 500 and 203.
        for (int i = 0; i < mudados.size(); i += POR_MENSAGEM) {
            emitir(inventarioUid, mudados.subList(i, Math.min(i + POR_MENSAGEM, mudados.size())));
        }
    }

    /** Enfileira uma mensagem e registra em {@code inv_saldos} o que ela carregou. */
    private void emitir(String inventarioUid, List<long[]> pedaco) {
        // The same instant goes in the message and in atualizado_em for every product in this
        // piece.
        String agora = Hora.agora(jdbc);
        Map<String, Object> corpo = new LinkedHashMap<>();
        corpo.put("inventarioUid", inventarioUid);
        corpo.put("atualizadoEm", agora);
        corpo.put("saldos", pedaco.stream().map(par -> List.of(par[0], par[1])).toList());
        // The queued message and the record of what it carried commit together. This local write
        // replaces the stored balance without comparing times.
        transacao.executeWithoutResult(status -> {
            saida.emitir("saldos", SaidaDoInventario.novoUid(), corpo);
            for (long[] par : pedaco) {
                jdbc.sql("""
                        INSERT INTO inv_saldos (inventario_uid, produto_id, saldo_milesimo, atualizado_em)
                        VALUES (:uid, :produto, :saldo, :em)
                        ON CONFLICT(inventario_uid, produto_id) DO UPDATE
                           SET saldo_milesimo = excluded.saldo_milesimo, atualizado_em = excluded.atualizado_em
                        """)
                        .param("uid", inventarioUid).param("produto", par[0])
                        .param("saldo", par[1]).param("em", agora)
                        .update();
            }
        });
    }
}
