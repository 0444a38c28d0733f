package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.cadastro.Clientes;
import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.fiscal.ChaveDeAcesso;
import br.com.norberel.pdv.fiscal.RegrasDoProduto;
import br.com.norberel.pdv.venda.VendaItem;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEndereco;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TUf;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Monta a NF-e modelo 55. Os itens, os tributos, o emitente, o total e o transporte vêm do
 * mesmo {@link MontadorNfce} da NFC-e; aqui entram o que só a NF-e pede — o destinatário com
 * o endereço completo, o CFOP de cada item e a forma de pagamento.
 */
@Service
public class MontadorNfe55 {

	private static final String VERSAO_XML = "4.00";
	private static final int MODELO = 55;
	/** Nome do destinatário exigido nas notas de homologação. */
	static final String DESTINATARIO_HOMOLOGACAO =
			"NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";

	private final ConfiguracaoFiscal fiscal;
	private final MontadorNfce montadorDeItens;

	/** Quem recebe a nota. A NF-e não é montada sem isto. */
	public record Destinatario(
			String documento, String nome, String inscricaoEstadual, String indicadorIe,
			String logradouro, String numero, String complemento, String bairro,
			String codigoMunicipio, String municipio, String uf, String cep, String telefone) {}

	/** A NF-e montada, com a chave, o número, o total e a hora de emissão no fuso da loja. */
	public record NotaMontada(
			TNFe nfe, ChaveDeAcesso chave, long numero, long totalCent, OffsetDateTime emissao) {}

	/** Nota que não pode ser montada: sem item, destinatário incompleto ou item com impedimento no cadastro. */
	public static class NfeImpossivel extends RuntimeException {
		public NfeImpossivel(String mensagem) {
			super(mensagem);
		}
	}

	public MontadorNfe55(ConfiguracaoFiscal fiscal, MontadorNfce montadorDeItens) {
		this.fiscal = fiscal;
		this.montadorDeItens = montadorDeItens;
	}

	/**
	 * Como o cliente paga: o código {@code tPag} da nota e se a venda é a prazo
	 * ({@code indPag}). Código que não se reconhece cai em {@link #A_PRAZO}.
	 */
	public enum Pagamento {
		A_PRAZO("05", true), DINHEIRO("01", false), PIX("17", false),
		CARTAO_CREDITO("03", false), CARTAO_DEBITO("04", false), BOLETO("15", true);

		private final String tPag;
		private final boolean aPrazo;

		Pagamento(String tPag, boolean aPrazo) {
			this.tPag = tPag;
			this.aPrazo = aPrazo;
		}

		public String tPag() {
			return tPag;
		}

		public static Pagamento de(String codigo) {
			if (codigo != null) {
				for (Pagamento p : values()) {
					if (p.tPag.equals(codigo.trim()) || p.name().equalsIgnoreCase(codigo.trim())) {
						return p;
					}
				}
			}
			return A_PRAZO;
		}
	}

	/**
	 * Monta a NF-e a prazo, sem dizer se o destinatário é consumidor final.
	 *
	 * @param naturezaOperacao o texto da nota; em branco sai "VENDA".
	 */
	public NotaMontada monta(List<VendaItem> itens, Destinatario destino, long numero, int serie,
			String naturezaOperacao, long descontoCent, String informacoesAdicionais,
			OffsetDateTime emissao) {
		return monta(itens, destino, numero, serie, naturezaOperacao, descontoCent,
				informacoesAdicionais, emissao, Pagamento.A_PRAZO, null);
	}

	/**
	 * Monta o XML da NF-e inteiro.
	 *
	 * @param pagamento {@code null} vale como {@link Pagamento#A_PRAZO}.
	 * @param consumidorFinal só conta para destinatário contribuinte; {@code null} vale como sim.
	 */
	public NotaMontada monta(List<VendaItem> itens, Destinatario destino, long numero, int serie,
			String naturezaOperacao, long descontoCent, String informacoesAdicionais,
			OffsetDateTime emissao, Pagamento pagamento, Boolean consumidorFinal) {
		ConfiguracaoFiscal.Parametros p = fiscal.parametros();
		EmpresaServico.Empresa emitente = fiscal.emitente();

		if (itens.isEmpty()) {
			throw new NfeImpossivel("Nota sem item n\u00e3o vai para a SEFAZ.");
		}
		conferirDestinatario(destino);

		List<RepositorioDadosFiscais.ProdutoFiscal> fiscais = itens.stream()
				.map(montadorDeItens::dadosFiscais).toList();
		exigeCadastroDosItens(itens, fiscais);

		// Os tributos são decididos pelo mesmo montador da NFC-e.
		List<MontadorNfce.LinhaFiscal> linhas =
				montadorDeItens.linhas(itens, fiscais, p, descontoCent, 0L);
		MontadorNfce.Totais totais = MontadorNfce.Totais.de(linhas);

		OffsetDateTime naLoja = MontadorNfce.noFusoDaLoja(emissao);
		ChaveDeAcesso chave = new ChaveDeAcesso(emitente.codigoUf(), naLoja.toLocalDate(),
				emitente.cnpj(), MODELO, serie, numero, 1, MontadorNfce.sorteiaCodigoNumerico(numero));

		TNFe nfe = new TNFe();
		TNFe.InfNFe inf = new TNFe.InfNFe();
		inf.setVersao(VERSAO_XML);
		inf.setId("NFe" + chave.completa());

		boolean interestadual = destino.uf() != null && emitente.uf() != null
				&& !destino.uf().trim().equalsIgnoreCase(emitente.uf().trim());
		// Contribuinte com IE só é consumidor final quando isso é dito; os demais sempre são.
		boolean contribuinte = "1".equals(destino.indicadorIe());
		boolean finalDeVerdade = !contribuinte || consumidorFinal == null || consumidorFinal;
		inf.setIde(ide(emitente, chave, numero, serie, naturezaOperacao, naLoja,
				interestadual, finalDeVerdade));
		inf.setEmit(montadorDeItens.emit(emitente, p));
		inf.setDest(destinatario(destino, p.homologacao()));
		String cfopConfigurado = fiscal.cfopDaNfe();
		ReformaTributaria.Calculo ibsCbs = montadorDeItens.calculoIbsCbs();
		for (int i = 0; i < linhas.size(); i++) {
			TNFe.InfNFe.Det det = montadorDeItens.det(i + 1, linhas.get(i), p, ibsCbs);
			det.getProd().setCFOP(cfopDoItem(fiscais.get(i), p, cfopConfigurado, interestadual));
			inf.getDet().add(det);
		}
		long totalNota = totais.notaCent();
		inf.setTotal(montadorDeItens.total(totais, ibsCbs));
		inf.setTransp(montadorDeItens.semFrete());
		inf.setPag(pagamento(pagamento == null ? Pagamento.A_PRAZO : pagamento, totalNota));
		if (informacoesAdicionais != null && !informacoesAdicionais.isBlank()) {
			TNFe.InfNFe.InfAdic adic = new TNFe.InfNFe.InfAdic();
			adic.setInfCpl(MontadorNfce.textoFiscal(informacoesAdicionais, 5000));
			inf.setInfAdic(adic);
		}
		nfe.setInfNFe(inf);
		return new NotaMontada(nfe, chave, numero, totalNota, naLoja);
	}

	private TNFe.InfNFe.Ide ide(EmpresaServico.Empresa emitente, ChaveDeAcesso chave, long numero,
			int serie, String natureza, OffsetDateTime emissao, boolean interestadual,
			boolean consumidorFinal) {
		TNFe.InfNFe.Ide ide = new TNFe.InfNFe.Ide();
		ide.setCUF(String.valueOf(emitente.codigoUf()));
		ide.setCNF(chave.codigoNumerico());
		ide.setNatOp(natureza == null || natureza.isBlank() ? "VENDA" : natureza.trim());
		ide.setMod(String.valueOf(MODELO));
		ide.setSerie(String.valueOf(serie));
		ide.setNNF(String.valueOf(numero));
		ide.setDhEmi(MontadorNfce.dataHora(emissao));
		ide.setDhSaiEnt(MontadorNfce.dataHora(emissao));
		ide.setTpNF("1");
		// Destinatário noutro estado faz a operação interestadual.
		ide.setIdDest(interestadual ? "2" : "1");
		ide.setCMunFG(emitente.codigoMunicipio());
		ide.setTpImp("1");
		ide.setTpEmis("1");
		ide.setCDV(chave.completa().substring(43));
		ide.setTpAmb(String.valueOf(fiscal.parametros().ambiente()));
		ide.setFinNFe("1");
		ide.setIndFinal(consumidorFinal ? "1" : "0");
		// 1 = operação presencial.
		ide.setIndPres("1");
		ide.setProcEmi("0");
		ide.setVerProc("norberel-pdv");
		return ide;
	}

	private TNFe.InfNFe.Dest destinatario(Destinatario d, boolean homologacao) {
		TNFe.InfNFe.Dest dest = new TNFe.InfNFe.Dest();
		String doc = Clientes.documentoNormalizado(d.documento());
		// 14 dígitos é CNPJ; o resto, CPF.
		if (doc.length() == 14) {
			dest.setCNPJ(doc);
		} else {
			dest.setCPF(doc);
		}
		// Em homologação o nome do destinatário é o texto fixo exigido, não o do cadastro.
		dest.setXNome(homologacao
				? DESTINATARIO_HOMOLOGACAO
				: MontadorNfce.textoFiscal(d.nome(), 60));
		dest.setIndIEDest(d.indicadorIe() == null ? "9" : d.indicadorIe());
		if ("1".equals(d.indicadorIe()) && d.inscricaoEstadual() != null
				&& !d.inscricaoEstadual().isBlank()) {
			dest.setIE(somenteDigitos(d.inscricaoEstadual()));
		}
		TEndereco ender = new TEndereco();
		ender.setXLgr(MontadorNfce.textoFiscal(d.logradouro(), 60));
		String numero = MontadorNfce.textoFiscal(d.numero(), 60);
		ender.setNro(numero == null ? "SN" : numero);
		ender.setXCpl(MontadorNfce.textoFiscal(d.complemento(), 60));
		ender.setXBairro(MontadorNfce.textoFiscal(d.bairro(), 60));
		ender.setCMun(d.codigoMunicipio());
		ender.setXMun(MontadorNfce.textoFiscal(d.municipio(), 60));
		ender.setUF(TUf.fromValue(d.uf().trim().toUpperCase(Locale.ROOT)));
		ender.setCEP(somenteDigitos(d.cep()));
		ender.setCPais("1058");
		ender.setXPais("BRASIL");
		if (d.telefone() != null && !d.telefone().isBlank()) {
			ender.setFone(somenteDigitos(d.telefone()));
		}
		dest.setEnderDest(ender);
		return dest;
	}

	/** O grupo de pagamento: uma só forma, com o total da nota. */
	private TNFe.InfNFe.Pag pagamento(Pagamento forma, long totalCent) {
		TNFe.InfNFe.Pag pag = new TNFe.InfNFe.Pag();
		TNFe.InfNFe.Pag.DetPag det = new TNFe.InfNFe.Pag.DetPag();
		det.setIndPag(forma.aPrazo ? "1" : "0");
		det.setTPag(forma.tPag());
		det.setVPag(Valores.reais(totalCent).setScale(2).toPlainString());
		if (MontadorNfce.levaGrupoCard(forma.tPag())) {
			TNFe.InfNFe.Pag.DetPag.Card card = new TNFe.InfNFe.Pag.DetPag.Card();
			// 2: pagamento não integrado ao sistema.
			card.setTpIntegra("2");
			det.setCard(card);
		}
		pag.getDetPag().add(det);
		return pag;
	}

	// =========================================================================
	// CFOP do item
	// =========================================================================

	/** CSOSN/CST de mercadoria com ICMS já cobrado por substituição tributária. */
	private static final Set<String> COM_ST_SUBSTITUIDO = Set.of("500", "60");
	/** CSOSN/CST de mercadoria em que o emitente é o substituto tributário. */
	private static final Set<String> COM_ST_SUBSTITUTO = Set.of("201", "202", "203", "10", "30", "70");

	/** Finais de CFOP próprios da substituição tributária. */
	private static final Set<String> FINAIS_DE_ST = Set.of("401", "403", "405");

	/**
	 * O CFOP do item a partir do CFOP configurado e do CSOSN do produto: substituído vai para
	 * o final 405, substituto para 401 ou 403, e os demais não ficam com final de ST. O
	 * primeiro dígito diz se a operação é dentro ou fora do estado.
	 */
	static String cfopDoItem(RepositorioDadosFiscais.ProdutoFiscal produto,
							 ConfiguracaoFiscal.Parametros p, String configurado,
							 boolean interestadual) {
		String csosn = produto.csosn() == null || produto.csosn().isBlank()
				? p.csosnPadrao() : produto.csosn();
		String base = configurado != null && configurado.trim().length() == 4 ? configurado.trim() : "5102";
		String fim = base.substring(1);
		String escolhido;
		if (COM_ST_SUBSTITUIDO.contains(csosn)) {
			escolhido = "405".equals(fim) ? fim : "405";
		} else if (COM_ST_SUBSTITUTO.contains(csosn)) {
			escolhido = "401".equals(fim) || "403".equals(fim) ? fim : "403";
		} else {
			escolhido = FINAIS_DE_ST.contains(fim) ? "102" : fim;
		}
		return (interestadual ? "6" : "5") + escolhido;
	}

	/**
	 * Confere o destinatário antes de montar: documento completo e com dígito verificador
	 * válido, nome, endereço, código IBGE do município e CEP.
	 */
	void conferirDestinatario(Destinatario d) {
		if (d == null) {
			throw new NfeImpossivel("A NF-e precisa de destinat\u00e1rio. Escolha o cliente.");
		}
		String doc = Clientes.documentoNormalizado(d.documento());
		if (doc.length() != 11 && doc.length() != 14) {
			throw new NfeImpossivel("O CNPJ/CPF do destinat\u00e1rio est\u00e1 incompleto: \""
					+ d.documento() + "\".");
		}
		if (!Clientes.documentoValido(doc)) {
			throw new NfeImpossivel("O CNPJ/CPF do destinat\u00e1rio n\u00e3o existe \u2014 o d\u00edgito "
					+ "verificador n\u00e3o fecha: \"" + d.documento() + "\".");
		}
		exigir(d.nome(), "raz\u00e3o social do destinat\u00e1rio");
		exigir(d.logradouro(), "endere\u00e7o do destinat\u00e1rio");
		exigir(d.bairro(), "bairro do destinat\u00e1rio");
		exigir(d.municipio(), "munic\u00edpio do destinat\u00e1rio");
		exigir(d.uf(), "UF do destinat\u00e1rio");
		if (d.codigoMunicipio() == null || d.codigoMunicipio().length() != 7) {
			throw new NfeImpossivel("Falta o c\u00f3digo IBGE do munic\u00edpio do destinat\u00e1rio (7 d\u00edgitos).");
		}
		if (somenteDigitos(d.cep()).length() != 8) {
			throw new NfeImpossivel("O CEP do destinat\u00e1rio est\u00e1 incompleto.");
		}
	}

	private static void exigir(String valor, String oQue) {
		if (valor == null || valor.isBlank()) {
			throw new NfeImpossivel("Falta " + oQue + ".");
		}
	}

	private static String somenteDigitos(String texto) {
		return texto == null ? "" : texto.replaceAll("\\D", "");
	}

	/** Junta os impedimentos de cadastro de todos os itens numa só mensagem. */
	private static void exigeCadastroDosItens(List<VendaItem> itens,
											  List<RepositorioDadosFiscais.ProdutoFiscal> fiscais) {
		List<String> problemas = new ArrayList<>();
		for (int i = 0; i < fiscais.size(); i++) {
			List<RegrasDoProduto.Problema> achados = RegrasDoProduto.impedimentosNaNfe55(fiscais.get(i));
			if (!achados.isEmpty()) {
				problemas.add(RegrasDoProduto.frase(itens.get(i).descricao(), achados));
			}
		}
		if (!problemas.isEmpty()) {
			throw new NfeImpossivel("N\u00e3o d\u00e1 para emitir a NF-e: " + String.join("; ", problemas) + ".");
		}
	}
}
