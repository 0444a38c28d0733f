package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.acesso.Usuario;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Estado (concluído ou não) de cada setor por inventário, gravado aqui e
 * trocado com o outro lado pela caixa de saída.
 */
@Service
public class EstadoDosSetores {

  private final JdbcClient jdbc;
  private final SaidaDoInventario saida;
  private final Inventarios inventarios;
  private final Setores setores;

  public EstadoDosSetores(
      JdbcClient jdbc, SaidaDoInventario saida, Inventarios inventarios, Setores setores) {
    this.jdbc = jdbc;
    this.saida = saida;
    this.inventarios = inventarios;
    this.setores = setores;
  }

  /**
   * Marca o setor no inventário vigente para marcadoEm, que precisa estar
   * aberto, e emite a mudança pro outro lado.
   */
  @Transactional
  public void marcar(String marcadoEm, String setorUid, boolean concluido, Usuario quem) {
    // Only marcar requires the inventory to be open and the sector to exist. receber checks
    // neither.
    String inventarioUid = inventarios.vigente(marcadoEm);
    boolean aberto =
        inventarios
            .porUid(inventarioUid)
            .map(i -> "aberto".equals(i.status()))
            .orElse(false);
    if (!aberto) {
      throw new IllegalStateException("Este inventário não está aberto.");
    }
    if (setores.porUid(setorUid).isEmpty()) {
      throw new IllegalArgumentException("Este setor não existe.");
    }
    // The stamp already stored for this sector is passed in, so the new stamp is computed relative
    // to it. receber on the other side accepts only stamps strictly greater than the one it holds.
    String em = Hora.depoisDe(Hora.agora(jdbc), carimbo(inventarioUid, setorUid));
    String nome = quem == null ? null : quem.nome();
    gravar(inventarioUid, setorUid, concluido, nome, em);

    Map<String, Object> corpo = new LinkedHashMap<>();
    corpo.put("inventarioUid", inventarioUid);
    corpo.put("setorUid", setorUid);
    corpo.put("concluido", concluido);
    corpo.put("usuarioNome", nome);
    corpo.put("atualizadoEm", em);
    // Emitted inside the same @Transactional method as gravar, so a runtime exception from emitir
    // rolls back the local mark.
    saida.emitir("setor_estado", SaidaDoInventario.novoUid(), corpo);
  }

  /**
   * Estado vindo do outro lado: só grava se o carimbo for mais novo que o
   * guardado. Devolve verdadeiro se gravou.
   */
  @Transactional
  public boolean receber(
      String recebidoPara,
      String setorUid,
      boolean concluido,
      String usuarioNome,
      String atualizadoEm) {
    String inventarioUid = inventarios.vigente(recebidoPara);
    String anterior = carimbo(inventarioUid, setorUid);
    // Os carimbos estão no formato do banco e se comparam como texto.
    if (anterior != null && anterior.compareTo(atualizadoEm) >= 0) {
      return false;
    }
    gravar(inventarioUid, setorUid, concluido, usuarioNome, atualizadoEm);
    return true;
  }

  /** Setor -> concluído deste inventário. Só os setores que já têm estado gravado. */
  public Map<String, Boolean> doInventario(String inventarioUid) {
    Map<String, Boolean> estados = new LinkedHashMap<>();
    // The row mapper fills the map as a side effect, and the list it returns is discarded.
    // concluido is stored as 1 or 0.
    jdbc.sql(
            "SELECT setor_uid, concluido FROM inv_setores_estado WHERE inventario_uid = :i"
                + " ORDER BY setor_uid")
        .param("i", inventarioUid)
        .query((rs, n) -> estados.put(rs.getString(1), rs.getInt(2) == 1))
        .list();
    return estados;
  }

  private String carimbo(String inventarioUid, String setorUid) {
    return jdbc.sql(
            "SELECT atualizado_em FROM inv_setores_estado"
                + " WHERE inventario_uid = :i AND setor_uid = :s")
        .param("i", inventarioUid)
        .param("s", setorUid)
        .query(String.class)
        .optional()
        .orElse(null);
  }

  private void gravar(
      String inventarioUid, String setorUid, boolean concluido, String nome, String em) {
    // There is one row per inventory and sector. Marking again overwrites the state, the name and
    // the stamp.
    jdbc.sql(
            """
            INSERT INTO inv_setores_estado
                (inventario_uid, setor_uid, concluido, usuario_nome, atualizado_em)
            VALUES (:i, :s, :c, :n, :em)
            ON CONFLICT(inventario_uid, setor_uid) DO UPDATE SET
                concluido = :c, usuario_nome = :n, atualizado_em = :em
            """)
        .param("i", inventarioUid)
        .param("s", setorUid)
        .param("c", concluido ? 1 : 0)
        .param("n", nome)
        .param("em", em)
        .update();
  }
}
