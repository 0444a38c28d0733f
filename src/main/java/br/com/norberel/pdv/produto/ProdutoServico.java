/*
 * Validates, stores and classifies products in a SQL database, writing the product row, its tax
 * row (produto_tributacao) and its barcode rows (produto_codigos). Both criar and atualizar follow
 * the same order: valida, write the product row, gravaTributacao, then gravaCodigos, then
 * recalculaCompletude, then anotarProduto to mark every touched row for synchronisation, and
 * finally a fresh read through the repository. Creation also fills in a missing NCM through
 * ClassificacaoPorSemelhanca and turns an opening balance into a stock movement. A batch method
 * applies the same classification to active products that are still without an NCM. Money,
 * percentages and quantities go through Valores into the integer columns ending in _cent, _bp and
 * _milesimo.
 */
package br.com.norberel.pdv.produto;

import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.estoque.EstoqueServico;
import br.com.norberel.pdv.sincronia.Anotador;
import br.com.norberel.pdv.sincronia.Origem;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cadastro de produto: validar, gravar e classificar.
 * <p>
 * Saldo inicial vira movimento de estoque, código de barras não pode repetir,
 * e produto que nasce sem NCM é classificado pela semelhança.
 */
@Service
public class ProdutoServico {

    /** Rejeição com o campo e a mensagem que a tela mostra. */
    public static class ProdutoInvalido extends RuntimeException {
        /**
         * Name of the input field being rejected, kept apart from the message so the caller can
         * point at the offending field.
         */
        private final String campo;
        public ProdutoInvalido(String campo, String mensagem) {
            super(mensagem);
            this.campo = campo;
        }
        public String campo() { return campo; }
    }

    /** Tudo que a tela envia, do jeito que a loja digita. */
    public record Dados(
            String descricao, String descricaoCurta, String codigoInterno,
            Long categoriaId, Long fornecedorId,
            String unidadeCompra, String unidadeVenda,
            Boolean fracionado, Integer fatorConversao,
            BigDecimal precoCusto, BigDecimal precoVenda, BigDecimal precoMinimo,
            BigDecimal margemLucro, LocalDate promoInicio, LocalDate promoFim,
            BigDecimal promoPreco,
            String ncm, String cest, String origem,
            String csosn, BigDecimal icmsAliquota, String pisCst, String cofinsCst,
            Boolean controlaEstoque, BigDecimal estoqueMinimo, BigDecimal pesoLiquido,
            Integer balancaPlu, Integer balancaValidadeDias,
            Boolean ativo,
            List<String> codigosBarras,
            BigDecimal saldoInicial,
            Long vasilhameProdutoId, Integer vasilhameQuantidade,
            Boolean ehVasilhame) {
    }

    /** Códigos válidos de CSOSN no Simples Nacional. */
    private static final List<String> CSOSN_VALIDOS =
            List.of("101", "102", "103", "201", "202", "203", "300", "400", "500", "900");

    private final JdbcClient jdbc;
    private final ProdutoRepositorio repositorio;
    private final EstoqueServico estoque;
    private final ConfiguracaoServico configuracoes;
    /**
     * Receives table, key column and key value for each row that must be synchronised.
     */
    private final br.com.norberel.pdv.sincronia.Anotador anotador;
    private final ClassificacaoPorSemelhanca semelhanca;
    private static final Logger log = LoggerFactory.getLogger(ProdutoServico.class);

    public ProdutoServico(JdbcClient jdbc, ProdutoRepositorio repositorio,
                          EstoqueServico estoque, ConfiguracaoServico configuracoes,
                          br.com.norberel.pdv.sincronia.Anotador anotador) {
        this.jdbc = jdbc;
        this.repositorio = repositorio;
        this.estoque = estoque;
        this.configuracoes = configuracoes;
        this.anotador = anotador;
        // The classifier is created here with the same JdbcClient rather than injected.
        this.semelhanca = new ClassificacaoPorSemelhanca(jdbc);
    }

    /** Anota produto, tributação e códigos para a sincronia. */
    private void anotarProduto(long id) {
        // Each call marks one row: the product by its id, the tax row by produto_id, and each
        // barcode by its own id.
        anotador.anotarLinha("produtos", "id", id);
        anotador.anotarLinha("produto_tributacao", "produto_id", id);
        // Barcode ids are read back from the table, so this must run after gravaCodigos; otherwise
        // newly inserted codes would not be marked.
        for (long codId : idsDosCodigos(id)) {
            anotador.anotarLinha("produto_codigos", "id", codId);
        }
    }

    private java.util.List<Long> idsDosCodigos(long produtoId) {
        return jdbc.sql("SELECT id FROM produto_codigos WHERE produto_id = :id")
                .param("id", produtoId).query(Long.class).list();
    }

    /**
     * Passing null skips the "similar product" step, so a missing NCM is suggested from the
     * description and barcodes only.
     */
    @Transactional
    public Produto criar(Dados dados) { return criar(dados, null); }

    /**
     * Cadastro novo. "parecidoCom", quando informado, é o produto cuja
     * classificação fiscal é tentada antes da semelhança pela descrição.
     */
    @Transactional
    public Produto criar(Dados dados, Long parecidoCom) {
        // A null id makes the description mandatory and treats any existing owner of a submitted
        // PLU or barcode as a conflict.
        valida(dados, null);

        // O id vem da sequência local, não do ROWID.
        long id = br.com.norberel.pdv.sincronia.Origem.proximoIdLocal(jdbc, configuracoes, "produtos");
        // Insert defaults: a missing unit becomes "UN", fracionado and eh_vasilhame become 0,
        // controla_estoque and ativo become 1, vasilhame quantity becomes 0, and the conversion
        // factor is at least 1 (0 or -3 are stored as 1). A null promotion price stays null
        // instead of being converted.
        jdbc.sql("""
                INSERT INTO produtos (id, descricao, descricao_curta, codigo_interno, categoria_id,
                    fornecedor_id, unidade_compra, unidade_venda, fracionado, fator_conversao,
                    preco_custo_cent, preco_venda_cent, preco_minimo_cent, margem_lucro_bp,
                    promo_inicio, promo_fim, promo_preco_cent, ncm, controla_estoque,
                    estoque_minimo_milesimo, peso_liquido_milesimo, balanca_plu,
                    balanca_validade_dias, ativo,
                    vasilhame_produto_id, vasilhame_quantidade, eh_vasilhame)
                VALUES (:id, :descricao, :curta, :codigo, :categoria, :fornecedor, :unCompra, :unVenda,
                        :fracionado, :fator, :custo, :venda, :minimo, :margem, :promoIni, :promoFim,
                        :promoPreco, :ncm, :controla, :estoqueMin, :peso, :plu, :validade,
                        :ativo, :vasilhameId, :vasilhameQtd, :ehVasilhame)
                """)
                .param("id", id)
                .param("vasilhameId", dados.vasilhameProdutoId())
                .param("vasilhameQtd", ou(dados.vasilhameQuantidade(), 0))
                .param("ehVasilhame", bool(dados.ehVasilhame(), false))
                .param("descricao", limpa(dados.descricao()))
                .param("curta", curta(dados))
                .param("codigo", limpa(dados.codigoInterno()))
                .param("categoria", dados.categoriaId())
                .param("fornecedor", dados.fornecedorId())
                .param("unCompra", ou(dados.unidadeCompra(), "UN"))
                .param("unVenda", ou(dados.unidadeVenda(), "UN"))
                .param("fracionado", bool(dados.fracionado(), false))
                .param("fator", Math.max(1, ou(dados.fatorConversao(), 1)))
                .param("custo", Valores.centavos(dados.precoCusto()))
                .param("venda", Valores.centavos(dados.precoVenda()))
                .param("minimo", Valores.centavos(dados.precoMinimo()))
                .param("margem", Valores.pontos(dados.margemLucro()))
                .param("promoIni", iso(dados.promoInicio()))
                .param("promoFim", iso(dados.promoFim()))
                .param("promoPreco", dados.promoPreco() == null ? null : Valores.centavos(dados.promoPreco()))
                .param("ncm", limpa(dados.ncm()))
                .param("controla", bool(dados.controlaEstoque(), true))
                .param("estoqueMin", Valores.milesimos(dados.estoqueMinimo()))
                .param("peso", Valores.milesimos(dados.pesoLiquido()))
                .param("plu", dados.balancaPlu())
                .param("validade", dados.balancaValidadeDias())
                .param("ativo", bool(dados.ativo(), true))
                .update();

        // With novo=true the tax row is always written, even when no fiscal field was sent, and it
        // receives the default CSOSN.
        gravaTributacao(id, dados, true);
        gravaCodigos(id, dados.codigosBarras());
        // Completeness is computed before classification; if a suggestion is applied,
        // aplicaSugestao sets the flag to 1 again.
        recalculaCompletude(id);

        // Sem NCM informado, classifica pela semelhança.
        classificaPeloVizinho(id, dados, parecidoCom);

        // Saldo inicial vira movimento de estoque.
        if (dados.saldoInicial() != null
                && Valores.milesimos(dados.saldoInicial()) != 0) {
            // Only non-zero quantities after conversion to thousandths produce a movement, and the
            // cost in cents goes with it.
            estoque.registrar(new EstoqueServico.Movimento(
                    id, EstoqueServico.Tipo.SALDO_INICIAL,
                    Valores.milesimos(dados.saldoInicial()),
                    Valores.centavos(dados.precoCusto()),
                    "manual", null, null, null,
                    "saldo informado no cadastro", null));
        }
        // Marking comes last so it sees the tax row and every barcode inserted above.
        anotarProduto(id);
        return repositorio.porId(id).orElseThrow();
    }

    @Transactional
    public Produto atualizar(long id, Dados dados) {
        // The existence check comes first, so an unknown id fails with field "id" instead of
        // running an UPDATE that matches nothing.
        repositorio.porId(id).orElseThrow(
                () -> new ProdutoInvalido("id", "Produto " + id + " não existe"));
        // Passing the id lets the product keep its own PLU and barcodes. In the UPDATE below, a
        // null or blank field keeps the stored value, so fields such as promotion dates can be
        // replaced but not cleared. The one exception is the promotion price: 0 clears it to NULL,
        // and a positive value replaces it.
        valida(dados, id);

        // null em campo = não mexeu; preço de promoção 0 apaga a promoção.
        jdbc.sql("""
                UPDATE produtos SET
                    descricao = COALESCE(:descricao, descricao),
                    descricao_curta = COALESCE(:curta, descricao_curta),
                    codigo_interno = COALESCE(:codigo, codigo_interno),
                    categoria_id = COALESCE(:categoria, categoria_id),
                    fornecedor_id = COALESCE(:fornecedor, fornecedor_id),
                    unidade_compra = COALESCE(:unCompra, unidade_compra),
                    unidade_venda = COALESCE(:unVenda, unidade_venda),
                    fracionado = COALESCE(:fracionado, fracionado),
                    fator_conversao = COALESCE(:fator, fator_conversao),
                    preco_custo_cent = COALESCE(:custo, preco_custo_cent),
                    preco_venda_cent = COALESCE(:venda, preco_venda_cent),
                    preco_minimo_cent = COALESCE(:minimo, preco_minimo_cent),
                    margem_lucro_bp = COALESCE(:margem, margem_lucro_bp),
                    promo_inicio = COALESCE(:promoIni, promo_inicio),
                    promo_fim = COALESCE(:promoFim, promo_fim),
                    promo_preco_cent = CASE
                        WHEN :promoPreco IS NULL THEN promo_preco_cent
                        WHEN :promoPreco = 0 THEN NULL
                        ELSE :promoPreco END,
                    ncm = COALESCE(:ncm, ncm),
                    vasilhame_produto_id = COALESCE(:vasilhameId, vasilhame_produto_id),
                    vasilhame_quantidade = COALESCE(:vasilhameQtd, vasilhame_quantidade),
                    eh_vasilhame = COALESCE(:ehVasilhame, eh_vasilhame),
                    controla_estoque = COALESCE(:controla, controla_estoque),
                    estoque_minimo_milesimo = COALESCE(:estoqueMin, estoque_minimo_milesimo),
                    peso_liquido_milesimo = COALESCE(:peso, peso_liquido_milesimo),
                    balanca_plu = COALESCE(:plu, balanca_plu),
                    balanca_validade_dias = COALESCE(:validade, balanca_validade_dias),
                    ativo = COALESCE(:ativo, ativo),
                    atualizado_em = datetime('now','localtime')
                 WHERE id = :id
                """)
                .param("descricao", limpa(dados.descricao()))
                .param("curta", curta(dados))
                .param("codigo", limpa(dados.codigoInterno()))
                .param("categoria", dados.categoriaId())
                .param("fornecedor", dados.fornecedorId())
                .param("unCompra", limpa(dados.unidadeCompra()))
                .param("unVenda", limpa(dados.unidadeVenda()))
                .param("fracionado", booleanOuNulo(dados.fracionado()))
                .param("fator", dados.fatorConversao() == null ? null : Math.max(1, dados.fatorConversao()))
                .param("custo", centavosOuNulo(dados.precoCusto()))
                .param("venda", centavosOuNulo(dados.precoVenda()))
                .param("minimo", centavosOuNulo(dados.precoMinimo()))
                .param("margem", dados.margemLucro() == null ? null : Valores.pontos(dados.margemLucro()))
                .param("promoIni", iso(dados.promoInicio()))
                .param("promoFim", iso(dados.promoFim()))
                .param("promoPreco", centavosOuNulo(dados.promoPreco()))
                .param("ncm", limpa(dados.ncm()))
                .param("vasilhameId", dados.vasilhameProdutoId())
                .param("vasilhameQtd", dados.vasilhameQuantidade())
                .param("ehVasilhame", dados.ehVasilhame() == null ? null : (dados.ehVasilhame() ? 1 : 0))
                .param("controla", booleanOuNulo(dados.controlaEstoque()))
                .param("estoqueMin", dados.estoqueMinimo() == null ? null : Valores.milesimos(dados.estoqueMinimo()))
                .param("peso", dados.pesoLiquido() == null ? null : Valores.milesimos(dados.pesoLiquido()))
                .param("plu", dados.balancaPlu())
                .param("validade", dados.balancaValidadeDias())
                .param("ativo", booleanOuNulo(dados.ativo()))
                .param("id", id)
                .update();

        // With novo=false the tax row is left alone when all six fiscal fields are null; otherwise
        // it is upserted and keeps the stored value wherever a field is null.
        gravaTributacao(id, dados, false);
        // A null list keeps the barcodes as they are. A list, even an empty one, replaces them
        // all: the old rows are deleted and the new ones get fresh ids, with the first non-blank
        // code becoming principal.
        if (dados.codigosBarras() != null) {
            jdbc.sql("DELETE FROM produto_codigos WHERE produto_id = :id").param("id", id).update();
            gravaCodigos(id, dados.codigosBarras());
        }
        // Recalculated here because the update may have changed the NCM, the sale price or the
        // CSOSN; atualizar does not run the similarity classification.
        recalculaCompletude(id);
        anotarProduto(id);
        return repositorio.porId(id).orElseThrow();
    }

    // ----- regras de ouro -----

    /**
     * Preço acima disto é tratado como digitação errada, como o código de
     * barras digitado no campo do preço.
     */
    private static final java.math.BigDecimal TETO_DE_PRECO = new java.math.BigDecimal("100000");

    /**
     * The comparison is strict, so exactly 100000 is accepted and 100000.01 is rejected.
     */
    private static boolean acimaDoTeto(java.math.BigDecimal v) {
        return v != null && v.compareTo(TETO_DE_PRECO) > 0;
    }

    /**
     * Checks run in a fixed order and the first failure throws, so only one field is reported per
     * call. The PLU and barcode checks read the database to find the current owners.
     */
    private void valida(Dados d, Long idExistente) {
        // The description is required only on creation; on update a null or blank description
        // means "unchanged".
        if (idExistente == null && (d.descricao() == null || d.descricao().isBlank())) {
            throw new ProdutoInvalido("descricao", "O produto precisa de uma descrição");
        }
        // Length is measured after trimming, so surrounding spaces do not count toward the
        // 100-character limit.
        if (d.descricao() != null && d.descricao().trim().length() > 100) {
            throw new ProdutoInvalido("descricao", "A descrição passa de 100 caracteres");
        }
        if (negativo(d.precoVenda())) {
            throw new ProdutoInvalido("precoVenda", "O preço de venda não pode ser negativo");
        }
        if (negativo(d.precoCusto())) {
            throw new ProdutoInvalido("precoCusto", "O custo não pode ser negativo");
        }
        if (acimaDoTeto(d.precoVenda())) {
            throw new ProdutoInvalido("precoVenda",
                    "Preço acima de R$ 100.000,00? Confira — parece o código de barras "
                    + "digitado no campo do preço.");
        }
        if (acimaDoTeto(d.precoCusto())) {
            throw new ProdutoInvalido("precoCusto",
                    "Custo acima de R$ 100.000,00? Confira — parece número digitado no campo errado.");
        }

        // NCM is trimmed and must then be exactly 8 digits, so punctuated input such as
        // "1234.56.78" is rejected; blank counts as not informed.
        String ncm = limpa(d.ncm());
        if (ncm != null && !ncm.matches("\\d{8}")) {
            throw new ProdutoInvalido("ncm", "NCM precisa ter exatamente 8 dígitos");
        }
        String cest = limpa(d.cest());
        if (cest != null && !cest.matches("\\d{7}")) {
            throw new ProdutoInvalido("cest", "CEST precisa ter exatamente 7 dígitos");
        }
        // CSOSN is trimmed before the lookup in CSOSN_VALIDOS, and a blank value skips the check.
        if (d.csosn() != null && !d.csosn().isBlank() && !CSOSN_VALIDOS.contains(d.csosn().trim())) {
            throw new ProdutoInvalido("csosn", "CSOSN " + d.csosn() + " não é válido no Simples Nacional");
        }
        // Origem is matched without trimming, so it must be a single character from 0 to 8; an
        // empty string is rejected.
        if (d.origem() != null && !d.origem().matches("[0-8]")) {
            throw new ProdutoInvalido("origem", "A origem da mercadoria vai de 0 a 8");
        }
        // The end date may equal the start date; only an end date strictly before the start is
        // rejected.
        if (d.promoInicio() != null && d.promoFim() != null
                && d.promoFim().isBefore(d.promoInicio())) {
            throw new ProdutoInvalido("promoFim", "A promoção termina antes de começar");
        }
        if (d.promoPreco() != null && negativo(d.promoPreco())) {
            throw new ProdutoInvalido("promoPreco", "O preço de promoção não pode ser negativo");
        }
        // PLU não se repete entre produtos.
        if (d.balancaPlu() != null) {
            // The range check runs before the uniqueness query, so out-of-range values never reach
            // the database.
            if (d.balancaPlu() < 1 || d.balancaPlu() > 999_999) {
                throw new ProdutoInvalido("balancaPlu", "O PLU da balança vai de 1 a 999999");
            }
            Long dono = jdbc.sql("SELECT id FROM produtos WHERE balanca_plu = :plu LIMIT 1")
                    .param("plu", d.balancaPlu()).query(Long.class).optional().orElse(null);
            // Long.equals(null) is false, so on creation any existing owner is a conflict; on
            // update only a different product is.
            if (dono != null && !dono.equals(idExistente)) {
                // If the owner row cannot be loaded, the message falls back to the generic "outro
                // produto".
                String nome = repositorio.porId(dono).map(Produto::descricao).orElse("outro produto");
                throw new ProdutoInvalido("balancaPlu",
                        "O PLU " + d.balancaPlu() + " já é de \"" + nome + "\"");
            }
        }

        // Código de barras não pode pertencer a outro produto.
        for (String codigo : d.codigosBarras() == null ? List.<String>of() : d.codigosBarras()) {
            // Blank entries are skipped, the same way gravaCodigos skips them, so they are neither
            // validated nor stored.
            String limpo = limpa(codigo);
            if (limpo == null) continue;
            // Only 1 to 20 digits after trimming; letters, spaces inside the code or hyphens are
            // rejected.
            if (!limpo.matches("\\d{1,20}")) {
                throw new ProdutoInvalido("codigosBarras", "Código de barras só tem número: " + limpo);
            }
            Long dono = jdbc.sql("SELECT produto_id FROM produto_codigos WHERE codigo = :c")
                    .param("c", limpo).query(Long.class).optional().orElse(null);
            if (dono != null && !dono.equals(idExistente)) {
                String nome = repositorio.porId(dono).map(Produto::descricao).orElse("outro produto");
                throw new ProdutoInvalido("codigosBarras",
                        "O código " + limpo + " já é de \"" + nome + "\"");
            }
        }
    }

    /**
     * Produto cadastrado sem NCM ganha classificação pela semelhança:
     * primeiro a do produto "parecidoCom", senão a sugerida pela descrição e
     * pelos códigos. O CSOSN só é trocado se não foi informado.
     */
    private void classificaPeloVizinho(long id, Dados dados, Long parecidoCom) {
        // Runs only when the NCM is blank after trimming; an informed NCM is never overwritten
        // here.
        if (limpa(dados.ncm()) != null) return; // NCM informado: não mexe
        // The product given as parecidoCom takes priority; if it yields no suggestion, the
        // suggestion comes from the description and barcodes.
        java.util.Optional<ClassificacaoPorSemelhanca.Sugestao> sugestao =
                parecidoCom != null ? semelhanca.doProduto(parecidoCom) : java.util.Optional.empty();
        if (sugestao.isEmpty()) {
            sugestao = semelhanca.sugerir(dados.descricao(), dados.codigosBarras());
        }
        // The CSOSN is replaced only when none was sent. On creation, gravaTributacao has already
        // stored the default, and the suggestion overwrites it.
        sugestao.ifPresent(s -> aplicaSugestao(
                id, dados.descricao(), s, limpa(dados.csosn()) == null));
    }

    /** Prévia da classificação pela semelhança, sem gravar nada. Vazio = sem sugestão. */
    public java.util.Optional<ClassificacaoPorSemelhanca.Sugestao> sugerirClassificacao(
            String descricao, List<String> codigos) {
        // Read-only preview that delegates to the same suggestion used by criar.
        return semelhanca.sugerir(descricao, codigos);
    }

    /**
     * Varre os produtos ativos sem NCM e os classifica pela semelhança: o NCM
     * é gravado; CSOSN e CEST só mudam se ninguém escolheu (CSOSN vazio ou o
     * padrão, e CEST vazio). Cada um é anotado para a sincronia. Devolve
     * quantos foram classificados.
     */
    @Transactional
    public int classificarOsQueFicaramSemNcm() {
        record SemNcm(long id, String descricao, String csosn, String cest) {}
        // LEFT JOIN keeps products that have no tax row; their csosn and cest come back null.
        List<SemNcm> semNcm = jdbc.sql("""
                SELECT p.id, p.descricao, t.csosn, t.cest
                  FROM produtos p
                  LEFT JOIN produto_tributacao t ON t.produto_id = p.id
                 WHERE p.ativo = 1 AND (p.ncm IS NULL OR trim(p.ncm) = '')
                """)
                .query((rs, n) -> new SemNcm(rs.getLong(1), rs.getString(2),
                        rs.getString(3), rs.getString(4))).list();

        // When the setting is missing, "102" is taken as the default, matching gravaTributacao.
        String padrao = configuracoes.texto("fiscal.csosn_padrao", "102");
        int classificados = 0;
        for (SemNcm p : semNcm) {
            // Suggestions use the stored description and barcodes; there is no similar-product
            // step here.
            var sugestao = semelhanca.sugerir(p.descricao(), codigosDe(p.id()));
            if (sugestao.isEmpty()) continue; // sem sugestão: fica como está
            // The tax data counts as untouched only when CSOSN is blank or equal to the default
            // and CEST is blank. Examples: CSOSN "102" with default "102" and no CEST gives true;
            // CSOSN "500" gives false, so only the NCM is written. trim() is reached only when
            // CSOSN is non-null, because limpa returns null first.
            boolean ninguemEscolheu = (limpa(p.csosn()) == null || padrao.equals(p.csosn().trim()))
                    && limpa(p.cest()) == null;
            aplicaSugestao(p.id(), p.descricao(), sugestao.get(), ninguemEscolheu);
            // Each classified product is marked right away, inside the same transaction as its
            // update.
            anotarProduto(p.id());
            classificados++;
        }
        return classificados;
    }

    private java.util.List<String> codigosDe(long produtoId) {
        return jdbc.sql("SELECT codigo FROM produto_codigos WHERE produto_id = :id")
                .param("id", produtoId).query(String.class).list();
    }

    /**
     * The NCM is always overwritten. When trocaTributacao is true, the tax row gets the suggested
     * CSOSN, and CEST is filled only if the stored CEST is blank.
     */
    private void aplicaSugestao(long id, String descricao,
                                ClassificacaoPorSemelhanca.Sugestao s, boolean trocaTributacao) {
        jdbc.sql("UPDATE produtos SET ncm = :ncm WHERE id = :id")
                .param("ncm", s.ncm()).param("id", id).update();
        if (trocaTributacao) {
            // This is an UPDATE only, so a product without a produto_tributacao row stays without
            // one.
            jdbc.sql("UPDATE produto_tributacao SET csosn = :csosn,"
                            + " cest = COALESCE(NULLIF(trim(cest), ''), :cest) WHERE produto_id = :id")
                    .param("csosn", s.csosn()).param("cest", s.cest()).param("id", id).update();
        }
        // The flag is set to 1 even when NCM, price and CSOSN are now all present. Automatically
        // classified products stay marked incomplete until a later recalculaCompletude, for
        // example on the next atualizar.
        jdbc.sql("UPDATE produtos SET cadastro_incompleto = 1 WHERE id = :id").param("id", id).update();
        log.info("Produto {} \"{}\" estava sem NCM: ficou com {} / CSOSN {} de \"{}\" (id {})",
                id, descricao, s.ncm(), s.csosn(), s.modelo(), s.modeloId());
    }

    // ----- tabelas filhas -----

    private void gravaTributacao(long produtoId, Dados d, boolean novo) {
        // Only raw nulls count as "nothing sent"; a blank string still triggers the upsert, which
        // then keeps the stored values because limpa turns it into null.
        boolean semNada = d.csosn() == null && d.origem() == null && d.cest() == null
                && d.icmsAliquota() == null && d.pisCst() == null && d.cofinsCst() == null;
        if (semNada && !novo) return;
        // Produto novo nasce com CSOSN; o padrão vem de fiscal.csosn_padrao.
        String csosn = limpa(d.csosn());
        // Only new products get the default CSOSN; on update a missing CSOSN keeps the stored one.
        if (csosn == null && novo) csosn = configuracoes.texto("fiscal.csosn_padrao", "102");

        // The upsert needs a uniqueness constraint on produto_id for ON CONFLICT to apply. On
        // insert, a missing origem becomes '0' and a missing ICMS rate becomes 0.
        jdbc.sql("""
                INSERT INTO produto_tributacao (produto_id, origem, csosn, cest,
                    icms_aliquota_bp, pis_cst_saida, cofins_cst_saida, atualizado_em)
                -- COALESCE no VALUES também: DEFAULT 0 só vale quando a coluna é
                -- omitida, e passar NULL explícito para uma coluna NOT NULL falha.
                VALUES (:id, COALESCE(:origem, '0'), :csosn, :cest, COALESCE(:icms, 0), :pis, :cofins,
                        datetime('now','localtime'))
                ON CONFLICT(produto_id) DO UPDATE SET
                    origem = COALESCE(:origem, origem),
                    csosn = COALESCE(:csosn, csosn),
                    cest = COALESCE(:cest, cest),
                    icms_aliquota_bp = COALESCE(:icms, icms_aliquota_bp),
                    pis_cst_saida = COALESCE(:pis, pis_cst_saida),
                    cofins_cst_saida = COALESCE(:cofins, cofins_cst_saida),
                    atualizado_em = datetime('now','localtime')
                """)
                .param("id", produtoId)
                .param("origem", limpa(d.origem()))
                .param("csosn", csosn)
                .param("cest", limpa(d.cest()))
                .param("icms", d.icmsAliquota() == null ? null : Valores.pontos(d.icmsAliquota()))
                .param("pis", limpa(d.pisCst()))
                .param("cofins", limpa(d.cofinsCst()))
                .update();
    }

    /**
     * The sequence counts only stored codes. For example, ["", "789", "123"] stores 789 as
     * sequence 1 and principal, and 123 as sequence 2.
     */
    private void gravaCodigos(long produtoId, List<String> codigos) {
        if (codigos == null) return;
        int sequencia = 1;
        for (String codigo : codigos) {
            String limpo = limpa(codigo);
            if (limpo == null) continue;
            // O primeiro código gravado é o principal.
            long id = br.com.norberel.pdv.sincronia.Origem.proximoIdLocal(jdbc, configuracoes, "produto_codigos");
            jdbc.sql("""
                    INSERT INTO produto_codigos (id, produto_id, codigo, principal, sequencia)
                    VALUES (:id, :produtoId, :codigo, :principal, :seq)
                    """)
                    .param("id", id).param("produtoId", produtoId).param("codigo", limpo)
                    .param("principal", sequencia == 1 ? 1 : 0).param("seq", sequencia)
                    .update();
            sequencia++;
        }
    }

    /** Incompleto = sem NCM, sem preço de venda ou sem CSOSN. */
    private void recalculaCompletude(long produtoId) {
        // The product is complete only with a non-empty NCM, a sale price above zero and a
        // non-empty CSOSN on its tax row; a price of 0 or a missing tax row means incomplete.
        jdbc.sql("""
                UPDATE produtos SET cadastro_incompleto = CASE
                    WHEN ncm IS NOT NULL AND ncm <> ''
                     AND preco_venda_cent > 0
                     AND EXISTS (SELECT 1 FROM produto_tributacao t
                                  WHERE t.produto_id = produtos.id
                                    AND t.csosn IS NOT NULL AND t.csosn <> '')
                    THEN 0 ELSE 1 END
                 WHERE id = :id
                """)
                .param("id", produtoId)
                .update();
    }

    /**
     * Without a short description, the full description is used; either way it is cut to 22
     * characters, so a 30-character name keeps only its first 22. The result is null when both are
     * blank, which leaves the column unchanged on update.
     */
    private String curta(Dados d) {
        String base = ou(limpa(d.descricaoCurta()), limpa(d.descricao()));
        if (base == null) return null;
        return base.length() > 22 ? base.substring(0, 22) : base;
    }

    // ---------- helpers ----------

    private static boolean negativo(BigDecimal v) { return v != null && v.signum() < 0; }
    /**
     * Turns blank input into null, which is what gives "blank means not informed" in validation
     * and "unchanged" in the COALESCE updates.
     */
    private static String limpa(String s) { if (s == null) return null; String t = s.trim(); return t.isEmpty() ? null : t; }
    private static String iso(LocalDate d) { return d == null ? null : d.toString(); }
    private static <T> T ou(T valor, T padrao) { return valor != null ? valor : padrao; }
    /**
     * Stores booleans as 1 or 0, using the default when the input is null.
     */
    private static int bool(Boolean valor, boolean padrao) { return (valor != null ? valor : padrao) ? 1 : 0; }
    /**
     * Unlike bool, keeps null so the UPDATE's COALESCE leaves the column unchanged.
     */
    private static Integer booleanOuNulo(Boolean valor) { return valor == null ? null : (valor ? 1 : 0); }
    /**
     * Keeps null for the same reason; on creation Valores.centavos is called directly instead.
     */
    private static Long centavosOuNulo(BigDecimal valor) { return valor == null ? null : Valores.centavos(valor); }
}
