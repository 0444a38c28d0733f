/*
 * Builds in memory the ESC/POS bytes of a pre-sale slip and returns them without sending them
 * anywhere. montar writes the company name, a highlighted header, the order data, each item that
 * is not cancelled, the discount and total, and a barcode of the sale id, then cuts the paper.
 * Papel, sized from configuration, wraps text and lays out two-column lines. The static helpers
 * format money and quantities and create the styles.
 */
package br.com.norberel.pdv.impressora;

import br.com.norberel.pdv.comum.Bobina;
import br.com.norberel.pdv.comum.Papel;
import br.com.norberel.pdv.comum.Valores;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.venda.Venda;
import br.com.norberel.pdv.venda.VendaItem;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.barcode.BarCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Component;

/**
 * O ticket da pré-venda: não é documento fiscal, serve para levar o pedido até o caixa.
 *
 * <p>Monta os bytes ESC/POS em memória; quem chama decide para onde eles vão.
 */
@Component
public class TicketDePreVenda {

    /** Tabela de caracteres e charset usados na impressora. */
    private static final EscPos.CharacterCodeTable TABELA = EscPos.CharacterCodeTable.CP850_Multilingual;
    /**
     * Must agree with TABELA, so that accented text is encoded into the bytes the printer's CP850
     * table expects.
     */
    private static final String CHARSET = "IBM850";

    private static final DateTimeFormatter DIA_E_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private final EmpresaServico empresas;
    private final ConfiguracaoServico configuracoes;

    public TicketDePreVenda(EmpresaServico empresas, ConfiguracaoServico configuracoes) {
        this.empresas = empresas;
        this.configuracoes = configuracoes;
    }

    /**
     * Monta o ticket. O código de barras é do <b>id da venda</b>: é ele que o caixa bipa
     * para achar o pedido.
     */
    public byte[] montar(Venda venda, String atendente) {
        var saida = new ByteArrayOutputStream();
        // The column count is read from configuration on every call. Papel uses it for wrapping,
        // dashes and label/value lines.
        var papel = new Papel(Bobina.colunas(configuracoes));

        try (EscPos escpos = new EscPos(saida)) {
            // Initialization resets the printer, so the code table and charset must be set after
            // it.
            escpos.initializePrinter();
            escpos.setCharacterCodeTable(TABELA);
            escpos.setCharsetName(CHARSET);

            // The lambda cannot throw the checked IOException, so the exception is wrapped. With
            // no current company the header is left out. A null or blank trade name falls back to
            // the legal name.
            empresas.atual().ifPresent(e -> {
                try {
                    String nome = e.nomeFantasia() != null && !e.nomeFantasia().isBlank()
                            ? e.nomeFantasia() : e.razaoSocial();
                    for (String l : papel.quebra(nome)) {
                        escpos.writeLF(centralizado(), l);
                    }
                } catch (IOException erro) {
                    throw new UncheckedIOException(erro);
                }
            });

            escpos.writeLF(papel.traco());
            // Em destaque: deixa claro que ainda falta pagar no caixa.
            escpos.writeLF(destaque(), "PRE-VENDA");
            escpos.writeLF(centralizado(), "NAO E DOCUMENTO FISCAL");
            escpos.writeLF(centralizado(), "Leve ao caixa para pagar");
            escpos.writeLF(papel.traco());

            escpos.writeLF(papel.doisLados("Pedido", String.valueOf(venda.id())));
            // This is the moment the slip is printed, not the sale's own time.
            escpos.writeLF(papel.doisLados("Data", LocalDateTime.now().format(DIA_E_HORA)));
            if (atendente != null && !atendente.isBlank()) {
                escpos.writeLF(papel.doisLados("Atendente", atendente));
            }
            escpos.writeLF(papel.traco());

            for (VendaItem item : venda.itens()) {
                // Cancelled items are left off the list. The TOTAL line still comes from
                // venda.totalCent(), not from adding up the printed lines.
                if (item.cancelado()) {
                    continue;
                }
                for (String l : papel.quebra(item.descricao())) {
                    escpos.writeLF(l);
                }
                // The left side indents the quantity and the unit price under the description. The
                // item total sits on the right edge.
                escpos.writeLF(papel.doisLados(
                        "  " + quantidade(item.quantidadeMilesimo()) + " x "
                                + dinheiro(item.precoUnitarioCent()),
                        dinheiro(item.totalCent())));
            }
            escpos.writeLF(papel.traco());

            // A zero or negative discount prints no line.
            if (venda.descontoCent() > 0) {
                escpos.writeLF(papel.doisLados("Desconto", "-" + dinheiro(venda.descontoCent())));
            }
            escpos.writeLF(destaque(), "TOTAL R$ " + dinheiro(venda.totalCent()));
            escpos.feed(1);

            escpos.writeLF(centralizado(), "Bipe no caixa:");
            // The barcode content is the sale id as text. The same id is printed below it, so the
            // order can still be typed in if the scan fails.
            escpos.write(new BarCode().setJustification(EscPosConst.Justification.Center),
                    String.valueOf(venda.id()));
            escpos.writeLF(centralizado(), "Pedido " + venda.id());

            escpos.feed(3);
            escpos.cut(EscPos.CutMode.PART);
        } catch (IOException e) {
            // ByteArrayOutputStream não falha; o catch existe por causa do AutoCloseable.
            throw new UncheckedIOException("Não consegui montar o ticket de pré-venda", e);
        }
        // The bytes are read only after try-with-resources has closed EscPos, so everything
        // written has reached saida.
        return saida.toByteArray();
    }

    /** Reais com vírgula decimal. */
    private static String dinheiro(long centavos) {
        // toPlainString avoids exponent notation. The dot becomes a comma, and no thousands
        // separator is added.
        return Valores.reais(centavos).toPlainString().replace('.', ',');
    }

    private static String quantidade(long milesimos) {
        // stripTrailingZeros drops zero decimals, so a whole quantity prints with no decimal part.
        return Valores.unidades(milesimos).stripTrailingZeros().toPlainString();
    }

    private static Style destaque() {
        // Bold, double width and double height, centred. A new Style per call keeps one line's
        // settings from leaking into another.
        return new Style().setBold(true).setFontSize(Style.FontSize._2, Style.FontSize._2)
                .setJustification(EscPosConst.Justification.Center);
    }

    private static Style centralizado() {
        return new Style().setJustification(EscPosConst.Justification.Center);
    }
}
