/*
 * Checks a fresh database before any owner exists. Health answers 200 and the state asks for an
 * owner. Creating one returns the user with profile DONO and clears the flag. After that, signing
 * in works, a wrong password gets 401, and a second first-owner request gets 403.
 */
package br.com.norberel.pdv.acesso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.norberel.pdv.ProgramaNoAr;

import java.util.Map;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Banco novo: o primeiro dono é criado e entra. Roda antes das outras classes do programa no ar. */
@Order(1)
class PrimeiroDonoTest extends ProgramaNoAr {

    @Test
    void bancoNovoPedeODonoQueDepoisEntra() {
        assertEquals(200, chama("GET", "/api/saude", null, null).status());
        assertTrue(chama("GET", "/api/acesso/estado", null, null).corpo().path("precisaDefinirDono").asBoolean());

        var criado = chama("POST", "/api/acesso/primeiro-dono",
                Map.of("nome", "Dona Ana", "login", "dono", "senha", "senha-do-dono"), null);
        assertEquals(200, criado.status());
        // The created owner comes nested under "usuario".
        assertEquals("DONO", criado.corpo().path("usuario").path("perfil").asText());
        assertFalse(chama("GET", "/api/acesso/estado", null, null).corpo().path("precisaDefinirDono").asBoolean());

        // The flag is now false, so dono() skips creation and only signs in.
        String token = dono();
        assertEquals("dono", chama("GET", "/api/acesso/eu", null, token).corpo().path("login").asText());
        assertEquals(401, chama("POST", "/api/acesso/entrar",
                Map.of("login", "dono", "senha", "senha-errada"), null).status());
        assertEquals(403, chama("POST", "/api/acesso/primeiro-dono",
                Map.of("nome", "Outro", "login", "outro", "senha", "outra-senha"), null).status());
    }
}
