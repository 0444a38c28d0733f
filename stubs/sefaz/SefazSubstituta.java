/*
 * SefazSubstituta — a SEFAZ STAND-IN for tests and tries. It is NOT the real service.
 *
 * Nothing it authorizes has fiscal value. It exists so the PDV (through java-nfe 4.00.51) can
 * be exercised end to end on one machine, where the government web services can't be reached.
 *
 * Run (JDK 21+, JDK classes only):
 *
 *   java stubs/sefaz/SefazSubstituta.java <porta> <pasta-de-dados>
 *   e.g. java stubs/sefaz/SefazSubstituta.java 8099 /tmp/sefaz-dados
 *
 * and point java-nfe at stubs/sefaz/WebServicesNfe.ini (ConfiguracoesNfe.setArquivoWebService),
 * whose addresses are all http://127.0.0.1:8099/ws/<nfe|nfce>/<h|p>/<UF>/<Servico>. Plain HTTP,
 * loopback only. Port 8099 is fixed in the ini: another port needs an edited copy of the ini.
 *
 * It answers java-nfe's SOAP 1.2 requests (body <nfeDadosMsg xmlns=".../wsdl/<Servico>">,
 * answer <nfeResultMsg>; DF-e: <nfeDistDFeInteresse>/<nfeDadosMsg> -> <nfeDistDFeInteresseResponse>
 * /<nfeDistDFeInteresseResult>) for:
 *   consStatServ  NfeStatusServico4     107 Servico em Operacao (108 while the file <pasta>/paralisada exists)
 *   enviNFe       NFeAutorizacao4       indSinc=1: 104 + protNFe (100 or the rejection); indSinc=0: 103 + nRec
 *   consReciNFe   NFeRetAutorizacao4    104 + the lot's protNFe, 106 unknown receipt
 *   consSitNFe    NfeConsultaProtocolo4 100 (+protNFe, events), 101 cancelled (+protNFe, procEventoNFe), 217 unknown
 *   envEvento     RecepcaoEvento4       lot 128; event 135 for 110111 cancel, 110112 cancel by substitution,
 *                                       210200/210210/210220/210240 recipient manifestation (AN, cOrgao 91)
 *   inutNFe       NfeInutilizacao4      102; 241 number used; 256 overlaps a voided range; 563 same range again
 *   distDFeInt    NFeDistribuicaoDFe    distNSU/consNSU/consChNFe -> 138 + docZip (gzip+base64) or 137 none
 *
 * What it checks (as a SEFAZ would, where it can): the key's mod-11 digit (236) and that the key is
 * the concatenation of cUF, AAMM of dhEmi, emitter CNPJ/CPF, mod, serie, nNF, tpEmis, cNF, cDV (502);
 * XML signature present (225) and valid (297), with the signer certificate's ICP-Brasil CNPJ
 * (otherName 2.16.76.1.3.3, when the certificate carries one) having the emitter's CNPJ root (213);
 * tpAmb against the address called (252); cUF against the UF of the address (226); emitter and
 * recipient CNPJ/CPF check digits (207/208/237); dhEmi in the future (703), NFC-e tpEmis=1 sent more
 * than 5 min after dhEmi (704), NF-e older than 30 days (228); homologação texts (373 NFC-e first
 * item, 598 recipient name); item total vs vProd (564) and vNF formula (610); NFC-e payments below
 * vNF (865) and wrong change (869); duplicates: same key 204, same number other key 539 (motivo cites
 * [chNFe:...]), voided number 206; events: Id (572), author = emitter (574) / recipient (575), unknown
 * key 217, same event again 573, already cancelled 218, protocol differs 222, dhEvento before dhEmi
 * (577) or in the future (578), cancel deadline exceeded 501; voiding: range against used numbers
 * (241) and voided ranges (256/563), year ahead (453).
 * Codes marked "(aprox.)" in the code are the stand-in's choice where the true code was not at hand.
 *
 * Deadlines (chosen here, overridable with -D before the file name):
 *   -Dsefaz.prazoCancelamentoNfceMin=30    NFC-e cancel (110111): 30 min, the common SEFAZ rule and
 *                                          the PDV's own default (fiscal.prazo_cancelamento_min)
 *   -Dsefaz.prazoCancelamentoNfeHoras=24   NF-e (mod 55) cancel
 *   -Dsefaz.prazoSubstituicaoHoras=168     NFC-e cancel by substitution (110112), NT 2018.004
 *   -Dsefaz.atrasoNfceMin=5                NFC-e tpEmis=1 older than this is rejected 704
 *   -Dsefaz.dfe.xmlCompletoDireto=true     DF-e gives procNFe at once instead of resNFe first
 *
 * DF-e: like the national environment, the recipient (dest/CNPJ or CPF) first gets resNFe; after it
 * registers 210210 (ciencia) or 210200 (confirmacao) it gets procNFe (new NSU, and consChNFe
 * answers procNFe). Served: notes this stand-in authorized with that recipient, their cancel events
 * (resEvento / procEventoNFe), and supplier notes: procNFe files (<nfeProc>) dropped into
 * <pasta>/fornecedores/, indexed with NSUs on the next DF-e request.
 *
 * State is plain files in <pasta>:
 *   notas/<chave>.xml                      nfeProc of every authorized note
 *   eventos/<chave>_<tpEvento>_<nSeq>.xml  procEventoNFe of every registered event
 *   inutilizacoes/<CNPJ>_<mod>_<serie>_<ini>_<fim>.xml  procInutNFe
 *   recibos/<nRec>.xml                     asynchronous lots (indSinc=0)
 *   dfe/indice.txt                         NSU;CNPJ/CPF;tipo;chave;arquivo
 *   fornecedores/*.xml                     supplier notes to distribute (put there by hand)
 *   contadores.properties                  protocol, receipt and NSU counters
 * Knobs read on every request: file "paralisada" (status and authorization answer 108); file
 * "sem-resposta" (an authorization is processed and stored, then the connection is dropped without
 * an answer, as when the link falls after SEFAZ got the lot); file "relogio-minutos" holding an
 * integer (the stand-in's clock runs that many minutes ahead, e.g. to pass a cancel deadline).
 * Production addresses (/p/) are answered the same way as homologação; one base serves both.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.XMLConstants;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SefazSubstituta {

    static final String NS = "http://www.portalfiscal.inf.br/nfe";
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
    static final String VER_APLIC = "SUBSTITUTA-1.0";
    static final ZoneId FUSO = ZoneId.of("America/Sao_Paulo");
    static final DateTimeFormatter DH = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    static final String HOMOLOG_ITEM = "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
    static final String HOMOLOG_DEST = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
    static final String SEM_RESPOSTA = "\u0000sem-resposta";

    static final Map<String, String> UF = new LinkedHashMap<>();
    static {
        String[] p = {"RO", "11", "AC", "12", "AM", "13", "RR", "14", "PA", "15", "AP", "16", "TO", "17",
            "MA", "21", "PI", "22", "CE", "23", "RN", "24", "PB", "25", "PE", "26", "AL", "27", "SE", "28",
            "BA", "29", "MG", "31", "ES", "32", "RJ", "33", "SP", "35", "PR", "41", "SC", "42", "RS", "43",
            "MS", "50", "MT", "51", "GO", "52", "DF", "53", "AN", "91"};
        for (int i = 0; i < p.length; i += 2) UF.put(p[i], p[i + 1]);
    }

    static Path pasta;
    /** One request at a time: the files are the database, and this keeps them consistent. */
    static final Object TRAVA = new Object();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("uso: java SefazSubstituta.java <porta> <pasta-de-dados>");
            System.exit(2);
        }
        int porta = Integer.parseInt(args[0]);
        pasta = Path.of(args[1]).toAbsolutePath();
        for (String d : List.of("notas", "eventos", "inutilizacoes", "recibos", "dfe", "fornecedores")) {
            Files.createDirectories(pasta.resolve(d));
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 50);
        servidor.createContext("/", SefazSubstituta::atende);
        servidor.setExecutor(Executors.newFixedThreadPool(4));
        servidor.start();
        System.out.println("SefazSubstituta (substituta de testes, NAO e a SEFAZ) ouvindo em http://127.0.0.1:"
            + porta + "/ws/  dados em " + pasta);
    }

    // ------------------------------------------------------------------------------------------
    // HTTP / SOAP
    // ------------------------------------------------------------------------------------------

    /** Where the call came in: /ws/{nfe|nfce}/{h|p}/{UF|SVRS|AN|...}/{Servico}. */
    record Rota(String modelo, String tpAmb, String uf, String servico) {
        static Rota de(String caminho) {
            String[] p = caminho.replaceAll("^/+", "").split("/");
            if (p.length >= 5 && p[0].equals("ws")) {
                String amb = p[2].equalsIgnoreCase("h") ? "2" : p[2].equalsIgnoreCase("p") ? "1" : null;
                return new Rota(p[1].toLowerCase(), amb, p[3].toUpperCase(), p[4]);
            }
            return new Rota(null, null, null, caminho);
        }

        /** IBGE code of the UF in the address; null for virtual authorizers (SVRS, SVAN, SVC-*). */
        String cUF() {
            return uf == null ? null : UF.get(uf);
        }
    }

    static void atende(HttpExchange ex) {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                envia(ex, 200, "text/plain; charset=utf-8",
                    "SefazSubstituta: substituta de testes da SEFAZ (sem valor fiscal). Use SOAP 1.2 por POST.\n");
                return;
            }
            byte[] corpo = ex.getRequestBody().readAllBytes();
            Document soap = le(corpo);
            String nsEnvelope = soap.getDocumentElement().getNamespaceURI();
            Element body = filho(soap.getDocumentElement(), "Body");
            Element invol = body == null ? null : primeiro(body);
            if (invol == null) {
                falha(ex, nsEnvelope, "Envelope SOAP sem Body");
                return;
            }
            String nsWsdl = invol.getNamespaceURI();
            boolean dfe = false;
            Element conteudo;
            switch (invol.getLocalName()) {
                case "nfeDadosMsg" -> conteudo = primeiro(invol);
                case "nfeDadosMsgZip" -> conteudo = le(gunzip(Base64.getMimeDecoder().decode(
                    invol.getTextContent().trim()))).getDocumentElement();
                case "nfeDistDFeInteresse" -> {
                    dfe = true;
                    Element dados = filho(invol, "nfeDadosMsg");
                    conteudo = dados == null ? null : primeiro(dados);
                }
                default -> conteudo = null;
            }
            if (conteudo == null) {
                falha(ex, nsEnvelope, "Mensagem sem conteudo: " + invol.getLocalName());
                return;
            }
            Element pedido = isola(conteudo);
            Rota rota = Rota.de(ex.getRequestURI().getPath());
            String retorno;
            synchronized (TRAVA) {
                retorno = switch (pedido.getLocalName()) {
                    case "consStatServ" -> status(pedido, rota);
                    case "enviNFe" -> autorizacao(pedido, rota);
                    case "consReciNFe" -> retAutorizacao(pedido, rota);
                    case "consSitNFe" -> consulta(pedido, rota);
                    case "envEvento" -> eventos(pedido, rota);
                    case "inutNFe" -> inutilizacao(pedido, rota);
                    case "distDFeInt" -> distribuicao(pedido, rota);
                    default -> null;
                };
            }
            if (retorno == null) {
                falha(ex, nsEnvelope, "Servico nao implementado na substituta: " + pedido.getLocalName());
                return;
            }
            if (retorno == SEM_RESPOSTA) {
                log("sem-resposta", "conexao fechada sem resposta (arquivo sem-resposta presente)");
                ex.close(); // no headers sent: the server drops the connection
                return;
            }
            String resposta = dfe
                ? "<nfeDistDFeInteresseResponse xmlns=\"" + nsWsdl + "\"><nfeDistDFeInteresseResult>"
                    + retorno + "</nfeDistDFeInteresseResult></nfeDistDFeInteresseResponse>"
                : "<nfeResultMsg xmlns=\"" + nsWsdl + "\">" + retorno + "</nfeResultMsg>";
            envia(ex, 200, tipoSoap(nsEnvelope), envelope(nsEnvelope, resposta));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                falha(ex, "http://www.w3.org/2003/05/soap-envelope", "Erro na substituta: " + t);
            } catch (IOException ignorada) {
                ex.close();
            }
        }
    }

    static String tipoSoap(String nsEnvelope) {
        return nsEnvelope != null && nsEnvelope.contains("2003/05")
            ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
    }

    static String envelope(String nsEnvelope, String corpo) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + nsEnvelope
            + "\"><soap:Body>" + corpo + "</soap:Body></soap:Envelope>";
    }

    static void falha(HttpExchange ex, String nsEnvelope, String motivo) throws IOException {
        log("fault", motivo);
        String corpo = nsEnvelope != null && nsEnvelope.contains("2003/05")
            ? "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason>"
                + "<soap:Text xml:lang=\"pt-BR\">" + esc(motivo) + "</soap:Text></soap:Reason></soap:Fault>"
            : "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + esc(motivo)
                + "</faultstring></soap:Fault>";
        envia(ex, 500, tipoSoap(nsEnvelope), envelope(nsEnvelope, corpo));
    }

    static void envia(HttpExchange ex, int codigo, String tipo, String texto) throws IOException {
        byte[] b = texto.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Status
    // ------------------------------------------------------------------------------------------

    static String status(Element p, Rota rota) {
        String tpAmb = txt(p, "tpAmb");
        String cUF = txt(p, "cUF");
        String[] r = {"107", "Servico em Operacao"};
        if (rota.tpAmb() != null && !rota.tpAmb().equals(tpAmb)) {
            r = new String[] {"252", "Rejeição: Ambiente informado diverge do Ambiente de recebimento"};
        } else if (rota.cUF() != null && !rota.cUF().equals(cUF)) {
            r = new String[] {"226", "Rejeição: Código da UF do Emitente diverge da UF autorizadora"};
        } else if (Files.exists(pasta.resolve("paralisada"))) {
            r = new String[] {"108", "Servico Paralisado Momentaneamente (curto prazo)"};
        }
        log("status", rota.uf() + " " + r[0]);
        return "<retConsStatServ xmlns=\"" + NS + "\" versao=\"4.00\">" + tag("tpAmb", tpAmb)
            + tag("verAplic", VER_APLIC) + tag("cStat", r[0]) + tag("xMotivo", r[1])
            + tag("cUF", cUF) + tag("dhRecbto", dh(agora())) + tag("tMed", "1") + "</retConsStatServ>";
    }

    // ------------------------------------------------------------------------------------------
    // Authorization
    // ------------------------------------------------------------------------------------------

    /** Outcome for one note: the protNFe as XML, plus what the log wants. */
    record Prot(String chave, String cStat, String xMotivo, String xml) {}

    static String autorizacao(Element p, Rota rota) throws Exception {
        ZonedDateTime agora = agora();
        String tpAmb = rota.tpAmb() != null ? rota.tpAmb() : "2";
        String cUF = rota.cUF() != null ? rota.cUF() : "91";
        List<Element> notas = filhos(p, "NFe");
        String indSinc = txt(p, "indSinc");
        String lote = null;
        if (Files.exists(pasta.resolve("paralisada"))) {
            lote = "108|Servico Paralisado Momentaneamente (curto prazo)";
        } else if (notas.isEmpty()) {
            lote = "225|Rejeição: Falha no Schema XML do lote de NFe";
        } else if (notas.size() > 50) {
            lote = "225|Rejeição: Falha no Schema XML do lote de NFe [mais de 50 NFe]";
        } else if ("1".equals(indSinc) && notas.size() > 1) {
            lote = "452|Rejeição: Solicitada resposta síncrona para Lote com mais de uma NF-e (indSinc=1)";
        } else if (!"0".equals(indSinc) && !"1".equals(indSinc)) {
            lote = "225|Rejeição: Falha no Schema XML do lote de NFe [indSinc]";
        }
        String cabeca = "<retEnviNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + tag("tpAmb", tpAmb)
            + tag("verAplic", VER_APLIC);
        if (lote != null) {
            String[] r = lote.split("\\|", 2);
            log("autorizacao", "lote " + r[0]);
            return cabeca + tag("cStat", r[0]) + tag("xMotivo", r[1]) + tag("cUF", cUF)
                + tag("dhRecbto", dh(agora)) + "</retEnviNFe>";
        }
        List<Prot> prots = new ArrayList<>();
        for (Element nfe : notas) {
            Prot pr = autoriza(isola(nfe), rota, agora, tpAmb);
            log("autorizacao", pr.chave() + " " + pr.cStat() + " " + pr.xMotivo());
            prots.add(pr);
        }
        if ("1".equals(indSinc)) {
            if (Files.exists(pasta.resolve("sem-resposta"))) return SEM_RESPOSTA;
            StringBuilder sb = new StringBuilder(cabeca).append(tag("cStat", "104"))
                .append(tag("xMotivo", "Lote processado")).append(tag("cUF", cUF))
                .append(tag("dhRecbto", dh(agora)));
            for (Prot pr : prots) sb.append(pr.xml());
            return sb.append("</retEnviNFe>").toString();
        }
        String nRec = cUF + String.format("%013d", proximo("recibo"));
        StringBuilder guardado = new StringBuilder("<recibo xmlns=\"" + NS + "\" tpAmb=\"" + tpAmb
            + "\" cUF=\"" + cUF + "\" dhRecbto=\"" + dh(agora) + "\">");
        for (Prot pr : prots) guardado.append(pr.xml());
        Files.writeString(pasta.resolve("recibos").resolve(nRec + ".xml"), guardado.append("</recibo>"));
        if (Files.exists(pasta.resolve("sem-resposta"))) return SEM_RESPOSTA;
        return cabeca + tag("cStat", "103") + tag("xMotivo", "Lote recebido com sucesso") + tag("cUF", cUF)
            + tag("dhRecbto", dh(agora)) + "<infRec>" + tag("nRec", nRec) + tag("tMed", "1") + "</infRec>"
            + "</retEnviNFe>";
    }

    static Prot autoriza(Element nfe, Rota rota, ZonedDateTime agora, String tpAmbRota) throws Exception {
        Element inf = filho(nfe, "infNFe");
        String id = inf == null ? "" : inf.getAttribute("Id");
        String chave = id.matches("NFe\\d{44}") ? id.substring(3) : "0".repeat(44);
        String tpAmb = inf == null ? tpAmbRota : nvl(txt(inf, "ide", "tpAmb"), tpAmbRota);
        String erro = confereNota(nfe, inf, id, chave, rota, agora);
        if (erro != null) {
            String[] r = erro.split("\\|", 2);
            return new Prot(chave, r[0], r[1], protNFe(null, tpAmb, chave, agora, null, null, r[0], r[1]));
        }
        String nProt = protocolo(chave.substring(0, 2), agora);
        String digVal = txt(filho(nfe, "Signature"), "SignedInfo", "Reference", "DigestValue");
        String prot = protNFe("ID" + nProt, tpAmb, chave, agora, nProt, digVal, "100", "Autorizado o uso da NF-e");
        String proc = "<nfeProc xmlns=\"" + NS + "\" versao=\"4.00\">" + serializa(nfe) + prot + "</nfeProc>";
        Files.writeString(arquivoNota(chave), proc);
        String dest = destinatario(inf);
        if (dest != null) {
            indexaDfe(dest, xmlCompletoDireto() ? "PROCNFE" : "RESNFE", chave, "notas/" + chave + ".xml");
        }
        return new Prot(chave, "100", "Autorizado o uso da NF-e", prot);
    }

    static String protNFe(String idProt, String tpAmb, String chave, ZonedDateTime quando, String nProt,
                          String digVal, String cStat, String xMotivo) {
        return "<protNFe versao=\"4.00\"><infProt" + (idProt == null ? "" : " Id=\"" + idProt + "\"") + ">"
            + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC) + tag("chNFe", chave)
            + tag("dhRecbto", dh(quando)) + tag("nProt", nProt) + tag("digVal", digVal)
            + tag("cStat", cStat) + tag("xMotivo", xMotivo) + "</infProt></protNFe>";
    }

    /** Every check on one note; null when it can be authorized, else "cStat|xMotivo". */
    static String confereNota(Element nfe, Element inf, String id, String chave, Rota rota,
                              ZonedDateTime agora) throws Exception {
        if (inf == null || !id.matches("NFe\\d{44}")) {
            return "225|Rejeição: Falha no Schema XML da NFe [infNFe/@Id]";
        }
        if (!"4.00".equals(inf.getAttribute("versao"))) {
            return "239|Rejeição: Cabeçalho - Versão do arquivo XML não suportada";
        }
        Element ide = filho(inf, "ide");
        Element emit = filho(inf, "emit");
        Element total = filho(filho(inf, "total"), "ICMSTot");
        if (ide == null || emit == null || total == null || filhos(inf, "det").isEmpty()) {
            return "225|Rejeição: Falha no Schema XML da NFe [ide/emit/det/total]";
        }
        if (filho(nfe, "Signature") == null) {
            return "225|Rejeição: Falha no Schema XML da NFe [Signature ausente]";
        }
        String tpAmb = txt(ide, "tpAmb");
        String cUF = txt(ide, "cUF");
        String mod = txt(ide, "mod");
        if (rota.tpAmb() != null && !rota.tpAmb().equals(tpAmb)) {
            return "252|Rejeição: Ambiente informado diverge do Ambiente de recebimento";
        }
        if (rota.cUF() != null && !rota.cUF().equals(cUF)) {
            return "226|Rejeição: Código da UF do Emitente diverge da UF autorizadora";
        }
        if (dvChave(chave.substring(0, 43)) != chave.charAt(43) - '0') {
            return "236|Rejeição: Chave de Acesso com dígito verificador inválido";
        }
        OffsetDateTime dhEmi;
        try {
            dhEmi = OffsetDateTime.parse(txt(ide, "dhEmi"));
        } catch (Exception e) {
            return "225|Rejeição: Falha no Schema XML da NFe [dhEmi]";
        }
        String doc = nvl(txt(emit, "CNPJ"), txt(emit, "CPF"));
        String montada = nvl(cUF, "") + dhEmi.format(DateTimeFormatter.ofPattern("yyMM"))
            + esquerda(nvl(doc, ""), 14) + nvl(mod, "") + esquerda(nvl(txt(ide, "serie"), ""), 3)
            + esquerda(nvl(txt(ide, "nNF"), ""), 9) + nvl(txt(ide, "tpEmis"), "") + esquerda(nvl(txt(ide, "cNF"), ""), 8)
            + nvl(txt(ide, "cDV"), "");
        if (!montada.equals(chave)) {
            return "502|Rejeição: Erro na Chave de Acesso - Campo Id não corresponde à concatenação dos campos correspondentes"
                + " [esperado " + montada + "]";
        }
        if (txt(emit, "CNPJ") != null ? !cnpjValido(txt(emit, "CNPJ")) : !cpfValido(nvl(txt(emit, "CPF"), ""))) {
            return "207|Rejeição: CNPJ do emitente inválido";
        }
        Assinatura a = confereAssinatura(nfe, inf);
        if (a.erro() != null) return a.erro();
        if (a.cnpj() != null && txt(emit, "CNPJ") != null
            && !a.cnpj().substring(0, 8).equals(txt(emit, "CNPJ").substring(0, 8))) {
            return "213|Rejeição: CNPJ-Base do Emitente difere do CNPJ-Base do Certificado Digital";
        }
        Element dest = filho(inf, "dest");
        if (dest != null) {
            if (txt(dest, "CNPJ") != null && !cnpjValido(txt(dest, "CNPJ"))) {
                return "208|Rejeição: CNPJ do destinatário inválido";
            }
            if (txt(dest, "CPF") != null && !cpfValido(txt(dest, "CPF"))) {
                return "237|Rejeição: CPF do destinatário inválido";
            }
        }
        Duration adiantada = Duration.between(agora.toOffsetDateTime(), dhEmi);
        if (adiantada.toMinutes() > 5) {
            return "703|Rejeição: Data-Hora de Emissão posterior ao horário de recebimento";
        }
        long atraso = Duration.between(dhEmi, agora.toOffsetDateTime()).toMinutes();
        if ("65".equals(mod) && "1".equals(txt(ide, "tpEmis")) && atraso > Long.getLong("sefaz.atrasoNfceMin", 5)) {
            return "704|Rejeição: NFC-e com Data-Hora de emissão atrasada";
        }
        if ("55".equals(mod) && atraso > 30L * 24 * 60) {
            return "228|Rejeição: Data de Emissão muito atrasada";
        }
        if ("2".equals(tpAmb)) {
            Element prod1 = filho(filhos(inf, "det").get(0), "prod");
            if ("65".equals(mod) && !HOMOLOG_ITEM.equals(txt(prod1, "xProd"))) {
                return "373|Rejeição: Descrição do primeiro item diferente de " + HOMOLOG_ITEM;
            }
            if (dest != null && txt(dest, "xNome") != null && !HOMOLOG_DEST.equals(txt(dest, "xNome"))) {
                return "598|Rejeição: NF-e emitida em ambiente de homologação com Razão Social do destinatário diferente de "
                    + HOMOLOG_DEST;
            }
        }
        String totais = confereTotais(inf, total, mod);
        if (totais != null) return totais;
        // Duplicates and voided numbers, against what is stored.
        Path ja = arquivoNota(chave);
        if (Files.exists(ja)) {
            Element prot = filho(filho(le(Files.readAllBytes(ja)).getDocumentElement(), "protNFe"), "infProt");
            return "204|Rejeição: Duplicidade de NF-e [chNFe:" + chave + "][nProt:" + txt(prot, "nProt")
                + "][dhAut:" + txt(prot, "dhRecbto") + "]";
        }
        String mesmoNumero = notaDoNumero(chave.substring(6, 20), mod, chave.substring(22, 25), chave.substring(25, 34));
        if (mesmoNumero != null) {
            Element prot = filho(filho(le(Files.readAllBytes(arquivoNota(mesmoNumero))).getDocumentElement(),
                "protNFe"), "infProt");
            return "539|Rejeição: Duplicidade de NF-e com diferença na Chave de Acesso [chNFe:" + mesmoNumero
                + "][nProt:" + txt(prot, "nProt") + "][dhAut:" + txt(prot, "dhRecbto") + "]";
        }
        if (faixaInutilizada(chave.substring(6, 20), mod, chave.substring(22, 25),
            Long.parseLong(chave.substring(25, 34)), Long.parseLong(chave.substring(25, 34))) != null) {
            return "206|Rejeição: NF-e já está inutilizada na Base de dados da SEFAZ";
        }
        return null;
    }

    static String confereTotais(Element inf, Element tot, String mod) {
        BigDecimal soma = BigDecimal.ZERO;
        for (Element det : filhos(inf, "det")) {
            Element prod = filho(det, "prod");
            if (!"0".equals(txt(prod, "indTot"))) soma = soma.add(num(txt(prod, "vProd")));
        }
        BigDecimal vProd = num(txt(tot, "vProd"));
        if (soma.compareTo(vProd) != 0) {
            return "564|Rejeição: Total do Produto / Serviço difere do somatório dos itens [itens " + soma.toPlainString()
                + " total " + vProd.toPlainString() + "]";
        }
        BigDecimal semDeson = vProd.subtract(num(txt(tot, "vDesc"))).add(num(txt(tot, "vST")))
            .add(num(txt(tot, "vFCPST"))).add(num(txt(tot, "vFrete"))).add(num(txt(tot, "vSeg")))
            .add(num(txt(tot, "vOutro"))).add(num(txt(tot, "vII"))).add(num(txt(tot, "vIPI")))
            .add(num(txt(tot, "vIPIDevol"))).add(num(txt(filho(filho(inf, "total"), "ISSQNtot"), "vServ")));
        BigDecimal comDeson = semDeson.subtract(num(txt(tot, "vICMSDeson")));
        BigDecimal vNF = num(txt(tot, "vNF"));
        // vICMSDeson only reduces vNF when indDeduzDeson=1 (NT 2023.004); either reading is accepted.
        if (vNF.compareTo(semDeson) != 0 && vNF.compareTo(comDeson) != 0) {
            return "610|Rejeição: Total da NF difere do somatório dos Valores compõe o valor Total da NF. [calculado "
                + comDeson.toPlainString() + "]";
        }
        Element pag = filho(inf, "pag");
        if ("65".equals(mod) && pag != null) {
            BigDecimal pago = BigDecimal.ZERO;
            boolean semPagamento = false;
            for (Element det : filhos(pag, "detPag")) {
                pago = pago.add(num(txt(det, "vPag")));
                if ("90".equals(txt(det, "tPag"))) semPagamento = true;
            }
            if (!semPagamento) {
                if (pago.compareTo(vNF) < 0) {
                    return "865|Rejeição: Total dos pagamentos menor que o total da nota";
                }
                String troco = txt(pag, "vTroco");
                if (troco != null && num(troco).compareTo(pago.subtract(vNF)) != 0) {
                    return "869|Rejeição: Valor do troco incorreto";
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Receipt query (asynchronous lots) and protocol query
    // ------------------------------------------------------------------------------------------

    static String retAutorizacao(Element p, Rota rota) throws Exception {
        String nRec = nvl(txt(p, "nRec"), "");
        String tpAmb = txt(p, "tpAmb");
        Path arq = nRec.matches("\\d{15}") ? pasta.resolve("recibos").resolve(nRec + ".xml") : null;
        String cab = "<retConsReciNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + tag("tpAmb", tpAmb)
            + tag("verAplic", VER_APLIC) + tag("nRec", nRec);
        String cUF = nvl(rota.cUF(), "91");
        if (rota.tpAmb() != null && !rota.tpAmb().equals(tpAmb)) {
            return cab + tag("cStat", "252") + tag("xMotivo", "Rejeição: Ambiente informado diverge do Ambiente de recebimento")
                + tag("cUF", cUF) + tag("dhRecbto", dh(agora())) + "</retConsReciNFe>";
        }
        if (arq == null || !Files.exists(arq)) {
            log("recibo", nRec + " 106");
            return cab + tag("cStat", "106") + tag("xMotivo", "Lote não localizado") + tag("cUF", cUF)
                + tag("dhRecbto", dh(agora())) + "</retConsReciNFe>";
        }
        Element rec = le(Files.readAllBytes(arq)).getDocumentElement();
        StringBuilder sb = new StringBuilder(cab).append(tag("cStat", "104")).append(tag("xMotivo", "Lote processado"))
            .append(tag("cUF", rec.getAttribute("cUF"))).append(tag("dhRecbto", rec.getAttribute("dhRecbto")));
        for (Element prot : filhos(rec, "protNFe")) sb.append(serializaSemNs(prot));
        log("recibo", nRec + " 104");
        return sb.append("</retConsReciNFe>").toString();
    }

    static String consulta(Element p, Rota rota) throws Exception {
        String chave = nvl(txt(p, "chNFe"), "");
        String tpAmb = txt(p, "tpAmb");
        String cUF = nvl(rota.cUF(), chave.length() >= 2 ? chave.substring(0, 2) : "91");
        String[] r = null;
        if (rota.tpAmb() != null && !rota.tpAmb().equals(tpAmb)) {
            r = new String[] {"252", "Rejeição: Ambiente informado diverge do Ambiente de recebimento"};
        } else if (!chave.matches("\\d{44}") || dvChave(chave.substring(0, 43)) != chave.charAt(43) - '0') {
            r = new String[] {"236", "Rejeição: Chave de Acesso com dígito verificador inválido"};
        } else if (rota.cUF() != null && !rota.cUF().equals(chave.substring(0, 2))) {
            r = new String[] {"226", "Rejeição: Código da UF do Emitente diverge da UF autorizadora"};
        } else if (!Files.exists(arquivoNota(chave))) {
            r = new String[] {"217", "Rejeição: NF-e não consta na base de dados da SEFAZ"};
        }
        String cab = "<retConsSitNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + tag("tpAmb", tpAmb)
            + tag("verAplic", VER_APLIC);
        if (r != null) {
            log("consulta", chave + " " + r[0]);
            return cab + tag("cStat", r[0]) + tag("xMotivo", r[1]) + tag("cUF", cUF) + tag("dhRecbto", dh(agora()))
                + tag("chNFe", chave) + "</retConsSitNFe>";
        }
        Element proc = le(Files.readAllBytes(arquivoNota(chave))).getDocumentElement();
        boolean cancelada = cancelamento(chave) != null;
        String cStat = cancelada ? "101" : "100";
        String xMotivo = cancelada ? "Cancelamento de NF-e homologado" : "Autorizado o uso da NF-e";
        StringBuilder sb = new StringBuilder(cab).append(tag("cStat", cStat)).append(tag("xMotivo", xMotivo))
            .append(tag("cUF", cUF)).append(tag("dhRecbto", dh(agora()))).append(tag("chNFe", chave))
            .append(serializaSemNs(filho(proc, "protNFe")));
        for (Path ev : eventosDa(chave)) {
            sb.append(serializaSemNs(le(Files.readAllBytes(ev)).getDocumentElement()));
        }
        log("consulta", chave + " " + cStat);
        return sb.append("</retConsSitNFe>").toString();
    }

    // ------------------------------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------------------------------

    static String eventos(Element p, Rota rota) throws Exception {
        ZonedDateTime agora = agora();
        String idLote = txt(p, "idLote");
        String cOrgaoLote = nvl(rota.cUF(), "91");
        List<Element> lista = filhos(p, "evento");
        String tpAmbLote = lista.isEmpty() ? rota.tpAmb() : nvl(txt(filho(lista.get(0), "infEvento"), "tpAmb"), rota.tpAmb());
        StringBuilder sb = new StringBuilder("<retEnvEvento xmlns=\"" + NS + "\" versao=\"1.00\">")
            .append(tag("idLote", idLote)).append(tag("tpAmb", tpAmbLote)).append(tag("verAplic", VER_APLIC))
            .append(tag("cOrgao", cOrgaoLote));
        if (lista.isEmpty() || lista.size() > 20) {
            return sb.append(tag("cStat", "215")).append(tag("xMotivo", "Rejeição: Falha no schema XML"))
                .append("</retEnvEvento>").toString();
        }
        sb.append(tag("cStat", "128")).append(tag("xMotivo", "Lote de Evento Processado"));
        for (Element ev : lista) sb.append(evento(isola(ev), rota, agora));
        return sb.append("</retEnvEvento>").toString();
    }

    static String evento(Element ev, Rota rota, ZonedDateTime agora) throws Exception {
        Element inf = filho(ev, "infEvento");
        String tpAmb = txt(inf, "tpAmb");
        String cOrgao = txt(inf, "cOrgao");
        String chave = nvl(txt(inf, "chNFe"), "");
        String tpEvento = nvl(txt(inf, "tpEvento"), "");
        String nSeq = nvl(txt(inf, "nSeqEvento"), "1");
        Element det = filho(inf, "detEvento");
        String desc = txt(det, "descEvento");
        String erro = confereEvento(ev, inf, rota, agora, chave, tpEvento, nSeq, cOrgao, tpAmb, det);
        String cStat;
        String xMotivo;
        String nProt = null;
        String orgaoResposta = "91".equals(cOrgao) ? "91" : nvl(rota.cUF(), nvl(cOrgao, "91"));
        if (erro != null) {
            String[] r = erro.split("\\|", 2);
            cStat = r[0];
            xMotivo = r[1];
        } else {
            cStat = "135";
            xMotivo = "Evento registrado e vinculado a NF-e";
            nProt = protocolo(orgaoResposta, agora);
        }
        String ret = "<retEvento versao=\"1.00\"><infEvento" + (nProt == null ? "" : " Id=\"ID" + nProt + "\"") + ">"
            + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC) + tag("cOrgao", orgaoResposta) + tag("cStat", cStat)
            + tag("xMotivo", xMotivo) + tag("chNFe", chave) + tag("tpEvento", tpEvento)
            + tag("xEvento", desc) + tag("nSeqEvento", nSeq) + tag("dhRegEvento", dh(agora)) + tag("nProt", nProt)
            + "</infEvento></retEvento>";
        log("evento", tpEvento + " " + chave + " " + cStat + " " + xMotivo);
        if (nProt != null) {
            String proc = "<procEventoNFe xmlns=\"" + NS + "\" versao=\"1.00\">" + serializa(ev) + ret + "</procEventoNFe>";
            String nome = chave + "_" + tpEvento + "_" + nSeq + ".xml";
            Files.writeString(pasta.resolve("eventos").resolve(nome), proc);
            depoisDoEvento(chave, tpEvento, txt(inf, "CNPJ") != null ? txt(inf, "CNPJ") : txt(inf, "CPF"), nome);
        }
        return ret;
    }

    static String confereEvento(Element ev, Element inf, Rota rota, ZonedDateTime agora, String chave,
                                String tpEvento, String nSeq, String cOrgao, String tpAmb, Element det) throws Exception {
        if (inf == null || det == null) return "215|Rejeição: Falha no schema XML";
        String idEsperado = "ID" + tpEvento + chave + esquerda(nSeq, 2);
        if (!idEsperado.equals(inf.getAttribute("Id"))) {
            return "572|Rejeição: Erro Atributo ID do evento não corresponde a concatenação dos campos (\"ID\" + tpEvento + chNFe + nSeqEvento)";
        }
        Assinatura a = confereAssinatura(ev, inf);
        if (a.erro() != null) return a.erro();
        if (rota.tpAmb() != null && !rota.tpAmb().equals(tpAmb)) {
            return "252|Rejeição: Ambiente informado diverge do Ambiente de recebimento";
        }
        if (!chave.matches("\\d{44}") || dvChave(chave.substring(0, 43)) != chave.charAt(43) - '0') {
            return "236|Rejeição: Chave de Acesso com dígito verificador inválido";
        }
        String autor = txt(inf, "CNPJ") != null ? txt(inf, "CNPJ") : txt(inf, "CPF");
        if (autor == null || (autor.length() == 14 ? !cnpjValido(autor) : !cpfValido(autor))) {
            return "489|Rejeição: CNPJ informado inválido (DV ou zeros)";
        }
        if (a.cnpj() != null && autor.length() == 14 && !a.cnpj().substring(0, 8).equals(autor.substring(0, 8))) {
            return "213|Rejeição: CNPJ-Base do Autor difere do CNPJ-Base do Certificado Digital";
        }
        OffsetDateTime dhEvento;
        try {
            dhEvento = OffsetDateTime.parse(txt(inf, "dhEvento"));
        } catch (Exception e) {
            return "215|Rejeição: Falha no schema XML [dhEvento]";
        }
        if (Duration.between(agora.toOffsetDateTime(), dhEvento).toMinutes() > 5) {
            return "578|Rejeição: A data do evento não pode ser maior que a data do processamento";
        }
        boolean cancelamento = tpEvento.equals("110111") || tpEvento.equals("110112");
        boolean manifestacao = List.of("210200", "210210", "210220", "210240").contains(tpEvento);
        if (!cancelamento && !manifestacao) {
            return "491|Rejeição: O tpEvento informado inválido (a substituta só registra 110111, 110112 e 2102x0)";
        }
        if (cancelamento && (rota.cUF() != null && !rota.cUF().equals(cOrgao) || !chave.substring(0, 2).equals(cOrgao))) {
            return "226|Rejeição: Código da UF do Emitente diverge da UF autorizadora";
        }
        if (manifestacao && !"91".equals(cOrgao)) {
            return "226|Rejeição: Código do Órgão diverge do órgão autorizador (manifestação é do AN, cOrgao 91) (aprox.)";
        }
        if (Files.exists(pasta.resolve("eventos").resolve(chave + "_" + tpEvento + "_" + nSeq + ".xml"))) {
            return "573|Rejeição: Duplicidade de Evento";
        }
        Element nfe = notaConhecida(chave);
        if (nfe == null) return "217|Rejeição: NF-e não consta na base de dados da SEFAZ";
        Element infNFe = filho(nfe, "infNFe");
        OffsetDateTime dhEmi = OffsetDateTime.parse(txt(infNFe, "ide", "dhEmi"));
        if (dhEvento.isBefore(dhEmi)) {
            return "577|Rejeição: A data do evento não pode ser menor que a data de emissão da NF-e";
        }
        String xJust = txt(det, "xJust");
        if (manifestacao) {
            String dest = destinatario(infNFe);
            if (!autor.equals(dest)) return "575|Rejeição: O autor do evento diverge do destinatário da NF-e";
            if (tpEvento.equals("210240") && (xJust == null || xJust.length() < 15)) {
                return "215|Rejeição: Falha no schema XML [xJust]";
            }
            return null;
        }
        // Cancellation (110111) and cancellation by substitution (110112).
        if (!autor.equals(chave.substring(6, 20)) && !("000" + autor).equals(chave.substring(6, 20))) {
            return "574|Rejeição: O autor do evento diverge do emissor da NF-e";
        }
        if (!Files.exists(arquivoNota(chave))) return "217|Rejeição: NF-e não consta na base de dados da SEFAZ";
        Element prot = filho(filho(le(Files.readAllBytes(arquivoNota(chave))).getDocumentElement(), "protNFe"), "infProt");
        Path canc = cancelamento(chave);
        if (canc != null) {
            Element ret = filho(filho(le(Files.readAllBytes(canc)).getDocumentElement(), "retEvento"), "infEvento");
            return "218|Rejeição: NF-e já está cancelada na base de dados da SEFAZ [nProt:" + txt(ret, "nProt")
                + "][dhCanc:" + txt(ret, "dhRegEvento") + "]";
        }
        if (!nvl(txt(det, "nProt"), "").equals(txt(prot, "nProt"))) {
            return "222|Rejeição: Protocolo de Autorização de Uso difere do cadastrado";
        }
        if (xJust == null || xJust.length() < 15 || xJust.length() > 255) {
            return "215|Rejeição: Falha no schema XML [xJust]";
        }
        String mod = chave.substring(20, 22);
        Duration decorrido = Duration.between(OffsetDateTime.parse(txt(prot, "dhRecbto")), agora.toOffsetDateTime());
        if (tpEvento.equals("110112")) {
            if (!"65".equals(mod)) return "215|Rejeição: Falha no schema XML [110112 só para NFC-e] (aprox.)";
            String ref = nvl(txt(det, "chNFeRef"), "");
            if (!ref.matches("\\d{44}") || dvChave(ref.substring(0, 43)) != ref.charAt(43) - '0' || ref.equals(chave)) {
                return "236|Rejeição: Chave de Acesso da NFC-e substituta inválida [chNFeRef] (aprox.)";
            }
            if (!ref.substring(6, 20).equals(chave.substring(6, 20)) || !"65".equals(ref.substring(20, 22))) {
                return "574|Rejeição: NFC-e substituta de outro emitente ou modelo [chNFeRef] (aprox.)";
            }
            if (!Files.exists(arquivoNota(ref)) || cancelamento(ref) != null) {
                return "217|Rejeição: NFC-e substituta não consta autorizada na base de dados da SEFAZ [chNFeRef:"
                    + ref + "] (aprox.)";
            }
            if (decorrido.toMinutes() > Long.getLong("sefaz.prazoSubstituicaoHoras", 168) * 60) {
                return "501|Rejeição: Prazo de Cancelamento Superior ao Previsto na Legislação";
            }
            return null;
        }
        long prazoMin = "65".equals(mod) ? Long.getLong("sefaz.prazoCancelamentoNfceMin", 30)
            : Long.getLong("sefaz.prazoCancelamentoNfeHoras", 24) * 60;
        if (decorrido.toSeconds() > prazoMin * 60) {
            return "501|Rejeição: Prazo de Cancelamento Superior ao Previsto na Legislação";
        }
        return null;
    }

    /** After an event is registered: what the recipient gets through DF-e. */
    static void depoisDoEvento(String chave, String tpEvento, String autor, String arquivo) throws Exception {
        Element nfe = notaConhecida(chave);
        String dest = nfe == null ? null : destinatario(filho(nfe, "infNFe"));
        if (tpEvento.equals("210200") || tpEvento.equals("210210")) {
            if (!jaEntregue(autor, "PROCNFE", chave)) indexaDfe(autor, "PROCNFE", chave, origemDaNota(chave));
        } else if ((tpEvento.equals("110111") || tpEvento.equals("110112")) && dest != null) {
            boolean completo = xmlCompletoDireto() || jaEntregue(dest, "PROCNFE", chave);
            indexaDfe(dest, completo ? "PROCEVENTO" : "RESEVENTO", chave, "eventos/" + arquivo);
        }
    }

    static Path cancelamento(String chave) throws IOException {
        for (String tp : List.of("110111", "110112")) {
            Path p = pasta.resolve("eventos").resolve(chave + "_" + tp + "_1.xml");
            if (Files.exists(p)) return p;
        }
        return null;
    }

    static List<Path> eventosDa(String chave) throws IOException {
        try (Stream<Path> s = Files.list(pasta.resolve("eventos"))) {
            return s.filter(f -> f.getFileName().toString().startsWith(chave + "_")).sorted().toList();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Inutilização
    // ------------------------------------------------------------------------------------------

    static String inutilizacao(Element p, Rota rota) throws Exception {
        ZonedDateTime agora = agora();
        Element inf = filho(p, "infInut");
        String tpAmb = txt(inf, "tpAmb");
        String cUF = txt(inf, "cUF");
        String ano = nvl(txt(inf, "ano"), "");
        String cnpj = nvl(txt(inf, "CNPJ"), "");
        String mod = nvl(txt(inf, "mod"), "");
        String serie = nvl(txt(inf, "serie"), "");
        String ini = nvl(txt(inf, "nNFIni"), "");
        String fim = nvl(txt(inf, "nNFFin"), "");
        String erro = null;
        Assinatura assinatura = null;
        String idEsperado = "ID" + cUF + ano + cnpj + mod + esquerda(serie, 3) + esquerda(ini, 9) + esquerda(fim, 9);
        if (inf == null || !ini.matches("\\d{1,9}") || !fim.matches("\\d{1,9}") || !serie.matches("\\d{1,3}")
            || !cnpj.matches("\\d{14}") || !ano.matches("\\d{2}")) {
            erro = "215|Rejeição: Falha no schema XML";
        } else if (!idEsperado.equals(inf.getAttribute("Id"))) {
            erro = "215|Rejeição: Falha no schema XML [Id do pedido difere da concatenação dos campos] (aprox.)";
        } else if ((assinatura = confereAssinatura(p, inf)).erro() != null) {
            erro = assinatura.erro();
        } else if (rota.tpAmb() != null && !rota.tpAmb().equals(tpAmb)) {
            erro = "252|Rejeição: Ambiente informado diverge do Ambiente de recebimento";
        } else if (rota.cUF() != null && !rota.cUF().equals(cUF)) {
            erro = "226|Rejeição: Código da UF do Emitente diverge da UF autorizadora";
        } else if (!cnpjValido(cnpj)) {
            erro = "489|Rejeição: CNPJ informado inválido (DV ou zeros)";
        } else if (Integer.parseInt(ano) > agora.getYear() % 100) {
            erro = "453|Rejeição: Ano de inutilização não pode ser superior ao Ano atual";
        } else if (Long.parseLong(ini) > Long.parseLong(fim) || Long.parseLong(ini) == 0) {
            erro = "215|Rejeição: Falha no schema XML [nNFIni maior que nNFFin] (aprox.)";
        } else {
            String usada = null;
            for (long n = Long.parseLong(ini); n <= Long.parseLong(fim) && usada == null; n++) {
                usada = notaDoNumero(cnpj, mod, esquerda(serie, 3), esquerda(String.valueOf(n), 9));
            }
            String faixa = faixaInutilizada(cnpj, mod, esquerda(serie, 3), Long.parseLong(ini), Long.parseLong(fim));
            if (assinatura.cnpj() != null && !assinatura.cnpj().substring(0, 8).equals(cnpj.substring(0, 8))) {
                erro = "213|Rejeição: CNPJ-Base do Emitente difere do CNPJ-Base do Certificado Digital";
            } else if (usada != null) {
                erro = "241|Rejeição: Um número da faixa já foi utilizado [chNFe:" + usada + "]";
            } else if (faixa != null) {
                erro = faixa.equals(esquerda(ini, 9) + "_" + esquerda(fim, 9))
                    ? "563|Rejeição: Já existe pedido de Inutilização com a mesma faixa de inutilização"
                    : "256|Rejeição: Uma NF-e da faixa já está inutilizada na Base de dados da SEFAZ";
            }
        }
        String cStat;
        String xMotivo;
        String nProt = null;
        if (erro != null) {
            String[] r = erro.split("\\|", 2);
            cStat = r[0];
            xMotivo = r[1];
        } else {
            cStat = "102";
            xMotivo = "Inutilização de número homologado";
            nProt = protocolo(nvl(cUF, "91"), agora);
        }
        String ret = "<retInutNFe versao=\"4.00\"><infInut" + (nProt == null ? "" : " Id=\"ID" + nProt + "\"") + ">"
            + tag("tpAmb", tpAmb) + tag("verAplic", VER_APLIC) + tag("cStat", cStat) + tag("xMotivo", xMotivo)
            + tag("cUF", cUF) + tag("ano", ano) + tag("CNPJ", cnpj) + tag("mod", mod) + tag("serie", serie)
            + tag("nNFIni", ini) + tag("nNFFin", fim) + tag("dhRecbto", dh(agora)) + tag("nProt", nProt)
            + "</infInut></retInutNFe>";
        log("inutilizacao", cnpj + " mod " + mod + " serie " + serie + " " + ini + "-" + fim + " " + cStat);
        if (nProt != null) {
            String nome = cnpj + "_" + mod + "_" + esquerda(serie, 3) + "_" + esquerda(ini, 9) + "_" + esquerda(fim, 9) + ".xml";
            Files.writeString(pasta.resolve("inutilizacoes").resolve(nome),
                "<procInutNFe xmlns=\"" + NS + "\" versao=\"4.00\">" + serializa(p) + ret + "</procInutNFe>");
        }
        return ret.replaceFirst("<retInutNFe ", "<retInutNFe xmlns=\"" + NS + "\" ");
    }

    /** The voided range (ini_fim, 9 digits each) holding any number of [de, ate]; null if none. */
    static String faixaInutilizada(String cnpj, String mod, String serie3, long de, long ate) throws IOException {
        try (Stream<Path> s = Files.list(pasta.resolve("inutilizacoes"))) {
            for (Path f : s.toList()) {
                String[] p = f.getFileName().toString().replace(".xml", "").split("_");
                if (p.length == 5 && p[0].equals(cnpj) && p[1].equals(mod) && p[2].equals(serie3)
                    && Long.parseLong(p[3]) <= ate && Long.parseLong(p[4]) >= de) {
                    return p[3] + "_" + p[4];
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // DF-e distribution
    // ------------------------------------------------------------------------------------------

    record Entrada(long nsu, String interessado, String tipo, String chave, String arquivo) {}

    static String distribuicao(Element p, Rota rota) throws Exception {
        indexaFornecedores();
        String tpAmb = txt(p, "tpAmb");
        String quem = txt(p, "CNPJ") != null ? txt(p, "CNPJ") : txt(p, "CPF");
        List<Entrada> minhas = new ArrayList<>();
        for (Entrada e : indice()) if (e.interessado().equals(quem)) minhas.add(e);
        long maxNSU = minhas.isEmpty() ? 0 : minhas.get(minhas.size() - 1).nsu();
        String[] r = null;
        List<Entrada> entregar = new ArrayList<>();
        long ultNSU = 0;
        if (rota.tpAmb() != null && !rota.tpAmb().equals(tpAmb)) {
            r = new String[] {"252", "Rejeição: Ambiente informado diverge do Ambiente de recebimento"};
        } else if (quem == null || (quem.length() == 14 ? !cnpjValido(quem) : !cpfValido(quem))) {
            r = new String[] {"489", "Rejeição: CNPJ informado inválido (DV ou zeros)"};
        } else if (filho(p, "distNSU") != null) {
            long desde = Long.parseLong(nvl(txt(p, "distNSU", "ultNSU"), "0"));
            ultNSU = desde;
            for (Entrada e : minhas) {
                if (e.nsu() > desde && entregar.size() < 50) {
                    entregar.add(e);
                    ultNSU = e.nsu();
                }
            }
            if (entregar.isEmpty()) ultNSU = Math.max(desde, maxNSU);
        } else if (filho(p, "consNSU") != null) {
            long nsu = Long.parseLong(nvl(txt(p, "consNSU", "NSU"), "0"));
            for (Entrada e : minhas) if (e.nsu() == nsu) entregar.add(e);
            ultNSU = nsu;
        } else if (filho(p, "consChNFe") != null) {
            String chave = nvl(txt(p, "consChNFe", "chNFe"), "");
            Element nfe = chave.matches("\\d{44}") ? notaConhecida(chave) : null;
            ultNSU = maxNSU;
            if (!chave.matches("\\d{44}") || dvChave(chave.substring(0, 43)) != chave.charAt(43) - '0') {
                r = new String[] {"236", "Rejeição: Chave de Acesso com dígito verificador inválido"};
            } else if (nfe == null) {
                r = new String[] {"217", "Rejeição: NF-e não consta na base de dados da SEFAZ"};
            } else if (!quem.equals(destinatario(filho(nfe, "infNFe")))) {
                r = new String[] {"640", "Rejeição: CNPJ/CPF do interessado não possui permissão para consultar esta NF-e"};
            } else {
                Entrada melhor = null;
                for (Entrada e : minhas) {
                    if (e.chave().equals(chave) && (e.tipo().equals("PROCNFE") || melhor == null && e.tipo().equals("RESNFE"))) {
                        melhor = e;
                    }
                }
                if (melhor != null) entregar.add(melhor);
            }
        } else {
            r = new String[] {"215", "Rejeição: Falha no schema XML"};
        }
        if (r == null) {
            r = entregar.isEmpty() ? new String[] {"137", "Nenhum documento localizado"}
                : new String[] {"138", "Documento(s) localizado(s)"};
        }
        StringBuilder sb = new StringBuilder("<retDistDFeInt xmlns=\"" + NS + "\" versao=\"1.01\">")
            .append(tag("tpAmb", tpAmb)).append(tag("verAplic", VER_APLIC)).append(tag("cStat", r[0]))
            .append(tag("xMotivo", r[1])).append(tag("dhResp", dh(agora())))
            .append(tag("ultNSU", String.format("%015d", ultNSU))).append(tag("maxNSU", String.format("%015d", maxNSU)));
        if (!entregar.isEmpty()) {
            sb.append("<loteDistDFeInt>");
            for (Entrada e : entregar) {
                String[] doc = documento(e);
                sb.append("<docZip NSU=\"").append(String.format("%015d", e.nsu())).append("\" schema=\"")
                    .append(doc[0]).append("\">").append(Base64.getEncoder().encodeToString(gzip(doc[1])))
                    .append("</docZip>");
            }
            sb.append("</loteDistDFeInt>");
        }
        log("dfe", quem + " " + r[0] + " docs=" + entregar.size() + " ultNSU=" + ultNSU + " maxNSU=" + maxNSU);
        return sb.append("</retDistDFeInt>").toString();
    }

    /** {schema, xml} of an index entry, built from the stored files. */
    static String[] documento(Entrada e) throws Exception {
        String xml = Files.readString(pasta.resolve(e.arquivo()));
        switch (e.tipo()) {
            case "PROCNFE", "PROCEVENTO" -> {
                return new String[] {e.tipo().equals("PROCNFE") ? "procNFe_v4.00.xsd" : "procEventoNFe_v1.00.xsd",
                    xml.replaceFirst("^<\\?xml[^>]*\\?>\\s*", "")};
            }
            case "RESNFE" -> {
                Element proc = le(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
                Element inf = filho(filho(proc, "NFe"), "infNFe");
                Element emit = filho(inf, "emit");
                Element prot = filho(filho(proc, "protNFe"), "infProt");
                String situacao = cancelamento(e.chave()) != null ? "3" : "1";
                return new String[] {"resNFe_v1.01.xsd", "<resNFe xmlns=\"" + NS + "\" versao=\"1.01\">"
                    + tag("chNFe", e.chave()) + tag("CNPJ", txt(emit, "CNPJ")) + tag("CPF", txt(emit, "CPF"))
                    + tag("xNome", txt(emit, "xNome")) + tag("IE", nvl(txt(emit, "IE"), "ISENTO"))
                    + tag("dhEmi", txt(inf, "ide", "dhEmi")) + tag("tpNF", txt(inf, "ide", "tpNF"))
                    + tag("vNF", txt(inf, "total", "ICMSTot", "vNF")) + tag("digVal", txt(prot, "digVal"))
                    + tag("dhRecbto", txt(prot, "dhRecbto")) + tag("nProt", txt(prot, "nProt"))
                    + tag("cSitNFe", situacao) + "</resNFe>"};
            }
            default -> { // RESEVENTO
                Element proc = le(xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
                Element inf = filho(filho(proc, "evento"), "infEvento");
                Element ret = filho(filho(proc, "retEvento"), "infEvento");
                return new String[] {"resEvento_v1.01.xsd", "<resEvento xmlns=\"" + NS + "\" versao=\"1.01\">"
                    + tag("cOrgao", txt(inf, "cOrgao")) + tag("CNPJ", txt(inf, "CNPJ")) + tag("CPF", txt(inf, "CPF"))
                    + tag("chNFe", txt(inf, "chNFe")) + tag("dhEvento", txt(inf, "dhEvento"))
                    + tag("tpEvento", txt(inf, "tpEvento")) + tag("nSeqEvento", txt(inf, "nSeqEvento"))
                    + tag("xEvento", txt(inf, "detEvento", "descEvento")) + tag("dhRecbto", txt(ret, "dhRegEvento"))
                    + tag("nProt", txt(ret, "nProt")) + "</resEvento>"};
            }
        }
    }

    static List<Entrada> indice() throws IOException {
        Path f = pasta.resolve("dfe").resolve("indice.txt");
        List<Entrada> l = new ArrayList<>();
        if (!Files.exists(f)) return l;
        for (String linha : Files.readAllLines(f)) {
            String[] p = linha.split(";");
            if (p.length == 5) l.add(new Entrada(Long.parseLong(p[0]), p[1], p[2], p[3], p[4]));
        }
        return l;
    }

    static void indexaDfe(String interessado, String tipo, String chave, String arquivo) throws IOException {
        long nsu = proximo("nsu");
        Files.writeString(pasta.resolve("dfe").resolve("indice.txt"),
            nsu + ";" + interessado + ";" + tipo + ";" + chave + ";" + arquivo + "\n",
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static boolean jaEntregue(String interessado, String tipo, String chave) throws IOException {
        for (Entrada e : indice()) {
            if (e.interessado().equals(interessado) && e.tipo().equals(tipo) && e.chave().equals(chave)) return true;
        }
        return false;
    }

    /** Supplier procNFe files not yet in the index get NSUs for their recipient. */
    static void indexaFornecedores() throws Exception {
        List<String> vistos = new ArrayList<>();
        for (Entrada e : indice()) vistos.add(e.arquivo());
        for (Map.Entry<String, Path> f : fornecedores().entrySet()) {
            String rel = "fornecedores/" + f.getValue().getFileName();
            if (vistos.contains(rel)) continue;
            Element proc = le(Files.readAllBytes(f.getValue())).getDocumentElement();
            String dest = destinatario(filho(filho(proc, "NFe"), "infNFe"));
            if (dest == null) continue;
            indexaDfe(dest, xmlCompletoDireto() ? "PROCNFE" : "RESNFE", f.getKey(), rel);
            log("dfe", "fornecedor indexado " + f.getKey() + " para " + dest);
        }
    }

    /** chave -> file, for every procNFe in fornecedores/. Files that aren't one are skipped with a warning. */
    static Map<String, Path> fornecedores() throws IOException {
        Map<String, Path> m = new HashMap<>();
        try (Stream<Path> s = Files.list(pasta.resolve("fornecedores"))) {
            for (Path f : s.filter(x -> x.toString().toLowerCase().endsWith(".xml")).sorted().toList()) {
                try {
                    Element raiz = le(Files.readAllBytes(f)).getDocumentElement();
                    Element inf = filho(filho(raiz, "NFe"), "infNFe");
                    if (!"nfeProc".equals(raiz.getLocalName()) || inf == null || filho(raiz, "protNFe") == null) {
                        log("dfe", "ignorado (não é nfeProc com protNFe): " + f.getFileName());
                        continue;
                    }
                    m.put(inf.getAttribute("Id").replace("NFe", ""), f);
                } catch (Exception e) {
                    log("dfe", "ignorado (XML ilegível): " + f.getFileName());
                }
            }
        }
        return m;
    }

    /** The NFe element of a note authorized here or supplied in fornecedores/; null if unknown. */
    static Element notaConhecida(String chave) throws Exception {
        Path p = Files.exists(arquivoNota(chave)) ? arquivoNota(chave) : fornecedores().get(chave);
        return p == null ? null : filho(le(Files.readAllBytes(p)).getDocumentElement(), "NFe");
    }

    static String origemDaNota(String chave) throws IOException {
        if (Files.exists(arquivoNota(chave))) return "notas/" + chave + ".xml";
        Path f = fornecedores().get(chave);
        return f == null ? null : "fornecedores/" + f.getFileName();
    }

    static boolean xmlCompletoDireto() {
        return Boolean.getBoolean("sefaz.dfe.xmlCompletoDireto");
    }

    // ------------------------------------------------------------------------------------------
    // Stored notes
    // ------------------------------------------------------------------------------------------

    static Path arquivoNota(String chave) {
        return pasta.resolve("notas").resolve(chave + ".xml");
    }

    /** Key of an authorized note with this CNPJ, model, series (3) and number (9); null if none. */
    static String notaDoNumero(String cnpj14, String mod, String serie3, String nNF9) throws IOException {
        try (Stream<Path> s = Files.list(pasta.resolve("notas"))) {
            for (Path f : s.toList()) {
                String c = f.getFileName().toString().replace(".xml", "");
                if (c.length() == 44 && c.substring(6, 20).equals(cnpj14) && c.substring(20, 22).equals(mod)
                    && c.substring(22, 25).equals(serie3) && c.substring(25, 34).equals(nNF9)) {
                    return c;
                }
            }
        }
        return null;
    }

    static String destinatario(Element infNFe) {
        Element dest = filho(infNFe, "dest");
        if (dest == null) return null;
        return txt(dest, "CNPJ") != null ? txt(dest, "CNPJ") : txt(dest, "CPF");
    }

    // ------------------------------------------------------------------------------------------
    // Signature
    // ------------------------------------------------------------------------------------------

    /** erro "cStat|xMotivo" or null; cnpj = ICP-Brasil CNPJ in the signer certificate, or null. */
    record Assinatura(String erro, String cnpj) {}

    static Assinatura confereAssinatura(Element assinado, Element info) {
        Element sig = filho(assinado, "Signature");
        if (sig == null || !DSIG.equals(sig.getNamespaceURI())) {
            return new Assinatura("225|Rejeição: Falha no Schema XML [Signature ausente]", null);
        }
        info.setIdAttribute("Id", true);
        X509Certificate[] visto = new X509Certificate[1];
        KeySelector seletor = new KeySelector() {
            @Override
            public KeySelectorResult select(KeyInfo ki, Purpose purpose, AlgorithmMethod m, XMLCryptoContext c)
                throws KeySelectorException {
                if (ki != null) {
                    for (Object o : ki.getContent()) {
                        if (o instanceof X509Data xd) {
                            for (Object x : xd.getContent()) {
                                if (x instanceof X509Certificate cert) {
                                    visto[0] = cert;
                                    Key k = cert.getPublicKey();
                                    return () -> k;
                                }
                            }
                        }
                    }
                }
                throw new KeySelectorException("KeyInfo sem X509Certificate");
            }
        };
        try {
            DOMValidateContext ctx = new DOMValidateContext(seletor, sig);
            // NF-e signatures are RSA-SHA1 / SHA1, which the JDK's secure validation refuses.
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            XMLSignature s = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            String uri = s.getSignedInfo().getReferences().isEmpty() ? ""
                : s.getSignedInfo().getReferences().get(0).getURI();
            if (s.getSignedInfo().getReferences().size() != 1 || !("#" + info.getAttribute("Id")).equals(uri)) {
                return new Assinatura("298|Rejeição: Assinatura difere do padrão do Sistema [Reference URI]", null);
            }
            if (!s.validate(ctx)) {
                return new Assinatura("297|Rejeição: Assinatura difere do calculado", null);
            }
            return new Assinatura(null, cnpjDoCertificado(visto[0]));
        } catch (Exception e) {
            if (visto[0] == null) {
                return new Assinatura("290|Rejeição: Certificado Assinatura inválido [" + e.getMessage() + "]", null);
            }
            return new Assinatura("298|Rejeição: Assinatura difere do padrão do Sistema [" + e.getMessage() + "]", null);
        }
    }

    /** CNPJ in the ICP-Brasil otherName 2.16.76.1.3.3 of subjectAltName; null when absent. */
    static String cnpjDoCertificado(X509Certificate cert) {
        if (cert == null) return null;
        byte[] ext = cert.getExtensionValue("2.5.29.17");
        if (ext == null) return null;
        byte[] oid = {0x06, 0x05, 0x60, 0x4C, 0x01, 0x03, 0x03};
        outer:
        for (int i = 0; i + oid.length < ext.length; i++) {
            for (int j = 0; j < oid.length; j++) if (ext[i + j] != oid[j]) continue outer;
            StringBuilder d = new StringBuilder();
            for (int k = i + oid.length; k < ext.length && k < i + oid.length + 30 && d.length() < 14; k++) {
                if (ext[k] >= '0' && ext[k] <= '9') d.append((char) ext[k]);
                else if (d.length() > 0) break;
            }
            return d.length() == 14 ? d.toString() : null;
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Numbers, check digits, counters, clock
    // ------------------------------------------------------------------------------------------

    static int dvChave(String c43) {
        int soma = 0;
        int peso = 2;
        for (int i = c43.length() - 1; i >= 0; i--) {
            soma += (c43.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int dv = 11 - soma % 11;
        return dv >= 10 ? 0 : dv;
    }

    static boolean cnpjValido(String c) {
        if (c == null || !c.matches("\\d{14}") || c.chars().distinct().count() == 1) return false;
        int[] p1 = {5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        int[] p2 = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        int s = 0;
        for (int i = 0; i < 12; i++) s += (c.charAt(i) - '0') * p1[i];
        int d1 = s % 11 < 2 ? 0 : 11 - s % 11;
        s = 0;
        for (int i = 0; i < 13; i++) s += (c.charAt(i) - '0') * p2[i];
        int d2 = s % 11 < 2 ? 0 : 11 - s % 11;
        return c.charAt(12) - '0' == d1 && c.charAt(13) - '0' == d2;
    }

    static boolean cpfValido(String c) {
        if (c == null || !c.matches("\\d{11}") || c.chars().distinct().count() == 1) return false;
        for (int n = 9; n <= 10; n++) {
            int s = 0;
            for (int i = 0; i < n; i++) s += (c.charAt(i) - '0') * (n + 1 - i);
            int d = s * 10 % 11 % 10;
            if (c.charAt(n) - '0' != d) return false;
        }
        return true;
    }

    /** 15-digit protocol: 1 + cUF (or 891 for the national environment) + yy + sequence. */
    static String protocolo(String cUF, ZonedDateTime agora) throws IOException {
        String yy = String.format("%02d", agora.getYear() % 100);
        long seq = proximo("protocolo");
        return "91".equals(cUF) ? "891" + yy + String.format("%010d", seq) : "1" + cUF + yy + String.format("%010d", seq);
    }

    static long proximo(String nome) throws IOException {
        Path f = pasta.resolve("contadores.properties");
        Properties p = new Properties();
        if (Files.exists(f)) {
            try (var in = Files.newInputStream(f)) {
                p.load(in);
            }
        }
        long n = Long.parseLong(p.getProperty(nome, "0")) + 1;
        p.setProperty(nome, String.valueOf(n));
        try (var out = Files.newOutputStream(f)) {
            p.store(out, "contadores da SefazSubstituta");
        }
        return n;
    }

    static ZonedDateTime agora() {
        long minutos = 0;
        try {
            Path f = pasta.resolve("relogio-minutos");
            if (Files.exists(f)) minutos = Long.parseLong(Files.readString(f).trim());
        } catch (Exception ignorada) {
            // an unreadable knob is no offset
        }
        return ZonedDateTime.now(FUSO).plusMinutes(minutos).withNano(0);
    }

    static String dh(ZonedDateTime z) {
        return z.format(DH);
    }

    static BigDecimal num(String s) {
        return s == null || s.isBlank() ? BigDecimal.ZERO : new BigDecimal(s.trim());
    }

    static String esquerda(String s, int n) {
        return s.length() >= n ? s : "0".repeat(n - s.length()) + s;
    }

    static String nvl(String s, String outro) {
        return s == null ? outro : s;
    }

    static void log(String servico, String texto) {
        System.out.println(dh(agora()) + " [" + servico + "] " + texto);
    }

    // ------------------------------------------------------------------------------------------
    // XML helpers
    // ------------------------------------------------------------------------------------------

    static Document le(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /**
     * The element copied as the root of a fresh document, carrying its own xmlns: signatures are
     * checked there, so the SOAP envelope's namespaces don't leak into the canonical form.
     */
    static Element isola(Element e) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().newDocument();
        Element copia = (Element) d.importNode(e, true);
        d.appendChild(copia);
        if (copia.getNamespaceURI() != null && copia.getPrefix() == null && !copia.hasAttribute("xmlns")) {
            copia.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", copia.getNamespaceURI());
        }
        // Serializing and reading back gives a clean tree (namespace declarations as attributes).
        return le(serializa(copia).getBytes(StandardCharsets.UTF_8)).getDocumentElement();
    }

    static String serializa(Node n) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    /** A stored element of the NF-e namespace, to be embedded under a parent that already declares it. */
    static String serializaSemNs(Element e) throws Exception {
        return serializa(e).replaceFirst("^(<[A-Za-z]+) xmlns=\"" + java.util.regex.Pattern.quote(NS) + "\"", "$1");
    }

    static Element primeiro(Element pai) {
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) return e;
        }
        return null;
    }

    static Element filho(Element pai, String local) {
        if (pai == null) return null;
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && local.equals(e.getLocalName())) return e;
        }
        return null;
    }

    static List<Element> filhos(Element pai, String local) {
        List<Element> l = new ArrayList<>();
        if (pai == null) return l;
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && local.equals(e.getLocalName())) l.add(e);
        }
        return l;
    }

    /** Trimmed text at the path of child local names; null when any step is missing. */
    static String txt(Element pai, String... caminho) {
        Element e = pai;
        for (String c : caminho) {
            e = filho(e, c);
            if (e == null) return null;
        }
        return e == null ? null : e.getTextContent().trim();
    }

    static String tag(String nome, String valor) {
        return valor == null ? "" : "<" + nome + ">" + esc(valor) + "</" + nome + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) {
            z.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    static byte[] gunzip(byte[] b) throws IOException {
        try (GZIPInputStream z = new GZIPInputStream(new ByteArrayInputStream(b))) {
            return z.readAllBytes();
        }
    }
}
