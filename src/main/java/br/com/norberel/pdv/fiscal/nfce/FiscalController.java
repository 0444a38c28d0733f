/*
 * Exposes the fiscal operations of the point of sale under /api/fiscal as REST endpoints:
 * numbering gaps and voiding, the panel and notes with problems, reissue and resend of notes,
 * emergency episodes, and printing. Each handler reads the sale or note from the repositories,
 * hands it to one collaborator (emitter, printer, voider, emergency or resend service) and turns
 * the outcome into an HTTP status. 404 means the sale or note is missing, 409 means the operation
 * was refused and the operator must decide, and 503 means remounting or printing threw. The
 * controller holds only its final collaborators and keeps no state between requests.
 */
package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.venda.VendaRepositorio;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Endpoints da parte fiscal: numeração, notas, episódios de emergência e impressão. */
@RestController
@RequestMapping("/api/fiscal")
public class FiscalController {

    /**
     * Environment value passed both when reading the highest registered number and when setting
     * the next one in confirmarNumeracao, so the check and the write act on the same numbering.
     */
    private static final int PRODUCAO = 1;

    private final ConsultaFiscal consulta;
    private final RepositorioNfce repositorio;
    private final VendaRepositorio vendas;
    private final ImpressoraCupom impressora;
    private final SaidaDeCupom saida;
    private final InutilizadorNumeracao inutilizador;
    private final MotorFiscal emissor;
    private final ConfiguracaoFiscal fiscal;
    private final br.com.norberel.pdv.config.ConfiguracaoServico configuracoes;
    private final br.com.norberel.pdv.fiscal.nfce.ConferenciaFiscal conferencia;
    private final br.com.norberel.pdv.fiscal.nfce.SentinelaFiscal sentinela;
    private final br.com.norberel.pdv.fiscal.nfce.RelogioFiscal relogio;
    private final br.com.norberel.pdv.fiscal.nfce.CanarioFiscal canario;
    private final br.com.norberel.pdv.fiscal.nfce.EmergenciaFiscal emergencia;
    private final br.com.norberel.pdv.fiscal.nfce.ReenvioCorrigido reenvio;
    private final br.com.norberel.pdv.fiscal.nfce.ProcessadorFila fila;

    /**
     * Leaves reenvio and fila null. Of all the handlers, only reenviarCorrigida uses those two
     * collaborators.
     */
    public FiscalController(ConsultaFiscal consulta, RepositorioNfce repositorio,
                            VendaRepositorio vendas, ImpressoraCupom impressora,
                            SaidaDeCupom saida, InutilizadorNumeracao inutilizador,
                            MotorFiscal emissor,
                            ConfiguracaoFiscal fiscal,
                            br.com.norberel.pdv.config.ConfiguracaoServico configuracoes,
                            br.com.norberel.pdv.fiscal.nfce.ConferenciaFiscal conferencia,
                            br.com.norberel.pdv.fiscal.nfce.SentinelaFiscal sentinela,
                            br.com.norberel.pdv.fiscal.nfce.RelogioFiscal relogio,
                            br.com.norberel.pdv.fiscal.nfce.CanarioFiscal canario,
                            br.com.norberel.pdv.fiscal.nfce.EmergenciaFiscal emergencia) {
        this(consulta, repositorio, vendas, impressora, saida, inutilizador, emissor,
                fiscal, configuracoes, conferencia, sentinela, relogio, canario, emergencia,
                null, null);
    }

    /**
     * Marked for Spring because the class has two constructors, so injection always goes through
     * this full form with all sixteen collaborators.
     */
    @org.springframework.beans.factory.annotation.Autowired
    public FiscalController(ConsultaFiscal consulta, RepositorioNfce repositorio,
                            VendaRepositorio vendas, ImpressoraCupom impressora,
                            SaidaDeCupom saida, InutilizadorNumeracao inutilizador,
                            MotorFiscal emissor,
                            ConfiguracaoFiscal fiscal,
                            br.com.norberel.pdv.config.ConfiguracaoServico configuracoes,
                            br.com.norberel.pdv.fiscal.nfce.ConferenciaFiscal conferencia,
                            br.com.norberel.pdv.fiscal.nfce.SentinelaFiscal sentinela,
                            br.com.norberel.pdv.fiscal.nfce.RelogioFiscal relogio,
                            br.com.norberel.pdv.fiscal.nfce.CanarioFiscal canario,
                            br.com.norberel.pdv.fiscal.nfce.EmergenciaFiscal emergencia,
                            br.com.norberel.pdv.fiscal.nfce.ReenvioCorrigido reenvio,
                            br.com.norberel.pdv.fiscal.nfce.ProcessadorFila fila) {
        this.consulta = consulta;
        this.repositorio = repositorio;
        this.vendas = vendas;
        this.impressora = impressora;
        this.saida = saida;
        this.inutilizador = inutilizador;
        this.emissor = emissor;
        this.fiscal = fiscal;
        this.configuracoes = configuracoes;
        this.conferencia = conferencia;
        this.sentinela = sentinela;
        this.relogio = relogio;
        this.canario = canario;
        this.emergencia = emergencia;
        this.reenvio = reenvio;
        this.fila = fila;
    }

    /** O que ficou de fora da sequência de números na série atual. */
    @GetMapping("/numeracao/buracos")
    public java.util.List<InutilizadorNumeracao.Faixa> buracos() {
        // Takes the series from the current situation returned by consulta, while painel takes it
        // from the fiscal parameters.
        return inutilizador.buracos(consulta.situacao().serie());
    }

    /** Inutiliza uma faixa de numeração. */
    @PostMapping("/numeracao/inutilizar")
    public ResponseEntity<?> inutilizar(@RequestBody PedidoDeInutilizacao pedido) {
        // The voiding result goes back as the body in both cases, so the operator sees the same
        // details whether the range was voided or refused.
        var resultado = inutilizador.inutilizar(
                new InutilizadorNumeracao.Faixa(pedido.serie(), pedido.inicial(), pedido.fina()),
                pedido.justificativa());
        return resultado.inutilizada()
                ? ResponseEntity.ok(resultado)
                // 409: não inutilizou — o operador precisa decidir.
                : ResponseEntity.status(409).body(resultado);
    }

    public record PedidoDeInutilizacao(int serie, long inicial, long fina, String justificativa) {}

    @GetMapping("/conferencia")
    public br.com.norberel.pdv.fiscal.nfce.ConferenciaFiscal.Resumo conferencia() {
        // Runs the conference again on every request; nothing is cached here.
        return conferencia.conferir();
    }

    /** Estado fiscal, pendências, conferência, canário, emergência, buracos e notas com problema. */
    @GetMapping("/painel")
    public PainelFiscal painel() {
        // Diagnoses only once and reuses the result for the state name, the reasons and the notes
        // with problems, so those three fields describe the same moment.
        var diagnostico = sentinela.diagnosticar();
        // A missing last canary verdict or a missing open episode becomes null in the record
        // instead of an empty Optional.
        return new PainelFiscal(diagnostico.estado().name(), diagnostico.motivos(), relogio.pendencias(),
                conferencia.conferir(), canario.ultimo().orElse(null), emergencia.aberto().orElse(null),
                inutilizador.buracos(fiscal.parametros().serie()), diagnostico.notasComProblema());
    }

    public record PainelFiscal(String estado, java.util.List<String> motivos,
            java.util.List<br.com.norberel.pdv.fiscal.nfce.RelogioFiscal.Pendencia> pendencias,
            br.com.norberel.pdv.fiscal.nfce.ConferenciaFiscal.Resumo conferencia,
            br.com.norberel.pdv.fiscal.nfce.CanarioFiscal.Veredito canario,
            br.com.norberel.pdv.fiscal.nfce.EmergenciaFiscal.Episodio emergencia,
            java.util.List<InutilizadorNumeracao.Faixa> buracosDeNumeracao,
            java.util.List<br.com.norberel.pdv.fiscal.nfce.RepositorioNfce.NotaComProblema> notasComProblema) {}

    /** As notas que o SEFAZ barrou no ambiente configurado. */
    @GetMapping("/notas/problemas")
    public java.util.List<br.com.norberel.pdv.fiscal.nfce.RepositorioNfce.NotaComProblema>
            notasComProblema() {
        return repositorio.notasComProblema(fiscal.parametros().ambiente());
    }

    /** Toda a conversa com o emissor sobre a nota. */
    @GetMapping("/notas/{id}/trilha")
    public java.util.List<br.com.norberel.pdv.fiscal.nfce.RepositorioNfce.Passo> trilha(
            @PathVariable long id) {
        return repositorio.trilhaDe(id);
    }

    /** Reenviar uma nota barrada, remontada a partir da venda. */
    @PostMapping("/notas/{id}/reenviar-corrigida")
    public ResponseEntity<?> reenviarCorrigida(@PathVariable long id) {
        // Goes from the note to its sale, because the note is rebuilt from the sale and not from
        // the stored note.
        var nota = repositorio.porId(id);
        if (nota.isEmpty()) return ResponseEntity.status(404)
                .body(java.util.Map.of("mensagem", "Nota não existe"));
        // A note with no sale id is treated like a sale that no longer exists and gets the same
        // 409.
        var venda = nota.get().vendaId() == null
                ? java.util.Optional.<br.com.norberel.pdv.venda.Venda>empty()
                : vendas.porId(nota.get().vendaId());
        if (venda.isEmpty()) return ResponseEntity.status(409)
                .body(java.util.Map.of("mensagem", "A venda desta nota não existe mais"));

        br.com.norberel.pdv.fiscal.nfce.ReenvioCorrigido.Resultado r;
        try {
            // Any RuntimeException here, including one thrown while rebuilding, becomes 503 with
            // the exception message instead of a refusal.
            r = reenvio.reenviar(venda.get(), id);
        } catch (RuntimeException e) {
            // Falha ao remontar vira 503, não recusa.
            return ResponseEntity.status(503).body(java.util.Map.of("mensagem",
                    "Não consegui remontar a nota: " + e.getMessage()));
        }
        // The result carries reenviada; when it is false, the whole result goes back with 409 and
        // the queue is not processed.
        if (!r.reenviada()) return ResponseEntity.status(409).body(r);
        // Processa a fila na hora.
        fila.processar();
        // Reads the note again after the queue runs, so the answer shows the status, cstat and
        // reason left by that processing.
        var depois = repositorio.porId(id).orElseThrow();
        // Map.of rejects null values, so a null cstat or reason is sent as an empty string.
        return ResponseEntity.ok(java.util.Map.of(
                "reenviada", true,
                "status", depois.status(),
                "cstat", depois.cstat() == null ? "" : depois.cstat(),
                "motivo", depois.motivo() == null ? "" : depois.motivo(),
                "chave", depois.chaveAcesso()));
    }

    /**
     * Emite de novo a nota da venda. Quando devolve JA_EMITIDA, responde 409.
     */
    @PostMapping("/vendas/{id}/nota/emitir")
    public ResponseEntity<?> emitirDeNovo(@PathVariable long id) {
        var venda = vendas.porId(id);
        if (venda.isEmpty()) {
            return ResponseEntity.status(404).body(java.util.Map.of("mensagem", "Venda não existe"));
        }
        MotorFiscal.Resultado r = emissor.emitir(venda.get());
        // A LinkedHashMap is used because Map.of rejects nulls and the id, key, protocol or reason
        // may be null; it also keeps the keys in the order they are put.
        var corpo = new java.util.LinkedHashMap<String, Object>();
        corpo.put("status", r.status().name());
        corpo.put("nfceId", r.nfceId());
        corpo.put("chave", r.chave());
        corpo.put("protocolo", r.protocolo());
        corpo.put("motivo", r.motivo());
        // The body is the same in both cases; only the status code tells the operator that the
        // note already existed.
        return r.status() == MotorFiscal.Status.JA_EMITIDA
                ? ResponseEntity.status(409).body(corpo)
                : ResponseEntity.ok(corpo);
    }

    /** Pedir um veredito do canário na hora. */
    @PostMapping("/canario/voar")
    public br.com.norberel.pdv.fiscal.nfce.CanarioFiscal.Veredito voar() {
        return canario.voar("manual");
    }

    /** Os episódios de emergência, abertos ou encerrados. */
    @GetMapping("/episodios")
    public java.util.List<br.com.norberel.pdv.fiscal.nfce.EmergenciaFiscal.Episodio> episodios() {
        return emergencia.todos();
    }

    /** Quais vendas do episódio ainda precisam virar nota. */
    @GetMapping("/episodios/{id}/vendas")
    public java.util.List<br.com.norberel.pdv.fiscal.nfce.EmergenciaFiscal.VendaSemNota> vendasDoEpisodio(
            @PathVariable long id) {
        return emergencia.vendasSemNota(id);
    }

    /**
     * Emite, em ordem, as vendas do episódio que ainda não viraram nota.
     *
     * Para na primeira que não emite — sem apagar nada, sem pular.
     */
    @PostMapping("/episodios/{id}/emitir")
    public ResponseEntity<?> emitirDoEpisodio(@PathVariable long id) {
        // The pending list is read once at the start. Sales are then emitted one by one, in the
        // order that list returns.
        var pendentes = emergencia.vendasSemNota(id);
        var emitidas = new java.util.ArrayList<java.util.Map<String, Object>>();
        for (var falta : pendentes) {
            var venda = vendas.porId(falta.vendaId());
            // A sale that no longer exists is skipped silently and adds no entry to emitidas.
            if (venda.isEmpty()) continue;
            var r = emissor.emitir(venda.get());
            // The entry is added before the check, so the sale that failed also appears in
            // emitidas with its status and reason.
            emitidas.add(java.util.Map.of(
                    "vendaId", falta.vendaId(),
                    "status", r.status().name(),
                    "chave", r.chave() == null ? "" : r.chave(),
                    "motivo", r.motivo() == null ? "" : r.motivo()));
            // Parou de sair nota: para e devolve o retrato. Insistir só repetiria
            // a mesma recusa e desperdiçaria numeração.
            if (!r.saiuNota()) {
                // For example, with 5 pending sales and a failure on the third, emitidas has 3
                // entries and faltam is 5 - 3 = 2, the sales after the one that failed. Sales
                // skipped for not existing also count in faltam.
                return ResponseEntity.ok(java.util.Map.of(
                        "concluido", false,
                        "emitidas", emitidas,
                        "faltam", pendentes.size() - emitidas.size(),
                        "mensagem", "Parei na venda " + falta.vendaId() + ": " + r.motivo()
                                + ". A causa não foi corrigida — insistir só gastaria numeração."));
            }
        }
        // Reached only when every sale that was found produced a note. The message counts the
        // entries in emitidas, which leaves out skipped sales.
        return ResponseEntity.ok(java.util.Map.of(
                "concluido", true,
                "emitidas", emitidas,
                "faltam", 0,
                "mensagem", emitidas.size() + " nota(s) emitida(s)."));
    }

    /** Encerra o episódio; quem encerrou vem no corpo, senão "operador". */
    @PostMapping("/episodios/{id}/encerrar")
    public ResponseEntity<?> encerrarEpisodio(@PathVariable long id,
                                              @RequestBody(required = false)
                                              java.util.Map<String, String> corpo) {
        // The body is optional: with no body, or with no "quem" key, the episode is closed in the
        // name of "operador".
        emergencia.encerrar(id, corpo == null ? "operador" : corpo.getOrDefault("quem", "operador"));
        return ResponseEntity.ok(java.util.Map.of("ok", true));
    }

    /** Tudo que o Caixa precisa mostrar sobre a nota antes de emitir uma. */
    @GetMapping("/situacao")
    public ConsultaFiscal.Situacao situacao() {
        return consulta.situacao();
    }

    /**
     * Confirmar a numeração NÃO volta para trás: depois de uma nota
     * sair de verdade, a SEFAZ recusa repetir o número.
     */
    public record PedidoDeNumeracao(Integer serie, long ultimoNumeroEmitido) {}

    /**
     * Define o próximo número da série. Recusa uma "correção" que recue
     * abaixo do que já foi registrado em produção.
     */
    @PostMapping("/numeracao/confirmar")
    public ResponseEntity<?> confirmarNumeracao(@RequestBody PedidoDeNumeracao pedido) {
        // A null series in the request falls back to the configured series.
        int serie = pedido.serie() == null
                ? fiscal.parametros().serie()
                : pedido.serie();
        // The check works on the last emitted number, so zero is accepted and the next number
        // becomes 1.
        if (pedido.ultimoNumeroEmitido() < 0) {
            return ResponseEntity.badRequest().body(java.util.Map.of(
                    "erro", "numero_invalido",
                    "mensagem", "O último número emitido não pode ser negativo."));
        }
        // The request gives the last number already used, and the stored value is the next one to
        // use.
        long proximo = pedido.ultimoNumeroEmitido() + 1;

        // Voltar a numeração para até o maior número já registrado em produção
        // repetiria notas da série.
        java.util.Optional<Long> emitido =
                repositorio.maiorNumeroRegistrado(PRODUCAO, serie);
        // For example, if the highest registered number is 120, a request of 119 gives proximo 120
        // and is refused, while 120 gives 121 and is accepted. With nothing registered for the
        // series, any non-negative value passes.
        if (emitido.isPresent() && proximo <= emitido.get()) {
            return ResponseEntity.badRequest().body(java.util.Map.of(
                    "erro", "numeracao_retrocede",
                    "mensagem", "Este sistema já emitiu em produção a nota "
                            + emitido.get() + " da série " + serie
                            + ". Voltar para " + pedido.ultimoNumeroEmitido()
                            + " repetiria notas, e a SEFAZ recusa por duplicidade."));
        }
        // The next number is set first and only then is the series marked as checked, so a failure
        // while setting it never leaves the series marked.
        repositorio.defineProximoNumero(PRODUCAO, serie, proximo);
        fiscal.marcaNumeracaoConferida(serie);
        return ResponseEntity.ok(java.util.Map.of(
                "serie", serie, "proximoNumero", proximo,
                "mensagem", "A próxima NFC-e sairá com o número " + proximo + "."));
    }

    @GetMapping("/vendas/{id}/nota")
    public ResponseEntity<?> nota(@PathVariable long id) {
        // Returns 200 with the note when one exists; otherwise semNota builds the body of the 404.
        return consulta.notaDaVenda(id)
                .<ResponseEntity<?>>map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.status(404).body(semNota(id)));
    }

    /** Explica melhor um caso esperado: a venda dispensa a nota. */
    private java.util.Map<String, String> semNota(long vendaId) {
        // A sale that does not exist counts as not exempt and falls through to the generic
        // sem_nota answer.
        var dispensada = vendas.porId(vendaId)
                .map(emissor::dispensaNota)
                .orElse(false);
        // The exemption is decided by the emitter for the sale; this message only explains it to
        // the operator.
        if (dispensada) return java.util.Map.of(
                "erro", "nota_dispensada",
                "mensagem", "Esta venda não emite NFC-e: a loja emite apenas nas vendas com cartão");
        return java.util.Map.of("erro", "sem_nota", "mensagem", "Esta venda não tem NFC-e");
    }

    /**
     * Cupom fiscal ou comprovante, o que couber à venda.
     */
    @PostMapping("/vendas/{id}/papel")
    public ResponseEntity<?> papel(@PathVariable long id) {
        // Checking the sale first gives 404 before any printing is tried.
        var venda = vendas.porId(id);
        if (venda.isEmpty())
            return ResponseEntity.status(404).body(java.util.Map.of(
                    "erro", "sem_venda", "mensagem", "Esta venda não existe"));
        try {
            // Goes from the sale to the id of its note and then loads the note, so a missing link
            // or a missing note both lead to the comprovante.
            var nota = repositorio.idDaVenda(id).flatMap(repositorio::porId);
            if (nota.isPresent()) {
                // The document decides whether it is a DANFE, and that flag chooses both the danfe
                // field and the message.
                var documento = impressora.documento(
                        venda.get(), nota.get(), ImpressoraCupom.Finalidade.EMISSAO);
                saida.imprimir(documento.bytes());
                return ResponseEntity.ok(java.util.Map.of(
                        "danfe", documento.danfe(),
                        "mensagem", documento.danfe()
                                ? "Cupom fiscal impresso"
                                : "Comprovante impresso"));
            }
            // Without a note, the non-fiscal comprovante is printed and danfe is always false.
            saida.imprimir(impressora.comprovanteSemNota(venda.get()));
            return ResponseEntity.ok(java.util.Map.of(
                    "danfe", false, "mensagem", "Comprovante impresso"));
        // Falha de impressão vira 503.
        } catch (RuntimeException e) {
            // Lookup, document building and printing all sit inside the try, so a failure in any
            // of them becomes 503. String.valueOf keeps a null message from reaching Map.of, which
            // rejects nulls.
            return ResponseEntity.status(503).body(java.util.Map.of("mensagem", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Imprime a segunda via da nota e NÃO mexe em nada.
     *
     * comprovante=true esquece o fiscal e manda o comprovante não fiscal.
     */
    @PostMapping("/vendas/{id}/nota/imprimir")
    public ResponseEntity<?> reimprimir(@PathVariable long id,
                                        @RequestParam(name = "comprovante",
                                                defaultValue = "false") boolean comprovante) {
        // The sale must exist even for the comprovante, because the comprovante is built from it.
        var venda = vendas.porId(id);
        if (venda.isEmpty())
            return ResponseEntity.status(404).body(java.util.Map.of(
                    "erro", "sem_venda", "mensagem", "Esta venda não existe"));
        try {
            // With comprovante=true the note is never looked up, so this works even for sales that
            // have no note.
            if (comprovante) {
                saida.imprimir(impressora.comprovanteSemNota(venda.get()));
                return ResponseEntity.ok(java.util.Map.of(
                        "mensagem", "Comprovante não fiscal enviado para a impressora"));
            }
            // This endpoint only reprints: it looks the note up and never emits one when it is
            // missing.
            var nota = repositorio.idDaVenda(id).flatMap(repositorio::porId);
            if (nota.isEmpty())
                return ResponseEntity.status(404).body(java.util.Map.of(
                        "erro", "sem_nota", "mensagem", "Esta venda não tem NFC-e"));
            // Nota sem valor fiscal: recusa e oferece o comprovante não fiscal.
            var recusa = impressora.impedimento(nota.get(),
                    ImpressoraCupom.Finalidade.SEGUNDA_VIA);
            // The printer is asked for an impediment before any document is built, so a note with
            // no fiscal value is never printed as a second copy.
            if (recusa.isPresent()) {
                return ResponseEntity.status(409).body(java.util.Map.of(
                        "erro", "nota_sem_valor_fiscal",
                        "situacao", nota.get().status() == null ? "" : nota.get().status(),
                        "mensagem", recusa.get() + " Posso imprimir o comprovante não fiscal da venda."));
            }
            // The second copy is built with the SEGUNDA_VIA purpose. Cancelled notes pass the
            // impediment check and are still printed.
            var papel = impressora.documento(
                    venda.get(), nota.get(), ImpressoraCupom.Finalidade.SEGUNDA_VIA);
            saida.imprimir(papel.bytes());
            // Only the status text "cancelada" changes the message, which then mentions the
            // cancelled-note stripe.
            return ResponseEntity.ok(java.util.Map.of(
                    "mensagem", "cancelada".equals(nota.get().status())
                            ? "Segunda via enviada, com a tarja de NFC-e cancelada"
                            : "Segunda via enviada para a impressora"));
        } catch (RuntimeException e) {
            // As in papel, any runtime failure during the lookup or the printing turns into 503.
            return ResponseEntity.status(503).body(java.util.Map.of("mensagem", String.valueOf(e.getMessage())));
        }
    }
}
