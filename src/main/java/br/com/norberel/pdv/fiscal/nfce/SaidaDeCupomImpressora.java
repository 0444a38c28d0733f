package br.com.norberel.pdv.fiscal.nfce;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Cupom na impressora. Ela anda atrás do nome informado em
 * {@code impressora.nome}; se esse campo vier em branco, a conversa segue
 * para a impressora padrão do sistema.
 *
 * <p>Quando não conseguimos chegar lá (sem o nome na configuração ou
 * impressora não encontrada) o cupom não sai, sem erro, e um aviso no log
 * diz onde olhar.
 */
@Service
public class SaidaDeCupomImpressora implements SaidaDeCupom {

    private static final Logger log = LoggerFactory.getLogger(SaidaDeCupomImpressora.class);

    private final ConfiguracaoServico configuracoes;

    public SaidaDeCupomImpressora(ConfiguracaoServico configuracoes) {
        this.configuracoes = configuracoes;
    }

    @Override
    public void imprimir(byte[] cupom) {
        // An absent key defaults to an empty string, so it behaves like a blank name and falls
        // back to the system default printer.
        String nome = configuracoes.texto("impressora.nome", "");
        PrintService impressora = procura(nome);
        // Null here means either no default printer or no name match. Returning without throwing
        // lets the sale go on with only a log warning.
        if (impressora == null) {
            log.warn("Cupom não impresso: {}", nome.isBlank()
                    ? "nenhuma impressora configurada em impressora.nome"
                    : "não encontrei a impressora \"" + nome + "\" no sistema");
            return;
        }
        try {
            DocPrintJob trabalho = impressora.createPrintJob();
            Doc documento = new SimpleDoc(cupom, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
            trabalho.print(documento, null);
        } catch (Exception e) {
            throw new IllegalStateException("A impressora \"" + impressora.getName()
                    + "\" recusou o cupom: " + e.getMessage(), e);
        }
    }

    /**
     * Localiza a impressora pelo nome, sem diferenciar maiúsculas, entre as
     * impressoras do sistema. Nome em branco cai na impressora padrão.
     */
    private PrintService procura(String nome) {
        if (nome.isBlank()) {
            return PrintServiceLookup.lookupDefaultPrintService();
        }
        // The first case-insensitive match wins, so "caixa" finds "CAIXA".
        for (PrintService servico : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (servico.getName().equalsIgnoreCase(nome)) {
                return servico;
            }
        }
        return null;
    }
}
