package br.com.norberel.pdv.acesso;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Sessões de quem entrou: abrir devolve um token, e só o resumo dele vai pro banco.
 *
 * <p>Sessão da loja não morre por tempo ({@code expira_em} eterno) – quem fecha é o próprio
 * caixa, saindo. Sessão da nuvem passa pelos dois controles: tempo cheio
 * ({@code acesso.sessao_nuvem_horas}, padrão 8) e inatividade
 * ({@code acesso.sessao_nuvem_inatividade_min}, padrão 30).
 *
 * <p>De hora em hora a faxina apaga do banco as sessões da nuvem já vencidas.
 */
@Service
public class Sessoes {

    /**
     * 32 random bytes, which become a 43-character token; only its digest is stored.
     */
    private static final int BYTES_DO_TOKEN = 32;

    /** Marca de sessão eterna: maior que qualquer data que um relógio honesto acende. */
    static final String SEM_PRAZO = "9999-12-31 23:59:59";

    /**
     * Must match the text produced by SQLite datetime(), because expira_em is compared with
     * datetime('now','localtime') as text.
     */
    private static final DateTimeFormatter NO_BANCO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JdbcClient jdbc;
    private final Usuarios usuarios;
    private final Clock relogio;

    @Autowired
    public Sessoes(JdbcClient jdbc, Usuarios usuarios) {
        this(jdbc, usuarios, Clock.systemDefaultZone());
    }

    /** Relógio na mão do teste. */
    Sessoes(JdbcClient jdbc, Usuarios usuarios, Clock relogio) {
        this.jdbc = jdbc;
        this.usuarios = usuarios;
        this.relogio = relogio;
    }

    /**
     * Abre uma sessão e devolve o token de acesso. Origem "nuvem" abre sessão da nuvem;
     * qualquer outra vira sessão da loja.
     */
    public String abrir(Usuario usuario, String origem) {
        // Anything other than exactly "nuvem", null included, becomes a loja session, which never
        // expires.
        String onde = "nuvem".equals(origem) ? "nuvem" : "loja";
        String token = Senhas.segredoNovo(BYTES_DO_TOKEN);
        jdbc.sql("""
                INSERT INTO sessoes (resumo, usuario_id, origem, expira_em)
                VALUES (:resumo, :usuario, :origem, :expira)
                """)
                .param("resumo", Senhas.resumoDoToken(token))
                .param("usuario", usuario.id())
                .param("origem", onde)
                .param("expira", expiraEm(onde))
                .update();
        return token;
    }

    /** Prazo da sessão: eterno na loja, {@code acesso.sessao_nuvem_horas} de agora na nuvem. */
    String expiraEm(String onde) {
        if ("loja".equals(onde)) {
            return SEM_PRAZO;
        }
        long horas = configuracaoInteira("acesso.sessao_nuvem_horas", 8);
        // The expiry comes from the Java clock, but quemE and faxina compare it with SQLite local
        // time, so both must use the same zone. Example: 10:15:30 plus 8 h is stored as "…
        // 18:15:30".
        return LocalDateTime.now(relogio).withNano(0).plusHours(horas).format(NO_BANCO);
    }

    /**
     * Quem é o token. Vazio se não existe, se o token venceu, se passou tempo demais sem
     * clique na nuvem (inatividade), se o usuário foi desativado, ou se o usuário sumiu do
     * banco – de fora todas as recusas chegam como "não reconheceu". Quem passa renova o
     * último uso.
     */
    public Optional<Usuario> quemE(String token) {
        if (token == null || token.isBlank()) {
            return Optional.empty();
        }
        String resumo = Senhas.resumoDoToken(token);
        // Loja sessions skip both time checks. A nuvem session needs an expiry still in the future
        // and a last use within the last :silencio minutes. The JOIN also drops sessions of
        // deactivated or deleted users.
        Optional<Map<String, Object>> linha = jdbc.sql("""
                SELECT s.usuario_id, s.origem
                  FROM sessoes s
                  JOIN usuarios u ON u.id = s.usuario_id
                 WHERE s.resumo = :resumo
                   AND u.ativo = 1
                   AND (s.origem = 'loja'
                        OR (s.expira_em > datetime('now','localtime')
                            AND s.ultimo_uso > datetime('now','localtime','-' || :silencio || ' minutes')))
                """)
                .param("resumo", resumo)
                .param("silencio", configuracaoInteira("acesso.sessao_nuvem_inatividade_min", 30))
                .query()
                .listOfRows().stream().findFirst();
        if (linha.isEmpty()) {
            return Optional.empty();
        }
        // The last use is renewed only after the session is accepted, and for loja sessions as
        // well.
        jdbc.sql("UPDATE sessoes SET ultimo_uso = datetime('now','localtime') WHERE resumo = :resumo")
                .param("resumo", resumo)
                .update();
        long id = ((Number) linha.get().get("usuario_id")).longValue();
        return usuarios.porId(id);
    }

    /** Sair: a sessão some do banco. */
    public void fechar(String token) {
        if (token == null || token.isBlank()) {
            return;
        }
        jdbc.sql("DELETE FROM sessoes WHERE resumo = :resumo")
                .param("resumo", Senhas.resumoDoToken(token))
                .update();
    }

    /** Varre as mortas. Sessão da loja não vence por prazo, então foge da varredura por tempo. */
    @Scheduled(initialDelay = 600_000L, fixedDelay = 3_600_000L)
    public void faxina() {
        jdbc.sql("DELETE FROM sessoes WHERE origem <> 'loja' AND expira_em <= datetime('now','localtime')")
                .update();
    }

    /**
     * A missing key or a non-numeric value falls back to the default, so bad configuration never
     * breaks the session check.
     */
    private long configuracaoInteira(String chave, long padrao) {
        return jdbc.sql("SELECT valor FROM configuracoes WHERE chave = :chave")
                .param("chave", chave)
                .query(String.class)
                .optional()
                .map(v -> {
                    try {
                        return Long.parseLong(v.trim());
                    } catch (NumberFormatException ruim) {
                        return padrao;
                    }
                })
                .orElse(padrao);
    }
}
