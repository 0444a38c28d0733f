package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Leitura da situação fiscal e da nota de uma venda. Só lê: não emite,
 * não cancela, não transmite.
 */
@Service
public class ConsultaFiscal {

    private final ConfiguracaoFiscal fiscal;
    private final RepositorioNfce repositorio;
    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;

    public ConsultaFiscal(ConfiguracaoFiscal fiscal, RepositorioNfce repositorio,
                          JdbcClient jdbc, ConfiguracaoServico configuracoes) {
        this.fiscal = fiscal;
        this.repositorio = repositorio;
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
    }

    /**
     * O painel de ajustes: o que vai ser usado, e as pendências em português.
     *
     * <p>Mostra o ambiente, a série e o próximo número.
     *
     * @param emiteAqui false quando este acesso é o da nuvem: a nota não sai aqui.
     */
    public record Situacao(boolean podeEmitir, List<String> pendencias,
                           String ambiente, int serie, long proximoNumero,
                           int aguardandoTransmissao, boolean emiteAqui,
                           boolean numeracaoConferida) {}

    /**
     * Nota de uma venda, para a impressão.
     *
     * <p>{@code chaveFormatada} é a chave em grupos de quatro dígitos.
     * {@code autorizada} vale quando o status é "autorizada"; {@code contingencia}
     * quando o status é "contingencia" ou o tipo de emissão é 9.
     */
    public record NotaDaVenda(String status, long numero, int serie,
                              String chave, String chaveFormatada,
                              String protocolo, String cstat, String motivo,
                              String qrcode, boolean autorizada, boolean contingencia) {}

    public Situacao situacao() {
        ConfiguracaoFiscal.Parametros p = fiscal.parametros();
        List<String> pendencias = fiscal.pendencias();
        // The next number and the queue count use the configured environment, so switching
        // environments shows the other environment's figures.
        return new Situacao(
                pendencias.isEmpty(), pendencias,
                p.homologacao() ? "homologação" : "produção",
                p.serie(),
                repositorio.proximoNumero(p.ambiente(), p.serie()),
                aguardandoTransmissao(p.ambiente()),
                Origem.qualSou(configuracoes) != Origem.Qual.NUVEM,
                fiscal.numeracaoConferida(p.serie()));
    }

    /** A nota da venda, se houve. */
    public Optional<NotaDaVenda> notaDaVenda(long vendaId) {
        // Empty when the sale has no linked note or the linked id is not found.
        return repositorio.idDaVenda(vendaId)
                .flatMap(repositorio::porId)
                .map(nota -> new NotaDaVenda(
                        nota.status(), nota.numero(), nota.serie(),
                        nota.chaveAcesso(), emGruposDeQuatro(nota.chaveAcesso()),
                        nota.protocolo(), nota.cstat(), nota.motivo(),
                        nota.qrcode(),
                        "autorizada".equals(nota.status()),
                        "contingencia".equals(nota.status()) || nota.tipoEmissao() == 9));
    }

    /**
     * Quantas notas aguardam transmissão na fila.
     *
     * <p>Conta pelo ambiente em que a nota foi emitida.
     */
    private int aguardandoTransmissao(int ambiente) {
        // COUNT(*) always returns exactly one row, 0 when nothing is pending, so single() does not
        // fail on an empty queue.
        return jdbc.sql("""
                SELECT COUNT(*) FROM nfce_fila f JOIN nfce n ON n.id = f.nfce_id
                 WHERE f.status = 'pendente' AND n.ambiente = :a
                """).param("a", ambiente).query(Integer.class).single();
    }

    /** Chave em grupos de quatro dígitos separados por espaço; vazio quando não há chave. */
    private static String emGruposDeQuatro(String chave) {
        // The lookahead stops a trailing space: "123456789012" becomes "1234 5678 9012". A
        // 44-digit key gives eleven groups.
        return chave == null ? "" : chave.replaceAll("(\\d{4})(?=\\d)", "$1 ");
    }
}
