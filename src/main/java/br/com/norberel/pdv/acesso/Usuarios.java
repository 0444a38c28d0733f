package br.com.norberel.pdv.acesso;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Anotador;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Quem existe no sistema e os trancos que impedem errar pro lado da conta.
 *
 * <p>Não há como apagar um usuário: só desativar.
 */
@Service
public class Usuarios {

    /** O que nunca bate com a senha de verdade (não começa com "$pbkdf2-sha256"): barra o
     *  login antes de comparar hash. */
    private static final String SEM_SENHA = "TROCAR_NO_PRIMEIRO_ACESSO";

    private final JdbcClient jdbc;
    private final Anotador anotador;

    public Usuarios(JdbcClient jdbc, Anotador anotador) {
        this.jdbc = jdbc;
        this.anotador = anotador;
    }

    /** Anota a linha do usuário pra sincronia. */
    private void sincronizar(long id) {
        anotador.anotarLinha("usuarios", "id", id);
    }

    /** Verdadeiro enquanto nenhum dono ativo tem senha de verdade. */
    public boolean precisaDefinirDono() {
        // Only the exact placeholder counts as "no password" here; row 1 created by
        // definirPrimeiroDono keeps this true until its UPDATE runs.
        int comSenha = jdbc.sql("""
                SELECT COUNT(*) FROM usuarios
                WHERE ativo = 1 AND perfil = 'admin' AND senha_hash != :semSenha
                """)
                .param("semSenha", SEM_SENHA)
                .query(Integer.class)
                .single();
        return comSenha == 0;
    }

    /** Monta o dono de primeira viagem. Só funciona enquanto {@link #precisaDefinirDono()} for verdadeiro. */
    public void definirPrimeiroDono(String nome, String login, String senha) {
        // This check is also what closes the setup path: after an owner with a password exists,
        // calling again is refused.
        if (!precisaDefinirDono()) {
            throw new AcessoNegado("dono_ja_definido", "O dono deste sistema já foi definido. Entre com o login dele.");
        }
        String limpo = normalizar(login);
        // Row 1 is excluded, so repeating setup over the placeholder row with the same login does
        // not collide with itself.
        exigirLoginLivre(limpo, 1L);
        // Makes sure row 1 exists. If it already exists nothing is inserted and the UPDATE below
        // overwrites it. The random "dono-" login is only temporary.
        jdbc.sql("""
                INSERT OR IGNORE INTO usuarios (id, nome, login, senha_hash, perfil, ativo)
                VALUES (1, 'Dono', 'dono-' || lower(hex(randomblob(4))), :semSenha, 'admin', 1)
                """)
                .param("semSenha", SEM_SENHA)
                .update();
        int gravados = jdbc.sql("""
                UPDATE usuarios
                   SET nome = :nome, login = :login, senha_hash = :hash,
                       perfil = 'admin', ativo = 1,
                       tentativas_erradas = 0, esperar_ate = NULL
                 WHERE id = 1
                """)
                .param("nome", exigirNome(nome))
                .param("login", limpo)
                .param("hash", Senhas.embaralhar(senha))
                .update();
        if (gravados != 1) {
            throw new IllegalStateException("Não consegui gravar o dono (linha 1 de usuarios)");
        }
        sincronizar(1L);
    }

    /**
     * A porta: ou devolve quem é, ou dispara a recusa. Mesma recusa pro login que não existe
     * e pra senha que não bate – não dizer qual é o caso tira a tabela de logins da mão do
     * estranho. O cronômetro ({@code esperar_ate}) expira sozinho, pela conta do próprio banco.
     */
    public Usuario conferir(String login, String senha) {
        String limpo = normalizar(login);
        Optional<Map<String, Object>> linha = jdbc.sql("""
                SELECT id, nome, login, perfil, ativo, senha_hash, tentativas_erradas,
                       CASE WHEN esperar_ate IS NOT NULL
                             AND esperar_ate > datetime('now','localtime')
                            THEN 1 ELSE 0 END AS esperando,
                       COALESCE(CAST((julianday(esperar_ate)
                                    - julianday('now','localtime')) * 1440 AS INTEGER), 0)
                            AS minutos_restantes
                  FROM usuarios WHERE lower(login) = :login
                """)
                .param("login", limpo)
                .query()
                .listOfRows().stream().findFirst();

        // An unknown login gets the same refusal as a wrong password.
        if (linha.isEmpty()) {
            throw naoConfere();
        }
        Map<String, Object> u = linha.get();
        // The lock is checked before the active flag and the password, so even the correct
        // password waits. minutos_restantes is truncated: 30 s left gives 0, which max turns into
        // 1.
        if (numero(u.get("esperando")) == 1) {
            long minutos = Math.max(1, numero(u.get("minutos_restantes")));
            throw new AcessoNegado("aguarde", "Senha errada vezes demais. Tente de novo em " + minutos + " minutos.");
        }
        // An inactive user is refused with the generic message.
        if (numero(u.get("ativo")) == 0) {
            throw naoConfere();
        }
        String hash = (String) u.get("senha_hash");
        // A placeholder hash gets its own refusal, without a comparison and without counting an
        // error.
        if (Senhas.semSenhaDefinida(hash)) {
            throw new AcessoNegado("sem_senha", "Este usuário ainda não tem senha. Peça ao dono para defini-la.");
        }
        if (!Senhas.confere(senha, hash)) {
            // One more on the stored count; reaching the limit starts the lock.
            registrarErro(numero(u.get("id")));
            throw naoConfere();
        }
        long id = numero(u.get("id"));
        jdbc.sql("""
                UPDATE usuarios
                   SET tentativas_erradas = 0, esperar_ate = NULL,
                       ultimo_acesso = datetime('now','localtime')
                 WHERE id = :id
                """)
                .param("id", id)
                .update();
        // Always true, because inactive users were refused above.
        return new Usuario(id, (String) u.get("nome"), (String) u.get("login"),
                Perfil.de((String) u.get("perfil")), true);
    }

    public List<Usuario> listar() {
        return jdbc.sql("SELECT id, nome, login, perfil, ativo FROM usuarios ORDER BY ativo DESC, perfil, nome")
                .query((rs, n) -> new Usuario(rs.getLong("id"), rs.getString("nome"), rs.getString("login"),
                        Perfil.de(rs.getString("perfil")), rs.getInt("ativo") == 1))
                .list();
    }

    public Optional<Usuario> porLogin(String login) {
        return jdbc.sql("SELECT id, nome, login, perfil, ativo FROM usuarios WHERE lower(login) = :login")
                .param("login", normalizar(login))
                .query((rs, n) -> new Usuario(rs.getLong("id"), rs.getString("nome"), rs.getString("login"),
                        Perfil.de(rs.getString("perfil")), rs.getInt("ativo") == 1))
                .optional();
    }

    public Optional<Usuario> porId(long id) {
        return jdbc.sql("SELECT id, nome, login, perfil, ativo FROM usuarios WHERE id = :id")
                .param("id", id)
                .query((rs, n) -> new Usuario(rs.getLong("id"), rs.getString("nome"), rs.getString("login"),
                        Perfil.de(rs.getString("perfil")), rs.getInt("ativo") == 1))
                .optional();
    }

    /** Cadastra alguém com senha já decidida. */
    public Usuario criar(String nome, String login, String senha, Perfil perfil) {
        String limpo = normalizar(login);
        exigirLoginLivre(limpo, null);
        jdbc.sql("""
                INSERT INTO usuarios (id, nome, login, senha_hash, perfil, ativo)
                VALUES (%s, :nome, :login, :hash, :perfil, 1)
                """.formatted(Origem.proximoIdLocalSql(new ConfiguracaoServico(jdbc), "usuarios")))
                .param("nome", exigirNome(nome))
                .param("login", limpo)
                .param("hash", Senhas.embaralhar(senha))
                .param("perfil", perfil.noBanco())
                .update();
        // Read back to get the id given in this side's range.
        Usuario criado = porLogin(limpo).orElseThrow();
        sincronizar(criado.id());
        return criado;
    }

    /** Muda nome e perfil; login e senha não mexem por aqui. */
    public void renomear(long id, String nome, Perfil perfil) {
        // The last-owner check is skipped only when the user stays owner and is active now.
        exigirQueSobreUmDono(id, perfil == Perfil.DONO, ativoAgora(id));
        jdbc.sql("UPDATE usuarios SET nome = :nome, perfil = :perfil WHERE id = :id")
                .param("nome", exigirNome(nome))
                .param("perfil", perfil.noBanco())
                .param("id", id)
                .update();
        sincronizar(id);
    }

    /**
     * Grava a senha nova do usuário. Zera tentativas e cronômetro e derruba as sessões
     * abertas dele: a senha velha não abre mais nada.
     */
    public void trocarSenha(long id, String senhaNova) {
        // embaralhar rejects a short or null password before anything is written.
        int mexeu = jdbc.sql("""
                UPDATE usuarios
                   SET senha_hash = :hash, tentativas_erradas = 0, esperar_ate = NULL
                 WHERE id = :id
                """)
                .param("hash", Senhas.embaralhar(senhaNova))
                .param("id", id)
                .update();
        if (mexeu == 0) {
            throw new AcessoNegado("sem_usuario", "Esse usuário não existe.");
        }
        // Sessions from every origin are removed, loja included, even though loja sessions never
        // expire.
        jdbc.sql("DELETE FROM sessoes WHERE usuario_id = :id").param("id", id).update();
        sincronizar(id);
    }

    /** Não apaga: desliga a entrada e derruba as sessões dele. */
    public void desativar(long id) {
        // A deactivated user can no longer be an active owner, so the check runs whenever the user
        // is an owner now.
        exigirQueSobreUmDono(id, ehDonoAgora(id), false);
        jdbc.sql("UPDATE usuarios SET ativo = 0 WHERE id = :id").param("id", id).update();
        jdbc.sql("DELETE FROM sessoes WHERE usuario_id = :id").param("id", id).update();
        sincronizar(id);
    }

    /** Volta a ativar o usuário e zera tentativas e cronômetro. */
    public void reativar(long id) {
        jdbc.sql("UPDATE usuarios SET ativo = 1, tentativas_erradas = 0, esperar_ate = NULL WHERE id = :id")
                .param("id", id).update();
        // An unknown id changes no row but is still marked for sync.
        sincronizar(id);
    }

    // ---- trancos ----

    void registrarErro(long id) {
        // With the defaults, the 5th wrong attempt locks for 5 minutes. The counter is not reset
        // by the lock, so after it expires every new mistake (6, 7, …) locks again at once.
        long limite = configuracaoInteira("acesso.tentativas_ate_bloquear", 5);
        long minutos = configuracaoInteira("acesso.bloqueio_minutos", 5);
        // A single UPDATE counts on the stored value, so concurrent mistakes each add one.
        jdbc.sql("""
                UPDATE usuarios
                   SET tentativas_erradas = tentativas_erradas + 1,
                       esperar_ate = CASE WHEN tentativas_erradas + 1 >= :limite
                                     THEN datetime('now','localtime','+' || :min || ' minutes')
                                     ELSE esperar_ate END
                 WHERE id = :id
                """)
                .param("limite", limite).param("min", minutos).param("id", id)
                .update();
    }

    /** Recusa rebaixar ou desativar o último dono ativo. */
    private void exigirQueSobreUmDono(long id, boolean continuaDono, boolean continuaAtivo) {
        if (continuaDono && continuaAtivo) {
            return;
        }
        if (!ehDonoAgora(id)) {
            return;
        }
        // Counts the other active rows with perfil 'admin'; zero means this user is the last one.
        int outrosDonos = jdbc.sql("""
                SELECT COUNT(*) FROM usuarios
                WHERE ativo = 1 AND perfil = 'admin' AND id != :id
                """)
                .param("id", id)
                .query(Integer.class)
                .single();
        if (outrosDonos == 0) {
            throw new AcessoNegado("ultimo_dono",
                    "Este é o único dono ativo. Cadastre outro dono antes de mexer neste.");
        }
    }

    private boolean ehDonoAgora(long id) {
        return porId(id).map(u -> u.perfil().ehDono()).orElse(false);
    }

    private boolean ativoAgora(long id) {
        return porId(id).map(Usuario::ativo).orElse(false);
    }

    private void exigirLoginLivre(String login, Long exceto) {
        if (login.isBlank()) {
            throw new AcessoNegado("login_vazio", "Escolha um nome de usuário.");
        }
        // Logins are compared in lowercase; login has already been through normalizar. Without
        // exceto, every row counts.
        int quantos = jdbc.sql("""
                SELECT COUNT(*) FROM usuarios
                WHERE lower(login) = :login AND (:exceto IS NULL OR id != :exceto)
                """)
                .param("login", login)
                .param("exceto", exceto)
                .query(Integer.class)
                .single();
        if (quantos > 0) {
            throw new AcessoNegado("login_repetido", "Já existe alguém com o usuário \"" + login + "\".");
        }
    }

    private static String exigirNome(String nome) {
        if (nome == null || nome.isBlank()) {
            throw new AcessoNegado("nome_vazio", "Escreva o nome da pessoa.");
        }
        return nome.trim();
    }

    private static String normalizar(String login) {
        // Null becomes "", which exigirLoginLivre rejects as an empty login.
        return login == null ? "" : login.trim().toLowerCase();
    }

    private static AcessoNegado naoConfere() {
        return new AcessoNegado("nao_confere", "Usuário ou senha não confere.");
    }

    private long configuracaoInteira(String chave, long padrao) {
        return jdbc.sql("SELECT valor FROM configuracoes WHERE chave = :chave")
                .param("chave", chave)
                .query(String.class)
                .optional()
                .map(v -> {
                    try {
                        return Long.parseLong(v.trim());
                    } catch (NumberFormatException ruim) {
                        return padrao;   // dado sujo na tabela não derruba o login: vale o padrão
                    }
                })
                .orElse(padrao);
    }

    private static long numero(Object valor) {
        // A null or non-numeric value becomes 0, so a missing "ativo" is read as inactive and a
        // missing "esperando" as not locked.
        return valor instanceof Number n ? n.longValue() : 0L;
    }
}
