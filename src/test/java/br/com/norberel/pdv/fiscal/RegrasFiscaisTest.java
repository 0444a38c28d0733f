/*
 * Checks three fiscal helpers through their static methods: building and validating the NFC-e
 * access key with its modulo-11 check digit, splitting a discount across item values, and choosing
 * the GTIN written to the XML.
 */
package br.com.norberel.pdv.fiscal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class RegrasFiscaisTest {

    @Test
    void chaveMontaOsCamposEODigitoPorModulo11() {
        var chave = new ChaveDeAcesso(31, LocalDate.of(2024, 12, 5), "11.222.333/0001-81",
                65, 1, 124, 1, "12345678");
        // The 43 digits are UF 31, yyMM 2412, the CNPJ without punctuation, model 65, series 001,
        // number 000000124, emission type 1 and the numeric code; the 44th digit, 8, is the check
        // digit.
        assertEquals("3124121122233300018165001000000124112345678" + "8", chave.completa());
        assertTrue(ChaveDeAcesso.valida(chave.completa()));
        // resto 0 ou 1 dá dígito 0
        assertEquals(0, ChaveDeAcesso.digitoVerificador("3124121122233300018165001000000123112345678"));
        // The same key with its last digit changed to 9 must fail validation.
        assertFalse(ChaveDeAcesso.valida("3124121122233300018165001000000124112345679"));
        assertThrows(IllegalArgumentException.class,
                () -> new ChaveDeAcesso(31, LocalDate.now(), "123", 65, 1, 1, 1, "12345678"));
    }

    @Test
    void rateioSomaODescontoEDaOCentavoQueSobraAMaiorFracao() {
        long[] partes = RateioDesconto.ratear(100, new long[] {1000, 1000, 1000});
        // 100 over three equal bases gives 33 each with one cent left over, and on a tie that cent
        // goes to the first part.
        assertArrayEquals(new long[] {34, 33, 33}, partes);
        // A zero base takes nothing, so the whole 10 falls on the other item.
        assertArrayEquals(new long[] {0, 10}, RateioDesconto.ratear(10, new long[] {0, 500}));
        // A discount above the sum of the bases is refused.
        assertThrows(IllegalArgumentException.class, () -> RateioDesconto.ratear(600, new long[] {500}));
    }

    @Test
    void gtinDeUsoInternoSaiSemGtinNaNota() {
        assertTrue(Gtin.valido("7894900011517"));
        assertEquals("7894900011517", Gtin.paraOXml("7894900011517"));
        assertTrue(Gtin.usoInterno("2000000000015"));
        assertEquals(Gtin.SEM_GTIN, Gtin.paraOXml("2000000000015"));
        // A code with a wrong check digit is also replaced by SEM_GTIN.
        assertEquals(Gtin.SEM_GTIN, Gtin.paraOXml("7894900011518"));
    }
}
