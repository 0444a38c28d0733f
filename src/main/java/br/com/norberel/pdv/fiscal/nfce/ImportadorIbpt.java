package br.com.norberel.pdv.fiscal.nfce;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Importa a tabela de tributos aproximados do IBPT (De Olho no Imposto) para
 * {@code ncm_tributos}, de onde {@link TributosAproximados} lê as alíquotas.
 *
 * <p>O arquivo é o CSV do IBPT: separado por {@code ;}, com o cabeçalho
 * {@code codigo;ex;tipo;descricao;nacionalfederal;importadosfederal;estadual;municipal;
 * vigenciainicio;vigenciafim;chave;versao;fonte}, percentuais com ponto e datas dd/MM/yyyy.
 * Só as linhas de tipo 0 (NCM) sem exceção entram.</p>
 */
@Service
public class ImportadorIbpt {

    /** Versão e validade da tabela importada; tudo null quando não há tabela. */
    public record Situacao(String versao, LocalDate vigenteAte, Long diasParaVencer) {}

    /** O que a importação gravou. */
    public record Resultado(int ncms, String versao, LocalDate vigenteAte, Long diasParaVencer) {}

    /** Arquivo que não é a tabela do IBPT. */
    public static class ArquivoInvalido extends RuntimeException {
        public ArquivoInvalido(String mensagem) { super(mensagem); }
    }

    private static final List<String> COLUNAS = List.of("codigo", "ex", "tipo", "descricao",
            "nacionalfederal", "importadosfederal", "estadual", "municipal",
            "vigenciainicio", "vigenciafim", "chave", "versao", "fonte");
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final JdbcClient jdbc;

    public ImportadorIbpt(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    public Situacao situacao(LocalDate hoje) {
        return jdbc.sql("SELECT versao, MAX(vigente_ate) FROM ncm_tributos")
                .query((rs, n) -> {
                    LocalDate ate = rs.getString(2) == null ? null : LocalDate.parse(rs.getString(2));
                    return new Situacao(rs.getString(1), ate, diasAte(hoje, ate));
                })
                .single();
    }

    /** Troca a tabela inteira pela do arquivo; arquivo inválido não apaga a anterior. */
    @Transactional
    public Resultado importar(byte[] arquivo, LocalDate hoje) {
        // O IBPT publica o arquivo em ISO-8859-1; só códigos e números são lidos.
        List<String> linhas = new String(arquivo, StandardCharsets.ISO_8859_1).lines().toList();
        if (linhas.isEmpty() || !cabecalho(linhas.get(0)).equals(COLUNAS)) {
            throw new ArquivoInvalido("O arquivo não é a tabela do IBPT: o cabeçalho esperado é "
                    + String.join(";", COLUNAS));
        }
        jdbc.sql("DELETE FROM ncm_tributos").update();
        int ncms = 0;
        String versao = null;
        LocalDate vigenteAte = null;
        for (int i = 1; i < linhas.size(); i++) {
            String[] c = linhas.get(i).split(";", -1);
            if (linhas.get(i).isBlank()) continue;
            if (c.length < COLUNAS.size()) {
                throw new ArquivoInvalido("Linha " + (i + 1) + " incompleta na tabela do IBPT");
            }
            if (!"0".equals(c[2].trim()) || !c[1].isBlank()) continue;
            try {
                versao = c[11].trim();
                vigenteAte = LocalDate.parse(c[9].trim(), DATA);
                jdbc.sql("""
                        INSERT OR REPLACE INTO ncm_tributos (codigo, aliq_nacional_bp,
                               aliq_importado_bp, aliq_estadual_bp, aliq_municipal_bp,
                               versao, vigente_ate)
                        VALUES (:codigo, :nacional, :importado, :estadual, :municipal,
                                :versao, :ate)
                        """)
                        .param("codigo", c[0].trim())
                        .param("nacional", pontosBase(c[4]))
                        .param("importado", pontosBase(c[5]))
                        .param("estadual", pontosBase(c[6]))
                        .param("municipal", pontosBase(c[7]))
                        .param("versao", versao)
                        .param("ate", vigenteAte.toString())
                        .update();
            } catch (NumberFormatException | ArithmeticException | DateTimeParseException e) {
                throw new ArquivoInvalido("Linha " + (i + 1) + " ilegível na tabela do IBPT: "
                        + e.getMessage());
            }
            ncms++;
        }
        if (ncms == 0) {
            throw new ArquivoInvalido("A tabela do IBPT não trouxe nenhum NCM");
        }
        return new Resultado(ncms, versao, vigenteAte, diasAte(hoje, vigenteAte));
    }

    private static List<String> cabecalho(String linha) {
        return Arrays.stream(linha.replace("\uFEFF", "").split(";"))
                .map(s -> s.trim().toLowerCase())
                .toList();
    }

    /** "4.20" (por cento) vira 420 pontos-base. */
    private static int pontosBase(String percentual) {
        return new BigDecimal(percentual.trim()).movePointRight(2).intValueExact();
    }

    private static Long diasAte(LocalDate hoje, LocalDate ate) {
        return ate == null ? null : ChronoUnit.DAYS.between(hoje, ate);
    }
}
