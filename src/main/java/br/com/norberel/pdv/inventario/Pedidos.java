package br.com.norberel.pdv.inventario;

import br.com.norberel.pdv.acesso.Usuario;
import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.sincronia.Origem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Os pedidos do site ao PDV da loja: pedir, registrar, acompanhar e responder.
 *
 * <p>Aplicar, fechar e cancelar são executados pela loja. O site registra o pedido e o manda pela
 * sincronia, a loja executa e responde (feito ou recusado), e a resposta volta como uma mensagem
 * também.</p>
 *
 * <p>Um pedido só é aceito se o tipo estiver na lista. O pedido não traz o jeito de fazer; traz um
 * tipo, e a loja decide o que fazer com ele.</p>
 */
@Service
public class Pedidos {

    private static final Logger log = LoggerFactory.getLogger(Pedidos.class);

    /** Os pedidos que existem — o resto a loja recusa. */
    private static final Set<String> TIPOS = Set.of("aplicar", "fechar", "cancelar");

    /** Quantos aparecem no painel. */
    private static final int NO_PAINEL = 20;

    private final JdbcClient jdbc;
    private final ConfiguracaoServico configuracoes;
    private final TransactionTemplate transacao;
    private final SaidaDoInventario saida;
    private final Inventarios inventarios;
    private final AplicacaoDoInventario aplicacao;
    private final FechamentoDoInventario fechamento;

    /** Um pedido passado, como ficou — para o painel mostrar o que aconteceu. */
    public record Pedido(String uid, String tipo, String estado, String pedidoEm, String resposta) {}

    public Pedidos(
        JdbcClient jdbc,
        ConfiguracaoServico configuracoes,
        PlatformTransactionManager transactionManager,
        SaidaDoInventario saida,
        Inventarios inventarios,
        AplicacaoDoInventario aplicacao,
        FechamentoDoInventario fechamento
    ) {
        this.jdbc = jdbc;
        this.configuracoes = configuracoes;
        this.transacao = new TransactionTemplate(transactionManager);
        this.saida = saida;
        this.inventarios = inventarios;
        this.aplicacao = aplicacao;
        this.fechamento = fechamento;
    }

    /**
     * Registra o pedido e manda para a loja. Registrar e mandar estão na mesma transação: ou os dois
     * acontecem, ou nenhum.
     */
    public String criar(String inventarioUid, String tipo, Map<String, Object> corpo, Usuario quem) {
        // Requests exist only on the site. On the store computer these actions run directly, so a
        // request there is rejected before anything is recorded.
        if (Origem.qualSou(configuracoes) == Origem.Qual.LOJA) {
            throw new IllegalStateException(
                "No computador da loja não há pedido: aplicar, fechar e cancelar valem na hora.");
        }
        if (!TIPOS.contains(tipo)) {
            throw new IllegalArgumentException("Pedido desconhecido: " + tipo + ".");
        }
        // A null body becomes an empty map, so the later lookups return null instead of failing.
        var conteudo = corpo == null ? Map.<String, Object>of() : corpo;
        if ("aplicar".equals(tipo)) {
            var modo = AplicacaoDoInventario.Modo.de(texto(conteudo.get("modo")));
            // Only numeric entries count as products, so a list holding only strings also fails
            // this check. The request is rejected before it is recorded or sent.
            if (modo == AplicacaoDoInventario.Modo.SELECIONADOS && numeros(conteudo.get("produtos")).isEmpty()) {
                throw new IllegalArgumentException("Selecione ao menos um produto para aplicar.");
            }
        }

        // Só se pede sobre inventário aberto.
        var aberto = inventarios.porUid(inventarioUid)
            .map(i -> "aberto".equals(i.status()))
            .orElse(false);
        // An unknown uid counts as not open and gets the same rejection.
        if (!aberto) {
            throw new IllegalStateException("Este inventário não está aberto.");
        }

        // This uid is the key on both sides. The store records the request under the same uid,
        // which lets a redelivered message be recognised.
        final var uid = SaidaDoInventario.novoUid();
        final var pedidoEm = Hora.agora(jdbc);
        final var nome = quem == null ? null : quem.nome();
        final var mensagem = new LinkedHashMap<String, Object>();
        mensagem.put("uid", uid);
        mensagem.put("inventarioUid", inventarioUid);
        mensagem.put("tipo", tipo);
        mensagem.put("corpo", conteudo);
        // The request time travels in the message, so the store records the same pedidoEm as the
        // site.
        mensagem.put("pedidoEm", pedidoEm);
        mensagem.put("usuarioNome", nome);

        transacao.executeWithoutResult(status -> {
            inserir(uid, inventarioUid, tipo, conteudo, pedidoEm, nome);
            saida.emitir("pedido", uid, mensagem);
        });
        return uid;
    }

    /** Os pedidos que este inventário já teve, do mais novo para o mais velho. */
    public List<Pedido> doInventario(String inventarioUid) {
        // rowid breaks ties between requests with the same pedido_em, putting the later insert
        // first. At most NO_PAINEL (20) rows come back.
        return jdbc.sql("""
                SELECT uid, tipo, estado, pedido_em, resposta
                  FROM inv_pedidos
                 WHERE inventario_uid = :uid
                 ORDER BY pedido_em DESC, rowid DESC
                 LIMIT :limite
                """)
            .param("uid", inventarioUid)
            .param("limite", NO_PAINEL)
            .query((rs, n) -> new Pedido(
                rs.getString("uid"),
                rs.getString("tipo"),
                rs.getString("estado"),
                rs.getString("pedido_em"),
                rs.getString("resposta")))
            .list();
    }

    /**
     * A loja mandou a resposta. Só responde pedido que ainda está aguardando e que o site conhece:
     * resposta repetida ou de pedido que não foi feito aqui não altera nada.
     */
    public boolean receberResposta(String pedidoUid, String estado, String resposta) {
        // Only "feito" and "recusado" are ever written. Any other state returns false, the same as
        // a repeated answer.
        if (!"feito".equals(estado) && !"recusado".equals(estado)) {
            log.warn("Resposta do pedido {} com estado desconhecido ({}): ignorada", pedidoUid, estado);
            return false;
        }
        // The filter on 'aguardando' makes the first answer win. A second answer changes 0 rows
        // and returns false.
        return jdbc.sql("""
                UPDATE inv_pedidos SET estado = :estado, resposta = :resposta
                 WHERE uid = :uid AND estado = 'aguardando'
                """)
            .param("estado", estado)
            .param("resposta", resposta)
            .param("uid", pedidoUid)
            .update() > 0;
    }

    // --- a loja executa ------------------------------------------------------------------

    /**
     * Na loja: anota o pedido que veio do site, executa e responde.
     *
     * <p>Pedido que já não está aguardando não é executado de novo. Tipo que a loja não conhece é
     * recusado na hora.</p>
     */
    public void executar(Map<String, Object> corpo) {
        if (Origem.qualSou(configuracoes) != Origem.Qual.LOJA) {
            log.warn("Pedido {} chegou ao site, que não executa pedido: ignorado", corpo.get("uid"));
            return;
        }

        // texto turns blank values into null, so an empty uid is treated as missing.
        final var uid = texto(corpo.get("uid"));
        final var inventarioUid = texto(corpo.get("inventarioUid"));
        final var tipo = texto(corpo.get("tipo"));
        final var quemNome = texto(corpo.get("usuarioNome"));
        final var conteudo = mapa(corpo.get("corpo"));

        if (uid == null) {
            log.warn("Pedido sem uid vindo do site: ignorado");
            return;
        }

        // Um tipo que a loja não conhece não é uma falha: é logo a resposta dizendo para atualizar.
        if (tipo == null || !TIPOS.contains(tipo) || inventarioUid == null) {
            // The answer is sent without recording the request, because a request of unknown type
            // is never inserted here. A missing inventarioUid also ends here.
            emitirResposta(uid, "recusado",
                "O PDV da loja ainda não sabe fazer este pedido (" + tipo + "). Atualize o PDV da loja.");
            return;
        }

        // The insert comes before the state check. On redelivery INSERT OR IGNORE keeps the first
        // row, so the SELECT below reads the original state. When pedidoEm is absent, the current
        // time is used.
        inserir(uid, inventarioUid, tipo, conteudo,
            Optional.ofNullable(texto(corpo.get("pedidoEm"))).orElseGet(() -> Hora.agora(jdbc)), quemNome);

        // Pedido já respondido não se executa de novo.
        var estadoAtual = jdbc.sql("SELECT estado FROM inv_pedidos WHERE uid = :uid")
            .param("uid", uid).query(String.class).single();
        // A redelivered request that was already answered stops here, without executing again or
        // sending a second answer.
        if (!"aguardando".equals(estadoAtual)) {
            return;
        }

        // Uma recusa (IllegalStateException ou IllegalArgumentException) vira a resposta, com a mesma
        // frase que o operador leria.
        String resposta;
        String estado;
        // fazer runs before and outside the transaction that records the answer. Exceptions other
        // than these two propagate to the caller and leave the request 'aguardando'.
        try {
            resposta = fazer(inventarioUid, tipo, conteudo, quemNome);
            estado = "feito";
        } catch (IllegalStateException | IllegalArgumentException e) {
            resposta = e.getMessage();
            estado = "recusado";
        }
        responder(uid, estado, resposta);
    }

    /**
     * O pedido não pôde ser executado e as tentativas acabaram: responde recusado, para o usuário não
     * ficar esperando.
     */
    public void recusarPorFalha(Map<String, Object> corpo, String erro) {
        var uid = texto(corpo.get("uid"));
        // Only the store answers failures; on the site, and without a uid, nothing happens.
        if (uid == null || Origem.qualSou(configuracoes) != Origem.Qual.LOJA) {
            return;
        }
        // With erro "timeout" the phrase ends "... peça de novo. (timeout)". A null or blank erro
        // adds nothing.
        var frase = "A loja não conseguiu executar este pedido. Confira o painel e peça de novo."
            + (erro == null || erro.isBlank() ? "" : " (" + erro + ")");
        // Se o pedido já foi registrado, a resposta passa pelo registro; se não, só é avisada.
        var jaRegistrado = jdbc.sql("SELECT COUNT(*) FROM inv_pedidos WHERE uid = :uid")
            .param("uid", uid).query(Long.class).single() > 0;
        // responder only sends when the row was still 'aguardando', so a request already answered
        // gets no second answer.
        if (jaRegistrado) {
            responder(uid, "recusado", frase);
        } else {
            emitirResposta(uid, "recusado", frase);
        }
    }

    /** Executa o pedido e devolve a resposta que vai para o site. */
    private String fazer(String inventarioUid, String tipo, Map<String, Object> conteudo, String quemNome) {
        // The exception becomes a "recusado" answer in executar.
        var inventario = inventarios.porUid(inventarioUid).orElseThrow(() ->
            new IllegalStateException("A loja não conhece este inventário."));
        var status = inventario.status();

        // executar only reaches here with a tipo from TIPOS, so default is "cancelar".
        return switch (tipo) {
            case "aplicar" -> {
                if (!"aberto".equals(status)) {
                    throw new IllegalStateException("O inventário não está mais aberto na loja.");
                }
                yield Json.escrever(aplicacao.aplicar(
                    inventarioUid,
                    AplicacaoDoInventario.Modo.de(texto(conteudo.get("modo"))),
                    numeros(conteudo.get("produtos")),
                    quemNome,
                    null,
                    vistos(conteudo.get("contados"))));
            }
            case "fechar" -> {
                // Closing an already closed inventory answers "feito" with the stored summary, or
                // "{}" if there is none, instead of refusing.
                if ("fechado".equals(status)) {
                    yield Optional.ofNullable(inventario.resumo()).orElse("{}");
                }
                if (!"aberto".equals(status)) {
                    throw new IllegalStateException("O inventário foi cancelado; não há o que fechar.");
                }
                yield Json.escrever(fechamento.fechar(
                    inventarioUid, numeros(conteudo.get("zerar")), quemNome, null));
            }
            default -> {
                // Cancelar o que já está cancelado não tem o que fazer.
                if ("cancelado".equals(status)) {
                    // Cancelling an already cancelled inventory answers "feito" with "{}".
                    yield "{}";
                }
                if (!"aberto".equals(status)) {
                    throw new IllegalStateException("O inventário já foi fechado; não dá mais para cancelar.");
                }
                fechamento.cancelar(inventarioUid, quemNome);
                yield "{}";
            }
        };
    }

    /** Registra a resposta (só se o pedido ainda estava aguardando) e manda para o site avisar o usuário. */
    private void responder(String uid, String estado, String resposta) {
        // The update and the send share one transaction. The answer goes out only if the row
        // changed, and a failed send undoes the update.
        transacao.executeWithoutResult(status -> {
            var gravou = jdbc.sql("""
                    UPDATE inv_pedidos SET estado = :estado, resposta = :resposta
                     WHERE uid = :uid AND estado = 'aguardando'
                    """)
                .param("estado", estado)
                .param("resposta", resposta)
                .param("uid", uid)
                .update();
            if (gravou > 0) {
                emitirResposta(uid, estado, resposta);
            }
        });
    }

    /** Manda a resposta ao site sem registrar nada aqui. */
    private void emitirResposta(String pedidoUid, String estado, String resposta) {
        var resp = new LinkedHashMap<String, Object>();
        resp.put("pedidoUid", pedidoUid);
        resp.put("estado", estado);
        resp.put("resposta", resposta);
        // Each answer is a message with a fresh uid. The request uid travels in the body as
        // pedidoUid.
        saida.emitir("pedido_resposta", SaidaDoInventario.novoUid(), resp);
    }

    private void inserir(
        String uid, String inventarioUid, String tipo, Map<String, Object> conteudo, String pedidoEm, String usuarioNome
    ) {
        // An existing uid keeps its first row and the call does not fail. The body is stored as
        // JSON.
        jdbc.sql("""
                INSERT OR IGNORE INTO inv_pedidos (uid, inventario_uid, tipo, corpo, pedido_em, usuario_nome)
                VALUES (:uid, :inventario, :tipo, :corpo, :pedidoEm, :nome)
                """)
            .param("uid", uid)
            .param("inventario", inventarioUid)
            .param("tipo", tipo)
            .param("corpo", Json.escrever(conteudo))
            .param("pedidoEm", pedidoEm)
            .param("nome", usuarioNome)
            .update();
    }

    // --- pedaços do pedido ----------------------------------------------------------------

    private static List<Long> numeros(Object valor) {
        // A value that is not a list gives an empty list, and items that are not numbers are
        // dropped. longValue truncates decimals: 2.7 becomes 2.
        if (!(valor instanceof List<?> lista)) {
            return List.of();
        }
        return lista.stream().filter(Number.class::isInstance).map(n -> ((Number) n).longValue()).toList();
    }

    /**
     * A contagem que o operador viu, tirada do pedido como veio ({@code {"contados":{"17":3}}}). O que
     * não for lido como número some, sem derrubar a aplicação. Sem mapa, nada foi visto.
     */
    @SuppressWarnings("unchecked")
    private static Map<Long, Long> vistos(Object valor) {
        if (!(valor instanceof Map<?, ?> mapa)) return null;
        var vistos = new java.util.HashMap<Long, Long>();
        mapa.forEach((produto, contado) -> {
            try {
                // JSON keys arrive as text and are parsed: "17" becomes 17. Keys that do not
                // parse, and counts that are not numbers, are skipped.
                if (contado instanceof Number n) {
                    vistos.put(Long.parseLong(String.valueOf(produto)), n.longValue());
                }
            } catch (NumberFormatException ignorada) {
            }
        });
        return vistos;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapa(Object valor) {
        // The cast does not check key types. Anything that is not a map becomes an empty map.
        return valor instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private static String texto(Object valor) {
        var s = valor == null ? null : valor.toString();
        return s == null || s.isBlank() ? null : s;
    }
}
