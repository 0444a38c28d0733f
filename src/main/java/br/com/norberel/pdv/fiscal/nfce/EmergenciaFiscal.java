package br.com.norberel.pdv.fiscal.nfce;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;

/**
 * Os episódios de emergência fiscal: quando abriram, por qual causa, quem os encerrou, e as vendas que
 * fecharam dentro deles sem nota.
 */
@Service
public class EmergenciaFiscal {

  private static final Logger log = LoggerFactory.getLogger(EmergenciaFiscal.class);
  private static final DateTimeFormatter NO_BANCO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private final JdbcClient jdbc;
  private final Supplier<OffsetDateTime> relogio;

  /** Um episódio: {@code encerradoEm} nulo significa que a emergência ainda está aberta. */
  public record Episodio(long id, String iniciadoEm, String encerradoEm,
                         String causaCstat, String causaMotivo, String encerradoPor) {

    public boolean aberto() {
      return encerradoEm == null;
    }
  }

  /** Uma venda que fechou dentro do episódio e não tem nota válida. */
  public record VendaSemNota(long vendaId, Long numero, String quando, long totalCent, String motivo) {}

  @Autowired
  public EmergenciaFiscal(JdbcClient jdbc) {
    this(jdbc, OffsetDateTime::now);
  }

  /**
   * Lets a fixed clock be supplied. The Spring constructor uses the current time.
   */
  EmergenciaFiscal(JdbcClient jdbc, Supplier<OffsetDateTime> relogio) {
    this.jdbc = jdbc;
    this.relogio = relogio;
  }

  /** Abre a emergência. Se já houver uma aberta, é ela que vale — a causa não muda no meio do incidente. */
  public long abrir(String cstat, String motivo) {
    Optional<Episodio> jaAberto = aberto();
    if (jaAberto.isPresent()) {
      return jaAberto.get().id();
    }
    // Stored as wall-clock text without the offset. The fixed-width format makes text order match
    // time order, and the comparisons with v.data_hora in vendasSemNota depend on that.
    String agora = relogio.get().format(NO_BANCO);
    GeneratedKeyHolder chave = new GeneratedKeyHolder();
    jdbc.sql("""
          INSERT INTO fiscal_episodios (iniciado_em, causa_cstat, causa_motivo)
          VALUES (:quando, :cstat, :motivo)
          """)
        .param("quando", agora)
        .param("cstat", cstat)
        .param("motivo", motivo)
        .update(chave);
    // update(chave) is what fills the holder with the generated id of the inserted row.
    long id = chave.getKey().longValue();
    log.warn("Emergência fiscal ABERTA (episódio {}): {} {}", id, cstat, motivo);
    return id;
  }

  /** Encerra o episódio, se ainda estiver aberto. */
  public void encerrar(long id, String quem) {
    // The encerrado_em IS NULL guard makes a repeated call, or an unknown id, change nothing. The
    // first closing time and closer are kept.
    int mexeu = jdbc.sql("""
          UPDATE fiscal_episodios
             SET encerrado_em = :quando, encerrado_por = :quem
           WHERE id = :id AND encerrado_em IS NULL
          """)
        .param("quando", relogio.get().format(NO_BANCO))
        .param("quem", quem)
        .param("id", id)
        .update();
    if (mexeu > 0) {
      log.info("Emergência fiscal encerrada (episódio {}) por {}", id, quem);
    }
  }

  public Optional<Episodio> aberto() {
    // If more than one episode is open, the newest by id is returned.
    return jdbc.sql("""
          SELECT id, iniciado_em, encerrado_em, causa_cstat, causa_motivo, encerrado_por
            FROM fiscal_episodios WHERE encerrado_em IS NULL
           ORDER BY id DESC LIMIT 1
          """)
        .query(this::comoEpisodio)
        .optional();
  }

  public boolean emEmergencia() {
    return aberto().isPresent();
  }

  /** Os últimos 50 episódios, do mais recente para o mais antigo. */
  public List<Episodio> todos() {
    return jdbc.sql("""
          SELECT id, iniciado_em, encerrado_em, causa_cstat, causa_motivo, encerrado_por
            FROM fiscal_episodios ORDER BY id DESC LIMIT 50
          """)
        .query(this::comoEpisodio)
        .list();
  }

  /**
   * As vendas fechadas dentro do episódio que não têm nota válida (autorizada, em contingência,
   * pendente, cancelada, em envio, enviada sem retorno ou rejeitada com tipo de emissão 9), com o motivo
   * da última nota tentada.
   */
  public List<VendaSemNota> vendasSemNota(long episodioId) {
    // The LEFT JOIN with n.id IS NULL keeps only sales that have no note in the listed statuses.
    // The motivo subquery takes the newest note of any status. Both episode bounds are inclusive,
    // an open episode has no upper bound, and an unknown episode id gives an empty list.
    return jdbc.sql("""
          SELECT v.id, v.numero, v.data_hora, v.total_cent,
                 COALESCE((SELECT r.motivo FROM nfce r WHERE r.venda_id = v.id
                            ORDER BY r.id DESC LIMIT 1),
                          'nenhuma nota foi emitida') AS motivo
            FROM vendas v
            JOIN fiscal_episodios e ON e.id = :episodio
            LEFT JOIN nfce n ON n.venda_id = v.id
                            AND (n.status IN ('autorizada', 'contingencia',
                                              'pendente', 'cancelada', 'enviando',
                                              'enviada_sem_retorno')
                                 OR (n.status = 'rejeitada' AND n.tipo_emissao = 9))
           WHERE v.status = 'fechada'
             AND v.data_hora >= e.iniciado_em
             AND (e.encerrado_em IS NULL OR v.data_hora <= e.encerrado_em)
             AND n.id IS NULL
           ORDER BY v.id
          """)
        .param("episodio", episodioId)
        .query((rs, n) -> {
          // getLong gives 0 for SQL NULL, so wasNull is what tells a missing number apart from
          // zero.
          long numero = rs.getLong("numero");
          Long numeroOuNulo = rs.wasNull() ? null : Long.valueOf(numero);
          return new VendaSemNota(
              rs.getLong("id"),
              numeroOuNulo,
              rs.getString("data_hora"),
              rs.getLong("total_cent"),
              rs.getString("motivo"));
        })
        .list();
  }

  private Episodio comoEpisodio(ResultSet rs, int n) throws SQLException {
    return new Episodio(
        rs.getLong("id"),
        rs.getString("iniciado_em"),
        rs.getString("encerrado_em"),
        rs.getString("causa_cstat"),
        rs.getString("causa_motivo"),
        rs.getString("encerrado_por"));
  }
}
