package br.com.norberel.pdv.sincronia;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Grava as mudanças locais na fila de saída da sincronia e lê de volta as que ainda não foram
 * enviadas.
 */
@Service
public class Anotador {

    private static final Logger log = LoggerFactory.getLogger(Anotador.class);

    /**
     * A single shared ObjectMapper with default settings for writing and reading the fields.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Nome simples de tabela ou coluna, o único aceito na consulta montada por texto. */
    private static final Pattern IDENTIFICADOR = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;

    private record LinhaBruta(long id, String tabela, long registroId, String camposJson,
                              String origem, String carimbo) {}

    /** Uma mudança com o número de ordem dela dentro da fila. */
    public record Pendente(long id, Fusao.Mudanca mudanca) {}

    public Anotador(JdbcClient jdbc, ConfiguracaoServico configuracoes) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
    }

    /** Anota a mudança de um registro na fila de sincronia, com o carimbo de agora e a origem deste nó. */
    public void anotar(String tabela, long registroId, Map<String, Object> campos) {
        if (campos == null) {
            // Null is rejected. An empty map is still recorded here; only anotarLinha skips empty
            // ones.
            throw new IllegalArgumentException("A mudança de " + tabela + " não pode ter campos nulo.");
        }
        String carimbo = Carimbo.agora();
        try {
            jdbc.sql("""
                INSERT INTO sincronia_mudancas (tabela, registro_id, campos, origem, carimbo)
                VALUES (:t, :r, :c, :o, :carimbo)
                """)
                    .param("t", tabela)
                    .param("r", registroId)
                    .param("c", JSON.writeValueAsString(campos))
                    .param("o", Origem.qualSou(configuracoes).name().toLowerCase())
                    .param("carimbo", carimbo)
                    .update();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Não consegui anotar a mudança de " + tabela
                    + ": " + e.getMessage(), e);
        }
    }

    /** Até {@code limite} mudanças ainda não enviadas, da mais velha para a mais nova. */
    public List<Fusao.Mudanca> pendentes(int limite) {
        // Drops the queue number. Use pendentesComId when the ids will be confirmed later.
        return lerPendentes(limite).stream().map(Pendente::mudanca).toList();
    }

    /** Como {@link #pendentes}, com o número de ordem de cada uma — para conferir depois de enviar. */
    public List<Pendente> pendentesComId(int limite) {
        return lerPendentes(limite);
    }

    private List<Pendente> lerPendentes(int limite) {
        // LIMIT negativo vira "sem limite" no SQLite — aceitar seria despejar a fila inteira em
        // quem mandou um número errado.
        if (limite <= 0) {
            throw new IllegalArgumentException(
                    "O limite de pendentes precisa ser positivo, recebi " + limite
                            + " — LIMIT negativo no SQLite significa \"sem limite\".");
        }
        // Order by id follows insertion order, so changes go out in the order they were recorded.
        List<LinhaBruta> brutas = jdbc.sql("""
            SELECT id, tabela, registro_id, campos, origem, carimbo
              FROM sincronia_mudancas
             WHERE enviada_em IS NULL
             ORDER BY id
             LIMIT :limite
            """)
                .param("limite", limite)
                .query((rs, n) -> new LinhaBruta(rs.getLong("id"), rs.getString("tabela"),
                        rs.getLong("registro_id"), rs.getString("campos"),
                        rs.getString("origem"), rs.getString("carimbo")))
                .list();
        List<Pendente> pendentes = new ArrayList<>();
        // Linha com JSON ilegível não pode travar a fila: sem isto ela volta a cada leitura.
        // Marca como enviada (o log fica de trilha) e segue adiante.
        List<Long> corrompidas = new ArrayList<>();
        for (LinhaBruta linha : brutas) {
            Map<String, Object> campos = ler(linha.camposJson());
            if (campos == null) {
                log.warn("Linha {} da fila de sincronia (tabela {}, registro {}) tem JSON ilegível em campos "
                                + "— descartada e marcada como enviada para não travar a fila.",
                        linha.id(), linha.tabela(), linha.registroId());
                corrompidas.add(linha.id());
                continue;
            }
            pendentes.add(new Pendente(linha.id(), new Fusao.Mudanca(
                    linha.tabela(), linha.registroId(), campos, linha.origem(), linha.carimbo())));
        }
        // Reading also writes: discarded rows count toward the limit, so fewer than limite can
        // come back while more changes are still pending.
        confirmarEnviadas(corrompidas);
        return pendentes;
    }

    /** Marca como enviadas: a linha não volta a sair da fila. */
    public void confirmarEnviadas(List<Long> ids) {
        // A null or empty list changes nothing and avoids an empty IN ().
        if (ids == null || ids.isEmpty()) return;
        // The send time is stored as local-time text.
        jdbc.sql("""
            UPDATE sincronia_mudancas
               SET enviada_em = datetime('now','localtime')
             WHERE id IN (:ids)
            """)
                .param("ids", ids)
                .update();
    }

    /** JSON ilegível volta null. */
    private static Map<String, Object> ler(String json) {
        try {
            // Text that isn't a JSON object, including the literal null, comes back as null and is
            // treated as corrupt.
            return JSON.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * Colunas que só entram na mudança quando preenchidas: quando ficam nulas num registro, a
     * mudança sai sem elas.
     */
    static final List<String> COLUNAS_QUE_SO_VIAJAM_PREENCHIDAS = List.of(
            "ibscbs_cst", "ibscbs_cclasstrib");

    /**
     * Anota a foto atual da linha do registro, para caminhos que escrevem o próprio SQL. Se não
     * achar a linha, não anota. Falhas ficam só no log.
     */
    public void anotarLinha(String tabela, String colunaChave, long registroId) {
        try {
            // This exception is caught by the method's own catch, so an invalid name only produces
            // a warning.
            if (tabela == null || colunaChave == null
                    || !IDENTIFICADOR.matcher(tabela).matches()
                    || !IDENTIFICADOR.matcher(colunaChave).matches()) {
                throw new IllegalArgumentException("Nome de tabela ou coluna inválido: " + tabela + "." + colunaChave);
            }
            // The table and column are concatenated only after passing IDENTIFICADOR; the id still
            // goes as a parameter.
            List<Map<String, Object>> linhas = jdbc.sql(
                    "SELECT * FROM " + tabela + " WHERE " + colunaChave + " = :id")
                    .param("id", registroId)
                    .query()
                    .listOfRows();
            if (linhas.isEmpty()) return;
            // Only the first row found is used. The copy is mutable and keeps the column order.
            Map<String, Object> campos = new LinkedHashMap<>(linhas.get(0));
            // The key is already carried in registroId.
            campos.remove(colunaChave);
            campos.remove("atualizado_em"); // o carimbo vai na mudança, não no registro
            campos.remove("id");            // chave local nunca cruza a fronteira
            // These columns are removed only when present and null; a filled value always travels.
            for (String coluna : COLUNAS_QUE_SO_VIAJAM_PREENCHIDAS) {
                if (campos.containsKey(coluna) && campos.get(coluna) == null) campos.remove(coluna);
            }
            // With nothing left after the removals, no change is recorded.
            if (campos.isEmpty()) return;
            anotar(tabela, registroId, campos);
        } catch (Exception e) {
            // Quem chamou não pode cair por causa da anotação. Fica o aviso.
            log.warn("Não consegui anotar a linha {} de {} para sincronizar: {}",
                    registroId, tabela, e.getMessage());
        }
    }
}
