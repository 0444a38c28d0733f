package br.com.norberel.pdv.acesso;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.springframework.web.util.UriUtils;

/**
 * Que rota é de quem: as rotas abertas sem login e as rotas só do dono.
 * O resto de {@code /api/} exige apenas uma sessão.
 */
public final class Permissoes {

    /** Rotas exatas de {@code /api/} que passam sem sessão. */
    private static final List<String> SEM_LOGIN = List.of(
            "/api/saude",
            "/api/acesso/estado",
            "/api/acesso/entrar",
            "/api/acesso/primeiro-dono"
    );

    /** {@code "GET /api/coisa/**"}, ou {@code "POST /api/coisa"} exato. */
    private static final List<String> SO_DONO = List.of(
            // Configuração e fiscal
            "PUT /api/configuracoes/**",
            "POST /api/configuracoes/**",
            "DELETE /api/configuracoes/**",
            "POST /api/fiscal/numeracao/**",
            "POST /api/fiscal/ibpt",
            // Produtos
            "PUT /api/produtos/*",
            "POST /api/produtos/planilha-fiscal/aplicar",
            // Caixa e estoque
            "POST /api/caixa/sessoes/*/sangria",
            "POST /api/estoque/ajustes",
            // Contagem
            "POST /api/contagem/zerar-tudo",
            "POST /api/contagem/zerar-negativos",
            "POST /api/contagem/implantacao/iniciar",
            "POST /api/contagem/implantacao/finalizar",
            // Relatórios
            "GET /api/relatorios/**",
            // A equipe
            "GET /api/acesso/usuarios",
            "GET /api/acesso/usuarios/**",
            "POST /api/acesso/usuarios",
            "POST /api/acesso/usuarios/**",
            "PUT /api/acesso/usuarios/**",
            "DELETE /api/acesso/usuarios/**",
            // Backup
            "GET /api/backup",
            "GET /api/backup/**",
            "POST /api/backup/**",
            // Atalhos
            "PUT /api/atalhos/**",
            "POST /api/atalhos/**",
            // Clientes e fornecedores: editar e apagar
            "PUT /api/clientes/**", "DELETE /api/clientes/**",
            "PUT /api/fornecedores/**", "DELETE /api/fornecedores/**",
            // Financeiro
            "POST /api/financeiro/contas",
            "POST /api/financeiro/contas/*/cancelar",
            "GET /api/financeiro/panorama",
            // Alertas de validade
            "PUT /api/validade/regras/**",
            "GET /api/validade/email",
            "PUT /api/validade/email",
            "POST /api/validade/email/teste",
            // Inventário
            "POST /api/inventario",
            "GET /api/inventario/*/painel",
            "POST /api/inventario/*/recontagens",
            "POST /api/inventario/*/vinculos",
            "POST /api/inventario/*/aplicar",
            "POST /api/inventario/*/fechar",
            "POST /api/inventario/*/cancelar",
            "GET /api/inventario/historico",
            "GET /api/inventario/*/detalhe",
            "GET /api/inventario/*/divergencias.csv",
            // Setores do inventário
            "POST /api/inventario/setores",
            "PUT /api/inventario/setores/*",
            "PUT /api/inventario/ajustes",
            // A nuvem
            "GET /api/nuvem/**"
    );

    private Permissoes() {}

    /**
     * Fora de {@code /api/} tudo passa sem login; dentro, só as rotas de
     * {@link #SEM_LOGIN}.
     */
    public static boolean abertoSemLogin(String metodo, String caminho) {
        String limpo = normalizar(caminho);
        if (!limpo.startsWith("/api/")) {
            return true;
        }
        return SEM_LOGIN.stream().anyMatch(rota -> rota.equals(limpo));
    }

    /** Se a rota é só do dono; método nulo conta como GET. */
    public static boolean exigeDono(String metodo, String caminho) {
        String limpo = normalizar(caminho);
        String verbo = metodo == null ? "GET" : metodo.toUpperCase();

        return SO_DONO.stream().anyMatch(regra -> {
            int espaco = regra.indexOf(' ');
            String verboDaRegra = regra.substring(0, espaco);
            String padrao = regra.substring(espaco + 1);
            return verboDaRegra.equals(verbo) && casa(padrao, limpo);
        });
    }

    /** {@code .../**} casa a base e qualquer filho; {@code *} casa um nível só. */
    private static boolean casa(String padrao, String caminho) {
        if (padrao.endsWith("/**")) {
            String base = padrao.substring(0, padrao.length() - 3);
            return caminho.equals(base) || caminho.startsWith(base + "/");
        }
        String[] partesDoPadrao = padrao.split("/");
        String[] partesDoCaminho = caminho.split("/");
        if (partesDoPadrao.length != partesDoCaminho.length) {
            return false;
        }
        for (int i = 0; i < partesDoPadrao.length; i++) {
            if (!partesDoPadrao[i].equals("*") && !partesDoPadrao[i].equals(partesDoCaminho[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tira a query, os parâmetros de trecho ({@code ;...}), decodifica os
     * caracteres com {@code %}, junta barras repetidas, resolve {@code .} e
     * {@code ..} e tira as barras do fim; caminho vazio vira "/".
     */
    private static String normalizar(String caminho) {
        if (caminho == null || caminho.isBlank()) {
            return "/";
        }
        String limpo = caminho;
        int query = limpo.indexOf('?');
        if (query >= 0) {
            limpo = limpo.substring(0, query);
        }

        StringBuilder semParametros = new StringBuilder();
        for (String trecho : limpo.split("/", -1)) {
            int pontoEVirgula = trecho.indexOf(';');
            semParametros.append('/')
                    .append(pontoEVirgula >= 0 ? trecho.substring(0, pontoEVirgula) : trecho);
        }
        String decodificado = decodificar(semParametros.toString());

        Deque<String> partes = new ArrayDeque<>();
        for (String parte : decodificado.split("/")) {
            if (parte.isEmpty() || parte.equals(".")) {
                continue;
            }
            if (parte.equals("..")) {
                partes.pollLast();
                continue;
            }
            partes.addLast(parte);
        }
        return partes.isEmpty() ? "/" : "/" + String.join("/", partes);
    }

    private static String decodificar(String caminho) {
        try {
            return UriUtils.decode(caminho, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException malFormado) {
            return caminho;
        }
    }
}
