package br.com.norberel.pdv.acesso;

/** Recusa de acesso: o código diz o que houve, a mensagem diz o que fazer. */
public class AcessoNegado extends RuntimeException {

    private final String codigo;

    public AcessoNegado(String codigo, String mensagem) {
        super(mensagem);
        this.codigo = codigo;
    }

    public String codigo() {
        return codigo;
    }
}
