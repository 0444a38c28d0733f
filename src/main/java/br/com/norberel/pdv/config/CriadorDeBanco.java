/*
 * Runs a classpath SQL script against a DataSource: the whole resource is read as UTF-8, split by
 * ComandosSql.separa and each command executed in order on one Statement of one connection.
 */
package br.com.norberel.pdv.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.core.io.ClassPathResource;

/**
 * Aplica um script SQL do classpath ao banco, comando a comando.
 */
public final class CriadorDeBanco {

    private CriadorDeBanco() {}

    public static void aplica(DataSource ds, String recurso) {
        String sql;
        try (InputStream in = new ClassPathResource(recurso).getInputStream()) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing resource surfaces as an unchecked exception naming it.
            throw new UncheckedIOException("Recurso não encontrado: " + recurso, e);
        }
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            for (String comando : ComandosSql.separa(sql)) {
                st.execute(comando);
            }
        } catch (SQLException e) {
            // The first failing command stops the loop; the message carries the script name and
            // the driver's text.
            throw new IllegalStateException("Falha aplicando " + recurso + ": " + e.getMessage(), e);
        }
    }
}
