package br.com.norberel.pdv.inventario;

import java.util.Set;
import java.util.UUID;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Coloca uma mensagem do inventário na fila {@code inv_saida}, dentro da
 * transação de quem a originou.
 */
@Service
public class SaidaDoInventario {

    /** Os tipos de mensagem que o inventário conhece. */
    public static final Set<String> TIPOS = Set.of(
            "setor", "inventario", "lancamento", "anulacao", "vinculo",
            "recontagem", "setor_estado",
            "pedido", "pedido_resposta", "conferencia", "saldos",
            "inventario_fechado", "recusada");

    private final JdbcClient jdbc;

    public SaidaDoInventario(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Enfileira uma mensagem. Tipo fora do conjunto conhecido é erro de
     * programação.
     */
    public void emitir(String tipo, String uid, Object corpo) {
        // Set.of rejects a null lookup, so a null type throws NullPointerException rather than
        // this exception.
        if (!TIPOS.contains(tipo)) {
            throw new IllegalArgumentException("Tipo de mensagem desconhecido: " + tipo);
        }
        // No transaction is opened here. The row commits or rolls back with the caller's
        // transaction.
        jdbc.sql("""
                INSERT INTO inv_saida (uid, tipo, corpo) VALUES (:u, :t, :c)
                """)
                .param("u", uid).param("t", tipo).param("c", Json.escrever(corpo))
                .update();
    }

    /** Um identificador novo e aleatório. */
    public static String novoUid() {
        // The text form of a random UUID, 36 characters long.
        return UUID.randomUUID().toString();
    }
}
