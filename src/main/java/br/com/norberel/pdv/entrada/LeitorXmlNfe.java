package br.com.norberel.pdv.entrada;

import br.com.norberel.pdv.fiscal.Gtin;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lê o XML da NF-e e transforma em objetos Java tipados.
 *
 * <p>Tolera BOM UTF-8 e o namespace padrão no elemento raiz. Não valida a
 * assinatura digital nem o schema.
 *
 * <p>Entrada XML malformada vira {@link XmlInvalido}.
 */
public final class LeitorXmlNfe {

    private LeitorXmlNfe() {
    }

    /** Emitente da nota (o fornecedor). */
    public record Emitente(String cnpj, String razaoSocial, String nomeFantasia,
            String inscricaoEstadual, String uf) {
    }

    /** Um item da nota, do jeito que veio do XML — sem conversão alguma. */
    public record ItemDaNota(int sequencia, String codigoNoFornecedor, String codigoBarras,
            String descricao, String ncm, String cest, String cfop, String unidade,
            BigDecimal quantidade, BigDecimal valorUnitario, BigDecimal valorTotal,
            BigDecimal desconto, String cstOuCsosn, BigDecimal custoTotal) {

        /** GTIN/EAN de 8 a 14 dígitos — vazio ou "SEM GTIN" não conta. */
        public boolean temCodigoDeBarras() {
            return codigoBarras != null && codigoBarras.matches("\\d{8,14}");
        }
    }

    /**
     * A nota inteira. {@code chaveAcesso} são os dígitos do atributo
     * {@code Id} do bloco infNFe.
     */
    public record NotaDeEntrada(String chaveAcesso, int modelo, int serie, long numero,
            String dataEmissao, Emitente emitente, BigDecimal valorProdutos, BigDecimal valorDesconto,
            BigDecimal valorFrete, BigDecimal valorTotal, List<ItemDaNota> itens,
            /** CNPJ do destinatário (quem recebeu a mercadoria). */
            String cnpjDestinatario) {
    }

    /** XML que não é uma NF-e legível como esperamos. */
    public static class XmlInvalido extends RuntimeException {
        public XmlInvalido(String mensagem) {
            super(mensagem);
        }

        public XmlInvalido(String mensagem, Throwable causa) {
            super(mensagem, causa);
        }
    }

    /** Lote e validade de um item, lidos do bloco {@code rastro}. */
    public record Rastro(String lote, String validade) {
    }

    /**
     * Lê os rastros da nota, por número de item. Com vários rastros no mesmo
     * item, fica o de validade mais próxima. Rastro com validade ausente ou
     * ilegível é ignorado; item sem rastro válido não entra no mapa.
     */
    public static Map<Integer, Rastro> rastros(byte[] xml) {
        Element infNfe = primeiro(raizDe(xml), "infNFe");
        Map<Integer, Rastro> saida = new LinkedHashMap<>();
        if (infNfe == null) {
            return saida;
        }
        NodeList dets = infNfe.getElementsByTagName("det");
        for (int i = 0; i < dets.getLength(); i++) {
            Element det = (Element) dets.item(i);
            NodeList rastros = det.getElementsByTagName("rastro");
            Rastro escolhido = null;
            for (int r = 0; r < rastros.getLength(); r++) {
                Element rastro = (Element) rastros.item(r);
                String validade = texto(rastro, "dVal");
                try {
                    LocalDate.parse(validade);
                } catch (RuntimeException e) {
                    continue; // um rastro ruim nao mata o item: vale o proximo
                }
                if (escolhido == null || validade.compareTo(escolhido.validade()) < 0) {
                    String lote = texto(rastro, "nLote");
                    escolhido = new Rastro(lote.isBlank() ? null : lote, validade);
                }
            }
            if (escolhido != null) {
                saida.put(inteiro(det.getAttribute("nItem"), i + 1), escolhido);
            }
        }
        return saida;
    }

    /**
     * Custo total do item: {@code vProd} menos {@code vDesc}, mais frete,
     * seguro, outras despesas, IPI, ICMS-ST e FCP-ST.
     */
    private static BigDecimal custoTotal(Element det, Element prod) {
        Element imposto = primeiro(det, "imposto");
        Element ipi = primeiro(imposto, "IPITrib");
        Element icms = primeiro(imposto, "ICMS");
        return decimal(texto(prod, "vProd"))
                .subtract(decimal(texto(prod, "vDesc")))
                .add(decimal(texto(prod, "vFrete")))
                .add(decimal(texto(prod, "vSeg")))
                .add(decimal(texto(prod, "vOutro")))
                .add(decimal(texto(ipi, "vIPI")))
                .add(decimal(texto(icms, "vICMSST")))
                .add(decimal(texto(icms, "vFCPST")));
    }

    /** Ponto de entrada. Recebe os bytes crus do XML (aceita BOM UTF-8). */
    public static NotaDeEntrada ler(byte[] xml) {
        Element raiz = raizDe(xml);
        Element infNfe = primeiro(raiz, "infNFe");
        if (infNfe == null) {
            throw new XmlInvalido("Não achei o bloco infNFe — isto é um XML de NF-e?");
        }

        String chave = infNfe.getAttribute("Id").replaceAll("\\D", "");
        Element ide = primeiro(infNfe, "ide");
        Element emit = primeiro(infNfe, "emit");
        Element total = primeiro(infNfe, "ICMSTot");
        if (ide == null || emit == null) {
            throw new XmlInvalido("XML sem os blocos ide/emit — arquivo incompleto");
        }

        Emitente emitente = new Emitente(
                texto(emit, "CNPJ"), texto(emit, "xNome"), texto(emit, "xFant"),
                texto(emit, "IE"), texto(primeiro(emit, "enderEmit"), "UF"));

        List<ItemDaNota> itens = new ArrayList<>();
        NodeList dets = infNfe.getElementsByTagName("det");
        for (int i = 0; i < dets.getLength(); i++) {
            Element det = (Element) dets.item(i);
            Element prod = primeiro(det, "prod");
            if (prod == null) {
                continue;
            }
            itens.add(new ItemDaNota(
                    inteiro(det.getAttribute("nItem"), i + 1),
                    texto(prod, "cProd"),
                    normalizaGtin(texto(prod, "cEAN")),
                    texto(prod, "xProd"),
                    texto(prod, "NCM"),
                    texto(prod, "CEST"),
                    texto(prod, "CFOP"),
                    texto(prod, "uCom"),
                    decimal(texto(prod, "qCom")),
                    decimal(texto(prod, "vUnCom")),
                    decimal(texto(prod, "vProd")),
                    decimal(texto(prod, "vDesc")),
                    cstOuCsosn(det),
                    custoTotal(det, prod)));
        }
        if (itens.isEmpty()) {
            throw new XmlInvalido("A nota não tem nenhum item");
        }

        return new NotaDeEntrada(
                chave,
                inteiro(texto(ide, "mod"), 55),
                inteiro(texto(ide, "serie"), 0),
                Long.parseLong(texto(ide, "nNF").isEmpty() ? "0" : texto(ide, "nNF")),
                diaDe(texto(ide, "dhEmi").isEmpty() ? texto(ide, "dEmi") : texto(ide, "dhEmi")),
                emitente,
                decimal(texto(total, "vProd")),
                decimal(texto(total, "vDesc")),
                decimal(texto(total, "vFrete")),
                decimal(texto(total, "vNF")),
                itens,
                texto(primeiro(infNfe, "dest"), "CNPJ"));
    }

    // ---------- parsing seguro (XXE desligado, sem namespace) ----------

    private static Element raizDe(byte[] xml) {
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            // Proteções contra XXE: o XML é dado externo.
            fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            fabrica.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fabrica.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            fabrica.setXIncludeAware(false);
            fabrica.setExpandEntityReferences(false);
            // Não namespace-aware: as tags são lidas pelo nome como aparecem no XML.
            fabrica.setNamespaceAware(false);
            Document documento = fabrica.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(semBom(xml)));
            documento.getDocumentElement().normalize();
            return documento.getDocumentElement();
        } catch (Exception e) {
            throw new XmlInvalido("Não consegui ler o XML: " + e.getMessage(), e);
        }
    }

    /** Remove o BOM UTF-8 (EF BB BF) se houver. */
    private static byte[] semBom(byte[] xml) {
        if (xml.length >= 3 && (xml[0] & 0xFF) == 0xEF && (xml[1] & 0xFF) == 0xBB
                && (xml[2] & 0xFF) == 0xBF) {
            byte[] limpo = new byte[xml.length - 3];
            System.arraycopy(xml, 3, limpo, 0, limpo.length);
            return limpo;
        }
        return xml;
    }

    // ---------- utilitários de DOM ----------

    private static Element primeiro(Element pai, String tag) {
        if (pai == null) {
            return null;
        }
        NodeList lista = pai.getElementsByTagName(tag);
        return lista.getLength() == 0 ? null : (Element) lista.item(0);
    }

    /** Texto direto de um filho. Vazio se a tag não existe. */
    private static String texto(Element pai, String tag) {
        Element e = primeiro(pai, tag);
        if (e == null) {
            return "";
        }
        // Concatena só os nós de texto/CDATA filhos diretos; getTextContent()
        // juntaria também o texto dos netos.
        StringBuilder sb = new StringBuilder();
        NodeList filhos = e.getChildNodes();
        for (int i = 0; i < filhos.getLength(); i++) {
            Node n = filhos.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString().trim();
    }

    /** O ICMS aparece sob um dos vários grupos (ICMS00, ICMS60, ICMSSN102…). */
    private static String cstOuCsosn(Element det) {
        Element icms = primeiro(det, "ICMS");
        if (icms == null) {
            return "";
        }
        NodeList filhos = icms.getChildNodes();
        for (int i = 0; i < filhos.getLength(); i++) {
            Node n = filhos.item(i);
            if (n instanceof Element grupo) {
                String csosn = texto(grupo, "CSOSN");
                if (!csosn.isEmpty()) {
                    return csosn;
                }
                String cst = texto(grupo, "CST");
                if (!cst.isEmpty()) {
                    return cst;
                }
            }
        }
        return "";
    }

    /** A NF-e traz "SEM GTIN" quando o produto não tem código de barras. */
    private static String normalizaGtin(String gtin) {
        if (gtin == null) {
            return "";
        }
        String limpo = gtin.trim();
        return limpo.equalsIgnoreCase(Gtin.SEM_GTIN) ? "" : limpo;
    }

    private static BigDecimal decimal(String s) {
        if (s == null || s.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static int inteiro(String s, int padrao) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    /** "2026-07-15T10:30:00-03:00" → "2026-07-15". */
    private static String diaDe(String dhEmi) {
        if (dhEmi != null && dhEmi.length() >= 10) {
            return dhEmi.substring(0, 10);
        }
        return "";
    }
}
