package br.com.norberel.pdv.venda;

import br.com.norberel.pdv.acesso.Liberacoes;
import br.com.norberel.pdv.acesso.QuemEstaUsando;
import br.com.norberel.pdv.balanca.EtiquetaBalanca;
import br.com.norberel.pdv.balanca.LeitorEtiqueta;
import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.estoque.ConfiancaDoSaldo;
import br.com.norberel.pdv.estoque.EstoqueServico;
import br.com.norberel.pdv.produto.Produto;
import br.com.norberel.pdv.produto.ProdutoRepositorio;
import br.com.norberel.pdv.sincronia.Origem;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * O carrinho do PDV. Cada operação devolve a venda inteira, porque a tela
 * redesenha o carrinho depois de cada leitura — manda a foto, não o delta.
 *
 * Vender sem estoque é permitido por padrão (estoque.permite_negativo tem
 * padrão "sim").
 */
@Service
public class VendaServico {

    private static final Logger log = LoggerFactory.getLogger(VendaServico.class);

    /** Código lido que não está cadastrado. */
    public static class ProdutoDesconhecido extends RuntimeException {
        private final String codigo;
        public ProdutoDesconhecido(String codigo) {
            super("Código não cadastrado: " + codigo);
            this.codigo = codigo;
        }
        public String codigo() { return codigo; }
    }

    /** Regra de negócio do carrinho violada: quantidade errada, venda fechada... */
    public static class VendaInvalida extends RuntimeException {
        public VendaInvalida(String mensagem) { super(mensagem); }
    }

    /** Como o cliente pagou. O recebido só existe nos em dinheiro. */
    public record PagamentoPedido(
            long formaPagamentoId, long valorCent, Long valorRecebidoCent,
            String bandeira, String autorizacao, String nsu) {

        public static PagamentoPedido dinheiro(long valorCent, long recebidoCent) {
            // Cash always uses payment form 1 and carries no card data; the received value is what
            // lets fechar compute change.
            return new PagamentoPedido(1L, valorCent, recebidoCent, null, null, null);
        }
    }

    private final VendaRepositorio repositorio;
    private final ProdutoRepositorio produtos;
    private final EstoqueServico estoque;
    private final ConfiguracaoServico configuracoes;
    private final ConfiancaDoSaldo confianca;
    private final EmissaoFiscal emissaoFiscal;
    private final EfeitosDaVenda efeitosDaVenda;

    // A NFC-e sai depois do commit, fora da transação da venda. Sem gestor de
    // transações (testes), sai na hora.
    private TransactionTemplate foraDaTransacao;

    /**
     * Opcional: quando presente, pede a liberação do responsável para
     * descontos e cancelamentos.
     */
    private Liberacoes liberacoes;

    /**
     * Without a Liberacoes bean this is never called, liberacoes stays null, and every
     * authorization check is skipped.
     */
    @Autowired(required = false)
    void usarLiberacoes(Liberacoes liberacoes) {
        this.liberacoes = liberacoes;
    }

    /**
     * Barra o desconto acima do limite configurado (venda.limite_desconto_bp).
     * Vale pro desconto no item, pro do total da venda e pro preço abaixo da
     * tabela.
     */
    private void exigeDentroDoLimite(long descontoCent, long brutoCent) {
        long limiteBp = configuracoes.inteiro("venda.limite_desconto_bp", 0L);
        // A limit of zero or less means no limit, and an empty gross amount has nothing to limit.
        if (limiteBp <= 0L || brutoCent <= 0L) return; // 0 = sem limite
        long tetoCent = Valores.aplicaAliquota(brutoCent, limiteBp);
        if (descontoCent > tetoCent) {
            throw new VendaInvalida("Desconto acima do limite de %s%% (máximo %s)"
                    .formatted(Valores.percentual(limiteBp), Valores.reais(tetoCent)));
        }
    }

    /** Pede liberação quando o desconto passa do padrão. */
    private void exigeLiberacaoDoDesconto(Venda venda, long descontoCent, long brutoCent) {
        if (liberacoes != null && liberacoes.exigeLiberacaoParaDesconto(brutoCent, descontoCent)) {
            liberacoes.exigir("desconto", venda.id(), venda.sessaoId(),
                "Desconto de %s".formatted(
                    Valores.reais(descontoCent).toPlainString().replace('.', ',')));
        }
    }

    @Autowired
    public VendaServico(VendaRepositorio repositorio, ProdutoRepositorio produtos,
                        EstoqueServico estoque, ConfiguracaoServico configuracoes,
                        ConfiancaDoSaldo confianca, EmissaoFiscal emissaoFiscal,
                        EfeitosDaVenda efeitosDaVenda,
                        PlatformTransactionManager transacoes) {
        // The constructor without a transaction manager leaves foraDaTransacao null, and
        // afterCommit then runs the action directly.
        this(repositorio, produtos, estoque, configuracoes, confianca, emissaoFiscal, efeitosDaVenda);
        // NOT_SUPPORTED suspends whatever transaction is active, so the note is emitted with no
        // transaction of its own.
        this.foraDaTransacao = new TransactionTemplate(transacoes);
        this.foraDaTransacao.setPropagationBehavior(org.springframework.transaction.TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
    }

    public VendaServico(VendaRepositorio repositorio, ProdutoRepositorio produtos,
                        EstoqueServico estoque, ConfiguracaoServico configuracoes,
                        ConfiancaDoSaldo confianca, EmissaoFiscal emissaoFiscal,
                        EfeitosDaVenda efeitosDaVenda) {
        this.repositorio = repositorio;
        this.produtos = produtos;
        this.estoque = estoque;
        this.configuracoes = configuracoes;
        this.confianca = confianca;
        this.efeitosDaVenda = efeitosDaVenda;
        this.emissaoFiscal = emissaoFiscal;
    }

    /** Devolve a venda aberta desta sessão, ou abre uma nova. */
    public Venda abrir(Long sessaoId, Long usuarioId) {
        exigeLoja();
        Optional<Venda> aberta = repositorio.abertaMaisRecente(sessaoId);
        // An existing open sale is reused, so calling this repeatedly does not create duplicates.
        if (aberta.isPresent()) return aberta.get();
        // Se outra tela abriu a venda ao mesmo tempo e a inserção falhou,
        // devolve a venda aberta pela outra.
        try {
            return carregar(repositorio.abrir(sessaoId, usuarioId));
        } catch (DataAccessException e) {
            // If the insert failed and no open sale appears on the re-read either, the original
            // database error is rethrown rather than masked.
            return repositorio.abertaMaisRecente(sessaoId).orElseThrow(() -> e);
        }
    }

    /** Abre outra venda mesmo quando já existe uma aberta nesta sessão. Serve à
     * fila de compras em espera no caixa. */
    public Venda abrirNova(Long sessaoId, Long usuarioId) {
        exigeLoja();
        // Unlike abrir, this never reuses an open sale, so a session can hold several at once.
        return carregar(repositorio.abrir(sessaoId, usuarioId));
    }

    /** Caixa e gaveta só fazem sentido num PDV instalado na loja; pelo site
     * só se consulta. A origem vem da configuração. */
    private void exigeLoja() {
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) {
            throw new VendaInvalida("Pelo site não se vende: a venda é no caixa da loja, " +
                "que imprime o papel e emite a nota. Aqui você consulta preço, estoque, " +
                "caixa e relatórios.");
        }
    }

    public Venda carregar(long vendaId) {
        return repositorio.porId(vendaId)
            .orElseThrow(() -> new VendaInvalida("Venda " + vendaId + " não existe"));
    }

    /**
     * Bipou um código. Pode ser código de barras de produto OU etiqueta de
     * balança: o formato decide. Sem quantidade explícita, vale uma unidade.
     */
    @Transactional
    public Venda lancarPorCodigo(long vendaId, String codigo, Long quantidadeMilesimo) {
        exigeAberta(vendaId);
        LeitorEtiqueta.Modo modo = LeitorEtiqueta.Modo.de(
            configuracoes.texto("balanca.modo_etiqueta", "preco"));
        int digitosCodigo = (int) configuracoes.inteiro("balanca.digitos_codigo", LeitorEtiqueta.DIGITOS_CODIGO_PADRAO);

        // Codes are tried as scale labels first, so a code in the label format is never looked up
        // as a barcode.
        Optional<EtiquetaBalanca> etiqueta = LeitorEtiqueta.ler(codigo, modo, digitosCodigo);
        if (etiqueta.isPresent()) return lancarDaBalanca(vendaId, etiqueta.get(), codigo);

        ProdutoRepositorio.ProdutoComFator achado = produtos.porCodigoComFator(codigo)
            .orElseThrow(() -> new ProdutoDesconhecido(codigo));
        // O código de barras pode ser de uma embalagem: a quantidade é
        // multiplicada pelo fator de conversão dela.
        long quantidade = quantidadeMilesimo == null
            ? 1000L * achado.fatorConversao()
            : quantidadeMilesimo * achado.fatorConversao();
        return lancar(vendaId, achado.produto(), quantidade, null, codigo, "barras");
    }

    /** Produto vindo da busca do carrinho, sem código de barras em jogo. */
    @Transactional
    public Venda lancarProduto(long vendaId, long produtoId, long quantidadeMilesimo) {
        exigeAberta(vendaId);
        Produto produto = produtos.porId(produtoId)
            .orElseThrow(() -> new ProdutoDesconhecido(String.valueOf(produtoId)));
        return lancar(vendaId, produto, quantidadeMilesimo, null, null, "busca");
    }

    private Venda lancarDaBalanca(long vendaId, EtiquetaBalanca etiqueta, String codigo) {
        Produto produto = produtos.porPluBalanca(etiqueta.plu())
            .orElseThrow(() -> new ProdutoDesconhecido(codigo));
        long precoCent = produto.precoVigenteCent(LocalDate.now());
        if (etiqueta.temPeso()) {
            // With weight on the label, the total comes from weight times today's price, so a
            // product without a price is still rejected in lancar.
            return lancar(vendaId, produto, etiqueta.pesoMilesimo(), null, codigo, "balanca");
        }
        // The price is only needed here to divide by it, which is why this check is specific to
        // value-only labels.
        if (precoCent <= 0) {
            throw new VendaInvalida("Produto " + produto.descricao() +
                " está sem preço; não dá para derivar o peso da etiqueta");
        }
        // Só o preço veio: o peso é o que o valor compra, arredondado no milésimo.
        long quantidade = Math.round(etiqueta.valorCent() * 1000.0 / precoCent);
        // The label's value is forced as the item total, so the customer pays exactly what is
        // printed even though the rounded weight times price could differ by a cent.
        return lancar(vendaId, produto, quantidade, etiqueta.valorCent(), codigo, "balanca");
    }

    private Venda lancar(long vendaId, Produto produto, long quantidadeMilesimo,
                         Long totalForcadoCent, String codigoDigitado, String origem) {
        if (quantidadeMilesimo <= 0) {
            throw new VendaInvalida("Quantidade tem de ser maior que zero");
        }
        if (!produto.ativo()) {
            throw new VendaInvalida("Produto inativo: " + produto.descricao());
        }
        // The stock check runs before the price check, so a product with no balance fails on stock
        // even when it has no price.
        exigeSaldoSuficiente(produto, quantidadeMilesimo);

        long precoCent = produto.precoVigenteCent(LocalDate.now());
        // Preço zero só passa quando a etiqueta trouxe o valor do item.
        if (precoCent <= 0 && totalForcadoCent == null) {
            throw new VendaInvalida(produto.descricao() + " está sem preço de venda. " +
                "Cadastre o preço em Produtos antes de vender.");
        }
        long total = totalForcadoCent != null
            ? totalForcadoCent
            : Valores.totalItem(quantidadeMilesimo, precoCent);

        repositorio.inserirItem(new VendaItem(
            0, vendaId, repositorio.proximaSequencia(vendaId),
            produto.id(), produto.descricao(), produto.unidadeVenda(),
            quantidadeMilesimo, precoCent, 0, 0, total,
            codigoDigitado, origem, false));

        // Recalculating also clamps any sale discount to the new subtotal.
        return recalcular(vendaId);
    }

    @Transactional
    public Venda cancelarItem(long vendaId, int sequencia) {
        Venda aberta = exigeAberta(vendaId);
        // Cancelar item pode exigir liberação, conforme a configuração.
        if (liberacoes != null
                && liberacoes.exigeLiberacao("caixa.exige_liberacao_cancelar_item")) {
            liberacoes.exigir("cancelar_item", vendaId, aberta.sessaoId(), "Cancelar item");
        }
        repositorio.cancelarItem(vendaId, sequencia);
        return recalcular(vendaId);
    }

    @Transactional
    public Venda alterarQuantidade(long vendaId, int sequencia, long quantidadeMilesimo) {
        exigeAberta(vendaId);
        if (quantidadeMilesimo <= 0) {
            throw new VendaInvalida("Quantidade tem de ser maior que zero");
        }
        VendaItem item = item(vendaId, sequencia);
        if (item.produtoId() != null && quantidadeMilesimo > item.quantidadeMilesimo()) {
            produtos.porId(item.produtoId()).ifPresent(p -> exigeSaldoSuficiente(p, quantidadeMilesimo));
        }
        // The item's existing discount is kept and subtracted from the new gross amount, but never
        // passes it, so the line cannot go negative.
        long bruto = Valores.totalItem(quantidadeMilesimo, item.precoUnitarioCent());
        long desconto = Math.min(item.descontoCent(), bruto);
        repositorio.atualizarItem(vendaId, sequencia, quantidadeMilesimo, desconto, bruto - desconto);
        return recalcular(vendaId);
    }

    @Transactional
    public Venda descontoNoItem(long vendaId, int sequencia, long descontoCent) {
        Venda aberta = exigeAberta(vendaId);
        VendaItem item = item(vendaId, sequencia);
        long bruto = Valores.totalItem(item.quantidadeMilesimo(), item.precoUnitarioCent());
        // The discount must lie between zero and the item's gross amount, inclusive.
        if (descontoCent < 0 || descontoCent > bruto) {
            throw new VendaInvalida("Desconto tem de ficar entre zero e o valor do item");
        }
        exigeDentroDoLimite(descontoCent, bruto);
        exigeLiberacaoDoDesconto(aberta, descontoCent, bruto);
        repositorio.atualizarItem(vendaId, sequencia, item.quantidadeMilesimo(), descontoCent, bruto - descontoCent);
        return recalcular(vendaId);
    }

    /**
     * Cobra outro preço pelo item que já entrou. Abaixo do preço da tabela,
     * vale o mesmo teto do desconto.
     */
    @Transactional
    public Venda alterarPreco(long vendaId, int sequencia, long precoUnitarioCent) {
        Venda aberta = exigeAberta(vendaId);
        if (precoUnitarioCent <= 0) {
            throw new VendaInvalida("O preço tem de ser maior que zero");
        }
        VendaItem item = item(vendaId, sequencia);

        // A referência é a tabela de HOJE, não o preço em que a peça entrou.
        long tabela = item.produtoId() == null ? item.precoUnitarioCent()
            : produtos.porId(item.produtoId())
                .map(p -> p.precoVigenteCent(LocalDate.now()))
                .filter(c -> c > 0)
                .orElse(item.precoUnitarioCent());
        long total = Valores.totalItem(item.quantidadeMilesimo(), precoUnitarioCent);

        // Only a price below today's table price counts as a discount. Example: table 1000,
        // quantity 2000, new price 900 gives brutoTabela 2000, total 1800 and a discount of 200.
        if (precoUnitarioCent < tabela) {
            long brutoTabela = Valores.totalItem(item.quantidadeMilesimo(), tabela);
            exigeDentroDoLimite(brutoTabela - total, brutoTabela);
            // Baixar o preço é dar desconto: pede a mesma liberação.
            exigeLiberacaoDoDesconto(aberta, brutoTabela - total, brutoTabela);
        }
        repositorio.alterarPrecoItem(vendaId, sequencia, precoUnitarioCent, total);
        // Registra quem mudou o preço, em qual venda, de quanto para quanto.
        repositorio.auditarPrecoItem(item, precoUnitarioCent, QuemEstaUsando.id());
        log.info("Venda {} item {} ({}): preço mudado de {} para {}",
            vendaId, sequencia, item.descricao(),
            Valores.reais(item.precoUnitarioCent()), Valores.reais(precoUnitarioCent));
        return recalcular(vendaId);
    }

    @Transactional
    public Venda descontoNaVenda(long vendaId, long descontoCent) {
        Venda venda = exigeAberta(vendaId);
        // Item totals are already net of item discounts, so the sale discount applies on top of
        // them.
        long bruto = venda.itens().stream().filter(i -> !i.cancelado()).mapToLong(VendaItem::totalCent).sum();
        if (descontoCent < 0 || descontoCent > bruto) {
            throw new VendaInvalida("Desconto tem de ficar entre zero e o total da venda");
        }
        exigeDentroDoLimite(descontoCent, bruto);
        // Só aumentar o desconto pede liberação; reduzir não.
        if (descontoCent > venda.descontoCent()) {
            exigeLiberacaoDoDesconto(venda, descontoCent, bruto);
        }
        repositorio.atualizarTotais(vendaId, bruto, descontoCent, venda.acrescimoCent(),
            bruto - descontoCent + venda.acrescimoCent(),
            (int) venda.itens().stream().filter(i -> !i.cancelado()).count());
        // Totals were written directly above, so a plain reload is enough instead of recalcular.
        return carregar(vendaId);
    }

    /**
     * Guarda a compra sem fechá-la, deixando o caixa livre para outra.
     */
    @Transactional
    public Venda suspender(long vendaId, String rotulo) {
        Venda venda = exigeAberta(vendaId);
        // Compra sem item não se guarda.
        if (venda.itens().stream().allMatch(VendaItem::cancelado)) {
            throw new VendaInvalida("Compra sem item não precisa ser guardada");
        }
        repositorio.suspender(vendaId, rotulo);
        return carregar(vendaId);
    }

    /**
     * Traz uma compra guardada de volta para este caixa. A venda que estava
     * aberta nele é guardada; se não tiver item, é cancelada.
     */
    @Transactional
    public Venda retomar(long vendaId, Long sessaoIdAtual) {
        Venda venda = carregar(vendaId);
        if (venda.status() != Venda.Status.ABERTA) {
            throw new VendaInvalida("Venda " + vendaId + " está " + venda.status().noBanco());
        }
        if (!venda.emEspera()) {
            throw new VendaInvalida("Esta compra não está guardada");
        }
        repositorio.abertaMaisRecente(sessaoIdAtual).ifPresent(atual -> {
            boolean semItem = atual.itens().stream().allMatch(VendaItem::cancelado);
            if (semItem) {
                repositorio.cancelar(atual.id(), "venda vazia substituída ao retomar compra guardada");
            } else {
                repositorio.suspender(atual.id(), null);
            }
        });
        repositorio.retomar(vendaId, sessaoIdAtual);
        return carregar(vendaId);
    }

    /** Compras paradas deste caixa, para montar a fila. */
    public List<Venda> emEspera(Long sessaoId) {
        // Each sale is reloaded individually so that it comes with its items.
        return repositorio.emEspera(sessaoId).stream().map(this::carregar).toList();
    }

    /**
     * Recebe o pagamento e fecha. Fechar é quando o estoque cai.
     */
    @Transactional
    public Venda fechar(long vendaId, List<PagamentoPedido> pagamentos) {
        Venda venda = exigeAberta(vendaId);
        // As in suspender, a sale with no items at all also falls here.
        if (venda.itens().stream().allMatch(VendaItem::cancelado)) {
            throw new VendaInvalida("Venda sem item não fecha");
        }
        if (pagamentos == null || pagamentos.isEmpty()) {
            throw new VendaInvalida("Informe ao menos uma forma de pagamento");
        }
        long somaPagamentos = pagamentos.stream().mapToLong(PagamentoPedido::valorCent).sum();
        // The payments must match the total exactly; change comes only from valorRecebido, never
        // from overpaying.
        if (somaPagamentos != venda.totalCent()) {
            throw new VendaInvalida("Pagamento de %s não fecha com o total de %s".formatted(
                Valores.reais(somaPagamentos), Valores.reais(venda.totalCent())));
        }

        efeitosDaVenda.antesDeFechar(venda.clienteId(),
            pagamentos.stream().map(p -> new long[] {p.formaPagamentoId(), p.valorCent()}).toList());

        for (PagamentoPedido p : pagamentos) {
            // Throwing inside this loop rolls back the payments already inserted, because the
            // method is @Transactional.
            if (p.valorCent() <= 0) {
                throw new VendaInvalida("Pagamento tem de ser maior que zero");
            }
            long troco = 0;
            if (p.valorRecebidoCent() != null) {
                // Example: paying 4750 with 5000 received gives 250 of change. Without a received
                // value, the change is zero.
                troco = p.valorRecebidoCent() - p.valorCent();
                if (troco < 0) {
                    throw new VendaInvalida("O valor recebido é menor que o do pagamento");
                }
            }
            repositorio.inserirPagamento(vendaId, p.formaPagamentoId(), p.valorCent(),
                p.valorRecebidoCent(), troco, p.bandeira(), p.autorizacao(), p.nsu());
        }

        for (VendaItem item : venda.itens()) {
            // Items without a product and cancelled items move no stock, both here and in the
            // reversal on cancellation.
            if (item.cancelado() || item.produtoId() == null) continue;
            estoque.registrar(new EstoqueServico.Movimento(
                item.produtoId(), EstoqueServico.Tipo.VENDA,
                item.quantidadeMilesimo(), 0, "venda", vendaId, item.sequencia(),
                null, null, venda.usuarioId()));
            confianca.aoChegarAZero(item.produtoId());
        }

        // Custo do momento fica congelado nesta venda.
        repositorio.congelarCustos(vendaId);

        // The sale number is only drawn at closing, which is why cancelar falls back to the id
        // when numero is null.
        repositorio.fechar(vendaId, repositorio.proximoNumero());
        Venda fechada = carregar(vendaId);
        efeitosDaVenda.aoFecharVenda(vendaId);
        // A NFC-e só é emitida depois que a venda foi confirmada.
        depoisDeConfirmada(() -> emiteNota(fechada));
        return fechada;
    }

    /**
     * Roda a ação depois do commit da transação atual, fora dela; sem
     * transação ativa, roda na hora.
     */
    private void depoisDeConfirmada(Runnable acao) {
        // Synchronization is only active inside a transaction, such as the one opened by
        // @Transactional on fechar.
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager
                .registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCommit() {
                        if (foraDaTransacao == null) {
                            acao.run(); // sem gestor de transações (testes)
                        } else {
                            // PROPAGATION_NOT_SUPPORTED: roda sem transação.
                            foraDaTransacao.executeWithoutResult(s -> acao.run());
                        }
                    }
                });
        } else {
            acao.run();
        }
    }

    /** Define o cliente da venda. */
    @Transactional
    public Venda definirCliente(long vendaId, Long clienteId) {
        repositorio.definirCliente(vendaId, clienteId);
        return carregar(vendaId);
    }

    /** Nota que não sai não trava venda que já fechou. */
    private void emiteNota(Venda venda) {
        try {
            emissaoFiscal.aoFecharVenda(venda);
        } catch (RuntimeException e) {
            log.error("A venda {} fechou, mas a NFC-e não saiu", venda.id(), e);
        }
    }

    @Transactional
    public Venda cancelar(long vendaId, String motivo) {
        Venda venda = carregar(vendaId);
        // Cancelling again returns the sale unchanged, so repeated calls are harmless.
        if (venda.status() == Venda.Status.CANCELADA) return venda;
        if (venda.status() == Venda.Status.FECHADA) {
            // Cancelar venda fechada pede liberação e devolve o estoque.
            if (liberacoes != null) {
                liberacoes.exigir("cancelar_venda", vendaId, venda.sessaoId(),
                    "Cancelar a venda " + (venda.numero() == null ? vendaId : venda.numero()));
            }
            // O cancelamento fiscal vem antes do estorno do estoque.
            emissaoFiscal.aoCancelarVenda(venda, motivo);

            for (VendaItem item : venda.itens()) {
                if (item.cancelado() || item.produtoId() == null) continue;
                estoque.registrar(new EstoqueServico.Movimento(
                    item.produtoId(), EstoqueServico.Tipo.DEVOLUCAO,
                    item.quantidadeMilesimo(), 0, "venda", vendaId, item.sequencia(),
                    null, "cancelamento da venda " + vendaId, venda.usuarioId()));
            }
            // Accounts, lots and cascos only moved at closing, so an open sale has nothing to reverse.
            efeitosDaVenda.aoCancelarVenda(vendaId, motivo);
        }
        repositorio.cancelar(vendaId, motivo);
        return carregar(vendaId);
    }

    /** Barra a venda que deixaria o saldo negativo, quando isso não é permitido. */
    private void exigeSaldoSuficiente(Produto produto, long quantidadeMilesimo) {
        // The default is true, so the stock check only runs when the setting is explicitly turned
        // off.
        if (configuracoes.booleano("estoque.permite_negativo", true)) return;
        // Produto que não controla estoque não tem saldo a conferir.
        if (!produto.controlaEstoque()) return;
        // Saldo sem contagem confiável não serve para comparar.
        if (!estoque.saldoConfiavel(produto.id())) return;
        // Example: a balance of 1500 and a sale of 2000 thousandths gives -500, so the sale is
        // refused.
        long depois = estoque.saldo(produto.id()) - quantidadeMilesimo;
        if (depois < 0) {
            throw new VendaInvalida("Sem saldo de %s: restam %s %s".formatted(
                produto.descricao(), Valores.unidades(estoque.saldo(produto.id())),
                produto.unidadeVenda().toLowerCase()));
        }
    }

    private Venda exigeAberta(long vendaId) {
        Venda venda = carregar(vendaId);
        if (venda.status() != Venda.Status.ABERTA) {
            throw new VendaInvalida("Venda " + vendaId + " está " + venda.status().noBanco());
        }
        if (venda.emEspera()) {
            throw new VendaInvalida("Esta compra está guardada. Retome-a antes de mexer nela.");
        }
        return venda;
    }

    private VendaItem item(long vendaId, int sequencia) {
        return repositorio.itens(vendaId).stream()
            .filter(i -> i.sequencia() == sequencia && !i.cancelado())
            .findFirst()
            .orElseThrow(() -> new VendaInvalida("Item " + sequencia + " não existe ou já foi cancelado"));
    }

    private Venda recalcular(long vendaId) {
        Venda venda = carregar(vendaId);
        List<VendaItem> vivos = venda.itens().stream().filter(i -> !i.cancelado()).toList();
        long subtotal = vivos.stream().mapToLong(VendaItem::totalCent).sum();
        // Desconto na venda nunca passa do subtotal, para o total não ficar negativo.
        long desconto = Math.min(venda.descontoCent(), subtotal);
        repositorio.atualizarTotais(vendaId, subtotal, desconto, venda.acrescimoCent(),
            subtotal - desconto + venda.acrescimoCent(), vivos.size());
        return carregar(vendaId);
    }
}
