package br.com.norberel.pdv.balanca;

import java.util.Optional;

public final class LeitorEtiqueta {
    public static final int DIGITOS_CODIGO_PADRAO = 5;
    /** O que a etiqueta traz depois do PLU: peso ou preço. */
    public enum Modo {
        PESO, PRECO;
        public static Modo de(String valor) {
            // Any value other than "peso", including null, reads as PRECO.
            return "peso".equalsIgnoreCase(valor) ? PESO : PRECO;
        }
    }
    private LeitorEtiqueta() {}
    /** Etiqueta de balança: EAN-13 com 13 dígitos começando por 2. */
    public static boolean ehEtiquetaDeBalanca(String codigo) {
        return codigo != null && codigo.length() == 13 && codigo.charAt(0) == '2'
                && codigo.chars().allMatch(Character::isDigit);
    }
    public static Optional<EtiquetaBalanca> ler(String codigo, Modo modo) {
        return ler(codigo, modo, DIGITOS_CODIGO_PADRAO);
    }

    /**
     * Lê a etiqueta: depois do 2 vêm {@code digitosCodigo} (5 ou 6) dígitos de PLU e o resto, até o
     * dígito verificador, é peso ou valor conforme o modo.
     */
    public static Optional<EtiquetaBalanca> ler(String codigo, Modo modo, int digitosCodigo) {
        if (!ehEtiquetaDeBalanca(codigo)) {
            return Optional.empty();
        }
        if (digitosCodigo != 5 && digitosCodigo != 6) {
            throw new IllegalArgumentException("balanca.digitos_codigo tem de ser 5 ou 6, veio " + digitosCodigo);
        }
        // With 5 digits, "2001230012342" gives PLU 123, value 1234 and DV 2. With 6 digits the
        // value has only 5 digits.
        int codigoAte = 1 + digitosCodigo;
        int plu = Integer.parseInt(codigo.substring(1, codigoAte));
        long bruto = Long.parseLong(codigo.substring(codigoAte, 12));
        int dvInformado = codigo.charAt(12) - '0';
        // A wrong check digit still returns the label, with dvValido false, and the caller
        // decides.
        boolean dvOk = dvInformado == digitoVerificador(codigo.substring(0, 12));
        return Optional.of(modo == Modo.PESO
                ? new EtiquetaBalanca(plu, bruto, null, dvOk, codigo)
                : new EtiquetaBalanca(plu, null, bruto, dvOk, codigo));
    }
    /** Dígito verificador EAN-13 dos 12 primeiros dígitos. */
    public static int digitoVerificador(String doze) {
        if (doze == null || doze.length() != 12) {
            throw new IllegalArgumentException("Esperava 12 dígitos, veio: " + doze);
        }
        int soma = 0;
        for (int i = 0; i < 12; i++) {
            int digito = doze.charAt(i) - '0';
            if (digito < 0 || digito > 9) {
                throw new IllegalArgumentException("Não é dígito na posição " + i + ": " + doze);
            }
            // Counted from the left, even indexes weigh 1 and odd indexes weigh 3.
            soma += (i % 2 == 0) ? digito : digito * 3;
        }
        // A sum of 38 gives 2 and a sum of 30 gives 0.
        return (10 - soma % 10) % 10;
    }
    /** Monta uma etiqueta de balança com o dígito verificador. */
    public static String montaEtiqueta(int plu, long valor) {
        return montaEtiqueta(plu, valor, DIGITOS_CODIGO_PADRAO);
    }
    public static String montaEtiqueta(int plu, long valor, int digitosCodigo) {
        // Widths are not checked. A value with more than 11 - digitosCodigo digits makes base
        // longer than 12, and digitoVerificador throws.
        String base = ("2%0" + digitosCodigo + "d%0" + (11 - digitosCodigo) + "d")
                .formatted(plu, valor);
        return base + digitoVerificador(base);
    }
}
