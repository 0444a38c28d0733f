/*
 * Reads the text of an NF-e XML and turns it into one immutable record with nested records for the
 * parties, items, totals, transport, installments and the per-item and total IBS/CBS values. ler
 * parses the document and finds the infNFe element; without it the result is empty. It then hands
 * each section to a small builder (pessoa, item, ibsCbs, transporte, totaisReforma). Every builder
 * reads through primeiro, filho and texto, which turn a null parent into null or empty text, so a
 * missing section yields blanks, zeros or nulls instead of an exception. Only a document that
 * cannot be parsed, or that has no infNFe, gives an empty Optional.
 */
package br.com.norberel.pdv.fiscal.danfe;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * O que está gravado dentro de um XML de NF-e.
 */
public record NotaDoXml(
        String chave, int modelo, int serie, long numero, String naturezaOperacao,
        int tipoNota, String dataEmissao, String dataSaida, int ambiente, int tipoEmissao,
        Pessoa emitente, String ieSubstituto, Pessoa destinatario,
        List<Item> itens, Totais totais, Transporte transporte,
        List<Duplicata> duplicatas, String informacoesComplementares, String informacoesAoFisco,
        String protocolo, String dataAutorizacao, String crt,
        TotaisReforma reforma) {

    /** CPF, CNPJ ou documento de estrangeiro, conforme o que veio no XML. */
    public record Pessoa(String documento, String nome, String inscricaoEstadual,
            String logradouro, String numero, String complemento, String bairro,
            String municipio, String uf, String cep, String telefone) { }

    /**
     * Item.cst is the ICMS origin followed by CSOSN or CST, and the numeric fields are zero when
     * their tag is missing.
     */
    public record Item(String codigo, String descricao, String ncm, String cst,
            String cfop, String unidade, BigDecimal quantidade,
            BigDecimal valorUnitario, BigDecimal valorTotal, BigDecimal desconto,
            BigDecimal baseIcms, BigDecimal valorIcms, BigDecimal valorIpi,
            BigDecimal aliquotaIcms, BigDecimal aliquotaIpi, IbsCbs ibsCbs) { }

    /** A Reforma Tributária, item a item. */
    public record IbsCbs(String cst, String cClassTrib, BigDecimal base,
            BigDecimal aliquotaIbsUf, BigDecimal valorIbsUf, BigDecimal aliquotaIbsMun,
            BigDecimal valorIbsMun, BigDecimal aliquotaCbs, BigDecimal valorCbs) { }

    /**
     * Each total is null, not zero, when its tag is absent, so a missing value can be told apart
     * from a zero value.
     */
    public record TotaisReforma(BigDecimal valorCbs, BigDecimal valorIbsUf, BigDecimal valorIbsMun,
            BigDecimal valorIs) { }

    /**
     * Every field defaults to zero when its tag is missing or cannot be parsed.
     */
    public record Totais(BigDecimal baseIcms, BigDecimal valorIcms, BigDecimal baseIcmsSt,
            BigDecimal valorIcmsSt, BigDecimal valorProdutos, BigDecimal frete, BigDecimal seguro,
            BigDecimal desconto, BigDecimal outras, BigDecimal valorIpi, BigDecimal valorNota,
            BigDecimal tributosAproximados) { }

    /**
     * Text fields are empty strings and weights are zero when the transport group or a subgroup is
     * missing.
     */
    public record Transporte(String modalidade, String documento, String nome,
            String inscricaoEstadual, String endereco, String municipio, String uf, String rntc,
            String placa, String ufVeiculo, String quantidade, String especie,
            String marca, String numeracao, BigDecimal pesoBruto,
            BigDecimal pesoLiquido) { }

    public record Duplicata(String numero, String vencimento, BigDecimal valor) { }

    /** @return a nota lida, ou vazio se o XML não puder ser lido. */
    public static Optional<NotaDoXml> ler(String xml) {
        // Null, empty or whitespace-only input returns empty without parsing.
        if (xml == null || xml.isBlank()) return Optional.empty();
        // Any exception in the block, such as a parse error, a rejected DOCTYPE or a failed cast,
        // ends in the catch and gives an empty result.
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            // With this feature set, a document that declares a DOCTYPE fails to parse and so
            // returns empty.
            fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            fabrica.setNamespaceAware(false);
            var raiz = fabrica.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();

            // getElementsByTagName searches all descendants, so infNFe is found whether the root
            // is the note itself or a wrapper that also holds the protocol.
            Element inf = primeiro(raiz, "infNFe");
            if (inf == null) return Optional.empty();

            Element ide = primeiro(inf, "ide");
            Element emit = primeiro(inf, "emit");
            Element dest = primeiro(inf, "dest");
            Element tot = primeiro(inf, "ICMSTot");
            Element transp = primeiro(inf, "transp");
            // Searched from the root rather than from infNFe, because the protocol sits outside
            // the note.
            Element infProt = primeiro(raiz, "infProt");

            List<Item> itens = new ArrayList<>();
            NodeList dets = inf.getElementsByTagName("det");
            // Items keep document order, and an absent det list gives an empty list, never null.
            for (int i = 0; i < dets.getLength(); i++) itens.add(item((Element) dets.item(i)));

            List<Duplicata> dups = new ArrayList<>();
            // Every dup element under infNFe counts as an installment, wherever it is nested.
            NodeList nDups = inf.getElementsByTagName("dup");
            for (int i = 0; i < nDups.getLength(); i++) {
                Element d = (Element) nDups.item(i);
                dups.add(new Duplicata(texto(d, "nDup"), texto(d, "dVenc"),
                        decimal(texto(d, "vDup"))));
            }

            // A nota só está autorizada se o protocolo a diz.
            boolean autorizada = infProt != null
                    && List.of("100", "120", "150").contains(texto(infProt, "cStat"));

            // getAttribute returns an empty string when Id is missing, so chave is then empty
            // rather than null.
            String chave = inf.getAttribute("Id");
            // The NFe prefix is stripped from the key, so "NFe" followed by the digits becomes
            // just the digits. Unparsable or missing ide numbers fall back to mod 55, serie 0,
            // tpNF 1, tpAmb 2 and tpEmis 1, and nNF falls back to 0. Protocol number and date stay
            // null unless cStat is one of the three listed codes.
            return Optional.of(new NotaDoXml(
                    chave.startsWith("NFe") ? chave.substring(3) : chave,
                    inteiro(texto(ide, "mod"), 55), inteiro(texto(ide, "serie"), 0),
                    longo(texto(ide, "nNF")), texto(ide, "natOp"),
                    inteiro(texto(ide, "tpNF"), 1), texto(ide, "dhEmi"),
                    texto(ide, "dhSaiEnt"), inteiro(texto(ide, "tpAmb"), 2),
                    inteiro(texto(ide, "tpEmis"), 1),
                    pessoa(emit, "enderEmit"), texto(emit, "IEST"),
                    dest == null ? null : pessoa(dest, "enderDest"),
                    itens,
                    new Totais(decimal(texto(tot, "vBC")), decimal(texto(tot, "vICMS")),
                            decimal(texto(tot, "vBCST")), decimal(texto(tot, "vST")),
                            decimal(texto(tot, "vProd")), decimal(texto(tot, "vFrete")),
                            decimal(texto(tot, "vSeg")), decimal(texto(tot, "vDesc")),
                            decimal(texto(tot, "vOutro")), decimal(texto(tot, "vIPI")),
                            decimal(texto(tot, "vNF")), decimal(texto(tot, "vTotTrib"))),
                    transporte(transp), dups,
                    texto(primeiro(inf, "infAdic"), "infCpl"),
                    texto(primeiro(inf, "infAdic"), "infAdFisco"),
                    autorizada ? texto(infProt, "nProt") : null,
                    autorizada ? texto(infProt, "dhRecbto") : null,
                    filho(emit, "CRT"), totaisReforma(primeiro(inf, "total"))));
        } catch (Exception e) {
            // Errors are swallowed here, so callers only see empty and never the cause.
            return Optional.empty();
        }
    }

    /**
     * The document is the first non-empty value of CNPJ, then CPF, then idEstrangeiro. If all
     * three are missing it is an empty string.
     */
    private static Pessoa pessoa(Element quem, String tagDoEndereco) {
        Element ender = primeiro(quem, tagDoEndereco);
        String doc = !texto(quem, "CNPJ").isEmpty() ? texto(quem, "CNPJ")
                : !texto(quem, "CPF").isEmpty() ? texto(quem, "CPF")
                : texto(quem, "idEstrangeiro");
        // IE is read with filho, so only a direct child of the party counts, while the other
        // fields accept any descendant.
        return new Pessoa(doc, texto(quem, "xNome"), filho(quem, "IE"),
                texto(ender, "xLgr"), texto(ender, "nro"), texto(ender, "xCpl"),
                texto(ender, "xBairro"), texto(ender, "xMun"), texto(ender, "UF"),
                texto(ender, "CEP"), texto(ender, "fone"));
    }

    /**
     * The ICMS and IPITrib wrappers are searched for their first descendant tags, so the values
     * inside whichever ICMS variant is present are read the same way.
     */
    private static Item item(Element det) {
        Element prod = primeiro(det, "prod");
        Element icms = primeiro(det, "ICMS");
        Element ipi = primeiro(det, "IPITrib");

        // CSOSN wins when present. For example, orig "0" with CST "00" gives cst "000".
        String cst = !texto(icms, "CSOSN").isEmpty() ? texto(icms, "CSOSN") : texto(icms, "CST");
        return new Item(texto(prod, "cProd"), texto(prod, "xProd"), texto(prod, "NCM"),
                texto(icms, "orig") + cst, texto(prod, "CFOP"), texto(prod, "uCom"),
                decimal(texto(prod, "qCom")), decimal(texto(prod, "vUnCom")),
                decimal(texto(prod, "vProd")), decimal(texto(prod, "vDesc")),
                decimal(texto(icms, "vBC")), decimal(texto(icms, "vICMS")),
                decimal(texto(ipi, "vIPI")), decimal(texto(icms, "pICMS")),
                decimal(texto(ipi, "pIPI")), ibsCbs(primeiro(det, "IBSCBS")));
    }

    /**
     * Lê o grupo IBS/CBS do item; sem o grupo, não há nada da Reforma no item.
     */
    private static IbsCbs ibsCbs(Element grupo) {
        // An item without the group gets a null IbsCbs rather than a record of nulls.
        if (grupo == null) return null;
        // If gIBSCBS or a subgroup is missing, the null propagates through filho and opcional and
        // leaves those fields null.
        Element g = primeiro(grupo, "gIBSCBS");
        Element uf = primeiro(g, "gIBSUF");
        Element mun = primeiro(g, "gIBSMun");
        Element cbs = primeiro(g, "gCBS");
        return new IbsCbs(filho(grupo, "CST"), filho(grupo, "cClassTrib"),
                opcional(filho(g, "vBC")),
                aliquota(uf, "pIBSUF"), opcional(filho(uf, "vIBSUF")),
                aliquota(mun, "pIBSMun"), opcional(filho(mun, "vIBSMun")),
                aliquota(cbs, "pCBS"), opcional(filho(cbs, "vCBS")));
    }

    /**
     * A alíquota vem por um modo por vez: ou a vigente (<i>pIBSMun</i>, por exemplo), ou a efetiva
     * dentro da redução (<i>gRed/pAliqEfet</i>). A que faltar fica nula, sem derrubar a leitura.
     */
    private static BigDecimal aliquota(Element grupo, String tagDaVigente) {
        // gRed takes precedence. When a reduction group exists the current-rate tag is ignored
        // even if present, and a null grupo yields null.
        Element red = primeiro(grupo, "gRed");
        return red != null
                ? opcional(filho(red, "pAliqEfet"))
                : opcional(filho(grupo, tagDaVigente));
    }

    /**
     * A null total, or one with neither IBSCBSTot nor ISTot, gives null, so older notes carry no
     * reform totals.
     */
    private static TotaisReforma totaisReforma(Element total) {
        Element ibsCbs = primeiro(total, "IBSCBSTot");
        Element is = primeiro(total, "ISTot");
        if (ibsCbs == null && is == null) return null;
        Element gIbs = primeiro(ibsCbs, "gIBS");
        return new TotaisReforma(
                opcional(filho(primeiro(ibsCbs, "gCBS"), "vCBS")),
                opcional(filho(primeiro(gIbs, "gIBSUF"), "vIBSUF")),
                opcional(filho(primeiro(gIbs, "gIBSMun"), "vIBSMun")),
                opcional(filho(is, "vIS")));
    }

    /**
     * Unlike decimal, this returns null for a missing or malformed number. For example, "" and
     * "1,5" both give null.
     */
    private static BigDecimal opcional(String s) {
        try {
            return (s == null || s.isBlank()) ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A missing transp still yields a Transporte, with empty strings and zero weights.
     */
    private static Transporte transporte(Element transp) {
        Element t = primeiro(transp, "transporta");
        Element veiculo = primeiro(transp, "veicTransp");
        Element vol = primeiro(transp, "vol");
        // Without a carrier the document is empty. Otherwise CNPJ is preferred, then CPF.
        String cnpjCpf = t == null ? "" : !texto(t, "CNPJ").isEmpty()
                ? texto(t, "CNPJ") : texto(t, "CPF");
        return new Transporte(texto(transp, "modFrete"), cnpjCpf, texto(t, "xNome"),
                texto(t, "IE"), texto(t, "xEnder"), texto(t, "xMun"), texto(t, "UF"),
                texto(veiculo, "RNTC"), texto(veiculo, "placa"), texto(veiculo, "UF"),
                texto(vol, "qVol"), texto(vol, "esp"), texto(vol, "marca"),
                texto(vol, "nVol"), decimal(texto(vol, "pesoB")),
                decimal(texto(vol, "pesoL")));
    }

    /**
     * Returns the first matching descendant at any depth, or null for a null parent or no match.
     */
    private static Element primeiro(Element pai, String tag) {
        if (pai == null) return null;
        NodeList lista = pai.getElementsByTagName(tag);
        return lista.getLength() == 0 ? null : (Element) lista.item(0);
    }

    /**
     * Unlike texto, only direct children are checked, so a same-named tag deeper inside a subgroup
     * is not taken.
     */
    private static String filho(Element pai, String tag) {
        if (pai == null) return "";
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && tag.equals(e.getTagName())) return e.getTextContent().trim();
        }
        return "";
    }

    /**
     * Never returns null: a missing parent or tag gives an empty string, and the content is
     * trimmed.
     */
    private static String texto(Element pai, String tag) {
        Element e = primeiro(pai, tag);
        return e == null ? "" : e.getTextContent().trim();
    }

    /**
     * Blank or unparsable text becomes zero. For example, "12.50" gives 12.50 and "abc" gives 0.
     */
    private static BigDecimal decimal(String s) {
        try {
            return (s == null || s.isBlank()) ? BigDecimal.ZERO : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Catching RuntimeException covers both a bad number and a null string, which both fall back
     * to padrao.
     */
    private static int inteiro(String s, int padrao) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return padrao; }
    }

    /**
     * An empty or invalid nNF becomes 0.
     */
    private static long longo(String s) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return 0L; }
    }
}
