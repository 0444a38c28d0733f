package br.com.norberel.pdv.produto;

import java.time.LocalDate;

/** Item do cadastro. Valores em centavos (inteiros). */
public record Produto(
        long id,
        Long codigoOrigem,
        String codigoInterno,
        String descricao,
        String descricaoCurta,
        Long categoriaId,
        String categoria,            // nome da categoria
        Long fornecedorId,
        String fornecedor,
        String unidadeCompra,
        String unidadeVenda,
        boolean fracionado,
        int fatorConversao,
        long precoCustoCent,
        long precoVendaCent,
        long precoMinimoCent,
        long margemLucroBp,
        LocalDate promoInicio,
        LocalDate promoFim,
        Long promoPrecoCent,
        String ncm,
        boolean controlaEstoque,
        long estoqueMinimoMilesimo,
        long saldoMilesimo,          // saldo atual
        Integer balancaPlu,
        Integer balancaValidadeDias,
        boolean ativo,
        boolean cadastroIncompleto,
        Long vasilhameProdutoId,     // produto do vasilhame ligado a este
        int vasilhameQuantidade,     // quantidade do vasilhame

        boolean ehVasilhame          // há outro produto apontando para este
) {
    /** Preço de venda vigente em {@code hoje}, considerando a promoção datada. */
    public long precoVigenteCent(LocalDate hoje) {
        // A null or non-positive promo price means no promotion.
        if (promoPrecoCent == null || promoPrecoCent <= 0) return precoVendaCent;
        // Both ends are inclusive: the promo price applies on promoInicio and on promoFim; a null
        // end leaves that side open.
        if (promoInicio != null && hoje.isBefore(promoInicio)) return precoVendaCent;
        if (promoFim != null && hoje.isAfter(promoFim)) return precoVendaCent;
        return promoPrecoCent;
    }

    public boolean emPromocao(LocalDate hoje) {
        // Compares prices, so a promo priced the same as precoVendaCent does not count as a
        // promotion.
        return precoVigenteCent(hoje) != precoVendaCent;
    }

    public boolean vendidoPorPeso() {
        // Case-insensitive: "kg" also counts.
        return "KG".equalsIgnoreCase(unidadeVenda);
    }

    /** NCM plausível: 8 dígitos e não composto só de zeros. */
    public boolean ncmValido() {
        // The importer in PlanilhaFiscal applies the same rule.
        return ncm != null && ncm.matches("\\d{8}") && !ncm.equals("00000000");
    }

    /** Não está pronto para emitir NFC-e: cadastro marcado como incompleto, sem NCM válido ou sem preço. */
    public boolean incompletoParaNota() {
        return cadastroIncompleto || !ncmValido() || precoVendaCent <= 0;
    }
}
