/*
 * Steps RenovacaoDoServico through each decision on whether the running server should exit to pick
 * up a newly installed jar, using a settable clock and an exit callback that only counts calls.
 * The decision goes DESLIGADA (same path for installed and running), IGUAL (same bytes),
 * AINDA_MUDANDO (file just written), CAIXA_OCUPADO (open sale with an item), then RENOVAR, and
 * DESISTIU after three exits. In these cases tique calls the exit only on RENOVAR.
 */
package br.com.norberel.pdv.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.config.RenovacaoDoServico.Decisao;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.simple.JdbcClient;

/** Quando o servidor se encerra para subir no programa novo, num banco novo só dele. */
class RenovacaoDoServicoTest {

    @Test
    void saiSoComOutraVersaoQuietaECaixaParadoEDesisteNaTerceira(@TempDir Path pasta) throws Exception {
        // A fresh database file in the temporary folder, so sales and the attempt counter start
        // empty.
        JdbcClient jdbc = JdbcClient.create(new BancoConfig().dataSource(pasta.resolve("pdv.db").toString()));
        ConfiguracaoServico cfg = new ConfiguracaoServico(jdbc);
        Path rodando = Files.write(pasta.resolve("rodando.jar"), new byte[] {1, 2, 3});
        Path instalado = Files.write(pasta.resolve("instalado.jar"), new byte[] {1, 2, 3});
        // The clock starts two minutes ahead, which makes the jars written just now look old
        // enough to have settled.
        AtomicReference<Instant> agora = new AtomicReference<>(Instant.now().plusSeconds(120));
        AtomicInteger saidas = new AtomicInteger();
        var renovacao = new RenovacaoDoServico(jdbc, cfg, instalado, rodando, agora::get, saidas::incrementAndGet);

        assertEquals(Decisao.DESLIGADA, new RenovacaoDoServico(jdbc, cfg, rodando, rodando, agora::get, () -> {}).avaliar());
        assertEquals(Decisao.IGUAL, renovacao.avaliar());
        // Different bytes make the installed jar count as another version.
        Files.write(instalado, new byte[] {4, 5, 6, 7});
        // With the clock set to the present, the file just rewritten counts as still changing.
        agora.set(Instant.now());
        assertEquals(Decisao.AINDA_MUDANDO, renovacao.avaliar());
        agora.set(Instant.now().plusSeconds(120));

        // venda aberta com item segura a saída; em espera, não
        long venda = jdbc.sql("INSERT INTO vendas (status) VALUES ('aberta') RETURNING id").query(Long.class).single();
        jdbc.sql("INSERT INTO venda_itens (venda_id, sequencia) VALUES (:v, 1)").param("v", venda).update();
        assertEquals(Decisao.CAIXA_OCUPADO, renovacao.avaliar());
        // While the till is busy, tique must not call the exit callback.
        renovacao.tique();
        assertEquals(0, saidas.get());
        jdbc.sql("UPDATE vendas SET em_espera = 1 WHERE id = :v").param("v", venda).update();

        for (int i = 1; i <= 3; i++) {
            assertEquals(Decisao.RENOVAR, renovacao.avaliar());
            renovacao.tique();
            assertEquals(i, saidas.get());
            // The attempt counter is stored as text ending in a colon and the count, e.g. ":2"
            // after the second exit.
            assertTrue(cfg.texto(RenovacaoDoServico.TENTATIVAS).orElseThrow().endsWith(":" + i));
        }
        assertEquals(Decisao.DESISTIU, renovacao.avaliar());
        renovacao.tique();
        assertEquals(3, saidas.get());
    }
}
