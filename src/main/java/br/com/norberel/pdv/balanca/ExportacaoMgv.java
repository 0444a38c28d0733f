package br.com.norberel.pdv.balanca;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Grava o arquivo ITENSMGV.TXT (layout MGV6, {@link ItensMgv6}) na pasta configurada das balanças,
 * sozinho. A cada 30s confere se a carga de produtos mudou desde a última gravação e, se mudou,
 * grava de novo. Não roda quando a origem é a nuvem.
 *
 * <p>A assinatura se mede em cima do texto gravado, então uma edição que não muda nada da etiqueta
 * não regrava o arquivo à toa.
 */
@Component
public class ExportacaoMgv {

    private static final Logger log = LoggerFactory.getLogger(ExportacaoMgv.class);

    /** Pasta onde o arquivo é gravado. */
    static final String PASTA = "balanca.pasta_mgv";
    /** Departamento que vai em cada item do arquivo. */
    static final String DEPARTAMENTO = "balanca.departamento_mgv";
    /**
     * Holds the SHA-256 of the last text written. While it matches the current text and the file
     * exists in the configured folder, nothing is rewritten.
     */
    static final String ULTIMA_ASSINATURA = "balanca.mgv_assinatura";
    static final String EXPORTADO_EM = "balanca.mgv_exportado_em";
    /** Último erro de gravação. */
    static final String ULTIMO_ERRO = "balanca.mgv_ultimo_erro";
    static final String ARQUIVO = "ITENSMGV.TXT";
    /**
     * Used as the default folder only on Windows. Elsewhere the default is empty, so nothing is
     * exported until PASTA is set.
     */
    static final String PASTA_PADRAO_WINDOWS = "C:\\Balança";

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    /** Injetar o dia permite testar sem depender do relógio. */
    private final java.util.function.Supplier<LocalDate> hoje;
    private final String pastaPadrao;

    @Autowired
    public ExportacaoMgv(JdbcClient jdbc, ConfiguracaoServico configuracoes) {
        this(jdbc, configuracoes, LocalDate::now,
                System.getProperty("os.name", "").toLowerCase().contains("win") ? PASTA_PADRAO_WINDOWS : "");
    }

    ExportacaoMgv(JdbcClient jdbc, ConfiguracaoServico configuracoes,
            java.util.function.Supplier<LocalDate> hoje, String pastaPadrao) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.hoje = hoje;
        this.pastaPadrao = pastaPadrao;
    }

    /**
     * The first run comes 20 s after start and each next one 30 s after the previous ends, so runs
     * never overlap.
     */
    @Scheduled(initialDelay = 20_000, fixedDelay = 30_000)
    public void verificar() {
        try {
            exportarSeMudou();
        } catch (RuntimeException | IOException e) {
            // Não derruba o agendamento, mas guarda o erro na configuração pra ficar visível.
            configuracoes.grava(ULTIMO_ERRO, hoje.get() + ": " + e.getMessage());
            log.error("Não consegui gravar o {} para o MGV", ARQUIVO, e);
        }
    }

    /**
     * Confere e, se a carga mudou, grava.
     *
     * @return true se gravou agora; false se não tinha o que fazer (nuvem, sem pasta, sem itens ou igual).
     */
    boolean exportarSeMudou() throws IOException {
        if (Origem.qualSou(configuracoes) == Origem.Qual.NUVEM) {
            return false;
        }
        String pasta = configuracoes.texto(PASTA, pastaPadrao);
        if (pasta == null || pasta.isBlank()) {
            return false;
        }
        List<ItensMgv6.Item> itens = itens();
        if (itens.isEmpty()) {
            return false;
        }

        String conteudo = ItensMgv6.arquivo(itens);
        String assinatura = assinatura(conteudo);
        Path destino = Path.of(pasta).resolve(ARQUIVO);
        // With no stored signature this never matches, so the first run always writes.
        if (Files.exists(destino) && assinatura.equals(configuracoes.texto(ULTIMA_ASSINATURA, ""))) {
            return false;
        }

        Files.createDirectories(destino.getParent());
        // Grava num temporário e move por cima, pra ninguém ler o arquivo pela metade.
        Path temporario = destino.resolveSibling(ARQUIVO + ".tmp");
        Files.write(temporario, conteudo.getBytes(StandardCharsets.ISO_8859_1));
        // Fails if the file system cannot move atomically. The error then reaches verificar, and
        // the .tmp file may stay behind.
        Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);

        // The signature is saved only after the move succeeds. Any failure above keeps the old
        // one, so the write is retried on the next cycle.
        configuracoes.grava(ULTIMA_ASSINATURA, assinatura);
        configuracoes.grava(EXPORTADO_EM, LocalDateTime.now().withNano(0).toString());
        configuracoes.grava(ULTIMO_ERRO, "");
        log.info("{} gravado em {} com {} itens de balança", ARQUIVO, destino.getParent(), itens.size());
        return true;
    }

    /**
     * Os produtos ativos com PLU de balança, ordenados pelo PLU, com o preço de promoção quando
     * ela vale no dia.
     */
    List<ItensMgv6.Item> itens() {
        // Every item gets the same department, 1 when unset; only items sold by KG are weighable.
        int departamento = (int) configuracoes.inteiro(DEPARTAMENTO, 1);
        // ISO yyyy-MM-dd text compared with the first 10 chars of the promo dates. Text order
        // matches date order in this format.
        String dia = hoje.get().toString();
        // A promotion counts only with a positive price and a start date, inclusive at both ends.
        // A null end means it has no end date.
        return jdbc.sql("""
                SELECT p.balanca_plu, p.descricao, p.unidade_venda,
                       COALESCE(p.balanca_validade_dias, 0) AS validade,
                       CASE WHEN p.promo_preco_cent > 0
                                 AND p.promo_inicio IS NOT NULL AND substr(p.promo_inicio, 1, 10) <= :dia
                                 AND (p.promo_fim IS NULL OR substr(p.promo_fim, 1, 10) >= :dia)
                            THEN p.promo_preco_cent
                            ELSE p.preco_venda_cent END AS preco
                  FROM produtos p
                 WHERE p.balanca_plu IS NOT NULL AND p.ativo = 1
                 ORDER BY p.balanca_plu
                """)
                .param("dia", dia)
                .query((rs, n) -> new ItensMgv6.Item(departamento,
                        "KG".equalsIgnoreCase(rs.getString("unidade_venda")),
                        rs.getInt("balanca_plu"), rs.getLong("preco"),
                        rs.getInt("validade"), rs.getString("descricao")))
                .list();
    }

    /** SHA-256 do conteúdo, em hexadecimal. */
    private static String assinatura(String conteudo) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(conteudo.getBytes(StandardCharsets.ISO_8859_1));
            // 64 lowercase hex chars, compared as text with the stored value.
            return java.util.HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
