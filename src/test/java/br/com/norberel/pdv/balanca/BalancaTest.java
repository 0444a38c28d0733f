/*
 * Checks the scale features from start to finish: export of products that carry a scale PLU into
 * ITENSMGV.TXT in a configured folder, reading of scale EAN-13 labels by price or by weight, and
 * the fixed-width MGV6 record. Expected records are assembled by hand from em25 and ZEROS, and the
 * export folder setting is blanked in finally blocks so later exports don't write there.
 */
package br.com.norberel.pdv.balanca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Etiqueta EAN-13 de balança, registro MGV6 e o ITENSMGV.TXT gravado na pasta. */
class BalancaTest extends ProgramaNoAr {

    @Autowired ExportacaoMgv exportacao;
    @Autowired ConfiguracaoServico configuracoes;

    /**
     * Tail of 82 characters (6+4+6+2+64) that ends every expected record in this class.
     */
    private static final String ZEROS = "000000" + "0000" + "000000" + "11" + "0".repeat(64);

    /**
     * Pads to one 25-character description line; a longer text makes the repeat count negative and
     * throws IllegalArgumentException.
     */
    private static String em25(String texto) {
        return texto + " ".repeat(25 - texto.length());
    }

    @Test
    void exportaOItensMgvDosProdutosDeBalanca() throws Exception {
        String t = dono();
        assertEquals(201, chama("POST", "/api/produtos", Map.of("descricao", "Queijo Coalho Espeto Defumado Artesanal",
                "unidadeVenda", "KG", "precoVenda", 39.9, "balancaPlu", 98801, "balancaValidadeDias", 12), t).status());
        assertEquals(201, chama("POST", "/api/produtos", Map.of("descricao", "Pão de Mel Unidade",
                "unidadeVenda", "UN", "precoVenda", 4.5, "balancaPlu", 98802), t).status());
        Path pasta = PASTA.resolve("mgv");
        try {
            configuracoes.grava(ExportacaoMgv.PASTA, pasta.toString());
            // Blanking the stored signature makes the first exportarSeMudou write even if the same
            // products were exported earlier.
            configuracoes.grava(ExportacaoMgv.ULTIMA_ASSINATURA, "");
            exportacao.exportarSeMudou();
            String arquivo = Files.readString(pasta.resolve("ITENSMGV.TXT"), StandardCharsets.ISO_8859_1);
            // split drops the trailing empty piece, so the endsWith check is what proves the last
            // record is CRLF-terminated too.
            List<String> linhas = List.of(arquivo.split("\r\n"));
            assertTrue(arquivo.endsWith("\r\n"));
            linhas.forEach(l -> assertEquals(ItensMgv6.TAMANHO_REGISTRO, l.length()));
            // Trace: flag 0 for KG, PLU 098801, 39.90 as 003990 cents, validity 012; the
            // description is uppercased and broken between words, because adding DEFUMADO to the
            // first line would make it 29 characters.
            assertTrue(linhas.contains("010098801003990012" + em25("QUEIJO COALHO ESPETO")
                    + em25("DEFUMADO ARTESANAL") + ZEROS), arquivo);
            assertTrue(linhas.contains("011098802000450000" + em25("PAO DE MEL UNIDADE") + em25("") + ZEROS), arquivo);
            // a mesma carga não regrava
            assertFalse(exportacao.exportarSeMudou());
        } finally {
            configuracoes.grava(ExportacaoMgv.PASTA, "");
        }
        // pasta inválida: o erro fica na configuração, o agendamento segue
        Path arquivoComum = Files.writeString(PASTA.resolve("nao-e-pasta"), "x");
        try {
            // Under a regular file this folder can't be created; verificar has to record the
            // failure instead of throwing, or the test fails here.
            configuracoes.grava(ExportacaoMgv.PASTA, arquivoComum.resolve("mgv").toString());
            configuracoes.grava(ExportacaoMgv.ULTIMA_ASSINATURA, "");
            exportacao.verificar();
            assertFalse(configuracoes.texto(ExportacaoMgv.ULTIMO_ERRO, "").isBlank());
        } finally {
            configuracoes.grava(ExportacaoMgv.PASTA, "");
        }
    }

    @Test
    void leEtiquetaPorPrecoOuPesoEConfereODigito() {
        // The check digit 2 is right: the EAN-13 weighted sum (weights 1,3,1,3...) of the first
        // twelve digits is 38, and 10 - 8 = 2.
        var preco = LeitorEtiqueta.ler("2001230012342", LeitorEtiqueta.Modo.PRECO).orElseThrow();
        assertEquals(123, preco.plu());
        assertEquals(1234L, preco.valorCent());
        assertTrue(preco.dvValido());
        assertFalse(preco.temPeso());

        String seis = LeitorEtiqueta.montaEtiqueta(98765, 1250, 6);
        // With a six-digit PLU the label reads 2, PLU 098765, weight 01250, then check digit 3
        // from a weighted sum of 77.
        assertEquals("2098765012503", seis);
        var peso = LeitorEtiqueta.ler(seis, LeitorEtiqueta.Modo.de("PESO"), 6).orElseThrow();
        assertEquals(98765, peso.plu());
        assertEquals(1250L, peso.pesoMilesimo());
        assertTrue(peso.dvValido());

        // A bad check digit still parses; only dvValido turns false, leaving the decision to the
        // caller.
        assertFalse(LeitorEtiqueta.ler("2001230012343", LeitorEtiqueta.Modo.PRECO).orElseThrow().dvValido());
        assertTrue(LeitorEtiqueta.ler("7891234500017", LeitorEtiqueta.Modo.PRECO).isEmpty());
        assertTrue(LeitorEtiqueta.ler("200123001234", LeitorEtiqueta.Modo.PRECO).isEmpty());
        assertTrue(LeitorEtiqueta.ler("20012300123A2", LeitorEtiqueta.Modo.PRECO).isEmpty());
        assertThrows(IllegalArgumentException.class,
                () -> LeitorEtiqueta.ler("2001230012342", LeitorEtiqueta.Modo.PRECO, 4));
    }

    @Test
    void registroMgv6TemPosicoesFixas() {
        // palavra maior que a linha é cortada, o resto passa para a segunda; preço e validade têm teto
        String linha = ItensMgv6.linha(new ItensMgv6.Item(7, true, 5, 1_234_567, 1500,
                "Ção-de-Guarda-Extraordinário-Grande Demais"));
        // Price 1,234,567 cents is capped to 999999 and validity 1500 to 999; the 35-character
        // first word is cut at 25 and its rest opens the second line.
        assertEquals("070000005999999999" + "CAO-DE-GUARDA-EXTRAORDINA" + em25("RIO-GRANDE DEMAIS") + ZEROS, linha);
        assertEquals("02" + "1" + "000001" + "000100" + "000" + em25("") + em25("") + ZEROS,
                ItensMgv6.linha(new ItensMgv6.Item(2, false, 1, 100, 0, null)));
        // A PLU that needs seven digits is rejected rather than capped.
        assertThrows(IllegalArgumentException.class,
                () -> ItensMgv6.linha(new ItensMgv6.Item(1, true, 1_000_000, 1, 0, "X")));
        assertEquals(2 * (ItensMgv6.TAMANHO_REGISTRO + 2), ItensMgv6.arquivo(List.of(
                new ItensMgv6.Item(1, true, 1, 1, 1, "A"), new ItensMgv6.Item(1, true, 2, 1, 1, "B"))).length());
    }
}
