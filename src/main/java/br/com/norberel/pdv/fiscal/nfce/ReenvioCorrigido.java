package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.venda.Venda;
import br.com.swconsultoria.nfe.schema_4.enviNFe.TNFe;

import java.time.OffsetDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reenvia uma contingência que a SEFAZ rejeitou, <b>remontada com o cadastro de
 * hoje</b> e com exatamente o mesmo número fiscal.
 *
 * <p>A remontagem usa o {@code cNF}, o {@code dhEmi} e o {@code dhCont} da nota
 * rejeitada. Se ainda assim a remontagem produzir outra chave, o reenvio é
 * recusado.</p>
 */
@Service
public class ReenvioCorrigido {

    private static final Logger log = LoggerFactory.getLogger(ReenvioCorrigido.class);

    private final ConfiguracaoFiscal fiscal;
    private final RepositorioDadosFiscais dados;
    private final TributosAproximados tributos;
    private final MontadorNfce montador;
    private final RepositorioNfce repositorio;
    private final ClienteSefaz sefaz;

    @Autowired
    public ReenvioCorrigido(ConfiguracaoFiscal fiscal, RepositorioDadosFiscais dados,
                            TributosAproximados tributos, MontadorNfce montador,
                            RepositorioNfce repositorio, ClienteSefaz sefaz) {
        this.fiscal = fiscal;
        this.dados = dados;
        this.tributos = tributos;
        this.montador = montador;
        this.repositorio = repositorio;
        this.sefaz = sefaz;
    }

    /** {@code reenviada=false} explica o motivo e a venda fica como está. */
    public record Resultado(boolean reenviada, long nfceId, String chave, String motivo) {}

    public Resultado reenviar(Venda venda, long nfceId) {
        var nota = repositorio.porId(nfceId)
                .orElseThrow(() -> new IllegalArgumentException("Nota " + nfceId + " não existe"));

        // Only a rejected note issued in contingency (tipoEmissao 9) goes on; any other status or
        // type returns reenviada=false and leaves the row untouched.
        if (!"rejeitada".equals(nota.status()) || nota.tipoEmissao() != 9) {
            return new Resultado(false, nfceId, nota.chaveAcesso(),
                    "Só a contingência rejeitada se reenvia corrigida. Esta nota está "
                            + nota.status() + " (emissão "
                            + (nota.tipoEmissao() == 9 ? "em contingência" : "normal") + ").");
        }
        // A note with no sale, or from another sale, is refused.
        if (nota.vendaId() == null || nota.vendaId() != venda.id()) {
            return new Resultado(false, nfceId, nota.chaveAcesso(),
                    "Esta nota não é da venda " + venda.id() + ".");
        }

        // Mesmo número, cNF e dhEmi da nota rejeitada: a chave tem de continuar a mesma.
        var original  = montador.notaDoXml(nota.xmlAssinado());
        var identOrig = original.getInfNFe().getIde();
        var codigo    = identOrig.getCNF();
        var instante  = OffsetDateTime.parse(identOrig.getDhEmi());
        var tipoEmis  = nota.tipoEmissao();

        // This is a separate builder whose cNF supplier always yields the rejected note's code, so
        // the rebuilt key can match the original.
        var regerador = new MontadorNfce(fiscal, dados, () -> codigo, tributos);

        // Cadastro ainda incompleto impediria a nota remontada.
        var impedimentos = regerador.impedimentos(venda);
        if (!impedimentos.isEmpty()) {
            return new Resultado(false, nfceId, nota.chaveAcesso(),
                    "O cadastro ainda impede a nota: " + String.join("; ", impedimentos));
        }

        var nova = regerador.monta(venda, nota.numero(), tipoEmis, instante);

        // The access key is the guard. If issuer or series data changed since issue, the rebuilt
        // key differs, and the number is not reused under another key.
        if (!nova.chave().completa().equals(nota.chaveAcesso())) {
            return new Resultado(false, nfceId, nota.chaveAcesso(),
                    "A nota remontada teria outra chave (" + nova.chave().completa()
                    + "): a empresa ou a série mudaram desde a emissão. Fale com o "
                    + "contador antes de reenviar.");
        }

        // Mantém dhCont e xJust da contingência original.
        var identNova = nova.nfe().getInfNFe().getIde();
        // These are copied after monta, so the resent note carries the original contingency entry
        // time and justification.
        identNova.setDhCont(identOrig.getDhCont());
        identNova.setXJust(identOrig.getXJust());

        // The QR code is signed from the rebuilt note's fields, after the note itself is signed.
        var assinada = sefaz.assinar(nova.nfe());
        var campos   = montador.camposQrContingencia(nova);
        assinada.nfe().setInfNFeSupl(
                montador.qrCodeContingencia(campos, sefaz.assinarQrCode(campos)));

        // A mesma linha passa a guardar a nota corrigida, de novo em contingência.
        var parametros = fiscal.parametros();
        var assinadaNfe = assinada.nfe();
        // The same row (same id, number, key and check digit) is overwritten in place. It goes
        // back to status "contingencia" with type 9, and the protocol fields are cleared to null.
        repositorio.substituiConteudo(nfceId, new RepositorioNfce.NotaFiscal(
                nota.vendaId(), nota.modelo(), nota.serie(), nota.numero(), codigo,
                nota.digitoVerificador(), nota.chaveAcesso(), 9, parametros.ambiente(),
                "contingencia", nota.dataEmissao(), null, null, null,
                "Reenviada corrigida depois da rejeição " + nota.cstat()
                        + " — mesmo número", nova.valorTotalCent(),
                assinadaNfe.getInfNFeSupl() == null ? null
                        : assinadaNfe.getInfNFeSupl().getQrCode(),
                assinadaNfe.getInfNFeSupl() == null ? null
                        : assinadaNfe.getInfNFeSupl().getUrlChave(),
                montador.xml(assinadaNfe), null));

        // Encerra os erros de transmissão da nota rejeitada e põe a nova na fila.
        repositorio.encerraErrosDaFila(nfceId, "transmitir", "Reenviada corrigida");
        repositorio.enfileira(nfceId);

        // nota was read before the overwrite, so the audit trail keeps the rejected XML, not the
        // corrected one.
        repositorio.trilha(nfceId, "reenviada_corrigida",
                "Contingência rejeitada (" + nota.cstat() + " " + nota.motivo()
                + ") remontada com o cadastro de hoje; mesmo número, cNF, dhEmi e dhCont",
                nota.xmlAssinado());

        log.info("Contingência {} reenviada corrigida (chave {})", nota.numero(), nota.chaveAcesso());
        return new Resultado(true, nfceId, nota.chaveAcesso(),
                "Nota " + nota.numero() + " remontada e de volta à fila de transmissão.");
    }
}
