package br.com.norberel.pdv.acesso;

/**
 * Os dois perfis: operador e dono. No banco, o dono é gravado como
 * "admin"; qualquer outro valor vira operador.
 */
public enum Perfil {

    OPERADOR("operador"),
    DONO("admin");

    private final String noBanco;

    Perfil(String noBanco) {
        this.noBanco = noBanco;
    }

    public String noBanco() {
        return noBanco;
    }

    public static Perfil de(String valor) {
        return "admin".equalsIgnoreCase(valor) ? DONO : OPERADOR;
    }

    public boolean ehDono() {
        return this == DONO;
    }
}
