/*
 * Talks to the SEFAZ DF-e distribution and event services through java-nfe, always building the
 * configuration with the PRODUCAO code. porChave queries one access key and unzips each returned
 * document into XML, keeping its schema so callers can tell full notes from summaries. manifestar
 * sends a ciência or confirmação event and reads the per-event status, falling back to the batch
 * status. Any exception inside either call goes through traduz, so callers only see
 * FiscalIndisponivel or SemComunicacao.
 */
package br.com.norberel.pdv.entrada;

import br.com.norberel.pdv.fiscal.nfce.ConfiguracaoFiscal;
import br.com.swconsultoria.nfe.Nfe;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.ConsultaDFeEnum;
import br.com.swconsultoria.nfe.dom.enuns.ManifestacaoEnum;
import br.com.swconsultoria.nfe.dom.enuns.PessoaEnum;
import br.com.swconsultoria.nfe.schema.retdistdfeint.RetDistDFeInt;
import br.com.swconsultoria.nfe.schema.envConfRecebto.TEnvEvento;
import br.com.swconsultoria.nfe.schema.envConfRecebto.TRetEnvEvento;
import br.com.swconsultoria.nfe.schema.envConfRecebto.TretEvento;
import br.com.swconsultoria.nfe.util.ManifestacaoUtil;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Implementação com a biblioteca java-nfe.
 */
@Service
public class DistribuicaoDfeJavaNfe implements DistribuicaoDfe {

    private static final Logger log = LoggerFactory.getLogger(DistribuicaoDfeJavaNfe.class);

    /**
     * Environment code handed to paraTransmissao by both methods; no other value is used here.
     */
    private static final int PRODUCAO = 1;
    /**
     * The event timestamp is taken in this zone, so the date sent does not depend on the server's
     * default zone.
     */
    private static final ZoneId FUSO = ZoneId.of("America/Sao_Paulo");

    private final ConfiguracaoFiscal fiscal;

    public DistribuicaoDfeJavaNfe(ConfiguracaoFiscal fiscal) {
        this.fiscal = fiscal;
    }

    @Override
    public Consulta porChave(String cnpjDaLoja, String chaveDeAcesso) {
        // This call sits outside the try, so anything it throws reaches the caller without going
        // through traduz.
        ConfiguracoesNfe configuracao = fiscal.paraTransmissao(PRODUCAO);
        try {
            RetDistDFeInt retorno = Nfe.distribuicaoDfe(configuracao, PessoaEnum.JURIDICA, cnpjDaLoja,
                    ConsultaDFeEnum.CHAVE, chaveDeAcesso);

            List<Documento> documentos = new ArrayList<>();
            // With no batch in the reply, for example on a rejection, the list stays empty and the
            // caller has only cStat and motivo to go on.
            if (retorno.getLoteDistDFeInt() != null) {
                for (RetDistDFeInt.LoteDistDFeInt.DocZip doc : retorno.getLoteDistDFeInt().getDocZip()) {
                    // o documento vem compactado (gZip) — aqui já vira XML.
                    documentos.add(new Documento(doc.getSchema(), XmlNfeUtil.gZipToXml(doc.getValue())));
                }
            }
            return new Consulta(retorno.getCStat(), retorno.getXMotivo(), documentos);
        } catch (Exception e) {
            throw traduz("consultar a nota", chaveDeAcesso, e);
        }
    }

    @Override
    public Manifestacao manifestar(String cnpjDaLoja, String chaveDeAcesso, Evento evento) {
        ConfiguracoesNfe configuracao = fiscal.paraTransmissao(PRODUCAO);
        try {
            br.com.swconsultoria.nfe.dom.Evento e = new br.com.swconsultoria.nfe.dom.Evento();
            e.setChave(chaveDeAcesso);
            e.setCnpj(cnpjDaLoja);
            e.setDataEvento(LocalDateTime.now(FUSO));
            // Any value other than CONFIRMACAO, null included, is sent as ciência.
            e.setTipoManifestacao(evento == Evento.CONFIRMACAO
                    ? ManifestacaoEnum.CONFIRMACAO_DA_OPERACAO
                    : ManifestacaoEnum.CIENCIA_DA_OPERACAO);

            TEnvEvento envio = ManifestacaoUtil.montaManifestacao(e, configuracao);
            TRetEnvEvento retorno = Nfe.manifestacao(configuracao, envio, configuracao.isValidacaoDocumento());

            // o que importa é o cStat do evento; sem ele, vale o cStat do lote.
            if (retorno.getRetEvento() != null && !retorno.getRetEvento().isEmpty()
                    && retorno.getRetEvento().get(0).getInfEvento() != null) {
                // Only the first event is read, since each call sends a single event.
                TretEvento.InfEvento inf = retorno.getRetEvento().get(0).getInfEvento();
                return new Manifestacao(inf.getCStat(), inf.getXMotivo());
            }
            return new Manifestacao(retorno.getCStat(), retorno.getXMotivo());
        } catch (Exception e) {
            throw traduz("registrar a manifestação da nota", chaveDeAcesso, e);
        }
    }

    /**
     * Converte o erro da biblioteca: FiscalIndisponivel segue como está, falha de rede
     * vira SemComunicacao, e o resto vai pro log e volta com a mensagem original.
     */
    private RuntimeException traduz(String oQue, String chave, Exception e) {
        if (e instanceof ConfiguracaoFiscal.FiscalIndisponivel fiscalIndisponivel) {
            return fiscalIndisponivel;
        }
        // Walks the whole cause chain, so a network error wrapped inside a library exception is
        // still found; e.g. a cause with message "Read timed out" yields "Não consegui falar com a
        // SEFAZ para consultar a nota".
        for (Throwable causa = e; causa != null; causa = causa.getCause()) {
            String mensagem = causa.getMessage();
            // Because && binds tighter than ||, the text checks run only on a non-null message;
            // the match is case-sensitive.
            boolean naoDeuNemPraFalar = causa instanceof IOException || mensagem != null
                    && (mensagem.contains("timed out") || mensagem.contains("timeout")
                        || mensagem.contains("Connection") || mensagem.contains("UnknownHost"));
            if (naoDeuNemPraFalar) {
                return new SemComunicacao("Não consegui falar com a SEFAZ para " + oQue, e);
            }
        }
        // Only failures not recognised as network errors are logged, together with the access key.
        log.error("Erro ao {} {}", oQue, chave, e);
        return new SemComunicacao("Falha ao " + oQue + ": " + e.getMessage(), e);
    }
}
