/*
 * Renders a Brazilian electronic invoice's auxiliary document as one A4 HTML page set, built
 * either from a parsed XML note or from database records. The public database overloads convert
 * cents and thousandths into BigDecimal values and wrap everything in a NotaDoXml, filling what
 * the database lacks with blanks or zeros. Both paths end in the private montar. It splits items
 * into pages with folhas and then writes each page from the section builders. Those builders share
 * the cell, escaping and Brazilian number and date formatters at the bottom. All methods are
 * static and keep no state between calls, so each call returns a complete HTML string.
 */
package br.com.norberel.pdv.fiscal.danfe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * DANFE em A4 (retrato), em HTML.
 *
 * <p>Monta a partir da nota lida do XML ({@link NotaDoXml}) ou, quando o XML
 * não está guardado, a partir dos dados do banco (emitente, destinatário e
 * nota). Não sabe nada de banco, HTTP ou arquivo.</p>
 *
 * <p>Leiaute: tarja, canhoto, cabeçalho (emitente + DANFE), chave de acesso com
 * código de barras, natureza/protocolo, destinatário, fatura, cálculo do
 * imposto, totais de IBS/CBS/IS, transporte, itens e dados adicionais.</p>
 *
 * <p>Para a nota autorizada, o DANFE que vale é o gerado a partir do XML.</p>
 */
public final class DanfeA4 {

    /** Emitente como vem do banco (empresa). */
    public record Emitente(String cnpj, String razaoSocial, String nomeFantasia,
                           String inscricaoEstadual, String endereco, String municipio,
                           String uf, String cep, String telefone) {}

    /** Destinatário; {@code documento} CPF ou CNPJ, com ou sem máscara. */
    public record Destinatario(String documento, String nome, String inscricaoEstadual,
                               String endereco, String municipio, String uf, String cep,
                               String telefone) {}

    /** Um item da nota. Quantidade em milésimos, valores em centavos. */
    public record Item(int sequencia, String codigo, String descricao, String ncm,
                       String cfop, String unidade, long quantidadeMilesimo,
                       long precoUnitarioCent, long totalCent) {}

    /**
     * A nota com os dados guardados no banco. Valores em centavos. Além do
     * cálculo, traz o que deve vir impresso e não está no bloco de totais:
     * série, natureza da operação, status, datas de emissão e autorização,
     * protocolo e informações complementares.
     */
    public record Nota(long id, int modelo, int serie, long numero, String chave,
                       String naturezaOperacao, String cfop, String status,
                       String dataEmissao, String dataAutorizacao, String protocolo,
                       long produtosCent, long descontoCent, long totalCent,
                       String informacoesAdicionais, List<Item> itens) {}

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private DanfeA4() {}

    /** DANFE a partir dos dados do banco, em ambiente de produção. */
    public static String montar(Emitente emitente, Destinatario destino, Nota nota) {
        // Ambiente 1 is passed as the default; tarja treats only ambiente 2 as homologation, so
        // this overload never prints the homologation banner.
        return montar(emitente, destino, nota, 1);
    }

    /**
     * Monta o mesmo leiaute a partir dos dados do banco, para quando o XML da
     * nota não está guardado. O que o banco não tem sai vazio ou zerado.
     */
    public static String montar(Emitente emitente, Destinatario destino, Nota nota, int ambiente) {
        // Each database item becomes a NotaDoXml item: thousandths become a scale-3 BigDecimal and
        // cents a scale-2 one. The CST is blank, the tax columns are zero and there is no IBS/CBS
        // detail, so folhas counts no extra line for these items.
        List<NotaDoXml.Item> itens = new ArrayList<>();
        for (Item i : nota.itens()) {
            itens.add(new NotaDoXml.Item(i.codigo(), i.descricao(), i.ncm(), "", i.cfop(),
                    i.unidade(), milesimos(i.quantidadeMilesimo()), reais(i.precoUnitarioCent()),
                    reais(i.totalCent()), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, null));
        }
        // The emitter's single address string goes into the street slot, and the number,
        // complement and neighbourhood slots stay empty. In the header, endereco therefore prints
        // it alone and bairroCep prints only the CEP.
        NotaDoXml.Pessoa emit = new NotaDoXml.Pessoa(emitente.cnpj(), emitente.razaoSocial(),
                emitente.inscricaoEstadual(), emitente.endereco(), "", "", "",
                emitente.municipio(), emitente.uf(), emitente.cep(), emitente.telefone());
        NotaDoXml.Pessoa dest = new NotaDoXml.Pessoa(destino.documento(), destino.nome(),
                destino.inscricaoEstadual(), destino.endereco(), "", "", "",
                destino.municipio(), destino.uf(), destino.cep(), destino.telefone());
        // Only products, discount and note total come from the database; every other total in the
        // tax block prints as 0,00.
        NotaDoXml.Totais totais = new NotaDoXml.Totais(BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, reais(nota.produtosCent()), BigDecimal.ZERO,
                BigDecimal.ZERO, reais(nota.descontoCent()), BigDecimal.ZERO, BigDecimal.ZERO,
                reais(nota.totalCent()), BigDecimal.ZERO);
        // Freight mode "9" prints as "9 - Sem Ocorrência de Transporte". The zero weights make
        // peso print empty cells.
        NotaDoXml.Transporte transporte = new NotaDoXml.Transporte(
                "9", "", "", "", "", "", "", "", "", "", "", "", "", "", BigDecimal.ZERO, BigDecimal.ZERO);
        // The database key, protocol and authorization date are carried over as they are. The
        // duplicates list is empty, so fatura omits its section.
        NotaDoXml doBanco = new NotaDoXml(nota.chave(), nota.modelo(), nota.serie(), nota.numero(),
                nota.naturezaOperacao(), 1, nota.dataEmissao(), "", ambiente, 1, emit,
                "", dest, itens, totais, transporte, List.of(),
                nota.informacoesAdicionais(), "",
                nota.protocolo(), nota.dataAutorizacao(), "", null);
        // doXml=false makes the page open with the on-screen notice that the DANFE was built from
        // database data.
        return montar(doBanco, nota.status(), false);
    }

    /**
     * Monta o DANFE a partir de uma nota lida do XML ({@link NotaDoXml}).
     *
     * <p>Os itens são repartidos em folhas (ver {@link #folhas}); só a
     * primeira folha traz canhoto, destinatário, totais, transporte e dados
     * adicionais.</p>
     *
     * @param nota {@link NotaDoXml} extraída do XML
     * @param status  status da nota no banco ({@code "autorizada"},
     *     {@code "cancelada"}, ...) — define a tarja
     */
    public static String montar(NotaDoXml nota, String status) {
        // doXml=true skips the notice; status alone drives the banner chosen by tarja.
        return montar(nota, status, true);
    }

    /**
     * Pages come from folhas, which always returns at least one page. That first page holds the
     * stub, recipient, invoice, tax, IBS/CBS, transport and additional-data blocks. Every page
     * repeats the banner and emitter header with its FOLHA x/y counter.
     */
    private static String montar(NotaDoXml n, String status, boolean doXml) {
        List<List<NotaDoXml.Item>> folhas = folhas(n.itens());

        // The initial capacity is only a sizing hint; the builder grows as needed.
        StringBuilder h = new StringBuilder(16384);
        h.append("<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\">")
                .append("<title>DANFE ").append(numeroFormatado(n.numero())).append("</title>")
                .append(estilo()).append("</head><body>");
        // The notice uses class so-na-tela, which the stylesheet hides under @media print, so it
        // shows on screen but not on paper.
        if (!doXml) {
            h.append("<p class=\"so-na-tela\">Este DANFE foi montado com os dados do banco: o XML")
                    .append(" desta nota n\u00e3o est\u00e1 guardado no sistema. Para a nota autorizada,")
                    .append(" o DANFE que vale \u00e9 o gerado a partir do XML.</p>");
        }

        // Each page is a section.folha; the stylesheet breaks the page after every section except
        // the last.
        for (int f = 0; f < folhas.size(); f++) {
            h.append("<section class=\"folha\">");
            h.append(tarja(n, status));
            if (f == 0) h.append(canhoto(n));
            // folhas.size() is the total page count, so the header shows, for example, FOLHA 2/3
            // on the second of three pages.
            h.append(emitente(n, f + 1, folhas.size()));
            if (f == 0) {
                h.append(destinatario(n));
                h.append(fatura(n));
                h.append(imposto(n));
                h.append(totalIbsCbsIs(n));
                h.append(transporte(n));
            }
            h.append(itens(n, folhas.get(f)));
            if (f == 0) h.append(adicionais(n));
            h.append("</section>");
        }

        return h.append("</body></html>").toString();
    }

    /**
     * Quebra a lista de itens em folhas. Conta as linhas de cada item pela
     * descrição, a 44 caracteres por linha, mais uma quando o item tem linha
     * de IBS/CBS; a primeira folha aguenta menos linhas que as seguintes
     * porque leva também o cabeçalho e os totais.
     */
    static List<List<NotaDoXml.Item>> folhas(List<NotaDoXml.Item> itens) {
        // Greedy packing: items stay in their original order, and a new page starts only when the
        // next item would overflow the current one.
        List<List<NotaDoXml.Item>> folhas = new ArrayList<>();
        List<NotaDoXml.Item> atual = new ArrayList<>();
        // The first page starts with the smaller capacity; every later page uses the larger one.
        int capacidade = LINHAS_NA_PRIMEIRA_FOLHA;
        int usadas = 0;
        for (NotaDoXml.Item item : itens) {
            // Ceiling division of the description length by the characters per line, with at least
            // one line. A 100-character description gives (100+43)/44 = 3 lines, and an empty or
            // null one counts as 1.
            int linhas = Math.max(1, (texto(item.descricao()).length() + CARACTERES_POR_LINHA - 1) / CARACTERES_POR_LINHA);
            // The IBS/CBS detail row printed under the item takes one more line: the 100-character
            // item above counts 4.
            if (item.ibsCbs() != null) linhas++;
            // The !atual.isEmpty() check means a page is never closed empty. An item taller than
            // the whole capacity still lands alone on the current page instead of looping.
            if (usadas + linhas > capacidade && !atual.isEmpty()) {
                folhas.add(atual);
                atual = new ArrayList<>();
                capacidade = LINHAS_NAS_OUTRAS_FOLHAS;
                usadas = 0;
            }
            atual.add(item);
            usadas += linhas;
        }
        // The last page is always added, so an empty item list yields one empty page, and itens
        // prints its "no items" row there.
        folhas.add(atual);
        return folhas;
    }

    /**
     * Line budgets are measured in the same estimated lines that folhas counts, not in real
     * printed rows.
     */
    static final int LINHAS_NA_PRIMEIRA_FOLHA = 24;
    static final int LINHAS_NAS_OUTRAS_FOLHAS = 64;
    private static final int CARACTERES_POR_LINHA = 44;

    /**
     * Banners can stack. In homologation, a homologation banner comes first, and then a cancelled
     * or not-authorized banner if one applies.
     */
    private static String tarja(NotaDoXml n, String status) {
        StringBuilder t = new StringBuilder();
        if (n.ambiente() == 2) {
            t.append("<div class=\"tarja\">SEM VALOR FISCAL")
                    .append("<small>NF-e emitida em ambiente de homologa&ccedil;&atilde;o</small></div>");
        }
        // A cancelled status wins over every other check, even when the key is blank.
        if ("cancelada".equals(status)) {
            t.append("<div class=\"tarja\">NF-e CANCELADA</div>");
        } else if (!"autorizada".equals(status) || vazio(n.chave())) {
            // Em homologação o "SEM VALOR FISCAL" já saiu na tarja acima.
            if (n.ambiente() != 2) {
                // A null status, any status other than "autorizada", or an authorized note with a
                // blank key all lead here. For example, status "pendente" in production prints the
                // combined no-fiscal-value / not-authorized banner.
                t.append("<div class=\"tarja\">SEM VALOR FISCAL &mdash; N&Atilde;O AUTORIZADA</div>");
            } else {
                t.append("<div class=\"tarja\">N&Atilde;O AUTORIZADA</div>");
            }
        }
        return t.toString();
    }

    /**
     * The receipt stub is printed only on the first page and ends with a dashed tear line
     * (picote).
     */
    private static String canhoto(NotaDoXml n) {
        // A null recipient prints an empty name, so the stub still renders.
        String destinatario = n.destinatario() == null ? "" : n.destinatario().nome();
        return "<table class=\"canhoto\">"
                + "<tr><td colspan=\"2\" class=\"recebemos\">"
                + "RECEBEMOS DE " + esc(n.emitente().nome())
                + " OS PRODUTOS E/OU SERVI&Ccedil;OS CONSTANTES DA NOTA FISCAL ELETR&Ocirc;NICA"
                + " INDICADA AO LADO. EMISS&Atilde;O: " + esc(data(n.dataEmissao()))
                + " &middot; VALOR TOTAL: R$ " + dinheiro(n.totais().valorNota())
                + " &middot; DESTINAT&Aacute;RIO: " + esc(destinatario) + "</td>"
                + "<td rowspan=\"2\" class=\"canhoto-nf\"><div class=\"nfe\">NF-e</div>"
                + "<div class=\"num\">N&ordm; " + numeroFormatado(n.numero()) + "</div>"
                + "<div class=\"num\">S&Eacute;RIE " + n.serie() + "</div></td></tr>"
                + "<tr><td class=\"data-rec\">" + rot("DATA DE RECEBIMENTO") + "</td>"
                + "<td>" + rot("IDENTIFICA&Ccedil;&Atilde;O E ASSINATURA DO RECEBEDOR") + "</td></tr>"
                + "</table><div class=\"picote\"></div>";
    }

    /**
     * Builds the header shared by all pages. It is a three-row table with the emitter block and
     * DANFE identification spanning the rows, beside the barcode, the readable key and the lookup
     * text. It is followed by three bands: operation/protocol, registration numbers and tax
     * regime.
     */
    private static String emitente(NotaDoXml n, int folha, int folhas) {
        NotaDoXml.Pessoa e = n.emitente();
        StringBuilder h = new StringBuilder();
        h.append("<table class=\"topo\"><tr>")
                .append("<td class=\"emit\" rowspan=\"3\"><div class=\"razao\">").append(esc(e.nome())).append("</div>")
                .append("<div class=\"ender\">").append(esc(endereco(e))).append("<br>")
                .append(esc(bairroCep(e))).append("<br>")
                .append(esc(texto(e.municipio()))).append(" - ").append(esc(texto(e.uf())))
                .append(vazio(e.telefone()) ? "" : " &middot; Fone: " + esc(telefone(e.telefone())))
                .append("</div></td>")
                .append("<td class=\"ident\" rowspan=\"3\"><div class=\"titulo\">DANFE</div>")
                .append("<div class=\"sub\">DOCUMENTO AUXILIAR DA<br>NOTA FISCAL ELETR&Ocirc;NICA</div>")
                .append("<div class=\"es\"><span>0 - ENTRADA<br>1 - SA&Iacute;DA</span>")
                .append("<span class=\"tp\">").append(n.tipoNota()).append("</span></div>")
                .append("<div class=\"num\">N&ordm; ").append(numeroFormatado(n.numero())).append("</div>")
                .append("<div class=\"num\">S&Eacute;RIE ").append(n.serie()).append("</div>")
                .append("<div class=\"folha-de\">FOLHA ").append(folha).append("/").append(folhas).append("</div></td>")
                .append("<td class=\"chave\">").append(barras(n.chave())).append("</td></tr>")
                .append("<tr><td class=\"chave\">").append(rot("CHAVE DE ACESSO"))
                .append("<div class=\"valor-chave\">").append(chaveLegivel(n.chave())).append("</div></td></tr>")
                .append("<tr><td class=\"consulta\">Consulta de autenticidade no portal nacional")
                .append(" da NF-e www.nfe.fazenda.gov.br/portal ou no site da Sefaz Autorizadora")
                .append("</td></tr></table>");

        // The protocol cell uses celulaHtml because protocolo already returns escaped HTML with
        // entities; passing it through celula would escape those entities again.
        h.append("<table class=\"faixa\"><tr>")
                .append(celula("NATUREZA DA OPERA&Ccedil;&Atilde;O", n.naturezaOperacao(), "w60"))
                .append(celulaHtml("PROTOCOLO DE AUTORIZA&Ccedil;&Atilde;O DE USO", protocolo(n), ""))
                .append("</tr></table>");

        h.append("<table class=\"faixa\"><tr>")
                .append(celula("INSCRI&Ccedil;&Atilde;O ESTADUAL", e.inscricaoEstadual(), ""))
                .append(celula("INSC. ESTADUAL DO SUBST. TRIBUT.", n.ieSubstituto(), ""))
                .append(celula("CNPJ / CPF", documento(e.documento()), ""))
                .append("</tr></table>");

        // A célula do regime de apuração do IBS e da CBS sai sempre vazia.
        h.append("<table class=\"faixa\"><tr>")
                .append(celula("C&Oacute;DIGO DO REGIME TRIBUT&Aacute;RIO", regime(n.crt()), "w60"))
                .append(celula("TIPO DE REGIME DE APURA&Ccedil;&Atilde;O DO IBS E DA CBS", "", ""))
                .append("</tr></table>");
        return h.toString();
    }

    private static String destinatario(NotaDoXml n) {
        // A null recipient becomes a Pessoa with every field empty, so each cell prints &nbsp;
        // instead of failing.
        NotaDoXml.Pessoa d = n.destinatario() == null
                ? new NotaDoXml.Pessoa("", "", "", "", "", "", "", "", "", "", "") : n.destinatario();
        return secao("DESTINAT&Aacute;RIO / REMETENTE")
                + "<table class=\"faixa\"><tr>"
                + celula("NOME / RAZ&Atilde;O SOCIAL", d.nome(), "w50")
                + celula("CNPJ / CPF", documento(d.documento()), "")
                + celula("DATA DA EMISS&Atilde;O", data(n.dataEmissao()), "")
                + "</tr></table><table class=\"faixa\"><tr>"
                + celula("ENDERE&Ccedil;O", endereco(d), "w45")
                + celula("BAIRRO / DISTRITO", d.bairro(), "")
                + celula("CEP", cep(d.cep()), "")
                + celula("DATA DA SA&Iacute;DA/ENTRADA", data(n.dataSaida()), "")
                + "</tr></table><table class=\"faixa\"><tr>"
                + celula("MUNIC&Iacute;PIO", d.municipio(), "w35")
                + celula("FONE / FAX", telefone(d.telefone()), "")
                + celula("UF", d.uf(), "")
                + celula("INSCRI&Ccedil;&Atilde;O ESTADUAL", d.inscricaoEstadual(), "")
                + celula("HORA DA SA&Iacute;DA/ENTRADA", hora(n.dataSaida()), "")
                + "</tr></table>";
    }

    private static String fatura(NotaDoXml n) {
        // With no duplicates the section, title included, is left out entirely.
        if (n.duplicatas().isEmpty()) return "";
        StringBuilder h = new StringBuilder(secao("FATURA / DUPLICATAS"))
                .append("<table class=\"faixa\"><tr>");
        // All duplicates share a single table row, one cell each, with number in the label and due
        // date plus value in the body.
        for (NotaDoXml.Duplicata d : n.duplicatas()) {
            h.append(celula("N&ordm; " + esc(d.numero()),
                    data(d.vencimento()) + " \u00b7 R$ " + dinheiro(d.valor()), ""));
        }
        return h.append("</tr></table>").toString();
    }

    /** Bloco de cálculo do imposto com os totais da nota, em duas linhas. */
    private static String imposto(NotaDoXml n) {
        // Every value goes through dinheiro, so a null total prints 0,00 rather than an empty
        // cell.
        NotaDoXml.Totais t = n.totais();
        return secao("C&Aacute;LCULO DO IMPOSTO")
                + "<table class=\"faixa valores\"><tr>"
                + celula("BASE DE C&Aacute;LC. DO ICMS", dinheiro(t.baseIcms()), "")
                + celula("VALOR DO ICMS", dinheiro(t.valorIcms()), "")
                + celula("BASE DE C&Aacute;LC. ICMS S.T.", dinheiro(t.baseIcmsSt()), "")
                + celula("VALOR DO ICMS SUBST.", dinheiro(t.valorIcmsSt()), "")
                + celula("V. APROX. TRIBUTOS", dinheiro(t.tributosAproximados()), "")
                + celula("VALOR TOTAL DOS PRODUTOS", dinheiro(t.valorProdutos()), "")
                + "</tr><tr>"
                + celula("VALOR DO FRETE", dinheiro(t.frete()), "")
                + celula("VALOR DO SEGURO", dinheiro(t.seguro()), "")
                + celula("DESCONTO", dinheiro(t.desconto()), "")
                + celula("OUTRAS DESPESAS", dinheiro(t.outras()), "")
                + celula("VALOR TOTAL IPI", dinheiro(t.valorIpi()), "")
                + celula("VALOR TOTAL DA NOTA", dinheiro(t.valorNota()), "total")
                + "</tr></table>";
    }

    /**
     * Totais de IBS, CBS e IS. O bloco sai sempre; as células ficam vazias
     * quando a nota não traz esses totais.
     */
    private static String totalIbsCbsIs(NotaDoXml n) {
        // Without reform totals (r is null), each cell gets an empty string, which celula turns
        // into &nbsp;.
        NotaDoXml.TotaisReforma r = n.reforma();
        return secao("TOTAL DO IBS / CBS / IS")
                + "<table class=\"faixa valores\"><tr>"
                + celula("VALOR DA CBS", r == null ? "" : dinheiroOuNada(r.valorCbs()), "")
                + celula("VALOR DO IBS UF", r == null ? "" : dinheiroOuNada(r.valorIbsUf()), "")
                + celula("VALOR DO IBS MUNIC&Iacute;PIO", r == null ? "" : dinheiroOuNada(r.valorIbsMun()), "")
                + celula("VALOR DO IMPOSTO SELETIVO", r == null ? "" : dinheiroOuNada(r.valorIs()), "")
                + "</tr></table>";
    }

    private static String dinheiroOuNada(BigDecimal v) {
        // Unlike dinheiro, a null value gives an empty string here instead of 0,00.
        return v == null ? "" : dinheiro(v);
    }

    /** Percentual no formato brasileiro, com no mínimo duas casas: "8,40%", "0,125%". */
    private static String percentualOuNada(BigDecimal v) {
        // Values with fewer than two significant decimals are padded to two, and longer ones keep
        // their significant decimals unrounded. For example, 8.4 has scale 1 and becomes "8,40%",
        // while 0.1250 strips to 0.125 and stays "0,125%". A value like 100 strips to scale -2, so
        // the original value is set to scale 2, giving "100,00%".
        return v == null ? "" : trocarSeparadores(
                (v.stripTrailingZeros().scale() < 2 ? v.setScale(2, RoundingMode.HALF_UP) : v.stripTrailingZeros())
                        .toPlainString()) + "%";
    }

    private static String regime(String crt) {
        // The code is trimmed before matching, so " 3 " maps to regime 3. Null or unknown codes
        // give "", and the cell prints &nbsp;.
        return switch (crt == null ? "" : crt.trim()) {
            case "1" -> "1 - SIMPLES NACIONAL";
            case "2" -> "2 - SIMPLES NACIONAL, EXCESSO DE SUBLIMITE DE RECEITA BRUTA";
            case "3" -> "3 - REGIME NORMAL";
            case "4" -> "4 - SIMPLES NACIONAL - MICROEMPREENDEDOR INDIVIDUAL (MEI)";
            default -> "";
        };
    }

    private static String transporte(NotaDoXml n) {
        // The transport section is printed on the first page only.
        NotaDoXml.Transporte t = n.transporte();
        return secao("TRANSPORTADOR / VOLUMES TRANSPORTADOS")
                + "<table class=\"faixa\"><tr>"
                + celula("NOME / RAZ&Atilde;O SOCIAL", t.nome(), "w30")
                + celula("FRETE POR CONTA", modalidadeDoFrete(t.modalidade()), "w20")
                + celula("C&Oacute;DIGO ANTT", t.rntc(), "")
                + celula("PLACA DO VE&Iacute;CULO", t.placa(), "")
                + celula("UF", t.ufVeiculo(), "")
                + celula("CNPJ / CPF", documento(t.documento()), "")
                + "</tr></table>"
                + "<table class=\"faixa\"><tr>"
                + celula("ENDERE&Ccedil;O", t.endereco(), "w40")
                + celula("MUNIC&Iacute;PIO", t.municipio(), "")
                + celula("UF", t.uf(), "")
                + celula("INSCRI&Ccedil;&Atilde;O ESTADUAL", t.inscricaoEstadual(), "")
                + "</tr></table>"
                + "<table class=\"faixa\"><tr>"
                + celula("QUANTIDADE", t.quantidade(), "")
                + celula("ESP&Eacute;CIE", t.especie(), "")
                + celula("MARCA", t.marca(), "")
                + celula("NUMERA&Ccedil;&Atilde;O", t.numeracao(), "")
                + celula("PESO BRUTO", peso(t.pesoBruto()), "")
                + celula("PESO L&Iacute;QUIDO", peso(t.pesoLiquido()), "")
                + "</tr></table>";
    }

    /** Código de transp/modFrete em texto ("0" → "0 - Por conta do ..."). */
    static String modalidadeDoFrete(String modFrete) {
        // Unlike regime, the code is not trimmed. Null gives "", and any unknown code is printed
        // as received.
        return switch (modFrete == null ? "" : modFrete) {
            case "0" -> "0 - Por conta do Remetente (CIF)";
            case "1" -> "1 - Por conta do Destinat\u00e1rio (FOB)";
            case "2" -> "2 - Por conta de Terceiros";
            case "3" -> "3 - Pr\u00f3prio por conta do Remetente";
            case "4" -> "4 - Pr\u00f3prio por conta do Destinat\u00e1rio";
            case "9" -> "9 - Sem Ocorr\u00eancia de Transporte";
            default -> modFrete == null ? "" : modFrete;
        };
    }

    /**
     * Writes one 15-column table per page from the items passed in. The IBS/CBS detail row uses
     * one empty cell plus a colspan of 14 to keep the same width.
     */
    private static String itens(NotaDoXml n, List<NotaDoXml.Item> itens) {
        // This checks every item in the note, not just this page's items, so all pages share the
        // same O/CSOSN or O/CST header. A four-character CST on any item switches the label.
        boolean simples = n.itens().stream().anyMatch(i -> texto(i.cst()).length() == 4);
        StringBuilder h = new StringBuilder(secao("DADOS DOS PRODUTOS / SERVI&Ccedil;OS"))
                .append("<table class=\"itens\"><thead><tr>")
                .append("<th>C&Oacute;DIGO</th>")
                .append("<th class=\"desc\">DESCRI&Ccedil;&Atilde;O DO PRODUTO / SERVI&Ccedil;O</th>")
                .append("<th>NCM/SH</th><th>").append(simples ? "O/CSOSN" : "O/CST").append("</th>")
                .append("<th>CFOP</th><th>UN</th>")
                .append("<th class=\"num\">QUANT.</th><th class=\"num\">VALOR UNIT.</th>")
                .append("<th class=\"num\">VALOR TOTAL</th><th class=\"num\">VALOR DESC.</th>")
                .append("<th class=\"num\">B.C&Aacute;LC. ICMS</th>")
                .append("<th class=\"num\">VALOR ICMS</th><th class=\"num\">VALOR IPI</th>")
                .append("<th class=\"num\">AL&Iacute;Q. ICMS</th>")
                .append("<th class=\"num\">AL&Iacute;Q. IPI</th></tr></thead><tbody>");
        // This only happens when folhas returned its single empty page for a note with no items.
        if (itens.isEmpty()) {
            h.append("<tr><td colspan=\"15\" class=\"vazio\">Nenhum item nesta nota.</td></tr>");
        }
        for (NotaDoXml.Item i : itens) {
            h.append("<tr>")
                    .append("<td>").append(esc(i.codigo())).append("</td>")
                    .append("<td class=\"desc\">").append(esc(i.descricao())).append("</td>")
                    .append("<td>").append(esc(i.ncm())).append("</td>")
                    .append("<td>").append(esc(i.cst())).append("</td>")
                    .append("<td>").append(esc(i.cfop())).append("</td>")
                    .append("<td>").append(esc(i.unidade())).append("</td>")
                    .append("<td class=\"num\">").append(quantidade(i.quantidade())).append("</td>")
                    .append("<td class=\"num\">").append(unitario(i.valorUnitario())).append("</td>")
                    .append("<td class=\"num\">").append(dinheiro(i.valorTotal())).append("</td>")
                    .append("<td class=\"num\">").append(dinheiro(i.desconto())).append("</td>")
                    .append("<td class=\"num\">").append(dinheiro(i.baseIcms())).append("</td>")
                    .append("<td class=\"num\">").append(dinheiro(i.valorIcms())).append("</td>")
                    .append("<td class=\"num\">").append(dinheiro(i.valorIpi())).append("</td>")
                    .append("<td class=\"num\">").append(dinheiro(i.aliquotaIcms())).append("</td>")
                    .append("<td class=\"num\">").append(dinheiro(i.aliquotaIpi())).append("</td>")
                    .append("</tr>");
            // Linha extra logo abaixo do item com o detalhamento de IBS/CBS.
            NotaDoXml.IbsCbs r = i.ibsCbs();
            if (r != null) {
                h.append("<tr class=\"ibscbs\"><td></td><td colspan=\"14\">")
                        .append("[cClassTrib ").append(esc(r.cClassTrib())).append("]")
                        .append(" &middot; BC IBS/CBS ").append(dinheiroOuNada(r.base()))
                        .append(" &middot; IBS UF ").append(percentualOuNada(r.aliquotaIbsUf()))
                        .append(" = ").append(dinheiroOuNada(r.valorIbsUf()))
                        .append(" &middot; IBS MUN ").append(percentualOuNada(r.aliquotaIbsMun()))
                        .append(" = ").append(dinheiroOuNada(r.valorIbsMun()))
                        .append(" &middot; CBS ").append(percentualOuNada(r.aliquotaCbs()))
                        .append(" = ").append(dinheiroOuNada(r.valorCbs()))
                        .append("</td></tr>");
            }
        }
        return h.append("</tbody></table>").toString();
    }

    /**
     * Text for the tax authority comes first. The complementary text follows after a <br> only
     * when both exist. The stylesheet's pre-wrap on .texto keeps line breaks inside each text.
     */
    private static String adicionais(NotaDoXml n) {
        StringBuilder texto = new StringBuilder();
        if (!vazio(n.informacoesAoFisco())) texto.append(esc(n.informacoesAoFisco()));
        if (!vazio(n.informacoesComplementares())) {
            texto.append(texto.isEmpty() ? "" : "<br>").append(esc(n.informacoesComplementares()));
        }
        return secao("DADOS ADICIONAIS")
                + "<table class=\"adicionais\"><tr>"
                + "<td class=\"complementares\">" + rot("INFORMA&Ccedil;&Otilde;ES COMPLEMENTARES")
                + "<div class=\"texto\">" + (texto.isEmpty() ? "&nbsp;" : texto) + "</div></td>"
                + "<td class=\"fisco\">" + rot("RESERVADO AO FISCO") + "</td></tr></table>";
    }

    private static String barras(String chave) {
        // Only a key of exactly 44 digits gets a barcode. Anything else gets an empty placeholder
        // div, which the stylesheet gives a fixed height so the header keeps its layout.
        if (vazio(chave) || !chave.matches("\\d{44}")) {
            return "<div class=\"sem-barras\">&nbsp;</div>";
        }
        return CodigoDeBarras.svg(chave, 11.0);
    }

    private static String protocolo(NotaDoXml n) {
        // With no protocol, the cell shows the awaiting-authorization label. Otherwise it shows
        // the protocol, plus the authorization date and time when present.
        if (vazio(n.protocolo())) return "AGUARDANDO AUTORIZA&Ccedil;&Atilde;O";
        return esc(n.protocolo()) + (vazio(n.dataAutorizacao()) ? "" : " &middot; " + esc(dataHora(n.dataAutorizacao())));
    }

    private static String secao(String titulo) {
        // The title is inserted unescaped because callers pass literal labels that already contain
        // HTML entities.
        return "<div class=\"secao\">" + titulo + "</div>";
    }

    private static String rot(String rotulo) {
        return "<div class=\"rot\">" + rotulo + "</div>";
    }

    private static String celula(String rotulo, String valor, String classe) {
        // The value is escaped, and a blank value becomes &nbsp; so the cell keeps its height. The
        // label is never escaped, since labels carry entities such as &Ccedil;.
        return celulaHtml(rotulo, vazio(valor) ? "&nbsp;" : esc(valor), classe);
    }

    private static String celulaHtml(String rotulo, String valorHtml, String classe) {
        // An empty class string writes a bare <td> with no class attribute.
        return "<td" + (classe.isEmpty() ? "" : " class=\"" + classe + "\"") + ">"
                + rot(rotulo) + "<div class=\"val\">" + valorHtml + "</div></td>";
    }

    /** Chave de 44 dígitos em grupos de 4: a versão que se lê por extenso. */
    static String chaveLegivel(String chave) {
        // A blank key prints an em dash.
        if (chave == null || chave.isBlank()) return "&mdash;";
        StringBuilder saida = new StringBuilder(chave.length() + 12);
        for (int i = 0; i < chave.length(); i++) {
            // A space goes before every character whose index is a multiple of four, except the
            // first. A 44-digit key becomes 11 groups with 10 spaces, within the extra capacity
            // reserved above. The key's content is not validated, only escaped.
            if (i > 0 && i % 4 == 0) saida.append(' ');
            saida.append(chave.charAt(i));
        }
        return esc(saida.toString());
    }

    static String numeroFormatado(long numero) {
        // The number is zero-padded to nine digits and split in threes, so 1234 becomes
        // "000001234" and then "000.001.234". A number longer than nine digits keeps its extra
        // digits in the last group.
        String n = String.format("%09d", numero);
        return n.substring(0, 3) + "." + n.substring(3, 6) + "." + n.substring(6);
    }

    // ----- formatação brasileira -----

    static String dinheiro(long centavos) {
        // Cents are turned into a scale-2 BigDecimal first, so 123456 cents prints as "1.234,56".
        return dinheiro(reais(centavos));
    }

    /** 1.234,56 — milhar com ponto, decimal com vírgula. */
    static String dinheiro(BigDecimal valor) {
        // Null is treated as zero. The value is rounded HALF_UP to two places, then formatted in
        // US style and converted with trocarSeparadores.
        return trocarSeparadores(
                String.format(Locale.US, "%,.2f", (valor == null ? BigDecimal.ZERO : valor).setScale(2, RoundingMode.HALF_UP)));
    }

    static String quantidade(long milesimo) {
        return quantidade(milesimos(milesimo));
    }

    static String quantidade(BigDecimal q) {
        // Uses three decimals, or four when the value needs more. For example, 2.5 prints as
        // "2,500", and 1.23456 rounds to "1,2346". A whole number like 10 strips to a negative
        // scale and is clamped up to three.
        int casas = Math.max(3, Math.min(4, q.stripTrailingZeros().scale()));
        return trocarSeparadores(String.format(Locale.US, "%,." + casas + "f", q.setScale(casas, RoundingMode.HALF_UP)));
    }

    private static String unitario(BigDecimal v) {
        // Same clamping as quantidade, but with a floor of two decimals: 12.5 prints "12,50", and
        // 0.12345 prints "0,1235".
        int casas = Math.max(2, Math.min(4, v.stripTrailingZeros().scale()));
        return trocarSeparadores(String.format(Locale.US, "%,." + casas + "f", v.setScale(casas, RoundingMode.HALF_UP)));
    }

    private static String peso(BigDecimal p) {
        // Zero or null weight prints an empty cell instead of "0,000".
        return p == null || p.signum() == 0 ? "" : quantidade(p);
    }

    private static String trocarSeparadores(String americano) {
        return americano.replace(',', '@').replace('.', ',').replace('@', '.');
    }

    private static BigDecimal reais(long centavos) {
        // Builds the value from an unscaled long with scale 2, so 12345 cents is 123.45 exactly,
        // with no floating point.
        return BigDecimal.valueOf(centavos, 2);
    }

    private static BigDecimal milesimos(long milesimos) {
        // Same approach with scale 3: 1500 thousandths is 1.500.
        return BigDecimal.valueOf(milesimos, 3);
    }

    /** 12.345.678/0001-95 ou 123.456.789-01; qualquer outro tamanho fica como veio. */
    static String documento(String doc) {
        // Null or blank input gives an empty string.
        if (doc == null || doc.isBlank()) return "";
        // Masks are applied to the digits only, so an input that is already masked is reformatted
        // the same way. When the digit count is neither 14 nor 11, the original string is
        // returned, not the stripped one.
        String d = doc.replaceAll("\\D", "");
        if (d.length() == 14) {
            return d.substring(0, 2) + "." + d.substring(2, 5) + "." + d.substring(5, 8)
                    + "/" + d.substring(8, 12) + "-" + d.substring(12);
        }
        if (d.length() == 11) {
            return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6, 9)
                    + "-" + d.substring(9);
        }
        return doc;
    }

    private static String cep(String cep) {
        if (vazio(cep)) return "";
        String c = cep.replaceAll("\\D", "");
        // Eight digits become "12345-678". Any other length returns the input unchanged.
        return c.length() == 8 ? c.substring(0, 5) + "-" + c.substring(5) : cep;
    }

    private static String telefone(String telefone) {
        String d = telefone == null ? "" : telefone.replaceAll("\\D", "");
        // Ten digits become "(12) 3456-7890" and eleven become "(12) 93456-7890". Other lengths
        // return the original text, or "" for null.
        return switch (d.length()) {
            case 10 -> "(%s) %s-%s".formatted(d.substring(0, 2), d.substring(2, 6), d.substring(6));
            case 11 -> "(%s) %s-%s".formatted(d.substring(0, 2), d.substring(2, 7), d.substring(7));
            default -> texto(telefone);
        };
    }

    private static String endereco(NotaDoXml.Pessoa p) {
        // Joins street, number and complement with ", ", skipping blank parts. For example, "Rua
        // A", "10" and "" give "Rua A, 10", and a blank street with number "10" gives just "10".
        StringBuilder e = new StringBuilder(texto(p.logradouro()));
        if (!vazio(p.numero())) e.append(e.isEmpty() ? "" : ", ").append(p.numero());
        if (!vazio(p.complemento())) e.append(e.isEmpty() ? "" : ", ").append(p.complemento());
        return e.toString();
    }

    private static String bairroCep(NotaDoXml.Pessoa p) {
        String bairro = texto(p.bairro());
        String cep = cep(p.cep());
        // The separator appears only when both parts exist: "Centro - CEP 12345-678", "Centro" or
        // "CEP 12345-678".
        return bairro + (bairro.isEmpty() || cep.isEmpty() ? "" : " - ") + (cep.isEmpty() ? "" : "CEP " + cep);
    }

    /** 2026-04-21T14:30:00-03:00 -> 21/04/2026. */
    static String data(String iso) {
        // Strings shorter than ten characters are returned as they are (null becomes "").
        // Otherwise, fixed positions of an ISO date are rearranged with no parsing.
        if (iso == null || iso.length() < 10) return texto(iso);
        return iso.substring(8, 10) + "/" + iso.substring(5, 7) + "/" + iso.substring(0, 4);
    }

    private static String hora(String iso) {
        // Takes characters 11 to 19 of an ISO timestamp, for example "14:30:00", and returns ""
        // when the string is shorter than 19.
        return iso == null || iso.length() < 19 ? "" : iso.substring(11, 19);
    }

    private static String dataHora(String iso) {
        String h = hora(iso);
        // A date-only string prints just the date; a full timestamp prints the date, a space and
        // the time.
        return data(iso) + (h.isEmpty() ? "" : " " + h);
    }

    private static boolean vazio(String s) {
        // Whitespace-only strings count as empty, like null.
        return s == null || s.isBlank();
    }

    private static String texto(String s) {
        return s == null ? "" : s;
    }

    /**
     * Package-visible access to the same escaping used inside this class.
     */
    static String escapar(String texto) {
        return esc(texto);
    }

    private static String esc(String texto) {
        if (texto == null) return "";
        // The ampersand is replaced first so the entities added for the other characters are not
        // escaped a second time. Null becomes "".
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String estilo() {
        // @page fixes A4 portrait with 6mm margins. Each .folha section breaks the page after
        // itself except the last. The @media print rule hides the on-screen notice when printing.
        return """
                <style>
                  @page { size: A4 portrait; margin: 6mm; }
                  * { box-sizing: border-box; }
                  body { font: 7pt/1.2 "Times New Roman", Times, serif; color: #000; margin: 0; }
                  .folha { position: relative; page-break-after: always; }
                  .folha:last-child { page-break-after: auto; }
                  table { width: 100%; border-collapse: collapse; }
                  td, th { border: 0.6pt solid #000; padding: 1pt 2pt; vertical-align: top; }
                  .rot { font-size: 5pt; text-transform: uppercase; }
                  .val { font-size: 8pt; font-weight: bold; min-height: 9pt; }
                  .canhoto td { height: 9mm; }
                  .canhoto .recebemos { font-size: 6pt; height: auto; }
                  .canhoto-nf { width: 28mm; text-align: center; vertical-align: middle; }
                  .canhoto-nf .nfe { font-size: 12pt; font-weight: bold; }
                  .data-rec { width: 38mm; }
                  .picote { border-top: 0.8pt dashed #000; margin: 2mm 0; }
                  .num { font-size: 10pt; font-weight: bold; }
                  .topo .emit { width: 38%; }
                  .razao { font-size: 12pt; font-weight: bold; margin-bottom: 2pt; }
                  .ender { font-size: 7pt; }
                  .ident { width: 18%; text-align: center; }
                  .titulo { font-size: 14pt; font-weight: bold; }
                  .sub { font-size: 6pt; }
                  .es { display: flex; justify-content: center; align-items: center; gap: 4pt;
                        font-size: 6pt; margin: 2pt 0; text-align: left; }
                  .es .tp { border: 0.8pt solid #000; font-size: 10pt; font-weight: bold;
                            padding: 1pt 4pt; }
                  .folha-de { font-size: 8pt; font-weight: bold; }
                  .chave { width: 44%; text-align: center; }
                  .barras { width: 100%; display: block; }
                  .sem-barras { height: 11mm; }
                  .valor-chave { font-family: "Courier New", Courier, monospace; font-size: 9pt;
                                 font-weight: bold; margin-top: 1pt; }
                  .consulta { font-size: 7pt; text-align: center; }
                  .secao { font-size: 6pt; font-weight: bold; margin: 2pt 0 1pt; }
                  .w60 { width: 60%; } .w50 { width: 50%; } .w45 { width: 45%; }
                  .w40 { width: 40%; } .w35 { width: 35%; } .w30 { width: 30%; }
                  .w20 { width: 20%; }
                  .valores .val { text-align: right; }
                  .valores .total .val { font-size: 9pt; }
                  .itens th { font-size: 5pt; font-weight: normal; }
                  .itens td { font-size: 7pt; border-top: 0; border-bottom: 0; }
                  .itens tbody tr:last-child td { border-bottom: 0.6pt solid #000; }
                  .itens .desc { width: 30%; }
                  .itens tr.ibscbs td { font-size: 6pt; padding-top: 0; }
                  .itens .num { font-size: 7pt; font-weight: normal; text-align: right;
                                white-space: nowrap; }
                  .vazio { text-align: center; padding: 8pt; }
                  .adicionais td { height: 32mm; }
                  .adicionais .complementares { width: 65%; }
                  .adicionais .texto { font-size: 7pt; white-space: pre-wrap; }
                  .tarja { border: 2pt solid #000; text-align: center; font-size: 16pt;
                           font-weight: bold; padding: 3pt; margin-bottom: 3pt; }
                  .tarja small { display: block; font-size: 8pt; }
                  .so-na-tela { font: 10pt Arial, sans-serif; background: #fff4c2;
                                border: 1px solid #c9a400; padding: 6px 8px; margin: 0 0 6px; }
                  @media print { .so-na-tela { display: none; } }
                </style>
                """;
    }
}
