package br.com.norberel.pdv.fiscal;

import java.time.LocalDate;

/**
 * A chave de acesso da NF-e/NFC-e: 44 dígitos, que o cliente lê no QR Code.
 * Montada assim:
 *
 * <pre>
 *   cUF(2) AAMM(4) CNPJ(14) mod(2) série(3) nNF(9) tpEmis(1) cNF(8) cDV(1)
 * </pre>
 *
 * O dígito verificador é calculado por módulo 11, da direita para a esquerda, com
 * pesos 2..9 repetindo.
 */
public record ChaveDeAcesso(
        int codigoUf,           // cUF do estado da loja — vem da tabela do IBGE
        LocalDate emissao,      // ano e mês da chave são a DATA DE EMISSÃO
        String cnpj,            // o do emitente, com ou sem máscara
        int modelo,             // 55 = NF-e, 65 = NFC-e
        int serie,              // 0..999
        long numero,            // 1..999.999.999
        int tipoEmissao,        // 1 normal, 9 contingência offline
        String codigoNumerico   // cNF, 8 dígitos
) {

    public ChaveDeAcesso {
        cnpj = somenteDigitos(cnpj);
        if (cnpj.length() != 14) {
            throw new IllegalArgumentException("CNPJ precisa de 14 dígitos: " + cnpj);
        }
        if (codigoUf < 11 || codigoUf > 53) {
            throw new IllegalArgumentException("Código de UF fora da tabela do IBGE: " + codigoUf);
        }
        if (modelo != 55 && modelo != 65) {
            throw new IllegalArgumentException("Modelo tem de ser 55 ou 65, veio " + modelo);
        }
        if (serie < 0 || serie > 999) {
            throw new IllegalArgumentException("Série vai de 0 a 999: " + serie);
        }
        if (numero < 1 || numero > 999_999_999L) {
            throw new IllegalArgumentException("Número da nota fora da faixa: " + numero);
        }
        if (tipoEmissao != 1 && tipoEmissao != 9) {
            throw new IllegalArgumentException(
                    "Tipo de emissão da NFC-e é 1 (normal) ou 9 (contingência): " + tipoEmissao);
        }
        codigoNumerico = somenteDigitos(codigoNumerico);
        if (codigoNumerico.length() != 8) {
            throw new IllegalArgumentException(
                    "Código numérico precisa de 8 dígitos: " + codigoNumerico);
        }
    }

    /** Os 43 dígitos sem o verificador — a chave ainda incompleta. */
    public String semDigito() {
        return "%02d%02d%02d%s%02d%03d%09d%d%s".formatted(
                codigoUf,
                emissao.getYear() % 100,
                emissao.getMonthValue(),
                cnpj,
                modelo,
                serie,
                numero,
                tipoEmissao,
                codigoNumerico);
    }

    /** A chave completa de 44 dígitos. */
    public String completa() {
        String base = semDigito();
        return base + digitoVerificador(base);
    }

    /** A chave em grupos de 4 dígitos separados por espaço. */
    public String formatada() {
        return completa().replaceAll("(\\d{4})(?=\\d)", "$1 ");
    }

    /**
     * Módulo 11 da chave. Percorre da DIREITA para a esquerda multiplicando por
     * 2,3,4...,9 e repete. Resto 0 ou 1 vale 0; resto maior que 1 é subtraído de 11.
     */
    public static int digitoVerificador(String quarentaETres) {
        if (quarentaETres == null || quarentaETres.length() != 43) {
            throw new IllegalArgumentException(
                    "Esperava 43 dígitos, veio: " + (quarentaETres == null ? "null" : quarentaETres.length()));
        }
        int soma = 0;
        int peso = 2;
        for (int i = quarentaETres.length() - 1; i >= 0; i--) {
            char c = quarentaETres.charAt(i);
            if (c < '0' || c > '9') {
                throw new IllegalArgumentException("A chave só tem dígito: " + quarentaETres);
            }
            soma += (c - '0') * peso;
            peso = (peso == 9) ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return (resto == 0 || resto == 1) ? 0 : 11 - resto;
    }

    /**
     * Confere uma chave vinda de FORA — a do QR, a que o operador colou.
     */
    public static boolean valida(String chave) {
        if (chave == null || !chave.matches("\\d{44}")) {
            return false;
        }
        return digitoVerificador(chave.substring(0, 43)) == (chave.charAt(43) - '0');
    }

    private static String somenteDigitos(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }
}
