/*
 * Tests thermal-printer output with no printer attached. Fake system queues (Filas) record what is
 * sent, and an in-memory ConfiguracaoServico supplies settings. Impressoras chooses a queue from
 * the settings and the queues on offer, and SaidaDeCupomImpressora sends a receipt through it.
 * QrNaBobina sizes and encodes the QR, and ComprovanteDeCaixa builds the cash slip. Assertions
 * read the raw ESC/POS bytes as hex or, through texto, as plain text.
 */
package br.com.norberel.pdv.impressora;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.config.EmpresaServico;

import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** A saída para a térmica, sem impressora: a escolha da fila e os bytes ESC/POS que vão para ela. */
class ImpressaoTest {

    /**
     * Matches the character table selected at the start of the test receipt, so accented letters
     * decode correctly.
     */
    static final Charset CP850 = Charset.forName("IBM850");

    /** O texto da bobina sem os comandos de estilo (ESC/GS de um parâmetro) que abrem cada linha. */
    static String texto(byte[] bytes) {
        // Removes ESC followed by one of t M E a - ! plus one parameter byte, GS ! or GS B plus
        // one byte, and bare ESC @ and ESC 2. For example, ESC ! and one byte before TOTAL leaves
        // just TOTAL. Other commands, such as the QR ones, stay in the text.
        return new String(bytes, CP850).replaceAll("\u001B[tMEa\\-!].|\u001D[!B].|\u001B[@2]", "");
    }

    /** Configuração em memória. */
    static ConfiguracaoServico config(Map<String, String> valores) {
        // Only texto(String) is overridden. Blank values count as unset, the same as a missing
        // key.
        return new ConfiguracaoServico(null) {
            @Override
            public Optional<String> texto(String chave) {
                return Optional.ofNullable(valores.get(chave)).filter(v -> !v.isBlank());
            }
        };
    }

    /** Filas do sistema de mentira; {@code recusa} faz o envio falhar como um spooler parado. */
    record Filas(List<String> nomes, Optional<String> padrao, boolean recusa, List<Object[]> enviados)
            implements FilasDoSistema {
        /**
         * Each instance gets its own mutable list of sends; the padrao argument may be null when
         * the system has no default queue.
         */
        Filas(List<String> nomes, String padrao, boolean recusa) {
            this(nomes, Optional.ofNullable(padrao), recusa, new ArrayList<>());
        }

        @Override
        public void enviar(String nome, byte[] bytes) {
            // The test at 206 expects Impressoras.ImpressoraIndisponivel, so the caller must turn
            // this exception into that one.
            if (recusa) throw new IllegalStateException("spooler parado");
            // Keeps the queue name and the array as passed, so the assertions compare exactly what
            // the sender gave.
            enviados.add(new Object[] {nome, bytes});
        }
    }

    static Impressoras impressoras(Filas filas, Map<String, String> valores) {
        return new Impressoras(config(valores), filas, new CupomDeTeste());
    }

    @Test
    void oCupomVaiIntactoParaAFilaEscolhidaEFaltaDeFilaNaoDerrubaAVenda() {
        byte[] cupom = {0x1B, 0x40, 'o', 'i', 0x0A, 0x1D, 0x56, 0x31};
        var filas = new Filas(List.of("Termica-Caixa", "Escritorio"), "Escritorio", false);
        new SaidaDeCupomImpressora(impressoras(filas, Map.of("impressora.nome", "TERMICA-CAIXA")), filas)
                .imprimir(cupom);
        assertEquals("Termica-Caixa", filas.enviados().get(0)[0]);
        assertArrayEquals(cupom, (byte[]) filas.enviados().get(0)[1]);

        // Sem nome configurado vale a padrão do sistema; a listagem marca qual é.
        var semNome = impressoras(filas, Map.of());
        assertEquals("Escritorio", semNome.filaEscolhida());
        // The default queue is the one the lookup chose here, and it is the only entry with both
        // flags true.
        assertEquals(List.of(new Impressoras.Fila("Termica-Caixa", false, false), new Impressoras.Fila("Escritorio", true, true)),
                semNome.listar());

        var nenhuma = new Filas(List.of(), null, false);
        // With no queues at all, imprimir returns quietly and sends nothing, so a sale is not
        // stopped.
        new SaidaDeCupomImpressora(impressoras(nenhuma, Map.of()), nenhuma).imprimir(cupom);
        assertTrue(nenhuma.enviados().isEmpty());
        var parada = new Filas(List.of("Termica"), "Termica", true);
        assertThrows(Impressoras.ImpressoraIndisponivel.class,
                () -> new SaidaDeCupomImpressora(impressoras(parada, Map.of()), parada).imprimir(cupom));
        // A test print to a queue name that does not exist also fails as unavailable.
        assertThrows(Impressoras.ImpressoraIndisponivel.class,
                () -> impressoras(filas, Map.of()).imprimirTeste("nao-existe"));
    }

    @Test
    void cupomDeTesteSaiNaLarguraComAcentosEQrLegivel() {
        var filas = new Filas(List.of("Termica"), "Termica", false);
        // imprimirTeste(null) prints to the chosen queue and returns its name; the layout uses 32
        // columns.
        assertEquals("Termica", impressoras(filas, Map.of("impressora.colunas", "32")).imprimirTeste(null));
        byte[] bytes = (byte[]) filas.enviados().get(0)[1];
        String texto = texto(bytes);
        String hex = HexFormat.of().formatHex(bytes);

        assertTrue(hex.startsWith("1b40" + "1b7402"), hex.substring(0, 12)); // ESC @, tabela 850
        assertTrue(texto.contains("\n" + "-".repeat(32) + "\n"), "régua de 32 colunas");
        assertTrue(texto.contains("PÃO DE AÇÚCAR"), texto);
        assertTrue(hex.contains("1d286b040031413200"), "QR modelo 2");
        assertTrue(hex.contains("1d286b0300314531"), "correção M");
        // texto leaves the QR store command's trailing characters 1P0 just before the data. The
        // encoded URL carries the queue name and column count.
        assertTrue(texto.contains("1P0https://caixa.example/teste?impressora=Termica&colunas=32"), texto);
        assertTrue(hex.endsWith("1d5631"), "corte parcial no fim");
    }

    @Test
    void qrDaNotaTemPeloMenos25mmECabeNaBobina() {
        String url = "https://portalsped.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml?p="
                + "31260911222333000181650010000001231000001234|2|2|1|" + "A".repeat(40);
        // At 48 columns the printed QR side must be at least 25 mm.
        assertTrue(QrNaBobina.ladoEmMm(url, 48) >= 25);
        // Module count times module size must stay within 48 × 12 = 576.
        assertTrue(QrNaBobina.modulos(url) * QrNaBobina.modulo(url, 48) <= 48 * 12);
        byte[] qr = QrNaBobina.para(url, 48).getBytes(url);
        // In ESC/POS the length of the GS ( k store command counts the three bytes before the
        // data. For example, a 300-character URL gives 303: low byte 303 % 256 = 0x2f and high
        // byte 303 / 256 = 0x01.
        int dados = url.length() + 3;
        String hex = HexFormat.of().formatHex(qr);
        assertTrue(hex.startsWith("1b6131"), "centralizado");
        assertTrue(hex.contains("1d286b" + HexFormat.of().toHexDigits((byte) (dados % 256))
                + HexFormat.of().toHexDigits((byte) (dados / 256)) + "315030"), "tamanho dos dados do QR");
        assertTrue(hex.endsWith("1d286b0300315130"), "imprime o QR guardado");
    }

    @Test
    void comprovanteDeSangriaTrazValorOperadorEObservacao() {
        // The slip must still be built when no company is set up.
        var semEmpresa = new EmpresaServico(null) {
            @Override
            public Optional<Empresa> atual() {
                return Optional.empty();
            }
        };
        byte[] bytes = new ComprovanteDeCaixa(semEmpresa, config(Map.of()))
                .comprovante(ComprovanteDeCaixa.Tipo.SANGRIA, 7, "Caixa 1", "Dona Ana", 123_456, "cofre",
                        LocalDateTime.of(2026, 3, 4, 5, 6));
        String texto = texto(bytes);
        assertTrue(texto.contains("SANGRIA"), texto);
        for (String linha : List.of("Sessao", "Operador", "Data", "Valor R$")) {
            // With no column setting, each labelled line is padded to exactly 48 columns.
            assertTrue(texto.lines().anyMatch(l -> l.startsWith(linha) && l.length() == 48), linha + " em 48 colunas");
        }
        // The value is right-aligned after the label, and the line ends right after it.
        assertTrue(texto.matches("(?s).*Valor R\\$ +1\\.234,56\n.*"), texto);
        assertTrue(texto.matches("(?s).*Data +04/03/2026 05:06:00\n.*"), texto);
        assertTrue(texto.contains("\ncofre\n"), texto);
    }
}
