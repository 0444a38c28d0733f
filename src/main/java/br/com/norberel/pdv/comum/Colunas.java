package br.com.norberel.pdv.comum;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Leituras de coluna que o JDBC não dá prontas. */
public final class Colunas {

    private Colunas() {}

    /** O número da coluna, ou null quando ela é NULL no banco. */
    public static Long longOuNulo(ResultSet rs, int coluna) throws SQLException {
        long valor = rs.getLong(coluna);
        return rs.wasNull() ? null : valor;
    }
}
