package br.com.norberel.pdv.acesso;

import br.com.norberel.pdv.config.ConfiguracaoServico;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

/**
 * Liberação "na hora": pro que o operador comum não pode fazer sozinho, um
 * gerente ou o dono digita a própria senha e a ação passa.
 *
 * <p>A senha do supervisor não é guardada: confere contra o
 * {@code senha_hash} dele em {@code usuarios}. O que fica é o registro em
 * {@code liberacoes}: a ação, o operador, o supervisor, o detalhe, a venda e
 * a sessão. {@link #exigir} consome uma liberação recente antes da ação.</p>
 */
@Service
public class Liberacoes {

    private static final Logger log = LoggerFactory.getLogger(Liberacoes.class);
    private static final String RECUSA = "Senha não confere ou o usuário não pode liberar.";

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final Usuarios usuarios;

    /** Resultado da autorização; com {@code liberado} false traz o motivo. */
    public record Resultado(boolean liberado, String motivo, Long supervisorId,
                            String supervisorNome) {}

    public Liberacoes(JdbcClient jdbc, ConfiguracaoServico configuracoes, Usuarios usuarios) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.usuarios = usuarios;
    }

    /**
     * Confere a senha do supervisor pra uma ação e registra a liberação.
     *
     * @param acao       o que está sendo liberado
     * @param login      login do supervisor que está digitando a senha
     * @param senha      senha dele
     * @param operadorId quem pediu a liberação
     * @param detalhe    o que foi liberado, em palavras curtas
     * @param vendaId    venda em que ocorreu (pode ser null)
     * @param sessaoId   sessão de caixa em que ocorreu (pode ser null)
     */
    public Resultado autorizar(String acao, String login, String senha,
                               Long operadorId, String detalhe, Long vendaId, Long sessaoId) {
        Optional<Supervisor> quem = jdbc.sql("""
                        SELECT id, nome, senha_hash, perfil FROM usuarios
                         WHERE login = :login AND ativo = 1
                           AND (esperar_ate IS NULL OR esperar_ate <= datetime('now','localtime'))
                        """)
                .param("login", login == null ? "" : login.trim().toLowerCase())
                .query((rs, n) -> new Supervisor(rs.getLong("id"), rs.getString("nome"),
                        rs.getString("senha_hash"), rs.getString("perfil")))
                .optional();

        if (quem.isEmpty() || !Senhas.confere(senha, quem.get().senhaHash())) {
            // Senha errada ou login inexistente/desativado/trancado: mesma resposta,
            // sem dizer qual dos dois. A senha errada conta pro tranco do login.
            quem.ifPresent(s -> usuarios.registrarErro(s.id()));
            log.warn("Liberação de \"{}\" recusada para o login \"{}\"", acao, login);
            return new Resultado(false, RECUSA, null, null);
        }
        Supervisor s = quem.get();
        jdbc.sql("UPDATE usuarios SET tentativas_erradas = 0 WHERE id = :id").param("id", s.id()).update();
        if (!podeLiberar(s.perfil())) {
            log.warn("Usuário \"{}\" ({}) tentou liberar \"{}\" sem perfil para isso", login, s.perfil(), acao);
            return new Resultado(false,
                    "Este usuário não tem permissão para liberar. Chame o gerente.", null, null);
        }

        jdbc.sql("""
                        INSERT INTO liberacoes (acao, operador_id, supervisor_id, detalhe,
                                                venda_id, sessao_id)
                        VALUES (:acao, :operador, :supervisor, :detalhe, :venda, :sessao)
                        """)
                .param("acao", acao)
                .param("operador", operadorId)
                .param("supervisor", s.id())
                .param("detalhe", detalhe)
                .param("venda", vendaId)
                .param("sessao", sessaoId)
                .update();

        log.info("\"{}\" liberado por {} (operador {})", acao, s.nome(), operadorId);
        return new Resultado(true, null, s.id(), s.nome());
    }

    /** Quem pode liberar: perfil "admin" (dono) ou "gerente". */
    private static boolean podeLiberar(String perfil) {
        return "admin".equalsIgnoreCase(perfil) || "gerente".equalsIgnoreCase(perfil);
    }

    /**
     * Se a ação exige liberação, pela chave de configuração dada
     * (falso quando a chave não está definida).
     */
    public boolean exigeLiberacao(String chaveDeConfiguracao) {
        return configuracoes.booleano(chaveDeConfiguracao, false);
    }

    /**
     * O desconto passa de {@code caixa.desconto_livre_pct}% do total (padrão 5)?
     * Sem desconto, não exige; com total zero, qualquer desconto exige.
     */
    public boolean exigeLiberacaoParaDesconto(long totalCent, long descontoCent) {
        if (descontoCent <= 0) return false;       // sem desconto: nada a liberar
        if (totalCent <= 0) return true;           // total zero com desconto: sempre exige
        long limitePct = configuracoes.inteiro("caixa.desconto_livre_pct", 5L);
        double pct = (descontoCent * 100.0) / totalCent;
        return pct > limitePct;
    }

    /** Sinal de que a ação {@code acao} precisa de liberação do supervisor. */
    public static class PrecisaLiberacao extends RuntimeException {
        private final String acao;
        public PrecisaLiberacao(String acao, String mensagem) {
            super(mensagem);
            this.acao = acao;
        }
        public String acao() { return acao; }
    }

    /**
     * Exige liberação antes de executar a ação.
     *
     * <ul>
     *   <li>Sem usuário no pedido → passa.</li>
     *   <li>Dono, ou perfil gravado "admin"/"gerente" → passa.</li>
     *   <li>Senão, precisa de uma liberação da mesma ação, ainda não usada,
     *       dos últimos {@value #MINUTOS_DE_VALIDADE} minutos e compatível com
     *       a venda e a sessão; ela é marcada como usada. Sem ela,
     *       {@link PrecisaLiberacao}.</li>
     * </ul>
     *
     * @param acao     a ação a liberar
     * @param vendaId  pode ser null
     * @param sessaoId pode ser null
     * @param oQue     como a ação aparece na mensagem de recusa
     */
    public void exigir(String acao, Long vendaId, Long sessaoId, String oQue) {
        Optional<Usuario> quem = QuemEstaUsando.agora();
        if (quem.isEmpty()) return;

        if (quem.get().perfil().ehDono()) return;
        // O perfil gravado no banco decide se o usuário pode liberar (gerente também passa).
        Optional<String> perfil = jdbc.sql("SELECT perfil FROM usuarios WHERE id = :id")
                .param("id", quem.get().id())
                .query(String.class)
                .optional();
        if (perfil.isPresent() && podeLiberar(perfil.get())) return;

        // Operador comum: precisa de uma liberação recente, ainda não usada.
        Optional<Long> liberada = jdbc.sql("""
                        SELECT id FROM liberacoes
                         WHERE acao = :acao AND usada_em IS NULL
                           AND (:venda IS NULL OR venda_id IS NULL OR venda_id = :venda)
                           AND (:sessao IS NULL OR sessao_id IS NULL OR sessao_id = :sessao)
                           AND criado_em >= datetime('now','localtime', :janela)
                         ORDER BY id DESC LIMIT 1
                        """)
                .param("acao", acao)
                .param("venda", vendaId)
                .param("sessao", sessaoId)
                .param("janela", "-" + MINUTOS_DE_VALIDADE + " minutes")
                .query(Long.class)
                .optional();

        if (liberada.isEmpty()) {
            log.warn("\"{}\" recusado para {}: sem liberação", acao, quem.get().login());
            throw new PrecisaLiberacao(acao,
                    oQue + " precisa da senha do gerente ou do dono.");
        }

        // Marca usada: uma liberação serve uma operação só.
        int marcadas = jdbc.sql("UPDATE liberacoes SET usada_em = datetime('now','localtime') WHERE id = :id AND usada_em IS NULL")
                .param("id", liberada.get())
                .update();
        if (marcadas == 0) {
            log.warn("\"{}\" recusado para {}: liberação já usada", acao, quem.get().login());
            throw new PrecisaLiberacao(acao,
                    oQue + " precisa da senha do gerente ou do dono.");
        }
    }

    /** Minutos que a liberação fica válida depois de autorizada. */
    static final int MINUTOS_DE_VALIDADE = 10;

    private record Supervisor(long id, String nome, String senhaHash, String perfil) {}
}
