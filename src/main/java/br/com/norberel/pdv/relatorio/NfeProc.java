package br.com.norberel.pdv.relatorio;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Remonta o {@code nfeProc} a partir da NFe assinada guardada e dos dados do protocolo de autorização.
 * O {@code <digVal>} é o DigestValue já presente dentro da assinatura: basta ler, não há o que calcular.
 * Tudo aqui é tratamento de string, sem parser de XML.
 */
final class NfeProc {

    /** Os dados do protocolo de autorização. */
    record Protocolo(int ambiente, String verAplic, String chave, String dataRecebimento, String numero,
            String cstat, String motivo) {}

    /**
     * The namespace prefix is optional on both tags and surrounding whitespace is trimmed. find()
     * takes the first DigestValue in the text, which is the one read as the NFe's digest.
     */
    private static final Pattern DIGEST =
            Pattern.compile("<(?:\\w+:)?DigestValue>\\s*([^<\\s]+)\\s*</(?:\\w+:)?DigestValue>");
    /**
     * This only matches a declaration at the very start, after optional whitespace. It is removed
     * so that the single declaration written in remontar is the only one.
     */
    private static final Pattern DECLARACAO = Pattern.compile("^\\s*<\\?xml[^>]*\\?>\\s*");

    private NfeProc() {}

    /** Um {@code nfeProc} remontado traz a NFe (com {@code <NFe>}) E o {@code protNFe} dentro. */
    static boolean completo(String xml) {
        // This is only a text check that the pieces are present. It does not parse or validate the
        // XML.
        return xml != null
                && xml.contains("<nfeProc")
                && xml.contains("<NFe")
                && xml.contains("<protNFe")
                && xml.contains("<nProt>");
    }

    /** O DigestValue da NFe assinada — é o {@code <digVal>} do protocolo. */
    static Optional<String> digestValue(String xmlAssinado) {
        if (xmlAssinado == null) {
            return Optional.empty();
        }
        Matcher m = DIGEST.matcher(xmlAssinado);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }

    /** A NFe assinada com a declaração XML fora e o {@code protNFe} de autorização ao lado. */
    static String remontar(String xmlAssinado, Protocolo p) {
        // This check guarantees that indexOf and lastIndexOf below find both tags; otherwise
        // substring would get -1 and throw.
        if (xmlAssinado == null || !xmlAssinado.contains("<NFe") || !xmlAssinado.contains("</NFe>")) {
            throw new IllegalArgumentException("o XML guardado não é uma NFe");
        }
        // An unsigned NFe is rejected here, before anything is built.
        String digest = digestValue(xmlAssinado)
                .orElseThrow(() -> new IllegalArgumentException("a NFe guardada não está assinada"));
        String nfe = DECLARACAO.matcher(xmlAssinado).replaceFirst("");

        // a assinatura está DENTRO de <NFe>, então nada do interior é tocado, só sai o que vier
        // antes de <NFe> e depois de </NFe>
        nfe = nfe.substring(nfe.indexOf("<NFe"), nfe.lastIndexOf("</NFe>") + "</NFe>".length());

        // The extra 600 is only a size hint for the wrapper and protNFe. The builder still grows
        // if the values are longer.
        StringBuilder xml = new StringBuilder(nfe.length() + 600);
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">")
                .append(nfe)
                .append("<protNFe versao=\"4.00\"><infProt>")
                .append(campo("tpAmb", String.valueOf(p.ambiente())));
        // verAplic só entra quando veio preenchido
        if (p.verAplic() != null && !p.verAplic().isBlank()) {
            xml.append(campo("verAplic", p.verAplic()));
        }
        xml.append(campo("chNFe", p.chave()))
                .append(campo("dhRecbto", p.dataRecebimento()))
                .append(campo("nProt", p.numero()))
                .append(campo("digVal", digest))
                .append(campo("cStat", p.cstat()))
                .append(campo("xMotivo", p.motivo()))
                .append("</infProt></protNFe></nfeProc>");
        return xml.toString();
    }

    /**
     * A null value becomes an empty element, for example <nProt></nProt>, so the element is never
     * dropped.
     */
    private static String campo(String tag, String valor) {
        return "<" + tag + ">" + escapar(valor == null ? "" : valor) + "</" + tag + ">";
    }

    private static String escapar(String texto) {
        // só &, < e > são escapados: os valores vão no conteúdo do elemento
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
