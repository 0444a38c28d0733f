/*
 * Assembles the read-only views of an inventory that the screen asks for: the current snapshot,
 * the history, the full panel, the detail, balances for counting and a CSV of divergences. Each
 * method that takes an inventory uid first resolves it through exige. exige throws
 * IllegalArgumentException for an unknown uid. The methods then combine data from Inventarios,
 * Lancamentos, Conferencias, Setores and EstadoDosSetores with a product catalogue read in a
 * single query. The running side decides where balances come from: on the cloud side from
 * inv_saldos, otherwise from estoque_saldo. Pedidos and SituacaoDoCanal are optional; when they
 * are absent, the panel gets empty lists and no last-contact value.
 */
package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Tudo que a tela mostra sobre um inventário, nos dois lados, cada um
 * da sua fonte.
 *
 * Na LOJA os saldos vêm do estoque local. Na NUVEM vêm do que a loja
 * informou na tabela `inv_saldos`.
 */
@Service
public class PainelDoInventario {

    /** Um inventário como a tela o vê. */
    public record InventarioVisto(String uid, String nome, String tipo, List<Long> categorias,
                                  boolean mostrarSaldo, String status, String abertoEm, String abertoPorNome,
                                  String fechadoEm, String fechadoPorNome, Map<String, Object> resumo) { }

    /** Setor da loja e se já foi concluído no inventário aberto. */
    public record SetorVisto(String uid, String nome, boolean areaDeVenda, boolean ativo, int ordem, boolean concluido) { }

    /**
     * O retrato do momento: a hora, o lado de quem fala, o último
     * contato da loja, o inventário aberto (se houver) e os setores.
     */
    public record Atual(String agora, String lado, String ultimoContatoDaLoja,
                        InventarioVisto inventario, List<SetorVisto> setores) { }

    /** Um setor no progresso do painel. */
    public record SetorNoProgresso(String setorUid, String nome, boolean concluido, int lancamentos, int produtos) { }

    /** Resumo da contagem: totais, andamento por setor e por pessoa. */
    public record Progresso(int esperados, int contados, int aplicados, List<SetorNoProgresso> porSetor,
                            List<FechamentoDoInventario.PorPessoa> porPessoa) { }

    /** A linha de uma conferência vista pela tela. */
    public record ConferenciaVista(long produtoId, String descricao, String unidade, long contadoMilesimo,
                                   List<Conferencias.PorSetor> porSetor, long sistemaMilesimo, long diferencaMilesimo,
                                   long saldoFinalMilesimo, long custoUnitarioCent, long diferencaCent,
                                   List<String> avisos, boolean bloqueada, String estado, String motivo,
                                   String aplicadoEm, String aplicadoPorNome, String calculadoEm) { }

    /**
     * A product with valid entries but no live conference; contadoMilesimo is the sum of the
     * parcels Parcelas.calcular yields per sector.
     */
    public record SemConferencia(long produtoId, String descricao, long contadoMilesimo) { }
    /**
     * An expected product with no valid entry; saldoMilesimo is null when the balance map has no
     * entry for it, which can happen on the cloud side.
     */
    public record NaoContado(long produtoId, String descricao, Long saldoMilesimo) { }

    /**
     * Copied field by field from each entry returned by Lancamentos.naoEncontrados.
     */
    public record NaoEncontrado(String lancamentoUid, String codigoLido, long quantidadeMilesimo,
                                String observacao, String setorUid, String usuarioNome, String contadoEm) { }

    /** O retrato completo do inventário, para a tela recarregar de uma vez. */
    public record Painel(InventarioVisto inventario, String lado, String atualizadoEm,
                         String ultimoContatoDaLoja, boolean lojaJaFalou, Progresso progresso,
                         List<ConferenciaVista> conferencias, List<SemConferencia> semConferencia,
                         List<NaoContado> naoContados, List<NaoEncontrado> naoEncontrados,
                         List<Object> pedidos, List<Object> recusadas) { }

    /** Detalhe de um inventário: as conferências e todos os lançamentos e anulações. */
    public record Detalhe(InventarioVisto inventario, List<ConferenciaVista> conferencias,
                          List<Lancamentos.Lancamento> lancamentos, List<Lancamentos.Anulacao> anulacoes) { }

    /**
     * Saldos por produto para quem conta conferir o total digitado. Na
     * NUVEM é o informado pela loja; na LOJA é lido do estoque na hora.
     */
    public record Saldos(String atualizadoEm, Map<Long, Long> saldos) { }

    /**
     * Type token that lets Json.ler read the stored resumo text as a String-to-Object map.
     */
    private static final TypeReference<Map<String, Object>> MAPA = new TypeReference<>() { };

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final Inventarios inventarios;
    private final Setores setores;
    private final EstadoDosSetores estados;
    private final Lancamentos lancamentos;
    private final Conferencias conferencias;
    private final FechamentoDoInventario fechamento;
    /** Opcionais: só injetados quando existem neste lado. */
    private Pedidos pedidos;
    private SituacaoDoCanal canal;

    public PainelDoInventario(JdbcClient jdbc, ConfiguracaoServico configuracoes, Inventarios inventarios,
                              Setores setores, EstadoDosSetores estados, Lancamentos lancamentos,
                              Conferencias conferencias, FechamentoDoInventario fechamento) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.inventarios = inventarios;
        this.setores = setores;
        this.estados = estados;
        this.lancamentos = lancamentos;
        this.conferencias = conferencias;
        this.fechamento = fechamento;
    }

    /**
     * With required=false, Spring calls this only when it can resolve both beans; otherwise
     * pedidos and canal stay null. atual and painel check each for null before use.
     */
    @Autowired(required = false)
    public void usarCanal(Pedidos pedidos, SituacaoDoCanal canal) {
        this.pedidos = pedidos;
        this.canal = canal;
    }

    /**
     * The string "site" on the cloud side and "loja" otherwise; Atual and Painel carry it.
     */
    public String lado() {
        return naNuvem() ? "site" : "loja";
    }

    /**
     * Copies the inventory's fields unchanged, except resumo, which is parsed from JSON into a
     * map.
     */
    public static InventarioVisto visto(Inventarios.Inventario i) {
        return new InventarioVisto(i.uid(), i.nome(), i.tipo(), i.categorias(), i.mostrarSaldo(),
                i.status(), i.abertoEm(), i.abertoPorNome(), i.fechadoEm(), i.fechadoPorNome(),
                Json.ler(i.resumo(), MAPA, null));
    }

    public Atual atual() {
        InventarioVisto aberto = inventarios.aberto().map(PainelDoInventario::visto).orElse(null);
        // With no open inventory, the map is empty, so every sector reports concluido as false.
        Map<String, Boolean> concluidos = aberto == null ? Map.of() : estados.doInventario(aberto.uid());
        List<SetorVisto> vistos = setores.todos().stream()
                .map(s -> new SetorVisto(s.uid(), s.nome(), s.areaDeVenda(), s.ativo(), s.ordem(),
                        concluidos.getOrDefault(s.uid(), false))).toList();
        // The instant is truncated to whole seconds, so its ISO-8601 text has no fractional part.
        return new Atual(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(), lado(),
                canal == null ? null : canal.ultimoContatoDaLoja(), aberto, vistos);
    }

    public List<InventarioVisto> historico() {
        return inventarios.historico().stream().map(PainelDoInventario::visto).toList();
    }

    /**
     * Tudo que a tela do inventário precisa mostrar, montado de uma vez.
     * Os "pedidos" e as "recusadas" só entram quando o canal existe.
     */
    public Painel painel(String inventarioUid) {
        // Throws before any other work when the uid is unknown.
        Inventarios.Inventario i = exige(inventarioUid);
        // Runs before any conference list below is read; its return value is not used here.
        conferencias.porEmDia(inventarioUid);

        List<Lancamentos.Lancamento> validos = lancamentos.validosDoInventario(inventarioUid);
        // A TreeMap keeps product ids ascending, so semConferencia comes out in product-id order.
        Map<Long, List<Lancamentos.Lancamento>> porProduto = new TreeMap<>();
        validos.forEach(l -> porProduto.computeIfAbsent(l.produtoId(), p -> new ArrayList<>()).add(l));
        Map<Long, Cadastro> cadastro = cadastro();

        // Only conferences that are applied, or whose product still has a valid entry, feed the
        // panel.
        List<Conferencias.Conferencia> doInventario = conferenciasVivas(inventarioUid, porProduto.keySet());
        Set<Long> comConferencia = new HashSet<>();
        doInventario.forEach(c -> comConferencia.add(c.produtoId()));

        List<Long> esperados = inventarios.esperados(i);
        // Only expected products with at least one valid entry are counted. For example, expected
        // {1,2,3} with entries for 2 and 9 gives contados = 1.
        int contados = (int) esperados.stream().filter(porProduto::containsKey).count();
        int aplicados = (int) doInventario.stream().filter(c -> "aplicado".equals(c.estado())).count();

        List<SemConferencia> semConferencia = new ArrayList<>();
        porProduto.forEach((produto, lancados) -> {
            // Products that already have a live conference are listed through conferencias
            // instead.
            if (comConferencia.contains(produto)) return;
            // Summing parcels, not raw entries, means an entry that replaces a count in a sector
            // discards the earlier entries of that sector.
            long contado = Parcelas.calcular(lancados).stream().mapToLong(Parcelas.Parcela::quantidadeMilesimo).sum();
            semConferencia.add(new SemConferencia(produto, descricao(cadastro, produto), contado));
        });

        // Balances are fetched for every expected product, though naoContados reads only the
        // uncounted ones.
        Map<Long, Long> saldos = saldos(inventarioUid, esperados).saldos();
        List<NaoContado> naoContados = esperados.stream()
                .filter(p -> !porProduto.containsKey(p))
                .map(p -> new NaoContado(p, descricao(cadastro, p), saldos.get(p))).toList();

        List<NaoEncontrado> naoEncontrados = lancamentos.naoEncontrados(inventarioUid).stream()
                .map(l -> new NaoEncontrado(l.uid(), l.codigoLido(), l.quantidadeMilesimo(), l.observacao(),
                        l.setorUid(), l.usuarioNome(), l.contadoEm())).toList();

        // The latest calculadoEm by string order, or null when no live conference exists.
        String atualizadoEm = doInventario.stream().map(Conferencias.Conferencia::calculadoEm)
                .max(String::compareTo).orElse(null);

        // Without a channel, lojaJaFalou is reported as true and ultimoContatoDaLoja as null.
        return new Painel(visto(i), lado(), atualizadoEm,
                canal == null ? null : canal.ultimoContatoDaLoja(),
                canal == null || canal.lojaJaFalou(),
                new Progresso(esperados.size(), contados, aplicados, porSetor(inventarioUid, validos),
                        fechamento.porPessoa(inventarioUid)),
                doInventario.stream().map(c -> vista(c, cadastro)).toList(),
                semConferencia, naoContados, naoEncontrados,
                pedidos == null ? List.of() : List.copyOf(pedidos.doInventario(inventarioUid)),
                canal == null ? List.of() : List.copyOf(canal.recusadas(inventarioUid)));
    }

    /**
     * Todas as conferências do inventário e todos os lançamentos, com as
     * anulações, para consultar o que aconteceu.
     */
    public Detalhe detalhe(String inventarioUid) {
        Inventarios.Inventario i = exige(inventarioUid);
        Map<Long, Cadastro> cadastro = cadastro();
        Lancamentos.Fatia tudo = lancamentos.desde(inventarioUid, 0, 0);
        return new Detalhe(visto(i),
                conferencias.doInventario(inventarioUid).stream().map(c -> vista(c, cadastro)).toList(),
                tudo.lancamentos(), tudo.anulacoes());
    }

    /** Saldo dos produtos esperados, para o contador conferir o total digitado. Vazio quando a loja não mostra saldo. */
    public Optional<Saldos> saldosParaContar(String inventarioUid) {
        Inventarios.Inventario i = exige(inventarioUid);
        // When the inventory does not show balances, nothing is read from the database.
        if (!i.mostrarSaldo()) return Optional.empty();
        return Optional.of(saldos(inventarioUid, inventarios.esperados(i)));
    }

    /**
     * As divergências do inventário em CSV (`;`, vírgula decimal). Célula
     * começando com `=`, `+`, `-` ou `@` ganha um `'` na frente, para o
     * CSV aberto em planilha não virar fórmula.
     */
    public String csvDasDivergencias(String inventarioUid) {
        // Called only so an unknown uid fails before the CSV is built.
        exige(inventarioUid);
        Map<Long, Cadastro> cadastro = cadastro();
        // Lines end in CRLF; the header has eight columns, matching the eight values appended per
        // row.
        StringBuilder csv = new StringBuilder("Produto;Código;Contado;Sistema;Diferença;Valor da diferença;Avisos;Estado\r\n");
        for (Conferencias.Conferencia c : conferencias.doInventario(inventarioUid)) {
            // Rows with a zero difference are left out, so the CSV holds divergences only.
            if (c.diferencaMilesimo() == 0) continue;
            Cadastro p = cadastro.get(c.produtoId());
            // Free-text cells go through texto; numbers go through Valores formatting; the estado
            // is appended as stored.
            csv.append(texto(descricao(cadastro, c.produtoId()))).append(';')
                    .append(texto(p == null ? "" : p.codigo())).append(';')
                    .append(Valores.quantidadeEscrita(c.contadoMilesimo())).append(';')
                    .append(Valores.quantidadeEscrita(c.sistemaMilesimo())).append(';')
                    .append(Valores.quantidadeEscrita(c.diferencaMilesimo())).append(';')
                    .append(reais(diferencaCent(c))).append(';')
                    .append(texto(String.join(", ", c.avisos()))).append(';')
                    .append(c.estado()).append("\r\n");
        }
        return csv.toString();
    }

    private Inventarios.Inventario exige(String inventarioUid) {
        return inventarios.porUid(inventarioUid).orElseThrow(() -> new IllegalArgumentException("Inventário não encontrado."));
    }

    private boolean naNuvem() {
        return Origem.qualSou(configuracoes) == Origem.Qual.NUVEM;
    }

    /**
     * As conferências que valem: as aplicadas e as dos produtos que ainda
     * têm contagem válida. Uma calculada sem contagem viva não entra.
     */
    private List<Conferencias.Conferencia> conferenciasVivas(String inventarioUid, Set<Long> comContagem) {
        // For example, a calculated conference for product 7 whose entries were all annulled is
        // dropped, but it stays if its state is "aplicado".
        return conferencias.doInventario(inventarioUid).stream()
                .filter(c -> "aplicado".equals(c.estado()) || comContagem.contains(c.produtoId())).toList();
    }

    /** Setores ativos e os com lançamento válido, na ordem da lista de setores. */
    private List<SetorNoProgresso> porSetor(String inventarioUid, List<Lancamentos.Lancamento> validos) {
        Map<String, Integer> lancados = new HashMap<>();
        Map<String, Set<Long>> produtos = new HashMap<>();
        for (Lancamentos.Lancamento l : validos) {
            // Counts every valid entry of the sector, while the set below counts each product once
            // however many entries it has.
            lancados.merge(l.setorUid(), 1, Integer::sum);
            produtos.computeIfAbsent(l.setorUid(), s -> new HashSet<>()).add(l.produtoId());
        }
        Map<String, Boolean> concluidos = estados.doInventario(inventarioUid);
        List<SetorNoProgresso> porSetor = new ArrayList<>();
        for (Setores.Setor s : setores.todos()) {
            // An inactive sector still appears when it has valid entries, so no counted work is
            // hidden.
            if (!s.ativo() && !lancados.containsKey(s.uid())) continue;
            porSetor.add(new SetorNoProgresso(s.uid(), s.nome(), concluidos.getOrDefault(s.uid(), false),
                    lancados.getOrDefault(s.uid(), 0), produtos.getOrDefault(s.uid(), Set.of()).size()));
        }
        return porSetor;
    }

    private Saldos saldos(String inventarioUid, List<Long> esperados) {
        Map<Long, Long> saldos = new LinkedHashMap<>();
        // The cloud side returns every balance the store reported for the inventory, not only the
        // expected products, ordered by product id.
        if (naNuvem()) {
            // The row mapper fills the map as a side effect; list() is needed to run the query,
            // and its result is discarded.
            jdbc.sql("SELECT produto_id, saldo_milesimo FROM inv_saldos WHERE inventario_uid = :i ORDER BY produto_id")
                    .param("i", inventarioUid).query((rs, n) -> saldos.put(rs.getLong(1), rs.getLong(2))).list();
            // The latest atualizado_em among the inventory's reported rows, or null when no value
            // is found.
            String informadoEm = jdbc.sql("SELECT MAX(atualizado_em) FROM inv_saldos WHERE inventario_uid = :i")
                    .param("i", inventarioUid).query(String.class).optional().orElse(null);
            return new Saldos(informadoEm, saldos);
        }
        // The store side reads the whole estoque_saldo table once, then keeps only the expected
        // products.
        Map<Long, Long> daLoja = new HashMap<>();
        jdbc.sql("SELECT produto_id, quantidade_milesimo FROM estoque_saldo")
                .query((rs, n) -> daLoja.put(rs.getLong(1), rs.getLong(2))).list();
        // A product missing from estoque_saldo gets 0, and the map keeps the order of esperados.
        esperados.forEach(p -> saldos.put(p, daLoja.getOrDefault(p, 0L)));
        return new Saldos(Hora.agora(jdbc), saldos);
    }

    /**
     * One query for all products. The code is the principal code (lowest id on ties); a product
     * with no codes falls back to codigo_interno.
     */
    private Map<Long, Cadastro> cadastro() {
        Map<Long, Cadastro> cadastro = new HashMap<>();
        jdbc.sql("""
                SELECT p.id, p.descricao, p.unidade_venda,
                       COALESCE((SELECT c.codigo FROM produto_codigos c
                                  WHERE c.produto_id = p.id
                                  ORDER BY c.principal DESC, c.id LIMIT 1), p.codigo_interno)
                  FROM produtos p
                """).query((rs, n) -> cadastro.put(rs.getLong(1),
                new Cadastro(rs.getString(2), rs.getString(3), rs.getString(4)))).list();
        return cadastro;
    }

    private static String descricao(Map<Long, Cadastro> cadastro, long produtoId) {
        Cadastro p = cadastro.get(produtoId);
        // An unknown product still gets a label, such as "Produto 42" for id 42.
        return p == null ? "Produto " + produtoId : p.descricao();
    }

    private static ConferenciaVista vista(Conferencias.Conferencia c, Map<Long, Cadastro> cadastro) {
        Cadastro p = cadastro.get(c.produtoId());
        // unidade is null when the product is missing from the catalogue.
        return new ConferenciaVista(c.produtoId(), descricao(cadastro, c.produtoId()),
                p == null ? null : p.unidade(), c.contadoMilesimo(), c.porSetor(), c.sistemaMilesimo(),
                c.diferencaMilesimo(), c.saldoFinalMilesimo(), c.custoUnitarioCent(), diferencaCent(c),
                c.avisos(), Conferencias.bloqueada(c), c.estado(), c.motivo(),
                c.aplicadoEm(), c.aplicadoPorNome(), c.calculadoEm());
    }

    /**
     * The value is computed on the absolute quantity and the sign restored afterwards. A shortfall
     * and a surplus of the same size therefore give values of the same magnitude.
     */
    private static long diferencaCent(Conferencias.Conferencia c) {
        long valor = Valores.totalItem(Math.abs(c.diferencaMilesimo()), c.custoUnitarioCent());
        return c.diferencaMilesimo() < 0 ? -valor : valor;
    }

    private static String reais(long centavos) {
        // toPlainString avoids exponent notation, and the dot becomes a comma for spreadsheets
        // that use a decimal comma, as in "12.5" to "12,5".
        return Valores.reais(centavos).toPlainString().replace('.', ',');
    }

    private static String texto(String valor) {
        // A null value becomes an empty cell.
        String limpo = valor == null ? "" : valor;
        if (!limpo.isEmpty() && "=+-@".indexOf(limpo.charAt(0)) >= 0) limpo = "'" + limpo; // não vira fórmula na planilha
        // A cell containing the separator, a quote or a line break is wrapped in quotes with inner
        // quotes doubled: a"b;c becomes "a""b;c".
        if (limpo.contains(";") || limpo.contains("\"") || limpo.contains("\n") || limpo.contains("\r")) {
            return "\"" + limpo.replace("\"", "\"\"") + "\"";
        }
        return limpo;
    }

    /**
     * Catalogue data for one product: description, sale unit and the code shown in the CSV.
     */
    private record Cadastro(String descricao, String unidade, String codigo) { }
}
