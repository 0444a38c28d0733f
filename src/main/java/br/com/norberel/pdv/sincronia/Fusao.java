package br.com.norberel.pdv.sincronia;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Aplica no banco local as mudanças de cadastro recebidas do outro lado da sincronia.
 *
 * <p>O registro que já existe é atualizado só nas colunas que a mudança trouxe; o que não existe é
 * inserido com o id de origem. Quando o registro daqui já é mais novo, a mudança é descartada.</p>
 */
@Service
public class Fusao {

    /** O que a fusão fez com uma mudança. */
    public enum Resultado {
        /** A mudança entrou: registro novo ou mais novo que o daqui. */
        APLICADA,
        /** O registro daqui é mais novo e prevalece. */
        DESCARTADA_POR_SER_ANTIGA
    }

    /**
     * Uma mudança de um registro vinda do outro lado da sincronia.
     *
     * @param origem o lado que enviou a mudança
     * @param carimbo o momento da mudança, normalizado por {@link Carimbo#normaliza} antes de gravar
     */
    public record Mudanca(String tabela, long registroId, Map<String, Object> campos,
                          String origem, String carimbo) {
    }

    /** A coluna-chave de cada tabela que a sincronia pode alterar. */
    private static final Map<String, String> CHAVE = Map.ofEntries(
            Map.entry("produtos", "id"),
            Map.entry("produto_tributacao", "produto_id"),
            Map.entry("produto_codigos", "id"),
            Map.entry("categorias", "id"),
            Map.entry("fornecedores", "id"),
            Map.entry("clientes", "id"),
            Map.entry("usuarios", "id"),
            Map.entry("caixa_sessoes", "id"),
            Map.entry("caixa_movimentos", "id"),
            Map.entry("contas", "id"),
            Map.entry("conta_baixas", "id"),
            Map.entry("validade_categorias", "categoria_id"),
            Map.entry("validade_produtos", "produto_id"),
            Map.entry("produto_lotes", "id")
    );

    /** Tabelas que só aceitam mudanças vindas da loja. */
    private static final Set<String> SO_DA_LOJA_PARA_O_SITE = Set.of(
            "caixa_sessoes", "caixa_movimentos", "produto_lotes");

    private final JdbcClient jdbc;

    private static final String COLUNA_CARIMBO = "atualizado_em";

    public Fusao(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Aplica a mudança — ou a descarta, se o registro daqui já é mais novo.
     *
     * <p>O descarte acontece antes de qualquer escrita.</p>
     */
    @Transactional
    public Resultado aplicar(Mudanca m) {
        // Only tables listed in CHAVE get past here, so the table name concatenated into the SQL
        // below always comes from that map.
        String chave = CHAVE.get(m.tabela());
        if (chave == null) {
            throw new IllegalArgumentException("A tabela " + m.tabela() + " não se altera por sincronização: "
                    + "é fato (só entra por inserção) ou é configuração deste lado.");
        }
        // An empty campos is refused before any read, because the SET and column lists built below
        // would come out empty.
        if (m.campos() == null || m.campos().isEmpty()) {
            throw new IllegalArgumentException("A mudança de " + m.tabela() + " não trouxe nenhum campo — "
                    + "não há o que aplicar, e um UPDATE/INSERT sem colunas é SQL inválido.");
        }
        // The origin must be exactly "loja". A null origin is also refused, and the message then
        // shows "null".
        if (SO_DA_LOJA_PARA_O_SITE.contains(m.tabela()) && !"loja".equals(m.origem())) {
            throw new IllegalArgumentException("A tabela " + m.tabela()
                    + " só viaja da loja para o site — veio de " + m.origem() + ".");
        }
        // Column names are also concatenated into the SQL, so they are checked against the table's
        // own schema before any statement is built with them.
        validarColunas(m.tabela(), chave, m.campos().keySet());

        // O carimbo gravado aqui, se o registro já existe
        List<String> linha = jdbc.sql("SELECT " + COLUNA_CARIMBO + " FROM " + m.tabela()
                        + " WHERE " + chave + " = :id")
                .param("id", m.registroId())
                .query((rs, i) -> {
                    try {
                        return rs.getString(COLUNA_CARIMBO);
                    } catch (Throwable erro) {
                        // The checked SQLException thrown by getString passes through unchanged
                        // instead of being wrapped.
                        throw relancar(erro);
                    }
                }).list();
        // Only the first row's stamp is compared.
        boolean existe = !linha.isEmpty();
        String atual = existe ? linha.get(0) : null;

        // The freshness check runs before any write, so a discarded change touches nothing: no
        // row, no sequence, no session relink, no balance.
        if (existe && Carimbo.maisNovo(atual, m.carimbo())) {
            return Resultado.DESCARTADA_POR_SER_ANTIGA;
        }

        String carimbo = Carimbo.normaliza(m.carimbo());
        // The copy fixes one order for the names and the placeholders. Values are bound by name,
        // so the entrySet loops below may iterate in any order.
        List<String> colunas = List.copyOf(m.campos().keySet());

        if (existe) {
            // With campos {nome, preco}, the SET clause becomes "nome = :nome, preco = :preco,
            // atualizado_em = :carimbo".
            String sets = String.join(", ",
                    colunas.stream().map(c -> c + " = :" + c).toList());
            var chamada = jdbc.sql("UPDATE " + m.tabela() + " SET " + sets
                    + ", " + COLUNA_CARIMBO + " = :carimbo WHERE " + chave + " = :id");
            for (Map.Entry<String, Object> e : m.campos().entrySet()) {
                chamada = chamada.param(e.getKey(), e.getValue());
            }
            chamada.param("carimbo", carimbo).param("id", m.registroId()).update();
        } else {
            String nomes = String.join(", ", colunas);
            String valores = String.join(", ", colunas.stream().map(c -> ":" + c).toList());
            // Um INSERT com id explícito pode avançar o AUTOINCREMENT da tabela: a sequência é
            // guardada antes e restaurada depois. O AUTOINCREMENT ainda dá max(seq, max(id)) + 1,
            // então quem insere do lado daqui dá o id pela faixa (Origem.proximoIdLocal).
            Long sequenciaAntes = sequenciaAtual(m.tabela());
            // With campos {nome} on produtos, this builds "INSERT INTO produtos (id, nome,
            // atualizado_em) VALUES (:id, :nome, :carimbo)". validarColunas keeps the key and the
            // stamp out of campos, so no column repeats.
            var chamada = jdbc.sql("INSERT INTO " + m.tabela() + " (" + chave + ", " + nomes
                    + ", " + COLUNA_CARIMBO + ") VALUES (:id, " + valores + ", :carimbo)");
            for (Map.Entry<String, Object> e : m.campos().entrySet()) {
                chamada = chamada.param(e.getKey(), e.getValue());
            }
            chamada.param("id", m.registroId()).param("carimbo", carimbo).update();
            // This runs inside the same transaction as the insert, so a failure undoes both the
            // row and the restored sequence.
            restaurarSequenciaLocal(m.tabela(), sequenciaAntes);
        }

        // A sessão de caixa que chega religa as vendas que ainda estavam sem sessão.
        if ("caixa_sessoes".equals(m.tabela())) {
            // The relink runs after both an update and an insert of the session.
            religarVendasDaSessao(m.registroId());
        }

        // Os saldos do crediário são recalculados aqui sobre o que acabou de entrar.
        switch (m.tabela()) {
            case "contas" -> CrediarioDerivado.recalcularConta(jdbc, m.registroId());
            // conta_id is read after the write, so it is the value just stored. If no row is
            // found, nothing is recalculated.
            case "conta_baixas" -> jdbc.sql("SELECT conta_id FROM conta_baixas WHERE id = :id")
                    .param("id", m.registroId()).query(Long.class).optional()
                    .ifPresent(c -> CrediarioDerivado.recalcularConta(jdbc, c));
            default -> {
                // as demais tabelas não têm derivados
            }
        }
        return Resultado.APLICADA;
    }

    /**
     * Liga à sessão as vendas sem sessão, abaixo da faixa da nuvem, cuja observação traz o rastro
     * {@code "origem: loja, sessão <id>"} — no fim, seguido de vírgula ou seguido de {@code " |"}.
     */
    private void religarVendasDaSessao(long sessaoId) {
        // For session 42 the trace is "origem: loja, sessão 42". The three patterns accept it only
        // at the end or followed by "," or " |", so "sessão 420" never matches.
        String rastro = "origem: loja, sessão " + sessaoId;
        jdbc.sql("""
                UPDATE vendas SET sessao_id = :s
                 WHERE sessao_id IS NULL AND id < :piso
                   AND (observacao LIKE :fim OR observacao LIKE :virgula OR observacao LIKE :barra)
                """)
                .param("s", sessaoId)
                .param("piso", Origem.PRIMEIRO_ID_DA_NUVEM)
                .param("fim", "%" + rastro)
                .param("virgula", "%" + rastro + ",%")
                .param("barra", "%" + rastro + " |%")
                .update();
    }

    /** A sequência do AUTOINCREMENT da tabela, ou {@code null} se ela ainda não tem uma. */
    private Long sequenciaAtual(String tabela) {
        return jdbc.sql("SELECT seq FROM sqlite_sequence WHERE name = :t")
                .param("t", tabela).query(Long.class).optional().orElse(null);
    }

    private void restaurarSequenciaLocal(String tabela, Long antes) {
        // There was no sequence before the insert, so the row the insert created is removed.
        if (antes == null) {
            jdbc.sql("DELETE FROM sqlite_sequence WHERE name = :t").param("t", tabela).update();
        } else {
            // Só recua a sequência para onde estava; nunca a avança.
            jdbc.sql("UPDATE sqlite_sequence SET seq = :antes WHERE name = :t AND seq > :antes")
                    .param("t", tabela).param("antes", antes).update();
        }
    }

    /**
     * Recusa a chave e o carimbo entre os campos, e qualquer campo que não seja coluna da tabela
     * de destino.
     */
    private void validarColunas(String tabela, String chave, java.util.Set<String> campos) {
        // The key and the stamp are filled in by the fusion itself. In campos they would repeat a
        // column in the INSERT or the SET.
        if (campos.contains(chave) || campos.contains(COLUNA_CARIMBO)) {
            throw new IllegalArgumentException("A mudança não pode trazer " + chave
                    + " nem " + COLUNA_CARIMBO + " em campos: são colunas que a fusão controla, "
                    + "e a mudança não foi aplicada.");
        }
        java.util.Set<String> validas = java.util.Set.copyOf(
                jdbc.sql("SELECT name FROM pragma_table_info(:t)").param("t", tabela)
                        .query(String.class).list());
        for (String campo : campos) {
            if (!validas.contains(campo)) {
                throw new IllegalArgumentException("A tabela " + tabela + " não tem a coluna " + campo
                        + " — a mudança não foi aplicada.");
            }
        }
    }

    /**
     * The unchecked cast is erased, so any Throwable is rethrown without being declared. The
     * return type lets callers write "throw relancar(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancar(Throwable lancado) throws T {
        throw (T) lancado;
    }
}
