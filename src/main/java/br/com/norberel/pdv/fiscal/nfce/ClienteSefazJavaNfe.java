/*
 * Implements the SEFAZ client on top of the Java-NFe library. Most operations first ask
 * ConfiguracaoFiscal for a ConfiguracoesNfe, call one library entry point, and turn the returned
 * cStat, motive, protocol and timestamp into a Resposta; when the SEFAZ accepts the request, a
 * processed XML (nfeProc, procEventoNFe or procInutNFe) is attached. Transmission wraps the signed
 * note in a one-note synchronous batch. If that batch is only received or still processing, it
 * polls the receipt. Library failures pass through traduz, which walks the cause chain to decide
 * between "not sent", "maybe sent" and "sent and failed". FiscalIndisponivel is always rethrown
 * unchanged.
 */
package br.com.norberel.pdv.fiscal.nfce;

import br.com.swconsultoria.certificado.Certificado;
import br.com.swconsultoria.certificado.CertificadoService;
import br.com.swconsultoria.nfe.Nfe;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.Evento;
import br.com.swconsultoria.nfe.dom.enuns.DocumentoEnum;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TEnviNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TProtNFe;
import br.com.swconsultoria.nfe.schema_4.consReciNFe.TRetConsReciNFe;
import br.com.swconsultoria.nfe.schema_4.consSitNFe.TRetConsSitNFe;
import br.com.swconsultoria.nfe.schema_4.consStatServ.TRetConsStatServ;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TRetEnviNFe;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TRetInutNFe;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEnvEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TRetEnvEvento;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TRetEvento;
import br.com.swconsultoria.nfe.util.CancelamentoSubstituicaoUtil;
import br.com.swconsultoria.nfe.util.CancelamentoUtil;
import br.com.swconsultoria.nfe.util.InutilizacaoUtil;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * A SEFAZ pela biblioteca <i>Java-NFe</i> (SW Consultoria): assina, transmite, consulta,
 * cancela e inutiliza notas com a configuração fiscal do ambiente.
 *
 * @see ClienteSefaz
 */
@Service
public class ClienteSefazJavaNfe implements ClienteSefaz {

  private static final Logger log = LoggerFactory.getLogger(ClienteSefazJavaNfe.class);

  /**
   * The same "1" serves both as the batch id and as the synchronous-processing flag, so every
   * envelope carries lote 1 with indSinc 1.
   */
  private static final String SINCRONO = "1";
  /**
   * Layout version written on every envelope built by envelope().
   */
  private static final String VERSAO = "4.00";

  /** Modelo do documento usado para sondar o <em>status do serviço</em>. */
  static final DocumentoEnum DOCUMENTO_DO_CANARIO = DocumentoEnum.NFCE;

  /** Quantas vezes perguntar o recibo antes de desistir. */
  private static final int CONSULTAS_DE_RECIBO = 3;

  /**
   * The sleep runs before each receipt query, including the first, so a batch still at 105 waits
   * about 3 × 2000 ms = 6 s before EnviadaSemRetorno is thrown.
   */
  private static final long ESPERA_DO_RECIBO_MS = 2000L;

  /**
   * Read on every call (configuration, certificate, emitter CNPJ); nothing from it is cached in
   * this class.
   */
  private final ConfiguracaoFiscal fiscal;

  public ClienteSefazJavaNfe(ConfiguracaoFiscal fiscal) {
    this.fiscal = fiscal;
  }

  /**
   * montaNfe receives a one-note envelope and returns the batch with the signed note, so get(0) is
   * that note; whether the XML is validated is taken from the configuration. The digest comes from
   * the signature that was just produced.
   */
  @Override
  public ClienteSefaz.NotaAssinada assinar(TNFe nfe) {
    try {
      ConfiguracoesNfe configuracao = fiscal.paraTransmissao();
      TEnviNFe assinado = Nfe.montaNfe(configuracao, envelope(nfe), configuracao.isValidacaoDocumento());
      TNFe notaAssinada = assinado.getNFe().get(0);
      return new ClienteSefaz.NotaAssinada(notaAssinada, digestEmHexa(notaAssinada));
    } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
      // Rethrown as is so its message is not wrapped a second time by the generic handler below.
      throw e;
    } catch (Exception e) {
      // Only the message of the cause is kept; the cause itself is not attached to the new
      // exception.
      throw new ConfiguracaoFiscal.FiscalIndisponivel(
          "Não consegui assinar a nota com o certificado: " + e.getMessage());
    }
  }

  /**
   * Signs the UTF-8 bytes of the given fields with SHA1withRSA and returns the signature in
   * standard Base64.
   */
  @Override
  public String assinarQrCode(String campos) {
    try {
      Certificado certificado = fiscal.certificado();
      KeyStore keyStore = CertificadoService.getKeyStore(certificado);
      // The key password is the certificate password; the alias is the first key entry found.
      PrivateKey chave = (PrivateKey) keyStore.getKey(
          aliasComChave(keyStore), certificado.getSenha().toCharArray());
      Signature rsa = Signature.getInstance("SHA1withRSA");
      rsa.initSign(chave);
      rsa.update(campos.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(rsa.sign());
    } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
      throw e;
    } catch (Exception e) {
      throw new ConfiguracaoFiscal.FiscalIndisponivel(
          "Não consegui assinar o QR Code de contingência: " + e.getMessage());
    }
  }

  /**
   * Returns the first alias, in enumeration order, that holds a key entry; aliases that only hold
   * trusted certificates are skipped.
   */
  private static String aliasComChave(KeyStore keyStore) throws Exception {
    for (String alias : Collections.list(keyStore.aliases())) {
      if (keyStore.isKeyEntry(alias)) {
        return alias;
      }
    }
    // This FiscalIndisponivel reaches assinarQrCode's first catch and leaves unchanged.
    throw new ConfiguracaoFiscal.FiscalIndisponivel(
        "O certificado não tem chave privada — não dá para assinar nada com ele");
  }

  /**
   * The configuration, model and envelope are built outside the try, so their errors propagate
   * untranslated; only the library call goes through traduz.
   */
  @Override
  public Resposta transmitir(TNFe assinada) {
    ConfiguracoesNfe configuracao = fiscal.paraTransmissao();
    DocumentoEnum documento = documento(assinada);
    TEnviNFe envelope = envelope(assinada);
    TRetEnviNFe retorno;
    try {
      retorno = Nfe.enviarNfe(configuracao, envelope, documento);
    } catch (Exception e) {
      throw traduz("transmitir a nota", e);
    }
    // 103 = lote recebido; 105 = lote em processamento. Nos dois, o resultado sai do recibo.
    if (("103".equals(retorno.getCStat()) || "105".equals(retorno.getCStat()))
        && retorno.getInfRec() != null && retorno.getInfRec().getNRec() != null) {
      // The same envelope is passed on so the nfeProc can be assembled from the note that was
      // actually sent.
      return pesaRecibo(configuracao, documento, envelope, retorno.getInfRec().getNRec());
    }
    // Synchronous answers, rejections and the 108/109 "service stopped" case are all read here.
    return leitura(retorno, envelope);
  }

  /**
   * Pergunta o recibo de um lote que a SEFAZ recebeu mas ainda não concluiu. Se
   * não houver resultado no prazo, lança {@link ClienteSefaz.EnviadaSemRetorno}.
   */
  private Resposta pesaRecibo(ConfiguracoesNfe configuracao, DocumentoEnum documento,
      TEnviNFe envelope, String recibo) {
    for (int tentativa = 0; tentativa < CONSULTAS_DE_RECIBO; tentativa++) {
      try {
        // An interrupt during this sleep ends the polling through the InterruptedException branch.
        Thread.sleep(ESPERA_DO_RECIBO_MS);
        TRetConsReciNFe resultado = Nfe.consultaRecibo(configuracao, recibo, documento);
        // The receipt's protocol has the consReciNFe type, so it is converted to the submission's
        // TProtNFe before the shared reader sees it.
        if (resultado.getProtNFe() != null && !resultado.getProtNFe().isEmpty()) {
          return leitura(protocoloDoEnvio(resultado.getProtNFe().get(0)), resultado.getCStat(),
              resultado.getXMotivo(), envelope);
        }
        // Example: cStat 104 with no protocol returns a lot-level Resposta with no protocol, XML
        // or date; only 105 keeps the loop going.
        if (!"105".equals(resultado.getCStat())) {
          // Saiu do processamento sem protocolo: insistir não muda a resposta.
          return new Resposta(resultado.getCStat(), resultado.getXMotivo(), null, null, null);
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag, then falls through to EnviadaSemRetorno, because the batch
        // was already received.
        Thread.currentThread().interrupt();
        break;
      } catch (Exception e) {
        // O lote já foi recebido: falha de rede aqui não prova que nada chegou.
        throw traduzComoEnviada("consultar o recibo " + recibo, e);
      }
    }
    // Reached after three 105 answers or after an interrupt.
    throw new ClienteSefaz.EnviadaSemRetorno(
        "A SEFAZ recebeu o lote (recibo " + recibo + ") e ainda não devolveu o resultado");
  }

  /**
   * The model is taken from the key, not from the note, so assinada may be null; without it the
   * status is still returned but no nfeProc is built.
   */
  @Override
  public Resposta consultar(String chave, TNFe assinada) {
    ConfiguracoesNfe configuracao = fiscal.paraTransmissao();
    TRetConsSitNFe retorno;
    try {
      retorno = Nfe.consultaXml(configuracao, chave, documentoDaChave(chave));
    } catch (Exception e) {
      throw traduz("consultar a nota " + chave, e);
    }
    if (retorno.getProtNFe() != null && retorno.getProtNFe().getInfProt() != null) {
      var inf = retorno.getProtNFe().getInfProt();
      // This first Resposta exists only so its status predicates can decide whether to build the
      // XML; it is then rebuilt with the XML attached.
      Resposta r = new Resposta(retorno.getCStat(), retorno.getXMotivo(), inf.getNProt(), null,
          inf.getDhRecbto() == null ? null : inf.getDhRecbto().toXMLFormat());
      // Com a nota assinada em mãos, monta o nfeProc com o protocolo devolvido
      String xml = (assinada != null && (r.autorizada() || r.cancelada() || r.denegada()))
          ? nfeProc(assinada, retorno.getProtNFe()) : null;
      // Unlike the submission path, a cancelled status here also gets an nfeProc.
      return new Resposta(r.cstat(), r.motivo(), r.protocolo(), xml, r.dataAutorizacao());
    }
    // Without protocol info, the top-level dhRecbto of the query result is used as the date.
    return new Resposta(retorno.getCStat(), retorno.getXMotivo(), null, null, retorno.getDhRecbto());
  }

  /**
   * Builds a cancellation event from key, protocol and justification, sends it to the service
   * chosen from the key's model, and reads the first returned event.
   */
  @Override
  public Resposta cancelar(
      String chave, String protocolo, String justificativa, OffsetDateTime quando) {
    ConfiguracoesNfe configuracao = fiscal.paraTransmissao();
    try {
      Evento evento = new Evento();
      evento.setChave(chave);
      evento.setProtocolo(protocolo);
      evento.setMotivo(justificativa);
      // The CNPJ goes to the event with digits only.
      evento.setCnpj(somenteDigitos(fiscal.emitente().cnpj()));
      // A lib carimba o fuso da configuração na hora local: converte o instante para ele.
      evento.setDataEvento(quando.atZoneSameInstant(configuracao.getZoneId()).toLocalDateTime());
      TEnvEvento envio = CancelamentoUtil.montaCancelamento(evento, configuracao);
      TRetEnvEvento retorno =
          Nfe.cancelarNfe(configuracao, envio, true, documentoDaChave(chave));
      return leitura(configuracao, envio, retorno);
    } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
      throw e;
    } catch (Exception e) {
      throw traduz("cancelar a nota " + chave, e);
    }
  }

  /**
   * Mirrors cancelar, but with the substitution utility and the substitute key; the call does not
   * receive a model from the key, and the returned event is read inline rather than through
   * leitura.
   */
  @Override
  public Resposta cancelarPorSubstituicao(
      String chave, String protocolo, String chaveSubstituta,
      String justificativa, OffsetDateTime quando) {
    ConfiguracoesNfe configuracao = fiscal.paraTransmissao();
    try {
      Evento evento = new Evento();
      evento.setChave(chave);
      evento.setProtocolo(protocolo);
      evento.setMotivo(justificativa);
      evento.setChaveSusbstituta(chaveSubstituta); // 'Susbstituta' é como a biblioteca grafa
      evento.setCnpj(somenteDigitos(fiscal.emitente().cnpj()));
      evento.setDataEvento(quando.atZoneSameInstant(configuracao.getZoneId()).toLocalDateTime());
      var envio =
          CancelamentoSubstituicaoUtil.montaCancelamento(evento, configuracao);
      // Any library failure here is translated by traduz in the outer catch, except
      // FiscalIndisponivel.
      var retorno =
          Nfe.cancelarSubstituicaoNfe(configuracao, envio, true);
      // With no event info, only the lot-level cStat and motive are returned.
      if (retorno.getRetEvento() == null || retorno.getRetEvento().isEmpty()
          || retorno.getRetEvento().get(0).getInfEvento() == null) {
        return new Resposta(retorno.getCStat(), retorno.getXMotivo(), null, null, null);
      }
      var ret = retorno.getRetEvento().get(0);
      var inf = ret.getInfEvento();
      String xml = null;
      // Failing to build the proc is logged and leaves xml null, yet the accepted status and
      // protocol are still returned.
      if (eventoAceito(inf.getCStat())) {
        try {
          xml = CancelamentoSubstituicaoUtil.criaProcEventoCancelamento(configuracao, envio, ret);
        } catch (Exception e) {
          log.error("Cancelamento por substituição aceito, mas não consegui montar o procEventoNFe da nota {}", chave, e);
        }
      }
      // The event's registration time is returned as the date.
      return new Resposta(inf.getCStat(), inf.getXMotivo(), inf.getNProt(), xml, inf.getDhRegEvento());
    } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
      throw e;
    } catch (Exception e) {
      throw traduz("cancelar por substituição a nota " + chave, e);
    }
  }

  /**
   * Voids a number range of the given series, always as NFC-e, with the emitter's digits-only CNPJ
   * and the instant converted to the configured zone.
   */
  @Override
  public Resposta inutilizar(int serie, long numeroInicial, long numeroFinal,
      String justificativa, OffsetDateTime quando) {
    ConfiguracoesNfe configuracao = fiscal.paraTransmissao();
    try {
      // The range bounds are narrowed to int for the library call.
      var pedido = InutilizacaoUtil.montaInutilizacao(
          DocumentoEnum.NFCE, somenteDigitos(fiscal.emitente().cnpj()),
          serie, (int) numeroInicial, (int) numeroFinal, justificativa,
          quando.atZoneSameInstant(configuracao.getZoneId()).toLocalDateTime(), configuracao);
      // The reply's infInut is read directly below, with no null check.
      var retorno = Nfe.inutilizacao(configuracao, pedido, DocumentoEnum.NFCE, true);
      var inf = retorno.getInfInut();
      String xml = null;
      // A failure while assembling the proc is logged and still returns 102 with its protocol and
      // a null xml.
      if ("102".equals(inf.getCStat())) { // só a homologada entra no procInutNFe
        try {
          xml = InutilizacaoUtil.criaProcInutilizacao(configuracao, pedido, retorno);
        } catch (Exception e) {
          log.error("Inutilização homologada, mas não consegui montar o procInutNFe da faixa {}-{}", numeroInicial, numeroFinal, e);
        }
      }
      // The receipt time of the voiding is returned as the date.
      return new Resposta(inf.getCStat(), inf.getXMotivo(), inf.getNProt(), xml, inf.getDhRecbto());
    } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
      throw e;
    } catch (Exception e) {
      throw traduz("inutilizar a faixa " + numeroInicial + "-" + numeroFinal, e);
    }
  }

  /** Lê o retorno do cancelamento pelo primeiro evento devolvido. */
  private Resposta leitura(ConfiguracoesNfe configuracao,
      TEnvEvento envio, TRetEnvEvento retorno) {
    // An empty or missing event list falls back to the lot-level cStat with no protocol, XML or
    // date.
    if (retorno.getRetEvento() == null || retorno.getRetEvento().isEmpty()
        || retorno.getRetEvento().get(0).getInfEvento() == null) {
      return new Resposta(retorno.getCStat(), retorno.getXMotivo(), null, null, null);
    }
    TRetEvento ret = retorno.getRetEvento().get(0);
    TRetEvento.InfEvento inf = ret.getInfEvento();
    String xml = null;
    // Only 135, 136 or 155 build the procEventoNFe; any other event cStat returns its motive and
    // protocol with xml null.
    if (eventoAceito(inf.getCStat())) {
      try {
        xml = CancelamentoUtil.criaProcEventoCancelamento(configuracao, envio, ret);
      } catch (Exception e) {
        log.error("Cancelamento aceito, mas não consegui montar o procEventoNFe", e);
      }
    }
    return new Resposta(inf.getCStat(), inf.getXMotivo(), inf.getNProt(), xml, inf.getDhRegEvento());
  }

  /** cStat de evento aceito: 135, 136 ou 155. */
  private static boolean eventoAceito(String cstat) {
    return "135".equals(cstat) || "136".equals(cstat) || "155".equals(cstat);
  }

  /**
   * Null becomes ""; otherwise every non-digit is removed, e.g. "12.345/0001-90" becomes
   * "12345000190".
   */
  private static String somenteDigitos(String s) {
    return s == null ? "" : s.replaceAll("\\D", "");
  }

  /** Lê o retorno do envio; 108/109 (serviço paralisado) viram falta de comunicação. */
  static Resposta leitura(TRetEnviNFe retorno, TEnviNFe envelope) {
    // Any cStat other than 108/109 is passed on with the lot's cStat and motive as the fallback
    // for a missing protocol.
    if (!"108".equals(retorno.getCStat()) && !"109".equals(retorno.getCStat())) {
      return leitura(retorno.getProtNFe(), retorno.getCStat(), retorno.getXMotivo(), envelope);
    }
    throw new ClienteSefaz.SemComunicacao("A SEFAZ está com o serviço paralisado ("
        + retorno.getCStat() + " " + retorno.getXMotivo() + ")");
  }

  /** Lê o protocolo da nota; sem protocolo, vale o cStat do lote. */
  private static Resposta leitura(TProtNFe protocolo, String cstatDoLote, String motivoDoLote,
      TEnviNFe envelope) {
    // A protocol is present: its own cStat wins over the lot's.
    if (protocolo != null && protocolo.getInfProt() != null) {
      TProtNFe.InfProt inf = protocolo.getInfProt();
      Resposta r = new Resposta(inf.getCStat(), inf.getXMotivo(), inf.getNProt(), null,
          inf.getDhRecbto());
      // Rejections still carry their protocol number and date, but get no XML.
      if (!r.autorizada() && !r.denegada()) {
        return r;
      }
      // Authorized or denied: the first (only) note of the envelope is joined with the protocol;
      // xml is null if that fails.
      String xml = nfeProc(envelope.getNFe().get(0), protocolo);
      return new Resposta(r.cstat(), r.motivo(), r.protocolo(), xml, r.dataAutorizacao());
    }
    // No protocol, e.g. a lot-level rejection: the lot's cStat and motive are returned alone.
    return new Resposta(cstatDoLote, motivoDoLote, null, null, null);
  }

  /** Junta a nota assinada e o protocolo no nfeProc; devolve null se não conseguir. */
  static String nfeProc(TNFe assinada, Object protocolo) {
    // criaNfeProc takes an envelope, so the note is wrapped again in a fresh one-note batch.
    try {
      return XmlNfeUtil.criaNfeProc(envelope(assinada), protocolo);
    } catch (Exception e) {
      // Returning null instead of throwing keeps the caller's status and protocol intact when only
      // the XML assembly fails.
      log.error("Não consegui montar o nfeProc da nota autorizada", e);
      return null;
    }
  }

  /** O protocolo da consulta do recibo, lido como o do envio. */
  private static TProtNFe protocoloDoEnvio(Object p) throws Exception {
    // Serializes the receipt's protocol to XML and parses it back as the submission schema's
    // TProtNFe, so both paths share one reader.
    return XmlNfeUtil.xmlToObject(XmlNfeUtil.objectToXml(p), TProtNFe.class);
  }

  /** Embrulha a nota num lote síncrono de uma nota só. */
  static TEnviNFe envelope(TNFe nfe) {
    // Exactly one note per batch.
    TEnviNFe envelope = new TEnviNFe();
    envelope.setVersao(VERSAO);
    // See SINCRONO: the lot id is always "1".
    envelope.setIdLote(SINCRONO);
    envelope.setIndSinc(SINCRONO);
    envelope.getNFe().add(nfe);
    return envelope;
  }

  /** NF‑e ({@code mod} 55) roteia para a SEFAZ da NF‑e; o resto, NFC‑e. */
  private static DocumentoEnum documento(TNFe nfe) {
    // A missing infNFe or ide gives a null model, which routes to NFC-e.
    String modelo = nfe.getInfNFe() != null && nfe.getInfNFe().getIde() != null
        ? nfe.getInfNFe().getIde().getMod() : null;
    return "55".equals(modelo) ? DocumentoEnum.NFE : DocumentoEnum.NFCE;
  }

  /** NF‑e (mod 55, posições 21–22 da chave) roteia para a SEFAZ da NF‑e; o resto, NFC-e. */
  private static DocumentoEnum documentoDaChave(String chave) {
    // substring(20, 22) is zero-based, i.e. positions 21–22. A null key or one not 44 characters
    // long always routes to NFC-e; with "65" at those positions it is NFC-e as well.
    return chave != null && chave.length() == 44 && "55".equals(chave.substring(20, 22))
        ? DocumentoEnum.NFE : DocumentoEnum.NFCE;
  }

  /** O DigestValue da assinatura, em hexa maiúsculo. */
  private String digestEmHexa(TNFe assinada) {
    // A missing signature, SignedInfo or Reference raises FiscalIndisponivel, which assinar
    // rethrows unchanged.
    if (assinada.getSignature() == null || assinada.getSignature().getSignedInfo() == null
        || assinada.getSignature().getSignedInfo().getReference() == null) {
      throw new ConfiguracaoFiscal.FiscalIndisponivel(
          "A nota voltou da assinatura sem resumo (digest) — certificado recusado?");
    }
    byte[] digest = assinada.getSignature().getSignedInfo().getReference().getDigestValue();
    StringBuilder hexa = new StringBuilder(digest.length * 2);
    for (byte b : digest) {
      // Each byte becomes two uppercase hex digits, unsigned: 10 gives "0A" and -1 gives "FF".
      hexa.append("%02X".formatted(b));
    }
    return hexa.toString();
  }

  /**
   * Para chamadas em que a SEFAZ já recebeu o pedido: o que seria
   * {@link ClienteSefaz.SemComunicacao} vira {@link ClienteSefaz.EnviadaSemRetorno}.
   */
  private static RuntimeException traduzComoEnviada(String oQue, Exception e) {
    // Translates first, then upgrades only SemComunicacao to EnviadaSemRetorno, keeping its
    // message and the original exception as cause; any other result is returned as is.
    RuntimeException t = traduz(oQue, e);
    if (t instanceof ClienteSefaz.SemComunicacao && !(t instanceof ClienteSefaz.EnviadaSemRetorno)) {
      return new ClienteSefaz.EnviadaSemRetorno(t.getMessage(), e);
    }
    return t;
  }

  /**
   * Separa "não chegou" ({@link ClienteSefaz.SemComunicacao}) de "pode ter chegado"
   * ({@link ClienteSefaz.EnviadaSemRetorno}) e de "chegou e deu erro"
   * ({@link ClienteSefaz.FalhaNaTransmissao}), percorrendo a cadeia de causas.
   */
  static RuntimeException traduz(String oQue, Throwable e) {
    // The message always comes from the outermost exception, even when a deeper cause decides the
    // category.
    String mensagem = e.getMessage();
    // Causes are checked from the outside in; the first one that matches a rule decides the
    // result.
    for (Throwable causa = e; causa != null; causa = causa.getCause()) {
      // A FiscalIndisponivel anywhere in the chain is returned itself, not wrapped.
      if (causa instanceof ConfiguracaoFiscal.FiscalIndisponivel fi) {
        return fi;
      }
      String texto = causa.getMessage() == null ? "" : causa.getMessage().toLowerCase(Locale.ROOT);
      String nome = causa.getClass().getName();
      // The TLS check comes before the connection checks, so a handshake failure is never read as
      // a plain IO error.
      if (causa instanceof SSLHandshakeException || causa instanceof SSLPeerUnverifiedException) {
        // Only the causes below the handshake exception are searched: an EOF, socket error or
        // timeout there means the link dropped, so the request did not go out.
        if (temNaCadeia(causa.getCause(), EOFException.class, SocketException.class, SocketTimeoutException.class)) {
          return new ClienteSefaz.SemComunicacao(
              "Não consegui falar com a SEFAZ para " + oQue + " (conexão segura interrompida): " + mensagem, e);
        }
        // Any other handshake or peer-verification failure is a refusal, flagged false.
        return new ClienteSefaz.FalhaNaTransmissao(
            "A SEFAZ recusou a conexão segura ao " + oQue + " — confira o certificado digital: " + mensagem,
            false, e);
      }
      // Falhas de conexão: o pedido não saiu
      if (causa instanceof UnknownHostException || causa instanceof ConnectException
          || causa instanceof NoRouteToHostException || causa instanceof PortUnreachableException
          || nome.endsWith("ConnectTimeoutException")
          || (causa instanceof SocketTimeoutException && texto.contains("connect timed out"))) {
        // Example: UnknownHostException gives SemComunicacao. ConnectTimeoutException is matched
        // by class-name suffix. A SocketTimeoutException only counts here when its message
        // contains "connect timed out"; a read timeout goes to the IO rule below.
        return new ClienteSefaz.SemComunicacao("Não consegui falar com a SEFAZ para " + oQue + ": " + mensagem, e);
      }
      // Qualquer outro IO: o pedido pode ter chegado (decide o IO mais de dentro; o AxisFault
      // da lib é um IOException que embrulha o ConnectException)
      if (causa instanceof IOException && !temNaCadeia(causa.getCause(), IOException.class)) {
        // An IOException with another IOException among its causes is skipped so the inner one
        // decides. Example: a SocketTimeoutException saying "Read timed out", with no IO cause,
        // gives EnviadaSemRetorno.
        return new ClienteSefaz.EnviadaSemRetorno(
            "A SEFAZ não respondeu depois de receber o pedido para " + oQue + ": " + mensagem, e);
      }
    }
    // Reached only when no cause matched a network rule; parse-type class names anywhere in the
    // chain give FalhaNaTransmissao with the flag true.
    if (temNaCadeiaPeloNome(e, "JAXBException", "UnmarshalException", "XMLStreamException", "OMException", "SAXParseException")) {
      return new ClienteSefaz.FalhaNaTransmissao(
        "A SEFAZ respondeu algo que não consegui ler ao " + oQue + ": " + mensagem,
        true,
        e);
    }
    // Everything else is logged with its stack trace and becomes FalhaNaTransmissao with the flag
    // false.
    log.error("Falha que não é de rede ao {}", oQue, e);
    return new ClienteSefaz.FalhaNaTransmissao("A SEFAZ devolveu erro ao " + oQue + ": " + mensagem, false, e);
  }

  /**
   * Checks the given throwable itself and then its causes; a null start returns false. Callers
   * pass getCause() to exclude the current link.
   */
  @SafeVarargs
  private static boolean temNaCadeia(Throwable e, Class<? extends Throwable>... tipos) {
    for (Throwable causa = e; causa != null; causa = causa.getCause()) {
      for (Class<? extends Throwable> tipo : tipos) {
        if (tipo.isInstance(causa)) return true;
      }
    }
    return false;
  }

  /** Caminha a cadeia procurando um tipo pelo fim do nome da classe. */
  private static boolean temNaCadeiaPeloNome(Throwable e, String... nomes) {
    // Matches the end of the fully qualified class name, so a class whose name merely ends with
    // one of these names also counts.
    for (Throwable causa = e; causa != null; causa = causa.getCause()) {
      for (String nome : nomes) {
        if (causa.getClass().getName().endsWith(nome)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Probes the service for the given environment. It always uses the NFC-e model from
   * DOCUMENTO_DO_CANARIO and returns only cStat and motive.
   */
  @Override
  public Resposta statusServico(int ambiente) {
    final ConfiguracoesNfe cfg;
    // Configuration errors escape untranslated; only the service call below goes through traduz.
    try {
      cfg = fiscal.paraTransmissao(ambiente);
    } catch (ConfiguracaoFiscal.FiscalIndisponivel e) {
      throw e;
    }

    try {
      // The NF-e service is not probed here, only the NFC-e one.
      TRetConsStatServ retorno = Nfe.statusServico(cfg, DOCUMENTO_DO_CANARIO);
      return new Resposta(retorno.getCStat(), retorno.getXMotivo(), null, null, null);
    } catch (Exception e) {
      throw traduz("consultar o status do serviço", e);
    }
  }
}
