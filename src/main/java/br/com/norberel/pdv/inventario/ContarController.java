package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.acesso.QuemEstaUsando;
import br.com.norberel.pdv.acesso.Usuario;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/inventario")
public class ContarController {

    private static final Logger log = org.slf4j.LoggerFactory.getLogger(ContarController.class);

    /**
     * Quanto, em minutos, a hora de uma contagem pode ficar antes da abertura do inventário sem que
     * a contagem seja recusada.
     */
    private static final int MINUTOS_DE_FOLGA_NO_RELOGIO = 5;

    private final PainelDoInventario painel;
    private final CatalogoDeContagem catalogo;
    private final Inventarios inventarios;
    private final Setores setores;
    private final Lancamentos lancamentos;
    private final Conferencias conferencias;
    private final EstadoDosSetores estados;
    private final Recontagens recontagens;
    private final ConfiguracaoServico configuracoes;

    /** Um lançamento manda a quantidade em MILÉSIMOS. */
    public record LancamentoPedido(
            String uid, String setorUid, Long produtoId, String codigoLido, Long quantidadeMilesimo,
            String modo, List<Lancamentos.Validade> validades, String observacao, String contadoEm,
            String origem) {
    }

    public record LancamentosPedido(List<LancamentoPedido> lancamentos) {
    }

    public record AnulacaoPedido(String uid, String lancamentoUid) {
    }

    public record AnulacoesPedido(List<AnulacaoPedido> anulacoes) {
    }

    public record EstadoPedido(boolean concluido) {
    }

    /** Uma contagem que não pôde entrar, com o motivo em português. */
    public record Recusado(String uid, String motivo) {
    }

    /** gravados: entraram agora. repetidos: já tinham entrado antes. recusados: não entraram, com o motivo. */
    public record ResultadoDoLote(int gravados, int repetidos, List<Recusado> recusados) {
    }

    public ContarController(PainelDoInventario painel, CatalogoDeContagem catalogo, Inventarios inventarios,
            Setores setores, Lancamentos lancamentos, Conferencias conferencias, EstadoDosSetores estados,
            Recontagens recontagens, ConfiguracaoServico configuracoes) {
        this.painel = painel;
        this.catalogo = catalogo;
        this.inventarios = inventarios;
        this.setores = setores;
        this.lancamentos = lancamentos;
        this.conferencias = conferencias;
        this.estados = estados;
        this.recontagens = recontagens;
        this.configuracoes = configuracoes;
    }

    @GetMapping("/atual")
    public PainelDoInventario.Atual atual() {
        return painel.atual();
    }

    @GetMapping("/catalogo")
    public ResponseEntity<CatalogoDeContagem.Catalogo> catalogo(
            @RequestHeader(value = "If-None-Match", required = false) String jaTem) {
        CatalogoDeContagem.Catalogo atual = catalogo.catalogo();
        String etiqueta = "\"" + atual.versao() + "\"";
        // The header value arrives quoted and possibly weak-prefixed or listing several tags, so a
        // substring test matches the version without stripping quotes. When it matches, only the
        // tag goes back and the catalogue body is not sent.
        if (jaTem != null && jaTem.contains(atual.versao())) {
            return ResponseEntity.status(HttpStatus.NOT_MODIFIED).eTag(etiqueta).build();
        }
        return ResponseEntity.ok().eTag(etiqueta).body(atual);
    }

    /** Busca incremental: lançamentos e anulações a partir das posições que o aparelho já tem. */
    @GetMapping("/{uid}/lancamentos")
    public Lancamentos.Fatia lancamentos(@PathVariable String uid,
            @RequestParam(defaultValue = "0") long desdeLancamento,
            @RequestParam(defaultValue = "0") long desdeAnulacao) {
        return lancamentos.desde(inventarios.vigente(uid), desdeLancamento, desdeAnulacao);
    }

    /**
     * Grava um lote de contagens.
     *
     * <p>Cada parte do lote é validada e gravada por conta dela. O que não entra volta em "recusados",
     * por UID, com o motivo.
     */
    @PostMapping("/{uid}/lancamentos")
    public ResultadoDoLote lancar(@PathVariable String uid, @RequestBody LancamentosPedido pedido) {
        if (pedido == null || pedido.lancamentos() == null) {
            throw new IllegalArgumentException("O pedido veio sem lançamentos.");
        }
        Usuario quem = QuemEstaUsando.agora().orElse(null);
        String vigente = inventarios.vigente(uid);
        // Without an opening time the hour check in antesDeAbrirNao is skipped for the whole
        // batch.
        String abertoEm = inventarios.porUid(vigente).map(Inventarios.Inventario::abertoEm).orElse(null);

        int gravados = 0;
        int repetidos = 0;
        List<Recusado> recusados = new ArrayList<>();
        // A TreeSet keeps each product once, so a batch with twenty counts of the same product
        // triggers one recalculation. Products are visited in ascending id order.
        Set<Long> tocados = new TreeSet<>();
        for (LancamentoPedido p : pedido.lancamentos()) {
            try {
                // Quantity is in thousandths, so 1.5 units arrives as 1500. A missing value is
                // refused before anything is recorded.
                if (p.quantidadeMilesimo() == null) {
                    throw new IllegalArgumentException("Informe a quantidade contada.");
                }
                // The hour is normalised to the database format first, because antesDeAbrirNao
                // parses both ends with Hora.NO_BANCO.
                String contadoEm = Lancamentos.horaLocal(p.contadoEm());
                antesDeAbrirNao(contadoEm, abertoEm);
                Lancamentos.Lancamento l = new Lancamentos.Lancamento(p.uid(), uid, p.setorUid(), p.produtoId(), p.codigoLido(),
                        p.quantidadeMilesimo(), p.modo(), p.validades(), p.observacao(), contadoEm,
                        quem == null ? null : quem.id(), quem == null ? null : quem.nome(), p.origem(), false);
                // Any result other than REPETIDO counts as recorded.
                if (lancamentos.lancar(l) == Lancamentos.Gravacao.REPETIDO) {
                    repetidos++;
                } else {
                    gravados++;
                }
                // The product is added only after lancar returned without throwing, so refused
                // items do not trigger a recalculation, while repeated ones do.
                if (p.produtoId() != null) {
                    tocados.add(p.produtoId());
                }
            } catch (IllegalArgumentException e) {
                recusados.add(new Recusado(p.uid(), e.getMessage()));
            } catch (RuntimeException e) {
                // naoGravou may rethrow instead of returning. The request then fails, and the
                // recalculation below does not run for items this batch had already recorded.
                recusados.add(new Recusado(p.uid(), naoGravou(p.uid(), e)));
            }
        }
        // Recalcula a conferência uma vez por produto tocado no lote.
        tocados.forEach(produto -> conferencias.recalcular(vigente, produto));
        return new ResultadoDoLote(gravados, repetidos, recusados);
    }

    /**
     * Grava um lote de anulações de lançamentos.
     *
     * <p>Uma anulação que já tinha entrado conta como repetida. Cada item é gravado por conta dele, e os que
     * falham voltam em "recusados".
     */
    @PostMapping("/{uid}/anulacoes")
    public ResultadoDoLote anular(@PathVariable String uid, @RequestBody AnulacoesPedido pedido) {
        if (pedido == null || pedido.anulacoes() == null) {
            throw new IllegalArgumentException("O pedido veio sem anulações.");
        }
        Usuario quem = QuemEstaUsando.agora().orElse(null);
        int gravados = 0;
        int repetidos = 0;
        List<Recusado> recusados = new ArrayList<>();
        for (AnulacaoPedido a : pedido.anulacoes()) {
            try {
                // Who annuls is passed apart from the record, and may be null when nobody is
                // identified.
                if (lancamentos.anular(new Lancamentos.Anulacao(a.uid(), a.lancamentoUid(), null, null), quem)
                        == Lancamentos.Gravacao.REPETIDO) {
                    repetidos++;
                } else {
                    gravados++;
                }
                // Recalculation uses the inventory stored on the original count, not the path uid.
                // It runs per item, also for repeated annulments, and is skipped when the count is
                // not found or has no product.
                lancamentos.porUid(a.lancamentoUid()).filter(l -> l.produtoId() != null)
                        .ifPresent(l -> conferencias.recalcular(l.inventarioUid(), l.produtoId()));
            } catch (IllegalArgumentException e) {
                recusados.add(new Recusado(a.uid(), e.getMessage()));
            } catch (RuntimeException e) {
                recusados.add(new Recusado(a.uid(), naoGravou(a.uid(), e)));
            }
        }
        return new ResultadoDoLote(gravados, repetidos, recusados);
    }

    /**
     * Recusa uma contagem cuja hora é anterior à abertura do inventário, além da folga do relógio.
     */
    private static void antesDeAbrirNao(String contadoEm, String abertoEm) {
        if (contadoEm == null || abertoEm == null) {
            return;// sem uma das duas pontas, não se compara.
        }
        // A malformed hour throws a parse exception that is not an IllegalArgumentException, so it
        // reaches naoGravou rather than the rule message.
        LocalDateTime abertura = LocalDateTime.parse(abertoEm, Hora.NO_BANCO);
        LocalDateTime contagem = LocalDateTime.parse(contadoEm, Hora.NO_BANCO);
        // isBefore is strict. With an opening at 08:00 and a five-minute margin, 07:55 is accepted
        // and 07:54 is refused.
        if (contagem.isBefore(abertura.minusMinutes(MINUTOS_DE_FOLGA_NO_RELOGIO))) {
            throw new IllegalArgumentException("A hora desta contagem (" + contadoEm + ") é anterior à abertura "
                    + "do inventário. Confira a data e a hora do aparelho e conte de novo.");
        }
    }

    private static String naoGravou(String uid, RuntimeException e) {
        // String.valueOf turns a null message into text, so the contains checks below never see
        // null.
        String texto = String.valueOf(e.getMessage());
        // Rethrowing lets the device resend the whole batch. Items already recorded under the same
        // uid then come back as repeated.
        if (texto.contains("SQLITE_BUSY") || texto.contains("database is locked")) {
            // Banco ocupado: a exceção sobe e o pedido inteiro falha, em vez de recusar só este item.
            throw e;
        }
        log.error("Lançamento {} do inventário não pôde ser gravado", uid, e);
        return "Não consegui gravar esta contagem. Conte este produto de novo.";
    }

    /** Marca um setor como concluído ou desfaz. */
    @PutMapping("/{uid}/setores/{setorUid}/estado")
    public ResponseEntity<Void> estado(@PathVariable String uid, @PathVariable String setorUid,
            @RequestBody EstadoPedido pedido) {
        // The user may be absent, in which case null is passed as who marked the sector.
        estados.marcar(inventarios.vigente(uid), setorUid, pedido.concluido(), QuemEstaUsando.agora().orElse(null));
        return ResponseEntity.noContent().build();
    }

    /** Recontagens pendentes do inventário vigente. */
    @GetMapping("/{uid}/recontar")
    public List<Recontagens.Pendente> recontar(@PathVariable String uid) {
        return recontagens.pendentes(inventarios.vigente(uid));
    }

    /** Saldos para a contagem; 404 quando não há saldos para o inventário. */
    @GetMapping("/{uid}/saldos")
    public ResponseEntity<PainelDoInventario.Saldos> saldos(@PathVariable String uid) {
        return painel.saldosParaContar(inventarios.vigente(uid))
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    /** Os setores cadastrados. */
    @GetMapping("/setores")
    public List<Setores.Setor> setores() {
        return setores.todos();
    }

    /** Parâmetros definidos no servidor que o aparelho precisa conhecer. */
    @GetMapping("/ajustes")
    public java.util.Map<String, Object> ajustes() {
        // Map.of rejects null values, so this relies on inteiro returning the default of 120 when
        // the key is unset.
        return java.util.Map.of(
                "avisoIntervaloMin", configuracoes.inteiro("inventario.aviso_intervalo_min", Conferencias.INTERVALO_PADRAO_MIN));
    }

    /** Violação de regra de negócio sai em português e com HTTP 400. */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> invalido(IllegalArgumentException e) {
        return ResponseEntity.badRequest()
                .body(Map.of("erro", "inventario_invalido", "mensagem", e.getMessage()));
    }

    /** Operação recusada pelo estado do inventário sai com HTTP 409. */
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, Object>> recusado(IllegalStateException e) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(Map.of("erro", "inventario_recusado", "mensagem", e.getMessage()));
    }
}
