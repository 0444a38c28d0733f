/*
 * Renders the DANFE of a stored note as HTML. html first reads the note's nfe row. It tries the
 * protocol XML, then the signed XML, and renders the first one NotaDoXml.ler can read, filling in
 * the stored protocol and authorization date when that XML has none. If neither XML is readable,
 * it rebuilds the note and its items from the tables, takes the issuer from EmpresaServico and the
 * recipient from the clients table, and passes them to the other DanfeA4.montar overload.
 */
package br.com.norberel.pdv.fiscal.danfe;

import br.com.norberel.pdv.config.EmpresaServico;

import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Consulta a nota e o emitente, e chama o montador do DANFE.
 */
@Service
public class DanfeServico {

    private final JdbcClient jdbc;
    private final EmpresaServico empresas;

    /**
     * Unchecked; thrown by situacao and nota when no nfe row has the id, so it propagates out of
     * html.
     */
    public static class NotaInexistente extends RuntimeException {
        public NotaInexistente(long id) {
            super("A nota " + id + " não existe.");
        }
    }

    public DanfeServico(JdbcClient jdbc, EmpresaServico empresas) {
        this.jdbc = jdbc;
        this.empresas = empresas;
    }

    /** O DANFE da nota, como HTML. */
    public String html(long nfeId) {
        // Runs first, so a missing note fails before any XML parsing or table queries; both
        // rendering paths use its status or ambiente.
        Situacao situacao = situacao(nfeId);

        // Prefere o XML com protocolo, depois o assinado.
        String[] xmls = {situacao.xmlProtocolo(), situacao.xmlAssinado()};
        // Null or unreadable entries give an empty Optional and are skipped; the array order makes
        // the protocol XML win when both are readable.
        for (String xml : xmls) {
            Optional<NotaDoXml> lido = NotaDoXml.ler(xml);
            if (lido.isEmpty()) continue;
            NotaDoXml n = lido.get();
            // XML sem protocolo: usa o protocolo e a data guardados no banco.
            if (n.protocolo() == null && situacao.protocolo() != null)
                n = comAutorizacao(n, situacao.protocolo(), situacao.dataAutorizacao());
            // The status comes from the database row, not from the XML.
            return DanfeA4.montar(n, situacao.status());
        }

        // Sem XML legível: monta a partir das tabelas.
        DanfeA4.Nota nota = nota(nfeId);
        // This overload receives the row's ambiente; the status reaches the page inside the Nota
        // record built by nota.
        return DanfeA4.montar(emitente(), destinatario(nfeId), nota, situacao.ambiente());
    }

    /**
     * One nfe row; either XML, the protocol and the authorization date may be null.
     */
    private record Situacao(String status, int ambiente, String protocolo, String dataAutorizacao,
                            String xmlAssinado, String xmlProtocolo) {}

    private Situacao situacao(long nfeId) {
        // optional() gives an empty result when no row matches, which becomes NotaInexistente.
        return jdbc.sql("""
                SELECT status, ambiente, protocolo, data_autorizacao, xml_assinado, xml_protocolo
                  FROM nfe WHERE id = :id
                """).param("id", nfeId).query((rs, n) -> new Situacao(
                        rs.getString("status"), rs.getInt("ambiente"), rs.getString("protocolo"),
                        rs.getString("data_autorizacao"),
                        rs.getString("xml_assinado"), rs.getString("xml_protocolo"))).optional()
                .orElseThrow(() -> new NotaInexistente(nfeId));
    }

    /** Copia a nota lida com o protocolo e a data de autorização dados. */
    private static NotaDoXml comAutorizacao(NotaDoXml n, String protocolo, String data) {
        // Records are immutable, so the copy carries over every other component unchanged; a
        // component added to NotaDoXml must be added to this call too.
        return new NotaDoXml(n.chave(), n.modelo(), n.serie(), n.numero(), n.naturezaOperacao(),
                n.tipoNota(), n.dataEmissao(), n.dataSaida(), n.ambiente(), n.tipoEmissao(),
                n.emitente(), n.ieSubstituto(), n.destinatario(), n.itens(), n.totais(),
                n.transporte(), n.duplicatas(), n.informacoesComplementares(),
                n.informacoesAoFisco(), protocolo, data, n.crt(), n.reforma());
    }

    private DanfeA4.Nota nota(long nfeId) {
        // The header is built first with an empty item list so that its cfop can be given to each
        // item row; it is rebuilt with the items below.
        DanfeA4.Nota cabecalho = jdbc.sql("""
                SELECT id, modelo, serie, numero, chave_acesso, natureza_operacao, cfop, status,
                       data_emissao, data_autorizacao, protocolo, valor_produtos_cent,
                       valor_desconto_cent, valor_total_cent, informacoes_adicionais
                  FROM nfe WHERE id = :id
                """).param("id", nfeId).query((rs, n) -> new DanfeA4.Nota(
                        rs.getLong("id"), rs.getInt("modelo"), rs.getInt("serie"),
                        // Número negativo vira 0.
                        Math.max(0, rs.getLong("numero")), rs.getString("chave_acesso"),
                        rs.getString("natureza_operacao"), rs.getString("cfop"), rs.getString("status"),
                        rs.getString("data_emissao"), rs.getString("data_autorizacao"), rs.getString("protocolo"),
                        rs.getLong("valor_produtos_cent"), rs.getLong("valor_desconto_cent"),
                        rs.getLong("valor_total_cent"), rs.getString("informacoes_adicionais"), List.of()))
                .optional().orElseThrow(() -> new NotaInexistente(nfeId));

        // The LEFT JOIN keeps items whose produto_id matches no product, and the COALESCE turns
        // their code and NCM into empty strings. ORDER BY sequencia keeps the lines in the note's
        // order, and every item gets the header's CFOP.
        List<DanfeA4.Item> itens = jdbc.sql("""
                SELECT i.sequencia, i.descricao, i.unidade, i.quantidade_milesimo,
                       i.preco_unitario_cent, i.total_cent,
                       COALESCE(p.codigo_interno, '')  AS codigo,
                       COALESCE(p.ncm, '')             AS ncm
                  FROM nfe_itens i
                  LEFT JOIN produtos p ON p.id = i.produto_id
                 WHERE i.nfe_id = :id
                 ORDER BY i.sequencia
                """).param("id", nfeId).query((rs, n) -> new DanfeA4.Item(
                        rs.getInt("sequencia"), rs.getString("codigo"), rs.getString("descricao"),
                        rs.getString("ncm"), cabecalho.cfop(), rs.getString("unidade"),
                        rs.getLong("quantidade_milesimo"), rs.getLong("preco_unitario_cent"),
                        rs.getLong("total_cent"))).list();

        // Same header values, now with the item list attached.
        return new DanfeA4.Nota(cabecalho.id(), cabecalho.modelo(), cabecalho.serie(), cabecalho.numero(),
                cabecalho.chave(), cabecalho.naturezaOperacao(), cabecalho.cfop(), cabecalho.status(),
                cabecalho.dataEmissao(), cabecalho.dataAutorizacao(), cabecalho.protocolo(),
                cabecalho.produtosCent(), cabecalho.descontoCent(), cabecalho.totalCent(),
                cabecalho.informacoesAdicionais(), itens);
    }

    /**
     * Number and complement are joined before endereco. For example, "120" and "sala 3" give "120,
     * sala 3"; a blank number gives "sala 3"; a null complement gives "120". With no configured
     * company, a placeholder issuer with only the name is used.
     */
    private DanfeA4.Emitente emitente() {
        return empresas.atual().map(e -> new DanfeA4.Emitente(
                        e.cnpj(), e.razaoSocial(), e.nomeFantasia(), e.inscricaoEstadual(),
                        endereco(e.logradouro(), vazioOu(e.numero()) + (vazioOu(e.complemento()).isEmpty() ? ""
                                : (vazioOu(e.numero()).isBlank() ? "" : ", ") + e.complemento()), e.bairro()),
                        e.municipio(), e.uf(), e.cep(), e.telefone()))
                .orElseGet(() -> new DanfeA4.Emitente(null, "EMPRESA NAO CONFIGURADA", null, null,
                        null, null, null, null, null));
    }

    /**
     * With an inner JOIN, a note whose cliente_id matches no client yields no row, and a
     * "CONSUMIDOR" recipient with every other field null is used.
     */
    private DanfeA4.Destinatario destinatario(long nfeId) {
        return jdbc.sql("""
                SELECT c.nome, c.cnpj_cpf, c.inscricao_estadual, c.logradouro, c.numero,
                       c.bairro, c.municipio, c.uf, c.cep, c.telefone
                  FROM nfe n JOIN clientes c ON c.id = n.cliente_id
                 WHERE n.id = :id
                """).param("id", nfeId).query((rs, n) -> new DanfeA4.Destinatario(
                        rs.getString("cnpj_cpf"), rs.getString("nome"), rs.getString("inscricao_estadual"),
                        endereco(rs.getString("logradouro"), rs.getString("numero"), rs.getString("bairro")),
                        rs.getString("municipio"), rs.getString("uf"), rs.getString("cep"), rs.getString("telefone")))
                .optional().orElseGet(() -> new DanfeA4.Destinatario(null, "CONSUMIDOR", null, null, null, null, null, null));
    }

    /**
     * Turns null into "" so the concatenation in emitente never produces the text "null".
     */
    private static String vazioOu(String s) {
        return s == null ? "" : s;
    }

    /**
     * Separators are added only after earlier text: ("Rua A", "10", "Centro") gives "Rua A, 10 -
     * Centro", (null, "10", "Centro") gives "10 - Centro", and all-blank input gives "".
     */
    private String endereco(String logradouro, String numero, String bairro) {
        StringBuilder e = new StringBuilder();
        if (logradouro != null && !logradouro.isBlank()) e.append(logradouro);
        if (numero != null && !numero.isBlank()) e.append(e.isEmpty() ? "" : ", ").append(numero);
        if (bairro != null && !bairro.isBlank()) e.append(e.isEmpty() ? "" : " - ").append(bairro);
        return e.toString();
    }
}
