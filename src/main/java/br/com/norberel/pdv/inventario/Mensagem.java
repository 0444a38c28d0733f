/*
 * Holds one message as read by Jackson (uid, v, tipo and a body map); unknown JSON properties are
 * skipped.
 */
package br.com.norberel.pdv.inventario;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record Mensagem(String uid, int v, String tipo, Map<String, Object> corpo) {

    public Mensagem {
        // A null body becomes an empty, unmodifiable map, so readers of corpo never get null.
        corpo = corpo == null ? Map.of() : corpo;
    }
}
