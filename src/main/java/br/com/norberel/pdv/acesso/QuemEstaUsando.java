package br.com.norberel.pdv.acesso;

import java.util.Optional;

/**
 * O usuário do pedido atual, posto pelo {@link FiltroDeAcesso} num
 * {@link ThreadLocal} e retirado ao fim do pedido.
 */
public final class QuemEstaUsando {

    private static final ThreadLocal<Usuario> ATUAL = new ThreadLocal<>();

    private QuemEstaUsando() {}

    static void definir(Usuario usuario) {
        ATUAL.set(usuario);
    }

    static void limpar() {
        ATUAL.remove();
    }

    public static Optional<Usuario> agora() {
        return Optional.ofNullable(ATUAL.get());
    }

    /** Id do usuário deste pedido, ou null sem usuário. */
    public static Long id() {
        return agora().map(Usuario::id).orElse(null);
    }
}
