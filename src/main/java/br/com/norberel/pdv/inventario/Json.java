/*
 * Converts values to and from JSON text with one shared Jackson mapper that ignores unknown
 * properties. Write and parse failures become IllegalStateException.
 */
package br.com.norberel.pdv.inventario;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Conversão JSON tolerante a campos desconhecidos, usada pelas colunas JSON do inventário.
 */
final class Json {

    /**
     * One mapper is shared by every call, so configure it only here.
     */
    private static final ObjectMapper MAPEADOR =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private Json() {}

    static String escrever(Object valor) {
        try {
            return MAPEADOR.writeValueAsString(valor);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Não consegui escrever o JSON do inventário", e);
        }
    }

    static <T> T ler(String json, TypeReference<T> tipo, T seVazio) {
        // Null or blank text returns seVazio without parsing, e.g. a null resumo read with
        // Map.of() gives an empty map.
        if (json == null || json.isBlank()) return seVazio;
        try {
            return MAPEADOR.readValue(json, tipo);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("JSON do inventário ilegível: " + json, e);
        }
    }

    /**
     * Maps an already-parsed value, such as a map, onto tipo without a text round trip.
     */
    static <T> T converter(Object valor, Class<T> tipo) {
        return MAPEADOR.convertValue(valor, tipo);
    }
}
