package br.com.norberel.pdv.fiscal;

import br.com.norberel.pdv.fiscal.nfce.RepositorioDadosFiscais;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Regras fiscais do cadastro do produto: o que falta ou está errado para a nota sair.
 */
public final class RegrasDoProduto {

    private RegrasDoProduto() {}

    /** Uma regra descumprida, com a explicação. */
    public enum Problema {
        NCM_AUSENTE("está sem NCM", true),
        NCM_INVALIDO("tem NCM inválido", true),
        NCM_INEXISTENTE("tem NCM que não existe na tabela oficial — confira o código com o contador",
                true),
        CSOSN_AUSENTE("está sem CSOSN", true),
        CSOSN_INVALIDO("tem CSOSN que não existe no Simples Nacional", true),
        CSOSN_COM_ST_PROPRIO(
                "está com CSOSN 201/202/203 (ICMS-ST cobrado pela própria loja), que a NFC-e "
                        + "não aceita — reclassificar com o contador; normalmente é 500 com "
                        + "CFOP 5405",
                true),
        CSOSN_COM_CREDITO(
                "está com CSOSN 101 (com crédito de ICMS), que a NFC-e não aceita (rejeição "
                        + "383) — para venda ao consumidor o certo é 102",
                true),
        CEST_AUSENTE("está sem CEST, obrigatório para mercadoria com substituição tributária " +
                "(CSOSN 500/900)", true),
        CEST_INVALIDO("tem CEST fora do formato de 7 dígitos", true),
        PIS_COFINS_CST_INVALIDO("tem CST de PIS/COFINS que não existe", true),
        UNIDADE_AUSENTE("está sem unidade", true),
        DESCRICAO_AUSENTE("está sem descrição", true),
        /** Não impede a nota: ela sai sem GTIN. */
        GTIN_INVALIDO("tem código de barras inválido ou de uso interno — a nota sai sem GTIN",
                false);

        private final String explicacao;
        private final boolean impedeEmissao;

        Problema(String explicacao, boolean impedeEmissao) {
            this.explicacao = explicacao;
            this.impedeEmissao = impedeEmissao;
        }

        public String explicacao() {
            return explicacao;
        }

        /** Se o problema impede a emissão da nota. */
        public boolean impedeEmissao() {
            return impedeEmissao;
        }
    }

    /** CSOSNs do Simples Nacional. */
    private static final Set<String> CSOSN_VALIDOS =
            Set.of("101", "102", "103", "201", "202", "203", "300", "400", "500", "900");

    /** CSOSNs com ICMS-ST cobrado pela própria loja. */
    private static final Set<String> CSOSN_ST_PROPRIO = Set.of("201", "202", "203");

    /** CSOSN com crédito de ICMS, que a NFC-e rejeita. */
    private static final String CSOSN_COM_CREDITO = "101";

    /** CSOSNs da substituição tributária, que exigem CEST. */
    private static final Set<String> CSOSN_EXIGE_CEST = Set.of("500", "900");

    /** CSTs de PIS/COFINS existentes. */
    private static final Set<String> CST_PIS_COFINS = Set.of(
            "01", "02", "03", "04", "05", "06", "07", "08", "09", "49", "50", "51", "52", "53", "54",
            "55", "56", "60", "61", "62", "63", "64", "65", "66", "67", "70", "71", "72", "73", "74",
            "75", "98", "99");

    /**
     * Each rule group is checked independently, so one product can collect several problems.
     * Within the NCM and CSOSN chains only the first failing rule is reported. The list follows
     * the order of the checks.
     */
    public static List<Problema> conferir(RepositorioDadosFiscais.ProdutoFiscal f) {
        List<Problema> problemas = new ArrayList<>();

        // NCM tem de ter 8 dígitos; o 00000000 conta como inválido.
        if (vazio(f.ncm()))
            problemas.add(Problema.NCM_AUSENTE);
        else if (!f.ncm().matches("\\d{8}") || f.ncm().equals("00000000"))
            problemas.add(Problema.NCM_INVALIDO);
        else if (!f.ncmNaTabela())
            problemas.add(Problema.NCM_INEXISTENTE);

        // A null or blank CSOSN becomes "" so the CEST lookup below never gets null. Trimming lets
        // " 500" match the sets.
        String csosn = vazio(f.csosn()) ? "" : f.csosn().trim();
        if (csosn.isEmpty())
            problemas.add(Problema.CSOSN_AUSENTE);
        else if (!CSOSN_VALIDOS.contains(csosn))
            problemas.add(Problema.CSOSN_INVALIDO);
        else if (CSOSN_ST_PROPRIO.contains(csosn))
            problemas.add(Problema.CSOSN_COM_ST_PROPRIO);
        else if (CSOSN_COM_CREDITO.equals(csosn))
            problemas.add(Problema.CSOSN_COM_CREDITO);

        // Só os dígitos do CEST contam: traços e espaços digitados são ignorados.
        String cest = cest(f.cest());
        // CEST is demanded only for CSOSN 500 or 900. With a missing or invalid CSOSN, an empty
        // CEST raises nothing. A non-empty CEST is length-checked whatever the CSOSN: "28.038.00"
        // gives "2803800", 7 digits, accepted.
        if (cest.isEmpty() && CSOSN_EXIGE_CEST.contains(csosn))
            problemas.add(Problema.CEST_AUSENTE);
        else if (!cest.isEmpty() && cest.length() != 7)
            problemas.add(Problema.CEST_INVALIDO);

        // CST vazio é aceito.
        if (!cstPisCofinsValido(f.pisCst()) || !cstPisCofinsValido(f.cofinsCst()))
            problemas.add(Problema.PIS_COFINS_CST_INVALIDO);

        // Código de barras vazio não é problema: a nota sai sem GTIN.
        if (!vazio(f.codigoBarras()) && !Gtin.aceitoNaNota(f.codigoBarras()))
            problemas.add(Problema.GTIN_INVALIDO);

        if (vazio(f.unidade()))
            problemas.add(Problema.UNIDADE_AUSENTE);

        if (vazio(f.descricao()))
            problemas.add(Problema.DESCRICAO_AUSENTE);

        // The returned list is unmodifiable; callers filter through streams instead of removing
        // items.
        return List.copyOf(problemas);
    }

    /** O CEST só com os dígitos. */
    public static String cest(String cadastrado) {
        // Null gives "", which conferir treats as an absent CEST.
        return cadastrado == null ? "" : cadastrado.replaceAll("\\D", "");
    }

    private static boolean cstPisCofinsValido(String cst) {
        // A blank CST passes. The value is trimmed but not padded, so "1" fails while "01" passes.
        return vazio(cst) || CST_PIS_COFINS.contains(cst.trim());
    }

    /** Os problemas que impedem a emissão. */
    public static List<Problema> impedimentos(RepositorioDadosFiscais.ProdutoFiscal f) {
        // Keeps only problems with impedeEmissao true, which is every constant except
        // GTIN_INVALIDO.
        return conferir(f).stream().filter(Problema::impedeEmissao).toList();
    }

    /**
     * A mesma conferência; se a loja não emite NFC-e, o CSOSN 101 não é acusado.
     */
    public static List<Problema> conferir(RepositorioDadosFiscais.ProdutoFiscal f,
                                          boolean lojaEmiteNfce) {
        // Only CSOSN_COM_CREDITO is dropped. CSOSN checks are an else-if chain, so a 101 leaves no
        // other CSOSN problem behind.
        List<Problema> problemas = conferir(f);
        return lojaEmiteNfce ? problemas
                : problemas.stream().filter(p -> p != Problema.CSOSN_COM_CREDITO).toList();
    }

    /** O que impede a NF-e modelo 55, onde o CSOSN 101 é aceito. */
    public static List<Problema> impedimentosNaNfe55(RepositorioDadosFiscais.ProdutoFiscal f) {
        // Same as impedimentos minus the CSOSN 101 problem; every other blocking problem still
        // applies.
        return impedimentos(f).stream().filter(p -> p != Problema.CSOSN_COM_CREDITO).toList();
    }

    /** Se nenhum problema do cadastro impede a emissão. */
    public static boolean emitiria(RepositorioDadosFiscais.ProdutoFiscal f) {
        return impedimentos(f).isEmpty();
    }

    /**
     * O nome do produto entre aspas seguido das explicações separadas por vírgula;
     * vazio se não houver problemas.
     */
    public static String frase(String nome, List<Problema> problemas) {
        if (problemas.isEmpty())
            return "";
        return "\"" + nome + "\" "
                + problemas.stream().map(Problema::explicacao).collect(Collectors.joining(", "));
    }

    private static boolean vazio(String s) {
        return s == null || s.isBlank();
    }
}
