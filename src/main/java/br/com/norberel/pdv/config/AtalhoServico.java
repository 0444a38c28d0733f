package br.com.norberel.pdv.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Ler, trocar e restaurar o mapa de atalhos.
 */
@Service
public class AtalhoServico {

    public record Atalho(long id, String acao, String tecla, String contexto, String descricao) {}

    /**
     * Tecla reservada, ação desconhecida ou tecla já em uso.
     */
    public static class AtalhoInvalido extends RuntimeException {

        public AtalhoInvalido(String mensagem) {
            super(mensagem);
        }
    }

    /**
     * Os atalhos que saem de fábrica, com o nome que aparece na tela. A tabela guarda as trocas de cada instalação, e esta lista
     * volta a ela ao restaurar o padrão.
     */
    record Padrao(String acao, String tecla, String contexto, String descricao) {}

    /**
     * Action names must be unique, since rows are upserted on acao and compared as a set. An empty
     * key means no default shortcut. New rows get ids in this order, which sets their display
     * order within a context.
     */
    static final List<Padrao> PADRAO = List.of(
            new Padrao("buscar_produto", "F2", "caixa", "Abrir busca de produto por nome"),
            new Padrao("quantidade", "F3", "caixa", "Informar quantidade do item"),
            new Padrao("fechar_venda", "F4", "caixa", "Ir para o pagamento"),
            new Padrao("desconto_item", "F5", "caixa", "Desconto no item selecionado"),
            new Padrao("desconto_venda", "F6", "caixa", "Desconto no total da venda"),
            new Padrao("consultar_preco", "F7", "caixa", "Consultar preço sem lançar"),
            new Padrao("sangria", "F8", "caixa", "Retirada de dinheiro do caixa"),
            new Padrao("cancelar_item", "F9", "caixa", "Cancelar o item selecionado"),
            new Padrao("cancelar_venda", "F10", "caixa", "Cancelar a venda inteira"),
            new Padrao("suprimento", "F11", "caixa", "Entrada de dinheiro no caixa"),
            new Padrao("abrir_gaveta", "F12", "caixa", "Abrir a gaveta"),
            new Padrao("cadastro_rapido", "Ctrl+N", "caixa", "Cadastro rápido de produto"),
            new Padrao("reimprimir_cupom", "Ctrl+P", "caixa", "Reimprimir o último cupom"),
            new Padrao("guardar_venda", "Ctrl+G", "caixa", "Guardar a compra e atender o próximo da fila"),
            new Padrao("compras_guardadas", "Ctrl+E", "caixa", "Ver as compras guardadas e retomar uma"),
            new Padrao("preco_item", "Ctrl+M", "caixa", "Mudar o preço do item selecionado"),
            new Padrao("pagamento_dinheiro", "Alt+1", "pagamento", "Pagar em dinheiro"),
            new Padrao("pagamento_pix", "Alt+2", "pagamento", "Pagar com PIX"),
            new Padrao("pagamento_debito", "Alt+3", "pagamento", "Pagar no débito"),
            new Padrao("pagamento_credito", "Alt+4", "pagamento", "Pagar no crédito"),
            new Padrao("ir_vender", "Alt+V", "global", "Ir para Vender"),
            new Padrao("ir_caixa", "Alt+C", "global", "Ir para Dinheiro (caixa)"),
            new Padrao("ir_produtos", "Alt+P", "global", "Ir para Produtos"),
            new Padrao("ir_estoque", "Alt+E", "global", "Ir para Saldo do estoque"),
            new Padrao("ir_clientes", "Alt+F", "global", "Ir para Clientes"),
            new Padrao("ir_devolucoes", "Alt+D", "global", "Ir para Devolução"),
            new Padrao("ir_financeiro", "", "global", "Ir para Financeiro"),
            new Padrao("ir_cascos", "", "global", "Ir para Cascos"),
            new Padrao("ir_precos", "", "global", "Ir para Preços"),
            new Padrao("ir_preco", "", "global", "Ir para Consultar preço"),
            new Padrao("ir_entradas", "", "global", "Ir para Entrada"),
            new Padrao("ir_consignado", "", "global", "Ir para Consignado"),
            new Padrao("ir_contagem", "", "global", "Ir para Contar"),
            new Padrao("ir_implantacao", "", "global", "Ir para Implantação de estoque"),
            new Padrao("ir_validade", "", "global", "Ir para Validade"),
            new Padrao("ir_fiscal", "", "global", "Ir para Situação da nota"),
            new Padrao("ir_nota_de_saida", "", "global", "Ir para NF-e"),
            new Padrao("ir_relatorios", "", "global", "Ir para Relatórios"),
            new Padrao("ir_configuracoes", "", "global", "Ir para Ajustes"),
            new Padrao("ir_usuarios", "", "global", "Ir para Quem entra"),
            new Padrao("ir_contador", "", "global", "Ir para Contador"),
            new Padrao("ir_backup", "", "global", "Ir para Cópia de segurança"),
            new Padrao("ir_atalhos", "", "global", "Ir para Teclas"));

    /**
     * Teclas que nunca podem ser atribuídas a uma ação. Fecham mensagens e confirmam: entregar uma delas
     * a uma ação é tirar do sistema o modo de sair pelo teclado.
     */
    static final List<String> RESERVADAS = List.of("Enter", "Escape", "Tab");

    private final JdbcClient jdbc;

    public AtalhoServico(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * O mapa gravado. Se as ações gravadas não batem com {@link #PADRAO}, sincroniza antes e lê de novo.
     */
    public List<Atalho> todos() {
        // Any difference in the set of action names triggers one sync followed by a fresh read.
        List<Atalho> gravados = ler();
        if (precisaSincronizar(gravados)) {
            sincronizar();
            return ler();
        }
        return gravados;
    }

    /**
     * As ações gravadas diferem das de {@link #PADRAO}?
     */
    private boolean precisaSincronizar(List<Atalho> gravados) {
        // Only action names are compared. A change to a description or context in PADRAO alone
        // does not start a sync.
        Set<String> temNoBanco =
                gravados.stream().map(Atalho::acao).collect(Collectors.toSet());
        Set<String> deveTer = PADRAO.stream().map(Padrao::acao).collect(Collectors.toSet());
        return !temNoBanco.equals(deveTer);
    }

    /**
     * Leva o mapa ao que a versão atual espera, sem mexer nas teclas que a pessoa já escolheu:
     *
     * <p>1. Remove as ações que já não existem.</p>
     *
     * <p>2. Acrescenta as que ainda não estavam.</p>
     *
     * <p>3. Atualiza contexto e descrição das que ficaram, mas não a tecla.</p>
     */
    @Transactional
    void sincronizar() {
        // Removed actions are deleted before the upserts, so they never reach the result.
        List<String> acoes = PADRAO.stream().map(Padrao::acao).toList();
        jdbc.sql("DELETE FROM atalhos WHERE acao NOT IN (:acoes)")
                .param("acoes", acoes)
                .update();
        for (Padrao p : PADRAO) {
            // ON CONFLICT leaves tecla untouched, so a key the user chose survives and only new
            // rows get the default key. In SQLite this needs a unique constraint on acao.
            jdbc.sql("""
                    INSERT INTO atalhos (acao, tecla, contexto, descricao)
                    VALUES (:acao, :tecla, :contexto, :descricao)
                    ON CONFLICT(acao) DO UPDATE
                       SET contexto = :contexto, descricao = :descricao
                    """)
                    .param("acao", p.acao())
                    .param("tecla", p.tecla())
                    .param("contexto", p.contexto())
                    .param("descricao", p.descricao())
                    .update();
        }
    }

    /**
     * Ação para tecla, na ordem de {@link #todos()}. Ação sem atalho entra com tecla vazia.
     */
    public Map<String, String> mapa() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Atalho a : todos()) {
            m.put(a.acao(), a.tecla());
        }
        return m;
    }

    /**
     * Atribui uma tecla a uma ação; tecla vazia tira o atalho.
     */
    @Transactional
    public List<Atalho> redefinir(String acao, String tecla) {
        // Null becomes empty, and surrounding spaces are dropped before every check.
        String limpa = tecla == null ? "" : tecla.trim();
        // The reserved check comes before the action lookup, so a reserved key is refused even for
        // an unknown action.
        if (RESERVADAS.contains(limpa)) {
            throw new AtalhoInvalido(limpa + " é reservada pelo sistema e não pode ser trocada");
        }

        List<Atalho> atuais = todos();
        Atalho alvo = atuais.stream()
                .filter(a -> a.acao().equals(acao))
                .findFirst()
                .orElseThrow(() -> new AtalhoInvalido("Ação desconhecida: " + acao));

        // Clearing skips the conflict check, because an empty key never collides.
        if (limpa.isEmpty()) {
            jdbc.sql("UPDATE atalhos SET tecla = '' WHERE acao = :a")
                    .param("a", acao)
                    .update();
            return todos();
        }

        // A conflict is the same key ignoring case, on another action, in an overlapping context.
        // F2 on a global action clashes with F2 in caixa. Giving an action the key it already has
        // passes.
        atuais.stream()
                .filter(a -> !a.tecla().isBlank())
                .filter(a -> a.tecla().equalsIgnoreCase(limpa))
                .filter(a -> !a.acao().equals(acao))
                .filter(a -> conflitam(a.contexto(), alvo.contexto()))
                .findFirst()
                .ifPresent(a -> {
                    // Throwing here aborts before the UPDATE, so the table is left unchanged.
                    throw new AtalhoInvalido(limpa + " já está em uso por \"" + a.descricao() + "\"");
                });

        jdbc.sql("UPDATE atalhos SET tecla = :t WHERE acao = :a")
                .param("t", limpa)
                .param("a", acao)
                .update();
        return todos();
    }

    /**
     * Desfaz tudo. A saída para quem trocou tecla demais.
     */
    @Transactional
    public List<Atalho> restaurarPadrao() {
        // Every row is deleted first, so sincronizar inserts all defaults fresh. User keys are
        // lost, and ids follow PADRAO order again.
        jdbc.sql("DELETE FROM atalhos").update();
        sincronizar();
        // A plain read is enough here, since after the full insert the action sets already match.
        return ler();
    }

    private List<Atalho> ler() {
        // CASE ordena por contexto (caixa, pagamento, global), e dentro dele pela ordem em que as linhas entraram.
        return jdbc.sql(
                        """
                        SELECT id, acao, tecla, contexto, descricao FROM atalhos
                         ORDER BY CASE contexto WHEN 'caixa' THEN 1 WHEN 'pagamento' THEN 2 ELSE 3 END,
                                  id
                        """)
                .query((rs, n) -> new Atalho(
                        rs.getLong(1),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getString(4),
                        rs.getString(5)))
                .list();
    }

    // 'global' vale em todas as telas; por isso conflita com qualquer contexto. Fora dele, só conflita o mesmo contexto.
    private static boolean conflitam(String a, String b) {
        // A null context a throws NullPointerException unless b is "global".
        return "global".equals(a) || "global".equals(b) || a.equals(b);
    }
}
