/*
 * Recomputes one credit account's paid amount and settlement time from its non-reversed payments,
 * in a single UPDATE that callers run with an account id.
 */
package br.com.norberel.pdv.sincronia;

import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * Recalcula os campos derivados de uma conta do crediário (pago_cent e quitada_em)
 * a partir das baixas não estornadas.
 */
final class CrediarioDerivado {

    private CrediarioDerivado() {
    }

    /**
     * An id with no matching account updates zero rows, and the returned count is ignored.
     */
    static void recalcularConta(JdbcClient jdbc, long contaId) {
        // Example: valor_cent 1000 and live payments 600+500 give pago_cent MIN(1000,1100)=1000,
        // and keep any existing quitada_em or set the local time. If a reversal drops the sum
        // below 1000, quitada_em goes back to NULL.
        jdbc.sql("""
                UPDATE contas
                   SET pago_cent = MIN(valor_cent, (SELECT COALESCE(SUM(valor_cent), 0)
                                                      FROM conta_baixas
                                                     WHERE conta_id = contas.id
                                                       AND estornada_em IS NULL)),
                       quitada_em = CASE
                         WHEN (SELECT COALESCE(SUM(valor_cent), 0) FROM conta_baixas
                                WHERE conta_id = contas.id AND estornada_em IS NULL) >= valor_cent
                         THEN COALESCE(quitada_em, datetime('now','localtime'))
                         ELSE NULL END
                 WHERE id = :id
                """).param("id", contaId).update();
    }
}
