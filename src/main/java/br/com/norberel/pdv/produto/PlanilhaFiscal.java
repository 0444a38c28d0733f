/*
 * Exports the fiscal fields of active products to a semicolon CSV, then reads an edited copy back,
 * validates each row and can write the changes. Export first builds a map of blocking findings
 * from ConferenciaFiscal, then appends one line per product row to a StringBuilder. Import decodes
 * the bytes and splits them into rows. It maps header names to column indexes, then passes each
 * data row through lookup, normalization, validation, diffing and, in aplicar only, grava. previa
 * and aplicar share processar and differ only in the gravar flag. Problems with the whole file
 * raise PlanilhaInvalida; a problem in one row becomes an Erro and that row is skipped.
 */
package br.com.norberel.pdv.produto;

import br.com.norberel.pdv.fiscal.nfce.ConferenciaFiscal;
import br.com.norberel.pdv.fiscal.nfce.ReformaTributaria;
import br.com.norberel.pdv.sincronia.Anotador;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PlanilhaFiscal {

    // Cabeçalho da planilha: o id identifica o produto, a descrição ajuda a reconhecê-lo e o resto são os campos fiscais.
    static final String CABECALHO =
            "id;codigo_barras;descricao;unidade;ncm;cest;csosn;problema;ibscbs_sugestao;ibscbs_cclasstrib";

    /**
     * One changed field of one product: antes is the stored value (empty when nothing is stored)
     * and depois is the normalized value from the sheet.
     */
    public record Alteracao(long produtoId, String descricao, String campo, String antes, String depois) {}

    public record Erro(int linha, String produto, String mensagem) {}

    /**
     * linhasLidas counts every row that had an id, error rows included; produtosAlterados counts
     * distinct products with at least one change; gravado echoes the gravar flag, so previa always
     * returns false.
     */
    public record Resultado(int linhasLidas, int produtosAlterados,
                            List<Alteracao> alteracoes, List<Erro> erros, boolean gravado) {}

    /**
     * Raised for problems with the whole file (empty, missing columns, unreadable); the controller
     * turns it into a 400 response.
     */
    public static class PlanilhaInvalida extends RuntimeException {
        public PlanilhaInvalida(String mensagem) { super(mensagem); }
    }

    // cClassTrib aceitos na importação: os de venda no varejo
    static final Set<String> CCLASSTRIB_ACEITOS =
            Set.of("000001", "200003", "200013", "200014", "200034", "200035", "200038");
    /**
     * Only these CSOSN codes pass import validation; 101 and 201 to 203 get their own message in
     * processar.
     */
    private static final Set<String> CSOSN_ACEITOS = Set.of("102", "103", "300", "400", "500", "900");

    private final JdbcClient jdbc;
    private final ConferenciaFiscal conferencia;
    private final Anotador anotador;

    // opcional: sem ela, a coluna de sugestão sai vazia
    private ReformaTributaria reforma;

    /**
     * The injection is optional: with no ReformaTributaria bean the setter is never called,
     * reforma stays null, and sugestao checks for that.
     */
    @Autowired(required = false)
    public void setReforma(ReformaTributaria reforma) { this.reforma = reforma; }

    public PlanilhaFiscal(JdbcClient jdbc, ConferenciaFiscal conferencia, Anotador anotador) {
        this.jdbc = jdbc;
        this.conferencia = conferencia;
        this.anotador = anotador;
    }

    // ----- exportação --------------------------------------------------------------------

    /**
     * Gera o CSV dos produtos ativos. A coluna "problema" traz o motivo dos achados da
     * {@link ConferenciaFiscal} que impedem a emissão; nos demais produtos ela sai vazia.
     *
     * {@code todos} = false: só os que travam a emissão.
     *
     * {@code todos} = true: o cadastro fiscal inteiro.
     */
    public byte[] exportar(boolean todos) {
        // Only findings that block emission go in; when one product has several, the last one put
        // replaces the earlier motivo.
        Map<Long, String> problemas = new HashMap<>();
        for (ConferenciaFiscal.Achado a : conferencia.conferir().achados()) {
            if (a.impedeEmissao()) problemas.put(a.produtoId(), a.motivo());
        }

        // The leading BOM marks the text as UTF-8 for spreadsheet programs, and decodifica strips
        // it again on import; every line ends in CRLF.
        StringBuilder csv = new StringBuilder("\uFEFF").append(CABECALHO).append("\r\n");
        // The subquery picks one barcode per product: the principal one first, then the lowest id.
        // COALESCE turns missing fiscal values into empty strings, and rows come sorted by
        // description.
        jdbc.sql("""
                SELECT p.id,
                       (SELECT c.codigo FROM produto_codigos c WHERE c.produto_id = p.id
                         ORDER BY c.principal DESC, c.id LIMIT 1),
                       p.descricao, p.unidade_venda, COALESCE(p.ncm, ''),
                       COALESCE(t.cest, ''), COALESCE(t.csosn, ''),
                       COALESCE(t.ibscbs_cclasstrib, '')
                  FROM produtos p
                  LEFT JOIN produto_tributacao t ON t.produto_id = p.id
                 WHERE p.ativo = 1
                 ORDER BY p.descricao
                """)
                .query((rs, n) -> {
                    // The row mapper is used only to append to csv; it returns null, and list()
                    // just drives the iteration over the rows.
                    long id = rs.getLong(1);
                    String problema = problemas.get(id);
                    if (!todos && problema == null) return null;
                    // Values must follow the CABECALHO order; the suggestion is computed from the
                    // NCM in column 5.
                    csv.append(String.join(";",
                                    String.valueOf(id),
                                    celula(rs.getString(2)), celula(rs.getString(3)),
                                    celula(rs.getString(4)), celula(rs.getString(5)),
                                    celula(rs.getString(6)), celula(rs.getString(7)),
                                    celula(problema),
                                    celula(sugestao(rs.getString(5))),
                                    celula(rs.getString(8))))
                            .append("\r\n");
                    return null;
                }).list();
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ----- importação --------------------------------------------------------------------

    /** Mostra o que mudaria e o que está errado, mas não grava nada. */
    public Resultado previa(byte[] arquivo) {
        return processar(arquivo, false);
    }

    /** Grava as alterações numa transação; as linhas com erro ficam de fora. */
    @Transactional
    public Resultado aplicar(byte[] arquivo) {
        return processar(arquivo, true);
    }

    private record Atual(String descricao, String ncm, String cest, String csosn,
                         String cClassTrib) {}

    /**
     * Texto da coluna "ibscbs_sugestao", a partir da classificação que a
     * {@link ReformaTributaria} sugere para o NCM. Vazio quando ela não está disponível.
     */
    private String sugestao(String ncm) {
        // Without the optional bean, the suggestion column is empty.
        if (reforma == null) return "";
        ReformaTributaria.Classificacao c = reforma.sugestao(ncm);
        // The checks run in order: the conferir flag wins even when an annex is set; no annex
        // means the full rate; otherwise the text names the cClassTrib, the reduction percentage
        // and the annex.
        if (c.conferir()) {
            return "000001 integral - CONFERIR: o NCM está no Anexo "
                    + c.anexo() + " só para alguns produtos";
        }
        if (c.anexo() == null) return "000001 integral";
        return c.cClassTrib() + " redução de " + c.reducaoPct() + "% (Anexo " + c.anexo() + ")";
    }

    /**
     * All rows are read first, then the header is checked: the id column is required, and at least
     * one of the four fiscal columns must be present. Each data row is handled on its own, and a
     * failure adds an Erro and moves on to the next row.
     */
    private Resultado processar(byte[] arquivo, boolean gravar) {
        List<String[]> linhas = ler(arquivo);
        if (linhas.isEmpty()) throw new PlanilhaInvalida("A planilha está vazia.");

        Map<String, Integer> colunas = colunas(linhas.get(0));
        Integer colId = colunas.get("id");
        if (colId == null) {
            throw new PlanilhaInvalida("A planilha não tem a coluna \"id\". Use a planilha "
                    + "baixada do sistema — é o id que diz qual produto é qual.");
        }
        Integer colNcm = colunas.get("ncm");
        Integer colCest = colunas.get("cest");
        Integer colCsosn = colunas.get("csosn");
        Integer colClass = colunas.get("ibscbs_cclasstrib");
        if (colNcm == null && colCest == null && colCsosn == null && colClass == null) {
            throw new PlanilhaInvalida("A planilha não tem nenhuma das colunas ncm, cest, "
                    + "csosn ou ibscbs_cclasstrib — não há o que mudar.");
        }

        List<Alteracao> alteracoes = new ArrayList<>();
        List<Erro> erros = new ArrayList<>();
        Set<Long> alterados = new LinkedHashSet<>();
        int lidas = 0;

        // The loop starts at 1 to skip the header. numero adds one so it matches the line a
        // spreadsheet shows, counting only non-blank lines because ler drops blank ones.
        for (int i = 1; i < linhas.size(); i++) {
            String[] l = linhas.get(i);
            int numero = i + 1;
            // Non-digits are stripped, so " 42 " becomes "42"; a row with no digits in the id
            // column is skipped and not counted in lidas.
            String idTexto = valor(l, colId).replaceAll("\\D", "");
            if (idTexto.isEmpty()) continue; // linha sem id
            lidas++;
            long id = Long.parseLong(idTexto);

            // Stored values are re-read for every row, so each comparison is made against the
            // database and not against earlier rows of the sheet.
            Optional<Atual> atual = atual(id);
            if (atual.isEmpty()) {
                erros.add(new Erro(numero, idTexto, "Não existe produto com o id " + idTexto));
                continue;
            }
            String nome = atual.get().descricao();

            // A missing column yields "", which every later step treats as "leave unchanged".
            // Values are left-padded with zeros: NCM "1234567" becomes "01234567", CEST is padded
            // to 7 digits and cClassTrib to 6; CSOSN is not padded.
            String ncm = colNcm == null ? "" : completa(valor(l, colNcm).replaceAll("\\D", ""), 8);
            String cest = colCest == null ? "" : completa(valor(l, colCest).replaceAll("\\D", ""), 7);
            String csosn = colCsosn == null ? "" : valor(l, colCsosn).replaceAll("\\D", "");
            String cClass = colClass == null ? "" : completa(valor(l, colClass).replaceAll("\\D", ""), 6);

            // valida o que veio preenchido, com a mensagem que um leigo entende
            List<String> problemas = new ArrayList<>();
            if (!ncm.isEmpty()) {
                // completa never truncates, so "123456789" stays at 9 digits and fails here; the
                // table lookup runs only once the format is right.
                if (!ncm.matches("\\d{8}") || ncm.equals("00000000")) {
                    problemas.add("NCM \"" + valor(l, colNcm) + "\" não tem 8 dígitos válidos");
                } else if (!ncmExiste(ncm)) {
                    problemas.add("NCM " + ncm + " não existe na tabela oficial");
                }
            }
            if (!cest.isEmpty() && !cest.matches("\\d{7}")) {
                problemas.add("CEST \"" + valor(l, colCest) + "\" não tem 7 dígitos");
            }
            // Any CSOSN not in the set is rejected; the switch only picks a more helpful message.
            if (!csosn.isEmpty() && !CSOSN_ACEITOS.contains(csosn)) {
                String porQue = switch (csosn) {
                    case "101" -> "CSOSN 101 não é aceito em NFC-e (normalmente é 102)";
                    case "201", "202", "203" -> "CSOSN " + csosn + " não é aceito em NFC-e"
                            + " (normalmente é 500)";
                    default -> "CSOSN \"" + valor(l, colCsosn) + "\" não existe no Simples Nacional";
                };
                problemas.add(porQue);
            }
            // The message lists the accepted codes in sorted order.
            if (!cClass.isEmpty() && !CCLASSTRIB_ACEITOS.contains(cClass)) {
                problemas.add("cClassTrib \"" + valor(l, colClass) + "\" não é de venda no varejo"
                        + " — use " + String.join(", ", CCLASSTRIB_ACEITOS.stream().sorted().toList()));
            }
            // CSOSN 500 e 900 exigem CEST: vale o da planilha ou, se vazio, o já cadastrado
            String csosnFinal = csosn.isEmpty() ? atual.get().csosn() : csosn;
            String cestFinal = cest.isEmpty() ? atual.get().cest() : cest;
            // Example: a sheet CSOSN of 500 with an empty cest fails when the product has no
            // stored CEST, and the same row passes when one is already stored.
            if (("500".equals(csosnFinal) || "900".equals(csosnFinal))
                    && (cestFinal == null || cestFinal.isBlank())) {
                problemas.add("CSOSN " + csosnFinal + " exige CEST — preencha a coluna cest");
            }

            // Any single problem rejects the whole row, so none of its fields is written, even the
            // valid ones.
            if (!problemas.isEmpty()) {
                erros.add(new Erro(numero, nome, String.join("; ", problemas)));
                continue;
            }

            // Only non-empty values that differ from the stored ones count; a value equal to the
            // stored one produces no Alteracao and no write.
            boolean mudou = false;
            if (!ncm.isEmpty() && !ncm.equals(atual.get().ncm())) {
                alteracoes.add(new Alteracao(id, nome, "NCM", atual.get().ncm(), ncm));
                mudou = true;
            }
            if (!cest.isEmpty() && !cest.equals(atual.get().cest())) {
                alteracoes.add(new Alteracao(id, nome, "CEST", atual.get().cest(), cest));
                mudou = true;
            }
            if (!csosn.isEmpty() && !csosn.equals(atual.get().csosn())) {
                alteracoes.add(new Alteracao(id, nome, "CSOSN", atual.get().csosn(), csosn));
                mudou = true;
            }
            if (!cClass.isEmpty() && !cClass.equals(atual.get().cClassTrib())) {
                alteracoes.add(new Alteracao(id, nome, "cClassTrib", atual.get().cClassTrib(), cClass));
                mudou = true;
            }
            // alterados is a set, so a product changed in several fields, or by repeated rows,
            // counts once in produtosAlterados.
            if (mudou) {
                alterados.add(id);
                // grava receives every normalized value, unchanged ones included, and writes each
                // one that is non-empty.
                if (gravar) grava(id, ncm, cest, csosn, cClass);
            }
        }
        return new Resultado(lidas, alterados.size(), alteracoes, erros, gravar);
    }

    /**
     * Each block writes only when its value is non-empty. The product may have no
     * produto_tributacao row, so INSERT OR IGNORE creates an empty one first; without it, the
     * UPDATE would match nothing.
     */
    private void grava(long id, String ncm, String cest, String csosn, String cClass) {
        if (!ncm.isEmpty()) {
            jdbc.sql("""
                    UPDATE produtos SET ncm = :ncm, atualizado_em = datetime('now','localtime')
                     WHERE id = :id
                    """).param("ncm", ncm).param("id", id).update();
        }
        // o CST do IBS/CBS são os três primeiros dígitos do cClassTrib e é gravado junto
        if (!cClass.isEmpty()) {
            jdbc.sql("INSERT OR IGNORE INTO produto_tributacao (produto_id) VALUES (:id)")
                    .param("id", id).update();
            // Example: cClassTrib "200013" stores CST "200". cClass is always 6 digits by this
            // point, so substring(0, 3) cannot fail.
            jdbc.sql("""
                    UPDATE produto_tributacao
                       SET ibscbs_cst = :cst, ibscbs_cclasstrib = :cclass,
                           atualizado_em = datetime('now','localtime')
                     WHERE produto_id = :id
                    """)
                    .param("cst", cClass.substring(0, 3)).param("cclass", cClass).param("id", id).update();
        }
        if (!cest.isEmpty() || !csosn.isEmpty()) {
            // INSERT OR IGNORE: se a linha de tributação não existir, cria vazia e preenche
            jdbc.sql("INSERT OR IGNORE INTO produto_tributacao (produto_id) VALUES (:id)")
                    .param("id", id).update();
            // The CASE keeps the stored value when its parameter is empty, so a row that sets only
            // CSOSN leaves CEST untouched.
            jdbc.sql("""
                    UPDATE produto_tributacao
                       SET cest = CASE WHEN :cest = '' THEN cest ELSE :cest END,
                           csosn = CASE WHEN :csosn = '' THEN csosn ELSE :csosn END,
                           atualizado_em = datetime('now','localtime')
                     WHERE produto_id = :id
                    """)
                    .param("cest", cest).param("csosn", csosn).param("id", id).update();
        }
        // Both tables are passed to anotador for every written product, whichever of them actually
        // changed.
        anotador.anotarLinha("produtos", "id", id);
        anotador.anotarLinha("produto_tributacao", "produto_id", id);
    }

    /**
     * Returns empty when no product has the id. The LEFT JOIN and COALESCE turn a missing tax row
     * or null columns into "", and that is what the diff in processar compares against.
     */
    private Optional<Atual> atual(long id) {
        return jdbc.sql("""
                SELECT p.descricao, COALESCE(p.ncm, ''), COALESCE(t.cest, ''),
                       COALESCE(t.csosn, ''), COALESCE(t.ibscbs_cclasstrib, '')
                  FROM produtos p
                  LEFT JOIN produto_tributacao t ON t.produto_id = p.id
                 WHERE p.id = :id
                """)
                .param("id", id)
                .query((rs, n) -> new Atual(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5)))
                .optional();
    }

    /**
     * Looks the code up in the ncm table; processar calls it only with well-formed 8-digit values.
     */
    private boolean ncmExiste(String ncm) {
        return jdbc.sql("SELECT COUNT(*) > 0 FROM ncm WHERE codigo = :c")
                .param("c", ncm).query(Boolean.class).single();
    }

    // completa com zeros à esquerda até o tamanho; vazio ou já no tamanho passa como está
    static String completa(String digitos, int tamanho) {
        // Input longer than tamanho is returned unchanged, never cut.
        if (digitos.isEmpty() || digitos.length() >= tamanho) return digitos;
        return "0".repeat(tamanho - digitos.length()) + digitos;
    }

    // ----- leitura do CSV (separador ; ou ,, aspas, BOM e acentos) -----------------------

    private static List<String[]> ler(byte[] arquivo) {
        String texto = decodifica(arquivo);
        List<String[]> linhas = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new StringReader(texto))) {
            String primeira = r.readLine();
            if (primeira == null) return linhas;
            // The header line sets the separator for the whole file: as many or more semicolons
            // than commas picks ';', so a header with neither also gets ';'.
            char separador = primeira.chars().filter(c -> c == ';').count()
                    >= primeira.chars().filter(c -> c == ',').count() ? ';' : ',';
            linhas.add(divide(primeira, separador));
            String linha;
            while ((linha = r.readLine()) != null) {
                // Blank lines are dropped here, which is why Erro line numbers can differ from the
                // raw file's line numbers.
                if (linha.isBlank()) continue;
                linhas.add(divide(linha, separador));
            }
        } catch (IOException e) {
            throw new PlanilhaInvalida("Não consegui ler a planilha: " + e.getMessage());
        }
        return linhas;
    }

    /** Tenta UTF-8 e, se houver caracteres inválidos, cai para Windows-1252; tira o BOM. */
    private static String decodifica(byte[] arquivo) {
        String utf8 = new String(arquivo, StandardCharsets.UTF_8);
        // Invalid UTF-8 bytes decode to U+FFFD, and a single such character sends the whole file
        // through windows-1252 instead.
        String texto = utf8.contains("\uFFFD")
                ? new String(arquivo, Charset.forName("windows-1252")) : utf8;
        return texto.startsWith("\uFEFF") ? texto.substring(1) : texto;
    }

    /**
     * A quote switches quoted mode on or off, a doubled quote inside quotes gives one literal
     * quote, and separators inside quotes stay in the field: "a;""b""";c splits into a;"b" and c.
     * A trailing separator adds a final empty field. Each line is split on its own, so a quoted
     * field cannot span lines.
     */
    private static String[] divide(String linha, char separador) {
        List<String> campos = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        boolean entreAspas = false;
        for (int i = 0; i < linha.length(); i++) {
            char c = linha.charAt(i);
            if (c == '"') {
                if (entreAspas && i + 1 < linha.length() && linha.charAt(i + 1) == '"') {
                    atual.append('"');
                    i++;
                } else entreAspas = !entreAspas;
            } else if (c == separador && !entreAspas) {
                campos.add(atual.toString());
                atual.setLength(0);
            } else atual.append(c);
        }
        campos.add(atual.toString());
        return campos.toArray(String[]::new);
    }

    /**
     * Names are trimmed and lowercased, so "NCM " matches "ncm"; when a name repeats, the last
     * column wins.
     */
    private static Map<String, Integer> colunas(String[] cabecalho) {
        Map<String, Integer> mapa = new HashMap<>();
        for (int i = 0; i < cabecalho.length; i++) {
            mapa.put(cabecalho[i].trim().toLowerCase(), i);
        }
        return mapa;
    }

    private static String valor(String[] linha, int coluna) {
        // Short rows return "" for the columns they lack, which later steps treat as empty.
        return coluna < linha.length ? linha[coluna].trim() : "";
    }

    /**
     * Line breaks become spaces so each product stays on one CSV line. A value containing ';' or
     * '"' is wrapped in quotes with its inner quotes doubled, which divide reads back. Commas are
     * left unquoted because export always uses ';'.
     */
    private static String celula(String texto) {
        if (texto == null) return "";
        String limpo = texto.replace("\r", " ").replace("\n", " ");
        return limpo.contains(";") || limpo.contains("\"")
                ? "\"" + limpo.replace("\"", "\"\"") + "\"" : limpo;
    }
}
