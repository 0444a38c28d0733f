/*
 * Builds the monthly accountant's package for a competência as an in-memory zip. It holds a
 * readme, purchase XMLs, production sales XMLs as nfeProc, event and inutilização XMLs, and CSV
 * sheets of sales, cancellations and inutilized ranges. fiscais gathers all fiscal documents in
 * one pass and returns a Fiscais snapshot. resumo turns that snapshot plus two count queries into
 * the summary and its warnings, and montar reuses the same snapshot for the readme and the zip
 * entries. Each part can be switched off through contador.inclui_* settings. Month bounds go to
 * SQL as yyyy-MM-dd text.
 */
package br.com.norberel.pdv.relatorio;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Spring service with a single constructor, so its three collaborators are injected there; it
 * keeps no state between calls beyond them.
 */
@Service
public class PacoteDoContador {

  /**
   * One zip entry: caminho is the path inside the zip, folder included (for example vendas/ or
   * eventos/), and conteudo is the bytes written for it.
   */
  record Arquivo(String caminho, byte[] conteudo) {}

  /**
   * Os documentos fiscais da competência. {@code faltas} são documentos fiscais cujo XML não
   * está guardado; {@code pendentes} são as notas do mês ainda <b>sem autorização</b> da SEFAZ,
   * que ficam fora do pacote.
   */
  record Fiscais(
      List<Arquivo> xmls,
      int notas,
      int remontadas,
      int eventos,
      int inutilizacoes,
      List<List<String>> canceladas,
      List<List<String>> inutilizadas,
      List<String> faltas,
      List<String> pendentes,
      int notasDeHomologacao) {}

  /** Status com protocolo da SEFAZ: só essas notas têm XML para anexar. */
  private static final List<String> COM_PROTOCOLO = List.of("autorizada", "cancelada", "denegada");

  /** Sem desfecho: a nota existe e o contador precisa saber que ela não entrou no pacote. */
  private static final List<String> SEM_DESFECHO =
      List.of("contingencia", "pendente", "enviada_sem_retorno");

  /**
   * Runs every query in this class; each method sends the month bounds as the named parameters de
   * and ate.
   */
  private final JdbcClient jdbc;
  /**
   * Only used to produce the rows of vendas-do-mes.csv.
   */
  private final RelatorioConsulta relatorios;
  /**
   * Source of the contador.* settings: the e-mail address and the inclui_ switches read by quer.
   */
  private final ConfiguracaoServico configuracoes;

  public PacoteDoContador(
      JdbcClient jdbc, RelatorioConsulta relatorios, ConfiguracaoServico configuracoes) {
    this.jdbc = jdbc;
    this.relatorios = relatorios;
    this.configuracoes = configuracoes;
  }

  /** Nome do arquivo: {@code contador-yyyy-MM.zip}, com a competência no formato ISO. */
  public String nomeDoArquivo(YearMonth competencia) {
    // YearMonth prints as yyyy-MM, so a competência gives a name such as contador-yyyy-MM.zip with
    // no extra formatting.
    return "contador-%s.zip".formatted(competencia);
  }

  /** Resumo do que vai no pacote da competência. */
  public record Resumo(
      String competencia,
      String nomeDoArquivo,
      String email,
      int xmlDeCompra,
      int xmlDeVenda,
      int notasCanceladas,
      int itensVendidos,
      /** Avisos para o operador antes de mandar o pacote. */
      List<String> avisos,
      int xmlDeEventos,
      int xmlDeInutilizacao,
      /** Notas do mês ainda sem autorização da SEFAZ. */
      int notasPendentes) {}

  /**
   * Public entry that does the full fiscal scan; montar does not call this overload, it passes its
   * own snapshot to the private one instead.
   */
  public Resumo resumo(YearMonth competencia) {
    return resumo(competencia, fiscais(competencia));
  }

  /** O mesmo cálculo, reaproveitado quando o pacote também é montado (evita varrer duas vezes). */
  private Resumo resumo(YearMonth competencia, Fiscais f) {
    // First and last day of the month. For a 30-day month, the bounds are day 1 and day 30, and
    // BETWEEN includes both.
    LocalDate inicio = competencia.atDay(1);
    LocalDate fim = competencia.atEndOfMonth();
    // A disabled part is reported as 0 without querying. This count and the file list in
    // xmlDeCompra use the same filter, so the readme number matches the compras/ folder.
    int compras =
        quer("xml_compra")
            ? contar(
                """
                SELECT COUNT(*) FROM entradas_nf
                 WHERE xml IS NOT NULL AND date(data_emissao) BETWEEN :de AND :ate
                """,
                inicio,
                fim)
            : 0;
    // Counts only items not cancelled from sales with status fechada. The first ten characters of
    // data_hora are taken as the date.
    int itens =
        quer("planilha")
            ? contar(
                """
                SELECT COUNT(*) FROM venda_itens i JOIN vendas v ON v.id = i.venda_id
                 WHERE v.status = 'fechada' AND i.cancelado = 0
                   AND date(substr(v.data_hora, 1, 10)) BETWEEN :de AND :ate
                """,
                inicio,
                fim)
            : 0;

    // Each warning about sales XMLs is raised only when that part is enabled, but notasPendentes
    // in the returned record is filled either way.
    boolean xmlVenda = quer("xml_venda");
    var avisos = new java.util.ArrayList<String>();
    // notas counts both stored and rebuilt nfeProc files, cancelled notes included. It is zero
    // when nothing with a protocol was found in production. The homologação count only adds
    // wording to this warning.
    if (xmlVenda && f.notas() == 0) {
      avisos.add(
          "Nenhuma NFC-e ou NF-e autorizada em produção nesta competência."
              + (f.notasDeHomologacao() > 0
                  ? " As "
                      + f.notasDeHomologacao()
                      + " nota(s) de homologação (teste, sem valor fiscal) ficam fora do pacote."
                  : "")
              + " O movimento do mês está na planilha de vendas.");
    }
    if (xmlVenda && !f.pendentes().isEmpty()) {
      avisos.add(
          f.pendentes().size()
              + " nota(s) do mês ainda sem autorização da SEFAZ: entram no pacote quando forem"
              + " autorizadas.");
    }
    if (xmlVenda && !f.faltas().isEmpty()) {
      avisos.add(
          f.faltas().size()
              + " documento(s) fiscal(is) sem XML guardado — a lista está no LEIA-ME do pacote.");
    }
    // With the purchase part on, zero imported entry notes raises a warning, because an import
    // that never happened would otherwise look like a month without purchases.
    if (quer("xml_compra") && compras == 0) {
      avisos.add(
          "Nenhum XML de compra neste mês. Se houve compra, a nota não chegou a ser importada em"
              + " Entradas.");
    }
    if (quer("planilha") && itens == 0) {
      avisos.add("Nenhuma venda registrada na competência.");
    }
    // Checked without a default while the next read uses an empty default. Either way an unfilled
    // address leads to a warning and an empty email field.
    if (configuracoes.texto("contador.email").isEmpty()) {
      avisos.add("O e-mail do contador ainda não está preenchido em Configurações.");
    }
    // Disabled parts report 0 so the summary agrees with what montar will put in the zip.
    return new Resumo(
        competencia.toString(),
        nomeDoArquivo(competencia),
        configuracoes.texto("contador.email", ""),
        compras,
        xmlVenda ? f.notas() : 0,
        quer("canceladas") ? f.canceladas().size() : 0,
        itens,
        avisos,
        xmlVenda ? f.eventos() : 0,
        xmlVenda ? f.inutilizacoes() : 0,
        f.pendentes().size());
  }

  /** Cada parte do pacote pode ser desligada nas configurações; por padrão, tudo entra. */
  private boolean quer(String parte) {
    // The setting key is built from the part name, so quer("planilha") reads
    // contador.inclui_planilha. A missing key counts as true.
    return configuracoes.booleano("contador.inclui_" + parte, true);
  }

  private int contar(String sql, LocalDate de, LocalDate ate) {
    // Dates are bound as ISO text because the stored columns are text compared with date() or
    // substr. single() expects exactly one row, which a COUNT(*) always returns.
    return jdbc.sql(sql).param("de", de.toString()).param("ate", ate.toString())
        .query(Integer.class).single();
  }

  /** Monta o zip da competência na memória. */
  public byte[] montar(YearMonth competencia) {
    // The bounds are computed here once and passed to every helper of this call, so every part
    // refers to the same month.
    LocalDate inicio = competencia.atDay(1);
    LocalDate fim = competencia.atEndOfMonth();
    // The single scan shared by the readme and the zip entries, so the counts in LEIA-ME.txt
    // describe exactly the files added below.
    Fiscais f = fiscais(competencia);

    var arquivos = new java.util.ArrayList<Arquivo>();
    // The readme goes first so it is the first entry in the zip; zip writes entries in list order.
    arquivos.add(leiaMe(competencia, f));
    if (quer("xml_compra")) {
      arquivos.addAll(xmlDeCompra(inicio, fim));
    }
    if (quer("xml_venda")) {
      // f.xmls holds sales, event and inutilização files together, so switching off xml_venda
      // drops all three folders and inutilizadas.csv at once.
      arquivos.addAll(f.xmls());
      arquivos.add(
          csv(
              "inutilizadas.csv",
              "serie;numero_inicial;numero_final;data;protocolo;justificativa",
              f.inutilizadas()));
    }
    if (quer("planilha")) {
      arquivos.add(planilhaDeVendas(inicio, fim));
    }
    if (quer("canceladas")) {
      arquivos.add(
          csv(
              "canceladas.csv",
              "modelo;numero;serie;chave_acesso;emitida_em;"
                  + "cancelada_em;protocolo_cancelamento;justificativa",
              f.canceladas()));
    }
    // Purchase XMLs, sales, events and inutilizações all meet in this one list, so two entries
    // with the same path would make putNextEntry fail.
    return zip(arquivos);
  }

  static byte[] zip(List<Arquivo> arquivos) {
    // The whole archive is held in memory. Its size grows with the number and size of the month's
    // XMLs.
    var saida = new ByteArrayOutputStream();
    // Entry names are encoded as UTF-8. Closing the stream in try-with-resources writes the
    // central directory, so toByteArray is read only after the block ends.
    try (var zip = new ZipOutputStream(saida, StandardCharsets.UTF_8)) {
      for (var arquivo : arquivos) {
        // ZipOutputStream rejects a second entry with a name already used, and that ZipException
        // also ends up in the catch below.
        zip.putNextEntry(new ZipEntry(arquivo.caminho()));
        zip.write(arquivo.conteudo());
        zip.closeEntry();
      }
    } catch (IOException e) {
      // ByteArrayOutputStream não dá I/O de verdade: chegou aqui, é bug.
      throw new UncheckedIOException("Falha montando o pacote", e);
    }
    return saida.toByteArray();
  }

  private Arquivo leiaMe(YearMonth competencia, Fiscais f) {
    // Recomputes the summary from the same snapshot so the figures match the files. This reruns
    // only the purchase and item counts, not the fiscal scan.
    Resumo r = resumo(competencia, f);
    var t = new StringBuilder();
    t.append("PACOTE DO CONTADOR — competência ").append(competencia).append("\n");
    // The generation date comes from the system clock, so two packages for the same month differ
    // in this line.
    t.append("Norberel PDV · gerado em ").append(LocalDate.now()).append("\n\n");
    t.append("O que vai neste arquivo\n");
    if (quer("xml_compra")) {
      t.append(
          "  compras/            %d XML de nota de entrada%n"
              .formatted(r.xmlDeCompra()));
    }
    if (quer("xml_venda")) {
      t.append(
          "  vendas/             %d XML de NFC-e/NF-e autorizada (nfeProc: nota + protocolo)%n"
              .formatted(r.xmlDeVenda()));
      t.append(
          "  eventos/            %d XML de evento (cancelamento)%n".formatted(r.xmlDeEventos()));
      t.append(
          "  inutilizacoes/      %d XML de inutilização de numeração%n"
              .formatted(r.xmlDeInutilizacao()));
      // Counts ranges, not files: a range whose XML was not stored still gets a CSV line. It can
      // make this number larger than the inutilizacoes/ count above it.
      t.append(
          "  inutilizadas.csv    %d faixa(s) de numeração inutilizada(s)%n"
              .formatted(f.inutilizadas().size()));
    }
    if (quer("planilha")) {
      t.append(
          "  vendas-do-mes.csv   %d itens vendidos%n".formatted(r.itensVendidos()));
    }
    if (quer("canceladas")) {
      t.append(
          "  canceladas.csv      %d nota(s) cancelada(s)%n".formatted(r.notasCanceladas()));
    }
    t.append("\n");
    t.append("Só documentos do ambiente de PRODUÇÃO. Notas emitidas em homologação\n");
    t.append("(teste da SEFAZ, sem valor fiscal) não entram neste pacote.\n\n");
    // Every warning below concerns sales XMLs, so with that part off the readme ends after the
    // file list.
    if (!quer("xml_venda")) {
      return new Arquivo("LEIA-ME.txt", t.toString().getBytes(StandardCharsets.UTF_8));
    }
    if (f.notas() == 0) {
      t.append("AVISO — não há XML de venda neste pacote.\n");
      t.append("Nenhuma NFC-e ou NF-e foi autorizada em produção nesta competência");
      t.append(
          f.notasDeHomologacao() > 0
              ? " (houve " + f.notasDeHomologacao() + " de homologação, que são teste).\n"
              : ".\n");
      t.append("O movimento de venda do mês está em vendas-do-mes.csv, item a item,\n");
      t.append("com NCM e CSOSN. Isso NÃO quer dizer que a loja não vendeu no período.\n\n");
    }
    // remontadas counts the nfeProc files rebuilt in fiscais from the signed note and the stored
    // protocol fields, not taken as stored.
    if (f.remontadas() > 0) {
      t.append(
          "NOTA — %d XML de venda foram remontados pelo sistema a partir da nota\n"
              .formatted(f.remontadas()));
      t.append("assinada e dos dados do protocolo gravados na autorização (chave,\n");
      t.append("protocolo, data, cStat, digVal). A nota assinada é a original; do\n");
      t.append("protocolo só falta o verAplic, que não foi guardado. A nota confere\n");
      t.append("pelo portal da SEFAZ-MG com a chave de acesso.\n\n");
    }
    // Events and inutilizações without stored XML are listed here too, since eventos and
    // inutilizacoes add to the same faltas list.
    if (!f.faltas().isEmpty()) {
      t.append("ATENÇÃO — documentos fiscais cujo XML NÃO está neste pacote:\n");
      f.faltas().forEach(falta -> t.append("  - ").append(falta).append("\n"));
      t.append("Eles existem na SEFAZ; o XML pode ser baixado no portal com a chave\n");
      t.append("ou o protocolo acima.\n\n");
    }
    if (!f.pendentes().isEmpty()) {
      t.append("ATENÇÃO — notas do mês ainda SEM autorização da SEFAZ:\n");
      f.pendentes().forEach(p -> t.append("  - ").append(p).append("\n"));
      t.append("Entram no pacote quando forem autorizadas; gere o pacote de novo\n");
      t.append("depois disso.\n");
    }
    return new Arquivo("LEIA-ME.txt", t.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Uma nota, de qualquer tabela de emissão ({@code nfce} ou {@code nfe}). */
  private record Nota(
      int modelo,
      long numero,
      int serie,
      String chave,
      String status,
      String dataEmissao,
      String dataAutorizacao,
      String protocolo,
      String cstat,
      String motivo,
      String xmlAssinado,
      String xmlProtocolo) {}

  /**
   * Reúne os XML de produção da competência (vendas como nfeProc, eventos e inutilizações) e
   * lista o que ficou sem XML guardado ou ainda sem autorização.
   */
  Fiscais fiscais(YearMonth competencia) {
    // Plain ISO text bounds. Compared against substr(…, 1, 10) of stored timestamps, they pick
    // every time within the month's first and last day.
    String de = competencia.atDay(1).toString();
    String ate = competencia.atEndOfMonth().toString();
    var xmls = new java.util.ArrayList<Arquivo>();
    var faltas = new java.util.ArrayList<String>();
    var pendentes = new java.util.ArrayList<String>();
    int notas = 0;
    int remontadas = 0;
    // NFC-e rows come first, then NF-e, each ordered by series and number, so the faltas and
    // pendentes lists follow that order.
    List<Nota> todas = new ArrayList<>(notas("nfce", de, ate));
    todas.addAll(notas("nfe", de, ate));
    for (var n : todas) {
      // Only modelo 55 is labelled NF-e; any other value read from the row gets the NFC-e label.
      String nome = (n.modelo() == 55 ? "NF-e" : "NFC-e") + " nº " + n.numero() + " série " + n.serie();
      // Notes without an outcome are listed for the operator and never counted or packed. A status
      // in neither list is skipped silently.
      if (SEM_DESFECHO.contains(n.status())) {
        pendentes.add(nome + " (" + n.status() + "), chave " + n.chave());
        continue;
      }
      // Cancelled and denied notes also have a protocol, so their nfeProc goes to vendas/ and
      // counts in notas.
      if (!COM_PROTOCOLO.contains(n.status())) {
        continue;
      }
      // O nfeProc completo já está gravado: vai como está.
      if (NfeProc.completo(n.xmlProtocolo())) {
        xmls.add(
            new Arquivo(
                "vendas/" + n.chave() + "-procNFe.xml",
                n.xmlProtocolo().getBytes(StandardCharsets.UTF_8)));
        notas++;
        continue;
      }
      // Protocolo e data de autorização gravados, mas sem o nfeProc: remonta a partir da nota
      // assinada. Se não der para remontar, a nota vai para a lista de faltas.
      if (!vazio(n.protocolo()) && !vazio(n.dataAutorizacao())) {
        try {
          // The protocol section is assembled from the note's own columns, and its reason text
          // comes from motivoDaAutorizacao.
          String proc =
              NfeProc.remontar(
                  n.xmlAssinado(),
                  new NfeProc.Protocolo(
                      1,
                      null,
                      n.chave(),
                      n.dataAutorizacao(),
                      n.protocolo(),
                      n.cstat(),
                      motivoDaAutorizacao(n)));
          xmls.add(
              new Arquivo(
                  "vendas/" + n.chave() + "-procNFe.xml",
                  proc.getBytes(StandardCharsets.UTF_8)));
          notas++;
          remontadas++;
          continue;
        } catch (IllegalArgumentException e) {
          faltas.add(
              nome + ", chave " + n.chave() + ", protocolo " + n.protocolo() + ": " + e.getMessage());
          continue;
        }
      }
      faltas.add(nome + " (" + n.status() + "), chave " + n.chave() + ": sem XML e sem protocolo gravados");
    }
    // Events and inutilizações append to the same xmls and faltas lists, so their files follow the
    // sales files in the zip.
    int eventos = eventos(de, ate, xmls, faltas);
    // Inutilizações de produção: os XML vão para o pacote e as faixas para inutilizadas.csv.
    var inutilizadas = new java.util.ArrayList<List<String>>();
    int inutilizacoes = inutilizacoes(de, ate, xmls, faltas, inutilizadas);
    // Counts homologação notes of both tables by emission date. It is only used in the wording of
    // warnings, never to add files.
    int homologacao =
        jdbc.sql(
                """
                SELECT (SELECT COUNT(*) FROM nfce
                         WHERE ambiente = 2 AND substr(data_emissao, 1, 10) BETWEEN :de AND :ate)
                     + (SELECT COUNT(*) FROM nfe
                         WHERE ambiente = 2 AND substr(data_emissao, 1, 10) BETWEEN :de AND :ate)
                """)
            .param("de", de)
            .param("ate", ate)
            .query(Integer.class)
            .single();
    // canceladas is queried here so the summary and the CSV share one list.
    return new Fiscais(xmls, notas, remontadas, eventos, inutilizacoes,
        canceladas(de, ate), inutilizadas, faltas, pendentes, homologacao);
  }

  /** Todas as notas de PRODUÇÃO do mês na tabela — o modelo vem da coluna. */
  private List<Nota> notas(String tabela, String de, String ate) {
    // The table name is spliced into the SQL; it is only ever called with the nfce or nfe
    // literals. Only ambiente 1 is read, so homologação notes never reach the loop in fiscais.
    return jdbc.sql(
            """
            SELECT modelo, numero, serie, chave_acesso, status, data_emissao,
                   data_autorizacao, protocolo, cstat, motivo, xml_assinado, xml_protocolo
              FROM %s
             WHERE ambiente = 1 AND substr(data_emissao, 1, 10) BETWEEN :de AND :ate
             ORDER BY serie, numero
            """
                .formatted(tabela))
        .param("de", de)
        .param("ate", ate)
        .query(
            (rs, i) ->
                new Nota(
                    rs.getInt("modelo"),
                    rs.getLong("numero"),
                    rs.getInt("serie"),
                    rs.getString("chave_acesso"),
                    rs.getString("status"),
                    rs.getString("data_emissao"),
                    rs.getString("data_autorizacao"),
                    rs.getString("protocolo"),
                    rs.getString("cstat"),
                    rs.getString("motivo"),
                    rs.getString("xml_assinado"),
                    rs.getString("xml_protocolo")))
        .list();
  }

  /**
   * O motivo do protocolo remontado: os cStat de autorização têm texto fixo; fora deles, vale o
   * motivo gravado, e nada para nota cancelada.
   */
  private static String motivoDaAutorizacao(Nota n) {
    // A null cStat is mapped to an empty string, which falls to the default branch. For example
    // cStat "100" always yields the fixed text, even on a cancelled note. A cancelled note with
    // any other cStat gets an empty reason.
    return switch (n.cstat() == null ? "" : n.cstat()) {
      case "100" -> "Autorizado o uso da NF-e";
      case "120" -> "Autorizado o uso da NF-e com alerta";
      case "150" -> "Autorizado o uso da NF-e, autorizacao fora de prazo";
      default -> "cancelada".equals(n.status()) ? "" : n.motivo();
    };
  }

  /**
   * Eventos de produção com protocolo na competência: o XML vai para {@code eventos/}; sem XML
   * guardado, o evento entra na lista de faltas.
   */
  private int eventos(String de, String ate, List<Arquivo> xmls, List<String> faltas) {
    // NFC-e events must have a protocol and an event date within the month. Events are matched by
    // event date, not by the note's emission date.
    List<EventoDoPacote> lista =
        jdbc.sql(
                """
                SELECT e.tipo, e.sequencia, e.protocolo, e.xml_evento, n.chave_acesso, n.numero
                  FROM nfce_eventos e JOIN nfce n ON n.id = e.nfce_id
                 WHERE n.ambiente = 1 AND e.protocolo IS NOT NULL
                   AND substr(e.data_evento, 1, 10) BETWEEN :de AND :ate
                 ORDER BY e.id
                """)
            .param("de", de)
            .param("ate", ate)
            .query(
                (rs, i) ->
                    new EventoDoPacote(
                        rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getLong(6)))
            .list();
    // Copied into a mutable list because the NF-e query results are appended next.
    lista =
        new java.util.ArrayList<>(lista);
    // O cancelamento de NF-e fica gravado na própria tabela nfe.
    lista.addAll(
        jdbc.sql(
                """
                SELECT 'cancelamento', 1, protocolo_cancelamento, xml_evento, chave_acesso, numero
                  FROM nfe
                 WHERE ambiente = 1 AND status = 'cancelada'
                   AND protocolo_cancelamento IS NOT NULL
                   AND substr(cancelada_em, 1, 10) BETWEEN :de AND :ate
                 ORDER BY id
                """)
            .param("de", de)
            .param("ate", ate)
            .query(
                (rs, i) ->
                    new EventoDoPacote(
                        rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getLong(6)))
            .list());
    int guardados = 0;
    for (var e : lista) {
      // A blank XML counts as missing. Without stored XML the event's protocol is only listed in
      // faltas, and it does not count in the returned total.
      if (vazio(e.xml())) {
        // The model is read from the access key (characters 21-22: 55 = NF-e, 65 = NFC-e).
        faltas.add(
            "Evento de %s da %s nº %d (chave %s), protocolo %s: o XML do evento não foi guardado"
                .formatted(e.tipo(), e.chave() != null && e.chave().startsWith("55", 20) ? "NF-e" : "NFC-e",
                    e.numero(), e.chave(), e.protocolo()));
        continue;
      }
      xmls.add(
          new Arquivo(
              "eventos/%s-%s-%d.xml".formatted(e.chave(), e.tipo(), e.sequencia()),
              e.xml().getBytes(StandardCharsets.UTF_8)));
      guardados++;
    }
    // Only events whose XML was packed are counted. This feeds the eventos/ figure in the summary
    // and readme.
    return guardados;
  }

  /**
   * Inutilizações de produção com protocolo na competência: cada faixa vai para {@code linhas} e o
   * XML para {@code inutilizacoes/}; sem XML guardado, a faixa entra na lista de faltas.
   */
  private int inutilizacoes(String de, String ate, List<Arquivo> xmls, List<String> faltas,
      List<List<String>> linhas) {
    // Data da primeira NFC-e de produção: decide o ambiente das linhas sem ambiente e sem XML.
    String primeiraProducao =
        jdbc.sql("SELECT MIN(data_emissao) FROM nfce WHERE ambiente = 1\n")
            .query(String.class)
            .optional()
            .orElse(null);
    // Unlike events, this query does not filter on environment, so rows of both environments are
    // read and sorted out in the loop.
    List<InutilizacaoDoPacote> lista =
        jdbc.sql(
                """
                SELECT serie, numero_inicial, numero_final, justificativa, protocolo, xml,
                       data_evento, ambiente
                  FROM nfce_inutilizacoes
                 WHERE protocolo IS NOT NULL
                   AND substr(data_evento, 1, 10) BETWEEN :de AND :ate
                 ORDER BY id
                """)
            .param("de", de)
            .param("ate", ate)
            .query(
                (rs, i) ->
                    new InutilizacaoDoPacote(
                        rs.getInt(1), rs.getLong(2), rs.getLong(3), rs.getString(4),
                        rs.getString(5), rs.getString(6), rs.getString(7),
                        (Integer) rs.getObject(8)))
            .list();
    int guardadas = 0;
    for (var i : lista) {
      // Só produção entra: pelo ambiente gravado; sem ele, pelo tpAmb do XML ou, sem XML, pela
      // data em relação à primeira NFC-e de produção.
      boolean producao =
          i.ambiente() != null
              ? i.ambiente() == 1
              : vazio(i.xml())
                  ? primeiraProducao != null && i.data().compareTo(primeiraProducao) >= 0
                  : i.xml().contains("<tpAmb>1</tpAmb>");
      if (!producao) {
        continue;
      }
      // The CSV line is added before the XML check, so a range without stored XML is still listed
      // in inutilizadas.csv and also reported in faltas.
      linhas.add(
          List.of(
              String.valueOf(i.serie()),
              String.valueOf(i.inicial()),
              String.valueOf(i.fina()),
              i.data(),
              i.protocolo(),
              i.justificativa() == null ? "" : i.justificativa()));
      if (vazio(i.xml())) {
        faltas.add(
            "Inutilização da série %d, números %d a %d, protocolo %s: o XML não foi guardado"
                .formatted(i.serie(), i.inicial(), i.fina(), i.protocolo()));
        continue;
      }
      xmls.add(
          new Arquivo(
              "inutilizacoes/%d-%d-%d.xml"
                  .formatted(i.serie(), i.inicial(), i.fina()),
              i.xml().getBytes(StandardCharsets.UTF_8)));
      guardadas++;
    }
    return guardadas;
  }

  /**
   * Linhas do {@code canceladas.csv}: NFC-e com o último evento de cancelamento protocolado e NF-e
   * com os dados de cancelamento gravados na própria tabela.
   */
  private List<List<String>> canceladas(String de, String ate) {
    // Each cancelled NFC-e is joined to its highest-id cancellation event with a protocol. Without
    // one, the LEFT JOIN keeps the note and COALESCE fills the event columns with empty strings.
    List<List<String>> linhas =
        new ArrayList<>(jdbc.sql(
                """
                SELECT n.modelo, n.numero, n.serie, COALESCE(n.chave_acesso, ''), n.data_emissao,
                       COALESCE(e.data_evento, ''), COALESCE(e.protocolo, ''),
                       COALESCE(e.justificativa, '')
                  FROM nfce n
                  LEFT JOIN nfce_eventos e ON e.id = (
                        SELECT MAX(id) FROM nfce_eventos
                         WHERE nfce_id = n.id AND tipo = 'cancelamento'
                           AND protocolo IS NOT NULL)
                 WHERE n.status = 'cancelada' AND n.ambiente = 1
                   AND substr(n.data_emissao, 1, 10) BETWEEN :de AND :ate
                 ORDER BY n.serie, n.numero
                """)
            .param("de", de)
            .param("ate", ate)
            .query((rs, i) -> List.of(
                rs.getString(1), rs.getString(2), rs.getString(3),
                rs.getString(4), rs.getString(5), rs.getString(6),
                rs.getString(7), rs.getString(8)))
            .list());
    // NF-e rows follow the NFC-e rows, with the cancellation data taken from the note's own
    // columns in the same column order.
    linhas.addAll(jdbc.sql(
            """
            SELECT modelo, numero, serie, COALESCE(chave_acesso, ''), data_emissao,
                   COALESCE(cancelada_em, ''), COALESCE(protocolo_cancelamento, ''),
                   COALESCE(justificativa_cancelamento, '')
              FROM nfe
             WHERE status = 'cancelada' AND ambiente = 1
               AND substr(data_emissao, 1, 10) BETWEEN :de AND :ate
             ORDER BY serie, numero
            """)
        .param("de", de)
        .param("ate", ate)
        .query((rs, i) -> List.of(
            rs.getString(1), rs.getString(2), rs.getString(3),
            rs.getString(4), rs.getString(5), rs.getString(6),
            rs.getString(7), rs.getString(8)))
        .list());
    return linhas;
  }

  private List<Arquivo> xmlDeCompra(LocalDate de, LocalDate ate) {
    // A row without an access key is named nota- plus its id. Rows come in emission order, and xml
    // IS NOT NULL keeps getBytes from seeing null.
    return jdbc.sql(
            """
            SELECT COALESCE(chave_acesso, 'nota-' || id), xml
              FROM entradas_nf
             WHERE xml IS NOT NULL AND date(data_emissao) BETWEEN :de AND :ate
             ORDER BY data_emissao
            """)
        .param("de", de.toString())
        .param("ate", ate.toString())
        .query(
            (rs, i) ->
                new Arquivo(
                    "compras/" + rs.getString(1) + ".xml",
                    rs.getString(2).getBytes(StandardCharsets.UTF_8)))
        .list();
  }

  private Arquivo planilhaDeVendas(LocalDate de, LocalDate ate) {
    // Starts with a UTF-8 byte order mark and uses CRLF line ends, which spreadsheet programs read
    // as UTF-8.
    var csv = new StringBuilder("\ufeff");
    csv.append(String.join(";", RelatorioConsulta.CABECALHO_CONTADOR)).append("\r\n");
    for (List<String> linha :
        relatorios.linhasParaOContador(de.toString(), ate.toString())) {
      csv.append(RelatorioConsulta.linhaCsv(linha)).append("\r\n");
    }
    return new Arquivo("vendas-do-mes.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static Arquivo csv(String nome, String cabecalho, List<List<String>> linhas) {
    // Same BOM and CRLF layout as the sales sheet. An empty list still produces a file with just
    // the header.
    var csv = new StringBuilder("\ufeff");
    csv.append(cabecalho).append("\r\n");
    for (var linha : linhas) {
      csv.append(RelatorioConsulta.linhaCsv(linha)).append("\r\n");
    }
    return new Arquivo(nome, csv.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static boolean vazio(String s) {
    // Treats null and whitespace-only text alike, so a column holding only spaces counts as
    // missing XML, protocol or date.
    return s == null || s.isBlank();
  }
}
