package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.estoque.ConfiancaDoSaldo;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Fecha ou cancela o inventário e emite o evento "inventario_fechado" com o resumo.
 *
 * O fechamento não muda o saldo dos produtos contados: o estoque já foi ajustado
 * conferência por conferência. A exceção é o inventário do tipo "geral": os produtos
 * pedidos em {@code zerar} que eram esperados, não foram contados nem lançados e não
 * tiveram contagem depois da abertura são zerados e entram no resumo como faltas.
 */
@Service
public class FechamentoDoInventario {

    private static final Logger log = LoggerFactory.getLogger(FechamentoDoInventario.class);

    /** Quantos lançamentos válidos cada pessoa fez, e em quantos produtos. */
    public record PorPessoa(String usuarioNome, int lancamentos, int produtos) {}

    public record Resumo(int esperados, int contados, int aplicados, int naoAplicados,
                         int zerados, long sobrasCent, long faltasCent,
                         List<PorPessoa> porPessoa) {}

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final SaidaDoInventario saida;
    private final Inventarios inventarios;
    private final Lancamentos lancamentos;
    private final Conferencias conferencias;
    private final ConfiancaDoSaldo confianca;
    private final TransactionTemplate transacao;

    public FechamentoDoInventario(JdbcClient jdbc, ConfiguracaoServico configuracoes,
                                  SaidaDoInventario saida, Inventarios inventarios,
                                  Lancamentos lancamentos, Conferencias conferencias,
                                  ConfiancaDoSaldo confianca, PlatformTransactionManager transactionManager) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.saida = saida;
        this.inventarios = inventarios;
        this.lancamentos = lancamentos;
        this.conferencias = conferencias;
        this.confianca = confianca;
        this.transacao = new TransactionTemplate(transactionManager);
        // Cada zeramento e o encerramento rodam em transação própria, e a falha ao zerar
        // um produto não desfaz os demais.
        transacao.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * O que vai para o resumo:
     *   esperados     quantos produtos o inventário esperava
     *   contados      quantas conferências o inventário tem
     *   aplicados     quantas conferências já tiveram ajuste de estoque
     *   naoAplicados  conferências sem ajuste
     *   zerados       produtos não contados zerados no fechamento (só no tipo "geral")
     *   sobrasCent    valor de custo do que sobrou, somado
     *   faltasCent    valor de custo do que faltou e dos não contados zerados, somado
     */
    public Resumo fechar(String inventarioUid, List<Long> zerar, String quemNome, Long quemId) {
        // Throws before anything is read or written when running in the cloud, when the uid is
        // unknown (becomes 400) or when the inventory is no longer "aberto" (becomes 409).
        var inventario = abertoNaLoja(inventarioUid, "Fechar o inventário");

        // Atualiza as conferências antes de montar o resumo.
        conferencias.porEmDia(inventarioUid);

        var esperados = inventarios.esperados(inventario);
        var doInventario = conferencias.doInventario(inventarioUid);

        int aplicados = 0;
        long sobras = 0;
        long faltas = 0;
        for (var c : doInventario) {
            if (!jaTeveAjuste(c)) continue;
            aplicados++;
            long diferenca = diferencaAplicada(c);
            // The absolute value is passed so both totals only grow; the sign of the difference
            // alone picks the bucket, and a zero difference falls into faltas.
            long valor = Valores.totalItem(Math.abs(diferenca), c.custoUnitarioCent());
            if (diferenca > 0) sobras += valor; else faltas += valor;
        }

        // Só no inventário geral se zera o que não foi contado, e só o que foi pedido.
        int zerados = 0;
        // For any other type, or a null or empty list, the zerar list is ignored without error and
        // zerados stays 0.
        if ("geral".equals(inventario.tipo()) && zerar != null && !zerar.isEmpty()) {
            Set<Long> contados = new HashSet<>();
            // Conta como contado o produto com conferência ou com lançamento válido.
            doInventario.forEach(c -> contados.add(c.produtoId()));
            lancamentos.validosDoInventario(inventarioUid).forEach(l -> contados.add(l.produtoId()));

            Set<Long> esperado = new HashSet<>(esperados);
            // O usuário só é registrado no movimento se existir no banco.
            Long usuario = usuarioQueExiste(quemId);

            // TreeSet drops duplicate ids and zeroes in ascending id order; a null id in the list
            // throws NullPointerException before any product is zeroed.
            for (var produto : new TreeSet<>(zerar)) {
                // Só zera o esperado que ninguém contou nem lançou, e que não teve
                // contagem de saldo depois da abertura do inventário.
                if (!esperado.contains(produto) || contados.contains(produto)) continue;
                // Skips a product whose balance the store counted after the inventory opened, even
                // though nobody counted it in this inventory.
                if (contadoDepoisDeAbrir(produto, inventario.abertoEm())) continue;
                var valor = zerar(inventario, produto, usuario);
                // A failed zeroing was rolled back in its own transaction; the product is left out
                // of zerados and of both totals.
                if (valor == null) continue;
                zerados++;
                // A positive value (there was stock) is a loss; a negative value (the balance was
                // below zero) is added to sobras as its absolute value. Zero counts as zeroed but
                // changes neither total.
                if (valor > 0) faltas += valor; else sobras += -valor;
            }
        }

        // naoAplicados is conferências minus applied ones, not products; products zeroed at
        // closing are not part of contados.
        var resumo = new Resumo(esperados.size(), doInventario.size(), aplicados,
                doInventario.size() - aplicados, zerados, sobras, faltas,
                porPessoa(inventarioUid));

        // Runs in a new transaction, so the zeroings above are already committed and stay even if
        // this call throws.
        encerrar(inventarioUid, "fechado", quemNome, Json.escrever(resumo));
        return resumo;
    }

    /**
     * Cancela o inventário aberto. Recusa quando alguma conferência já teve ajuste de
     * estoque: nesse caso o inventário tem de ser fechado.
     */
    public void cancelar(String inventarioUid, String quemNome) {
        abertoNaLoja(inventarioUid, "Cancelar o inventário");

        // Read without porEmDia, unlike fechar.
        boolean temAplicado = conferencias.doInventario(inventarioUid).stream()
                .anyMatch(FechamentoDoInventario::jaTeveAjuste);
        if (temAplicado) {
            throw new IllegalStateException(
                    "Este inventário já teve produto aplicado e não pode ser cancelado. "
                    + "Feche o inventário.");
        }

        encerrar(inventarioUid, "cancelado", quemNome, null);
    }

    private static boolean jaTeveAjuste(Conferencias.Conferencia c) {
        // Conta como ajustada a conferência aplicada ou a que tem âncora de contagem.
        return "aplicado".equals(c.estado()) || c.ancoraContadoEm() != null;
    }

    /**
     * Quanto entrou (+) ou saiu (−) do saldo do produto nesta conferência. Na aplicada é a
     * diferença da própria conferência; nas outras vem do movimento gravado, e sem
     * movimento é zero.
     */
    private long diferencaAplicada(Conferencias.Conferencia c) {
        // An applied conferência carries its own difference; for the rest, the recorded movement
        // decides.
        if ("aplicado".equals(c.estado())) return c.diferencaMilesimo();
        if (c.movimentoId() == null) return 0;
        // Sentido 'E' adds the quantity, anything else subtracts it: 'E' with 1500 gives +1500,
        // another sentido gives −1500. With no row, COALESCE makes the sum 0.
        return jdbc.sql("""
                SELECT COALESCE(SUM(CASE WHEN sentido = 'E' THEN quantidade_milesimo
                                         ELSE -quantidade_milesimo END), 0)
                  FROM estoque_movimentos WHERE id = :id
                """)
                .param("id", c.movimentoId()).query(Long.class).single();
    }

    /**
     * Quem fez quantos lançamentos válidos no inventário, e em quantos produtos, do que
     * mais lançou para o que menos lançou.
     */
    public List<PorPessoa> porPessoa(String inventarioUid) {
        var lancados = new TreeMap<String, Integer>();
        var produtos = new TreeMap<String, Set<Long>>();
        for (var l : lancamentos.validosDoInventario(inventarioUid)) {
            // Blank and null names are grouped under one "(sem nome)" entry, and people with the
            // same name share one line.
            String nome = l.usuarioNome() == null || l.usuarioNome().isBlank()
                    ? "(sem nome)" : l.usuarioNome();
            lancados.merge(nome, 1, Integer::sum);
            // The set makes repeated launches of the same product count once in produtos.
            produtos.computeIfAbsent(nome, x -> new HashSet<>()).add(l.produtoId());
        }

        var porPessoa = new ArrayList<PorPessoa>();
        lancados.forEach((pessoa, quantos) ->
                porPessoa.add(new PorPessoa(pessoa, quantos, produtos.get(pessoa).size())));
        // Most launches first, with ties broken by name: Caio 7, Ana 5 and Bia 5 come out as Caio,
        // Ana, Bia.
        porPessoa.sort(Comparator.comparingInt(PorPessoa::lancamentos).reversed()
                .thenComparing(PorPessoa::usuarioNome));
        return porPessoa;
    }

    /**
     * Só na loja, e só com o inventário aberto.
     */
    private Inventarios.Inventario abertoNaLoja(String inventarioUid, String oQue) {
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) {
            throw new IllegalStateException(oQue
                    + " é só pelo PDV da loja: é lá que está o estoque de verdade. Abra o PDV no computador da loja.");
        }
        var inventario = inventarios.porUid(inventarioUid)
                .orElseThrow(() -> new IllegalArgumentException("Inventário não encontrado."));
        if (!"aberto".equals(inventario.status())) {
            throw new IllegalStateException("Este inventário já foi encerrado.");
        }
        return inventario;
    }

    /**
     * Se o saldo do produto foi contado depois de o inventário abrir.
     */
    private boolean contadoDepoisDeAbrir(long produtoId, String abertoEm) {
        // Without a balance row the count is 0, so the product is treated as not counted.
        return jdbc.sql("""
                        SELECT COUNT(*) FROM estoque_saldo
                         WHERE produto_id = :p AND contado_em > :aberto
                        """)
                .param("p", produtoId).param("aberto", abertoEm)
                .query(Integer.class).single() > 0;
    }

    /**
     * Confirma o produto como vazio, em transação própria.
     *
     * Devolve o valor de custo do saldo que havia (positivo se havia saldo, negativo se
     * era negativo), ou null se não conseguiu zerar.
     */
    private Long zerar(Inventarios.Inventario inventario, long produtoId, Long usuarioId) {
        try {
            return transacao.execute(estado -> {
                // A missing balance row is read as 0, and a missing product cost as 0, which gives
                // a value of 0.
                long saldoAntes = jdbc.sql(
                                "SELECT quantidade_milesimo FROM estoque_saldo WHERE produto_id = :p")
                        .param("p", produtoId).query(Long.class).optional().orElse(0L);
                long custo = jdbc.sql("SELECT preco_custo_cent FROM produtos WHERE id = :p")
                        .param("p", produtoId).query(Long.class).optional().orElse(0L);

                // The old quantity was read before this call, so the recorded text shows what the
                // system said before zeroing.
                confianca.confirmarVazio(produtoId, usuarioId, "inventario",
                        "Inventário " + inventario.nome()
                                + " · não contado, zerado no fechamento · sistema dizia "
                                + Valores.quantidadeEscrita(saldoAntes));

                long valor = Valores.totalItem(Math.abs(saldoAntes), custo);
                // The sign of the old balance is kept: a balance of −3000 gives −valor, which the
                // caller adds to sobras.
                return saldoAntes >= 0 ? valor : -valor;
            });
        } catch (RuntimeException e) {
            // A falha num produto não impede o fechamento: ele só fica fora dos zerados.
            log.warn("Não consegui zerar o produto {} no fechamento do inventário {}: {}",
                    produtoId, inventario.uid(), e.toString());
            // Only RuntimeException is caught; the template has already rolled back this product's
            // transaction.
            return null;
        }
    }

    private void encerrar(String inventarioUid, String status, String quemNome, String resumoJson) {
        transacao.executeWithoutResult(s -> {
            // Read once so that the stored closing time and fechadoEm in the event are the same
            // value.
            String agora = Hora.agora(jdbc);
            // If emitir throws, this status change rolls back with it.
            inventarios.marcarEncerrado(inventarioUid, status, agora, quemNome, resumoJson);

            // O resumo só vai no fechamento; no cancelamento sai nulo.
            var corpo = new LinkedHashMap<String, Object>();
            corpo.put("inventarioUid", inventarioUid);
            corpo.put("status", status);
            corpo.put("fechadoEm", agora);
            corpo.put("fechadoPorNome", quemNome);
            // The summary goes in as a JSON string, not as a nested object.
            corpo.put("resumo", resumoJson);
            saida.emitir("inventario_fechado", SaidaDoInventario.novoUid(), corpo);
        });
    }

    /**
     * Devolve o id só se o usuário existir no banco; senão, null.
     */
    private Long usuarioQueExiste(Long quemId) {
        if (quemId == null) return null;
        boolean existe = jdbc.sql("SELECT COUNT(*) FROM usuarios WHERE id = :id")
                .param("id", quemId).query(Integer.class).single() > 0;
        // An id that is missing from usuarios gives null, so the movement is recorded without a
        // user.
        return existe ? quemId : null;
    }
}
