package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.fiscal.RateioDesconto;
import br.com.norberel.pdv.venda.Venda;
import br.com.norberel.pdv.venda.VendaItem;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Component;

/**
 * Soma o valor ESTIMADO dos tributos de uma venda a partir da tabela do IBPT
 * gravada em {@code ncm_tributos}.
 *
 * <p>A alíquota é a do NCM do produto, não a do produto em si.
 *
 * <p><b>Calcula sobre a VENDA INTEIRA, não soma cupons.</b>
 */
@Component
public class TributosAproximados {

    /** Origens que usam a alíquota de importado da tabela. */
    private static final List<String> ORIGENS_IMPORTADAS = List.of("1", "2", "6", "7");

    private final JdbcClient jdbc;

    public TributosAproximados(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /** Valores aproximados por esfera, em centavos, com a versão e o vencimento da tabela. */
    public record Resultado(long federalCent, long estadualCent, long municipalCent,
                            String versao, LocalDate venceuEm) {

        /** Sem dado: os valores ficam negativos para marcar a ausência. */
        public static Resultado semDado() {
            // -1 in every field marks "no data". totalCent() returns 0 for it.
            return new Resultado(-1, -1, -1, null, null);
        }

        public boolean vazio() {
            return federalCent < 0;
        }

        public long totalCent() {
            return vazio() ? 0 : federalCent + estadualCent + municipalCent;
        }

        /** A tabela venceu antes de {@code hoje}. */
        public boolean tabelaVencida(LocalDate hoje) {
            return venceuEm != null && venceuEm.isBefore(hoje);
        }
    }

    /**
     * Rates are in basis points: 10000 bp = 100%.
     */
    private record Aliquotas(int federalBp, int estadualBp, int municipalBp,
                             String versao, String ate) {}

    /** A venda inteira, sem o desconto da venda. */
    public Resultado de(Venda venda, LocalDate hoje) {
        return soma(venda, hoje, false);
    }

    /** A venda inteira já com o desconto da venda rateado entre os itens. */
    public Resultado comDescontoDaVenda(Venda venda, LocalDate hoje) {
        return soma(venda, hoje, true);
    }

    private Resultado soma(Venda venda, LocalDate hoje, boolean descontarVenda) {
        // Itens cancelados ficam fora; o desconto da venda, quando pedido, abate a base de cada item.
        List<VendaItem> vivos = venda.itens().stream().filter(i -> !i.cancelado()).toList();
        long[] bases = vivos.stream().mapToLong(VendaItem::totalCent).toArray();
        long somaDasBases = Arrays.stream(bases).sum();
        // The discount is capped at the sum of the bases. It is skipped when there is no discount
        // or every base is zero.
        if (descontarVenda && venda.descontoCent() > 0 && somaDasBases > 0) {
            long[] rateio = RateioDesconto.ratear(
                    Math.min(venda.descontoCent(), somaDasBases), bases);
            for (int i = 0; i < bases.length; i++) bases[i] -= rateio[i];
        }

        long f = 0, e = 0, m = 0;
        String versao = null;
        LocalDate vence = null;
        boolean achouAlgum = false;
        for (int i = 0; i < vivos.size(); i++) {
            VendaItem item = vivos.get(i);
            long base = bases[i];
            Optional<Aliquotas> a = paraOItem(item.produtoId());
            // An item without rates is left out of the total. The result is "no data" only when no
            // item had rates.
            if (a.isEmpty()) continue;

            achouAlgum = true;
            f += parcela(base, a.get().federalBp());
            e += parcela(base, a.get().estadualBp());
            m += parcela(base, a.get().municipalBp());
            // The version reported is the one from the last item that had rates.
            versao = a.get().versao();
            // O dia que IMPORTA é o da tabela que vence primeiro, não o da última linha.
            LocalDate desteItem = data(a.get().ate());
            if (desteItem != null && (vence == null || desteItem.isBefore(vence))) {
                vence = desteItem;
            }
        }
        Resultado r = !achouAlgum ? Resultado.semDado() : new Resultado(f, e, m, versao, vence);
        // An expired table yields "no data", even when rates were found. With no expiry date the
        // table never counts as expired.
        return r.tabelaVencida(hoje) ? Resultado.semDado() : r;
    }

    /** Sem produto, ou sem o NCM do produto na tabela, não há alíquotas. */
    private Optional<Aliquotas> paraOItem(Long produtoId) {
        if (produtoId == null) return Optional.empty();

        // Produto sem tributação cadastrada conta como origem nacional.
        return jdbc.sql("""
                SELECT n.aliq_nacional_bp, n.aliq_importado_bp, n.aliq_estadual_bp,
                       n.aliq_municipal_bp, n.versao, n.vigente_ate,
                       COALESCE(t.origem, '0') AS origem
                  FROM produtos p
                  JOIN ncm_tributos n ON n.codigo = p.ncm
                  LEFT JOIN produto_tributacao t ON t.produto_id = p.id
                 WHERE p.id = :id
                """)
                .param("id", produtoId)
                .query((rs, n) -> new Aliquotas(
                        ORIGENS_IMPORTADAS.contains(rs.getString("origem"))
                                ? rs.getInt("aliq_importado_bp")
                                : rs.getInt("aliq_nacional_bp"),
                        rs.getInt("aliq_estadual_bp"),
                        rs.getInt("aliq_municipal_bp"),
                        rs.getString("versao"),
                        rs.getString("vigente_ate")))
                .optional();
    }

    /** valorCent x bp / 10000 arredondado ao centavo mais proximo. */
    private static long parcela(long valorCent, int aliquotaBp) {
        // Example: 1000 cents at 1345 bp gives (1,345,000 + 5,000) / 10,000 = 135 cents, so 13.45
        // rounds up to 13.5 and then to 135 cents.
        return (valorCent * aliquotaBp + 5_000L) / 10_000L;
    }

    /** Data ISO pelos 10 primeiros caracteres; null se ausente ou ilegível. */
    private static LocalDate data(String iso) {
        try {
            // Also accepts longer timestamps by reading only the date prefix. A string shorter
            // than 10 characters throws and becomes null.
            return (iso == null || iso.isBlank()) ? null : LocalDate.parse(iso.substring(0, 10));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
