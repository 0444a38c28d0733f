package br.com.norberel.pdv.inventario;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

/**
 * A conta do inventário: o contado contra o que os movimentos depois da contagem mudaram e
 * contra o que o sistema dizia naquela hora.
 *
 * <p>Os instantes são textos no formato do banco ({@link Hora#NO_BANCO}), comparados como texto.
 *
 * <p>Função pura: não lê nem escreve no banco; os movimentos chegam pela interface
 * {@link Movimentos}.
 */
public final class Conciliacao {

    /** Os movimentos do produto, por instante. */
    public interface Movimentos {

        /** Soma das vendas depois de {@code tVenda}. */
        long vendaDepois(String tVenda);

        /** Soma dos outros movimentos depois de {@code desde}. */
        long outrosDepois(String desde);

        /** Houve outro movimento entre {@code tPrimeiro} e {@code tUltimo}? */
        boolean outrosEntre(String tPrimeiro, String tUltimo);
    }

    /** Uma parcela e se o setor dela é área de venda. */
    public record ParcelaNoSetor(Parcelas.Parcela parcela, boolean areaDeVenda) {
    }

    /**
     * O produto inteiro.
     *
     * @param contado           a soma de todas as parcelas de todos os setores.
     * @param tPrimeiro         o instante da primeira parcela.
     * @param tUltimo           o instante da última parcela.
     * @param tVenda            a primeira contagem na área de venda, ou {@code tPrimeiro} se não
     *                          houver nenhuma.
     * @param saldoFinal        {@code contado + movVenda + movOutros}.
     * @param sistemaNaContagem {@code saldoAtual − movVenda − movOutros}: o que o sistema
     *                          dizia no instante da contagem.
     * @param diferenca         {@code contado − sistemaNaContagem}.
     */
    public record Resultado(
            long contado,
            String tPrimeiro,
            String tUltimo,
            String tVenda,
            long movVenda,
            long movOutros,
            long saldoFinal,
            long sistemaNaContagem,
            long diferenca,
            boolean movimentoNaJanela,
            long minutosEntreSetores) {
    }

    /**
     * Only static methods; no instances.
     */
    private Conciliacao() {
    }

    /**
     * @param parcelas    as parcelas do produto.
     * @param saldoAtual  o saldo de agora.
     * @param movimentos  os movimentos do produto.
     * @throws IllegalArgumentException produto sem parcela.
     */
    public static Resultado calcular(List<ParcelaNoSetor> parcelas, long saldoAtual, Movimentos movimentos) {
        // An empty list throws instead of returning a zero count with no instants.
        if (parcelas.isEmpty()) {
            throw new IllegalArgumentException("Não há o que conciliar: produto sem parcela.");
        }

        long contado = 0;
        String tPrimeiro = null;
        String tUltimo = null;
        String tVenda = null;   // a menor área-de-venda — independente da posição do loop

        for (ParcelaNoSetor p : parcelas) {
            String t = p.parcela().instante();
            contado += p.parcela().quantidadeMilesimo();
            // Comparing as text gives time order only because the database format sorts that way.
            // A format without zero padding would break the minimum and maximum.
            if (tPrimeiro == null || t.compareTo(tPrimeiro) < 0) {
                tPrimeiro = t;
            }
            if (tUltimo == null || t.compareTo(tUltimo) > 0) {
                tUltimo = t;
            }
            // The earliest sales-area parcel wins, whatever its position in the list.
            if (p.areaDeVenda() && (tVenda == null || t.compareTo(tVenda) < 0)) {
                tVenda = t;
            }
        }
        if (tVenda == null) {
            // Nenhuma parcela na área de venda: o corte é a primeira contagem.
            tVenda = tPrimeiro;
        }

        // Sales count from the sales-area count onward, and other movements from the first count.
        // Example: contado 10000, movVenda -2000, movOutros 500 gives saldoFinal 8500. With
        // saldoAtual 9000, sistemaNaContagem is 10500 and diferenca is -500.
        long movVenda = movimentos.vendaDepois(tVenda);
        long movOutros = movimentos.outrosDepois(tPrimeiro);
        long saldoFinal = contado + movVenda + movOutros;
        long sistemaNaContagem = saldoAtual - movVenda - movOutros;

        return new Resultado(contado, tPrimeiro, tUltimo, tVenda,
                movVenda, movOutros, saldoFinal, sistemaNaContagem, contado - sistemaNaContagem,
                movimentos.outrosEntre(tPrimeiro, tUltimo),
                minutosEntre(tPrimeiro, tUltimo));
    }

    /** Minutos entre dois instantes no formato do banco. */
    private static long minutosEntre(String tPrimeiro, String tUltimo) {
        // toMinutes truncates: 90 seconds is 1 minute. Text not in Hora.NO_BANCO throws
        // DateTimeParseException.
        return Duration.between(
                LocalDateTime.parse(tPrimeiro, Hora.NO_BANCO),
                LocalDateTime.parse(tUltimo, Hora.NO_BANCO)).toMinutes();
    }
}
