/*
 * Maintains the inventory's table of sectors: it lists and looks up rows, creates and edits
 * sectors locally, and accepts sectors that arrive over the channel. Local creation and editing
 * check the name, write the row with a single upsert, and queue a "setor" message with the whole
 * record inside the same transaction. Received sectors skip the name check and are written only
 * when their atualizado_em is greater than the stored one.
 */
package br.com.norberel.pdv.inventario;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * O cadastro de setores do inventário. Cada criação ou alteração também sai
 * pelo canal do inventário.
 */
@Service
public class Setores {

    /** Tamanho máximo do nome de um setor. */
    private static final int MAIOR_NOME = 40;

    private final JdbcClient jdbc;
    private final SaidaDoInventario saida;

    private static final String SELECT =
            "SELECT uid, nome, area_de_venda, ativo, ordem, atualizado_em FROM inv_setores";

    /**
     * receber compares atualizadoEm as text, so the text order of these stamps decides which copy
     * of a sector wins.
     */
    public record Setor(String uid, String nome, boolean areaDeVenda, boolean ativo,
                        int ordem, String atualizadoEm) {}

    public Setores(JdbcClient jdbc, SaidaDoInventario saida) {
        this.jdbc = jdbc;
        this.saida = saida;
    }

    public List<Setor> todos() {
        return jdbc.sql(SELECT + " ORDER BY ordem, nome").query(Setores::mapear).list();
    }

    public Optional<Setor> porUid(String uid) {
        return jdbc.sql(SELECT + " WHERE uid = :u").param("u", uid).query(Setores::mapear).optional();
    }

    @Transactional
    public Setor criar(String nome, boolean areaDeVenda) {
        String limpo = nomeConferido(nome, null);
        // The new sector goes after the highest order: with orders 1, 2 and 5 it gets 6, and an
        // empty table gives 1.
        int ordem = jdbc.sql("SELECT COALESCE(MAX(ordem), 0) + 1 FROM inv_setores")
                .query(Integer.class).single();
        Setor novo = new Setor(SaidaDoInventario.novoUid(), limpo, areaDeVenda,
                true, ordem, Hora.agora(jdbc));
        gravar(novo);
        // The message gets its own fresh uid, distinct from the sector's uid, so every change
        // produces a separate message.
        saida.emitir("setor", SaidaDoInventario.novoUid(), novo);
        return novo;
    }

    @Transactional
    public Setor alterar(String uid, String nome, boolean areaDeVenda, boolean ativo, int ordem) {
        Setor atual = porUid(uid).orElseThrow(
                () -> new IllegalArgumentException("Este setor não existe."));
        Setor novo = new Setor(uid, nomeConferido(nome, uid), areaDeVenda, ativo, ordem,
                Hora.depoisDe(Hora.agora(jdbc), atual.atualizadoEm()));
        gravar(novo);
        saida.emitir("setor", SaidaDoInventario.novoUid(), novo);
        return novo;
    }

    /**
     * Recebe um setor pelo canal. Só grava se for mais novo que o guardado
     * (maior {@code atualizado_em}); devolve se gravou.
     */
    @Transactional
    public boolean receber(Setor s) {
        Optional<Setor> atual = porUid(s.uid());
        // An equal stamp is also rejected, so receiving the same message again changes nothing and
        // returns false.
        if (atual.isPresent() && atual.get().atualizadoEm().compareTo(s.atualizadoEm()) >= 0) {
            return false;
        }
        gravar(s);
        return true;
    }

    private void gravar(Setor s) {
        // The conflict branch rewrites every column, so the same statement covers both a new uid
        // and an existing one; the booleans are stored as 1 or 0.
        jdbc.sql("""
                        INSERT INTO inv_setores (uid, nome, area_de_venda, ativo, ordem, atualizado_em)
                        VALUES (:u, :n, :a, :at, :o, :em)
                        ON CONFLICT(uid) DO UPDATE SET
                            nome = :n, area_de_venda = :a, ativo = :at, ordem = :o, atualizado_em = :em
                        """)
                .param("u", s.uid()).param("n", s.nome())
                .param("a", s.areaDeVenda() ? 1 : 0).param("at", s.ativo() ? 1 : 0)
                .param("o", s.ordem()).param("em", s.atualizadoEm())
                .update();
    }

    /**
     * Nome aparado, não vazio, de até {@link #MAIOR_NOME} letras e sem repetir o
     * de outro setor ativo (sem distinguir maiúsculas).
     */
    private String nomeConferido(String nome, String uidDoProprio) {
        // A null name is treated like a blank one and rejected. The length is checked after
        // trimming, so "  Caixa  " is stored as "Caixa".
        String limpo = nome == null ? "" : nome.trim();
        if (limpo.isEmpty()) {
            throw new IllegalArgumentException("Dê um nome ao setor.");
        }
        if (limpo.length() > MAIOR_NOME) {
            throw new IllegalArgumentException(
                    "O nome do setor cabe em até " + MAIOR_NOME + " letras.");
        }
        // Only active sectors count, so the name of an inactive sector can be reused. The sector's
        // own uid is excluded, so saving it again under its current name passes.
        boolean repetido = jdbc.sql("""
                        SELECT COUNT(*) FROM inv_setores
                         WHERE ativo = 1 AND lower(nome) = lower(:n) AND uid <> :proprio
                        """)
                .param("n", limpo).param("proprio", uidDoProprio == null ? "" : uidDoProprio)
                .query(Integer.class).single() > 0;
        if (repetido) {
            throw new IllegalArgumentException("Já existe um setor chamado " + limpo + ".");
        }
        return limpo;
    }

    /**
     * Only the value 1 reads as true; any other integer in those columns reads as false.
     */
    private static Setor mapear(ResultSet rs, int n) throws SQLException {
        return new Setor(rs.getString("uid"), rs.getString("nome"),
                rs.getInt("area_de_venda") == 1, rs.getInt("ativo") == 1,
                rs.getInt("ordem"), rs.getString("atualizado_em"));
    }
}
