package br.com.norberel.pdv.fiscal.nfce;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Inutiliza na SEFAZ os números da série que nunca viraram nota, e guarda cada resposta
 * em {@code nfce_inutilizacoes}.
 */
@Service
public class InutilizadorNumeracao {

    /** Faixa de números de uma série, de {@code inicial} a {@code fina}, inclusive. */
    public record Faixa(int serie, long inicial, long fina) {}

    /**
     * Desfecho do pedido. Sem resposta da SEFAZ, {@code tentarDeNovo}; respondida e não
     * homologada, recusa com o motivo dela.
     */
    public record Resultado(boolean inutilizada, String protocolo, boolean tentarDeNovo,
                            String motivo) {}

    private final ConfiguracaoFiscal fiscal;
    private final RepositorioNfce repositorio;
    private final ClienteSefaz sefaz;
    private final JdbcClient jdbc;

    public InutilizadorNumeracao(ConfiguracaoFiscal fiscal, RepositorioNfce repositorio,
                                 ClienteSefaz sefaz, JdbcClient jdbc) {
        this.fiscal = fiscal;
        this.repositorio = repositorio;
        this.sefaz = sefaz;
        this.jdbc = jdbc;
    }

    /** Os buracos da série no ambiente configurado, já sem o que a SEFAZ inutilizou. */
    public List<Faixa> buracos(int serie) {
        return repositorio.faixasAInutilizar(fiscal.parametros().ambiente(), serie).stream()
                .map(f -> new Faixa(f.serie(), f.inicial(), f.fina()))
                .toList();
    }

    public Resultado inutilizar(Faixa faixa, String justificativa) {
        int ambiente = fiscal.parametros().ambiente();
        ClienteSefaz.Resposta r;
        try {
            r = sefaz.inutilizar(faixa.serie(), faixa.inicial(), faixa.fina(), justificativa,
                    OffsetDateTime.now());
        } catch (ClienteSefaz.SemComunicacao | ClienteSefaz.FalhaNaTransmissao
                 | ConfiguracaoFiscal.FiscalIndisponivel e) {
            return new Resultado(false, null, true, e.getMessage());
        }
        jdbc.sql("""
                INSERT INTO nfce_inutilizacoes (serie, numero_inicial, numero_final, justificativa,
                       cstat, motivo, protocolo, xml, data_evento, ambiente)
                VALUES (:serie, :inicial, :fina, :justificativa, :cstat, :motivo, :protocolo, :xml,
                       datetime('now','localtime'), :ambiente)
                """)
                .param("serie", faixa.serie())
                .param("inicial", faixa.inicial())
                .param("fina", faixa.fina())
                .param("justificativa", justificativa)
                .param("cstat", r.cstat())
                .param("motivo", r.motivo())
                .param("protocolo", r.protocolo())
                .param("xml", r.xmlProtocolo())
                .param("ambiente", ambiente)
                .update();
        // 102: inutilização de número homologada.
        return new Resultado("102".equals(r.cstat()), r.protocolo(), false,
                r.cstat() + " " + r.motivo());
    }
}
