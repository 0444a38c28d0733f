/*
 * Reads and upserts rows of the configuracoes table by key, treating a missing row and a blank
 * value alike, so each typed getter falls back to its default in both cases.
 */
package br.com.norberel.pdv.config;

import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Leitura e gravação das configurações da tabela {@code configuracoes}.
 * Valores em branco contam como ausentes.
 */
@Service
public class ConfiguracaoServico {

    private final JdbcClient jdbc;

    public ConfiguracaoServico(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    public Optional<String> texto(String chave) {
        return jdbc.sql("SELECT valor FROM configuracoes WHERE chave = :c")
            .param("c", chave)
            .query(String.class).optional()
            .filter(v -> !v.isBlank());
    }

    public String texto(String chave, String padrao) {
        return texto(chave).orElse(padrao);
    }

    public long inteiro(String chave, long padrao) {
        // A non-numeric stored value makes Long.parseLong throw NumberFormatException instead of
        // giving the default.
        return texto(chave).map(Long::parseLong).orElse(padrao);
    }

    public boolean booleano(String chave, boolean padrao) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; other non-blank
        // text, such as "sim", gives false, not the default.
        return texto(chave).map(Boolean::parseBoolean).orElse(padrao);
    }

    public void grava(String chave, String valor) {
        // Upserts on chave and stamps atualizado_em with SQLite local time; the ON CONFLICT target
        // needs chave to be unique.
        jdbc.sql("""
                INSERT INTO configuracoes (chave, valor, atualizado_em)
                VALUES (:c, :v, datetime('now','localtime'))
                ON CONFLICT(chave) DO UPDATE
                   SET valor = :v, atualizado_em = datetime('now','localtime')
                """)
            .param("c", chave).param("v", valor)
            .update();
    }
}
