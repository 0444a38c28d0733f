package br.com.norberel.pdv.acesso;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Toda chamada {@code /api/} passa por aqui.
 *
 * <p>Quem chega sem sessão recebe {@code 401}; quem não é dono e pede uma
 * rota do dono recebe {@code 403}. O resto segue, com {@link QuemEstaUsando}
 * carregando o usuário até o fim do pedido.</p>
 */
@Component
@Order(2)
public class FiltroDeAcesso extends OncePerRequestFilter {

    static final String CABECALHO = "X-Sessao";

    private final Sessoes sessoes;

    public FiltroDeAcesso(Sessoes sessoes) {
        this.sessoes = sessoes;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest pedido, HttpServletResponse resposta,
                                    FilterChain corrente) throws ServletException, IOException {
        String metodo = pedido.getMethod();
        String caminho = pedido.getRequestURI();

        // OPTIONS (preflight de CORS) e rotas abertas passam sem sessão.
        if ("OPTIONS".equalsIgnoreCase(metodo) || Permissoes.abertoSemLogin(metodo, caminho)) {
            corrente.doFilter(pedido, resposta);
            return;
        }

        Optional<Usuario> quem = sessoes.quemE(token(pedido));
        if (quem.isEmpty()) {
            recusar(resposta, 401, "sem_sessao", "Entre no sistema para continuar.");
            return;
        }

        if (Permissoes.exigeDono(metodo, caminho) && !quem.get().perfil().ehDono()) {
            recusar(resposta, 403, "so_dono",
                    "Isso é coisa do dono. Peça a ele, ou entre com o login dele.");
            return;
        }

        try {
            QuemEstaUsando.definir(quem.get());
            corrente.doFilter(pedido, resposta);
        } finally {
            QuemEstaUsando.limpar();
        }
    }

    /**
     * Token da sessão: o cabeçalho {@code X-Sessao} ou, na falta dele,
     * {@code Authorization: Bearer ...}; null se não vier nenhum.
     */
    static String token(HttpServletRequest pedido) {
        String direto = pedido.getHeader(CABECALHO);
        if (direto != null && !direto.isBlank()) return direto.trim();
        String autorizacao = pedido.getHeader("Authorization");
        if (autorizacao != null && autorizacao.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return autorizacao.substring(7).trim();
        }
        return null;
    }

    private static void recusar(HttpServletResponse resposta, int status,
                                String erro, String mensagem) throws IOException {
        resposta.setStatus(status);
        resposta.setContentType("application/json;charset=UTF-8");
        resposta.getWriter().write(
                "{\"erro\":\"" + erro + "\",\"mensagem\":\"" + mensagem + "\"}");
    }
}
