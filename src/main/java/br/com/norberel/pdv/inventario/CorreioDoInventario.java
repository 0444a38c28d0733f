package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Carteiro do canal de conversa do inventário com a nuvem.
 *
 * A cada rodada busco as mensagens novas endereçadas a este lado, aplico uma
 * a uma e só avanço o cursor quando a mensagem deu certo, caminhando no
 * máximo alguns lotes por rodada enquanto houver folego.
 *
 * Se uma mensagem não puder ser aplicada, ela segura a fila só por um tempo
 * (MINUTOS_DE_QUARENTENA). Depois disso sai do caminho e vai pra
 * inv_recusadas, e as outras voltam a fluir.
 *
 * O transporte falhando não derruba nada: a rodada volta com o erro e a
 * seguinte repete do mesmo ponto.
 */
@Service
public class CorreioDoInventario {

  private static final Logger log = LoggerFactory.getLogger(CorreioDoInventario.class);

  private static final TypeReference<Map<String, Object>> MAPA =
      new TypeReference<>() {
      };

  /** Mensagens por lote, na busca e no envio. */
  static final int LOTE = 200;
  /** Tamanho máximo dos corpos de um lote enviado. */
  static final int BYTES_POR_LOTE = 700_000;
  /** No máximo lotes por rodada, em cada sentido. */
  static final int LOTES_POR_RODADA = 5;
  /** Tempo máximo por rodada. */
  private static final Duration FOLEGO = Duration.ofSeconds(20);
  /** Quanto tempo uma mensagem pode segurar a fila antes de ser descartada. */
  static final int MINUTOS_DE_QUARENTENA = 15;

  private static final String RECEBIDO_ATE = "inventario.recebido_ate";
  static final String ULTIMO_CONTATO = "inventario.ultimo_contato";
  private static final String FALHA_UID = "inventario.falha_uid";
  private static final String FALHA_DESDE = "inventario.falha_desde";
  private static final String ERRO_DO_CANAL = "inventario.erro_do_canal";
  private static final String ERRO_DO_CANAL_DESDE = "inventario.erro_do_canal_desde";

  private final JdbcClient jdbc;
  private final ConfiguracaoServico configuracoes;
  private final TransporteDoInventario transporte;
  private final RecebimentoDoInventario recebimento;
  private final SaldosDoInventario saldos;
  private final Inventarios inventarios;
  private final Conferencias conferencias;
  private final Supplier<LocalDateTime> agora;
  private final SaidaDoInventario saida;
  private final AtomicBoolean emCurso = new AtomicBoolean();

  @Autowired
  public CorreioDoInventario(
      JdbcClient jdbc,
      ConfiguracaoServico configuracoes,
      TransporteDoInventario transporte,
      RecebimentoDoInventario recebimento,
      SaldosDoInventario saldos,
      Inventarios inventarios,
      Conferencias conferencias) {
    this(jdbc, configuracoes, transporte, recebimento, saldos, inventarios, conferencias,
        LocalDateTime::now);
  }

  CorreioDoInventario(
      JdbcClient jdbc,
      ConfiguracaoServico configuracoes,
      TransporteDoInventario transporte,
      RecebimentoDoInventario recebimento,
      SaldosDoInventario saldos,
      Inventarios inventarios,
      Conferencias conferencias,
      Supplier<LocalDateTime> agora) {
    this.jdbc = jdbc;
    this.configuracoes = configuracoes;
    this.transporte = transporte;
    this.recebimento = recebimento;
    this.saldos = saldos;
    this.inventarios = inventarios;
    this.conferencias = conferencias;
    this.agora = agora;
    this.saida = new SaidaDoInventario(jdbc);
  }

  /**
   * Há trabalho se existe inventário aberto ou mensagem esperando na caixa de
   * saída. Não olha a configuração da nuvem.
   */
  public boolean temTrabalho() {
    try {
      return inventarios.aberto().isPresent()
          || Boolean.TRUE.equals(
              jdbc.sql("SELECT EXISTS (SELECT 1 FROM inv_saida WHERE enviado_em IS NULL)")
                  .query(Boolean.class).single());
    } catch (Exception e) {
      log.debug("Carteiro do inventário não conseguiu ver se há trabalho: {}", e.getMessage());
      // Any failure here is reported as "no work", so the caller gets false instead of an
      // exception.
      return false;
    }
  }

  /**
   * Uma rodada: recebe o que veio, cuida do inventário aberto e despacha o que
   * está na caixa de saída. Rodadas simultâneas voltam vazias.
   */
  public Resultado rodada() {
    // Only one round runs at a time. A concurrent call returns an empty Resultado without touching
    // the flag, so only the winning call reaches the finally that resets it.
    if (!emCurso.compareAndSet(false, true)) {
      return new Resultado(0, 0, null);
    }
    try {
      String base = configuracoes.texto("nuvem.url", "");
      String token = configuracoes.texto("nuvem.token", "");
      // Without a URL and token nothing runs, not even anotarErroDoCanal, so the stored channel
      // error is kept as it was.
      if (base.isBlank() || token.isBlank()) {
        return new Resultado(0, 0, null);
      }
      // The side name is the lowercase name of the Origem enum constant.
      String eu = Origem.qualSou(configuracoes).name().toLowerCase();
      long inicio = System.nanoTime();
      int recebidas = 0;
      String erroDaBusca = null;
      boolean nuvemRespondeu = true;
      try {
        recebidas = buscar(eu, inicio);
      } catch (FalhaAoAplicar e) {
        recebidas = e.entraram;
        erroDaBusca = e.getMessage();
      } catch (Exception e) {
        // Any other failure is taken as the cloud being unreachable, so sending is skipped until
        // the next round.
        nuvemRespondeu = false;
        erroDaBusca = "Não consegui buscar as mensagens do inventário: " + mensagem(e);
        log.debug("Carteiro do inventário não conseguiu buscar agora: {}", e.getMessage());
      }
      // Mesmo com a nuvem fora, o inventário aberto é posto em dia; o envio
      // é que fica para a próxima rodada.
      try {
        cuidarDoAberto();
      } catch (Exception e) {
        log.debug("Carteiro do inventário não conseguiu cuidar do inventário aberto: {}",
            e.getMessage());
      }
      int enviadas = 0;
      String erroDoEnvio = null;
      if (nuvemRespondeu) {
        try {
          enviadas = enviar(eu, inicio);
        } catch (Exception e) {
          erroDoEnvio = "Não consegui enviar as mensagens do inventário: " + mensagem(e);
          log.debug("Carteiro do inventário não conseguiu enviar agora: {}", e.getMessage());
        }
      }
      String erro = juntar(erroDaBusca, erroDoEnvio);
      // Called every round. A null error clears the stored one, so a clean round marks the channel
      // as working again.
      anotarErroDoCanal(erro);
      return new Resultado(enviadas, recebidas, erro);
    } catch (Exception e) {
      log.debug("Carteiro do inventário não conseguiu nem começar a rodada: {}", e.getMessage());
      return new Resultado(0, 0, "Não consegui falar com a nuvem: " + mensagem(e));
    } finally {
      emCurso.set(false);
    }
  }

  /** A mensagem de erro já explica a parada; junto vai quantas deram certo. */
  private static final class FalhaAoAplicar extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int entraram;

    FalhaAoAplicar(String mensagem, int entraram) {
      super(mensagem);
      this.entraram = entraram;
    }
  }

  /**
   * Envia as mensagens que esperam na caixa de saída, tantos lotes quantos
   * couberem na rodada. Se a nuvem recusa um lote, passo a mandar uma de cada
   * vez, e a mensagem recusada sozinha sai da fila pra tabela de recusadas.
   */
  private int enviar(String eu, long inicio) throws IOException {
    int enviadas = 0;
    boolean umaDeCadaVez = false;
    // Fetching and sending share the same inicio, so FOLEGO bounds both together. The check runs
    // before each batch, so a batch already started can run past it.
    for (int volta = 0; volta < LOTES_POR_RODADA && temFolego(inicio); volta++) {
      List<NaSaida> pendentes =
          jdbc.sql(
                  """
                  SELECT seq, uid, tipo, corpo FROM inv_saida
                   WHERE enviado_em IS NULL
                   ORDER BY seq
                   LIMIT :limite
                  """)
              .param("limite", LOTE)
              .query((rs, n) -> new NaSaida(rs.getLong("seq"), rs.getString("uid"),
                  rs.getString("tipo"), rs.getString("corpo")))
              .list();
      if (pendentes.isEmpty()) {
        break;
      }
      // After a multi-message batch is refused, sending goes one message per pass until a single
      // message is refused and discarded. Each pass uses up a volta, so this mode moves at most
      // LOTES_POR_RODADA messages in the round. The flag starts false again every round.
      List<NaSaida> lote =
          umaDeCadaVez ? pendentes.subList(0, 1) : oQueCabe(pendentes);
      List<Mensagem> mensagens = new ArrayList<>();
      for (NaSaida linha : lote) {
        mensagens.add(new Mensagem(linha.uid(), 1, linha.tipo(), lerCorpo(linha)));
      }
      try {
        if (!transporte.enviar(eu, mensagens)) {
          // Sem confirmação não marco nada como enviado; a próxima rodada tenta de novo.
          throw new IOException("a nuvem não confirmou o recebimento");
        }
      } catch (TransporteDoInventario.MensagemRecusada recusa) {
        if (lote.size() > 1) {
          // Não sei qual mensagem foi recusada: passo a mandar uma de cada vez.
          umaDeCadaVez = true;
          continue;
        }
        desistirDeEnviar(lote.get(0), recusa);
        umaDeCadaVez = false;
        continue;
      }
      // The batch is the front of the unsent rows in seq order, so seq <= the last seq marks
      // exactly that batch.
      jdbc.sql("UPDATE inv_saida SET enviado_em = :agora WHERE enviado_em IS NULL AND seq <= :ate")
          .param("agora", Hora.agora(jdbc))
          .param("ate", lote.get(lote.size() - 1).seq())
          .update();
      enviadas += lote.size();
      // Stop when the whole queue was sent. Otherwise loop again: either there were LOTE rows, or
      // the byte limit cut the batch short.
      if (pendentes.size() < LOTE && lote.size() == pendentes.size()) {
        break;
      }
    }
    return enviadas;
  }

  /**
   * A maior fatia do começo da fila que não passa de BYTES_POR_LOTE. Uma
   * mensagem sozinha entra mesmo passando do limite.
   */
  private static List<NaSaida> oQueCabe(List<NaSaida> pendentes) {
    // Sizes are counted in UTF-8 bytes and a null body counts as 0. Example: bodies of 300 000,
    // 300 000 and 300 000 bytes give 2 messages, because the third makes 900 000 > 700 000. A
    // single 900 000-byte body still goes alone, because quantas is 0.
    int bytes = 0;
    int quantas = 0;
    for (NaSaida linha : pendentes) {
      bytes += linha.corpo() == null ? 0 : linha.corpo().getBytes(StandardCharsets.UTF_8).length;
      if (quantas > 0 && bytes > BYTES_POR_LOTE) {
        break;
      }
      quantas++;
    }
    return pendentes.subList(0, quantas);
  }

  private static Map<String, Object> lerCorpo(NaSaida linha) {
    try {
      // An unreadable body is sent as an empty map instead of blocking the queue forever.
      return Json.ler(linha.corpo(), MAPA, Map.of());
    } catch (Exception e) {
      log.error("Mensagem {} ({}) da caixa de saída do inventário está ilegível e vai vazia: {}",
          linha.uid(), linha.tipo(), e.getMessage());
      return Map.of();
    }
  }

  /**
   * Mensagem recusada pela nuvem: vai pra tabela de recusadas (corpo cortado
   * em 2000 caracteres) e é marcada como enviada, saindo da caixa de saída.
   */
  private void desistirDeEnviar(
      NaSaida linha, TransporteDoInventario.MensagemRecusada recusa) {
    String instante = agora.get().format(Hora.NO_BANCO);
    log.error("Mensagem de inventário {} ({}) não foi aceita pela nuvem e saiu da caixa de saída: {}",
        linha.uid(), linha.tipo(), recusa.getMessage());
    // On a repeated uid, only erro and descartada_em change. The first corpo and primeira_falha_em
    // are kept.
    jdbc.sql(
            """
            INSERT INTO inv_recusadas (uid, tipo, corpo, erro, primeira_falha_em, descartada_em)
            VALUES (:uid, :tipo, :corpo, :erro, :quando, :quando)
            ON CONFLICT(uid) DO UPDATE SET erro = excluded.erro, descartada_em = excluded.descartada_em
            """)
        .param("uid", linha.uid()).param("tipo", linha.tipo())
        .param("corpo", linha.corpo() == null ? null
            : linha.corpo().substring(0, Math.min(linha.corpo().length(), 2000)))
        .param("erro", mensagem(recusa)).param("quando", instante).update();
    // Only this row is marked sent. The rows behind it stay pending for the next pass.
    jdbc.sql("UPDATE inv_saida SET enviado_em = :agora WHERE seq = :seq")
        .param("agora", Hora.agora(jdbc)).param("seq", linha.seq()).update();
  }

  /**
   * Guarda o erro do canal e desde quando ele existe; quando o canal volta a
   * funcionar, limpa os dois.
   */
  private void anotarErroDoCanal(String erro) {
    try {
      String anterior = configuracoes.texto(ERRO_DO_CANAL, "");
      String novo = erro == null ? "" : erro;
      if (novo.equals(anterior)) {
        return;
      }
      configuracoes.grava(ERRO_DO_CANAL, novo);
      if (novo.isEmpty()) {
        configuracoes.grava(ERRO_DO_CANAL_DESDE, "");
        log.info("O canal do inventário voltou a funcionar.");
      } else {
        // The "since" time is set only on the change from no error to some error. A change in the
        // error text keeps the original time.
        if (anterior.isEmpty()) {
          configuracoes.grava(ERRO_DO_CANAL_DESDE, agora.get().format(Hora.NO_BANCO));
        }
        log.warn("O canal do inventário está falhando: {}", novo);
      }
    } catch (Exception e) {
      log.debug("Não consegui anotar o erro do canal do inventário: {}", e.getMessage());
    }
  }

  private int buscar(String eu, long inicio) throws IOException {
    int entraram = 0;
    for (int volta = 0; volta < LOTES_POR_RODADA && temFolego(inicio); volta++) {
      // The cursor is read again on every pass, because the end of the previous pass may have
      // saved a new value.
      long desde = configuracoes.inteiro(RECEBIDO_ATE, 0L);
      TransporteDoInventario.Busca busca;
      try {
        busca = transporte.buscar(desde, LOTE, eu);
      } catch (Exception e) {
        if (entraram == 0) {
          throw e;
        }
        throw new FalhaAoAplicar(
            "Não consegui buscar as mensagens do inventário: " + mensagem(e), entraram);
      }
      List<TransporteDoInventario.Recebida> lote =
          busca == null || busca.mensagens() == null ? List.of() : busca.mensagens();
      if (lote.isEmpty()) {
        break;
      }
      // Written only when the cloud returned messages. An empty fetch does not count as contact.
      configuracoes.grava(ULTIMO_CONTATO, agora.get().format(Hora.NO_BANCO));

      long ate = desde;
      String parouEm = null;
      for (TransporteDoInventario.Recebida recebida : lote) {
        // Ids at or below the cursor are skipped, so repeated or older ids are never applied
        // twice, including repeats inside the same batch.
        if (recebida.id() <= ate) {
          continue;
        }
        Mensagem m = recebida.mensagem();
        try {
          recebimento.aplicar(m);
          esquecerFalhaDe(m);
          entraram++;
          ate = recebida.id();
          continue;
        } catch (Exception e) {
          if (passouDaQuarentena(m, e)) {
            // A discarded message also advances the cursor, which releases the queue behind it.
            ate = recebida.id();
            continue;
          }
          parouEm = "A mensagem " + recebida.id() + " do inventário não pôde ser lida agora: "
              + mensagem(e);
          log.warn("Mensagem {} do inventário ({}) segurou a fila: {}", recebida.id(),
              m == null ? "?" : m.tipo(), e.getMessage());
        }
        // Reached only after a failure inside the quarantine window. Messages after it are fetched
        // again in a later round.
        break;
      }
      // The cursor is saved before throwing, so messages applied before the failure are not
      // fetched again.
      if (ate > desde) {
        configuracoes.grava(RECEBIDO_ATE, String.valueOf(ate));
      }
      if (parouEm != null) {
        throw new FalhaAoAplicar(parouEm, entraram);
      }
      // A short batch means the cloud had nothing more to send.
      if (lote.size() < LOTE) {
        break;
      }
    }
    return entraram;
  }

  /**
   * Uma mensagem que falha segura a fila até ser aplicada ou a quarentena
   * passar. Passada a quarentena, vai pra inv_recusadas, o outro lado recebe
   * um aviso "recusada" e o recebimento é avisado da desistência.
   */
  private boolean passouDaQuarentena(Mensagem m, Exception causa) {
    // A null message or null uid is tracked under "". Only one uid is tracked at a time, so a
    // different message failing restarts the clock for that message.
    String uid = m == null || m.uid() == null ? "" : m.uid();
    LocalDateTime instante = agora.get();
    LocalDateTime desde =
        uid.equals(configuracoes.texto(FALHA_UID, "")) ? lerHora(configuracoes.texto(FALHA_DESDE, ""))
            : null;
    // This branch also runs when FALHA_DESDE cannot be parsed, which restarts the count.
    if (desde == null) {
      // Primeira falha desta mensagem: guarda o relógio e segue parando a fila.
      configuracoes.grava(FALHA_UID, uid);
      configuracoes.grava(FALHA_DESDE, instante.format(Hora.NO_BANCO));
      return false;
    }
    // Example: first failure at 10:00. A failure at 10:14 still holds the queue. The first failure
    // seen at 10:15 or later discards the message.
    if (instante.isBefore(desde.plusMinutes(MINUTOS_DE_QUARENTENA))) {
      return false;
    }
    log.error("Mensagem de inventário {} ({}) descartada depois de {} minutos falhando: {}", uid,
        m == null ? "?" : m.tipo(), MINUTOS_DE_QUARENTENA, causa.getMessage());
    jdbc.sql(
            """
            INSERT INTO inv_recusadas (uid, tipo, corpo, erro, primeira_falha_em, descartada_em)
            VALUES (:uid, :tipo, :corpo, :erro, :primeira, :descartada)
            ON CONFLICT(uid) DO UPDATE SET erro = excluded.erro, descartada_em = excluded.descartada_em
            """)
        .param("uid", uid)
        .param("tipo", m == null ? null : m.tipo())
        .param("corpo", m == null ? null : Json.escrever(m.corpo()))
        .param("erro", mensagem(causa))
        .param("primeira", desde.format(Hora.NO_BANCO))
        .param("descartada", instante.format(Hora.NO_BANCO))
        .update();
    // Cleared before the notices go out, so the next message starts its own quarantine.
    configuracoes.grava(FALHA_UID, "");
    configuracoes.grava(FALHA_DESDE, "");
    avisarDoDescarte(uid, m == null ? null : m.tipo(), m == null ? null : Json.escrever(m.corpo()),
        mensagem(causa), desde.format(Hora.NO_BANCO), instante.format(Hora.NO_BANCO));
    // Avisa o recebimento de que a mensagem foi abandonada.
    try {
      // A failure here is only logged. The message counts as discarded either way.
      recebimento.desistir(m, mensagem(causa));
    } catch (Exception e) {
      log.warn("Não consegui avisar o outro lado da mensagem descartada {}: {}", uid, e.getMessage());
    }
    return true;
  }

  /**
   * Emite um aviso "recusada" com a mensagem descartada, exceto quando a
   * descartada já era uma "recusada".
   */
  private void avisarDoDescarte(String uid, String tipo, String corpo, String erro,
      String primeiraFalhaEm, String descartadaEm) {
    // A discarded "recusada" produces no notice of its own, so a failing notice never creates
    // another notice.
    if ("recusada".equals(tipo)) {
      return;
    }
    try {
      Map<String, Object> aviso = new LinkedHashMap<>();
      aviso.put("uid", uid);
      aviso.put("tipo", tipo);
      aviso.put("corpo", corpo);
      aviso.put("erro", erro);
      aviso.put("primeiraFalhaEm", primeiraFalhaEm);
      aviso.put("descartadaEm", descartadaEm);
      saida.emitir("recusada", SaidaDoInventario.novoUid(), aviso);
    } catch (Exception e) {
      log.warn("Não consegui avisar o outro lado do descarte da mensagem {}: {}", uid, e.getMessage());
    }
  }

  private void esquecerFalhaDe(Mensagem m) {
    String preso = configuracoes.texto(FALHA_UID, "");
    if (!preso.isEmpty() && m != null && preso.equals(m.uid())) {
      configuracoes.grava(FALHA_UID, "");
      configuracoes.grava(FALHA_DESDE, "");
    }
  }

  /**
   * Só na loja: com um inventário aberto, envia os saldos e põe as
   * conferências em dia.
   */
  private void cuidarDoAberto() {
    // Only the LOJA side sends balances and brings counts up to date. The other side only
    // receives.
    if (Origem.qualSou(configuracoes) != Origem.Qual.LOJA) {
      return;
    }
    inventarios.aberto().ifPresent(inventario -> {
      // Primeiro todos os saldos; depois só os que mudaram.
      if (saldos.jaEnviouTodos(inventario.uid())) {
        saldos.enviarMudados(inventario.uid());
      } else {
        saldos.enviarTodos(inventario.uid());
      }
      conferencias.porEmDia(inventario.uid());
    });
  }

  private static boolean temFolego(long inicio) {
    // The difference of two nanoTime values stays correct even when the counter overflows.
    return System.nanoTime() - inicio < FOLEGO.toNanos();
  }

  private static LocalDateTime lerHora(String texto) {
    try {
      return texto.isBlank() ? null : LocalDateTime.parse(texto, Hora.NO_BANCO);
    } catch (DateTimeParseException e) {
      return null;
    }
  }

  private static String juntar(String a, String b) {
    if (a == null) {
      return b;
    }
    return b == null ? a : a + " · " + b;
  }

  private static String mensagem(Exception e) {
    // Falls back to the class name so the stored error is never null.
    return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
  }

  /**
   * O que uma rodada fez: quantas mensagens foram enviadas e recebidas e o
   * erro, quando houver.
   */
  public record Resultado(int enviadas, int recebidas, String erro) {}

  /** Uma linha da caixa de saída vista pelo carteiro. */
  private record NaSaida(long seq, String uid, String tipo, String corpo) {}
}
