package br.com.norberel.pdv.estoque;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Grava movimentos de estoque: resolve o sentido pelo tipo, soma ou desconta
 * no saldo e guarda o saldo anterior e o posterior no próprio movimento.
 *
 * O saldo pode ficar negativo; o registro não é recusado por isso.
 */
@Service
public class EstoqueServico {

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;

    /**
     * Opcional: onde existe, registrar() acompanha o lote nas saídas de perda
     * e ajuste. Venda e inventário ficam fora.
     */
    private br.com.norberel.pdv.lote.Lotes lotes;

    /**
     * Injected only when a Lotes bean exists. With null, every lot step in this class is skipped.
     */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void usarLotes(br.com.norberel.pdv.lote.Lotes lotes) {
        this.lotes = lotes;
    }

    /**
     * Tipos de movimento do estoque. O sentido pode ser fixo (venda é sempre
     * saída) ou dado pelo sinal da quantidade (ajuste sobe ou desce conforme
     * o que foi contado).
     */
    public enum Tipo {
        VENDA("venda", "S"),
        ENTRADA_NF("entrada_nf", "E"),
        ENTRADA_MANUAL("entrada_manual", "E"),
        SALDO_INICIAL("saldo_inicial", "E"),
        PERDA("perda", "S"),
        AJUSTE("ajuste", null),
        INVENTARIO("inventario", null),
        DEVOLUCAO("devolucao", "E");

        private final String noBanco;
        /** null = o sinal da quantidade escolhe o lado. */
        private final String sentidoFixo;

        Tipo(String noBanco, String sentidoFixo) {
            this.noBanco = noBanco;
            this.sentidoFixo = sentidoFixo;
        }

        public String noBanco() { return noBanco; }

        /**
         * With no fixed direction, zero counts as an entry ("E").
         */
        public String sentido(long quantidadeComSinal) {
            return sentidoFixo != null ? sentidoFixo
                    : (quantidadeComSinal < 0 ? "S" : "E");
        }
    }

    /**
     * Um movimento a gravar. A quantidade vem com sinal quando o tipo não fixa
     * o sentido; "documentoTipo" registra de onde o movimento veio.
     */
    public record Movimento(long produtoId, Tipo tipo, long quantidadeMilesimo,
                            long custoUnitarioCent, String documentoTipo, Long documentoId,
                            Integer documentoItem, Long motivoPerdaId, String observacao,
                            Long usuarioId, Long custoTotalCent) {

        /** Sem custo total: ele é calculado na gravação. */
        public Movimento(long produtoId, Tipo tipo, long quantidadeMilesimo,
                         long custoUnitarioCent, String documentoTipo, Long documentoId,
                         Integer documentoItem, Long motivoPerdaId, String observacao,
                         Long usuarioId) {
            // A null total makes gravar derive it from the unit cost or the product cost.
            this(produtoId, tipo, quantidadeMilesimo, custoUnitarioCent, documentoTipo,
                    documentoId, documentoItem, motivoPerdaId, observacao, usuarioId, null);
        }
    }

    public EstoqueServico(JdbcClient jdbc, ConfiguracaoServico configuracoes) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
    }

    /**
     * Grava o movimento, atualiza o saldo e acompanha o lote.
     */
    @Transactional
    public long registrar(Movimento m) {
        // Writing first yields the new balance, which acompanharLote needs to cap the lots.
        long depois = gravar(m);
        acompanharLote(m, depois);
        return depois;
    }

    /**
     * Move o saldo sem mexer em lote.
     */
    @Transactional
    public long registrarSemMexerEmLote(Movimento m) {
        // For callers that handle lots themselves.
        return gravar(m);
    }

    /**
     * Limita os lotes ao saldo atual do produto, quando ele não é negativo.
     */
    @Transactional
    public void lotesNaoPassamDoSaldoContado(long produtoId) {
        if (lotes == null) return;
        long contado = saldo(produtoId);
        // A negative balance gives no usable cap, so the lots stay as they are.
        if (contado < 0) return;
        lotes.limitarAoSaldo(produtoId, contado);
    }

    /** Nas saídas de perda e ajuste, baixa os lotes e, se o saldo for confiável,
     *  limita-os ao saldo. */
    private void acompanharLote(Movimento m, long saldoDepois) {
        if (lotes == null) return;
        // Sales and inventory never touch lots here.
        if (m.tipo() == Tipo.VENDA || m.tipo() == Tipo.INVENTARIO) return;
        // PERDA is always an exit. AJUSTE counts as one only with a negative quantity.
        boolean saida = "S".equals(m.tipo().sentido(m.quantidadeMilesimo()));
        if (saida && (m.tipo() == Tipo.PERDA || m.tipo() == Tipo.AJUSTE)) {
            lotes.baixar(m.produtoId(), Math.abs(m.quantidadeMilesimo()), "ausente");
            // Lots are capped only when the balance is not negative and its confianca is contado
            // or derivado.
            if (saldoDepois >= 0 && saldoConfiavel(m.produtoId())) {
                lotes.limitarAoSaldo(m.produtoId(), saldoDepois);
            }
            return;
        }
    }

    private long gravar(Movimento m) {
        // Checked before any write, so a loss without a reason leaves no movement and no balance
        // change.
        if (m.tipo() == Tipo.PERDA && m.motivoPerdaId() == null) {
            throw new IllegalArgumentException(
                    "Perda sem motivo não é perda, é sumiço. Informe o motivo.");
        }
        String sentido = m.tipo().sentido(m.quantidadeMilesimo());
        // The row stores the absolute quantity, and sentido carries the direction: an AJUSTE of
        // -2500 is stored as S with 2500.
        long quantidade = Math.abs(m.quantidadeMilesimo());
        // Sem custo informado, o movimento usa o custo atual do produto.
        long custoUnitario = m.custoUnitarioCent() > 0
                ? m.custoUnitarioCent() : custoAtual(m.produtoId());
        // Custo total informado manda; senão, custo unitário vezes quantidade,
        // ou a conta pela fração fina do custo do produto.
        long custoTotal = m.custoTotalCent() != null
                ? m.custoTotalCent()
                : m.custoUnitarioCent() > 0
                ? (custoUnitario * quantidade) / 1000L
                : custoDaQuantidade(m.produtoId(), quantidade);
        // The balance before the movement is stored in the row next to the balance after it, so
        // each row shows the change it caused.
        long anterior = saldo(m.produtoId());
        long posterior = "E".equals(sentido)
                ? anterior + quantidade
                : anterior - quantidade;

        // The id comes from Origem for this table. The date is SQLite local time.
        jdbc.sql("""
                INSERT INTO estoque_movimentos (id, produto_id, tipo, sentido, quantidade_milesimo,
                    saldo_anterior_milesimo, saldo_posterior_milesimo, custo_unitario_cent,
                    custo_total_cent, documento_tipo, documento_id, documento_item,
                    motivo_perda_id, observacao, usuario_id, data_movimento)
                VALUES (%s, :produto, :tipo, :sentido, :qtd, :antes, :depois, :custoUn, :custoTotal,
                        :docTipo, :docId, :docItem, :motivo, :obs, :usuario, datetime('now','localtime'))
                """.formatted(Origem.proximoIdLocalSql(configuracoes, "estoque_movimentos")))
                .param("produto", m.produtoId())
                .param("tipo", m.tipo().noBanco())
                .param("sentido", sentido)
                .param("qtd", quantidade)
                .param("antes", anterior)
                .param("depois", posterior)
                .param("custoUn", custoUnitario)
                .param("custoTotal", custoTotal)
                .param("docTipo", m.documentoTipo())
                .param("docId", m.documentoId())
                .param("docItem", m.documentoItem())
                .param("motivo", m.motivoPerdaId())
                .param("obs", m.observacao())
                .param("usuario", m.usuarioId())
                .update();

        // Upsert: the first movement creates the balance row, later ones overwrite the quantity.
        // confianca is never set here, so an existing row keeps its value.
        jdbc.sql("""
                INSERT INTO estoque_saldo (produto_id, quantidade_milesimo, atualizado_em)
                VALUES (:p, :q, datetime('now','localtime'))
                ON CONFLICT(produto_id) DO UPDATE
                   SET quantidade_milesimo = :q, atualizado_em = datetime('now','localtime')
                """).param("p", m.produtoId()).param("q", posterior).update();
        return posterior;
    }

    /**
     * Troca o custo do produto pelo de uma entrada manual e anota uma nova
     * linha no histórico de custo. Não mexe no preço de venda.
     */
    @Transactional
    public void atualizaCustoDaCompra(long produtoId, long custoCent) {
        // Once preco_custo_cent changes, custoDaQuantidade stops using a fine cost recorded for
        // the old value.
        jdbc.sql("""
                UPDATE produtos SET preco_custo_cent = :custo,
                       atualizado_em = datetime('now','localtime')
                 WHERE id = :id
                """).param("custo", custoCent).param("id", produtoId).update();

        // Each call adds a history row dated by day only, with origin 'manual'.
        jdbc.sql("""
                INSERT INTO produto_custo_historico (produto_id, data, custo_cent, origem)
                VALUES (:id, date('now','localtime'), :custo, 'manual')
                """).param("id", produtoId).param("custo", custoCent).update();
    }

    /**
     * Custo de uma quantidade em milésimos, pelo custo fino do produto quando
     * houver, senão pelo custo em centavos, arredondado.
     */
    private long custoDaQuantidade(long produtoId, long quantidadeMilesimo) {
        // The fine cost (thousandths of a cent) is used only while its custo_cent matches the
        // current cost. Otherwise cents*1000 is used. With q=2500 and a cost of 450:
        // (2500*450000+500000)/1000000 = 1125 cents, and the +500000 rounds half up.
        Long total = jdbc.sql("""
                SELECT (:q * COALESCE((SELECT f.custo_mcent FROM produto_custo_fino f
                                        WHERE f.produto_id = p.id
                                          AND f.custo_cent = p.preco_custo_cent),
                                      p.preco_custo_cent * 1000) + 500000) / 1000000
                  FROM produtos p WHERE p.id = :p
                """).param("q", quantidadeMilesimo).param("p", produtoId)
                .query(Long.class).optional().orElse(0L);
        // A missing product or a null cost gives zero.
        return total == null ? 0 : total;
    }

    /**
     * Preço de custo atual do produto, zero se não houver.
     */
    private long custoAtual(long produtoId) {
        return jdbc.sql("SELECT preco_custo_cent FROM produtos WHERE id = :p")
                .param("p", produtoId).query(Long.class).optional().orElse(0L);
    }

    /** Saldo atual de um produto em milésimos, zero se nunca se mexeu nele. */
    public long saldo(long produtoId) {
        return jdbc.sql("SELECT quantidade_milesimo FROM estoque_saldo WHERE produto_id = :p")
                .param("p", produtoId).query(Long.class).optional().orElse(0L);
    }

    /**
     * O saldo é confiável quando foi contado ou derivado.
     */
    public boolean saldoConfiavel(long produtoId) {
        // Only "contado" and "derivado" count. A missing row or any other value means not
        // confiável.
        return jdbc.sql("SELECT confianca FROM estoque_saldo WHERE produto_id = :p")
                .param("p", produtoId).query(String.class).optional()
                .filter(c -> "contado".equals(c) || "derivado".equals(c))
                .isPresent();
    }
}
