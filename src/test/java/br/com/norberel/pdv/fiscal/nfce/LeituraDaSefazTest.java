/*
 * Tests static helpers of ClienteSefazJavaNfe and CanceladorNfce without any server: reading an
 * authorization return, where the note's own protocol outranks the lot status; translating
 * transport exceptions into failure types by whether the request could have reached SEFAZ; and the
 * cancellation deadline. The retorno helper builds the return objects that the reads consume.
 */
package br.com.norberel.pdv.fiscal.nfce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TProtNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRetEnviNFe;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.time.OffsetDateTime;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/** Como o cliente da SEFAZ lê respostas e falhas, e o prazo do cancelamento. */
class LeituraDaSefazTest {

    /**
     * Builds a return with the lot cStat and, only when cstatNota is not null, a protNFe carrying
     * that cStat, a fixed protocol number and a receipt time.
     */
    private static TRetEnviNFe retorno(String cstatLote, String cstatNota) {
        var r = new TRetEnviNFe();
        r.setCStat(cstatLote);
        r.setXMotivo("lote " + cstatLote);
        if (cstatNota != null) {
            var inf = new TProtNFe.InfProt();
            inf.setCStat(cstatNota);
            inf.setXMotivo("nota " + cstatNota);
            inf.setNProt("131260000000009");
            inf.setDhRecbto("2026-12-17T08:57:18-03:00");
            var prot = new TProtNFe();
            prot.setInfProt(inf);
            r.setProtNFe(prot);
        }
        return r;
    }

    @Test
    void protocoloDaNotaValeSobreOLoteESoAAutorizadaGanhaNfeProc() {
        // One envelope around an empty TNFe serves every read below, and the nfeProc XML is built
        // from it plus the protocol.
        var envelope = ClienteSefazJavaNfe.envelope(new TNFe());
        // Lot 104 with note 100 counts as authorized, and the protocol number and authorization
        // time come from infProt.
        var autorizada = ClienteSefazJavaNfe.leitura(retorno("104", "100"), envelope);
        assertTrue(autorizada.autorizada());
        assertEquals("131260000000009", autorizada.protocolo());
        assertEquals("2026-12-17T08:57:18-03:00", autorizada.dataAutorizacao());
        assertTrue(autorizada.xmlProtocolo().contains("<nProt>131260000000009</nProt>"), autorizada.xmlProtocolo());

        // A note-level 539 becomes the result's cStat, and no nfeProc XML is produced.
        var rejeitada = ClienteSefazJavaNfe.leitura(retorno("104", "539"), envelope);
        assertEquals("539", rejeitada.cstat());
        assertFalse(rejeitada.autorizada());
        assertNull(rejeitada.xmlProtocolo());

        // Sem protocolo, vale o cStat do lote; 108/109 é SEFAZ parada, não recusa da nota.
        var doLote = ClienteSefazJavaNfe.leitura(retorno("225", null), envelope);
        assertEquals("225", doLote.cstat());
        assertEquals("lote 225", doLote.motivo());
        assertThrows(ClienteSefaz.SemComunicacao.class,
                () -> ClienteSefazJavaNfe.leitura(retorno("108", null), envelope));
    }

    @Test
    void falhasSeparamNaoSaiuDePodeTerChegadoEDeErroDaSefaz() {
        // The ConnectException sits under a RuntimeException, so the cause chain is searched, not
        // just the outer type.
        assertEquals(ClienteSefaz.SemComunicacao.class, ClienteSefazJavaNfe.traduz("x",
                new RuntimeException(new ConnectException("Connection refused"))).getClass());
        // A connect timeout means nothing was sent.
        assertEquals(ClienteSefaz.SemComunicacao.class,
                ClienteSefazJavaNfe.traduz("x", new SocketTimeoutException("Connect timed out")).getClass());
        // Depois de conectar, silêncio: pode ter chegado.
        assertEquals(ClienteSefaz.EnviadaSemRetorno.class, ClienteSefazJavaNfe.traduz("x",
                new RuntimeException(new SocketTimeoutException("Read timed out"))).getClass());
        // TLS cortado no meio não saiu; TLS recusado é o certificado.
        var cortado = new SSLHandshakeException("fim");
        // A handshake failure caused by a reset connection is classed as not sent.
        cortado.initCause(new SocketException("Connection reset"));
        assertEquals(ClienteSefaz.SemComunicacao.class, ClienteSefazJavaNfe.traduz("x", cortado).getClass());
        var recusado = ClienteSefazJavaNfe.traduz("x", new SSLHandshakeException("bad_certificate"));
        // Without a socket cause, the handshake failure is a FalhaNaTransmissao that could not
        // have arrived.
        assertFalse(((ClienteSefaz.FalhaNaTransmissao) recusado).podeTerChegado());
        // Resposta ilegível: foi e voltou, então pode ter chegado.
        var ilegivel = ClienteSefazJavaNfe.traduz("x", new RuntimeException(new SAXParseException("lixo", null)));
        assertTrue(((ClienteSefaz.FalhaNaTransmissao) ilegivel).podeTerChegado());
        // Falta de configuração passa como é.
        var config = new ConfiguracaoFiscal.FiscalIndisponivel("sem certificado");
        // The wrapped configuration error comes back as the very same instance, not as a new
        // wrapper.
        assertSame(config, ClienteSefazJavaNfe.traduz("x", new RuntimeException(config)));
    }

    @Test
    void cancelamentoParaDoisMinutosAntesDoPrazoContadoDaAutorizacao() {
        var autorizada = OffsetDateTime.parse("2026-12-17T08:00:00-03:00");
        // Emission is 10:00Z and authorization 08:00-03:00, which is 11:00Z; with the 30-minute
        // limit and the 2-minute margin, the cutoff is 11:28:00Z, so that instant is still inside
        // and one second later is out.
        var nota = new RepositorioNfce.NotaFiscal(1L, 65, 1, 1, "1", 0, "x", 1, 2, "autorizada",
                "2026-12-17T10:00:00Z", autorizada.toString(), "1", "100", "", 100, null, null, null, null);
        // Mesma hora em outro fuso: o instante é que conta.
        assertFalse(CanceladorNfce.foraDoPrazo(nota, OffsetDateTime.parse("2026-12-17T11:28:00Z"), 30));
        assertTrue(CanceladorNfce.foraDoPrazo(nota, OffsetDateTime.parse("2026-12-17T11:28:01Z"), 30));
        // Sem autorização, conta da emissão; data ilegível não trava o caixa.
        var semAutorizacao = new RepositorioNfce.NotaFiscal(1L, 65, 1, 1, "1", 0, "x", 1, 2, "autorizada",
                "2026-12-17T10:00:00Z", null, "1", "100", "", 100, null, null, null, null);
        // Counting from the emission at 10:00Z instead, the cutoff is 10:28:00Z.
        assertTrue(CanceladorNfce.foraDoPrazo(semAutorizacao, OffsetDateTime.parse("2026-12-17T10:28:01Z"), 30));
        var ilegivel = new RepositorioNfce.NotaFiscal(1L, 65, 1, 1, "1", 0, "x", 1, 2, "autorizada",
                "17/12/2026", null, "1", "100", "", 100, null, null, null, null);
        // The unparseable emission "17/12/2026" gives false even a year later.
        assertFalse(CanceladorNfce.foraDoPrazo(ilegivel, OffsetDateTime.parse("2027-12-17T10:28:01Z"), 30));
    }
}
