package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.estoque.ConfiancaDoSaldo;
import br.com.norberel.pdv.lote.Lotes;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Aplica o inventário: para cada produto, refaz a {@link Conciliacao}, acerta os lotes e
 * ancora o saldo no resultado da conta, registrando o movimento "inventario".
 *
 * <p><b>Cada produto aplica sozinho</b> ({@code REQUIRES_NEW}): um produto que falhar não
 * desfaz os outros já aplicados.
 *
 * <p><b>Guarda de concorrência:</b> cada aplicação trava a linha do inventário antes de
 * recalcular, e produto já aplicado não é aplicado de novo.
 */
@Service
public class AplicacaoDoInventario {

    private static final Logger log = LoggerFactory.getLogger(AplicacaoDoInventario.class);

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final Inventarios inventarios;
    private final Conferencias conferencias;
    private final Setores setores;
    private final Lotes lotes;
    private final ConfiancaDoSaldo confianca;
    private final TransactionTemplate transacao;

    /** Quais produtos aplicar. */
    public enum Modo {
        /** Só os selecionados (inclusive com aviso). */
        SELECIONADOS("selecionados"),
        /** Todos os pendentes que não têm aviso. */
        SEM_AVISO("sem_aviso"),
        /** Todos os pendentes, com aviso ou não. */
        TODOS("todos");

        private final String noJson;

        Modo(String noJson) {
            this.noJson = noJson;
        }

        public String noJson() {
            return noJson;
        }

        public static Modo de(String noJson) {
            for (Modo m : values()) {
                if (m.noJson.equals(noJson)) {
                    return m;
                }
            }
            // An unknown or null text ends here; no mode is assumed.
            throw new IllegalArgumentException("Modo de aplicação desconhecido: " + noJson);
        }
    }

    public record Recusa(long produtoId, String motivo) {
    }

    public record Resultado(int aplicados, List<Recusa> recusas) {
    }

    public AplicacaoDoInventario(JdbcClient jdbc, ConfiguracaoServico configuracoes,
                                 Inventarios inventarios, Conferencias conferencias, Setores setores,
                                 Lotes lotes, ConfiancaDoSaldo confianca,
                                 PlatformTransactionManager transactionManager) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.inventarios = inventarios;
        this.conferencias = conferencias;
        this.setores = setores;
        this.lotes = lotes;
        this.confianca = confianca;
        // Each execute opens its own transaction and suspends any transaction of the caller. That
        // way each product commits or rolls back alone.
        this.transacao = new TransactionTemplate(transactionManager);
        this.transacao.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    public Resultado aplicar(String inventarioUid, Modo modo, List<Long> produtos,
                             String quemNome, Long quemId) {
        return aplicar(inventarioUid, modo, produtos, quemNome, quemId, null);
    }

    /**
     * Aplica. {@code vistos}, quando informado, é o que a tela mostrou ({@code produto id →
     * contagem vista}): produto ausente do mapa ou com contagem diferente da atual é recusado
     * e pede nova conferência.
     */
    public Resultado aplicar(String inventarioUid, Modo modo, List<Long> produtos,
                             String quemNome, Long quemId, Map<Long, Long> vistos) {
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) {
            throw new IllegalStateException("Aplicar o inventário é só pelo PDV da loja: é lá "
                    + "que está o estoque de verdade. Abra o PDV no computador da loja.");
        }
        Inventarios.Inventario inventario = inventarios.porUid(inventarioUid)
                .orElseThrow(() -> new IllegalArgumentException("Inventário não encontrado."));
        if (!"aberto".equals(inventario.status())) {
            throw new IllegalStateException("Este inventário já foi encerrado; não há mais o que aplicar.");
        }

        // Candidatos: os escolhidos pelo usuário (selecionados) ou os pendentes (outros modos).
        Set<Long> candidatos = new TreeSet<>();
        if (modo == Modo.SELECIONADOS) {
            if (produtos == null || produtos.isEmpty()) {
                throw new IllegalArgumentException("Escolha ao menos um produto para aplicar.");
            }
            candidatos.addAll(produtos);
        } else {
            // Called only for its effect before the states are read; its return is not used.
            conferencias.porEmDia(inventarioUid);
            conferencias.doInventario(inventarioUid).stream()
                    .filter(c -> "pendente".equals(c.estado()))
                    .forEach(c -> candidatos.add(c.produtoId()));
        }

        // Looked up once, outside the per-product transactions. An id with no user becomes a null
        // author.
        Long usuario = usuarioQueExiste(quemId);
        int aplicados = 0;
        var recusas = new ArrayList<Recusa>();
        for (Long produto : candidatos) {
            Desfecho desfecho;
            try {
                desfecho = transacao.execute(status ->
                        aplicarUm(inventario, modo, produto, quemNome, usuario, vistos));
            } catch (IllegalArgumentException | IllegalStateException e) {
                // Recusa das regras: só este produto fica de fora.
                desfecho = new Desfecho(Fim.RECUSADO, e.getMessage());
            } catch (RuntimeException e) {
                // Falha inesperada: a transação deste produto voltou.
                log.warn("Não consegui aplicar o produto {} do inventário {}: {}",
                        produto, inventarioUid, e.toString());
                recusas.add(new Recusa(produto,
                        "Não consegui aplicar este produto agora. Tente de novo."));
                continue;
            }
            switch (desfecho.fim()) {
                // JA_ESTAVA counts as applied, so repeating the same request does not report
                // failures.
                case APLICADO, JA_ESTAVA -> aplicados++;
                // A changed count is only reported, not marked as refused; the person just has to
                // confirm again.
                case MUDOU -> recusas.add(new Recusa(produto, desfecho.motivo()));
                case RECUSADO -> {
                    recusas.add(new Recusa(produto, desfecho.motivo()));
                    conferencias.marcarRecusada(inventarioUid, produto, desfecho.motivo());
                }
                // Skipped products are neither counted nor refused.
                case PULADO -> {
                }
            }
        }
        return new Resultado(aplicados, recusas);
    }

    private enum Fim {APLICADO, JA_ESTAVA, PULADO, RECUSADO, MUDOU}

    private record Desfecho(Fim fim, String motivo) {
    }

    /** Um produto: a conta do zero e o acerto do estoque, dentro da transação dele. */
    private Desfecho aplicarUm(Inventarios.Inventario inventario, Modo modo, long produto,
                               String quemNome, Long usuario, Map<Long, Long> vistos) {
        // Trava a linha do inventário: aplicações concorrentes do mesmo inventário esperam.
        jdbc.sql("UPDATE inv_inventarios SET atualizado_em = atualizado_em WHERE uid = :u")
                .param("u", inventario.uid()).update();

        // A conta é feita do zero agora.
        Optional<Conferencias.Calculo> calculo =
                conferencias.recalcularComDetalhe(inventario.uid(), produto);
        if (calculo.isEmpty()) {
            return new Desfecho(Fim.RECUSADO, "Este produto não tem contagem válida neste inventário.");
        }
        Conferencias.Conferencia c = calculo.get().conferencia();

        // Checked after the lock and the fresh calculation, so a concurrent application ends as
        // JA_ESTAVA instead of applying twice.
        if ("aplicado".equals(c.estado())) {
            return new Desfecho(Fim.JA_ESTAVA, null);
        }
        // A contagem que a pessoa conferiu tem de ser a que vale agora.
        if (vistos != null) {
            Long visto = vistos.get(produto);
            if (visto == null) {
                return new Desfecho(Fim.MUDOU, "Este produto entrou na conferência depois que você "
                        + "abriu a tela. Confira antes de aplicar.");
            }
            if (visto != c.contadoMilesimo()) {
                return new Desfecho(Fim.MUDOU, "A contagem deste produto mudou depois que você "
                        + "conferiu: era " + Valores.quantidadeEscrita(visto) + ", agora é "
                        + Valores.quantidadeEscrita(c.contadoMilesimo()) + ". Confira de novo antes de aplicar.");
            }
        }
        if (Conferencias.bloqueada(c)) {
            return new Desfecho(Fim.RECUSADO, Conferencias.fraseDoBloqueio(c));
        }
        if (modo == Modo.SEM_AVISO && !c.avisos().isEmpty()) {
            return new Desfecho(Fim.PULADO, null);
        }

        Conciliacao.Resultado r = calculo.get().resultado();

        // Lots are adjusted before the balance is anchored. Both run in the same transaction, so a
        // failure in either undoes both.
        acertarLotes(produto, calculo.get().parcelas(), r, usuario);
        // Ancora o saldo no resultado da conta, no instante da contagem da área de venda.
        Long movimento = confianca.ancorarNoSaldo(produto, r.saldoFinal(), r.tVenda(),
                "inventario", explicacao(inventario, c, r), usuario);

        conferencias.marcarAplicada(inventario.uid(), produto, quemNome, movimento, r.tVenda());
        return new Desfecho(Fim.APLICADO, null);
    }

    /**
     * Acerta os lotes pela contagem, por data de validade:
     * <ul>
     *   <li>lote vivo com data contada → corrigido para o contado (o primeiro da data);</li>
     *   <li>outro lote vivo da mesma data → encerrado como {@code corrigido};</li>
     *   <li>lote vivo com data não contada → encerrado como {@code ausente};</li>
     *   <li>data contada sem lote → lote novo com origem {@code inventario};</li>
     * </ul>
     * Lotes criados depois da primeira contagem (fora do próprio inventário) não são tocados.
     * Por fim, dá baixa no que saiu depois da contagem.
     */
    private void acertarLotes(long produto, List<Parcelas.Parcela> parcelas,
                              Conciliacao.Resultado r, Long usuario) {
        // Sums each validity date across all parcels. TreeMap keeps the dates in text order, and
        // new lots are registered in that order.
        Map<String, Long> contadoPorData = new TreeMap<>();
        for (Parcelas.Parcela p : parcelas) {
            for (Lancamentos.Validade v : p.validades()) {
                contadoPorData.merge(v.validade(), v.quantidadeMilesimo(), Long::sum);
            }
        }
        // With no dated count the lots are left alone, including the sales write-off in step 3.
        if (contadoPorData.isEmpty()) {
            return;
        }

        // Lotes que nasceram depois da primeira contagem e não vieram do inventário.
        Set<Long> nascidosDepois = new HashSet<>(jdbc.sql("""
                SELECT id FROM produto_lotes
                 WHERE produto_id = :p AND encerrado_em IS NULL AND criado_em > :contagem
                   AND origem <> 'inventario'
                """).param("p", produto).param("contagem", r.tPrimeiro())
                .query(Long.class).list());

        // 1. Casar os lotes vivos com o contado, por data.
        Set<String> casadas = new HashSet<>();
        for (Lotes.Lote vivo : lotes.doProduto(produto)) {
            if (nascidosDepois.contains(vivo.id())) {
                continue;
            }
            Long contado = contadoPorData.get(vivo.validade());
            if (contado == null) {
                lotes.encerrar(vivo.id(), "ausente");
            } else if (casadas.add(vivo.validade())) {
                lotes.corrigir(vivo.id(), vivo.lote(), vivo.validade(), contado);
            } else {
                lotes.encerrar(vivo.id(), "corrigido");
            }
        }
        // 2. Data contada sem lote: registra um novo.
        contadoPorData.forEach((data, quantidade) -> {
            if (!casadas.contains(data)) {
                lotes.registrar(new Lotes.NovoLote(produto, null, data, quantidade, null,
                        "inventario", usuario));
            }
        });

        // 3. Baixa do que saiu depois da contagem. Sem lotes novos, é a venda depois da
        // contagem; com lotes novos, é o que sobra nos lotes além do saldo final com data.
        long aSair;
        // Sales are negative in movVenda: a movVenda of -5000 gives a write-off of 5000. A
        // positive value gives nothing.
        if (nascidosDepois.isEmpty()) {
            aSair = Math.max(-r.movVenda(), 0L);
        } else {
            // Example: live lots 12000, saldoFinal 10000, undated 3000. The dated target is 7000,
            // so 5000 is written off. If the undated amount exceeds saldoFinal, the target is 0.
            long semData = parcelas.stream().mapToLong(Parcelas.Parcela::semDataMilesimo).sum();
            aSair = lotes.somaViva(produto) - Math.max(r.saldoFinal() - semData, 0L);
        }
        if (aSair > 0) {
            lotes.baixar(produto, aSair, "vendido");
        }
    }

    private String explicacao(Inventarios.Inventario inventario, Conferencias.Conferencia c,
                              Conciliacao.Resultado r) {
        // A sector that no longer exists shows its uid instead of a name.
        String porSetor = c.porSetor().stream()
                .map(p -> setores.porUid(p.setorUid()).map(Setores.Setor::nome)
                        .orElse(p.setorUid()) + " " + Valores.quantidadeEscrita(p.quantidadeMilesimo()))
                .collect(Collectors.joining(", "));
        var texto = new StringBuilder("Inventário ").append(inventario.nome())
                .append(" · contado ").append(Valores.quantidadeEscrita(c.contadoMilesimo()))
                .append(" (").append(porSetor).append(")");
        if (r.movVenda() != 0) {
            texto.append(" · venda depois da contagem ")
                    .append(Valores.quantidadeEscrita(r.movVenda()));
        }
        if (r.movOutros() != 0) {
            texto.append(" · outros movimentos depois ")
                    .append(Valores.quantidadeEscrita(r.movOutros()));
        }
        return texto.append(" · sistema dizia ")
                .append(Valores.quantidadeEscrita(c.sistemaMilesimo())).toString();
    }

    /** Só um usuário que existe de fato vira autor do movimento. */
    private Long usuarioQueExiste(Long quemId) {
        if (quemId == null) {
            return null;
        }
        boolean existe = jdbc.sql("SELECT COUNT(*) FROM usuarios WHERE id = :id")
                .param("id", quemId).query(Integer.class).single() > 0;
        return existe ? quemId : null;
    }
}
