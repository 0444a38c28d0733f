/*
 * Converts a Produto into a read-only view for the client. The conversion scales stored cents to
 * reais and stored thousandths to units through Valores, and derives flags the client would
 * otherwise compute. The effective price depends on the date passed in, so the same product can
 * show different prices on different days.
 */
package br.com.norberel.pdv.produto;

import br.com.norberel.pdv.comum.Valores;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Produto para exibição: valores em reais (nunca centavos), estoque em unidades
 * (nunca milésimos) e já com o preço vigente calculado para "hoje".
 */
public record ProdutoDto(
        long id,
        String codigo,
        String descricao,
        String categoria,
        String fornecedor,
        String unidade,
        boolean fracionado,
        BigDecimal precoVenda,
        BigDecimal precoVigente,
        boolean emPromocao,
        BigDecimal precoCusto,
        BigDecimal saldo,
        BigDecimal estoqueMinimo,
        boolean abaixoDoMinimo,
        String ncm,
        Integer balancaPlu,
        boolean vendidoPorPeso,
        boolean ativo,
        boolean cadastroIncompleto,
        Long vasilhameProdutoId,
        int vasilhameQuantidade,
        boolean ehVasilhame) {

    public static ProdutoDto de(Produto p, LocalDate hoje) {
        // The effective price is computed once and reused both as precoVigente and for emPromocao.
        long vigente = p.precoVigenteCent(hoje);
        // emPromocao is true whenever the effective price differs from the list price, e.g. 999
        // against 1099 cents. abaixoDoMinimo holds only for stock-controlled products and includes
        // equality, so a balance of 5000 against a minimum of 5000 thousandths is flagged.
        return new ProdutoDto(
                p.id(),
                p.codigoInterno(),
                p.descricao(),
                p.categoria(),
                p.fornecedor(),
                p.unidadeVenda(),
                p.fracionado(),
                Valores.reais(p.precoVendaCent()),
                Valores.reais(vigente),
                vigente != p.precoVendaCent(),
                Valores.reais(p.precoCustoCent()),
                Valores.unidades(p.saldoMilesimo()),
                Valores.unidades(p.estoqueMinimoMilesimo()),
                p.controlaEstoque() && p.saldoMilesimo() <= p.estoqueMinimoMilesimo(),
                p.ncm(),
                p.balancaPlu(),
                p.vendidoPorPeso(),
                p.ativo(),
                p.incompletoParaNota(),
                p.vasilhameProdutoId(),
                p.vasilhameQuantidade(),
                p.ehVasilhame());
    }
}
