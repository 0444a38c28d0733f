/*
 * Exposes the store's settings over HTTP under /api/configuracoes: listing and writing key-value
 * settings, reading and saving the single issuing-company record, reporting fiscal readiness and
 * triggering the start-from-scratch reset. Setting writes and company saves go through
 * ConfiguracaoServico and EmpresaServico. The settings listing and the next NFC-e number are read
 * straight from the database with JdbcClient. Two exception handlers turn company-validation and
 * production-note exceptions into 400 and 409 JSON bodies with an erro code, so the screen gets a
 * field name or message instead of a server error.
 */
package br.com.norberel.pdv.config;

import br.com.norberel.pdv.fiscal.nfce.ConfiguracaoFiscal;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Configurações da loja, cadastro da empresa emitente e prontidão fiscal.
 */
@RestController
@RequestMapping("/api/configuracoes")
public class ConfiguracaoController {

    private final ConfiguracaoServico configuracoes;
    private final EmpresaServico empresas;
    private final JdbcClient jdbc;
    private final RecomecoDoZero recomeco;
    private final ConfiguracaoFiscal fiscal;

    /** Senha, token da nuvem, CSC do fisco não voltam até a tela: mostrar é vazar. */
    private static final List<String> SEGREDOS = List.of(
        "fiscal.csc", "fiscal.certificado_senha", "nuvem.token"
    );

    public ConfiguracaoController(ConfiguracaoServico configuracoes, EmpresaServico empresas,
                                  JdbcClient jdbc, RecomecoDoZero recomeco,
                                  ConfiguracaoFiscal fiscal) {
        this.configuracoes = configuracoes;
        this.empresas = empresas;
        this.jdbc = jdbc;
        this.recomeco = recomeco;
        this.fiscal = fiscal;
    }

    @GetMapping
    public List<Map<String, Object>> listar() {
        return jdbc.sql("""
                SELECT chave, valor, tipo, grupo, descricao FROM configuracoes
                 ORDER BY grupo, chave
                """)
            .query((rs, n) -> {
                String chave = rs.getString("chave");
                // Keys are matched exactly against SEGREDOS and their value goes out as an empty
                // string, but preenchido is computed from the real value, so the screen can tell a
                // stored secret from a missing one without seeing it.
                boolean segredo = SEGREDOS.contains(chave);
                String valor = rs.getString("valor");
                // Map.of rejects null values, which is why a null valor, grupo or descricao is
                // replaced by an empty string or "outros" before going in.
                return Map.<String, Object>of(
                    "chave", chave,
                    "valor", segredo ? "" : (valor == null ? "" : valor),
                    "preenchido", valor != null && !valor.isBlank(),
                    "segredo", segredo,
                    "tipo", rs.getString("tipo"),
                    "grupo", rs.getString("grupo") == null ? "outros" : rs.getString("grupo"),
                    "descricao", rs.getString("descricao") == null ? "" : rs.getString("descricao")
                );
            })
            .list();
    }

    /**
     * Any key is accepted: grava inserts it when absent and overwrites it otherwise, and the
     * response only echoes the key.
     */
    @PutMapping("/{chave}")
    public Map<String, Object> gravar(@PathVariable String chave, @RequestBody ValorPedido pedido) {
        configuracoes.grava(chave, pedido.valor());
        return Map.of("chave", chave, "gravado", true);
    }

    /**
     * A empresa emitente. 204 e não 404 quando ainda não há cadastro:
     * a ausência é um estado esperado, não um erro.
     */
    @GetMapping("/empresa")
    public ResponseEntity<EmpresaServico.Empresa> empresa() {
        return empresas.atual()
            .map(ResponseEntity::ok)
            .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @PutMapping("/empresa")
    public EmpresaServico.Empresa salvarEmpresa(@RequestBody EmpresaServico.Empresa empresa) {
        // The returned record is the row read back after saving, so it carries the stored
        // digits-only and trimmed values; a rejected field ends in the 400 handler below.
        return empresas.salvar(empresa);
    }

    /**
     * O que falta para emitir, se o ambiente é de homologação (2) e de que
     * número a numeração da NFC-e continua.
     */
    @GetMapping("/prontidao-fiscal")
    public Map<String, Object> prontidaoFiscal() {
        List<String> faltando = fiscal.pendencias();
        boolean homologacao = fiscal.parametros().ambiente() == 2;
        // MAX over an empty nfce_numeracao yields NULL, so COALESCE makes the answer 0 when no
        // numbering row exists; with several rows the largest proximo_numero is reported.
        long proximoNumero = jdbc.sql("SELECT COALESCE(MAX(proximo_numero), 0) FROM nfce_numeracao")
            .query(Long.class).single();
        // pronto is true only when pendencias came back empty, and the warning text depends solely
        // on whether the environment is 2.
        return Map.of(
            "pronto", faltando.isEmpty(),
            "faltando", faltando,
            "homologacao", homologacao,
            "proximoNumero", proximoNumero,
            "avisoNumeracao", homologacao
                ? "Ambiente de homologação: as notas não têm valor fiscal e a numeração daqui não atrapalha a do sistema antigo."
                : "A numeração continua de onde o Start parou. Confirme o último número emitido na véspera da virada — recomeçar de um número já usado faz a SEFAZ rejeitar tudo por duplicidade."
        );
    }

    /**
     * Recomeça do zero; devolve a cópia de segurança feita e o que foi apagado.
     * Recusa com 409 se houver nota de produção.
     */
    @PostMapping("/recomecar-do-zero")
    public Map<String, Object> recomecarDoZero() {
        var r = recomeco.executar();
        return Map.of("copia", r.copiaDeSeguranca(), "apagados", r.apagados());
    }

    @ExceptionHandler(RecomecoDoZero.HaNotaDeProducao.class)
    public ResponseEntity<Map<String, Object>> haNotaDeProducao(RuntimeException e) {
        // The exception's own message reaches the client unchanged under mensagem.
        return ResponseEntity.status(409).body(Map.of("erro", "ha_nota_de_producao", "mensagem", e.getMessage()));
    }

    /** Faltou o que a nota precisa: 400 com o nome do campo, não um 500. */
    @ExceptionHandler(EmpresaServico.EmpresaInvalida.class)
    public ResponseEntity<Map<String, Object>> invalida(EmpresaServico.EmpresaInvalida e) {
        // campo is the record component name set by salvar, such as cnpj or crt, so the screen can
        // point at the input to correct.
        return ResponseEntity.badRequest().body(
            Map.of("erro", "empresa_invalida", "campo", e.campo(), "mensagem", e.getMessage()));
    }

    /**
     * Body of the PUT, e.g. {"valor": "true"}; the value is stored as text whatever the setting's
     * tipo.
     */
    public record ValorPedido(String valor) {}
}
