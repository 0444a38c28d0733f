package br.com.norberel.pdv.sincronia;

import java.time.LocalDateTime;

/**
 * Carimbo de tempo para o último-vence, no formato ISO sem fuso
 * ({@code 2026-07-13T10:30:45.123456}). Textualmente ordenável dentro do mesmo formato; a
 * comparação normalizada absorve espaço em vez de T entre a data e a hora.
 */
public final class Carimbo {

    private Carimbo() {
    }

    /**
     * LocalDateTime.toString drops zero seconds and fractions ("…T10:30"). Text comparison still
     * orders correctly, because the shorter prefix sorts first.
     */
    public static String agora() {
        return LocalDateTime.now().toString();
    }

    /** Aceita o ISO com T e o com espaço e devolve um formato único para comparar. */
    public static String normaliza(String carimbo) {
        if (carimbo == null || carimbo.isBlank()) return null;
        return carimbo.trim().replace(' ', 'T');
    }

    /** Verdadeiro se o primeiro carimbo é mais novo. Empate e ausência no primeiro perdem. */
    public static boolean maisNovo(String primeiro, String segundo) {
        String a = normaliza(primeiro);
        String b = normaliza(segundo);
        // With no first timestamp it always loses, even when both are missing.
        if (a == null) return false;
        if (b == null) return true;
        return a.compareTo(b) > 0;
    }
}
