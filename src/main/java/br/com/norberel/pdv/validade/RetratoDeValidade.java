package br.com.norberel.pdv.validade;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.EmpresaServico;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * A montagem do que a mensagem de validade carrega, separada de mandá-la: aqui nasce o retrato e a
 * impressão digital que diz qual é.
 *
 * <p>Entram os lotes já vencidos e os que vencem em até {@link #FOLGA_EM_DIAS} dias além do prazo de
 * atenção de cada um.
 */
@Service
public class RetratoDeValidade {

    /** Dias além do prazo de atenção que ainda entram no retrato. */
    static final int FOLGA_EM_DIAS = 7;
    /** Máximo de lotes no retrato; além disso, corta-se e marca-se como cortado. */
    static final int MAXIMO_DE_LOTES = 2000;

    /**
     * One shared mapper for every digest, so all of them serialize the same way.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final PainelDeValidade painel;
    private final ConfiguracaoDoEmailDeValidade email;
    private final EmpresaServico empresas;

    /** Uma linha do retrato. */
    public record LoteNoRetrato(String produto, String codigo, String categoria, String lote,
                                String validade, BigDecimal quantidade, String unidade,
                                long custoCent, int diasAtencao, int diasUrgente) {}

    /**
     * Tudo que a mensagem carrega. {@code momento} é quando o retrato foi tirado.
     */
    public record Retrato(String loja, String momento, ConfiguracaoDoEmailDeValidade.Config email,
                          int semValidade, boolean cortado, List<LoteNoRetrato> lotes) {}

    public RetratoDeValidade(PainelDeValidade painel, ConfiguracaoDoEmailDeValidade email,
                             EmpresaServico empresas) {
        this.painel = painel;
        this.email = email;
        this.empresas = empresas;
    }

    /**
     * Monta o retrato de agora: os lotes da janela, a configuração do e-mail e quantos produtos
     * estão sem validade.
     */
    public Retrato montar() {
        // Includes every expired lot, since their days are negative. With atenção 15, lots up to
        // 22 days away enter. The validade order from lotes() is kept, so a cut keeps the
        // earliest.
        var naJanela = painel.lotes(null, null, null).stream()
                .filter(l -> l.dias() <= l.diasAtencao() + FOLGA_EM_DIAS)
                .map(l -> new LoteNoRetrato(l.produto(), l.codigo(), l.categoria(), l.lote(),
                        l.validade(), Valores.unidades(l.quantidadeMilesimo()), l.unidade(),
                        l.valorCent(), l.diasAtencao(), l.diasUrgente()))
                .toList();
        // Exactly MAXIMO_DE_LOTES is not cut; 2001 is.
        boolean cortado = naJanela.size() > MAXIMO_DE_LOTES;
        // nome fantasia, ou a razão social, ou um nome genérico
        var loja = empresas.atual()
                .map(e -> e.nomeFantasia() != null && !e.nomeFantasia().isBlank()
                        ? e.nomeFantasia() : e.razaoSocial())
                .filter(n -> n != null && !n.isBlank())
                .orElse("Loja");
        // The cut list is a subList view of naJanela.
        return new Retrato(loja, OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                email.ler(), painel.pendentes().size(), cortado,
                cortado ? naJanela.subList(0, MAXIMO_DE_LOTES) : naJanela);
    }

    /**
     * O SHA-256 do retrato em JSON, sem o {@code momento}: dois retratos com o mesmo conteúdo têm a
     * mesma impressão digital.
     */
    public String impressaoDigital(Retrato r) {
        try {
            // momento goes in as "" so the time of the snapshot does not change the digest. Lot
            // order and every other field do.
            byte[] corpo = JSON.writeValueAsString(new Retrato(r.loja(), "", r.email(), r.semValidade(),
                    r.cortado(), r.lotes())).getBytes(StandardCharsets.UTF_8);
            // SHA-256 comes out as 64 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(corpo));
        } catch (Exception e) {
            throw new IllegalStateException("Não consegui resumir o retrato de validade", e);
        }
    }
}
