package br.com.norberel.pdv.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Apaga o <strong>histórico transacional</strong> — vendas, estoque, pagamentos e a
 * própria auditoria — deixando de pé o <strong>cadastro</strong>.
 *
 * <p>Serve para a implantação, antes da primeira nota valendo.</p>
 *
 * <p><strong>O que este não pode apagar:</strong> NFC-e em produção. A nota é documento
 * fiscal; por isso a operação recusa quando existir nota emitida em produção.</p>
 *
 * <p>Faz uma cópia do banco antes de apagar. Não há desfazer depois disto.</p>
 */
@Service
public class RecomecoDoZero {

    private static final Logger log = LoggerFactory.getLogger(RecomecoDoZero.class);

    /** Tabelas apagadas, nesta ordem: os filhos antes dos pais. */
    private static final List<String> HISTORICO = List.of(
            // filhos de vendas
            "devolucao_itens", "devolucoes", "vasilhame_movimentos", "liberacoes",
            "venda_pagamentos", "venda_itens", "vendas",
            // fiado, contas e consignado
            "consignacao_itens", "consignacoes", "conta_baixas", "contas",
            // compras e inventários
            "entradas_por_chave", "distribuicao_consultas", "entrada_nf_itens", "entradas_nf",
            "inventario_itens", "inventarios",
            // estoque e custo
            "estoque_movimentos", "estoque_saldo", "produto_lotes", "contagem_pendencias",
            "produto_custo_historico",
            // caixa
            "caixa_movimentos", "caixa_sessoes",
            // fiscal — só chega aqui o que NÃO está em produção (ver o guarda abaixo)
            "nfce_eventos", "nfce_fila", "nfce_trilha", "nfce", "nfce_inutilizacoes",
            // a auditoria vem por último
            "auditoria");

    private final JdbcClient jdbc;
    private final String caminhoDoBanco;

    public RecomecoDoZero(JdbcClient jdbc, @Value("${pdv.banco.caminho:pdv.db}") String caminhoDoBanco) {
        this.jdbc = jdbc;
        this.caminhoDoBanco = caminhoDoBanco;
    }

    public record Resultado(String copiaDeSeguranca, Map<String, Integer> apagados) {}

    /** Lançada quando há NFC-e emitida em produção. */
    public static class HaNotaDeProducao extends IllegalStateException {
        public HaNotaDeProducao(String mensagem) { super(mensagem); }
    }

    @Transactional
    public Resultado executar() {
        // 0) descarrega o WAL no arquivo principal. Tem de ser o primeiro comando da transação:
        // depois de uma leitura nela, o SQLite recusa o checkpoint (SQLITE_LOCKED).
        jdbc.sql("PRAGMA wal_checkpoint(TRUNCATE)").query().listOfRows();

        // 1) a trava fiscal vem ANTES de qualquer DELETE
        long deProducao = jdbc.sql("SELECT COUNT(*) FROM nfce WHERE ambiente = 1")
                .query(Long.class).single();
        // Rows with ambiente = 1 are the production notes, and one is enough to refuse. This runs
        // before the copy and the deletes, so a refusal writes no backup file and changes nothing.
        if (deProducao > 0) {
            throw new HaNotaDeProducao("Há " + deProducao + " NFC-e emitida(s) em produção por"
                    + " este sistema. Elas são documento fiscal e não podem ser apagadas — o"
                    + " recomeço do zero é só para a implantação, antes da primeira nota valendo.");
        }

        // 2) cópia do arquivo, com o WAL descarregado antes
        String copia = copiaDeSeguranca();

        // 3) apaga, e conta o que saiu de cada tabela
        LinkedHashMap<String, Integer> apagados = new LinkedHashMap<>();
        // Tables are emptied in HISTORICO order, so child rows go before their parents. A failing
        // table only logs a warning and the loop moves on. Empty and failed tables are left out of
        // the map, so its size counts only tables that actually lost rows.
        for (String tabela : HISTORICO) {
            try {
                int n = jdbc.sql("DELETE FROM " + tabela).update();
                if (n > 0) apagados.put(tabela, n);
            } catch (RuntimeException e) {
                // por exemplo, tabela que esta instalação não tem
                log.warn("Não consegui limpar {}: {}", tabela, e.getMessage());
            }
        }

        log.info("Recomeço do zero: {} tabelas limpas, cópia em {}", apagados.size(), copia);
        return new Resultado(copia, apagados);
    }

    /**
     * Cópia binária do banco ao lado do original.
     *
     * <p>{@link #executar} já descarregou o WAL no arquivo principal (o {@code TRUNCATE}).</p>
     */
    private String copiaDeSeguranca() {
        Path origem = Path.of(caminhoDoBanco.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        // A missing file returns a text instead of a path, and Resultado.copiaDeSeguranca then
        // holds that text.
        if (!Files.exists(origem)) {
            // sem arquivo no disco, não há o que copiar
            return "(banco em memória — sem cópia)";
        }
        // The timestamp goes down to the second: pdv.db becomes
        // pdv.db.antes-do-recomeco-yyyy-MM-dd-HHmmss. Because of REPLACE_EXISTING, two runs in the
        // same second overwrite the same copy.
        String carimbo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss"));
        Path destino = origem.resolveSibling(origem.getFileName() + ".antes-do-recomeco-" + carimbo);
        try {
            Files.copy(origem, destino, StandardCopyOption.REPLACE_EXISTING);
            return destino.toString();
        } catch (IOException e) {
            // A failed copy aborts executar before any DELETE runs.
            throw new java.io.UncheckedIOException("Não consegui fazer a cópia de segurança", e);
        }
    }
}
