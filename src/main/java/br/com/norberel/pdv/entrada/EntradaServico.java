package br.com.norberel.pdv.entrada;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.estoque.EstoqueServico;
import br.com.norberel.pdv.lote.Lotes;
import br.com.norberel.pdv.produto.Produto;
import br.com.norberel.pdv.produto.ProdutoRepositorio;
import br.com.norberel.pdv.produto.ProdutoServico;
import br.com.norberel.pdv.sincronia.Anotador;
import br.com.norberel.pdv.sincronia.Origem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Entrada de mercadoria por NF-e de fornecedor.
 *
 * <p>Duas etapas: importar grava o XML e deixa cada item casado com o
 * cadastro que já existe (pelo vínculo lembrado do fornecedor, por código de
 * barras ou por descrição); conferir dá, de uma vez, a entrada no estoque,
 * o preço novo dos produtos e a atualização do custo.
 */
@Service
public class EntradaServico {

    // ===== modelos =====

    public record ItemConferido(long id, int sequencia, Long produtoId,
            String produtoNoCadastro, String descricaoNoXml, String codigoBarras,
            String ncm, String unidade, BigDecimal quantidade,
            BigDecimal valorUnitario, BigDecimal valorTotal, boolean vinculado,
            BigDecimal precoVendaSugerido, BigDecimal precoVendaAtual,
            String codigoFornecedor,
            // Relação entre a unidade da nota e a unidade de venda.
            // fator = unidades de venda que cabem em 1 da nota
            // (1 = mesma unidade). unidadeVenda = como esse produto é
            // vendido.
            java.math.BigDecimal fatorConversao, String unidadeVenda,
            // O que entra no estoque (fator aplicado), o custo por unidade
            // desse estoque, o custo anterior do cadastro e o preço novo
            // decidido para o item.
            java.math.BigDecimal quantidadeQueEntra, java.math.BigDecimal custoUnitario,
            java.math.BigDecimal custoAnterior, java.math.BigDecimal precoVendaNovo) {}

    /**
     * itensVinculados + itensNovos always equals the size of itens.
     */
    public record Entrada(long id, String chaveAcesso, int numero, int serie,
            String dataEmissao, String fornecedor, String cnpjFornecedor,
            BigDecimal valorTotal, String status, int itensVinculados,
            int itensNovos, List<ItemConferido> itens) {}

    /** Validade e lote de um item, vindos da nota ou da tela. */
    public record ValidadeDoItem(String validade, String lote) {}

    private static final Logger log = LoggerFactory.getLogger(EntradaServico.class);
    private final JdbcClient jdbc;
    private final ProdutoRepositorio produtos;
    private final ProdutoServico produtoServico;
    private final EstoqueServico estoque;
    private final ConfiguracaoServico configuracoes;
    private final EmpresaServico empresas;
    private final Anotador anotador;
    /**
     * Null when there is no Lotes bean; that is why it is not final.
     */
    private Lotes lotes;

    public EntradaServico(JdbcClient jdbc, ProdutoRepositorio produtos, ProdutoServico produtoServico,
            EstoqueServico estoque, ConfiguracaoServico configuracoes, EmpresaServico empresas, Anotador anotador) {
        this.jdbc = jdbc;
        this.produtos = produtos;
        this.produtoServico = produtoServico;
        this.estoque = estoque;
        this.configuracoes = configuracoes;
        this.empresas = empresas;
        this.anotador = anotador;
    }

    /** Lotes é opcional: sem ele, a validade não vira lote. */
    @Autowired(required = false)
    public void usarLotes(Lotes lotes) {
        // Set after construction; until then, and with no bean at all, lotes is null.
        this.lotes = lotes;
    }

    /**
     * Itens vinculados cujo produto controla validade: a regra do produto
     * prevalece sobre a da categoria; sem nenhuma das duas, não cobra.
     *
     * @return em que {@code entrada_nf_itens.id} a data é obrigatória
     */
    public List<Long> itensQueCobramValidade(long entradaId) {
        // Unlinked items drop out in the JOIN. The product's rule wins even when it is 0, so the
        // product can switch off its category's rule.
        return jdbc.sql("""
                        SELECT i.id FROM entrada_nf_itens i JOIN produtos p ON p.id = i.produto_id \
                         LEFT JOIN validade_produtos vp ON vp.produto_id = p.id
                         LEFT JOIN validade_categorias vc ON vc.categoria_id = p.categoria_id
                         WHERE i.entrada_id = :e AND COALESCE(vp.controla, vc.controla, 0) = 1 ORDER BY i.sequencia""")
                .param("e", entradaId).query(Long.class).list();
    }

    // ===== importação =====

    /**
     * Importação do XML: o emitente vira fornecedor (casado pelo CNPJ,
     * criado se não existe) e a entrada nasce importada, ainda por conferir.
     */
    @Transactional
    public Entrada importar(byte[] xml) {
        LeitorXmlNfe.NotaDeEntrada nota = LeitorXmlNfe.ler(xml);

        // The access key identifies the note; importing it a second time fails before anything is
        // written.
        jdbc.sql("SELECT id FROM entradas_nf WHERE chave_acesso = :c")
                .param("c", nota.chaveAcesso()).query(Long.class).optional()
                .ifPresent(id -> {
                    throw new EntradaInvalida("Esta nota já foi importada (entrada " + id + ")");
                });

        // A nota tem de ser da loja: confere o CNPJ do destinatário com o
        // cadastrado; loja sem CNPJ completo deixa passar.
        confereDestinatario(nota);

        // Supplier matched by the exact CNPJ text in the note, with no digit cleanup.
        long fornecedorId = achaOuCriaFornecedor(nota);

        GeneratedKeyHolder chave = new GeneratedKeyHolder();
        jdbc.sql("""
                INSERT INTO entradas_nf (fornecedor_id, chave_acesso, modelo, serie, numero,
                    data_emissao, valor_produtos_cent, valor_desconto_cent, valor_frete_cent,
                    valor_total_cent, status, xml)
                VALUES (:fornecedor, :chave, :modelo, :serie, :numero, :data, :produtos,
                        :desconto, :frete, :total, 'importada', :xml)
                """)
                .param("fornecedor", fornecedorId)
                .param("chave", nota.chaveAcesso())
                .param("modelo", nota.modelo())
                .param("serie", nota.serie())
                .param("numero", nota.numero())
                .param("data", nota.dataEmissao())
                .param("produtos", Valores.centavos(nota.valorProdutos()))
                .param("desconto", Valores.centavos(nota.valorDesconto()))
                .param("frete", Valores.centavos(nota.valorFrete()))
                .param("total", Valores.centavos(nota.valorTotal()))
                .param("xml", new String(xml, StandardCharsets.UTF_8))
                .update(chave);
        // The new entry's id is read from the generated key.
        long entradaId = chave.getKey().longValue();

        for (LeitorXmlNfe.ItemDaNota item : nota.itens()) {
            Optional<Casamento> casado = casaComOCadastro(fornecedorId, item);
            jdbc.sql("""
                    INSERT INTO entrada_nf_itens (entrada_id, sequencia, produto_id,
                        codigo_fornecedor, codigo_barras, descricao_xml, ncm, cest, cfop,
                        unidade, quantidade_milesimo, valor_unitario_cent, valor_desconto_cent,
                        valor_total_cent, cst_csosn, vinculado, fator_conversao,
                        custo_total_cent)
                    VALUES (:entrada, :seq, :produto, :codForn, :barras, :descricao, :ncm, :cest,
                            :cfop, :unidade, :qtd, :unitario, :desconto, :total, :cst, :vinculado,
                            :fator, :custo)
                    """)
                    .param("entrada", entradaId)
                    .param("seq", item.sequencia())
                    .param("produto", casado.map(Casamento::produtoId).orElse(null))
                    .param("codForn", item.codigoNoFornecedor())
                    .param("barras", item.temCodigoDeBarras() ? item.codigoBarras() : null)
                    .param("descricao", item.descricao())
                    .param("ncm", item.ncm())
                    .param("cest", item.cest())
                    .param("cfop", item.cfop())
                    .param("unidade", item.unidade())
                    .param("qtd", Valores.milesimos(item.quantidade()))
                    .param("unitario", Valores.centavos(item.valorUnitario()))
                    .param("desconto", Valores.centavos(item.desconto()))
                    .param("total", Valores.centavos(item.valorTotal()))
                    .param("cst", item.cstOuCsosn())
                    .param("vinculado", casado.isPresent() ? 1 : 0)
                    // Fator do casamento (1 quando não casou) e custo total do
                    // item, de onde sai depois o custo por unidade do estoque.
                    .param("fator", fatorNoBanco(casado.map(Casamento::fator)
                            .orElse(java.math.BigDecimal.ONE)))
                    .param("custo", Valores.centavos(item.custoTotal()))
                    .update();
        }

        // Validade e lote só vêm em algumas notas; sem eles o item fica sem.
        LeitorXmlNfe.rastros(xml).forEach((sequencia, rastro) -> jdbc.sql("""
                UPDATE entrada_nf_itens SET validade = :v, lote = :l
                 WHERE entrada_id = :e AND sequencia = :s
                """)
                .param("v", rastro.validade()).param("l", rastro.lote())
                .param("e", entradaId).param("s", sequencia).update());

        return porId(entradaId);
    }

    // ===== vínculo item ↔ cadastro =====

    /** Vincula com fator inteiro. */
    @Transactional
    public Entrada vincular(long entradaId, long itemId, Long produtoId, int fator) {
        // A whole factor, converted exactly.
        return vincular(entradaId, itemId, produtoId, java.math.BigDecimal.valueOf(fator));
    }

    /**
     * Aponta o item da nota pro produto do cadastro, com o fator: quantas
     * unidades de venda cabem em uma da nota. Produto nulo desfaz o vínculo.
     *
     * <p>O fator aceita até três casas decimais (2,5 por exemplo).
     */
    @Transactional
    public Entrada vincular(long entradaId, long itemId, Long produtoId, java.math.BigDecimal fator) {
        // Links can change only while the entry is still importada.
        exigeImportada(entradaId);
        // Fator entre 0,001 e 100.000, com no máximo três casas.
        if (fator == null
                || fator.compareTo(new java.math.BigDecimal("0.001")) < 0
                || fator.compareTo(java.math.BigDecimal.valueOf(100_000)) > 0
                || fator.stripTrailingZeros().scale() > 3) {
            throw new EntradaInvalida(
                    "Quantas unidades de venda vêm em cada uma da nota?"
                    + " Use um número maior que zero, com até 3 casas (2,5 por exemplo).");
        }
        if (produtoId != null && produtos.porId(produtoId).isEmpty()) {
            throw new EntradaInvalida("Produto " + produtoId + " não existe");
        }
        // Trocar o alvo apaga o preço novo gravado para o item.
        int alterados = jdbc.sql("""
                UPDATE entrada_nf_itens
                   SET produto_id = :p, vinculado = :v, fator_conversao = :f,
                       preco_venda_novo_cent = NULL
                 WHERE id = :id AND entrada_id = :e
                """)
                .param("p", produtoId).param("v", produtoId == null ? 0 : 1)
                .param("f", fatorNoBanco(fator))
                .param("id", itemId).param("e", entradaId)
                .update();
        if (alterados == 0) {
            throw new EntradaInvalida("Item " + itemId + " não é desta entrada");
        }
        return porId(entradaId);
    }

    // ===== validades da nota =====

    /** Validades gravadas para os itens da entrada, chaveadas pelo id do item. */
    public java.util.Map<Long, ValidadeDoItem> validades(long entradaId) {
        // Keeps item sequence order; items with null or blank dates are left out.
        var saida = new java.util.LinkedHashMap<Long, ValidadeDoItem>();
        jdbc.sql("""
                SELECT id, validade, lote FROM entrada_nf_itens
                 WHERE entrada_id = :e AND validade IS NOT NULL AND validade <> ''
                 ORDER BY sequencia
                """)
                .param("e", entradaId)
                .query((rs, n) -> saida.put(rs.getLong(1),
                        new ValidadeDoItem(rs.getString(2), rs.getString(3)))).list();
        return saida;
    }

    // ===== conferência =====

    /**
     * Dá entrada no estoque de todos os itens: cadastra os novos, atualiza o
     * custo, registra o movimento e lembra o vínculo com o código do
     * fornecedor ({@code fator}: quantas unidades de venda cabem em uma da nota).
     */
    @Transactional
    public Entrada conferir(long entradaId, Long margemBp, Long usuarioId) {
        // Empty price map and permission to change prices: new products use the decided price or
        // the margin, and nothing changes the price of existing ones.
        return conferir(entradaId, margemBp, usuarioId, Map.of(), true);
    }

    /**
     * Conferência com a decisão de preço do dono. Novo: preço digitado na
     * tela. Existente: registro de reajuste antes/depois se mudou.
     * Quem não pode mudar preço não reajusta produto existente por aqui.
     */
    @Transactional
    public Entrada conferir(long entradaId, Long margemBp, Long usuarioId,
                            Map<Long, java.math.BigDecimal> precos,
                            boolean podeMudarPreco) {
        return conferir(entradaId, margemBp, usuarioId, precos, podeMudarPreco, null);
    }

    /**
     * Conferência com as validades decididas na tela: quando
     * {@code validades} não é nulo, elas mandam no lugar das da nota.
     */
    @Transactional
    public Entrada conferir(long entradaId, Long margemBp, Long usuarioId,
                            Map<Long, java.math.BigDecimal> precos,
                            boolean podeMudarPreco, Map<Long, ValidadeDoItem> validades) {
        Entrada entrada = porId(entradaId);
        // Only importada entries are conferred, so the same note does not enter stock twice.
        if (!"importada".equals(entrada.status())) {
            throw new EntradaInvalida("Esta entrada já foi conferida");
        }
        // Margin in basis points; the default 3000 is 30%.
        long margem = margemBp != null ? margemBp
                : configuracoes.inteiro("estoque.margem_padrao_bp", 3000);
        var decididos = precos == null ? java.util.Map.<Long, java.math.BigDecimal>of()
                : precos;
        // Validades da tela (quando vieram) mandam; sem tela, valem as da nota.
        boolean autoridade = validades != null;
        Map<Long, ValidadeDoItem> datas = new java.util.HashMap<>();
        if (autoridade) {
            validades.forEach((itemId, v) -> {
                // Blank dates from the screen are dropped here, so they count as "no date" for the
                // item.
                if (v != null && v.validade() != null && !v.validade().isBlank()) {
                    datas.put(itemId, v);
                }
            });
        } else {
            datas.putAll(validades(entradaId));
        }

        long fornecedorId = jdbc.sql("SELECT fornecedor_id FROM entradas_nf WHERE id = :id")
                .param("id", entradaId).query(Long.class).single();

        if (lotes == null) {
            // Without Lotes no date is checked or turned into a lot, and the clearing below is
            // skipped too.
            datas.clear(); // sem lotes, validade não tem onde morar
        } else if (autoridade) {
            // Com validades da tela nada pode ficar de fora: sem loja ou com
            // data inválida, a conferência para.
            boolean haDatas = !datas.isEmpty();
            if (haDatas) {
                // Store only checked when there is at least one date; a conference with no dates
                // goes through without a store.
                try { lotes.exigeLoja(); }
                catch (IllegalStateException e) { throw new EntradaInvalida(e.getMessage()); }
            }
            // E a data tem que ser uma data: confere todas antes do custo.
            for (ItemConferido item : entrada.itens()) {
                ValidadeDoItem data = datas.get(item.id());
                if (data == null) continue;
                try { Lotes.confereValidade(data.validade()); }
                catch (IllegalArgumentException e) {
                    throw new EntradaInvalida("\"" + item.descricaoNoXml() + "\": " + e.getMessage());
                }
            }
        } else if (!datas.isEmpty()) {
            // Validades da nota: sem loja ou com data inválida, o item entra
            // sem lote e fica um aviso no log.
            String motivoSite = null;
            // The missing store is checked once and, when absent, becomes the reason for every
            // dated item, without checking the dates.
            try { lotes.exigeLoja(); }
            catch (IllegalStateException e) { motivoSite = e.getMessage(); }
            for (ItemConferido item : entrada.itens()) {
                ValidadeDoItem data = datas.get(item.id());
                if (data == null) continue;
                // Sem loja, nem confere a data.
                String motivo = motivoSite;
                if (motivo == null) {
                    try { Lotes.confereValidade(data.validade()); }
                    catch (IllegalArgumentException e) { motivo = e.getMessage(); }
                }
                if (motivo != null) {
                    log.warn("Entrada {}: o lote do item \"{}\" não foi criado a partir"
                                    + " da validade da nota ({}): {}",
                            entradaId, item.descricaoNoXml(), data.validade(), motivo);
                    // Removing the date here is what keeps the lot from being created in the main
                    // loop.
                    datas.remove(item.id());
                }
            }
        }
        // Preços mudados de produtos existentes ficam registrados como reajuste.
        java.util.List<long[]> reajustes = new java.util.ArrayList<>();
        for (ItemConferido item : entrada.itens()) {
            // Custo por unidade do estoque, já com o fator aplicado.
            long custo = Valores.centavos(item.custoUnitario());
            // A price decided on screen is kept in the item's new price even when it equals the
            // current one; only a difference counts as a price change.
            var decidido = decididos.get(item.id());
            // Preço decidido tem de ser maior que zero.
            if (decidido != null && decidido.signum() <= 0) {
                throw new EntradaInvalida(
                        "O preço de \"" + item.descricaoNoXml() + "\" tem de ser maior que zero");
            }
            long produtoId;
            if (item.produtoId() != null) {
                produtoId = item.produtoId();
                if (decidido != null) {
                    // Produto existente: preço diferente do atual é reajuste,
                    // só permitido a quem pode mudar preço.
                    long antes = produtos.porId(produtoId)
                            .map(p -> p.precoVendaCent()).orElse(0L);
                    long depois = Valores.centavos(decidido);
                    if (antes != depois) {
                        if (!podeMudarPreco) {
                            throw new PrecoSoDoDono();
                        }
                        // The sale price of existing products is only written in registraReajuste,
                        // after the loop, in a single pricing batch.
                        reajustes.add(new long[]{produtoId, antes, depois});
                    }
                }
            } else {
                // Produto novo: usa o preço decidido se pode mudar preço;
                // senão, o custo com a margem.
                long preco = decidido != null && podeMudarPreco
                        ? Valores.centavos(decidido)
                        : comMargem(custo, margem);
                produtoId = cadastraDoXml(item, custo, preco, margem);
            }
            // O custo do cadastro passa a ser o desta nota.
            jdbc.sql("""
                    UPDATE produtos SET preco_custo_cent = :custo,
                           atualizado_em = datetime('now','localtime')
                     WHERE id = :id
                    """)
                    .param("custo", custo).param("id", produtoId).update();
            // O mesmo custo, com cinco casas decimais.
            gravaCustoFino(produtoId, item.custoUnitario(), custo);
            // Adota o NCM da nota só onde o cadastro não tem um válido.
            adotaNcmDaNota(produtoId, item.ncm());
            jdbc.sql("""
                    INSERT INTO produto_custo_historico (produto_id, data, custo_cent, origem)
                    VALUES (:id, date('now','localtime'), :custo, 'entrada_nf')
                    """)
                    .param("id", produtoId).param("custo", custo).update();
            lembraDoVinculo(fornecedorId, item.codigoFornecedor(), produtoId, item.fatorConversao());
            jdbc.sql("""
                    UPDATE entrada_nf_itens
                       SET produto_id = :p, vinculado = 1, preco_venda_novo_cent = :preco
                     WHERE id = :id
                    """)
                    .param("p", produtoId)
                    .param("preco", decidido == null ? null : Valores.centavos(decidido))
                    .param("id", item.id())
                    .update();
            // The movement's total cost multiplies the five-decimal cost, not the cent cost, so it
            // stays closer to the note: 3.33333 × 3 = 9.99999, against 3.33 × 3 = 9.99.
            estoque.registrar(new EstoqueServico.Movimento(
                    produtoId, EstoqueServico.Tipo.ENTRADA_NF, Valores.milesimos(item.quantidadeQueEntra()),
                    custo, "entrada_nf", entradaId, item.sequencia(), null,
                    "NF " + entrada.numero() + " · " + entrada.fornecedor(), usuarioId,
                    // Custo total que entrou neste item.
                    Valores.centavos(item.custoUnitario().multiply(item.quantidadeQueEntra()))));

            // A validade do item vira lote.
            ValidadeDoItem data = datas.get(item.id());
            // Tela sem data para este item: apaga a validade e o lote gravados.
            if (data == null && autoridade && lotes != null) {
                // A date removed on screen also clears the one that came from the note, so the
                // item does not keep it.
                jdbc.sql("UPDATE entrada_nf_itens SET validade = NULL, lote = NULL WHERE id = :id")
                        .param("id", item.id()).update();
            }
            if (data != null) {
                try {
                    lotes.registrar(new Lotes.NovoLote(
                            produtoId, data.lote(), data.validade(),
                            Valores.milesimos(item.quantidadeQueEntra()),
                            entradaId, "entrada", usuarioId));
                } catch (IllegalArgumentException e) {
                    // A lot refused here stops the conference, which gives up the whole entry.
                    throw new EntradaInvalida("\"" + item.descricaoNoXml() + "\": " + e.getMessage());
                }
                // Grava no item a validade e o lote usados.
                jdbc.sql("UPDATE entrada_nf_itens SET validade = :v, lote = :l WHERE id = :id")
                        .param("v", data.validade()).param("l", data.lote()).param("id", item.id())
                        .update();
            }
        }
        if (!reajustes.isEmpty()) {
            registraReajuste(entrada, reajustes, usuarioId);
        }

        // Anota cada produto da nota para a sincronização.
        for (ItemConferido item : porId(entradaId).itens()) {
            if (item.produtoId() != null) {
                anotador.anotarLinha("produtos", "id", item.produtoId());
                // A tributação do produto vai junto.
                anotador.anotarLinha("produto_tributacao", "produto_id", item.produtoId());
            }
        }
        // Status changes last; up to here, an error leaves the entry importada and it can be
        // conferred again.
        jdbc.sql("""
                UPDATE entradas_nf SET status = 'conferida',
                       data_entrada = date('now','localtime'), usuario_id = :u
                 WHERE id = :id
                """)
                .param("u", usuarioId).param("id", entradaId).update();
        return porId(entradaId);
    }

    private void registraReajuste(Entrada entrada, java.util.List<long[]> reajustes, Long usuarioId) {
        GeneratedKeyHolder chave = new GeneratedKeyHolder();
        // One pricing batch per conference, with the number of products changed.
        jdbc.sql("""
                INSERT INTO precificacoes (usuario_id, descricao, regra, parametro_bp, quantos)
                VALUES (:u, :d, 'valor_fixo', NULL, :q)
                """)
                .param("u", usuarioId)
                .param("d", "preços da NF " + entrada.numero() + " · " + entrada.fornecedor())
                .param("q", reajustes.size())
                .update(chave);
        long id = chave.getKey().longValue();
        for (long[] r : reajustes) {
            jdbc.sql("""
                    INSERT INTO precificacao_itens (precificacao_id, produto_id,
                                                    preco_antes_cent, preco_depois_cent)
                    VALUES (:pr, :p, :antes, :depois)
                    """)
                    .param("pr", id).param("p", r[0])
                    .param("antes", r[1]).param("depois", r[2])
                    .update();
            jdbc.sql("UPDATE produtos SET preco_venda_cent = :novo, atualizado_em = datetime('now','localtime') WHERE id = :id")
                    .param("novo", r[2]).param("id", r[0])
                    .update();
        }
    }

    /**
     * Adota o NCM de oito dígitos da nota (nunca o zerado) só onde o cadastro
     * não tem NCM válido; o que já está preenchido fica.
     */
    private void adotaNcmDaNota(long produtoId, String ncmDaNota) {
        // Only eight digits, and never all zeros, are taken from the note.
        if (ncmDaNota == null || !ncmDaNota.matches("\\d{8}")
                || ncmDaNota.equals("00000000")) {
            return;
        }
        jdbc.sql("""
                UPDATE produtos
                   SET ncm = :ncm, atualizado_em = datetime('now','localtime')
                 WHERE id = :id
                   AND (ncm IS NULL OR ncm = '' OR ncm = '00000000' OR length(ncm) <> 8)
                """)
                .param("ncm", ncmDaNota).param("id", produtoId)
                .update();
    }

    // ===== consulta =====

    public Entrada porId(long id) {
        Entrada base = jdbc.sql("""
                        SELECT e.id, e.chave_acesso, e.numero, e.serie, e.data_emissao,
                               COALESCE(f.razao_social, '(sem fornecedor)'), COALESCE(f.cnpj_cpf, ''),
                               e.valor_total_cent, e.status
                          FROM entradas_nf e
                          LEFT JOIN fornecedores f ON f.id = e.fornecedor_id
                         WHERE e.id = :id
                        """)
                .param("id", id)
                .query((rs, n) -> new Entrada(rs.getLong(1), rs.getString(2),
                        rs.getInt(3), rs.getInt(4), rs.getString(5), rs.getString(6),
                        rs.getString(7), Valores.reais(rs.getLong(8)), rs.getString(9),
                        0, 0, List.of()))
                .optional()
                .orElseThrow(() -> new EntradaInvalida("Entrada " + id + " não existe"));

        // Linked and new add up to the number of items.
        List<ItemConferido> itens = itens(id);
        int vinculados = (int) itens.stream().filter(ItemConferido::vinculado).count();
        return new Entrada(base.id(), base.chaveAcesso(), base.numero(), base.serie(),
                base.dataEmissao(), base.fornecedor(), base.cnpjFornecedor(),
                base.valorTotal(), base.status(), vinculados, itens.size() - vinculados, itens);
    }

    public List<Entrada> listar(int limite) {
        // Most recent first; each id makes a full porId call, items included.
        return jdbc.sql("SELECT id FROM entradas_nf ORDER BY id DESC LIMIT :l")
                .param("l", limite).query(Long.class).list().stream()
                .map(this::porId).toList();
    }

    // ===== internos =====

    private record Casamento(long produtoId, java.math.BigDecimal fator) {}

    /** Fator pro banco sem escala sobrando: inteiro grava como inteiro, o resto como decimal. */
    private static Number fatorNoBanco(java.math.BigDecimal fator) {
        java.math.BigDecimal f = fator.stripTrailingZeros();
        // Whole factors go in as integers, others as double; lerFator reads the column back as
        // text. Example: 12.000 goes in as 12 and 1E+2 as 100, both through longValueExact.
        return f.scale() <= 0 ? (Number) Long.valueOf(f.longValueExact()) : Double.valueOf(f.doubleValue());
    }

    /** Guarda o custo por unidade com cinco casas decimais, ao lado do custo em centavos. */
    private void gravaCustoFino(long produtoId, java.math.BigDecimal custoUnitario, long custoCent) {
        // Five-decimal cost as an integer: 3.33333 becomes 333333. The cent figure is kept beside
        // it so both read the same cost.
        long mcent = custoUnitario.movePointRight(5)
                .setScale(0, RoundingMode.HALF_UP).longValueExact();
        jdbc.sql("""
                INSERT INTO produto_custo_fino (produto_id, custo_mcent, custo_cent, atualizado_em)
                VALUES (:p, :m, :c, datetime('now','localtime'))
                ON CONFLICT (produto_id) DO UPDATE SET custo_mcent = excluded.custo_mcent,
                       custo_cent = excluded.custo_cent, atualizado_em = excluded.atualizado_em
                """)
                .param("p", produtoId).param("m", mcent).param("c", custoCent).update();
    }

    private List<ItemConferido> itens(long entradaId) {
        // Read once per call, used for items whose product has no margin of its own.
        long margemPadrao = configuracoes.inteiro("estoque.margem_padrao_bp", 3000);
        ArrayList<ItemConferido> lista = new ArrayList<>();
        jdbc.sql("""
                        SELECT i.id, i.sequencia, i.produto_id, p.descricao, i.descricao_xml,
                               COALESCE(i.codigo_barras, ''), COALESCE(i.ncm, ''), i.unidade,
                               i.quantidade_milesimo, i.valor_unitario_cent, i.valor_total_cent,
                               i.vinculado, COALESCE(p.preco_venda_cent, 0),
                               COALESCE(i.codigo_fornecedor, ''), i.fator_conversao,
                               COALESCE(p.unidade_venda, i.unidade),
                               COALESCE(i.custo_total_cent, i.valor_total_cent),
                               COALESCE(p.preco_custo_cent, 0), i.preco_venda_novo_cent,
                               COALESCE(p.margem_lucro_bp, 0)
                          FROM entrada_nf_itens i
                          LEFT JOIN produtos p ON p.id = i.produto_id
                         WHERE i.entrada_id = :e ORDER BY i.sequencia
                        """)
                .param("e", entradaId)
                .query((rs, n) -> {
                    long qtdMilesimo = rs.getLong(9);
                    java.math.BigDecimal fator = lerFator(rs.getString(15));
                    // Unidades que entram no estoque, em milésimos, com o fator aplicado.
                    long unidDoEstoque = fator.multiply(java.math.BigDecimal.valueOf(qtdMilesimo))
                            .setScale(0, RoundingMode.HALF_UP).longValueExact();
                    // Custo por unidade do estoque, com até cinco casas.
                    java.math.BigDecimal custoFino = custoFinoPorUnidade(
                            rs.getLong(17), unidDoEstoque);
                    // The price suggestion is based on the cost rounded to cents.
                    long custoUnitario = Valores.centavos(custoFino);
                    // A sugestão de preço usa a margem do produto; sem ela
                    // (0), a margem padrão.
                    long margemDoProduto = rs.getLong(20);
                    // Only a positive margin is the product's; 0 or negative falls back to the
                    // default.
                    long margem = margemDoProduto > 0 ? margemDoProduto : margemPadrao;
                    long novo = rs.getLong(19);
                    // wasNull reports on the last column read, so it must come right after
                    // getLong(19); reading any other column in between would make a null new price
                    // look set, or a set one look null.
                    java.math.BigDecimal precoNovo = rs.wasNull() ? null : Valores.reais(novo);
                    // The mapper adds to the list as it goes, in sequence order; add's result is
                    // only what it returns.
                    return lista.add(new ItemConferido(rs.getLong(1), rs.getInt(2),
                            rs.getObject(3) == null ? null : rs.getLong(3),
                            rs.getString(4), rs.getString(5), rs.getString(6),
                            rs.getString(7), rs.getString(8), Valores.unidades(qtdMilesimo),
                            Valores.reais(rs.getLong(10)), Valores.reais(rs.getLong(11)),
                            rs.getInt(12) == 1, Valores.reais(comMargem(custoUnitario, margem)), Valores.reais(rs.getLong(13)),
                            rs.getString(14),
                            fator, rs.getString(16),
                            Valores.unidades(unidDoEstoque), custoFino, Valores.reais(rs.getLong(18)),
                            precoNovo));
                }).list();
        return lista;
    }

    /**
     * Custo por unidade do estoque em reais, com até cinco casas e no mínimo
     * duas; zero quando não entra unidade nenhuma.
     */
    static java.math.BigDecimal custoFinoPorUnidade(long custoTotalCent, long unidadesMilesimo) {
        // No units coming in gives 0.00, which avoids dividing by zero.
        if (unidadesMilesimo <= 0) {
            return java.math.BigDecimal.ZERO.setScale(2);
        }
        // Cost per stock unit to three decimals of a cent, i.e. five decimals of a real. Example:
        // 1000 cents over 3000 milésimos (3 units) gives 333.333 cents, returned as 3.33333; 1200
        // over 6000 gives 2.00000, stripped to 2 and padded back to 2.00.
        java.math.BigDecimal fino = java.math.BigDecimal.valueOf(custoTotalCent)
                .multiply(java.math.BigDecimal.valueOf(1000))
                .divide(java.math.BigDecimal.valueOf(unidadesMilesimo), 3, RoundingMode.HALF_UP)
                .movePointLeft(2);
        java.math.BigDecimal enxuto = fino.stripTrailingZeros();
        // Never fewer than two decimals, so values read as reais.
        return enxuto.scale() < 2 ? enxuto.setScale(2) : enxuto;
    }

    /** Fator gravado no banco → decimal (null/vazio/<=0 = mesma unidade). */
    private static java.math.BigDecimal lerFator(String noBanco) {
        // Blank, zero or negative factors read as 1, so a bad value never zeroes or reverses the
        // stock quantity.
        if (noBanco == null || noBanco.isBlank()) return java.math.BigDecimal.ONE;
        java.math.BigDecimal f = new java.math.BigDecimal(noBanco.trim());
        return f.signum() <= 0 ? java.math.BigDecimal.ONE : f.stripTrailingZeros();
    }

    /** Custo em centavos por unidade do estoque, arredondado (HALF_UP). */
    static long custoPorUnidade(long custoTotalCent, long unidadesMilesimo) {
        // Zero units give cost 0. Example: 1000 cents over 3000 milésimos gives 333.
        if (unidadesMilesimo <= 0) return 0L;
        return java.math.BigDecimal.valueOf(custoTotalCent)
                .multiply(java.math.BigDecimal.valueOf(1000))
                .divide(java.math.BigDecimal.valueOf(unidadesMilesimo), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /**
     * Casa o item da nota com o cadastro: produto + fator (quantas unidades
     * de venda cabem em uma da nota; 1 para a mesma unidade). Ordem: vínculo
     * já aprendido > código de barras igual > descrição igual. Nada casa ->
     * item novo (a conferência cadastra).
     */
    private Optional<Casamento> casaComOCadastro(long fornecedorId, LeitorXmlNfe.ItemDaNota item) {
        // Vínculo já lembrado para este código do fornecedor.
        String codigo = item.codigoNoFornecedor();
        if (codigo != null && !codigo.isBlank()) {
            // A link remembered for this supplier's code wins over barcode and description, and it
            // only counts if the product is still active.
            Optional<Casamento> lembrado = jdbc.sql("""
                            SELECT v.produto_id, v.fator_conversao
                              FROM produto_codigo_fornecedor v
                              JOIN produtos p ON p.id = v.produto_id AND p.ativo = 1
                             WHERE v.fornecedor_id = :f AND v.codigo_fornecedor = :c
                            """)
                    .param("f", fornecedorId).param("c", codigo.trim())
                    .query((rs, n) -> new Casamento(rs.getLong(1), lerFator(rs.getString(2))))
                    .optional();
            if (lembrado.isPresent()) return lembrado;
        }
        // Código de barras: traz o fator desse código (no mínimo 1).
        if (item.temCodigoDeBarras()) {
            Optional<Produto> porCodigo = produtos.porCodigoBarras(item.codigoBarras());
            if (porCodigo.isPresent()) {
                // Barcode factor, raised to at least 1 before it is used.
                int fator = jdbc.sql("SELECT fator_conversao FROM produto_codigos WHERE codigo = :c")
                        .param("c", item.codigoBarras()).query(Integer.class)
                        .optional().orElse(1);
                return Optional.of(new Casamento(porCodigo.get().id(),
                        java.math.BigDecimal.valueOf(Math.max(1, fator))));
            }
        }
        if (item.descricao() != null && !item.descricao().isBlank()) {
            // Description match ignores case and surrounding spaces and takes only active
            // products; with several equal descriptions, LIMIT 1 picks one.
            return jdbc.sql("""
                            SELECT id FROM produtos WHERE upper(descricao) = upper(:d) AND ativo = 1
                             LIMIT 1
                            """)
                    .param("d", item.descricao().trim()).query(Long.class)
                    .optional().map(id -> new Casamento(id, java.math.BigDecimal.ONE));
        }
        return Optional.empty();
    }

    /**
     * A próxima nota deste fornecedor casa direto por código, sem incomodar
     * ninguém.
     */
    private void lembraDoVinculo(long fornecedorId, String codigo, long produtoId, java.math.BigDecimal fator) {
        // Factors below 1 are never remembered, though vincular accepts down to 0.001; a
        // fractional link like that must be made again on the next note.
        if (codigo == null || codigo.isBlank() || fator.compareTo(java.math.BigDecimal.ONE) < 0) return;
        jdbc.sql("""
                INSERT INTO produto_codigo_fornecedor
                    (fornecedor_id, codigo_fornecedor, produto_id, fator_conversao)
                VALUES (:f, :c, :p, :fator)
                ON CONFLICT (fornecedor_id, codigo_fornecedor) DO UPDATE
                   SET produto_id = excluded.produto_id,
                       fator_conversao = excluded.fator_conversao,
                       atualizado_em = datetime('now','localtime')
                """)
                .param("f", fornecedorId).param("c", codigo.trim())
                .param("p", produtoId).param("fator", fatorNoBanco(fator)).update();
    }

    private void confereDestinatario(LeitorXmlNfe.NotaDeEntrada nota) {
        // CNPJ do destinatário na nota vs CNPJ da empresa atual. Barra só
        // quando ambos existem e divergem.
        String destinatario = nota.cnpjDestinatario() == null ? ""
                : nota.cnpjDestinatario().replaceAll("\\D", "");
        if (destinatario.isEmpty()) return; // nota sem destinatário: nada a conferir
        // No current company, or a CNPJ without 14 digits, lets the note through.
        String daLoja = empresas.atual()
                .map(e -> e.cnpj() == null ? "" : e.cnpj().replaceAll("\\D", ""))
                .orElse("");
        if (daLoja.length() == 14 && !daLoja.equals(destinatario)) {
            throw new EntradaInvalida("Esta nota foi emitida para outro CNPJ ("
                    + destinatario + "), não para a loja. Não dá para dar entrada nela.");
        }
    }

    private void exigeImportada(long entradaId) {
        String status = jdbc.sql("SELECT status FROM entradas_nf WHERE id = :id")
                .param("id", entradaId).query(String.class).optional()
                .orElseThrow(() -> new EntradaInvalida("Entrada " + entradaId + " não existe"));
        if (!"importada".equals(status)) {
            throw new EntradaInvalida("Esta entrada já foi conferida — não dá mais para mudar");
        }
    }

    /** Cadastro mínimo vindo da própria nota. A loja depois ajusta o que quiser. */
    private long cadastraDoXml(ItemConferido item, long custoCent, long precoCent, long margemBp) {
        // The new product gets the note's description, unit, NCM and barcode, plus the cost and
        // price worked out here.
        var dados = new ProdutoServico.Dados(
                item.descricaoNoXml(), null, null, null, null, item.unidade(), item.unidade(), null, null,
                Valores.reais(custoCent), Valores.reais(precoCent), null, Valores.percentual(margemBp),
                null, null, null, item.ncm().isBlank() ? null : item.ncm(), null,
                "0", null, null, null, null, true, null, null, null, null, true,
                item.codigoBarras().isBlank() ? List.of() : List.of(item.codigoBarras()),
                null, null, null, null);
        return produtoServico.criar(dados).id();
    }

    /**
     * Preço com a margem de lucro (em pontos-base) aplicada sobre o custo.
     * Retorna 0 quando não há custo pra aplicar.
     */
    static long comMargem(long custoCent, long margemBp) {
        // No cost gives price 0, whatever the margin.
        if (custoCent <= 0) return 0L;
        // Margin in basis points over cost, rounded HALF_UP to the cent. Example: 1000 cents at
        // 3000 bp gives 1000 × 13000 / 10000 = 1300; 333 cents gives 432.9, so 433.
        return java.math.BigDecimal.valueOf(custoCent)
                .multiply(java.math.BigDecimal.valueOf(10_000 + margemBp))
                .divide(java.math.BigDecimal.valueOf(10_000), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    private long achaOuCriaFornecedor(LeitorXmlNfe.NotaDeEntrada nota) {
        String cnpj = nota.emitente().cnpj();
        // LIMIT 1 takes the first supplier if the same CNPJ appears more than once.
        Optional<Long> existente = jdbc.sql("SELECT id FROM fornecedores WHERE cnpj_cpf = :c LIMIT 1")
                .param("c", cnpj).query(Long.class).optional();
        if (existente.isPresent()) return existente.get();
        // New suppliers get their id here, not from the database, on INSERT.
        long id = Origem.proximoIdLocal(jdbc, configuracoes, "fornecedores");
        jdbc.sql("""
                INSERT INTO fornecedores (id, tipo_pessoa, razao_social, nome_fantasia, cnpj_cpf,
                    inscricao_estadual, uf)
                VALUES (:id, 'J', :razao, :fantasia, :cnpj, :ie, :uf)
                """)
                .param("id", id)
                .param("razao", nota.emitente().razaoSocial())
                .param("fantasia", nota.emitente().nomeFantasia())
                .param("cnpj", cnpj)
                .param("ie", nota.emitente().inscricaoEstadual())
                .param("uf", nota.emitente().uf())
                .update();
        return id;
    }

    /**
     * Validation failures with a message for the screen.
     */
    public static class EntradaInvalida extends RuntimeException {
        public EntradaInvalida(String mensagem) { super(mensagem); }
    }

    /** Reajustar preço é um privilégio distinto de conferir nota. */
    public static class PrecoSoDoDono extends RuntimeException {
        /**
         * Only thrown when a decided price differs from the current one.
         */
        public PrecoSoDoDono() {
            super("Mudar o preço de venda é coisa do dono. Confira a entrada sem mexer nos preços, ou peça ao dono para conferir.");
        }
    }
}
