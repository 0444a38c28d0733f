package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.sincronia.Origem;
import br.com.swconsultoria.certificado.Certificado;
import br.com.swconsultoria.certificado.CertificadoService;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.AmbienteEnum;
import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

/**
 * Configuração fiscal do PDV (NFC-e), toda vinda de {@code configuracao}.
 *
 * <p>Lê ali a UF do emitente, o certificado A1 (aberto por
 * {@code CertificadoService}), o ambiente (homologação 2 / produção 1),
 * a série NFC-e, o CSC/CSC-id e o intervalo de retransmissão.
 *
 * <p>Responde se a emissão está liberada ({@link #pendencias()}). O CNPJ e a razão
 * social vêm do cadastro da empresa ({@link EmpresaServico}) — e sem eles não há
 * emitente na nota.
 */
@Service
public class ConfiguracaoFiscal {

    /**
     * Variável do SO de onde a senha do certificado A1 pode vir, sem passar pela
     * configuração. Quando presente, vence {@code fiscal.certificado_senha}.
     */
    public static final String VARIAVEL_SENHA = "PDV_CERTIFICADO_SENHA";

    /** Teto de espera na comunicação com a SEFAZ. */
    static final int TIMEOUT_MS = 10_000;

    /**
     * Day/month/four-digit-year format, used only in the expiry message that
     * problemasDoCertificado builds.
     */
    private static final DateTimeFormatter DIA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** Como ler o certificado. Separado para a checagem de validade e de CNPJ poder
     *  usar outro leitor nos testes. */
    public interface LeitorDeCertificado {
        /**
         * Implementations may throw anything. le() stores the exception message as the error of
         * the cached reading, so callers never see it.
         */
        DadosDoCertificado ler(String caminho, String senha) throws Exception;
    }

    /** Validade e CNPJ de um certificado A1 — só os campos que a checagem usa. */
    public record DadosDoCertificado(LocalDateTime vencimento, String cnpj) {}

    /** Quem realmente abre o PFX: a lib de certificados, sem reimplementar o formato. */
    @Component
    public static class LeitorA1 implements LeitorDeCertificado {
        @Override
        public DadosDoCertificado ler(String caminho, String senha) throws Exception {
            var c = CertificadoService.certificadoPfx(caminho, senha);
            // Keeps only the digits: "12.345.678/0001-90" becomes "12345678000190". A null CNPJ
            // becomes "", which raiz() treats as absent, so the root comparison is skipped.
            return new DadosDoCertificado(c.getDataHoraVencimento(),
                    c.getCnpjCpf() == null
                            ? ""
                            : c.getCnpjCpf().replaceAll("\\D", ""));
        }
    }

    /** Quando a emissão foi pedida mas não dá para assinar/transmitir ainda. */
    public static class FiscalIndisponivel extends RuntimeException {
        public FiscalIndisponivel(String mensagem) { super(mensagem); }
    }

    /** Parâmetros fiscais; recriados a cada chamada de {@link #parametros()} (a config pode mudar ao vivo). */
    public record Parametros(
            int ambiente,             // 1=produção | 2=homologação
            int serie,
            int modelo,               // 65 = NFC-e
            String uf,                // 2 letras
            String certificadoPath,   // arquivo .pfx/.p12
            String certificadoSenha,
            String cscId,
            String csc,
            int retransmiteACadaMin,
            String naturezaOperacao,
            String cfopPadrao,
            String csosnPadrao,
            String cstPisCofins,
            int prazoCancelamentoMin,
            boolean somenteCartao,
            int prazoContingenciaHoras) {

        /**
         * Any value other than 2 counts as not homologação, including invalid ones that
         * pendencias() reports.
         */
        public boolean homologacao() { return ambiente == 2; }
    }

    /** Um PFX já aberto e as marcas que o identificam — para não reabri-lo a cada consulta. */
    private record Lido(String origem, DadosDoCertificado dados, String erro) {}

    private final ConfiguracaoServico configuracoes;
    private final EmpresaServico empresas;
    private final UnaryOperator<String> variaveisDoSo;
    private final LeitorDeCertificado leitor;

    /** Última leitura feita — o PFX não é reaberto se o arquivo e a senha são os mesmos de antes. */
    private volatile Lido lido;

    @Autowired
    public ConfiguracaoFiscal(ConfiguracaoServico configuracoes, EmpresaServico empresas, LeitorDeCertificado leitor) {
        this(configuracoes, empresas, System::getenv, leitor);
    }

    /**
     * With no reader, pendencias() skips the expiry and CNPJ checks, and dadosDoCertificado() is
     * always empty.
     */
    public ConfiguracaoFiscal(ConfiguracaoServico configuracoes, EmpresaServico empresas) {
        this(configuracoes, empresas, System::getenv, null);
    }

    /** Teste: lê a senha de onde o mapa mandar, sem depender do ambiente do SO. */
    ConfiguracaoFiscal(ConfiguracaoServico configuracoes, EmpresaServico empresas,
                       UnaryOperator<String> variaveisDoSo) {
        this(configuracoes, empresas, variaveisDoSo, null);
    }

    ConfiguracaoFiscal(ConfiguracaoServico configuracoes, EmpresaServico empresas,
                       UnaryOperator<String> variaveisDoSo, LeitorDeCertificado leitor) {
        this.configuracoes = configuracoes;
        this.empresas = empresas;
        this.variaveisDoSo = variaveisDoSo;
        this.leitor = leitor;
    }

    /** Imposto no cupom, desligável por {@code fiscal.imposto_no_cupom}. */
    public boolean impostoNoCupom() {
        return configuracoes.booleano("fiscal.imposto_no_cupom", true);
    }

    /** CFOP da NF-e — `fiscal.nfe_cfop`. */
    public String cfopDaNfe() {
        return configuracoes.texto("fiscal.nfe_cfop", "5102");
    }

    /**
     * Rereads configuration and the OS variable on every call. The UF is upper-cased so estado()
     * and the pendencias message see the same text.
     */
    public Parametros parametros() {
        return new Parametros(
                (int) configuracoes.inteiro("fiscal.ambiente", 2),
                (int) configuracoes.inteiro("fiscal.serie", 1),
                (int) configuracoes.inteiro("fiscal.modelo", 65),
                configuracoes.texto("fiscal.uf", "MG").toUpperCase(),
                configuracoes.texto("fiscal.certificado_path", ""),
                senhaDoCertificado(),
                configuracoes.texto("fiscal.csc_id", ""),
                configuracoes.texto("fiscal.csc", ""),
                (int) configuracoes.inteiro("fiscal.retransmite_a_cada_min", 5),
                configuracoes.texto("fiscal.natureza_operacao", "VENDA"),
                configuracoes.texto("fiscal.cfop_padrao", "5102"),
                configuracoes.texto("fiscal.csosn_padrao", "102"),
                configuracoes.texto("fiscal.cst_pis_cofins", "49"),
                (int) configuracoes.inteiro("fiscal.prazo_cancelamento_min", 30),
                configuracoes.booleano("fiscal.emitir_somente_cartao", false),
                (int) configuracoes.inteiro("fiscal.prazo_contingencia_horas", 24));
    }

    /** Variável do SO vence a configuração — é o jeito de tirar a senha do banco. */
    private String senhaDoCertificado() {
        // A blank variable does not override. It falls through to the configured password.
        String doSo = variaveisDoSo.apply(VARIAVEL_SENHA);
        if (doSo != null && !doSo.isBlank()) return doSo;
        return configuracoes.texto("fiscal.certificado_senha", "");
    }

    /**
     * O que ainda impede de emitir, em português claro para a tela de ajustes.
     * Lista vazia = pronto para emitir. A ausência do certificado não é erro de
     * sistema: só explica o que falta.
     */
    public List<String> pendencias() {
        List<String> falta = new ArrayList<>();
        Parametros p = parametros();

        // O CNPJ e a razão social do emitente vêm do cadastro da empresa — sem CNPJ
        // válido não há nota.
        Optional<EmpresaServico.Empresa> empresa = empresas.atual();
        // The company checks are independent of the certificate checks, so their messages can
        // appear together.
        if (empresa.isEmpty()) {
            falta.add("A empresa não está cadastrada — sem CNPJ, razão social e endereço não existe emitente na nota.");
        } else if (!EmpresaServico.cnpjValido(empresa.get().cnpj())) {
            falta.add("O CNPJ da empresa não é válido: a SEFAZ recusa a nota antes de olhar o resto.");
        }
        // Nuvem não emite: quem assina é a loja. Checado antes das pendências de
        // certificado, que não se aplicam a este host.
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) {
            falta.add("A nota fiscal sai na loja, não aqui. Este é o acesso pela internet, e o certificado "
                    + "digital fica só na máquina do caixa — ele assina qualquer documento em nome do CNPJ, "
                    + "e um servidor público não é lugar para ele. Venda feita por aqui atravessa para a "
                    + "loja e sai com nota lá.");
        } else if (p.certificadoPath().isBlank()) {
            falta.add("Certificado digital A1 não configurado (fiscal.certificado_path).");
        } else if (!Files.isReadable(Path.of(p.certificadoPath()))) {
            falta.add("Certificado digital: não encontrei o arquivo " + p.certificadoPath());
        } else if (p.certificadoSenha().isBlank()) {
            falta.add("Falta a senha do certificado digital.");
        } else {
            // Reached only when the path is set, the file is readable and the password is not
            // blank. A null CNPJ (no company) disables the root comparison.
            falta.addAll(problemasDoCertificado(p, empresa.map(EmpresaServico.Empresa::cnpj).orElse(null)));
        }
        if (p.ambiente() != 1 && p.ambiente() != 2) {
            falta.add("Ambiente fiscal inválido: use 1 (produção) ou 2 (homologação).");
        }
        if (estado(p.uf()) == null) {
            falta.add("UF do emitente desconhecida: " + p.uf());
        }
        // Only production asks for the numbering confirmation. Homologação never adds this item.
        if (p.ambiente() == 1 && !numeracaoConferida(p.serie())) {
            falta.add("Confirme o último número de NFC-e emitido pelo sistema antigo na série "
                    + p.serie() + " antes de emitir valendo: começar num número já usado faz "
                    + "a SEFAZ recusar a nota por duplicidade, e o caixa para no primeiro cliente. "
                    + "Em Ajustes → Nota fiscal, informe o número da última nota emitida.");
        }
        // The caller gets an unmodifiable copy. An empty list is what podeEmitir() and
        // certificado() test for.
        return List.copyOf(falta);
    }

    /**
     * O certificado impede de emitir? Vencido, ou de CNPJ com raiz diferente da
     * empresa cadastrada. Sem o leitor a checagem não roda.
     */
    private List<String> problemasDoCertificado(Parametros p, String cnpjDaEmpresa) {
        // With no reader there is nothing to report, not an error.
        if (leitor == null) return List.of();
        Lido l = le(p);
        if (l.erro() != null) {
            return List.of("Não consegui abrir o certificado digital (senha errada ou arquivo danificado?): " + l.erro());
        }
        List<String> problemas = new ArrayList<>();
        DadosDoCertificado d = l.dados();
        // Expiry at exactly now already counts as expired, because isAfter is strict. A null
        // expiry is not reported.
        if (d.vencimento() != null && !d.vencimento().isAfter(LocalDateTime.now())) {
            problemas.add("O certificado digital venceu em " + d.vencimento().format(DIA)
                    + " — a SEFAZ não aceita nota assinada com ele. Renove o A1 e aponte o "
                    + "arquivo novo em Ajustes.");
        }
        // Compara só a raiz (8 primeiros dígitos); CNPJ que não tem 14 dígitos não entra
        // na comparação.
        String raizEmpresa = raiz(cnpjDaEmpresa);
        // Roots must match, so a certificate for another branch of the same company passes.
        // Example: "12345678000190" and "12345678000270" share "12345678".
        String raizCertificado = raiz(d.cnpj());
        if (raizEmpresa != null && raizCertificado != null && !raizEmpresa.equals(raizCertificado)) {
            problemas.add("O certificado digital é do CNPJ " + d.cnpj() + ", e a empresa cadastrada é "
                    + cnpjDaEmpresa + ": a SEFAZ recusa a nota (213). Confira se o arquivo é o "
                    + "certificado desta loja.");
        }
        return problemas;
    }

    private static String raiz(String cnpj) {
        // Anything other than 14 digits after stripping yields null, for example an 11-digit CPF.
        // A null root disables the comparison.
        String digitos = cnpj == null ? "" : cnpj.replaceAll("\\D", "");
        return digitos.length() == 14 ? digitos.substring(0, 8) : null;
    }

    /** Validade e CNPJ do certificado da config — para a tela de ajustes dizer "vence em
     *  DD/MM/AAAA". Vazio quando não dá para ler. */
    public Optional<DadosDoCertificado> dadosDoCertificado() {
        // Same preconditions as pendencias(). A failed read leaves dados null, which becomes empty
        // here.
        if (leitor == null) return Optional.empty();
        Parametros p = parametros();
        if (p.certificadoPath().isBlank() || p.certificadoSenha().isBlank()
                || !Files.isReadable(Path.of(p.certificadoPath()))) {
            return Optional.empty();
        }
        return Optional.ofNullable(le(p).dados());
    }

    private Lido le(Parametros p) {
        String origem;
        try {
            Path arquivo = Path.of(p.certificadoPath());
            // Cache key: absolute path, size, modification time and the password's hashCode.
            // Replacing the file or changing the password changes the key and forces a new read.
            origem = arquivo.toAbsolutePath() + "|" + Files.size(arquivo) + "|"
                    + Files.getLastModifiedTime(arquivo).toMillis() + "|" + p.certificadoSenha().hashCode();
        } catch (Exception e) {
            // Not assigned to lido, so a missing or unreadable file is retried on the next call. A
            // null exception message becomes "null" here.
            return new Lido("", null, String.valueOf(e.getMessage()));
        }
        Lido atual = lido;
        // Reads the volatile once. Two concurrent callers may both open the file, and the last one
        // to finish is the one kept.
        if (atual != null && atual.origem().equals(origem)) return atual;
        Lido novo;
        try {
            novo = new Lido(origem, leitor.ler(p.certificadoPath(), p.certificadoSenha()), null);
        } catch (Exception e) {
            // Failures are cached too: a wrong password is not retried until the file or password
            // changes. A null message falls back to the class name.
            novo = new Lido(origem, null, e.getMessage() == null ? e.getClass().getSimpleName()
                    : e.getMessage());
        }
        lido = novo;
        return novo;
    }

    /**
     * Conferência do último nº da série com o sistema antigo, uma vez por série.
     */
    public boolean numeracaoConferida(int serie) {
        // Needs both keys. The second must be exactly "1/" followed by the series, e.g. series 3
        // needs "1/3". Any other series reads as not confirmed.
        return configuracoes.booleano("fiscal.numeracao_conferida", false)
                && ("1/" + serie).equals(configuracoes.texto("fiscal.numeracao_conferida_para", ""));
    }

    public boolean numeracaoConferida() {
        return numeracaoConferida(parametros().serie());
    }

    /** Confirma a numeração na série informada. Trocar a série pede nova conferência,
     *  porque a numeração é de cada série. */
    public void marcaNumeracaoConferida(int serie) {
        // Both keys must be written for numeracaoConferida to return true for this series.
        configuracoes.grava("fiscal.numeracao_conferida_para", "1/" + serie);
        configuracoes.grava("fiscal.numeracao_conferida", "true");
    }

    /** Atalho: emite de verdade?
     *
     * <p>CNPJ e razão social fazem parte (vêm do cadastro da empresa): sem
     * eles a nota é inválida e a SEFAZ recusa, então falso é a resposta certa. */
    public boolean podeEmitir() {
        return pendencias().isEmpty();
    }

    /** O emitente para o XML — a empresa cadastrada. Só chamar depois
     *  do {@link #podeEmitir()}. */
    public EmpresaServico.Empresa emitente() {
        // Throws FiscalIndisponivel instead of returning empty when no company is registered.
        return empresas.atual().orElseThrow(() ->
                new FiscalIndisponivel("A empresa não está cadastrada — não há emitente para a nota."));
    }

    /** Carrega o certificado A1 sob demanda (falha clara se ausente/expirado). */
    public Certificado certificado() {
        // Runs every pendencias check again, including the cloud refusal and, in production, the
        // numbering confirmation.
        List<String> falta = pendencias();
        if (!falta.isEmpty()) {
            throw new FiscalIndisponivel("Não dá para emitir NFC-e ainda: " + String.join(" ", falta));
        }
        Parametros p = parametros();
        try {
            // Opens the PFX directly through the library on every call, without going through the
            // reader or the lido cache.
            Certificado certificado = CertificadoService.certificadoPfx(
                    p.certificadoPath(), p.certificadoSenha());
            if (!certificado.isValido()) {
                throw new FiscalIndisponivel("O certificado digital venceu em "
                        + certificado.getVencimento() + " — a SEFAZ não aceita nota assinada com ele.");
            }
            return certificado;
        } catch (FiscalIndisponivel e) {
            // Rethrown as is, so the expiry message is not wrapped into the "could not open"
            // message below.
            throw e;
        } catch (Exception e) {
            throw new FiscalIndisponivel("Não consegui abrir o certificado digital: " + e.getMessage());
        }
    }

    /**
     * Configurações de transmissão para a lib. Lança {@link FiscalIndisponivel} se
     * ainda faltar pré-requisito para conectar à SEFAZ.
     */
    public ConfiguracoesNfe paraTransmissao() {
        return paraTransmissao(parametros().ambiente());
    }

    /** Igual, mas no ambiente pedido (1 = produção, qualquer outro = homologação). */
    public ConfiguracoesNfe paraTransmissao(int ambiente) {
        // The argument only selects AmbienteEnum. UF, certificate and the checks inside
        // certificado() still follow the configured environment, so production pendencias block
        // even a homologação request.
        Parametros p = parametros();
        try {
            Certificado certificado = certificado();
            ConfiguracoesNfe cfg = ConfiguracoesNfe.criarConfiguracoes(
                    estado(p.uf()),
                    ambiente == 1 ? AmbienteEnum.PRODUCAO : AmbienteEnum.HOMOLOGACAO,
                    certificado,
                    configuracoes.texto("fiscal.schemas_path", ""));
            // Valida contra os XSDs quando o caminho foi configurado; vazio =
            // pula (gera o XML sem conferir o schema).
            cfg.setValidacaoDocumento(!configuracoes.texto("fiscal.schemas_path", "").isBlank());
            // Endereços da SEFAZ de um ini próprio (o da lib, se vazio).
            String webServices = configuracoes.texto("fiscal.webservices_path", "");
            if (!webServices.isBlank()) cfg.setArquivoWebService(webServices);
            // Applied last, after the library has built its defaults.
            ajustaRede(cfg);
            return cfg;
        } catch (FiscalIndisponivel e) {
            throw e;
        } catch (Exception e) {
            throw new FiscalIndisponivel("Não consegui preparar a comunicação com a SEFAZ: " + e.getMessage());
        }
    }

    /** Teto de espera e tentativas da lib na comunicação com a SEFAZ. */
    static void ajustaRede(ConfiguracoesNfe cfg) {
        // 10_000 ms is 10 seconds per request.
        cfg.setTimeout(TIMEOUT_MS);
        // Zero: a lib não repete a tentativa; a retransmissão fica com a fila do PDV.
        cfg.setRetry(0);
    }

    /**
     * Case-insensitive match on the enum name. Returns null when nothing matches, including a null
     * UF.
     */
    private static EstadosEnum estado(String uf) {
        for (var e : EstadosEnum.values()) {
            if (e.name().equalsIgnoreCase(uf)) return e;
        }
        return null;
    }
}
