package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.cadastro.Clientes;
import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.fiscal.CalculoIcms;
import br.com.norberel.pdv.fiscal.ChaveDeAcesso;
import br.com.norberel.pdv.fiscal.Gtin;
import br.com.norberel.pdv.fiscal.QrCodeNfce;
import br.com.norberel.pdv.fiscal.RateioDesconto;
import br.com.norberel.pdv.fiscal.RegrasDoProduto;
import br.com.norberel.pdv.venda.Venda;
import br.com.norberel.pdv.venda.VendaItem;
import br.com.norberel.pdv.venda.VendaPagamento;
import br.com.swconsultoria.nfe.schema_4.enviNFe.ObjectFactory;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnderEmi;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUfEmi;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Monta o XML da NFC-e a partir de uma venda: chave de acesso, emitente,
 * destinatario, itens com a tributacao de cada um, totais, pagamentos e QR Code.
 * <p>
 * <b>Uso:</b>
 * <pre>{@code
 * MontadorNfce montador = new MontadorNfce(fiscal, dados, tributos);
 * MontadorNfce.NotaMontada nota = montador.monta(venda, numero, 1, OffsetDateTime.now());
 * String xml = montador.xml(nota);          // vai para a SEFAZ
 * String campos = montador.camposQrContingencia(nota); // so se cair na contingencia
 * }</pre>
 * <p>
 * O desconto e o acrescimo da venda sao rateados entre os itens, para a NFC-e
 * fechar por item.
 */
@Component
public class MontadorNfce {

    private static final String VERSAO_XML = "4.00";
    private static final String VERSAO_APP = "LojaPDV 1.0";

    /** O contexto JAXB e criado uma vez so e serve a todas as notas. */
    private static final JAXBContext CONTEXTO_JAXB = criaContexto();

    private static final Logger log = LoggerFactory.getLogger(MontadorNfce.class);

    /** dhEmi/dhCont vao no fuso da loja. */
    private static final ZoneId FUSO_DA_LOJA = ZoneId.of("America/Sao_Paulo");

    /** Formato de dhEmi/dhCont, com o offset. */
    private static final DateTimeFormatter DATA_HORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

    /** A partir de R$ 10.000,00 a nota exige o consumidor identificado. */
    static final long LIMITE_CONSUMIDOR_NAO_IDENTIFICADO_CENT = 1_000_000;

    /** NFC-e nao vai acima de R$ 200.000,00: essa vira NF-e. */
    static final long LIMITE_DA_NFCE_CENT = 20_000_000;

    /** Os CFOPs que a NFC-e aceita. */
    static final Set<String> CFOP_DA_NFCE = Set.of(
            "5101", "5102", "5103", "5104", "5115",
            "5405", "5656", "5667", "5910", "5933");

    /** Os tPag que levam o grupo {@code card}. */
    private static final Set<String> TPAG_COM_CARTAO = Set.of(
            "03", "04", "10", "11", "12", "13", "15", "17", "18");

    private static final SecureRandom SORTEIO = new SecureRandom();

    /** Textos do ambiente de homologacao: no primeiro item e no destinatario. */
    private static final String PRODUTO_HOMOLOGACAO =
            "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
    private static final String DESTINATARIO_HOMOLOGACAO =
            "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";

    /** dhCont/xJust so entram com tpEmis = 9. */
    private static final String JUSTIFICATIVA_CONTINGENCIA =
            "Sem comunicacao com a SEFAZ no momento da venda";

    private final ConfiguracaoFiscal fiscal;
    private final RepositorioDadosFiscais dados;
    private final LongFunction<String> codigoNumerico;
    /** Tributos aproximados (IBPT) para as informacoes adicionais. Opcional, e
     *  so entram com {@code fiscal.impostoNoCupom()} ligado. */
    private final TributosAproximados tributos;

    /** A reforma tributaria, injetada pelo setter. Opcional. */
    private ReformaTributaria reforma;

    /** A nota ja montada, com a chave que sai no QR Code.
     *  {@code tipoEmissao} = 1 para a normal e 9 para a contingencia. */
    public record NotaMontada(TNFe nfe, ChaveDeAcesso chave, long numero, int tipoEmissao,
                              long valorTotalCent, OffsetDateTime emissao) {}

    /**
     * A NFC-e nao pode ser montada por um problema de dados (cadastro, valores,
     * pagamentos), nao de infraestrutura.
     */
    public static class NotaImpossivel extends RuntimeException {
        public NotaImpossivel(String mensagem) {
            super(mensagem);
        }
    }

    // --- os numeros de cada item e da nota, todos em inteiros de centavos ----

    /** Um item da venda com tudo que a nota precisa dele ja calculado. */
    record LinhaFiscal(VendaItem item, RepositorioDadosFiscais.ProdutoFiscal produto,
                       long brutoCent, long descontoCent, long acrescimoCent,
                       Comercial comercial, String cstPis, String cstCofins,
                       long pisCent, long cofinsCent) {

        /** Valor liquido do item: base de PIS/COFINS e do ICMS. */
        long liquidoCent() {
            return brutoCent - descontoCent + acrescimoCent;
        }
    }

    /**
     * Quantidade e valor unitario como a nota os escreve em {@code qCom} e
     * {@code vUnCom}, ja fechados contra o bruto do item.
     */
    record Comercial(String quantidade, String valorUnitario) {}

    record Totais(long produtosCent, long descontoCent, long acrescimoCent,
                  long pisCent, long cofinsCent) {

        /** vNF = vProd - vDesc + outras despesas. */
        long notaCent() {
            // This equals the sum of every line's liquidoCent.
            return produtosCent - descontoCent + acrescimoCent;
        }

        /**
         * The totals are summed from the same lines the det groups are built from, so each total
         * field matches the sum of its item field.
         */
        static Totais de(List<LinhaFiscal> linhas) {
            long produtos = 0;
            long desconto = 0;
            long acrescimo = 0;
            long pis = 0;
            long cofins = 0;
            for (LinhaFiscal l : linhas) {
                produtos += l.brutoCent();
                desconto += l.descontoCent();
                acrescimo += l.acrescimoCent();
                pis += l.pisCent();
                cofins += l.cofinsCent();
            }
            return new Totais(produtos, desconto, acrescimo, pis, cofins);
        }
    }

    @Autowired
    public MontadorNfce(ConfiguracaoFiscal fiscal, RepositorioDadosFiscais dados,
                        TributosAproximados tributos) {
        // Production draws the cNF against the note number, so the code never equals nNF.
        this(fiscal, dados, MontadorNfce::sorteiaCodigoNumerico, tributos);
    }

    /**
     * Construtor dos testes: com o sorteio do cNF substituivel, para a chave de
     * uma venda montar sempre a mesma coisa.
     */
    MontadorNfce(ConfiguracaoFiscal fiscal, RepositorioDadosFiscais dados,
                 Supplier<String> codigoNumerico) {
        this(fiscal, dados, codigoNumerico, null);
    }

    /** Construtor dos testes, tambem com os tributos aproximados. */
    MontadorNfce(ConfiguracaoFiscal fiscal, RepositorioDadosFiscais dados,
                 Supplier<String> codigoNumerico, TributosAproximados tributos) {
        // This supplier ignores the note number. The code it returns goes into the key as given
        // and is not checked by codigoNumericoProibido.
        this(fiscal, dados, numero -> codigoNumerico.get(), tributos);
    }

    private MontadorNfce(ConfiguracaoFiscal fiscal, RepositorioDadosFiscais dados,
                         LongFunction<String> codigoNumerico,
                         TributosAproximados tributos) {
        this.fiscal = fiscal;
        this.dados = dados;
        this.codigoNumerico = codigoNumerico;
        this.tributos = tributos;
    }

    /** A reforma tributaria, opcional: sem ela, ou com o grupo desligado, a nota
     *  sai sem IBS/CBS. */
    @Autowired(required = false)
    public void setReforma(ReformaTributaria reforma) {
        this.reforma = reforma;
    }

    /** A acumulacao do IBS/CBS desta montagem: cada item alimenta, e o total e
     *  derivado. {@code null} quando a nota sai sem o grupo. */
    ReformaTributaria.Calculo calculoIbsCbs() {
        // Every call starts an empty accumulation. monta calls this once and hands the same object
        // to every det and then to total, so IBSCBSTot covers exactly the items that were added. A
        // second call would give a total with no items.
        return reforma != null && reforma.incluiGrupo() ? reforma.novoCalculo() : null;
    }

    /**
     * Monta a nota inteira. O numero e a hora da emissao vem de fora.
     *
     * @param tipoEmissao   1 normal, 9 contingencia
     * @param emissao       momento de emissao, com a zona do equipamento
     * @throws NotaImpossivel se a nota nao fecha, com o motivo em portugues
     */
    public NotaMontada monta(Venda venda, long numero, int tipoEmissao, OffsetDateTime emissao) {
        var p = fiscal.parametros();
        var emitente = fiscal.emitente();

        // Cancelled items are removed first. They count in neither the emptiness check nor the
        // totals, the shared discount or the nItem numbering.
        List<VendaItem> itens = venda.itens().stream().filter(i -> !i.cancelado()).toList();
        if (itens.isEmpty()) {
            throw new NotaImpossivel("Venda sem item não vira nota fiscal");
        }

        // dadosFiscais throws on the first item without a product, so later items are not
        // examined.
        List<RepositorioDadosFiscais.ProdutoFiscal> fiscais =
                itens.stream().map(this::dadosFiscais).toList();
        exigeCadastroCompleto(itens, fiscais, emitente, p);

        List<LinhaFiscal> linhas = linhas(itens, fiscais, p,
                venda.descontoCent(), venda.acrescimoCent());
        Totais totais = Totais.de(linhas);
        Optional<TNFe.InfNFe.Dest> dest = destinatario(venda, p);
        // The consumer counts as identified only when destinatario built the group. A client whose
        // document fails the check digit does not meet the R$ 10,000.00 rule.
        exigeVendaEmitivel(venda, totais.notaCent(), dest.isPresent());

        // The key date and dhEmi both come from this store-zone time. An instant of 02:30Z is
        // 23:30 on the previous day at -03:00, and both places use the store's day.
        OffsetDateTime naLoja = noFusoDaLoja(emissao);
        ChaveDeAcesso chave = new ChaveDeAcesso(
                emitente.codigoUf(), naLoja.toLocalDate(), emitente.cnpj(),
                p.modelo(), p.serie(), numero, tipoEmissao, codigoNumerico.apply(numero));

        TNFe nfe = new TNFe();
        TNFe.InfNFe inf = new TNFe.InfNFe();
        inf.setVersao(VERSAO_XML);
        // The infNFe Id is "NFe" followed by the full 44-character key.
        inf.setId("NFe" + chave.completa());

        inf.setIde(ide(p, emitente, chave, numero, tipoEmissao, naLoja));
        inf.setEmit(emit(emitente, p));
        dest.ifPresent(inf::setDest);

        // Com a reforma ligada, cada det leva o grupo do IBS/CBS e o total soma
        // os deles.
        ReformaTributaria.Calculo ibsCbs = calculoIbsCbs();
        for (int i = 0; i < linhas.size(); i++) {
            inf.getDet().add(det(i + 1, linhas.get(i), p, ibsCbs));
        }

        inf.setTotal(total(totais, ibsCbs));
        inf.setPag(pagamentos(venda, totais.notaCent()));
        inf.setTransp(semFrete());
        informacoesAdicionais(venda, emitente, naLoja).ifPresent(inf::setInfAdic);

        nfe.setInfNFe(inf);
        // So a emissao normal sai com o QR Code aqui; na contingencia ele vem
        // depois, pelo qrCodeContingencia.
        if (tipoEmissao == 1) {
            nfe.setInfNFeSupl(qrCodeNormal(chave, p));
        }

        return new NotaMontada(nfe, chave, numero, tipoEmissao, totais.notaCent(), naLoja);
    }

    /**
     * Os numeros de cada item da nota: o desconto e o acrescimo da venda sao
     * rateados entre os itens pelo total de cada um.
     */
    List<LinhaFiscal> linhas(List<VendaItem> itens,
                             List<RepositorioDadosFiscais.ProdutoFiscal> fiscais,
                             ConfiguracaoFiscal.Parametros p,
                             long descontoVendaCent, long acrescimoVendaCent) {
        // The sale discount and the sale surcharge are both shared out by the same weights: each
        // item's total after its own discount.
        long[] liquidos = itens.stream().mapToLong(VendaItem::totalCent).toArray();
        long[] descontos = RateioDesconto.ratear(descontoVendaCent, liquidos);
        long[] acrescimos = RateioDesconto.ratear(acrescimoVendaCent, liquidos);

        List<LinhaFiscal> linhas = new ArrayList<>(itens.size());
        for (int i = 0; i < itens.size(); i++) {
            VendaItem item = itens.get(i);
            var produto = fiscais.get(i);

            // The item total already has the item's own discount taken off, so adding it back
            // gives vProd. For example, a total of 900 with a discount of 100 gives bruto 1000.
            // desconto is then 100 plus the item's share of the sale discount.
            long bruto = item.totalCent() + item.descontoCent();
            long desconto = item.descontoCent() + descontos[i];
            long acrescimo = acrescimos[i];
            // This is the same value as LinhaFiscal.liquidoCent(). PIS and COFINS are computed on
            // it here, and the XML vBC later reads liquidoCent, so the two formulas must stay
            // equal.
            long base = bruto - desconto + acrescimo;

            String cstPis = primeiroNaoVazio(produto.pisCst(), p.cstPisCofins());
            String cstCofins = primeiroNaoVazio(produto.cofinsCst(), p.cstPisCofins());
            linhas.add(new LinhaFiscal(item, produto, bruto, desconto, acrescimo,
                    comercial(item.quantidadeMilesimo(), item.precoUnitarioCent(), bruto),
                    cstPis, cstCofins,
                    valorPisCofins(cstPis, produto.pisAliquotaBp(), base),
                    valorPisCofins(cstCofins, produto.cofinsAliquotaBp(), base)));
        }
        return linhas;
    }

    /**
     * Acha qCom e vUnCom que reproduzem o bruto do item.
     *
     * <ol>
     *   <li>A quantidade da venda com 4 casas e o preco, se fecham o centavo.</li>
     *   <li>A quantidade recalculada pelo preco, se ela fecha o centavo.</li>
     *   <li>A quantidade da venda e o vUnCom = bruto/quantidade.</li>
     *   <li>Quantidade zerada: a quantidade e o preco como estao.</li>
     * </ol>
     */
    static Comercial comercial(long quantidadeMilesimo, long precoCent, long brutoCent) {
        // setScale(4) has no rounding mode, so it throws ArithmeticException if a nonzero digit
        // would be dropped. It only works while unidades yields at most four decimals.
        BigDecimal quantidade = Valores.unidades(quantidadeMilesimo).setScale(4);
        BigDecimal preco = Valores.reais(precoCent);
        BigDecimal alvo = Valores.reais(brutoCent);

        if (fecha(quantidade, preco, alvo)) {
            return new Comercial(quantidade.toPlainString(), preco.toPlainString());
        }
        // Divide o que foi cobrado pelo preco e ve se a conta fecha de volta.
        if (precoCent > 0) {
            // Example with bruto 10.00 and price 3.33. First, 3.0000 × 3.33 = 9.99, which does not
            // close. Then 10.00 / 3.33 rounds to 3.0030, and 3.0030 × 3.33 = 9.99999, which rounds
            // to 10.00. qCom therefore goes out as 3.0030.
            BigDecimal recalculada = alvo.divide(preco, 4, RoundingMode.HALF_UP);
            // A recalculated quantity that rounds to zero is never used.
            if (recalculada.signum() > 0 && fecha(recalculada, preco, alvo)) {
                return new Comercial(recalculada.toPlainString(), preco.toPlainString());
            }
        }
        if (quantidade.signum() > 0) {
            // vUnCom com ate 10 casas, sem os zeros a direita.
            BigDecimal unitario = alvo
                    .divide(quantidade, 10, RoundingMode.HALF_UP)
                    .stripTrailingZeros();
            // vUnCom leva ao menos 2 casas decimais.
            if (unitario.scale() < 2) {
                // stripTrailingZeros can leave a scale of zero or below; for example,
                // 10.0000000000 becomes 1E+1. setScale(2) turns that into 10.00 before
                // toPlainString.
                unitario = unitario.setScale(2);
            }
            return new Comercial(quantidade.toPlainString(), unitario.toPlainString());
        }
        // Quantidade zerada nao tem o que dividir: vai o preco de referencia.
        return new Comercial(quantidade.toPlainString(), preco.toPlainString());
    }

    private static boolean fecha(BigDecimal quantidade, BigDecimal unitario, BigDecimal alvo) {
        // The product is rounded HALF_UP to cents. compareTo ignores scale, so 10.00 and 10.000
        // count as equal.
        return quantidade.multiply(unitario).setScale(2, RoundingMode.HALF_UP).compareTo(alvo) == 0;
    }

    /**
     * Os campos do QR Code de contingencia, que depois sao assinados.
     * Na emissao normal o QR sai pronto e essa conta nao acontece.
     */
    public String camposQrContingencia(NotaMontada nota) {
        var p = fiscal.parametros();
        TNFe.InfNFe.Dest dest = nota.nfe().getInfNFe().getDest();

        String tipo = "";
        String documento = "";
        if (dest != null) {
            if (dest.getCNPJ() != null && !dest.getCNPJ().isBlank()) {
                tipo = "1";
                documento = dest.getCNPJ();
            } else if (dest.getCPF() != null && !dest.getCPF().isBlank()) {
                tipo = "2";
                documento = dest.getCPF();
            } else if (dest.getIdEstrangeiro() != null && !dest.getIdEstrangeiro().isBlank()) {
                tipo = "3";
            }
        }

        return QrCodeNfce.camposDaContingencia(nota.chave().completa(), p.ambiente(),
                nota.emissao(), Valores.reais(nota.valorTotalCent()), tipo, documento);
    }

    /**
     * O grupo infNFeSupl da contingencia: o QR Code com a assinatura e a URL de
     * consulta por chave. Os campos vem de {@link #camposQrContingencia}.
     */
    public TNFe.InfNFeSupl qrCodeContingencia(String campos, String assinatura) {
        var p = fiscal.parametros();
        TNFe.InfNFeSupl supl = new TNFe.InfNFeSupl();
        supl.setQrCode(QrCodeNfce.contingencia(campos, assinatura, p.ambiente()));
        supl.setUrlChave(QrCodeNfce.urlDeConsultaPorChave(p.ambiente()));
        return supl;
    }

    /** XML da nota montada, pronto para entrar no lote do envio. */
    public String xml(NotaMontada nota) {
        return xml(nota.nfe());
    }

    public String xml(TNFe nfe) {
        try {
            // The context is shared across threads, but a new Marshaller is made per call because
            // JAXB marshallers are not thread-safe.
            Marshaller marshaller = CONTEXTO_JAXB.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);

            StringWriter texto = new StringWriter();
            marshaller.marshal(new JAXBElement<>(
                    new QName("http://www.portalfiscal.inf.br/nfe", "NFe"), TNFe.class, nfe), texto);
            return texto.toString();
        } catch (JAXBException e) {
            throw new IllegalStateException("Não consegui gerar o XML da NFC-e: " + e.getMessage(), e);
        }
    }

    /** Relê o XML de uma nota guardada. */
    public TNFe notaDoXml(String xml) {
        try {
            Object lido = CONTEXTO_JAXB.createUnmarshaller()
                    .unmarshal(new StreamSource(new StringReader(xml)), TNFe.class);
            // The unmarshaller may return the root wrapped in a JAXBElement or as the bare object.
            // Anything that is not a TNFe fails the cast and is reported as IllegalStateException.
            return lido instanceof JAXBElement<?> elemento
                    ? (TNFe) elemento.getValue()
                    : (TNFe) lido;
        } catch (JAXBException | ClassCastException e) {
            throw new IllegalStateException(
                    "Não consegui reler o XML da nota guardada: " + e.getMessage(), e);
        }
    }

    /** Tudo que ainda impede a venda de virar NFC-e. Vazio = pode emitir. */
    public List<String> impedimentos(Venda venda) {
        // This runs the same checks as monta up to the totals, and each check stops at its first
        // failing stage. A product missing from the catalog hides catalog problems of later items,
        // and catalog problems hide value and payment problems. Only NotaImpossivel and
        // FiscalIndisponivel become messages; any other exception propagates.
        try {
            List<VendaItem> itens = venda.itens().stream().filter(i -> !i.cancelado()).toList();
            if (itens.isEmpty()) {
                return List.of("a venda não tem nenhum item");
            }
            var p = fiscal.parametros();
            List<RepositorioDadosFiscais.ProdutoFiscal> fiscais =
                    itens.stream().map(this::dadosFiscais).toList();
            exigeCadastroCompleto(itens, fiscais, fiscal.emitente(), p);
            Totais totais = Totais.de(linhas(itens, fiscais, p,
                    venda.descontoCent(), venda.acrescimoCent()));
            exigeVendaEmitivel(venda, totais.notaCent(), destinatario(venda, p).isPresent());
            return List.of();
        } catch (NotaImpossivel | ConfiguracaoFiscal.FiscalIndisponivel e) {
            return List.of(e.getMessage());
        }
    }

    // --- os grupos do XML -----------------------------------------------------

    private TNFe.InfNFe.Ide ide(ConfiguracaoFiscal.Parametros p, EmpresaServico.Empresa emitente,
                                ChaveDeAcesso chave, long numero, int tipoEmissao, OffsetDateTime emissao) {
        TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();
        ide.setCUF(String.valueOf(emitente.codigoUf()));
        ide.setCNF(chave.codigoNumerico());
        ide.setNatOp(p.naturezaOperacao());
        ide.setMod(String.valueOf(p.modelo()));
        ide.setSerie(String.valueOf(p.serie()));
        ide.setNNF(String.valueOf(numero));
        ide.setDhEmi(dataHora(emissao));
        ide.setTpNF("1");   // 1 = saida
        ide.setIdDest("1"); // operacao interna
        ide.setCMunFG(emitente.codigoMunicipio());
        ide.setTpImp("4");  // DANFE NFC-e
        ide.setTpEmis(String.valueOf(tipoEmissao));
        // The check digit is the last, 44th, character of the access key.
        ide.setCDV(chave.completa().substring(43));
        ide.setTpAmb(String.valueOf(p.ambiente()));
        ide.setFinNFe("1");  // NF-e normal
        ide.setIndFinal("1"); // consumidor final sempre
        ide.setIndPres("1");  // operacao presencial
        ide.setProcEmi("0");  // aplicativo do contribuinte
        ide.setVerProc(VERSAO_APP);

        if (tipoEmissao == 9) {
            // In contingency, dhCont repeats the same time as dhEmi, and xJust is fixed text.
            ide.setDhCont(dataHora(emissao));
            ide.setXJust(JUSTIFICATIVA_CONTINGENCIA);
        }
        return ide;
    }

    TNFe.InfNFe.Emit emit(EmpresaServico.Empresa e, ConfiguracaoFiscal.Parametros p) {
        TNFe.InfNFe.Emit emit = new TNFe.InfNFe.Emit();
        // somenteDigitos turns null into an empty string, not null.
        emit.setCNPJ(somenteDigitos(e.cnpj()));
        emit.setXNome(textoFiscal(e.razaoSocial(), 60));
        emit.setXFant(textoFiscal(e.nomeFantasia(), 60));
        emit.setIE(somenteDigitos(e.inscricaoEstadual()));
        emit.setIM(vazioParaNulo(e.inscricaoMunicipal()));
        emit.setCRT(String.valueOf(e.crt()));

        TEnderEmi ender = new TEnderEmi();
        ender.setXLgr(textoFiscal(e.logradouro(), 60));
        // nro e obrigatorio: loja sem numero sai com "SN".
        String numero = textoFiscal(e.numero(), 60);
        // textoFiscal returns null for blank text, so a blank number becomes "SN".
        ender.setNro(numero != null ? numero : "SN");
        ender.setXCpl(textoFiscal(e.complemento(), 60));
        ender.setXBairro(textoFiscal(e.bairro(), 60));
        ender.setCMun(e.codigoMunicipio());
        ender.setXMun(textoFiscal(e.municipio(), 60));
        ender.setUF(TUfEmi.fromValue(e.uf()));
        ender.setCEP(somenteDigitos(e.cep()));
        ender.setCPais("1058");
        ender.setXPais("BRASIL");
        // A phone that is empty after stripping becomes null, so fone is left out.
        ender.setFone(vazioParaNulo(somenteDigitos(e.telefone())));
        emit.setEnderEmit(ender);
        return emit;
    }

    private Optional<TNFe.InfNFe.Dest> destinatario(Venda venda, ConfiguracaoFiscal.Parametros p) {
        if (venda.clienteId() == null) {
            return Optional.empty();
        }
        Optional<RepositorioDadosFiscais.Consumidor> consumidor = dados.consumidor(venda.clienteId());
        if (consumidor.isEmpty()) {
            return Optional.empty();
        }
        // Documento com digito invalido: a nota sai sem destinatario.
        String documento = Clientes.documentoNormalizado(consumidor.get().documento());
        if (!Clientes.documentoValido(documento)) {
            log.warn("Cliente {} da venda {} tem CPF/CNPJ que não fecha o dígito (\"{}\"): a NFC-e sai sem destinatário",
                    venda.clienteId(), venda.id(), consumidor.get().documento());
            return Optional.empty();
        }

        TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
        // Any other valid length is written as a CNPJ.
        if (documento.length() == 11) {
            dest.setCPF(documento);
        } else {
            dest.setCNPJ(documento);
        }
        String nome = textoFiscal(consumidor.get().nome(), 60);
        // In homologation, the fixed text replaces the name. Otherwise, a name shorter than two
        // characters is left out.
        dest.setXNome(p.homologacao() ? DESTINATARIO_HOMOLOGACAO
                : (nome != null && nome.length() >= 2 ? nome : null));
        dest.setIndIEDest("9"); // consumidor final nao contribuinte
        return Optional.of(dest);
    }

    TNFe.InfNFe.Det det(int item, LinhaFiscal l, ConfiguracaoFiscal.Parametros p) {
        return det(item, l, p, null);
    }

    TNFe.InfNFe.Det det(int item, LinhaFiscal l, ConfiguracaoFiscal.Parametros p,
                        ReformaTributaria.Calculo ibsCbs) {
        VendaItem itemDaVenda = l.item();
        var produto = l.produto();
        TNFe.InfNFe.Det det = new TNFe.InfNFe.Det();
        det.setNItem(String.valueOf(item));

        TNFe.InfNFe.Det.Prod prod = new TNFe.InfNFe.Det.Prod();
        prod.setCProd(codigoDoProduto(produto));
        prod.setCEAN(Gtin.paraOXml(produto.codigoBarras()));
        // Em homologacao o primeiro item leva o texto exigido no lugar da descricao.
        prod.setXProd(p.homologacao() && item == 1
                ? PRODUTO_HOMOLOGACAO
                : primeiroNaoVazio(textoFiscal(itemDaVenda.descricao(), 120),
                        textoFiscal(produto.descricao(), 120)));
        prod.setNCM(produto.ncm());
        // CEST vazio fica de fora.
        prod.setCEST(vazioParaNulo(RegrasDoProduto.cest(produto.cest())));
        prod.setCFOP(cfop(produto, p));
        // The sale item's unit is preferred, then the product's. The same rule applies to the
        // description.
        String unidade = primeiroNaoVazio(textoFiscal(itemDaVenda.unidade(), 6),
                textoFiscal(produto.unidade(), 6));
        // uCom/uTrib, qCom/qTrib and vUnCom/vUnTrib carry the same values, so the commercial and
        // taxable units always match.
        prod.setUCom(unidade);
        prod.setQCom(l.comercial().quantidade());
        prod.setVUnCom(l.comercial().valorUnitario());
        prod.setVProd(dinheiro(l.brutoCent()));
        // cEANTrib is always the same as cEAN.
        prod.setCEANTrib(Gtin.paraOXml(produto.codigoBarras()));
        prod.setUTrib(unidade);
        prod.setQTrib(l.comercial().quantidade());
        prod.setVUnTrib(l.comercial().valorUnitario());
        // Zero and negative discounts are left out of the item; the same holds for surcharges
        // below.
        if (l.descontoCent() > 0) {
            prod.setVDesc(dinheiro(l.descontoCent()));
        }
        if (l.acrescimoCent() > 0) {
            prod.setVOutro(dinheiro(l.acrescimoCent()));
        }
        // indTot 1 makes the item's vProd count toward the note's vProd.
        prod.setIndTot("1");
        medicamento(produto).ifPresent(prod::setMed);
        det.setProd(prod);
        det.setImposto(imposto(l, p, ibsCbs));

        return det;
    }

    private TNFe.InfNFe.Det.Imposto imposto(LinhaFiscal l,
                                            ConfiguracaoFiscal.Parametros p,
                                            ReformaTributaria.Calculo ibsCbs) {
        ObjectFactory fabrica = new ObjectFactory();
        TNFe.InfNFe.Det.Imposto imposto = new TNFe.InfNFe.Det.Imposto();

        TNFe.InfNFe.Det.Imposto.ICMS icms = new TNFe.InfNFe.Det.Imposto.ICMS();
        preencheIcms(icms, l, p);
        imposto.getContent().add(fabrica.createTNFeInfNFeDetImpostoICMS(icms));

        imposto.getContent().add(fabrica.createTNFeInfNFeDetImpostoPIS(pis(l)));
        imposto.getContent().add(fabrica.createTNFeInfNFeDetImpostoCOFINS(cofins(l)));
        // O IBS/CBS do item, so com a reforma ligada.
        if (ibsCbs != null) {
            imposto.getContent().add(fabrica.createTNFeInfNFeDetImpostoIBSCBS(
                    ibsCbs.item(l.produto().id(), l.produto().ncm(), l.liquidoCent())));
        }
        return imposto;
    }

    /** PIS do item, no grupo que o CST pede. */
    private static TNFe.InfNFe.Det.Imposto.PIS pis(LinhaFiscal l) {
        String cst = l.cstPis();
        long aliquota = l.produto().pisAliquotaBp();
        TNFe.InfNFe.Det.Imposto.PIS pis = new TNFe.InfNFe.Det.Imposto.PIS();
        // Only the ALIQUOTA group reports a value; the other groups write zero. This matches
        // valorPisCofins, so vPIS in the total equals the sum of the items.
        switch (grupoPisCofins(cst)) {
            case ALIQUOTA -> {
                TNFe.InfNFe.Det.Imposto.PIS.PISAliq g = new TNFe.InfNFe.Det.Imposto.PIS.PISAliq();
                g.setCST(cst);
                g.setVBC(dinheiro(l.liquidoCent()));
                g.setPPIS(percentual(aliquota));
                g.setVPIS(dinheiro(l.pisCent()));
                pis.setPISAliq(g);
            }
            case QUANTIDADE -> {
                TNFe.InfNFe.Det.Imposto.PIS.PISQtde g = new TNFe.InfNFe.Det.Imposto.PIS.PISQtde();
                g.setCST(cst);
                g.setQBCProd(l.comercial().quantidade());
                g.setVAliqProd("0.0000");
                g.setVPIS(dinheiro(0));
                pis.setPISQtde(g);
            }
            case NAO_TRIBUTADO -> {
                TNFe.InfNFe.Det.Imposto.PIS.PISNT g = new TNFe.InfNFe.Det.Imposto.PIS.PISNT();
                g.setCST(cst);
                pis.setPISNT(g);
            }
            case OUTRAS -> {
                TNFe.InfNFe.Det.Imposto.PIS.PISOutr g = new TNFe.InfNFe.Det.Imposto.PIS.PISOutr();
                g.setCST(cst);
                g.setVBC(dinheiro(0));
                g.setPPIS(percentual(aliquota));
                g.setVPIS(dinheiro(0));
                pis.setPISOutr(g);
            }
        }
        return pis;
    }

    private static TNFe.InfNFe.Det.Imposto.COFINS cofins(LinhaFiscal l) {
        String cst = l.cstCofins();
        long aliquota = l.produto().cofinsAliquotaBp();
        TNFe.InfNFe.Det.Imposto.COFINS cofins = new TNFe.InfNFe.Det.Imposto.COFINS();
        switch (grupoPisCofins(cst)) {
            case ALIQUOTA -> {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq g = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq();
                g.setCST(cst);
                g.setVBC(dinheiro(l.liquidoCent()));
                g.setPCOFINS(percentual(aliquota));
                g.setVCOFINS(dinheiro(l.cofinsCent()));
                cofins.setCOFINSAliq(g);
            }
            case QUANTIDADE -> {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde g = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde();
                g.setCST(cst);
                g.setQBCProd(l.comercial().quantidade());
                g.setVAliqProd("0.0000");
                g.setVCOFINS(dinheiro(0));
                cofins.setCOFINSQtde(g);
            }
            case NAO_TRIBUTADO -> {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT g = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT();
                g.setCST(cst);
                cofins.setCOFINSNT(g);
            }
            case OUTRAS -> {
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr g = new TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr();
                g.setCST(cst);
                g.setVBC(dinheiro(0));
                g.setPCOFINS(percentual(aliquota));
                g.setVCOFINS(dinheiro(0));
                cofins.setCOFINSOutr(g);
            }
        }
        return cofins;
    }

    /** Em que grupo da tag PIS/COFINS o CST cai. */
    enum GrupoPisCofins {
        /** PISAliq/COFINSAliq: 01 e 02. */
        ALIQUOTA,
        /** PISQtde/COFINSQtde: 03. */
        QUANTIDADE,
        /** PISNT/COFINSNT: 04 a 09. */
        NAO_TRIBUTADO,
        /** PISOutr/COFINSOutr: os demais CSTs. */
        OUTRAS
    }

    static GrupoPisCofins grupoPisCofins(String cst) {
        // A null CST makes this switch throw NullPointerException. primeiroNaoVazio returns the
        // configured default even when that is null, and a blank default falls into OUTRAS.
        return switch (cst) {
            case "01", "02" -> GrupoPisCofins.ALIQUOTA;
            case "03" -> GrupoPisCofins.QUANTIDADE;
            case "04", "05", "06", "07", "08", "09" -> GrupoPisCofins.NAO_TRIBUTADO;
            default -> GrupoPisCofins.OUTRAS;
        };
    }

    /** O imposto em centavos: so no grupo de aliquota, zerado nos demais. */
    private static long valorPisCofins(String cst, long aliquotaBp, long baseCent) {
        return grupoPisCofins(cst) == GrupoPisCofins.ALIQUOTA
                ? Valores.aplicaAliquota(baseCent, aliquotaBp)
                : 0;
    }

    /**
     * ICMS do item pelo CSOSN do produto, ou o padrao da configuracao. Cada
     * CSOSN tem o seu grupo; um CSOSN fora dos atendidos impede a nota.
     */
    private void preencheIcms(TNFe.InfNFe.Det.Imposto.ICMS icms, LinhaFiscal l,
                              ConfiguracaoFiscal.Parametros p) {
        var produto = l.produto();
        String csosn = primeiroNaoVazio(produto.csosn(), p.csosnPadrao());
        // A product without an origin is written as origin "0".
        String origem = primeiroNaoVazio(produto.origem(), "0");
        // A null CSOSN throws NullPointerException, and any value not listed here throws
        // NotaImpossivel.
        switch (csosn) {
            case "101" -> {
                CalculoIcms.Resultado calculo = CalculoIcms.calcular(
                        new CalculoIcms.Tributacao(csosn, produto.aliquotaCreditoBp(), 0, 0),
                        l.liquidoCent());
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 sn = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101();
                sn.setOrig(origem);
                sn.setCSOSN(csosn);
                sn.setPCredSN(percentual(calculo.aliquotaCreditoBp()));
                sn.setVCredICMSSN(dinheiro(calculo.creditoIcmsCent()));
                icms.setICMSSN101(sn);
            }
            // These four CSOSNs share the ICMSSN102 group.
            case "102", "103", "300", "400" -> {
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 sn = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102();
                sn.setOrig(origem);
                sn.setCSOSN(csosn);
                icms.setICMSSN102(sn);
            }
            case "500" -> {
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 sn = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500();
                sn.setOrig(origem);
                sn.setCSOSN(csosn);
                icms.setICMSSN500(sn);
            }
            case "900" -> {
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 sn = new TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900();
                sn.setOrig(origem);
                sn.setCSOSN(csosn);
                icms.setICMSSN900(sn);
            }
            default -> throw new NotaImpossivel("\"" + produto.descricao()
                    + "\" está com CSOSN " + csosn + ", que a nota não pode levar.");
        }
    }

    TNFe.InfNFe.Total total(Totais t) {
        return total(t, null);
    }

    /** Com a reforma, o IBSCBSTot (o agregado do grupo por item). Sem ela,
     *  omitido. */
    TNFe.InfNFe.Total total(Totais t, ReformaTributaria.Calculo ibsCbs) {
        TNFe.InfNFe.Total.ICMSTot tot = new TNFe.InfNFe.Total.ICMSTot();
        // None of the CSOSN groups built here fill vBC or vICMS, so those totals are always zero.
        // The 101 credit is not added to any total.
        tot.setVBC(dinheiro(0));
        tot.setVICMS(dinheiro(0));
        tot.setVICMSDeson(dinheiro(0));
        tot.setVFCP(dinheiro(0));
        tot.setVBCST(dinheiro(0));
        tot.setVST(dinheiro(0));
        tot.setVFCPST(dinheiro(0));
        tot.setVFCPSTRet(dinheiro(0));
        tot.setVProd(dinheiro(t.produtosCent()));
        tot.setVFrete(dinheiro(0));
        tot.setVSeg(dinheiro(0));
        tot.setVDesc(dinheiro(t.descontoCent()));
        tot.setVII(dinheiro(0));
        tot.setVIPI(dinheiro(0));
        tot.setVIPIDevol(dinheiro(0));
        tot.setVPIS(dinheiro(t.pisCent()));
        tot.setVCOFINS(dinheiro(t.cofinsCent()));
        tot.setVOutro(dinheiro(t.acrescimoCent()));
        // vNF is vProd - vDesc + vOutro, each summed from the item fields, so it agrees with the
        // det values.
        tot.setVNF(dinheiro(t.notaCent()));

        TNFe.InfNFe.Total total = new TNFe.InfNFe.Total();
        total.setICMSTot(tot);
        if (ibsCbs != null) {
            total.setIBSCBSTot(ibsCbs.totais());
        }
        return total;
    }

    /**
     * Um detPag por pagamento da venda, com o valor entregue (pago + troco).
     * O que passar do total da nota sai como vTroco.
     */
    private TNFe.InfNFe.Pag pagamentos(Venda venda, long totalNotaCent) {
        TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();
        long pago = 0;
        for (var pagamento : venda.pagamentos()) {
            TNFe.InfNFe.Pag.DetPag det = new TNFe.InfNFe.Pag.DetPag();
            // Forma sem codigo fiscal vai como 99 (outros).
            var forma = dados.formaFiscal(pagamento.formaPagamentoId());
            // A blank or null fiscal code becomes 99.
            String tPag = primeiroNaoVazio(forma.codigo(), "99");
            det.setTPag(tPag);
            if ("99".equals(tPag)) {
                // xPag so vai com tPag 99, com ao menos 2 caracteres.
                String nome = textoFiscal(forma.nome(), 60);
                // A name shorter than two characters is replaced by "Outros".
                det.setXPag(nome != null && nome.length() >= 2 ? nome : "Outros");
            }
            // Example: a total of 47.50, paid with valor 47.50 and troco 2.50, gives vPag 50.00.
            // vTroco is then 2.50.
            long valor = pagamento.valorCent() + pagamento.trocoCent();
            det.setVPag(dinheiro(valor));
            if (levaGrupoCard(tPag)) {
                det.setCard(cartao(pagamento));
            }
            pag.getDetPag().add(det);
            pago += valor;
        }
        // An exact payment leaves vTroco out. A payment below the total never reaches here,
        // because exigeVendaEmitivel rejects it first.
        if (pago > totalNotaCent) {
            pag.setVTroco(dinheiro(pago - totalNotaCent));
        }
        return pag;
    }

    static boolean levaGrupoCard(String tPag) {
        return TPAG_COM_CARTAO.contains(tPag);
    }

    /** Grupo card: tpIntegra = 2 (nao integrado), e o CNPJ da credenciadora, a
     *  bandeira e a autorizacao quando houver. */
    private TNFe.InfNFe.Pag.DetPag.Card cartao(VendaPagamento pagamento) {
        TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();
        card.setTpIntegra("2");
        String cnpj = somenteDigitos(pagamento.credenciadoraCnpj());
        // Anything other than 14 digits leaves the CNPJ out.
        if (cnpj != null && cnpj.length() == 14) {
            card.setCNPJ(cnpj);
        }
        bandeira(pagamento.bandeira()).ifPresent(card::setTBand);
        String autorizacao = textoFiscal(pagamento.autorizacao(), 128);
        if (autorizacao != null) {
            card.setCAut(autorizacao);
        }
        return card;
    }

    /** Grupo de medicamento do item, quando o cadastro diz que e remedio. */
    private Optional<TNFe.InfNFe.Det.Prod.Med> medicamento(RepositorioDadosFiscais.ProdutoFiscal produto) {
        if (!produto.ehMedicamento()) {
            return Optional.empty();
        }
        TNFe.InfNFe.Det.Prod.Med med = new TNFe.InfNFe.Det.Prod.Med();
        String codigo = produto.anvisaCodigo();
        // "ISENTO" in any letter case, with or without surrounding spaces, counts as having no
        // registration.
        if (codigo != null && !codigo.isBlank()
                && !"ISENTO".equalsIgnoreCase(codigo.trim())) {
            med.setCProdANVISA(somenteDigitos(codigo));
        } else {
            // Sem registro na ANVISA: ISENTO, com o motivo da isencao.
            med.setCProdANVISA("ISENTO");
            med.setXMotivoIsencao(primeiroNaoVazio(
                    textoFiscal(produto.anvisaMotivoIsencao(), 255),
                    "Medicamento isento de registro na ANVISA"));
        }
        // vPMC is always written, even when it is zero.
        med.setVPMC(dinheiro(produto.precoMaximoConsumidorCent()));
        return Optional.of(med);
    }

    /** Nome da bandeira para o {@code tBand}; bandeira fora da lista vai como 99. */
    private static Optional<String> bandeira(String nome) {
        if (!preenchido(nome)) {
            return Optional.empty();
        }
        // The name is matched trimmed and uppercased. A blank name leaves tBand out.
        return Optional.of(switch (nome.trim().toUpperCase()) {
            case "VISA" -> "01";
            case "MASTERCARD", "MASTER", "MASTER CARD" -> "02";
            case "AMERICAN EXPRESS", "AMEX" -> "03";
            case "SOROCRED" -> "04";
            case "DINERS CLUB", "DINERS" -> "05";
            case "ELO" -> "06";
            case "HIPERCARD" -> "07";
            case "AURA" -> "08";
            case "CABAL" -> "09";
            default -> "99";
        });
    }

    private static boolean preenchido(String texto) {
        return texto != null && !texto.isBlank();
    }

    /**
     * Informacoes complementares: a frase do Simples Nacional e, com
     * {@code fiscal.impostoNoCupom()} ligado, os tributos aproximados.
     */
    private Optional<TNFe.InfNFe.InfAdic> informacoesAdicionais(
            Venda venda, EmpresaServico.Empresa emitente, OffsetDateTime emissao) {
        List<String> frases = new ArrayList<>();
        if (emitente.crt() == 1) {
            // CRT 1 = Simples Nacional.
            frases.add("DOCUMENTO EMITIDO POR ME OU EPP OPTANTE PELO SIMPLES NACIONAL");
        }
        if (tributos != null && fiscal.impostoNoCupom()) {
            // The date is taken in the store's zone.
            TributosAproximados.Resultado t = tributos.comDescontoDaVenda(venda, emissao.toLocalDate());
            if (!t.vazio()) {
                frases.add(("Valor aproximado dos tributos: R$ %s (Federais R$ %s, Estaduais R$ %s, "
                        + "Municipais R$ %s) - Fonte: IBPT%s, conforme Lei 12.741/2012").formatted(
                        comVirgula(t.totalCent()), comVirgula(t.federalCent()),
                        comVirgula(t.estadualCent()), comVirgula(t.municipalCent()),
                        t.versao() == null ? "" : " " + t.versao()));
            }
        }
        if (frases.isEmpty()) {
            return Optional.empty();
        }
        TNFe.InfNFe.InfAdic adic = new TNFe.InfNFe.InfAdic();
        // The phrases are joined first, then cut to 5000 characters.
        adic.setInfCpl(textoFiscal(String.join(" | ", frases), 5000));
        return Optional.of(adic);
    }

    /** Centavos em reais no formato brasileiro: 1728 -> "17,28". */
    private static String comVirgula(long centavos) {
        // Example: 1000000 cents gives "10.000,00".
        return String.format(Locale.of("pt", "BR"), "%,.2f", centavos / 100.0);
    }

    TNFe.InfNFe.Transp semFrete() {
        TNFe.InfNFe.Transp transp = new TNFe.InfNFe.Transp();
        transp.setModFrete("9"); // sem transporte
        return transp;
    }

    /** QR Code e URL de consulta por chave da emissao normal (tpEmis = 1). */
    private TNFe.InfNFeSupl qrCodeNormal(ChaveDeAcesso chave,
                                         ConfiguracaoFiscal.Parametros p) {
        TNFe.InfNFeSupl supl = new TNFe.InfNFeSupl();
        supl.setQrCode(QrCodeNfce.normal(chave.completa(), p.ambiente()));
        supl.setUrlChave(QrCodeNfce.urlDeConsultaPorChave(p.ambiente()));
        return supl;
    }

    // --- regras do produto ----------------------------------------------------

    /**
     * CFOP do item: 5405 para CSOSN 500; senao o padrao da configuracao, ou
     * 5102 se ele estiver vazio.
     */
    private String cfop(RepositorioDadosFiscais.ProdutoFiscal produto,
                        ConfiguracaoFiscal.Parametros p) {
        String csosn = primeiroNaoVazio(produto.csosn(), p.csosnPadrao());
        // CSOSN 500 always gets 5405, whatever cfopPadrao says.
        return "500".equals(csosn) ? "5405" : primeiroNaoVazio(p.cfopPadrao(), "5102");
    }

    private String codigoDoProduto(RepositorioDadosFiscais.ProdutoFiscal produto) {
        // O codigo interno da loja; o id so entra para o item sem codigo.
        return produto.codigoInterno() != null && !produto.codigoInterno().isBlank()
                ? produto.codigoInterno()
                : String.valueOf(produto.id());
    }

    RepositorioDadosFiscais.ProdutoFiscal dadosFiscais(VendaItem item) {
        // An item without a product has no NCM or CSOSN, so it blocks the note.
        if (item.produtoId() == null) {
            throw new NotaImpossivel("O item \"" + item.descricao()
                    + "\" não está ligado a nenhum produto do cadastro — sem isso não há NCM nem CSOSN para a nota.");
        }
        return dados.produto(item.produtoId())
                .orElseThrow(() -> new NotaImpossivel("Produto " + item.produtoId()
                        + " (\"" + item.descricao() + "\") sumiu do cadastro."));
    }

    private void exigeCadastroCompleto(List<VendaItem> itens,
                                       List<RepositorioDadosFiscais.ProdutoFiscal> fiscais,
                                       EmpresaServico.Empresa emitente,
                                       ConfiguracaoFiscal.Parametros p) {
        List<String> problemas = new ArrayList<>();
        if (emitente.codigoMunicipio() == null || emitente.codigoMunicipio().isBlank()) {
            problemas.add("a empresa está sem o código IBGE do município");
        }
        // Cada CFOP que nao e de NFC-e entra uma vez so.
        Set<String> cfopsRecusados = new LinkedHashSet<>();
        for (int i = 0; i < fiscais.size(); i++) {
            List<RegrasDoProduto.Problema> achados = RegrasDoProduto.impedimentos(fiscais.get(i));
            if (!achados.isEmpty()) {
                problemas.add(RegrasDoProduto.frase(itens.get(i).descricao(), achados));
            } else if (!CFOP_DA_NFCE.contains(cfop(fiscais.get(i), p))) {
                cfopsRecusados.add(cfop(fiscais.get(i), p));
            }
        }
        for (String cfop : cfopsRecusados) {
            problemas.add("o CFOP " + cfop + " (fiscal.cfop_padrao) não é aceito em NFC-e — "
                    + "o de venda comum no estado é 5102");
        }
        if (!problemas.isEmpty()) {
            throw new NotaImpossivel("Não dá para emitir a NFC-e desta venda: "
                    + String.join("; ", problemas) + ".");
        }
    }

    /**
     * O limite de valor da NFC-e, o consumidor identificado a partir de
     * R$ 10 mil e pagamentos que cubram o total da nota.
     */
    private void exigeVendaEmitivel(Venda venda, long totalNotaCent, boolean identificado) {
        List<String> problemas = new ArrayList<>();
        // Above the limit, only this message is added. Exactly R$ 200,000.00 passes, and exactly
        // R$ 10,000.00 already requires identification.
        if (totalNotaCent > LIMITE_DA_NFCE_CENT) {
            problemas.add("a venda de R$ " + comVirgula(totalNotaCent)
                    + " passa do limite de R$ 200.000,00 da NFC-e — emita NF-e (modelo 55)");
        } else if (totalNotaCent >= LIMITE_CONSUMIDOR_NAO_IDENTIFICADO_CENT && !identificado) {
            problemas.add("venda de R$ " + comVirgula(totalNotaCent)
                    + " (a partir de R$ 10.000,00) exige o CPF ou CNPJ do consumidor na nota "
                    + "— informe o cliente, com documento válido, e emita de novo");
        }
        if (venda.pagamentos().isEmpty()) {
            problemas.add("a venda não tem pagamento registrado");
        } else {
            long pago = venda.pagamentos().stream()
                    .mapToLong(pg -> pg.valorCent() + pg.trocoCent()).sum();
            if (pago < totalNotaCent) {
                problemas.add("os pagamentos (R$ " + comVirgula(pago)
                        + ") não cobrem o total da nota (R$ " + comVirgula(totalNotaCent) + ")");
            }
        }
        if (!problemas.isEmpty()) {
            throw new NotaImpossivel("Não dá para emitir a NFC-e desta venda: "
                    + String.join("; ", problemas) + ".");
        }
    }

    // --- formatacao do que o layout pede como string ---------------------------

    private static String dinheiro(long centavos) {
        return Valores.reais(centavos).toPlainString();
    }

    /** Aliquota em cent de ponto vira percentual a 2 casas: 1625 bp -> "16.25". */
    private static String percentual(long centesimosDePonto) {
        // Example: 7 bp gives "0.07".
        return BigDecimal.valueOf(centesimosDePonto)
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP)
                .toPlainString();
    }

    /** O instante do equipamento, com a hora e o offset da loja. */
    static OffsetDateTime noFusoDaLoja(OffsetDateTime instante) {
        // The instant stays the same and the offset changes to the store's: 12:00Z becomes
        // 09:00-03:00.
        return instante.atZoneSameInstant(FUSO_DA_LOJA).toOffsetDateTime();
    }

    static String dataHora(OffsetDateTime emissao) {
        // This converts again, so callers may pass any offset. xxx prints the offset as "-03:00".
        return noFusoDaLoja(emissao).format(DATA_HORA);
    }

    /**
     * Texto como o XML aceita: normalizado (NFKC), com aspas, tracos e
     * marcadores tipograficos trocados pelos simples, controles e espacos
     * especiais viram espaco, o que esta fora do Latin-1 sai sem acento,
     * espacos repetidos juntados e cortado no tamanho. Vazio vira null.
     */
    static String textoFiscal(String texto, int tamanhoMaximo) {
        if (texto == null) {
            return null;
        }
        // NFKC runs first, so compatibility forms are rewritten before the replacements; for
        // example, the ligature ﬁ becomes "fi".
        String t = Normalizer.normalize(texto, Normalizer.Form.NFKC)
                .replaceAll("[\\u2018\\u2019\\u201A\\u201B\\u2032]", "'")    // single '
                .replaceAll("[\\u201C\\u201D\\u201E\\u201F\\u2033]", "\"") // double "
                .replaceAll("[\\u2010-\\u2015\\u2212]", "-")            // en/em dashes
                .replace("\u2022", "-");                               // bullet -> hyphen
        StringBuilder limpo = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Controls and any kind of whitespace become a single space, and runs of spaces are
            // collapsed later.
            if (Character.isISOControl(c) || Character.isWhitespace(c)) {
                limpo.append(' ');
            } else if (c <= 0xFF) {
                // Latin-1 (acentos incluidos) passa direto
                limpo.append(c);
            } else {
                // chars fora do Latin-1 saem sem acento
                String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD)
                        .replaceAll("\\p{M}", "");
                for (int j = 0; j < base.length(); j++) {
                    char b = base.charAt(j);
                    // After NFD strips the marks, only Latin-1 characters are kept. Characters
                    // with no Latin decomposition, including the surrogate halves of characters
                    // outside the BMP, are dropped.
                    if (b >= ' ' && b <= 0xFF && !Character.isISOControl(b)) {
                        limpo.append(b);
                    }
                }
            }
        }
        String resultado = limpo.toString().replaceAll(" {2,}", " ").trim();
        if (resultado.length() > tamanhoMaximo) {
            // The text is cut after collapsing and trimmed again, so it never ends in a space and
            // never exceeds the limit.
            resultado = resultado.substring(0, tamanhoMaximo).trim();
        }
        // An empty result is returned as null, so callers treat blank text as absent.
        return resultado.isEmpty() ? null : resultado;
    }

    private static JAXBContext criaContexto() {
        try {
            // A failure here happens during class initialization. It surfaces as
            // ExceptionInInitializerError and leaves the class unusable.
            return JAXBContext.newInstance(TNFe.class);
        } catch (JAXBException e) {
            throw new IllegalStateException("JAXB não conseguiu ler o modelo da NFC-e", e);
        }
    }

    /** Sorteia o cNF (8 digitos) ate sair um permitido. */
    static String sorteiaCodigoNumerico(long numeroDaNota) {
        String codigo;
        do {
            // nextInt(100_000_000) gives 0 to 99,999,999, and %08d pads on the left, so every draw
            // has exactly eight digits. The loop repeats only for the rejected patterns.
            codigo = "%08d".formatted(SORTEIO.nextInt(100_000_000));
        } while (codigoNumericoProibido(codigo, numeroDaNota));
        return codigo;
    }

    /**
     * cNF que nao pode ser usado: fora de 8 digitos, igual ao numero da nota,
     * com todos os digitos iguais ou em sequencia crescente.
     */
    static boolean codigoNumericoProibido(String cNF, long nNF) {
        // A null value, any length other than eight, or any non-digit is rejected here. This is
        // why parseLong below cannot fail.
        if (cNF == null || !cNF.matches("\\d{8}")) {
            return true;
        }
        // The comparison is numeric, so note number 42 rejects "00000042".
        if (Long.parseLong(cNF) == nNF) {
            return true;
        }
        // Digitos todos iguais (00000000, 77777777).
        if (cNF.chars().distinct().count() == 1) {
            return true;
        }
        // Sequencia crescente, com o 9 voltando para o 0.
        for (int i = 1; i < cNF.length(); i++) {
            int anterior = cNF.charAt(i - 1) - '0';
            // Each digit must be the previous digit plus one, with 9 followed by 0. The first
            // break in that chain allows the code. "12345678" and "78901234" are rejected, while
            // "12345679" is allowed.
            if (cNF.charAt(i) - '0' != (anterior + 1) % 10) {
                return false;
            }
        }
        return true;
    }

    private static String primeiroNaoVazio(String preferido, String alternativa) {
        // Only the preferred value is trimmed. The alternative is returned as given, even if it is
        // null.
        return preferido == null || preferido.isBlank() ? alternativa : preferido.trim();
    }

    private static String somenteDigitos(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String vazioParaNulo(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
