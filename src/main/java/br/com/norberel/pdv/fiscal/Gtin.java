package br.com.norberel.pdv.fiscal;

/**
 * Código de barras do produto. Um código de uso interno serve na loja para achar o
 * produto, mas no XML da nota sai como "SEM GTIN".
 */
public final class Gtin {

    /** O valor que vai no lugar de um GTIN que não é aceito na nota. */
    public static final String SEM_GTIN = "SEM GTIN";

    private Gtin() {}

    /**
     * Confere tamanho (8, 12, 13 ou 14) e dígito verificador: da direita para a
     * esquerda, sem o verificador, pesos 3 e 1 alternados.
     */
    public static boolean valido(String codigo) {
        if (codigo == null || !codigo.matches("\\d+")) return false;
        int n = codigo.length();
        if (n != 8 && n != 12 && n != 13 && n != 14) return false;
        int soma = 0;
        int peso = 3;
        for (int i = n - 2; i >= 0; i--) {
            soma += (codigo.charAt(i) - '0') * peso;
            peso = peso == 3 ? 1 : 3;
        }
        int esperado = (10 - soma % 10) % 10;
        return esperado == codigo.charAt(n - 1) - '0';
    }

    /**
     * Se o código cai numa faixa de prefixos de uso interno em vez de apontar para um
     * produto global. Códigos de 12 e 14 dígitos são levados a 13 antes de olhar o prefixo.
     */
    public static boolean usoInterno(String codigo) {
        if (!valido(codigo)) return false;
        if (codigo.length() == 8) {
            return codigo.charAt(0) == '0' || codigo.charAt(0) == '2';
        }
        String treze = codigo.length() == 12 ? "0" + codigo
                : codigo.length() == 14 ? codigo.substring(1) : codigo;
        int prefixo = Integer.parseInt(treze.substring(0, 3));
        return (prefixo >= 20 && prefixo <= 29)
                || (prefixo >= 40 && prefixo <= 59)
                || (prefixo >= 200 && prefixo <= 299)
                || prefixo >= 980;
    }

    /**
     * Pode ir no campo cEAN da nota: é válido e não é de uso interno.
     */
    public static boolean aceitoNaNota(String codigo) {
        return valido(codigo) && !usoInterno(codigo);
    }

    /** O que vai no campo cEAN do XML: o código, ou "SEM GTIN" se ele não é aceito. */
    public static String paraOXml(String codigo) {
        return aceitoNaNota(codigo) ? codigo : SEM_GTIN;
    }
}
