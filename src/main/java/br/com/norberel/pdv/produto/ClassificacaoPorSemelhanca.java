package br.com.norberel.pdv.produto;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Chuta NCM/CSOSN/CEST de um produto com base no catálogo já classificado.
 *
 * <p>Dois sinais: palavra em comum na descrição (pesa 2) e mesmo prefixo de fabricante no
 * código de barras (pesa 1). Entram no palpite só produtos ativos com NCM de 8 dígitos e CSOSN
 * preenchido.
 */
@Service
public class ClassificacaoPorSemelhanca {

    /** O chute e de qual produto do catálogo ele veio. */
    public record Sugestao(String ncm, String csosn, String cest,
                           long modeloId, String modelo) {}

    private final JdbcClient jdbc;

    public ClassificacaoPorSemelhanca(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    private record Candidato(long id, String descricao, String ncm, String csosn, String cest,
                             Set<String> palavras, Set<String> fabricantes) {}

    /**
     * Sugere a classificação pela descrição e pelos códigos de barras informados. Vazio se não há
     * nenhum produto parecido no catálogo.
     */
    public Optional<Sugestao> sugerir(String descricao, List<String> codigosDeBarras) {
        // With no description word and no manufacturer prefix, no candidate could score, so the
        // catalog is not loaded at all.
        Set<String> palavras = palavras(descricao);
        Set<String> fabricantes = fabricantes(codigosDeBarras);
        if (palavras.isEmpty() && fabricantes.isEmpty()) return Optional.empty();
        // The catalog and all barcode rows are read again on every call; nothing is cached here.
        return escolher(catalogo(), palavras, fabricantes);
    }

    /** A classificação de um produto já cadastrado, se ele tiver NCM de 8 dígitos e CSOSN. */
    public Optional<Sugestao> doProduto(long id) {
        // Same filter as the catalog except p.ativo, so an inactive product still gives its
        // classification. A blank CEST comes back as null.
        return jdbc.sql("""
                        SELECT p.ncm, t.csosn, t.cest, p.id, p.descricao
                          FROM produtos p
                          JOIN produto_tributacao t ON t.produto_id = p.id
                         WHERE p.id = :id AND p.ncm IS NOT NULL AND length(p.ncm) = 8
                           AND t.csosn IS NOT NULL AND t.csosn <> ''
                        """)
                .param("id", id)
                .query((rs, n) -> new Sugestao(rs.getString(1), rs.getString(2),
                        rs.getString(3) == null || rs.getString(3).isBlank() ? null : rs.getString(3),
                        rs.getLong(4), rs.getString(5)))
                .optional();
    }

    private Optional<Sugestao> escolher(List<Candidato> catalogo, Set<String> palavras,
                                        Set<String> fabricantes) {
        Map<Candidato, Integer> pontuados = new HashMap<>();
        for (Candidato produto : catalogo) {
            // Palavra em comum pesa 2 e fabricante pesa 1; o fabricante conta uma vez só.
            int pontos = 0;
            // Each distinct input word adds 2 if it prefix-matches any candidate word. For
            // example, "FILE SAL" against "FILET SALGADINHO" gives 4.
            for (String palavra : palavras) if (casa(palavra, produto.palavras())) pontos += 2;
            for (String fab : fabricantes) {
                // The break keeps several shared manufacturer prefixes at 1 point in total.
                if (produto.fabricantes().contains(fab)) { pontos += 1; break; }
            }
            // A manufacturer match alone (1 point) is enough to enter. Zero-score products never
            // enter.
            if (pontos >= 1) pontuados.put(produto, pontos);
        }
        if (pontuados.isEmpty()) return Optional.empty();

        int melhor = pontuados.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        List<Candidato> empatados = pontuados.entrySet().stream()
                .filter(e -> e.getValue() == melhor).map(Map.Entry::getKey).toList();

        // Desempate pelo conjunto NCM/CSOSN/CEST mais frequente entre os empatados, depois pelo id menor.
        Map<String, Long> votos = new HashMap<>();
        // The key joins the three fields with "|". A null CEST becomes the text "null", so it is
        // counted apart from a blank one.
        for (Candidato c : empatados) votos.merge(c.ncm() + "|" + c.csosn() + "|" + c.cest(), 1L, Long::sum);

        // Negating the vote count puts the most frequent classification first, and the lowest id
        // decides within it. This makes the result independent of HashMap order. For example, with
        // ids 4, 7 and 9 tied and 7 and 9 sharing a classification, 7 wins.
        Candidato vencedor = empatados.stream()
                .sorted(Comparator
                        .comparingLong((Candidato c) -> -votos.get(c.ncm() + "|" + c.csosn() + "|" + c.cest()))
                        .thenComparingLong(Candidato::id))
                .findFirst().orElseThrow();
        return Optional.of(new Sugestao(vencedor.ncm(), vencedor.csosn(),
                vencedor.cest() == null || vencedor.cest().isBlank() ? null : vencedor.cest(),
                vencedor.id(), vencedor.descricao()));
    }

    private List<Candidato> catalogo() {
        // Só entram produtos ativos com NCM de 8 dígitos e CSOSN preenchido.
        Map<Long, Set<String>> codigos = new HashMap<>();
        // The mapper fills the map by side effect; the list returned by list() is discarded.
        jdbc.sql("SELECT produto_id, codigo FROM produto_codigos")
                .query((rs, n) -> codigos.computeIfAbsent(rs.getLong(1), k -> new HashSet<>()).add(rs.getString(2)))
                .list();

        return jdbc.sql("""
                        SELECT p.id, p.descricao, p.ncm, t.csosn, t.cest
                          FROM produtos p
                          JOIN produto_tributacao t ON t.produto_id = p.id
                         WHERE p.ativo = 1 AND p.ncm IS NOT NULL AND length(p.ncm) = 8
                           AND t.csosn IS NOT NULL AND t.csosn <> ''
                        """)
                .query((rs, n) -> new Candidato(
                        rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        palavras(rs.getString(2)), fabricantes(new ArrayList<>(codigos.getOrDefault(rs.getLong(1), Set.of())))))
                .list();
    }

    /** Casam quando uma é prefixo da outra: "FILE"↔"FILET", "SAL"↔"SALGADINHO". */
    static boolean casa(String a, Set<String> outras) {
        // Words reaching here have at least 3 characters. So "SAL" matches any word starting with
        // SAL, in either direction.
        if (outras.contains(a)) return true;
        for (String o : outras) {
            if (o.startsWith(a) || a.startsWith(o)) return true;
        }
        return false;
    }

    /**
     * Compared after uppercasing and accent removal, so entries must be uppercase and unaccented.
     * Words under 3 letters are already dropped and need no entry.
     */
    private static final Set<String> VAZIAS = Set.of(
            "COM", "SEM", "PARA", "SABOR", "TIPO", "PCT", "PACOTE", "UND", "UNID", "CAIXA",
            "FARDO", "LATA", "PET", "GRANEL", "TRADICIONAL", "DOS", "DAS", "NOS", "NAS", "UMA",
            "MAIS",
            "BANDEJA", "BANDEIJA");

    /** Os sete primeiros dígitos de cada EAN-13 começado por 78. */
    static Set<String> fabricantes(List<String> codigos) {
        Set<String> saida = new HashSet<>();
        if (codigos == null) return saida;
        for (String c : codigos) {
            // Only 13-digit codes starting with 78 count; other lengths or prefixes add nothing.
            // "7891000123456" gives "7891000".
            if (c != null && c.matches("78[0-9]{11}")) saida.add(c.substring(0, 7));
        }
        return saida;
    }

    /** Palavras úteis: maiúsculas, >= 3 caracteres, sem acento, sem dígitos, sem ruído de varejo. */
    static Set<String> palavras(String descricao) {
        Set<String> saida = new HashSet<>();
        if (descricao == null) return saida;
        String limpa = Normalizer.normalize(descricao, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toUpperCase();
        // After NFD and mark removal, "Filé" becomes "FILE". Tokens with a digit, such as "2L" or
        // "500G", are skipped.
        for (String p : limpa.split("[^A-Z0-9]+")) {
            if (p.length() < 3 || p.matches(".*\\d.*") || VAZIAS.contains(p)) continue;
            saida.add(p);
        }
        return saida;
    }
}
