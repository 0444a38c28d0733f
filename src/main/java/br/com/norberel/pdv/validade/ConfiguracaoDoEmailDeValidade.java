package br.com.norberel.pdv.validade;

import br.com.norberel.pdv.config.ConfiguracaoServico;
import br.com.norberel.pdv.config.EmpresaServico;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * As configurações do resumo de validades por e-mail: o interruptor, os
 * destinatários, a hora, os dias da semana (1=seg … 7=dom), se mostra valor e
 * o endereço do site.
 */
@Service
public class ConfiguracaoDoEmailDeValidade {

    /** O que a tela mostra e grava de uma vez */
    public record Config(
            boolean ativo,
            List<String> destinatarios,
            int hora,
            List<Integer> diasDaSemana,
            boolean mostrarValor,
            /** o endereço do site; vazio quando não informado */
            String enderecoDoSite) {
    }
    /**
     * Requires one @ and a dot after it. Commas are excluded, so joining the stored list with ","
     * and splitting it back loses nothing.
     */
    private static final Pattern EMAIL =
            Pattern.compile("^[^@\\s,;<>\"]+@[^@\\s,;<>\"]+\\.[^@\\s,;<>\"]+$");
    /** Domínio aceito para o endereço do site (sempre em https). */
    private static final String DOMINIO_DO_SITE = ".sitedaloja.example";

    public ConfiguracaoDoEmailDeValidade(ConfiguracaoServico configuracoes, EmpresaServico empresas) {
        this.configuracoes = configuracoes;
        this.empresas = empresas;
    }

    /**
     * Sugere como destinatário o e-mail cadastrado da empresa, quando é
     * válido; senão devolve vazio.
     */
    public String sugestaoDeDestinatario() {
        // Trimmed and lowercased the same way gravar stores addresses, so the suggestion matches
        // the saved form.
        return empresas.atual()
                .map(EmpresaServico.Empresa::email)
                .filter(e -> e != null && EMAIL.matcher(e.trim()).matches())
                .map(e -> e.trim().toLowerCase(Locale.ROOT))
                .orElse("");
    }

    public Config ler() {
        // Defaults: off, no recipients, 7 o'clock, Monday to Saturday, values shown. Stored days
        // that are not numbers make Integer.valueOf throw.
        return new Config(
                configuracoes.booleano("validade.email.ativo", false),
                lista(configuracoes.texto("validade.email.destinatarios", "")),
                (int) configuracoes.inteiro("validade.email.hora", 7),
                lista(configuracoes.texto("validade.email.dias_semana", "1,2,3,4,5,6"))
                        .stream().map(Integer::valueOf).toList(),
                configuracoes.booleano("validade.email.mostrar_valor", true),
                configuracoes.texto("validade.email.endereco_do_site", ""));
    }

    public Config gravar(Config nova) {
        SoNaLoja.exigir(configuracoes, "O resumo por e-mail");
        List<String> destinatarios = new ArrayList<>();
        for (String bruto : nova.destinatarios() == null ? List.<String>of() : nova.destinatarios()) {
            String e = bruto == null ? "" : bruto.trim().toLowerCase(Locale.ROOT);
            if (e.isEmpty()) continue;
            if (!EMAIL.matcher(e).matches())
                throw new IllegalArgumentException("\"" + bruto.trim() + "\" não é um e-mail válido.");
            if (!destinatarios.contains(e)) destinatarios.add(e);
        }
        // The limit counts distinct addresses, after duplicates are dropped.
        if (destinatarios.size() > MAXIMO_DE_DESTINATARIOS)
            throw new IllegalArgumentException("O resumo vai para no máximo " + MAXIMO_DE_DESTINATARIOS + " endereços.");
        if (nova.hora() < 0 || nova.hora() > 23)
            throw new IllegalArgumentException("A hora do envio vai de 0 a 23.");
        List<Integer> recebidos = nova.diasDaSemana() == null ? List.of() : nova.diasDaSemana();
        if (recebidos.stream().anyMatch(d -> d == null || d < 1 || d > 7))
            throw new IllegalArgumentException("Dia da semana vai de 1 (segunda) a 7 (domingo).");
        // ordenado e sem repetido: a string gravada sai sempre igual
        List<Integer> dias = new ArrayList<>(new TreeSet<>(recebidos));
        // Recipients and days are only required when the e-mail is on. A disabled config may be
        // saved empty.
        if (nova.ativo() && destinatarios.isEmpty())
            throw new IllegalArgumentException("Informe ao menos um destinatário para ligar o e-mail.");
        if (nova.ativo() && dias.isEmpty())
            throw new IllegalArgumentException("Escolha ao menos um dia da semana para o envio.");
        String site = siteConferido(nova.enderecoDoSite());
        // Every check runs before the first write, so a rejected Config changes nothing.
        configuracoes.grava("validade.email.ativo", String.valueOf(nova.ativo()));
        configuracoes.grava("validade.email.destinatarios", String.join(",", destinatarios));
        configuracoes.grava("validade.email.hora", String.valueOf(nova.hora()));
        configuracoes.grava("validade.email.dias_semana",
                String.join(",", dias.stream().map(String::valueOf).toList()));
        configuracoes.grava("validade.email.mostrar_valor", String.valueOf(nova.mostrarValor()));
        configuracoes.grava("validade.email.endereco_do_site", site);
        return ler();
    }

    /**
     * Aceita vazio ou um endereço em https cujo host termina no domínio do
     * site; barras finais são retiradas.
     */
    private static String siteConferido(String bruto) {
        String s = bruto == null ? "" : bruto.trim().replaceAll("/+$", "");
        if (s.isEmpty()) return "";
        try {
            URI uri = URI.create(s);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // The host is lowercased before comparison, but the scheme must be exactly "https". An
            // unparseable address falls through to the same message.
            if ("https".equals(uri.getScheme()) && host.endsWith(DOMINIO_DO_SITE)) return s;
        } catch (IllegalArgumentException e) {
            // cai na mensagem de formato abaixo
        }
        throw new IllegalArgumentException("O endereço do site tem de começar com https:// e terminar em "
                + DOMINIO_DO_SITE + " — por exemplo, https://mv.pdv.sitedaloja.example");
    }

    /**
     * An empty text gives an empty list, because the lone "" from split is filtered out.
     */
    private static List<String> lista(String texto) {
        return Arrays.stream(texto.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private final ConfiguracaoServico configuracoes;
    private final EmpresaServico empresas;

    /** Quantos destinatários o resumo aceita, no máximo. */
    static final int MAXIMO_DE_DESTINATARIOS = 5;
}
