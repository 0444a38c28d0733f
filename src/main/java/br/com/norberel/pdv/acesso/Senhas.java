package br.com.norberel.pdv.acesso;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Senha do usuário em forma que ninguém consegue ler de volta.
 *
 * <p>A senha que fica no banco não é a senha de verdade – é um resumo dela, calculado pelo
 * PBKDF2 com sorteio de 16 bytes (o "sal"). Pra conferir, refaz a conta com a senha que
 * digitaram e o sal guardado e compara.
 *
 * <p>O mesmo sorteio também gera tokens aleatórios ({@link #segredoNovo(int)}), em base 64 de
 * URL e sem enfeite.
 */
public final class Senhas {

    private static final String ALGORITMO = "PBKDF2WithHmacSHA256";
    /**
     * New hashes use this count, but confere reads the count written inside each stored value, so
     * changing it does not invalidate existing passwords.
     */
    private static final int RODADAS = 600_000;
    private static final int BITS_DA_CHAVE = 256;
    private static final int BYTES_DE_SAL = 16;
    private static final int MINIMO = 8;

    /** Guarda como "$pbkdf2-sha256$rodadas$sal:chave", sal e chave em base 64 sem enfeite. */
    private static final String MARCA = "$pbkdf2-sha256$";

    private static final SecureRandom SORTEIO = new SecureRandom();

    private Senhas() {}

    public static String embaralhar(String senha) {
        if (senha == null || senha.length() < MINIMO) {
            throw new IllegalArgumentException("A senha precisa ter pelo menos " + MINIMO + " caracteres.");
        }
        byte[] sal = new byte[BYTES_DE_SAL];
        SORTEIO.nextBytes(sal);
        byte[] chave = derivar(senha, sal, RODADAS);
        Base64.Encoder b64 = Base64.getEncoder().withoutPadding();
        // 16 salt bytes give 22 base 64 characters and the 32-byte key gives 43, e.g.
        // "$pbkdf2-sha256$600000$" + 22 chars + ":" + 43 chars.
        return MARCA + RODADAS + "$" + b64.encodeToString(sal) + ":" + b64.encodeToString(chave);
    }

    /** Compara a senha digitada com o resumo guardado, sem deixar o cronômetro entregar nada. */
    public static boolean confere(String senha, String guardado) {
        if (senha == null || guardado == null || !guardado.startsWith(MARCA)) {
            return false;
        }
        try {
            // Limit 2 keeps everything after the first "$" together; if a part is missing, the
            // array index throws and the catch below returns false.
            String[] partes = guardado.substring(MARCA.length()).split("\\$", 2);
            int rodadas = Integer.parseInt(partes[0]);
            String[] salEChave = partes[1].split(":", 2);
            Base64.Decoder b64 = Base64.getDecoder();
            byte[] sal = b64.decode(salEChave[0]);
            byte[] chaveGuardada = b64.decode(salEChave[1]);
            byte[] chaveTestada = derivar(senha, sal, rodadas);
            // isEqual does not stop at the first differing byte, so response time reveals nothing
            // about how much of the key matched.
            return MessageDigest.isEqual(chaveGuardada, chaveTestada);
        } catch (RuntimeException formatoInvalido) {
            return false;
        }
    }

    /** Usuário ainda sem senha: o que está guardado não é um resumo com a marca. */
    public static boolean semSenhaDefinida(String guardado) {
        // Null, the first-access placeholder and any other value without the mark all count as "no
        // password yet".
        return guardado == null || !guardado.startsWith(MARCA);
    }

    private static byte[] derivar(String senha, byte[] sal, int rodadas) {
        try {
            PBEKeySpec especificacao = new PBEKeySpec(senha.toCharArray(), sal, rodadas, BITS_DA_CHAVE);
            return SecretKeyFactory.getInstance(ALGORITMO).generateSecret(especificacao).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("Não consegui embaralhar a senha", e);
        }
    }

    // ---- token e resumo do token ----

    /** Sorteia um segredo novo (base 64 de URL, sem "="). */
    static String segredoNovo(int bytesDeEntropia) {
        byte[] cru = new byte[bytesDeEntropia];
        SORTEIO.nextBytes(cru);
        // The URL alphabet lets the token travel in headers and URLs without escaping; 32 bytes
        // become 43 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(cru);
    }

    /** Resumo SHA-256 (base 64 padrão, sem "=") do token. */
    static String resumoDoToken(String token) {
        try {
            // No salt here: the same token must always give the same digest, because sessions are
            // looked up by equality on it. A null token ends as IllegalStateException, so callers
            // check for null first.
            byte[] resumo = MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().withoutPadding().encodeToString(resumo);
        } catch (Exception e) {
            throw new IllegalStateException("Não consegui resumir o token", e);
        }
    }
}
