package br.com.norberel.pdv.acesso;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.config.EmpresaServico;
import br.com.norberel.pdv.sincronia.Origem;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Entrar, sair, definir o primeiro dono e manter os logins.
 *
 * <p>As rotas {@code /estado}, {@code /entrar} e {@code /primeiro-dono}
 * ficam abertas sem login; fora isso, o filtro exige sessão.</p>
 */
@RestController
@RequestMapping("/api/acesso")
public class AcessoController {

    private final Usuarios usuarios;
    private final Sessoes sessoes;
    private final ConfiguracaoServico configuracoes;
    private final EmpresaServico empresas;

    public AcessoController(Usuarios usuarios, Sessoes sessoes,
                            ConfiguracaoServico configuracoes, EmpresaServico empresas) {
        this.usuarios = usuarios;
        this.sessoes = sessoes;
        this.configuracoes = configuracoes;
        this.empresas = empresas;
    }

    /**
     * O que a tela de entrada precisa saber antes de mostrar qualquer coisa.
     *
     * @param precisaDefinirDono true enquanto o primeiro dono ainda não foi
     *        definido
     * @param origem "loja" ou "nuvem"
     * @param loja nome pra mostrar na tela de entrada; pode ser null
     */
    public record Estado(boolean precisaDefinirDono, String origem, String loja) {}

    @GetMapping("/estado")
    public Estado estado() {
        return new Estado(usuarios.precisaDefinirDono(), ondeEstou(), nomeDaLoja());
    }

    /** Nome fantasia (ou razão social, na falta dele) da loja, ou null se
     * não houver nome ou a leitura falhar. */
    private String nomeDaLoja() {
        try {
            return empresas.atual()
                    .map(e -> e.nomeFantasia() != null && !e.nomeFantasia().isBlank()
                            ? e.nomeFantasia() : e.razaoSocial())
                    .filter(nome -> nome != null && !nome.isBlank())
                    .orElse(null);
        } catch (RuntimeException falha) {
            return null;
        }
    }

    public record PrimeiroDono(String nome, String login, String senha) {}

    /** Cria o primeiro dono e já devolve a sessão dele. */
    @PostMapping("/primeiro-dono")
    public Map<String, Object> primeiroDono(@RequestBody PrimeiroDono pedido) {
        usuarios.definirPrimeiroDono(pedido.nome(), pedido.login(), pedido.senha());
        return entrar(new Entrada(pedido.login(), pedido.senha()));
    }

    public record Entrada(String login, String senha) {}

    @PostMapping("/entrar")
    public Map<String, Object> entrar(@RequestBody Entrada pedido) {
        Usuario quem = usuarios.conferir(pedido.login(), pedido.senha());
        String token = sessoes.abrir(quem, ondeEstou());
        return Map.of("token", token, "usuario", quem);
    }

    @PostMapping("/sair")
    public ResponseEntity<Void> sair(HttpServletRequest pedido) {
        sessoes.fechar(FiltroDeAcesso.token(pedido));
        return ResponseEntity.noContent().build();
    }

    /** Quem está logado; sem sessão, recusa com "sem_sessao". */
    @GetMapping("/eu")
    public Usuario eu() {
        return QuemEstaUsando.agora().orElseThrow(() -> new AcessoNegado(
                "sem_sessao", "Entre no sistema para continuar."));
    }

    /** O próprio usuário troca a senha, confirmando a atual. */
    public record TrocaDeSenha(String senhaAtual, String senhaNova) {}

    @PostMapping("/minha-senha")
    public ResponseEntity<Void> minhaSenha(@RequestBody TrocaDeSenha pedido) {
        Usuario eu = eu();
        usuarios.conferir(eu.login(), pedido.senhaAtual()); // confere antes de trocar
        usuarios.trocarSenha(eu.id(), pedido.senhaNova());
        return ResponseEntity.noContent().build();
    }

    // ---- o dono mexendo na equipe ---------------------------------------

    @GetMapping("/usuarios")
    public List<Usuario> listar() {
        return usuarios.listar();
    }

    public record NovoUsuario(String nome, String login, String senha, String perfil) {}

    @PostMapping("/usuarios")
    public Usuario criar(@RequestBody NovoUsuario pedido) {
        return usuarios.criar(pedido.nome(), pedido.login(), pedido.senha(),
                Perfil.de(pedido.perfil()));
    }

    public record AlteracaoDeUsuario(String nome, String perfil) {}

    @PutMapping("/usuarios/{id}")
    public ResponseEntity<Void> alterar(@PathVariable long id,
                                        @RequestBody AlteracaoDeUsuario pedido) {
        usuarios.renomear(id, pedido.nome(), Perfil.de(pedido.perfil()));
        return ResponseEntity.noContent().build();
    }

    public record SenhaNova(String senha) {}

    /** O dono define a senha de um funcionário. */
    @PostMapping("/usuarios/{id}/senha")
    public ResponseEntity<Void> definirSenha(@PathVariable long id,
                                             @RequestBody SenhaNova pedido) {
        usuarios.trocarSenha(id, pedido.senha());
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/usuarios/{id}")
    public ResponseEntity<Void> desativar(@PathVariable long id) {
        usuarios.desativar(id);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/usuarios/{id}/reativar")
    public ResponseEntity<Void> reativar(@PathVariable long id) {
        usuarios.reativar(id);
        return ResponseEntity.noContent().build();
    }

    // ---- erros com a cara certa -----------------------------------------

    /**
     * O código diz o que houve, a mensagem diz o que fazer; o status HTTP
     * sai do código.
     */
    @ExceptionHandler(AcessoNegado.class)
    public ResponseEntity<Map<String, Object>> negado(AcessoNegado e) {
        HttpStatus status = switch (e.codigo()) {
            case "nao_confere", "sem_senha" -> HttpStatus.UNAUTHORIZED;
            case "sem_sessao" -> HttpStatus.UNAUTHORIZED;
            case "aguarde" -> HttpStatus.TOO_MANY_REQUESTS;
            case "dono_ja_definido" -> HttpStatus.FORBIDDEN;
            case "login_repetido" -> HttpStatus.CONFLICT;
            case "sem_usuario" -> HttpStatus.NOT_FOUND;
            default -> HttpStatus.BAD_REQUEST;
        };
        return ResponseEntity.status(status).body(Map.of(
                "erro", e.codigo(), "mensagem", e.getMessage()));
    }

    /** IllegalArgumentException (como a senha curta vinda de Usuarios) volta
     * como 400 "senha_curta" com a mensagem da regra. */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, Object>> senhaFraca(IllegalArgumentException e) {
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(Map.of(
                "erro", "senha_curta",
                "mensagem", e.getMessage()));
    }

    /** "nuvem" quando este servidor é a nuvem; senão "loja". */
    private String ondeEstou() {
        return Origem.qualSou(configuracoes) == Origem.Qual.NUVEM ? "nuvem" : "loja";
    }
}
