/*
 * Checks how DanfeA4 splits items into pages by the printed lines each one takes, and how montar
 * renders those pages as HTML with page numbers, totals, formatted values and status banners. The
 * item helper builds a minimal NotaDoXml.Item in which only the description and the IBS/CBS group
 * vary, so each case changes just the line count.
 */
package br.com.norberel.pdv.fiscal.danfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** As folhas do DANFE A4 e os totais que ele imprime. */
class DanfeA4Test {

    /**
     * With ibsCbs true the item carries an IBS/CBS group, which the page split counts as one extra
     * line.
     */
    private static NotaDoXml.Item item(String descricao, boolean ibsCbs) {
        return new NotaDoXml.Item("1", descricao, "10063021", "0102", "5102", "UN", BigDecimal.ONE,
                BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, ibsCbs ? new NotaDoXml.IbsCbs("000", "000001",
                        BigDecimal.ONE, null, null, null, null, null, null) : null);
    }

    private static List<Integer> tamanhos(List<NotaDoXml.Item> itens) {
        // Reduces each page to its item count, so the split of 89 short items reads as [24, 64,
        // 1].
        return DanfeA4.folhas(itens).stream().map(List::size).toList();
    }

    @Test
    void itensSeRepartemEmFolhasPelasLinhasQueOcupam() {
        var curto = item("ARROZ", false);
        assertEquals(List.of(24), tamanhos(Collections.nCopies(24, curto)));
        // The first page holds 24 lines and each later page 64: 89 items are 24 + 64 + 1.
        assertEquals(List.of(24, 64, 1), tamanhos(Collections.nCopies(89, curto)));
        // 45 caracteres são duas linhas; a linha de IBS/CBS conta mais uma.
        assertEquals(List.of(12, 1), tamanhos(Collections.nCopies(13, item("X".repeat(45), false))));
        assertEquals(List.of(12, 1), tamanhos(Collections.nCopies(13, item("ARROZ", true))));
        List<NotaDoXml.Item> misto = new ArrayList<>(Collections.nCopies(23, curto));
        misto.add(item("X".repeat(45), false));
        // 23 one-line items plus one two-line item need 25 lines, so the long item opens page 2.
        assertEquals(List.of(23, 1), tamanhos(misto));
        // No items still yields one empty page.
        assertEquals(List.of(0), tamanhos(List.of()));
    }

    @Test
    void danfeDoBancoTemTodasAsFolhasEOsTotaisNaPrimeira() {
        List<DanfeA4.Item> itens = new ArrayList<>();
        // Quantities are in thousandths and money in cents: 2_500 prints as 2,500, 4_990 as 49,90
        // and 12_475 as 124,75; 30 one-line items make 24 + 6, hence two pages.
        for (int i = 1; i <= 30; i++) itens.add(new DanfeA4.Item(i, "C" + i, "ITEM " + i, "10063021", "5102", "UN",
                2_500, 4_990, 12_475));
        var nota = new DanfeA4.Nota(7, 55, 1, 0, null, "VENDA", "5102", "rascunho", "2026-12-17 09:00:00", null,
                null, 374_250, 4_250, 370_000, "Pedido 12", itens);
        var emitente = new DanfeA4.Emitente("11222333000181", "LOJA A", null, "0623079040081", "Rua A, 10 - Centro",
                "Belo Horizonte", "MG", "30110000", null);
        var destino = new DanfeA4.Destinatario("52998224725", "JOSE", null, "Rua B", "BH", "MG", "30140000", null);

        String html = DanfeA4.montar(emitente, destino, nota, 2);
        assertEquals(2, Pattern.compile("<section class=\"folha\">").matcher(html).results().count());
        assertTrue(html.contains("FOLHA 1/2") && html.contains("FOLHA 2/2"));
        // The totals block appears exactly once, on the first page only.
        assertEquals(1, Pattern.compile("VALOR TOTAL DA NOTA").matcher(html).results().count());
        for (String t : List.of("3.742,50", "42,50", "3.700,00", "124,75", "2,500", "49,90", "529.982.247-25",
                "11.222.333/0001-81", "AGUARDANDO AUTORIZA", "N&Atilde;O AUTORIZADA", "SEM VALOR FISCAL", "Pedido 12")) {
            assertTrue(html.contains(t), t);
        }
        // The "<" after the name ends the match at the cell text, so "ITEM 2" cannot match inside
        // a longer name; item 24 closes page 1 and item 25 comes after the page 2 header.
        assertTrue(html.contains("ITEM 24<") && html.indexOf("ITEM 25<") > html.indexOf("FOLHA 2/2"));

        // Em produção, sem autorização: a tarja diz as duas coisas numa só.
        String producao = DanfeA4.montar(emitente, destino, nota, 1);
        // Status "rascunho" with environment 1 joins both warnings in a single banner, and no
        // homologation text appears.
        assertTrue(producao.contains("SEM VALOR FISCAL &mdash; N&Atilde;O AUTORIZADA"));
        assertFalse(producao.contains("homologa&ccedil;&atilde;o"));
    }
}
