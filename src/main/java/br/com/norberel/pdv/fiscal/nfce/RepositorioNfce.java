package br.com.norberel.pdv.fiscal.nfce;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;

/**
 * Acesso aos dados da emissão fiscal: numeração (nfce_numeracao/nfce_inutilizacoes), as notas
 * emitidas (nfce), os eventos (nfce_eventos), a fila de transmissão (nfce_fila) e o diário de
 * bordo (nfce_trilha).
 */
@Repository
public class RepositorioNfce {

  /** Snapshot da nota, como está gravado na tabela nfce. */
  public record NotaFiscal(Long vendaId, int modelo, int serie, long numero, String codigoNumerico,
      int digitoVerificador, String chaveAcesso, int tipoEmissao, int ambiente, String status,
      String dataEmissao, String dataAutorizacao, String protocolo,
      String cstat, String motivo, long valorTotalCent, String qrcode,
      String urlConsulta, String xmlAssinado, String xmlProtocolo) {}

  private final JdbcClient jdbc;

  public RepositorioNfce(JdbcClient jdbc) {
    this.jdbc = jdbc;
  }

  /** Define o próximo número da série, criando a linha da série se ainda não existir. */
  public void defineProximoNumero(int ambiente, int serie, long proximo) {
    // Zero rows changed means the series has no row yet. The INSERT below creates it and sets no
    // atualizado_em.
    int mexeu = jdbc.sql("""
        UPDATE nfce_numeracao
           SET proximo_numero = :proximo,
               atualizado_em  = datetime('now','localtime')
         WHERE ambiente = :ambiente AND serie = :serie
        """)
        .param("ambiente", ambiente).param("serie", serie).param("proximo", proximo)
        .update();
    if (mexeu == 0) {
      jdbc.sql("""
          INSERT INTO nfce_numeracao (ambiente, serie, proximo_numero)
          VALUES (:a, :s, :p)
          """)
          .param("a", ambiente).param("s", serie).param("p", proximo).update();
    }
  }

  /** O próximo número da série, sem reservar nada (1 se a série ainda não tem numeração). */
  public long proximoNumero(int ambiente, int serie) {
    // A series without a row reads as 1. Nothing is reserved and the counter does not move.
    return jdbc.sql("SELECT proximo_numero FROM nfce_numeracao "
            + "WHERE ambiente = :a AND serie = :s")
        .param("a", ambiente).param("s", serie).query(Long.class).optional().orElse(1L);
  }

  /** O maior número já usado em nfce na série, se houver. */
  public Optional<Long> maiorNumeroRegistrado(int ambiente, int serie) {
    // Only model 65 rows count, so other models in the same series do not raise this maximum.
    return jdbc.sql("SELECT MAX(numero) FROM nfce "
            + "WHERE ambiente = :a AND serie = :s AND modelo = 65")
        .param("a", ambiente).param("s", serie).query(Long.class).optional();
  }

  /**
   * Reserva o próximo número da série e anda o contador, devolvendo o número reservado. Em
   * homologação cria a linha da série na primeira emissão; em produção, sem linha da série,
   * falha pedindo que se confirme o último número emitido.
   */
  public long reservaNumero(int ambiente, int serie) {
    // Only homologação (2) gets a starting row at 1 here. Production never does, so there the
    // series row must come from defineProximoNumero before the first emission.
    if (ambiente == 2) {
      jdbc.sql("""
          INSERT OR IGNORE INTO nfce_numeracao (ambiente, serie, proximo_numero)
          VALUES (2, :serie, 1)
          """)
          .param("serie", serie)
          .update();
    }
    // One statement both advances the counter and returns the value it had before. Example:
    // proximo_numero 42 becomes 43 and 42 is returned. A missing series row returns nothing and
    // reaches the exception below.
    return jdbc.sql("""
        UPDATE nfce_numeracao
           SET proximo_numero = proximo_numero + 1,
               atualizado_em  = datetime('now','localtime')
         WHERE ambiente = :ambiente AND serie = :serie
        RETURNING proximo_numero - 1
        """)
        .param("ambiente", ambiente)
        .param("serie", serie)
        .query(Long.class)
        .optional()
        .orElseThrow(() -> new IllegalStateException(
            "Série " + serie + " não tem numeração em "
                + (ambiente == 1 ? "produção" : "homologação")
                + " — confirme o último número emitido antes de emitir."));
  }

  /** Grava a nota, já com o XML assinado, e devolve o id gerado. */
  public long grava(NotaFiscal nota) {
    var chave = new GeneratedKeyHolder();
    jdbc.sql("""
        INSERT INTO nfce (venda_id, modelo, serie, numero, codigo_numerico,
            digito_verificador, chave_acesso, tipo_emissao, ambiente, status,
            data_emissao, data_autorizacao, protocolo, cstat, motivo,
            valor_total_cent, qrcode, url_consulta, xml_assinado, xml_protocolo)
        VALUES (:venda, :modelo, :serie, :numero, :cnf, :cdv, :chave, :tpEmis, :ambiente,
            :status, :emissao, :autorizacao, :protocolo, :cstat, :motivo, :valor,
            :qrcode, :url, :xml, :xmlProtocolo)
        """)
        .param("venda", nota.vendaId()).param("modelo", nota.modelo()).param("serie", nota.serie())
        .param("numero", nota.numero()).param("cnf", nota.codigoNumerico())
        .param("cdv", nota.digitoVerificador()).param("chave", nota.chaveAcesso())
        .param("tpEmis", nota.tipoEmissao()).param("ambiente", nota.ambiente())
        .param("status", nota.status()).param("emissao", nota.dataEmissao())
        .param("autorizacao", nota.dataAutorizacao()).param("protocolo", nota.protocolo())
        .param("cstat", nota.cstat()).param("motivo", nota.motivo())
        .param("valor", nota.valorTotalCent()).param("qrcode", nota.qrcode())
        .param("url", nota.urlConsulta()).param("xml", nota.xmlAssinado())
        .param("xmlProtocolo", nota.xmlProtocolo())
        .update(chave);
    return chave.getKey().longValue();
  }

  /**
   * Substitui o conteúdo fiscal da nota na mesma linha, sem gastar outro número. A venda e o
   * número ficam; autorização, protocolo e cStat são apagados.
   */
  public void substituiConteudo(long nfceId, NotaFiscal nova) {
    // venda_id, modelo, serie, numero and ambiente stay as they were. The authorization fields are
    // cleared so the row reads as not yet authorized, and motivo takes the new note's value.
    jdbc.sql("""
        UPDATE nfce
           SET codigo_numerico = :cnf, digito_verificador = :cdv, chave_acesso = :chave,
               tipo_emissao = :tpEmis, status = :status, data_emissao = :emissao,
               data_autorizacao = NULL, protocolo = NULL, cstat = NULL, motivo = :motivo,
               valor_total_cent = :valor, qrcode = :qrcode, url_consulta = :url,
               xml_assinado = :xml, xml_protocolo = NULL
         WHERE id = :id
        """)
        .param("cnf", nova.codigoNumerico()).param("cdv", nova.digitoVerificador())
        .param("chave", nova.chaveAcesso()).param("tpEmis", nova.tipoEmissao())
        .param("status", nova.status()).param("emissao", nova.dataEmissao())
        .param("motivo", nova.motivo()).param("valor", nova.valorTotalCent())
        .param("qrcode", nova.qrcode()).param("url", nova.urlConsulta())
        .param("xml", nova.xmlAssinado())
        .param("id", nfceId)
        .update();
  }

  /** Grava o desfecho da autorização (autorizada, rejeitada, denegada...), com o XML do protocolo. */
  public void registraDesfecho(long nfceId, String status, String cstat, String motivo,
      String protocolo, String xmlProtocolo, String dataAutorizacao) {
    jdbc.sql("""
        UPDATE nfce
           SET status = :status, cstat = :cstat, motivo = :motivo,
               protocolo = :protocolo, xml_protocolo = :xmlProtocolo,
               data_autorizacao = :autorizacao
         WHERE id = :id
        """)
        .param("status", status).param("cstat", cstat).param("motivo", motivo)
        .param("protocolo", protocolo).param("xmlProtocolo", xmlProtocolo)
        .param("autorizacao", dataAutorizacao)
        .param("id", nfceId)
        .update();
  }

  /** Marca a nota direto pelo status e motivo, sem mexer no protocolo. */
  public void marca(long nfceId, String status, String motivo) {
    jdbc.sql("UPDATE nfce SET status = :status, motivo = :motivo WHERE id = :id")
        .param("status", status).param("motivo", motivo).param("id", nfceId).update();
  }

  /** Liga a nota à sua substituta. */
  public void ligaSubstituta(long nfceId, long substitutaId) {
    jdbc.sql("UPDATE nfce SET substituta_id = :s WHERE id = :id")
        .param("s", substitutaId).param("id", nfceId).update();
  }

  /** A substituta desta nota, se houver. */
  public Optional<Long> substitutaDe(long nfceId) {
    // The IS NOT NULL filter makes an unlinked note and an unknown id both come back empty.
    return jdbc.sql("SELECT substituta_id FROM nfce WHERE id = :id AND substituta_id IS NOT NULL")
        .param("id", nfceId).query(Long.class).optional();
  }

  /** O caso feliz: a nota autorizou, com o protocolo que prova. */
  public void autorizou(long nfceId, String cstat, String motivo, String protocolo,
      String dataAutorizacao, String xmlProtocolo) {
    registraDesfecho(nfceId, "autorizada", cstat, motivo, protocolo, xmlProtocolo,
        dataAutorizacao);
  }

  /** Guarda o protocolo sem mudar o status; mantém o XML do protocolo anterior se vier nulo. */
  public void registraProtocolo(long nfceId, String cstat, String protocolo, String dataAutorizacao,
      String xmlProtocolo) {
    // Only xml_protocolo is kept when the new value is null. cstat, protocolo and data_autorizacao
    // are overwritten even with null.
    jdbc.sql("""
        UPDATE nfce SET cstat = :cstat, protocolo = :protocolo,
                data_autorizacao = :autorizacao,
                xml_protocolo = COALESCE(:xml, xml_protocolo)
         WHERE id = :id
        """)
        .param("cstat", cstat).param("protocolo", protocolo)
        .param("autorizacao", dataAutorizacao).param("xml", xmlProtocolo)
        .param("id", nfceId).update();
  }

  /** Registra a recusa da nota, com status, cStat e motivo. */
  public void recusou(long nfceId, String status, String cstat, String motivo) {
    jdbc.sql("UPDATE nfce SET status = :status, cstat = :cstat, motivo = :motivo "
        + "WHERE id = :id")
        .param("status", status).param("cstat", cstat).param("motivo", motivo)
        .param("id", nfceId).update();
  }

  /** A nota pelo id. */
  public Optional<NotaFiscal> porId(long nfceId) {
    return jdbc.sql("""
        SELECT venda_id, modelo, serie, numero, codigo_numerico, digito_verificador,
               chave_acesso, tipo_emissao, ambiente, status, data_emissao,
               data_autorizacao, protocolo, cstat, motivo, valor_total_cent,
               qrcode, url_consulta, xml_assinado, xml_protocolo
          FROM nfce WHERE id = :id
        """)
        .param("id", nfceId)
        .query((rs, n) -> new NotaFiscal(
            rs.getObject("venda_id") == null ? null : rs.getLong("venda_id"),
            rs.getInt("modelo"), rs.getInt("serie"), rs.getLong("numero"),
            rs.getString("codigo_numerico"), rs.getInt("digito_verificador"),
            rs.getString("chave_acesso"), rs.getInt("tipo_emissao"),
            rs.getInt("ambiente"), rs.getString("status"), rs.getString("data_emissao"),
            rs.getString("data_autorizacao"), rs.getString("protocolo"),
            rs.getString("cstat"), rs.getString("motivo"), rs.getLong("valor_total_cent"),
            rs.getString("qrcode"), rs.getString("url_consulta"),
            rs.getString("xml_assinado"), rs.getString("xml_protocolo")))
        .optional();
  }

  /** Marca a nota como cancelada. */
  public void cancelou(long nfceId) {
    jdbc.sql("UPDATE nfce SET status = 'cancelada' WHERE id = :id")
        .param("id", nfceId).update();
  }

  /**
   * Tudo do retorno de um evento. O acesso nomeado evita que protocolo, cStat e motivo se
   * troquem de lugar.
   */
  public record Evento(long nfceId, String tipo, String justificativa, String protocolo,
      String cstat, String motivo, String dataEvento, String xmlEvento, String chaveSubstituta) {}

  /** Registra (ou completa, se já existe a linha sem protocolo) um evento da nota. */
  public long gravaEvento(Evento e) {
    // Finds the newest row of the same note and tipo that still has no protocolo and completes it
    // instead of inserting. A retried event therefore keeps a single row. A call with a null
    // protocolo leaves that row pending for the next call.
    var pendente = jdbc.sql("""
        SELECT id FROM nfce_eventos
         WHERE nfce_id = :id AND tipo = :tipo AND protocolo IS NULL
         ORDER BY id DESC LIMIT 1
        """)
        .param("id", e.nfceId()).param("tipo", e.tipo()).query(Long.class).optional();
    if (pendente.isPresent()) {
      jdbc.sql("""
          UPDATE nfce_eventos
             SET justificativa = :justificativa, protocolo = :protocolo,
                 cstat = :cstat, motivo = :motivo, data_evento = :data,
                 xml_evento = :xml, chave_substituta = :substituta
           WHERE id = :id
          """)
          .param("justificativa", e.justificativa()).param("protocolo", e.protocolo())
          .param("cstat", e.cstat()).param("motivo", e.motivo())
          .param("data", e.dataEvento()).param("xml", e.xmlEvento())
          .param("substituta", e.chaveSubstituta()).param("id", pendente.get()).update();
      return pendente.get();
    }
    var chave = new GeneratedKeyHolder();
    // New event rows always get sequencia 1.
    jdbc.sql("""
        INSERT INTO nfce_eventos (nfce_id, tipo, sequencia, justificativa, protocolo,
            cstat, motivo, data_evento, xml_evento, chave_substituta)
        VALUES (:nfce, :tipo, 1, :justificativa, :protocolo, :cstat, :motivo, :data,
            :xml, :substituta)
        """)
        .param("nfce", e.nfceId()).param("tipo", e.tipo())
        .param("justificativa", e.justificativa()).param("protocolo", e.protocolo())
        .param("cstat", e.cstat()).param("motivo", e.motivo()).param("data", e.dataEvento())
        .param("xml", e.xmlEvento()).param("substituta", e.chaveSubstituta())
        .update(chave);
    return chave.getKey().longValue();
  }

  /** Evento sem XML nem chave substituta. */
  public long gravaEvento(long nfceId, String tipo, String justificativa, String protocolo,
      String cstat, String motivo, String dataEvento) {
    return gravaEvento(new Evento(nfceId, tipo, justificativa, protocolo, cstat, motivo,
        dataEvento, null, null));
  }

  /** A justificativa de um cancelamento já iniciado mas ainda sem protocolo, se houver. */
  public Optional<String> justificativaPendente(long nfceId) {
    // Same matching rule as gravaEvento uses for a pending row, applied to tipo 'cancelamento'.
    // The justificativa found here belongs to the row that gravaEvento would complete.
    return jdbc.sql("""
        SELECT justificativa FROM nfce_eventos
         WHERE nfce_id = :id AND tipo = 'cancelamento' AND protocolo IS NULL
         ORDER BY id DESC LIMIT 1
        """)
        .param("id", nfceId).query(String.class).optional();
  }

  /** Coloca a nota na fila guardada (outbox) pra transmitir. */
  public void enfileira(long nfceId) {
    enfileira(nfceId, "transmitir");
  }

  public void enfileira(long nfceId, String acao) {
    enfileira(nfceId, acao, null);
  }

  /**
   * Enfileira com a primeira tentativa adiada até {@code aPartirDe} (via proxima_tentativa);
   * {@code null} deixa a entrada vencida desde já.
   */
  public void enfileira(long nfceId, String acao, String aPartirDe) {
    // Só uma entrada pendente por nota e ação.
    Integer jaNaFila = jdbc.sql("""
        SELECT COUNT(*) FROM nfce_fila
         WHERE nfce_id = :id AND acao = :acao AND status = 'pendente'
        """)
        .param("id", nfceId).param("acao", acao)
        .query(Integer.class).single();
    // The duplicate check looks only at 'pendente' entries. An entry in 'erro' or 'concluido' does
    // not stop a new one from being queued.
    if (jaNaFila > 0) {
      return;
    }
    // proxima_tentativa is compared as text against the agora passed to pendentesAte, so both need
    // the same sortable date format.
    jdbc.sql("""
        INSERT INTO nfce_fila (nfce_id, acao, status, proxima_tentativa)
        VALUES (:id, :acao, 'pendente', :quando)
        """)
        .param("id", nfceId).param("acao", acao).param("quando", aPartirDe)
        .update();
  }

  /** Uma entrada vencida da fila: transmitir, cancelar ou reconciliar, da nota certa do ambiente. */
  public record NaFila(long filaId, long nfceId, String acao, int tentativas, String xmlAssinado) {}

  /** Fila FIFO (id crescente): por ambiente, e só o que está vencido. */
  public List<NaFila> pendentesAte(String agora, int ambiente) {
    // Only these three ações come out of the fila here. An entry queued with any other ação string
    // stays pendente and is never returned.
    return jdbc.sql("""
        SELECT f.id, f.nfce_id, f.acao, f.tentativas, n.xml_assinado
          FROM nfce_fila f
          JOIN nfce n ON n.id = f.nfce_id
         WHERE f.acao IN ('transmitir', 'cancelar', 'reconciliar')
           AND f.status = 'pendente'
           AND n.ambiente = :ambiente
           AND (f.proxima_tentativa IS NULL OR f.proxima_tentativa <= :agora)
         ORDER BY f.id
        """)
        .param("agora", agora).param("ambiente", ambiente)
        .query((rs, n) -> new NaFila(rs.getLong(1), rs.getLong(2), rs.getString(3),
            rs.getInt(4), rs.getString(5)))
        .list();
  }

  public void filaConcluida(long filaId) {
    atualizaFila(filaId, "concluido", null, null, false);
  }

  public void filaComErro(long filaId, String erro) {
    atualizaFila(filaId, "erro", erro, null, true);
  }

  public void filaAdiada(long filaId, String proximaTentativa, String erro) {
    atualizaFila(filaId, "pendente", erro, proximaTentativa, true);
  }

  /**
   * Encerra as entradas com erro dessa nota e ação. O histórico da linha fica, acrescido de
   * como foi resolvido.
   */
  public void encerraErrosDaFila(long nfceId, String acao, String como) {
    jdbc.sql("""
        UPDATE nfce_fila
           SET status = 'concluido',
               ultimo_erro = COALESCE(ultimo_erro, '') || ' — resolvido: ' || :como,
               atualizado_em = datetime('now','localtime')
         WHERE nfce_id = :id AND acao = :acao AND status = 'erro'
        """)
        .param("id", nfceId).param("acao", acao).param("como", como)
        .update();
  }

  private void atualizaFila(long filaId, String status, String erro, String proximaTentativa,
      boolean contaTentativa) {
    // ultimo_erro and proxima_tentativa are overwritten on every call. filaConcluida therefore
    // clears both, and only erro and adiada count an attempt.
    jdbc.sql("""
        UPDATE nfce_fila
           SET status            = :status,
               tentativas        = tentativas + :incremento,
               ultimo_erro       = :erro,
               proxima_tentativa = :proxima,
               atualizado_em     = datetime('now','localtime')
         WHERE id = :id
        """)
        .param("status", status).param("incremento", contaTentativa ? 1 : 0)
        .param("erro", erro).param("proxima", proximaTentativa).param("id", filaId)
        .update();
  }

  /**
   * Notas que ficaram em 'enviando' — o programa parou no meio da transmissão e não se sabe se
   * a SEFAZ recebeu. Viram 'enviada_sem_retorno'; devolve os ids delas.
   */
  public List<Long> enviandoParaConferir() {
    // A single UPDATE with RETURNING yields exactly the ids it moved out of 'enviando', so a note
    // cannot be switched without being reported.
    return jdbc.sql("""
        UPDATE nfce SET status = 'enviada_sem_retorno',
                motivo = 'O programa parou durante a transmissão — '
                       || 'conferindo na SEFAZ'
         WHERE status = 'enviando'
        RETURNING id
        """)
        .query(Long.class).list();
  }

  /**
   * A nota que vale pela venda: a mais recente que não é não emitida, inutilizada nem
   * rejeitada em emissão normal.
   */
  public Optional<Long> notaQueValeDaVenda(long vendaId) {
    // A contingency (tipo 9) rejection still counts as the note of the venda. Only a tipo 1
    // rejection is skipped in favour of an older note.
    return jdbc.sql("""
        SELECT id FROM nfce
         WHERE venda_id = :v
           AND status NOT IN ('nao_emitida', 'inutilizada')
           AND NOT (status = 'rejeitada' AND tipo_emissao = 1)
         ORDER BY id DESC LIMIT 1
        """)
        .param("v", vendaId).query(Long.class).optional();
  }

  /** Id da nota mais recente de uma venda, se houver alguma. */
  public Optional<Long> idDaVenda(long vendaId) {
    return jdbc.sql("SELECT id FROM nfce WHERE venda_id = :v ORDER BY id DESC LIMIT 1")
        .param("v", vendaId).query(Long.class).optional();
  }

  /**
   * Notas ainda não transmitidas ou com desfecho incerto: status 'contingencia' ou 'pendente',
   * e as rejeitadas emitidas em contingência (tipo 9).
   */
  public record Pendente(long id, long numero, int serie, String status, String dataEmissao) {}

  public List<Pendente> naoTransmitidas(int ambiente) {
    return jdbc.sql("""
        SELECT id, numero, serie, status, data_emissao
          FROM nfce
         WHERE ambiente = :a
           AND (status IN ('contingencia', 'pendente')
                OR (status = 'rejeitada' AND tipo_emissao = 9))
         ORDER BY data_emissao
        """)
        .param("a", ambiente)
        .query((rs, n) -> new Pendente(rs.getLong("id"), rs.getLong("numero"), rs.getInt("serie"),
            rs.getString("status"), rs.getString("data_emissao")))
        .list();
  }

  /**
   * O início da contingência em aberto: a emissão em contingência (tipo 9) mais antiga que veio
   * depois da última nota normal (tipo 1) autorizada ou cancelada.
   */
  public Optional<String> inicioDaContingencia(int ambiente) {
    // With no authorized or cancelled tipo 1 note, COALESCE to 0 makes every tipo 9 note count.
    // Example: id 10 tipo 1 autorizada, ids 11 and 12 tipo 9, giving the earliest data_emissao of
    // 11 and 12.
    return jdbc.sql("""
        SELECT MIN(data_emissao) FROM nfce
         WHERE ambiente = :a AND tipo_emissao = 9
           AND id > COALESCE((SELECT MAX(id) FROM nfce
                               WHERE ambiente = :a AND tipo_emissao = 1
                                 AND status IN ('autorizada', 'cancelada')), 0)
        """)
        .param("a", ambiente).query(String.class).optional();
  }

  /** Cancelamentos pendentes na fila: a SEFAZ ainda não confirmou o evento. */
  public record CancelamentoPendente(long nfceId, long numero, String dataAutorizacao,
      String status) {}

  public List<CancelamentoPendente> cancelamentosPendentes(int ambiente) {
    return jdbc.sql("""
        SELECT n.id, n.numero, n.data_autorizacao, n.status
          FROM nfce_fila f JOIN nfce n ON n.id = f.nfce_id
         WHERE f.acao = 'cancelar' AND f.status = 'pendente' AND n.ambiente = :a
         ORDER BY f.id
        """)
        .param("a", ambiente)
        .query((rs, n) -> new CancelamentoPendente(rs.getLong(1), rs.getLong(2),
            rs.getString(3), rs.getString(4)))
        .list();
  }

  /** Notas enviadas sem retorno que já têm substituta. */
  public record Substituicao(long nfceId, long numero, String dataEmissao) {}

  public List<Substituicao> substituicoesPendentes(int ambiente) {
    return jdbc.sql("""
        SELECT id, numero, data_emissao FROM nfce
         WHERE ambiente = :a AND status = 'enviada_sem_retorno'
           AND substituta_id IS NOT NULL
         ORDER BY id
        """)
        .param("a", ambiente)
        .query((rs, n) -> new Substituicao(rs.getLong(1), rs.getLong(2), rs.getString(3)))
        .list();
  }

  /** Os últimos {@code limite} cStat gravados, do mais antigo pro mais recente. */
  public List<String> cstatRecentes(int limite) {
    // The inner query takes the newest limite rows and the outer one puts them back in ascending
    // order. Example: ids 1..5 with limite 3 give the cStat of 3, 4, 5 in that order.
    return jdbc.sql("""
        SELECT cstat FROM (
            SELECT id, cstat FROM nfce
             WHERE cstat IS NOT NULL
             ORDER BY id DESC
             LIMIT :limite
        ) ORDER BY id ASC
        """)
        .param("limite", limite).query(String.class).list();
  }

  /**
   * O último carimbo da SEFAZ gravado: só nota autorizada/cancelada em emissão normal (tipo 1),
   * com data de autorização. Ambiente {@code null} considera todos.
   */
  public record Carimbo(String dataEmissao, String dataAutorizacao) {}

  public Optional<Carimbo> ultimoCarimbo(Integer ambiente) {
    return jdbc.sql("""
        SELECT data_emissao, data_autorizacao FROM nfce
         WHERE tipo_emissao = 1 AND status IN ('autorizada', 'cancelada')
           AND data_autorizacao IS NOT NULL
           AND (:a IS NULL OR ambiente = :a)
         ORDER BY id DESC LIMIT 1
        """)
        .param("a", ambiente)
        .query((rs, n) -> new Carimbo(rs.getString(1), rs.getString(2)))
        .optional();
  }

  public record NotaComProblema(long nfceId, Long vendaId, long numero, int serie,
      int tipoEmissao, String status, String cstat, String motivo, String dataEmissao,
      String acao, String erroDaFila, boolean critico) {}

  /**
   * Notas rejeitadas, não emitidas, enviadas sem retorno ou com erro na fila, cada uma com a
   * ação sugerida. Ambiente {@code null} considera todos.
   */
  public List<NotaComProblema> notasComProblema(Integer ambiente) {
    List<NotaComProblema> lista = new ArrayList<>(jdbc.sql("""
        SELECT n.id, n.venda_id, n.numero, n.serie, n.tipo_emissao, n.status, n.cstat,
               n.motivo, n.data_emissao,
               (SELECT f.ultimo_erro FROM nfce_fila f
                 WHERE f.nfce_id = n.id AND f.status = 'erro'
                 ORDER BY f.id DESC LIMIT 1) AS erro_fila,
               (SELECT f.acao FROM nfce_fila f
                 WHERE f.nfce_id = n.id AND f.status = 'erro'
                 ORDER BY f.id DESC LIMIT 1) AS acao_fila,
               EXISTS (SELECT 1 FROM nfce outra
                        WHERE outra.venda_id = n.venda_id AND outra.id > n.id
                          AND outra.status IN ('autorizada','contingencia','cancelada',
                                               'enviando','enviada_sem_retorno')) AS
                   reemitida,
               EXISTS (SELECT 1 FROM vendas v
                        WHERE v.id = n.venda_id AND v.status = 'cancelada') AS
                   venda_cancelada
          FROM nfce n
         WHERE (:a IS NULL OR n.ambiente = :a)
           AND (n.status IN ('rejeitada', 'nao_emitida', 'enviada_sem_retorno')
                OR EXISTS (SELECT 1 FROM nfce_fila f
                            WHERE f.nfce_id = n.id AND f.status = 'erro'))
         ORDER BY n.id
        """)
        .param("a", ambiente)
        .query((rs, n) -> {
          // getLong gives 0 for a NULL column, so wasNull is what tells a note without venda apart
          // from venda 0.
          long vendaId = rs.getLong("venda_id");
          Long venda = rs.wasNull() ? null : vendaId;
          String status = rs.getString("status");
          int tpEmis = rs.getInt("tipo_emissao");
          String erroFila = rs.getString("erro_fila");
          String acaoFila = rs.getString("acao_fila");
          boolean reemitida = rs.getBoolean("reemitida");
          boolean vendaCancelada = rs.getBoolean("venda_cancelada");
          String acao;
          boolean critico;
          // The order of these branches decides the action. A cancelar error in the fila wins over
          // every status. A 539 rejection is checked before the reemitir and inutilizar branches,
          // so it never becomes inutilizar, matching INUTILIZAVEL.
          if ("cancelar".equals(acaoFila)) {
            acao = "devolucao_com_contador";
            critico = true;
          } else if ("rejeitada".equals(status) && tpEmis == 9) {
            acao = "reenviar_corrigida";
            critico = true;
          } else if ("enviada_sem_retorno".equals(status)) {
            // Without a fila error the note is still being checked and is not critical. Once the
            // fila recorded an error it needs a person.
            acao = erroFila == null ? "aguardar" : "conferir";
            critico = erroFila != null;
          } else if ("rejeitada".equals(status)
              && "539".equals(rs.getString("cstat"))) {
            acao = "conferir_numeracao";
            critico = true;
          } else if ((("rejeitada".equals(status) || "nao_emitida".equals(status)) && !reemitida
              && !vendaCancelada && venda != null)) {
            acao = "reemitir";
            critico = false;
          } else if ("rejeitada".equals(status) || "nao_emitida".equals(status)) {
            acao = "inutilizar";
            critico = false;
          } else {
            acao = "conferir";
            critico = false;
          }
          return new NotaComProblema(rs.getLong("id"), venda, rs.getLong("numero"),
              rs.getInt("serie"), tpEmis, status, rs.getString("cstat"),
              rs.getString("motivo"), rs.getString("data_emissao"), acao, erroFila, critico);
        })
        .list());
    // The caller gets an unmodifiable copy.
    return List.copyOf(lista);
  }

  /**
   * Um intervalo de números para inutilizar na SEFAZ: notas que nunca valeram (rejeitadas em
   * emissão normal, fora o 539, e não emitidas) e lacunas na numeração. "referencia" é a data
   * de emissão mais antiga da faixa.
   */
  public record FaixaAInutilizar(int serie, long inicial, long fina, String referencia) {}

  /** Expressão SQL de "este número nunca valeu e pode ser inutilizado". */
  static final String INUTILIZAVEL =
      "((status = 'rejeitada' AND tipo_emissao = 1 AND COALESCE(cstat, '') <> '539') "
          + "OR status = 'nao_emitida')";

  private record Linha(long numero, boolean inutilizavel, String dataEmissao) {}

  public List<FaixaAInutilizar> faixasAInutilizar(int ambiente, int serie) {
    List<Linha> linhas = jdbc.sql(
        ("""
        SELECT numero, %s AS inutilizavel, data_emissao
          FROM nfce
         WHERE ambiente = :a AND serie = :s AND modelo = 65
         ORDER BY numero
        """).formatted(INUTILIZAVEL))
        .param("a", ambiente).param("s", serie)
        .query((rs, n) -> new Linha(rs.getLong(1), rs.getBoolean(2), rs.getString(3)))
        .list();
    // With no note in the series there is nothing to compare against, and gaps cannot be told from
    // unused numbers.
    if (linhas.isEmpty()) {
      return List.of();
    }
    // Dedup de uma vez: o que a SEFAZ já registrou como 102 nesta série não volta a subir.
    List<Intervalo> jaInutilizadas = jdbc.sql("""
        SELECT numero_inicial, numero_final FROM nfce_inutilizacoes
         WHERE serie = :s AND cstat = '102' AND (ambiente IS NULL OR ambiente = :a)
        """)
        .param("s", serie).param("a", ambiente)
        .query((rs, n) -> new Intervalo(rs.getLong(1), rs.getLong(2)))
        .list();

    List<FaixaAInutilizar> faixas = new ArrayList<>();
    // Sentinel -1 in inicio means no range is open; fecha ignores it, so the first and last calls
    // may run with nothing to close. Numbers below the first row or above the last are never
    // looked at, only gaps between rows.
    long inicio = -1, fim = -1;
    String referencia = null;
    Linha anterior = null;
    for (Linha linha : linhas) {
      // Lacuna na sequência: número que não chegou a virar nota — entra na faixa se ainda não
      // foi inutilizado.
      if (anterior != null) {
        // Example: rows 5 (valid), 8 (inutilizavel), 9 (valid), with 6 already covered by a 102.
        // Gap 6..7: 6 is skipped, 7 opens a range; 8 extends it; 9 closes it, giving one faixa
        // 7–8.
        for (long n = anterior.numero() + 1; n < linha.numero(); n++) {
          if (!coberto(n, jaInutilizadas)) {
            // A covered number inside a gap does not extend the open range, so 6 open, 7 covered,
            // 8 free yields two separate faixas.
            if (inicio >= 0 && n == fim + 1) {
              fim = n;
            } else {
              fecha(faixas, serie, inicio, fim, referencia);
              inicio = n;
              fim = n;
              // A gap number has no row of its own, so the range takes the emission date of the
              // row that ends the gap.
              referencia = linha.dataEmissao();
            }
          }
        }
      }
      if (linha.inutilizavel() && !coberto(linha.numero(), jaInutilizadas)) {
        // A consecutive inutilizável row extends the range and keeps its earliest emission date as
        // referência.
        if (inicio >= 0 && linha.numero() == fim + 1) {
          fim = linha.numero();
          referencia = menor(referencia, linha.dataEmissao());
        } else {
          fecha(faixas, serie, inicio, fim, referencia);
          inicio = linha.numero();
          fim = linha.numero();
          referencia = linha.dataEmissao();
        }
      } else {
        // Número válido (ou já inutilizado): fecha o que vinha acumulando e anda em frente.
        if (inicio >= 0 && fim < linha.numero()) {
          fecha(faixas, serie, inicio, fim, referencia);
          inicio = -1;
        }
      }
      anterior = linha;
    }
    fecha(faixas, serie, inicio, fim, referencia);
    return List.copyOf(faixas);
  }

  private static void fecha(List<FaixaAInutilizar> faixas, int serie, long inicio, long fim,
      String referencia) {
    if (inicio >= 0) {
      faixas.add(new FaixaAInutilizar(serie, inicio, fim, referencia));
    }
  }

  /** A data de referência da faixa é a mais antiga das duas. */
  private static String menor(String a, String b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    // Plain string comparison, which orders correctly only for dates stored in a sortable text
    // format. A null side yields the other one.
    return a.compareTo(b) <= 0 ? a : b;
  }

  private record Intervalo(long de, long ate) {}

  private static boolean coberto(long numero, List<Intervalo> faixas) {
    for (Intervalo f : faixas) {
      // Both ends inclusive, so a 102 for 7..7 covers number 7.
      if (numero >= f.de() && numero <= f.ate()) {
        return true;
      }
    }
    return false;
  }

  /** Um passo do diário de bordo da nota. */
  public record Passo(String quando, String acao, String detalhe) {}

  /** Anota um passo no diário de bordo da nota. */
  public void trilha(long nfceId, String acao, String detalhe) {
    trilha(nfceId, acao, detalhe, null);
  }

  /** Anota um passo no diário de bordo da nota, junto do XML correspondente, se houver. */
  public void trilha(long nfceId, String acao, String detalhe, String xml) {
    jdbc.sql("INSERT INTO nfce_trilha (nfce_id, acao, detalhe, xml) VALUES (:n, :a, :d, :x)")
        .param("n", nfceId).param("a", acao).param("d", detalhe).param("x", xml)
        .update();
  }

  /** O diário inteiro, na ordem em que foi gravado. */
  public List<Passo> trilhaDe(long nfceId) {
    // Ordering by id returns the steps in the order they were inserted.
    return jdbc.sql(
        "SELECT quando, acao, detalhe FROM nfce_trilha WHERE nfce_id = :n ORDER BY id")
        .param("n", nfceId)
        .query((rs, n) -> new Passo(rs.getString(1), rs.getString(2), rs.getString(3)))
        .list();
  }
}
