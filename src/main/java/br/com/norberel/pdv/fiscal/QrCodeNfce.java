package br.com.norberel.pdv.fiscal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/**
 * O QR Code da NFC-e: a URL de consulta com a chave, a versão do leiaute e o ambiente;
 * em contingência, com os campos da nota e a assinatura do certificado.
 *
 * <pre>
 *   ?p=[chave]|3|[ambiente]
 * </pre>
 */
public final class QrCodeNfce {

    /** A página de consulta do QR; a mesma para produção e homologação. */
    public static final String URL_MG_PRODUCAO =
            "https://portalsped.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml";

    /** Mesma página, mesma URL: o ambiente vai no parâmetro, não no host. */
    public static final String URL_MG_HOMOLOGACAO =
            "https://portalsped.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml";

    /** Consulta por chave, em produção. */
    public static final String URL_CHAVE_MG_PRODUCAO =
            "https://portalsped.fazenda.mg.gov.br/portalnfce";

    public static final String URL_CHAVE_MG_HOMOLOGACAO =
            "https://hportalsped.fazenda.mg.gov.br/portalnfce";

    /** Versão do leiaute do QR. */
    private static final String VERSAO = "3";

    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd");

    private QrCodeNfce() {}

    /** A URL-base de consulta do QR para o ambiente dado. */
    public static String urlDeConsulta(int ambiente) {
        return ambiente == 1 ? URL_MG_PRODUCAO : URL_MG_HOMOLOGACAO;
    }

    /** A base da consulta por chave para o ambiente dado. */
    public static String urlDeConsultaPorChave(int ambiente) {
        return ambiente == 1 ? URL_CHAVE_MG_PRODUCAO : URL_CHAVE_MG_HOMOLOGACAO;
    }

    /**
     * MODO NORMAL: {@code ?p=chave|versao|ambiente}.
     */
    public static String normal(String chaveAcesso, int ambiente) {
        exigeChave(chaveAcesso);

        return urlDeConsulta(ambiente) + "?p=" + String.join("|", chaveAcesso, VERSAO,
                        String.valueOf(ambiente))
                ;
    }

    /**
     * MODO CONTINGÊNCIA: os campos já prontos, seguidos da assinatura do certificado.
     *
     * <pre>
     *   ?p=campos|assinatura
     * </pre>
     *
     * @param campos a parte entre {@code ?p=} e a assinatura, pronta
     * @param assinatura a assinatura do certificado; obrigatória
     */
    public static String contingencia(String campos, String assinatura, int ambiente) {
        if (assinatura == null || assinatura.isBlank()) {
            throw new IllegalArgumentException("Contingência exige a assinatura do certificado "
                    + "— sem ela o QR não vale");
        }
        return urlDeConsulta(ambiente) + "?p=" + campos + "|" + assinatura;

    }

    /**
     * Os campos do QR de contingência, sem a assinatura:
     * chave|versao|ambiente|dia|valor|tipoDoc|doc.
     */
    public static String camposDaContingencia(String chaveAcesso, int ambiente,
                                              OffsetDateTime emissao,
                                              BigDecimal valorTotal,
                                              String tipoDocumento, String documento) {
        exigeChave(chaveAcesso);
        if (valorTotal == null || valorTotal.signum() < 0) {
            throw new IllegalArgumentException("Valor total inválido para o QR de contingência");
        }
        return String.join("|",
                chaveAcesso,
                VERSAO,
                String.valueOf(ambiente),
                // dia da emissão
                emissao.format(DIA),
                valorTotal.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                // tipo e documento do destinatário; vazios, o separador entra do mesmo jeito
                tipoDocumento == null ? "" : tipoDocumento,
                documento == null ? "" : documento);

    }

    /**
     * O SHA-1 do texto, em HEXADECIMAL MAIÚSCULO, sem separadores.
     */
    static String sha1Hex(String texto) {
        try {
            byte[] resumo = MessageDigest.getInstance("SHA-1")
                    .digest(texto.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(resumo.length * 2);
            for (byte b : resumo) {
                sb.append("%02X".formatted(b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 faz parte do mínimo que toda JVM tem
            throw new IllegalStateException("JVM sem SHA-1, o que não deveria acontecer", e);
        }
    }

    /**
     * Tira os zeros à esquerda do id do CSC; se só havia zeros, fica "0".
     */
    static String semZerosAEsquerda(String idCsc) {
        String limpo = idCsc.replaceFirst("^0+", "");
        return limpo.isEmpty() ? "0" : limpo;
    }

    private static void exigeChave(String chave) {
        if (!ChaveDeAcesso.valida(chave)) {
            throw new IllegalArgumentException("Chave de acesso inválida para o QR Code");
        }
    }

    private static void exigeCsc(String idCsc, String csc) {
        if (idCsc == null || !idCsc.matches("\\d{1,6}")) {
            throw new IllegalArgumentException(
                    "idCSC precisa ser numérico com até 6 dígitos");
        }
        if (csc == null || csc.isBlank()) {
            throw new IllegalArgumentException(
                    "CSC não configurado: sem ele não existe QR Code, e sem QR Code a NFC-e "
                            + "é rejeitada.");
        }
    }
}
