package br.com.norberel.pdv.inventario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** As contas puras do inventário: a conciliação com as vendas durante a contagem e as parcelas por setor. */
class RegrasDoInventarioTest {

    private static Lancamentos.Lancamento l(String uid, String setor, long qtd, String modo, String em, long pessoa,
                                            Lancamentos.Validade... validades) {
        return new Lancamentos.Lancamento(uid, "inv", setor, 1L, null, qtd, modo, List.of(validades), null, em,
                pessoa, "P" + pessoa, "celular", false);
    }

    private static Conciliacao.ParcelaNoSetor parcela(String setor, long qtd, String em, boolean areaDeVenda) {
        return new Conciliacao.ParcelaNoSetor(new Parcelas.Parcela(setor, qtd, em, List.of(), qtd, false), areaDeVenda);
    }

    /** Movimentos de mentira: vendas e outros fixos, e anota a partir de que instante cada soma foi pedida. */
    private static final class Livro implements Conciliacao.Movimentos {
        final List<String> pedidos = new ArrayList<>();
        final long vendas;
        final long outros;

        Livro(long vendas, long outros) {
            this.vendas = vendas;
            this.outros = outros;
        }

        public long vendaDepois(String t) { pedidos.add("venda>" + t); return vendas; }
        public long outrosDepois(String t) { pedidos.add("outros>" + t); return outros; }
        public boolean outrosEntre(String a, String b) { pedidos.add("entre " + a + ".." + b); return outros != 0; }
    }

    @Test
    void vendasDuranteAContagemContamDesdeAContagemDaAreaDeVenda() {
        // Depósito contado às 10:00 (3), área de venda às 10:30 (8); depois das 10:30 vendeu 2, e entrou 0,5 desde as 10:00.
        var livro = new Livro(-2000, 500);
        var r = Conciliacao.calcular(List.of(parcela("fundo", 3000, "2026-05-04 10:00:00", false),
                parcela("frente", 8000, "2026-05-04 10:30:00", true)), 9500, livro);
        assertEquals(11000, r.contado());
        assertEquals("2026-05-04 10:30:00", r.tVenda());
        assertEquals(List.of("venda>2026-05-04 10:30:00", "outros>2026-05-04 10:00:00",
                "entre 2026-05-04 10:00:00..2026-05-04 10:30:00"), livro.pedidos);
        assertEquals(9500, r.saldoFinal());          // o contado, menos o vendido, mais o que entrou depois
        assertEquals(11000, r.sistemaNaContagem());  // o saldo de agora, desfeito o que mexeu depois da contagem
        assertEquals(0, r.diferenca());
        assertTrue(r.movimentoNaJanela());
        assertEquals(30, r.minutosEntreSetores());

        // Sem área de venda, o corte das vendas é a primeira contagem.
        var semArea = Conciliacao.calcular(List.of(parcela("b", 1000, "2026-05-04 11:00:00", false),
                parcela("a", 1000, "2026-05-04 09:15:00", false)), 5000, new Livro(-1000, 0));
        assertEquals("2026-05-04 09:15:00", semArea.tVenda());
        assertEquals(1000, semArea.saldoFinal());
        assertEquals(6000, semArea.sistemaNaContagem());
        assertEquals(-4000, semArea.diferenca());
        assertFalse(semArea.movimentoNaJanela());

        assertThrows(IllegalArgumentException.class, () -> Conciliacao.calcular(List.of(), 0, new Livro(0, 0)));
    }

    @Test
    void aUltimaSubstituicaoDeCadaSetorValeEAvisaQuandoTrocaAContaDeOutraPessoa() {
        var v = new Lancamentos.Validade("2027-01-31", 2000);
        var parcelas = Parcelas.calcular(List.of(
                l("4", "frente", 1000, "somar", "2026-05-04 10:40:00", 2),
                l("1", "frente", 10000, "novo", "2026-05-04 10:00:00", 1),
                l("2", "frente", 2000, "somar", "2026-05-04 10:10:00", 1),
                l("3", "frente", 5000, "substituir", "2026-05-04 10:30:00", 2, v),
                l("5", "fundo", 4000, "novo", "2026-05-04 10:05:00", 1)));
        assertEquals(2, parcelas.size());
        var frente = parcelas.get(0);
        assertEquals("frente", frente.setorUid());
        assertEquals(6000, frente.quantidadeMilesimo());          // 5 substituídos + 1 somado depois
        assertEquals("2026-05-04 10:30:00", frente.instante());   // o instante é o da substituição
        assertEquals(List.of(v), frente.validades());
        assertEquals(4000, frente.semDataMilesimo());
        assertTrue(frente.divergenciaDePessoas());                // a pessoa 2 trocou os 12 da pessoa 1 por 5
        assertEquals(4000, parcelas.get(1).quantidadeMilesimo());
        assertFalse(parcelas.get(1).divergenciaDePessoas());

        // A mesma pessoa recontando, ou outra chegando ao mesmo total, não é divergência.
        assertFalse(Parcelas.calcular(List.of(l("a", "s", 10000, "novo", "2026-05-04 10:00:00", 1),
                l("b", "s", 8000, "substituir", "2026-05-04 10:20:00", 1))).get(0).divergenciaDePessoas());
        assertFalse(Parcelas.calcular(List.of(l("a", "s", 10000, "novo", "2026-05-04 10:00:00", 1),
                l("b", "s", 10000, "substituir", "2026-05-04 10:20:00", 2))).get(0).divergenciaDePessoas());
    }
}
