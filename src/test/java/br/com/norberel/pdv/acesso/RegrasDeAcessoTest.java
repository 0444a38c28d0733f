/*
 * Exercises access rules directly on the classes, with no web server. It covers password hashing,
 * lockout, the last-owner guard, session expiry and route classification. One database in a
 * class-wide temp folder, plus one ConfiguracaoServico and one Usuarios, is built once and shared
 * by every test. The lockout test assumes the owner it creates gets id 1, which holds only if no
 * user was created before it in this database.
 */
package br.com.norberel.pdv.acesso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.config.BancoConfig;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Anotador;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.simple.JdbcClient;

/** As regras de senha, tranca, último dono e rotas do dono, sem o programa no ar. */
class RegrasDeAcessoTest {

    /**
     * Static, so the folder and database file live for the whole class rather than per test.
     */
    @TempDir
    static Path pasta;
    static JdbcClient jdbc;
    static ConfiguracaoServico cfg;
    static Usuarios usuarios;

    @BeforeAll
    static void bancoNovo() {
        // Builds the data source directly from BancoConfig, with no Spring context.
        jdbc = JdbcClient.create(new BancoConfig().dataSource(pasta.resolve("pdv.db").toString()));
        cfg = new ConfiguracaoServico(jdbc);
        usuarios = new Usuarios(jdbc, new Anotador(jdbc, cfg));
    }

    @Test
    void senhaGuardadaEmPbkdf2ComSalNovoEConferidaPelasRodadasGuardadas() {
        String a = Senhas.embaralhar("segredo-123");
        String b = Senhas.embaralhar("segredo-123");
        // Salt and hash are 22 and 43 unpadded Base64 characters, the lengths of 16 and 32 bytes.
        // The two calls differ because each draws a new salt, yet both verify.
        assertTrue(a.matches("\\$pbkdf2-sha256\\$600000\\$[A-Za-z0-9+/]{22}:[A-Za-z0-9+/]{43}"), a);
        assertNotEquals(a, b);
        assertTrue(Senhas.confere("segredo-123", a));
        assertFalse(Senhas.confere("segredo-124", a));
        // A seven-character password is refused.
        assertThrows(IllegalArgumentException.class, () -> Senhas.embaralhar("1234567"));
        // quem ainda não tem senha (o marcador do primeiro acesso) nunca confere
        assertTrue(Senhas.semSenhaDefinida("TROCAR_NO_PRIMEIRO_ACESSO"));
        assertFalse(Senhas.confere("TROCAR_NO_PRIMEIRO_ACESSO", "TROCAR_NO_PRIMEIRO_ACESSO"));
        // A malformed stored hash yields false instead of throwing.
        assertFalse(Senhas.confere("x", "$pbkdf2-sha256$lixo"));
    }

    @Test
    void trancaNasTentativasConfiguradasESobraSempreUmDono() throws Exception {
        // True only while this shared database has no owner.
        assertTrue(usuarios.precisaDefinirDono());
        usuarios.definirPrimeiroDono("Dona", "Dona", "senha-da-dona");
        assertFalse(usuarios.precisaDefinirDono());
        // Stored as "dona", yet "DONA" is accepted at sign-in.
        assertEquals("dona", usuarios.conferir("DONA", "senha-da-dona").login());

        // With the limit at 2, two wrong answers give "nao_confere" and the third attempt, even
        // correct, gives "aguarde".
        cfg.grava("acesso.tentativas_ate_bloquear", "2");
        Usuario op = usuarios.criar("Op", "op", "senha-do-op", Perfil.OPERADOR);
        assertEquals("nao_confere", assertThrows(AcessoNegado.class, () -> usuarios.conferir("op", "errada-1")).codigo());
        assertEquals("nao_confere", assertThrows(AcessoNegado.class, () -> usuarios.conferir("op", "errada-2")).codigo());
        assertEquals("aguarde", assertThrows(AcessoNegado.class, () -> usuarios.conferir("op", "senha-do-op")).codigo());
        usuarios.reativar(op.id());
        assertEquals(op.id(), usuarios.conferir("op", "senha-do-op").id());
        // erros ao mesmo tempo contam um a um
        for (var erro : Executors.newFixedThreadPool(4).invokeAll(Collections.nCopies(4,
                () -> assertThrows(AcessoNegado.class, () -> usuarios.conferir("op", "errada-3"))))) erro.get();
        // Four concurrent failures against a limit of 2 must leave the account locked.
        assertEquals("aguarde", assertThrows(AcessoNegado.class, () -> usuarios.conferir("op", "senha-do-op")).codigo());
        usuarios.reativar(op.id());
        // a senha errada do supervisor na liberação conta pro mesmo tranco; a certa zera a conta
        Liberacoes liberacoes = new Liberacoes(jdbc, cfg, usuarios);
        // Trace with limit 2: wrong makes 1, right resets to 0, wrong makes 1, wrong makes 2 and
        // locks, so even the right password then fails.
        assertFalse(liberacoes.autorizar("desconto", "dona", "errada-1", op.id(), null, null, null).liberado());
        assertTrue(liberacoes.autorizar("desconto", "dona", "senha-da-dona", op.id(), null, null, null).liberado());
        assertFalse(liberacoes.autorizar("desconto", "dona", "errada-2", op.id(), null, null, null).liberado());
        assertFalse(liberacoes.autorizar("desconto", "dona", "errada-3", op.id(), null, null, null).liberado());
        assertFalse(liberacoes.autorizar("desconto", "dona", "senha-da-dona", op.id(), null, null, null).liberado());
        // Unlocks the owner, assumed to be id 1.
        usuarios.reativar(1);

        // o único dono não cai para operador nem é desativado; com outro dono, pode
        assertEquals("ultimo_dono", assertThrows(AcessoNegado.class,
                () -> usuarios.renomear(1, "Dona", Perfil.OPERADOR)).codigo());
        assertEquals("ultimo_dono", assertThrows(AcessoNegado.class, () -> usuarios.desativar(1)).codigo());
        // With the operator promoted to owner, the original owner can be deactivated. A
        // deactivated user gets "nao_confere", not a separate code.
        usuarios.renomear(op.id(), "Op", Perfil.DONO);
        usuarios.desativar(1);
        assertEquals("nao_confere", assertThrows(AcessoNegado.class,
                () -> usuarios.conferir("dona", "senha-da-dona")).codigo());
        // The promoted operator is now the only active owner, so the guard applies again.
        assertEquals("ultimo_dono", assertThrows(AcessoNegado.class, () -> usuarios.desativar(op.id())).codigo());
    }

    @Test
    void sessaoDaNuvemVenceEAFaxinaApagaSoElaADaLojaFica() {
        Usuario u = usuarios.criar("Nuvem", "nuvem-1", "senha-nuvem", Perfil.OPERADOR);
        // This clock runs 10 hours behind, so sessions it opens look 10 hours old to the current
        // one.
        var ontem = new Sessoes(jdbc, usuarios, Clock.offset(Clock.systemDefaultZone(), Duration.ofHours(-10)));
        var hoje = new Sessoes(jdbc, usuarios);
        String vencida = ontem.abrir(u, "nuvem"), viva = hoje.abrir(u, "nuvem"), loja = ontem.abrir(u, "loja");
        // A 10-hour-old cloud session is already expired, while a store session of the same age
        // still resolves.
        assertTrue(hoje.quemE(vencida).isEmpty());
        assertEquals(u.id(), hoje.quemE(viva).orElseThrow().id());
        hoje.faxina();
        // Cleanup removes only the expired cloud session, leaving the live cloud one and the store
        // one.
        assertEquals(2, jdbc.sql("SELECT COUNT(*) FROM sessoes WHERE usuario_id = :u").param("u", u.id())
                .query(Integer.class).single());
        assertEquals(u.id(), hoje.quemE(loja).orElseThrow().id());
    }

    @Test
    void rotasDoDonoEAbertasDepoisDeLimparOCaminho() {
        assertTrue(Permissoes.exigeDono("PUT", "/api/configuracoes/fiscal.csc"));
        // Method case, "..", ";a=1" matrix parameters, a trailing slash and %61 (the letter a) are
        // normalized before matching.
        assertTrue(Permissoes.exigeDono("put", "/api/x/../configuracoes;a=1/empresa/"));
        assertTrue(Permissoes.exigeDono("POST", "/api/%61cesso/usuarios"));
        assertTrue(Permissoes.exigeDono("DELETE", "/api/acesso/usuarios/7"));
        assertTrue(Permissoes.exigeDono("PUT", "/api/atalhos/sangria"));
        assertTrue(Permissoes.exigeDono("PUT", "/api/produtos/7"));
        // The codes sub-route is open to operators even though editing the product itself is
        // owner-only.
        assertFalse(Permissoes.exigeDono("PUT", "/api/produtos/7/codigos"));
        assertFalse(Permissoes.exigeDono("GET", "/api/configuracoes"));
        assertFalse(Permissoes.exigeDono("GET", "/api/atalhos"));
        assertFalse(Permissoes.exigeDono("POST", "/api/liberacoes"));

        assertTrue(Permissoes.abertoSemLogin("POST", "/api/acesso/entrar/"));
        assertTrue(Permissoes.abertoSemLogin("GET", "/index.html"));
        // After resolving "..", the path is /api/acesso/eu, so an open prefix cannot be borrowed.
        // "estado-x" shows matching stops at a path boundary.
        assertFalse(Permissoes.abertoSemLogin("GET", "/api/saude/../acesso/eu"));
        assertFalse(Permissoes.abertoSemLogin("GET", "/api/acesso/estado-x"));
    }
}
