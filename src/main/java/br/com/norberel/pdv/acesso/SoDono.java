package br.com.norberel.pdv.acesso;

/** A porta das coisas de dono: ninguém passa se quem está usando não é dono. */
public final class SoDono {

    private SoDono() {}

    public static void exigir(String oQue) {
        // With nobody signed in, or with a non-owner, the result is the same so_dono code; only
        // the message differs.
        if (QuemEstaUsando.agora().isEmpty()) {
            throw new AcessoNegado("so_dono", oQue + " é coisa do dono. Entre com o login dele.");
        }
        QuemEstaUsando.agora().ifPresent(quem -> {
            if (!quem.perfil().ehDono()) {
                throw new AcessoNegado("so_dono", oQue + " é coisa do dono. Peça a ele, ou entre com o login dele.");
            }
        });
    }
}
