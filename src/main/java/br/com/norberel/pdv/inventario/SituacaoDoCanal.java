package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * A situação do canal do inventário: o último contato da loja e as mensagens
 * recusadas e descartadas.
 */
@Service
public class SituacaoDoCanal {

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;

    /** Uma mensagem que não pôde ser entregue e foi descartada. */
    public record Recusada(String uid, String tipo, String corpo, String erro,
                           String primeiraFalhaEm, String descartadaEm) {}

    public SituacaoDoCanal(JdbcClient jdbc, ConfiguracaoServico configuracoes) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
    }

    /** Quando a loja falou pela última vez; {@code null} na própria loja ou se nunca falou. */
    public String ultimoContatoDaLoja() {
        // On the store itself this is always null, even if a contact was recorded.
        if (Origem.qualSou(configuracoes) == Origem.Qual.LOJA) {
            return null;
        }
        return configuracoes.texto(CorreioDoInventario.ULTIMO_CONTATO).orElse(null);
    }

    /** Se a loja já deu sinal de vida; na própria loja, sempre. */
    public boolean lojaJaFalou() {
        return Origem.qualSou(configuracoes) == Origem.Qual.LOJA
                || ultimoContatoDaLoja() != null;
    }

    /** As mensagens descartadas desde a abertura do inventário, mais novas primeiro. */
    public List<Recusada> recusadas(String inventarioUid) {
        // Only discarded messages count. The cut is the inventory's opening time, and COALESCE
        // keeps the filter from becoming NULL when the inventory uid is unknown. The uid breaks
        // ties between equal discard times so the order is stable.
        return jdbc.sql("""
                        SELECT r.uid, r.tipo, r.corpo, r.erro, r.primeira_falha_em, r.descartada_em
                          FROM inv_recusadas r
                         WHERE r.descartada_em IS NOT NULL
                           AND r.descartada_em >= COALESCE(
                                 (SELECT i.aberto_em FROM inv_inventarios i WHERE i.uid = :uid), '')
                         ORDER BY r.descartada_em DESC, r.uid
                        """)
                .param("uid", inventarioUid)
                .query((rs, n) -> new Recusada(rs.getString("uid"), rs.getString("tipo"),
                        rs.getString("corpo"), rs.getString("erro"),
                        rs.getString("primeira_falha_em"), rs.getString("descartada_em")))
                .list();
    }

    /** Guarda o aviso de uma mensagem recusada. Idempotente pelo uid. */
    public void receberRecusada(Map<String, Object> corpo) {
        // Blank values are treated as missing here.
        String uid = texto(corpo.get("uid"));
        if (uid == null) return; // sem uid não há o que guardar
        String descartadaEm = texto(corpo.get("descartadaEm"));
        String primeira = texto(corpo.get("primeiraFalhaEm"));
        // INSERT OR IGNORE keeps the first notice of a uid; later copies don't overwrite it.
        jdbc.sql("""
                        INSERT OR IGNORE INTO inv_recusadas
                            (uid, tipo, corpo, erro, primeira_falha_em, descartada_em)
                        VALUES (:uid, :tipo, :corpo, :erro, :primeira, :descartada)
                        """)
                .param("uid", uid).param("tipo", texto(corpo.get("tipo")))
                .param("corpo", texto(corpo.get("corpo"))).param("erro", texto(corpo.get("erro")))
                // Sem a hora da primeira falha, usa a do descarte; sem as duas, vazio.
                .param("primeira", primeira != null ? primeira
                        : descartadaEm != null ? descartadaEm : "")
                .param("descartada", descartadaEm)
                .update();
    }

    /**
     * Any object is read through toString, and blank text becomes null so that optional fields are
     * stored as NULL.
     */
    private static String texto(Object valor) {
        String s = valor == null ? null : valor.toString();
        return s == null || s.isBlank() ? null : s;
    }
}
