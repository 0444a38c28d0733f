package br.com.norberel.pdv.inventario;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.jdbc.core.simple.JdbcClient;

/**
 * A hora do banco, no formato em que ele grava.
 */
final class Hora {

    private Hora() {}

    static String agora(JdbcClient jdbc) {
        // SQLite's local time on the database host, as "yyyy-MM-dd HH:mm:ss".
        return jdbc.sql("SELECT datetime('now','localtime')").query(String.class).single();
    }

    /**
     * Devolve {@code agora}, ou um segundo depois de {@code anterior} quando este não for
     * mais antigo que {@code agora}.
     */
    static String depoisDe(String agora, String anterior) {
        // If anterior equals agora, the result is anterior plus one second, so successive values
        // strictly increase. anterior must be in NO_BANCO format or parse throws.
        if (anterior != null && anterior.compareTo(agora) >= 0) {
            return LocalDateTime.parse(anterior, NO_BANCO).plusSeconds(1).format(NO_BANCO);
        }
        return agora;
    }

    /** Mesmo formato do `datetime('now','localtime')` — parseável e comparável como texto. */
    static final DateTimeFormatter NO_BANCO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
}
