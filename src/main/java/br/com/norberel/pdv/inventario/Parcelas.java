package br.com.norberel.pdv.inventario;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * O cálculo da contagem: para cada setor, a quantidade que vale é a da
 * ÚLTIMA assinatura que substituiu, somada às que vieram depois dela.
 *
 * Quando essa substituição troca uma contagem que incluía outra pessoa
 * por um total diferente, a parcela sai marcada com divergência de
 * pessoas.
 *
 * Puro: entra lançamento, sai parcela. Mesma entrada, mesma saída.
 */
public final class Parcelas {

    /** A contagem que vale de um setor. */
    public record Parcela(String setorUid, long quantidadeMilesimo, String instante,
                          List<Lancamentos.Validade> validades, long semDataMilesimo,
                          boolean divergenciaDePessoas) { }

    /**
     * Ties on contadoEm are broken by uid so the same entries always give the same order and the
     * same result. contadoEm is compared as text, so the order is only right while all values
     * share one format.
     */
    private static final Comparator<Lancamentos.Lancamento> ORDEM_DE_CONTAGEM =
            Comparator.comparing(Lancamentos.Lancamento::contadoEm)
                    .thenComparing(Lancamentos.Lancamento::uid);

    private Parcelas() { }

    /**
     * A contagem de um produto num inventário, uma parcela por setor, em
     * ordem de setor. Entram só os lançamentos que valem.
     */
    public static List<Parcela> calcular(List<Lancamentos.Lancamento> validosDoProduto) {
        Map<String, List<Lancamentos.Lancamento>> porSetor = new TreeMap<>();
        for (Lancamentos.Lancamento l : validosDoProduto) {
            porSetor.computeIfAbsent(l.setorUid(), s -> new ArrayList<>()).add(l);
        }
        List<Parcela> parcelas = new ArrayList<>();
        porSetor.forEach((setor, lancamentos) -> {
            lancamentos.sort(ORDEM_DE_CONTAGEM);
            parcelas.add(doSetor(setor, lancamentos));
        });
        return parcelas;
    }

    private static Parcela doSetor(String setor, List<Lancamentos.Lancamento> emOrdem) {
        int base = ultimaBase(emOrdem);
        List<Lancamentos.Lancamento> valem = emOrdem.subList(base, emOrdem.size());
        long quantidade = soma(valem);

        Map<String, Long> porData = new TreeMap<>();
        long comData = 0;
        for (Lancamentos.Lancamento l : valem) {
            for (Lancamentos.Validade v : l.validades()) {
                porData.merge(v.validade(), v.quantidadeMilesimo(), Long::sum);
                comData += v.quantidadeMilesimo();
            }
        }
        List<Lancamentos.Validade> validades = new ArrayList<>();
        porData.forEach((data, q) -> validades.add(new Lancamentos.Validade(data, q)));

        // valem is never empty, because calcular only passes sectors that have at least one entry.
        // The undated part is clamped at 0 when the dated quantities exceed the total.
        return new Parcela(setor, quantidade, valem.get(0).contadoEm(), validades,
                Math.max(quantidade - comData, 0), trocouODeOutraPessoa(emOrdem, base, quantidade));
    }

    /** O índice da última assinatura que substituiu (modo diferente de somar): a contagem recomeça dali. */
    private static int ultimaBase(List<Lancamentos.Lancamento> emOrdem) {
        // Scans from the end. Any modo other than "somar", including null, is a replacement.
        // Example: [replace 10, add 2, replace 5, add 1] gives base 2 and a quantity of 5 + 1 = 6.
        for (int i = emOrdem.size() - 1; i >= 0; i--) {
            if (!"somar".equals(emOrdem.get(i).modo())) return i;
        }
        return 0; // todos somaram: vale tudo
    }

    /**
     * Se a última substituição trocou uma contagem que incluía outra
     * pessoa por um total diferente.
     */
    private static boolean trocouODeOutraPessoa(List<Lancamentos.Lancamento> emOrdem, int base, long quantidadeAgora) {
        // Base 0 means either everything was added or the first entry is the replacement. Either
        // way, nothing earlier was discarded.
        if (base == 0) return false; // não substituiu ninguém
        List<Lancamentos.Lancamento> antes = emOrdem.subList(0, base);
        // What was valid before the replacement follows the same rule, applied to the entries
        // before it. Example: A counts 10 and then B replaces it with 8, so the flag is set. If B
        // replaces it with 10, the flag stays off.
        List<Lancamentos.Lancamento> valiam = antes.subList(ultimaBase(antes), antes.size());
        Lancamentos.Lancamento quemTrocou = emOrdem.get(base);
        boolean deOutraPessoa = valiam.stream().anyMatch(l -> !mesmaPessoa(l, quemTrocou));
        return deOutraPessoa && soma(valiam) != quantidadeAgora;
    }

    private static boolean mesmaPessoa(Lancamentos.Lancamento a, Lancamentos.Lancamento b) {
        if (a.usuarioId() != null && b.usuarioId() != null) return a.usuarioId().equals(b.usuarioId());
        // If either id is null, names decide. Two null names count as the same person.
        return Objects.equals(a.usuarioNome(), b.usuarioNome()); // sem id: compara pelo nome
    }

    private static long soma(List<Lancamentos.Lancamento> lancamentos) {
        return lancamentos.stream().mapToLong(Lancamentos.Lancamento::quantidadeMilesimo).sum();
    }
}
