package br.com.norberel.pdv.produto;

import br.com.norberel.pdv.balanca.EtiquetaBalanca;
import br.com.norberel.pdv.balanca.LeitorEtiqueta;
import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.time.LocalDate;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Consulta de preço por código: primeiro tenta ler como etiqueta de balança; senão procura pelos
 * códigos cadastrados, multiplicando pelo fator de conversão quando é fardo. O preço é sempre o
 * vigente hoje.
 */
@Service
public class ConsultaDePreco {

    /** Resultado da consulta: quantidade em milésimos e total em centavos. */
    public record Consulta(ProdutoDto produto, long quantidadeMilesimo, long totalCent, String origem) {}

    private final ProdutoRepositorio produtos;
    private final ConfiguracaoServico configuracoes;

    public ConsultaDePreco(ProdutoRepositorio produtos, ConfiguracaoServico configuracoes) {
        this.produtos = produtos;
        this.configuracoes = configuracoes;
    }

    public Optional<Consulta> porCodigo(String codigo) {
        LocalDate hoje = LocalDate.now();
        LeitorEtiqueta.Modo modo =
                LeitorEtiqueta.Modo.de(configuracoes.texto("balanca.modo_etiqueta", "preco"));
        int digitosCodigo = (int) configuracoes.inteiro("balanca.digitos_codigo", LeitorEtiqueta.DIGITOS_CODIGO_PADRAO);
        // Configuration is read on every call; the defaults are mode "preco" and 5 code digits.
        // Etiqueta com dígito verificador errado é leitura ruim: não vale como etiqueta.
        Optional<EtiquetaBalanca> etiqueta = LeitorEtiqueta.ler(codigo, modo, digitosCodigo)
                .filter(EtiquetaBalanca::dvValido);

        if (etiqueta.isPresent()) {
            EtiquetaBalanca e = etiqueta.get();
            // When the label parses but no product has that PLU, the result is empty; it does not
            // fall back to the barcode lookup.
            return produtos.porPluBalanca(e.plu()).map(p -> {
                long precoCent = p.precoVigenteCent(hoje);
                if (e.temPeso()) {
                    // Weight in thousandths times unit price, divided by 1000 and rounded. For
                    // example, 1250 at 2390 gives 2987.5, which becomes 2988.
                    long total = Math.round(e.pesoMilesimo() * precoCent / 1000.0);
                    return new Consulta(ProdutoDto.de(p, hoje), e.pesoMilesimo(), total, "balanca");
                }
                // Só preço: o peso é deduzido do valor da etiqueta e do preço vigente.
                long valorCent = e.valorCent();
                // Inverse of the weighed case: 2988 cents at 2390 gives 1250. A zero price yields
                // quantity 0 instead of dividing by zero.
                long qtdMil = precoCent > 0 ? Math.round(valorCent * 1000.0 / precoCent) : 0;
                return new Consulta(ProdutoDto.de(p, hoje), qtdMil, valorCent, "balanca");
            });
        }
        return produtos.porCodigoComFator(codigo).map(achado -> {
            Produto p = achado.produto();
            // Fardo: quantidade e total multiplicados pelo fator; sem fator cobra uma unidade.
            int fardo = Math.max(1, achado.fatorConversao());
            long qtdMil = 1000L * fardo;
            // For example, a pack of 12 at 350 cents gives 4200 cents and 12000 thousandths.
            long totalCent = p.precoVigenteCent(hoje) * fardo;
            return new Consulta(ProdutoDto.de(p, hoje), qtdMil, totalCent, fardo > 1 ? "fardo" : "barras");
        });
    }
}
