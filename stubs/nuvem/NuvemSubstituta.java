/*
 * NuvemSubstituta: a stand-in for the maker's cloud relay, for tests and tries.
 *
 * This is NOT the real cloud relay. The real one can't be had here, so this small program takes its
 * place. The shop (PDV_SINCRONIA_ORIGEM=loja) and the site (=nuvem) both point PDV_NUVEM_URL at it and
 * exchange data through it. It uses only the JDK (com.sun.net.httpserver), and its tiny JSON reader and
 * writer are at the end of this file.
 *
 * Start:
 *     java stubs/nuvem/NuvemSubstituta.java <porta> <pasta> [token1,token2,...]
 *   then PDV_NUVEM_URL=http://host:<porta>  PDV_NUVEM_TOKEN=<one of the tokens>
 *
 * Valid tokens are the lines of <pasta>/tokens.txt (one per line; blank lines and lines starting with
 * # are skipped; the file is read again when it changes, so no restart is needed) plus the optional
 * third argument (comma-separated). Every /pdv/* route except the upload URL needs the header
 * x-loja-token with a valid token. Anything else gets 401 {"erro":"token_recusado","mensagem":...}.
 * One token is one shop and its site: data is kept per token, in <pasta>/dados/<first 16 hex of
 * SHA-256(token)>/.
 *
 * Routes (the shapes are the ones the client code in src/ sends and parses):
 *   POST /pdv/mudancas   {"origem","mudancas":[{tabela,registroId,campos,carimbo}]} -> {"ok":true}
 *        Every change gets a relay sequence id, and the envelope origem is copied into it.
 *   GET  /pdv/mudancas?desde=N&limite=L&origem=X -> {"mudancas":[{id,tabela,registroId,campos,origem,carimbo}]}
 *        Only changes posted by the OTHER origem, id > desde, ascending, at most L.
 *   POST /pdv/fatos      {"origem","fatos":[Fato]} -> {"ok":true,"ultimoId":<max venda.id>}
 *        Kept per origem by venda.id. A venda.id already stored is ignored (receivers ignore repeats).
 *   GET  /pdv/fatos?desde=N&limite=L&origem=X -> {"fatos":[Fato],"ultimoId"}
 *        Fatos of the OTHER origem with venda.id > desde (desde is a venda id), ascending by venda.id.
 *   POST /pdv/inventario {"origem","mensagens":[{uid,v,tipo,corpo}]} -> {"ok":true}
 *        400 = a message is malformed (no uid or tipo, or corpo not an object); 413 = too big
 *        (request over 16 MiB, or one corpo over 4 MiB). For these two codes the client splits the
 *        batch and drops the refused message. Nothing of a refused batch is stored.
 *   GET  /pdv/inventario?desde=N&limite=L&origem=X -> {"mensagens":[{id,uid,v,tipo,corpo}]}
 *   POST /pdv/pulso      Retrato (any JSON object) -> {"ok":true}; only the latest is kept, in pulso.json.
 *   POST /pdv/autorizar-envio {"tipo":"backup"|"contador"|"xml-fiscal","nome","bytes"}
 *        -> {"url":"http://<Host header>/pdv/arquivos/<random id>","chave","link"}
 *   PUT  /pdv/arquivos/<id>   raw bytes, no token (the random id is the permission). The byte count must
 *        equal the authorized "bytes". The file is kept in dados/<token>/arquivos/<id>-<nome>.
 *   GET  /pdv/arquivos/<id>   the stored file, or 404: this is the "link" the PDV keeps and shows.
 *   POST /pdv/validade   the expiry snapshot -> {"ok":true,"envio":{quando,itens,erro}} ("envio" only
 *        once an e-mail was written). The latest snapshot is kept. While its email.ativo is true, on the
 *        days in email.diasDaSemana (1=Monday..7=Sunday), once a day from email.hora on (the time and day
 *        are those of the offset in "momento", the shop's own clock), the e-mail it would send is
 *        written to dados/<token>/emails/<time>-resumo.eml, addressed to email.destinatarios. The check
 *        runs on every snapshot received and once a minute. The e-mail is written even with no lots;
 *        it then says so.
 *   POST /pdv/validade/teste {} -> {"enviadoPara":n,"envio":{...}}, or 409 {"mensagem"} when there is
 *        no snapshot yet or no recipient. A test goes even when ativo is false. Written as
 *        emails/<time>-teste.eml.
 *
 * Files (one folder per token): mudancas.jsonl, fatos.jsonl, inventario.jsonl, envios.jsonl (append-only,
 * one JSON value per line), pulso.json, validade.json, email-estado.json (replaced whole), arquivos/,
 * emails/. On start everything is read back, so a restart keeps the data and the sequence numbers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves the routes on a JDK HttpServer with eight worker threads. atender checks the token, maps
 * it to a Loja by its hashed folder name and hands the route to that Loja. The Loja's synchronized
 * methods append new records to its .jsonl files before adding them to the in-memory lists that
 * the GET routes filter. Uploads are authorized per token but stored and fetched by the random id
 * alone, and a scheduled thread checks every Loja once a minute for a due expiry e-mail, which is
 * only written to a file.
 */
public class NuvemSubstituta {

    static final long MAX_CORPO = 64L << 20;          // any JSON request
    static final long MAX_INVENTARIO = 16L << 20;     // one POST /pdv/inventario
    static final long MAX_MENSAGEM = 4L << 20;        // one inventory message corpo, serialized
    static final int LIMITE_MAXIMO = 1000;
    static final Set<String> TIPOS_DE_ENVIO = Set.of("backup", "contador", "xml-fiscal");

    final Path pasta;
    final Set<String> tokensDoArgumento;
    volatile Set<String> tokensDoArquivo = Set.of();
    volatile FileTime tokensLidosEm = null;
    final Map<String, Loja> lojas = new ConcurrentHashMap<>();
    /** upload id -> authorization, for the PUT that has no token */
    final Map<String, Autorizacao> autorizacoes = new ConcurrentHashMap<>();
    final SecureRandom sorte = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.err.println("uso: java NuvemSubstituta.java <porta> <pasta> [token1,token2,...]");
            System.exit(2);
        }
        int porta = Integer.parseInt(args[0]);
        Path pasta = Path.of(args[1]).toAbsolutePath();
        Set<String> doArgumento = new LinkedHashSet<>();
        if (args.length == 3) {
            for (String t : args[2].split(",")) if (!t.isBlank()) doArgumento.add(t.trim());
        }
        new NuvemSubstituta(pasta, doArgumento).iniciar(porta);
    }

    NuvemSubstituta(Path pasta, Set<String> tokens) throws IOException {
        this.pasta = pasta;
        this.tokensDoArgumento = Set.copyOf(tokens);
        Files.createDirectories(pasta.resolve("dados"));
        lerTokens();
        // Bring back every token folder already on disk.
        try (var dirs = Files.list(pasta.resolve("dados"))) {
            for (Path d : dirs.filter(Files::isDirectory).toList()) {
                Loja l = new Loja(d);
                lojas.put(d.getFileName().toString(), l);
            }
        }
    }

    void iniciar(int porta) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress(porta), 64);
        servidor.createContext("/", this::atender);
        servidor.setExecutor(Executors.newFixedThreadPool(8));
        servidor.start();
        var relogio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "emails");
            t.setDaemon(true);
            return t;
        });
        relogio.scheduleWithFixedDelay(() -> {
            for (Loja l : lojas.values()) {
                try {
                    l.talvezMandarResumo();
                } catch (Exception e) {
                    log("e-mail de " + l.nome + " falhou: " + e);
                }
            }
        }, 60, 60, TimeUnit.SECONDS);
        int validos = tokensValidos().size();
        log("NuvemSubstituta (stand-in for the cloud relay) on port " + porta + ", folder " + pasta
                + ", " + validos + " valid token(s), " + lojas.size() + " stored shop(s)");
        if (validos == 0) log("no valid token: put one per line in " + pasta.resolve("tokens.txt"));
    }

    // ------------------------------------------------------------------ tokens

    synchronized void lerTokens() {
        Path f = pasta.resolve("tokens.txt");
        try {
            if (!Files.exists(f)) {
                tokensDoArquivo = Set.of();
                tokensLidosEm = null;
                return;
            }
            FileTime quando = Files.getLastModifiedTime(f);
            if (quando.equals(tokensLidosEm)) return;
            Set<String> novos = new LinkedHashSet<>();
            for (String linha : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String t = linha.trim();
                if (!t.isEmpty() && !t.startsWith("#")) novos.add(t);
            }
            tokensDoArquivo = novos;
            tokensLidosEm = quando;
        } catch (IOException e) {
            log("could not read tokens.txt: " + e);
        }
    }

    Set<String> tokensValidos() {
        lerTokens();
        Set<String> todos = new LinkedHashSet<>(tokensDoArgumento);
        todos.addAll(tokensDoArquivo);
        return todos;
    }

    static String pastaDoToken(String token) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(h).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Loja lojaDoToken(String token) throws IOException {
        String nome = pastaDoToken(token);
        Loja l = lojas.get(nome);
        if (l != null) return l;
        synchronized (lojas) {
            l = lojas.get(nome);
            if (l == null) {
                l = new Loja(pasta.resolve("dados").resolve(nome));
                lojas.put(nome, l);
            }
            return l;
        }
    }

    // ------------------------------------------------------------------ HTTP

    /** A refusal with a status and a JSON body {"erro","mensagem"}. */
    static final class Recusa extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String erro;

        Recusa(int status, String erro, String mensagem) {
            super(mensagem);
            this.status = status;
            this.erro = erro;
        }
    }

    void atender(HttpExchange ex) {
        String metodo = ex.getRequestMethod();
        String caminho = ex.getRequestURI().getRawPath();
        int status = 500;
        String quem = "-";
        try {
            try {
                if (caminho.startsWith("/pdv/arquivos/")) {
                    status = arquivo(ex, metodo, caminho.substring("/pdv/arquivos/".length()));
                    return;
                }
                if (!caminho.startsWith("/pdv/")) throw new Recusa(404, "rota_desconhecida", "Rota desconhecida: " + caminho);
                String token = ex.getRequestHeaders().getFirst("x-loja-token");
                if (token == null || token.isBlank() || !tokensValidos().contains(token.trim())) {
                    throw new Recusa(401, "token_recusado", "Token da loja recusado.");
                }
                Loja loja = lojaDoToken(token.trim());
                quem = loja.nome;
                Map<String, String> q = consulta(ex.getRequestURI().getRawQuery());
                Object resposta = switch (caminho) {
                    case "/pdv/mudancas" -> metodo.equals("GET") ? loja.buscarMudancas(q)
                            : loja.guardarMudancas(corpoObjeto(ex, metodo, MAX_CORPO));
                    case "/pdv/fatos" -> metodo.equals("GET") ? loja.buscarFatos(q)
                            : loja.guardarFatos(corpoObjeto(ex, metodo, MAX_CORPO));
                    case "/pdv/inventario" -> metodo.equals("GET") ? loja.buscarInventario(q)
                            : loja.guardarInventario(corpoObjeto(ex, metodo, MAX_INVENTARIO));
                    case "/pdv/pulso" -> loja.guardarPulso(corpoObjeto(ex, metodo, MAX_CORPO));
                    case "/pdv/autorizar-envio" -> autorizarEnvio(ex, loja, corpoObjeto(ex, metodo, MAX_CORPO));
                    case "/pdv/validade" -> loja.guardarValidade(corpoObjeto(ex, metodo, MAX_CORPO));
                    case "/pdv/validade/teste" -> {
                        corpoObjeto(ex, metodo, MAX_CORPO);
                        yield loja.mandarTeste();
                    }
                    default -> throw new Recusa(404, "rota_desconhecida", "Rota desconhecida: " + caminho);
                };
                status = responder(ex, 200, resposta);
            } catch (Recusa r) {
                // Read what is left of the request first, so the client sees the answer and not a reset.
                descartar(ex.getRequestBody());
                status = responder(ex, r.status, Json.obj("erro", r.erro, "mensagem", r.getMessage()));
            }
        } catch (Exception e) {
            log("failure on " + metodo + " " + caminho + ": " + e);
            try {
                status = responder(ex, 500, Json.obj("erro", "falha_interna", "mensagem", String.valueOf(e.getMessage())));
            } catch (IOException ignorada) {
                // the client has gone
            }
        } finally {
            ex.close();
            log(metodo + " " + ex.getRequestURI() + " -> " + status + " [" + quem + "]");
        }
    }

    static void exigirMetodo(String metodo, String... aceitos) throws Recusa {
        for (String a : aceitos) if (a.equals(metodo)) return;
        throw new Recusa(405, "metodo_nao_aceito", "Método " + metodo + " não aceito aqui; use " + String.join(" ou ", aceitos) + ".");
    }

    static int responder(HttpExchange ex, int status, Object corpo) throws IOException {
        byte[] b = Json.escrever(corpo).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
        return status;
    }

    static Map<String, Object> corpoObjeto(HttpExchange ex, String metodo, long maximo) throws Recusa, IOException {
        exigirMetodo(metodo, "POST");
        byte[] bytes = lerTudo(ex.getRequestBody(), maximo);
        Object v;
        try {
            v = Json.ler(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new Recusa(400, "json_invalido", "O corpo não é JSON válido: " + e.getMessage());
        }
        if (!(v instanceof Map<?, ?> m)) throw new Recusa(400, "json_invalido", "O corpo tem de ser um objeto JSON.");
        @SuppressWarnings("unchecked")
        Map<String, Object> mapa = (Map<String, Object>) m;
        return mapa;
    }

    static byte[] lerTudo(InputStream in, long maximo) throws Recusa, IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > maximo) {
                descartar(in);
                throw new Recusa(413, "grande_demais", "O corpo passa de " + maximo + " bytes.");
            }
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /** Reads and drops the rest of a request body (up to 1 GiB). */
    static void descartar(InputStream in) {
        byte[] buf = new byte[65536];
        long total = 0;
        try {
            int n;
            while (total < (1L << 30) && (n = in.read(buf)) > 0) total += n;
        } catch (IOException e) {
            // the client has gone
        }
    }

    static Map<String, String> consulta(String bruta) {
        Map<String, String> q = new HashMap<>();
        if (bruta == null || bruta.isEmpty()) return q;
        for (String par : bruta.split("&")) {
            int i = par.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? par : par.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8);
            q.putIfAbsent(k, v);
        }
        return q;
    }

    // ------------------------------------------------------------------ uploads (P1)

    record Autorizacao(String id, Loja loja, String tipo, String nome, long bytes) {}

    Object autorizarEnvio(HttpExchange ex, Loja loja, Map<String, Object> corpo) throws Recusa, IOException {
        String tipo = texto(corpo.get("tipo"));
        if (tipo == null || !TIPOS_DE_ENVIO.contains(tipo)) {
            throw new Recusa(400, "tipo_invalido", "tipo tem de ser backup, contador ou xml-fiscal.");
        }
        String nome = texto(corpo.get("nome"));
        if (nome == null || nome.isBlank() || nome.length() > 200) throw new Recusa(400, "nome_invalido", "Falta o nome do arquivo.");
        Long bytes = inteiro(corpo.get("bytes"));
        if (bytes == null || bytes < 0) throw new Recusa(400, "bytes_invalido", "bytes tem de ser um inteiro >= 0.");
        byte[] aleatorio = new byte[16];
        sorte.nextBytes(aleatorio);
        String id = HexFormat.of().formatHex(aleatorio);
        String limpo = nome.replaceAll("[^A-Za-z0-9._-]", "_");
        Autorizacao a = new Autorizacao(id, loja, tipo, limpo, bytes);
        loja.anotarAutorizacao(a, nome);
        autorizacoes.put(id, a);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) host = "localhost:" + ex.getLocalAddress().getPort();
        String url = "http://" + host + "/pdv/arquivos/" + id;
        return Json.obj("url", url, "chave", tipo + "/" + id + "-" + limpo, "link", url);
    }

    int arquivo(HttpExchange ex, String metodo, String id) throws Recusa, IOException {
        if (!id.matches("[0-9a-f]{32}")) throw new Recusa(404, "arquivo_desconhecido", "Endereço de envio desconhecido.");
        Autorizacao a = autorizacoes.get(id);
        if (a == null) {
            for (Loja l : lojas.values()) {
                Autorizacao x = l.autorizacoesDoDisco.get(id);
                if (x != null) {
                    a = x;
                    autorizacoes.put(id, x);
                    break;
                }
            }
        }
        if (a == null) throw new Recusa(404, "arquivo_desconhecido", "Endereço de envio desconhecido.");
        Path destino = a.loja().pasta.resolve("arquivos").resolve(a.id() + "-" + a.nome());
        if (metodo.equals("GET")) {
            if (!Files.exists(destino)) throw new Recusa(404, "arquivo_ainda_nao_enviado", "O arquivo ainda não chegou.");
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + a.nome() + "\"");
            ex.sendResponseHeaders(200, Files.size(destino));
            try (OutputStream o = ex.getResponseBody()) {
                Files.copy(destino, o);
            }
            return 200;
        }
        exigirMetodo(metodo, "PUT", "GET");
        Files.createDirectories(destino.getParent());
        Path temp = destino.resolveSibling(destino.getFileName() + ".parcial");
        long recebidos;
        try (InputStream in = ex.getRequestBody()) {
            recebidos = Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
        }
        if (recebidos != a.bytes()) {
            Files.deleteIfExists(temp);
            throw new Recusa(400, "tamanho_diferente",
                    "Chegaram " + recebidos + " bytes; o autorizado era " + a.bytes() + ".");
        }
        mover(temp, destino);
        a.loja().anotarRecebido(a, recebidos);
        return responder(ex, 200, Json.obj("ok", true, "bytes", recebidos));
    }

    // ------------------------------------------------------------------ one shop (one token)

    final class Loja {
        final Path pasta;
        final String nome;
        /** mudancas and inventory messages share nothing; each has its own sequence */
        final List<Map<String, Object>> mudancas = new ArrayList<>();
        final List<Map<String, Object>> mensagens = new ArrayList<>();
        /** origem -> venda.id -> fato */
        final Map<String, TreeMap<Long, Object>> fatos = new HashMap<>();
        Map<String, Object> validade;
        Map<String, Object> estadoDoEmail = new LinkedHashMap<>();
        final Map<String, Autorizacao> autorizacoesDoDisco = new HashMap<>();

        Loja(Path pasta) throws IOException {
            this.pasta = pasta;
            this.nome = pasta.getFileName().toString();
            Files.createDirectories(pasta);
            for (Object o : lerLinhas("mudancas.jsonl")) mudancas.add(mapa(o));
            for (Object o : lerLinhas("inventario.jsonl")) mensagens.add(mapa(o));
            for (Object o : lerLinhas("fatos.jsonl")) {
                Map<String, Object> linha = mapa(o);
                guardarFatoNaMemoria(texto(linha.get("origem")), linha.get("fato"));
            }
            for (Object o : lerLinhas("envios.jsonl")) {
                Map<String, Object> e = mapa(o);
                if ("autorizado".equals(e.get("evento"))) {
                    String id = texto(e.get("id"));
                    autorizacoesDoDisco.put(id, new Autorizacao(id, this, texto(e.get("tipo")),
                            texto(e.get("arquivo")), inteiro(e.get("bytes"))));
                }
            }
            validade = lerObjeto("validade.json");
            Map<String, Object> est = lerObjeto("email-estado.json");
            if (est != null) estadoDoEmail = est;
        }

        // --- files

        List<Object> lerLinhas(String arquivo) throws IOException {
            Path f = pasta.resolve(arquivo);
            List<Object> lidas = new ArrayList<>();
            if (!Files.exists(f)) return lidas;
            int n = 0;
            for (String linha : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                n++;
                if (linha.isBlank()) continue;
                try {
                    lidas.add(Json.ler(linha));
                } catch (IllegalArgumentException e) {
                    log(f + ":" + n + " unreadable, skipped (" + e.getMessage() + ")");
                }
            }
            return lidas;
        }

        void anexar(String arquivo, List<?> valores) throws IOException {
            StringBuilder b = new StringBuilder();
            for (Object v : valores) b.append(Json.escrever(v)).append('\n');
            Files.writeString(pasta.resolve(arquivo), b.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        }

        Map<String, Object> lerObjeto(String arquivo) throws IOException {
            Path f = pasta.resolve(arquivo);
            if (!Files.exists(f)) return null;
            try {
                return mapa(Json.ler(Files.readString(f, StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException e) {
                log(f + " unreadable, ignored (" + e.getMessage() + ")");
                return null;
            }
        }

        void gravarObjeto(String arquivo, Object valor) throws IOException {
            Path f = pasta.resolve(arquivo);
            Path temp = pasta.resolve(arquivo + ".novo");
            Files.writeString(temp, Json.escrever(valor), StandardCharsets.UTF_8);
            mover(temp, f);
        }

        // --- mudancas

        synchronized Object guardarMudancas(Map<String, Object> corpo) throws Recusa, IOException {
            String origem = origemDoEnvelope(corpo);
            List<Object> itens = lista(corpo.get("mudancas"), "mudancas");
            long proximo = mudancas.isEmpty() ? 1 : inteiro(mudancas.get(mudancas.size() - 1).get("id")) + 1;
            List<Map<String, Object>> novas = new ArrayList<>();
            for (Object o : itens) {
                if (!(o instanceof Map<?, ?>)) throw new Recusa(400, "mudanca_invalida", "Cada mudança tem de ser um objeto.");
                Map<String, Object> m = mapa(o);
                String tabela = texto(m.get("tabela"));
                Long registro = inteiro(m.get("registroId"));
                if (tabela == null || tabela.isBlank() || registro == null || !(m.get("campos") instanceof Map<?, ?>)) {
                    throw new Recusa(400, "mudanca_invalida", "Cada mudança precisa de tabela, registroId e campos.");
                }
                Map<String, Object> guardada = new LinkedHashMap<>();
                guardada.put("id", new Json.Num(String.valueOf(proximo++)));
                guardada.put("tabela", tabela);
                guardada.put("registroId", m.get("registroId"));
                guardada.put("campos", m.get("campos"));
                guardada.put("origem", origem);
                guardada.put("carimbo", m.get("carimbo"));
                guardada.put("recebidaEm", agora());
                novas.add(guardada);
            }
            anexar("mudancas.jsonl", novas);
            mudancas.addAll(novas);
            return Json.obj("ok", true, "guardadas", novas.size());
        }

        synchronized Object buscarMudancas(Map<String, String> q) throws Recusa {
            Busca b = busca(q, 40);
            List<Object> saida = new ArrayList<>();
            for (Map<String, Object> m : mudancas) {
                if (saida.size() >= b.limite) break;
                if (inteiro(m.get("id")) <= b.desde || b.origem.equals(m.get("origem"))) continue;
                Map<String, Object> item = new LinkedHashMap<>(m);
                item.remove("recebidaEm");
                saida.add(item);
            }
            return Json.obj("mudancas", saida);
        }

        // --- fatos

        void guardarFatoNaMemoria(String origem, Object fato) {
            Long id = idDaVenda(fato);
            if (origem == null || id == null) return;
            fatos.computeIfAbsent(origem, k -> new TreeMap<>()).putIfAbsent(id, fato);
        }

        synchronized Object guardarFatos(Map<String, Object> corpo) throws Recusa, IOException {
            String origem = origemDoEnvelope(corpo);
            List<Object> itens = lista(corpo.get("fatos"), "fatos");
            for (Object f : itens) {
                if (idDaVenda(f) == null) throw new Recusa(400, "fato_invalido", "Cada fato precisa de venda.id numérico.");
            }
            TreeMap<Long, Object> jaTem = fatos.computeIfAbsent(origem, k -> new TreeMap<>());
            List<Object> linhas = new ArrayList<>();
            Set<Long> nesteLote = new java.util.HashSet<>();
            long ultimo = -1;
            int novos = 0;
            for (Object f : itens) {
                long id = idDaVenda(f);
                ultimo = Math.max(ultimo, id);
                if (jaTem.containsKey(id) || !nesteLote.add(id)) continue; // a resend: the receiver ignores it anyway
                linhas.add(Json.obj("origem", origem, "fato", f, "recebidoEm", agora()));
                novos++;
            }
            anexar("fatos.jsonl", linhas);
            for (Object l : linhas) guardarFatoNaMemoria(origem, mapa(l).get("fato"));
            return Json.obj("ok", true, "ultimoId", ultimo < 0 ? null : new Json.Num(String.valueOf(ultimo)),
                    "novos", novos);
        }

        synchronized Object buscarFatos(Map<String, String> q) throws Recusa {
            Busca b = busca(q, 20);
            String outra = b.origem.equals("loja") ? "nuvem" : "loja";
            List<Object> saida = new ArrayList<>();
            Long ultimo = null;
            TreeMap<Long, Object> deLa = fatos.getOrDefault(outra, new TreeMap<>());
            for (var e : deLa.tailMap(b.desde, false).entrySet()) {
                if (saida.size() >= b.limite) break;
                saida.add(e.getValue());
                ultimo = e.getKey();
            }
            return Json.obj("fatos", saida, "ultimoId", ultimo == null ? null : new Json.Num(String.valueOf(ultimo)));
        }

        // --- inventario

        synchronized Object guardarInventario(Map<String, Object> corpo) throws Recusa, IOException {
            String origem = origemDoEnvelope(corpo);
            List<Object> itens = lista(corpo.get("mensagens"), "mensagens");
            long proximo = mensagens.isEmpty() ? 1 : inteiro(mensagens.get(mensagens.size() - 1).get("id")) + 1;
            List<Map<String, Object>> novas = new ArrayList<>();
            for (Object o : itens) {
                if (!(o instanceof Map<?, ?>)) throw new Recusa(400, "mensagem_invalida", "Cada mensagem tem de ser um objeto.");
                Map<String, Object> m = mapa(o);
                String uid = texto(m.get("uid"));
                String tipo = texto(m.get("tipo"));
                if (uid == null || uid.isBlank() || uid.length() > 100) throw new Recusa(400, "mensagem_invalida", "Mensagem sem uid.");
                if (tipo == null || tipo.isBlank() || tipo.length() > 40) throw new Recusa(400, "mensagem_invalida", "Mensagem " + uid + " sem tipo.");
                if (!(m.get("corpo") instanceof Map<?, ?>)) throw new Recusa(400, "mensagem_invalida", "O corpo da mensagem " + uid + " não é um objeto.");
                if (Json.escrever(m.get("corpo")).length() > MAX_MENSAGEM) {
                    throw new Recusa(413, "mensagem_grande_demais", "A mensagem " + uid + " passa de " + MAX_MENSAGEM + " bytes.");
                }
                Long v = m.get("v") == null ? Long.valueOf(1) : inteiro(m.get("v"));
                if (v == null) throw new Recusa(400, "mensagem_invalida", "O v da mensagem " + uid + " não é inteiro.");
                Map<String, Object> guardada = new LinkedHashMap<>();
                guardada.put("id", new Json.Num(String.valueOf(proximo++)));
                guardada.put("uid", uid);
                guardada.put("v", new Json.Num(String.valueOf(v)));
                guardada.put("tipo", tipo);
                guardada.put("corpo", m.get("corpo"));
                guardada.put("origem", origem);
                guardada.put("recebidaEm", agora());
                novas.add(guardada);
            }
            anexar("inventario.jsonl", novas);
            mensagens.addAll(novas);
            return Json.obj("ok", true, "guardadas", novas.size());
        }

        synchronized Object buscarInventario(Map<String, String> q) throws Recusa {
            Busca b = busca(q, 200);
            List<Object> saida = new ArrayList<>();
            for (Map<String, Object> m : mensagens) {
                if (saida.size() >= b.limite) break;
                if (inteiro(m.get("id")) <= b.desde || b.origem.equals(m.get("origem"))) continue;
                Map<String, Object> item = new LinkedHashMap<>(m);
                item.remove("recebidaEm");
                saida.add(item);
            }
            return Json.obj("mensagens", saida);
        }

        // --- pulso

        synchronized Object guardarPulso(Map<String, Object> retrato) throws IOException {
            gravarObjeto("pulso.json", Json.obj("recebidoEm", agora(), "retrato", retrato));
            return Json.obj("ok", true);
        }

        // --- uploads

        synchronized void anotarAutorizacao(Autorizacao a, String nomeOriginal) throws IOException {
            anexar("envios.jsonl", List.of(Json.obj("evento", "autorizado", "id", a.id(), "tipo", a.tipo(),
                    "nome", nomeOriginal, "arquivo", a.nome(), "bytes", new Json.Num(String.valueOf(a.bytes())),
                    "em", agora())));
            autorizacoesDoDisco.put(a.id(), a);
        }

        synchronized void anotarRecebido(Autorizacao a, long bytes) throws IOException {
            anexar("envios.jsonl", List.of(Json.obj("evento", "recebido", "id", a.id(),
                    "arquivo", "arquivos/" + a.id() + "-" + a.nome(), "bytes", new Json.Num(String.valueOf(bytes)),
                    "em", agora())));
        }

        // --- validade (expiry e-mail)

        synchronized Object guardarValidade(Map<String, Object> retrato) throws Recusa, IOException {
            if (!(retrato.get("email") instanceof Map<?, ?>) || !(retrato.get("lotes") instanceof List<?>)) {
                throw new Recusa(400, "retrato_invalido", "O retrato precisa de email e lotes.");
            }
            validade = Json.obj("recebidoEm", agora(), "retrato", retrato);
            gravarObjeto("validade.json", validade);
            talvezMandarResumo();
            return respostaComEnvio(Json.obj("ok", true));
        }

        synchronized Object mandarTeste() throws Recusa, IOException {
            if (validade == null) {
                throw new Recusa(409, "sem_retrato", "A nuvem ainda não recebeu o retrato de validade desta loja.");
            }
            Map<String, Object> retrato = mapa(validade.get("retrato"));
            List<String> para = destinatarios(retrato);
            if (para.isEmpty()) throw new Recusa(409, "sem_destinatario", "Não há destinatário para o e-mail de teste.");
            Map<String, Object> envio = escreverEmail(retrato, true);
            return Json.obj("enviadoPara", para.size(), "envio", envio);
        }

        Object respostaComEnvio(Map<String, Object> base) {
            Object ultimo = estadoDoEmail.get("ultimoEnvio");
            if (ultimo != null) base.put("envio", ultimo);
            return base;
        }

        /** Writes today's summary when it is due (active, right weekday, hour reached, not yet today). */
        synchronized void talvezMandarResumo() throws IOException {
            if (validade == null) return;
            Map<String, Object> retrato = mapa(validade.get("retrato"));
            Map<String, Object> email = mapa(retrato.get("email"));
            if (!Boolean.TRUE.equals(email.get("ativo"))) return;
            OffsetDateTime agora = agoraNaLoja(retrato);
            int diaDaSemana = agora.getDayOfWeek().getValue();
            boolean hojeSim = false;
            if (email.get("diasDaSemana") instanceof List<?> dias) {
                for (Object d : dias) if (Long.valueOf(diaDaSemana).equals(inteiro(d))) hojeSim = true;
            }
            Long hora = inteiro(email.get("hora"));
            if (!hojeSim || hora == null || agora.getHour() < hora) return;
            String hoje = agora.toLocalDate().toString();
            if (hoje.equals(estadoDoEmail.get("ultimoDia"))) return;
            if (destinatarios(retrato).isEmpty()) {
                Map<String, Object> envio = Json.obj("quando", agora.truncatedTo(ChronoUnit.SECONDS).toString(),
                        "itens", 0, "erro", "Sem destinatário: o resumo não saiu.");
                estadoDoEmail.put("ultimoDia", hoje);
                estadoDoEmail.put("ultimoEnvio", envio);
                gravarObjeto("email-estado.json", estadoDoEmail);
                return;
            }
            escreverEmail(retrato, false);
        }

        /** Writes the e-mail into emails/ and records it as the last one. Returns the "envio" object. */
        Map<String, Object> escreverEmail(Map<String, Object> retrato, boolean teste) throws IOException {
            Map<String, Object> email = mapa(retrato.get("email"));
            OffsetDateTime agora = agoraNaLoja(retrato);
            LocalDate hoje = agora.toLocalDate();
            String loja = texto(retrato.get("loja"));
            if (loja == null || loja.isBlank()) loja = "Loja";
            boolean mostrarValor = !Boolean.FALSE.equals(email.get("mostrarValor"));
            List<String> para = destinatarios(retrato);

            List<Object> lotes = retrato.get("lotes") instanceof List<?> l ? new ArrayList<>(l) : List.of();
            String[] titulos = {"Vencidos", "Vencem hoje", "Urgentes", "Atenção", "Nos próximos dias"};
            List<List<String>> grupos = new ArrayList<>();
            for (int i = 0; i < titulos.length; i++) grupos.add(new ArrayList<>());
            long[] valores = new long[titulos.length];
            for (Object o : lotes) {
                Map<String, Object> lote = mapa(o);
                long dias;
                try {
                    dias = ChronoUnit.DAYS.between(hoje, LocalDate.parse(String.valueOf(texto(lote.get("validade")))));
                } catch (RuntimeException e) {
                    dias = Long.MIN_VALUE;
                }
                Long urg = inteiro(lote.get("diasUrgente"));
                Long ate = inteiro(lote.get("diasAtencao"));
                int g = dias < 0 ? 0 : dias == 0 ? 1 : (urg != null && dias <= urg) ? 2 : (ate != null && dias <= ate) ? 3 : 4;
                long centavos = inteiro(lote.get("custoCent")) == null ? 0 : inteiro(lote.get("custoCent"));
                valores[g] += centavos;
                StringBuilder linha = new StringBuilder("  - ").append(nn(lote.get("produto")));
                String codigo = texto(lote.get("codigo"));
                if (codigo != null && !codigo.isBlank()) linha.append(" (").append(codigo).append(")");
                String numeroDoLote = texto(lote.get("lote"));
                if (numeroDoLote != null && !numeroDoLote.isBlank()) linha.append(", lote ").append(numeroDoLote);
                linha.append(", validade ").append(dataBr(texto(lote.get("validade"))));
                if (dias != Long.MIN_VALUE) {
                    linha.append(dias < 0 ? " (venceu há " + (-dias) + " dia" + (dias == -1 ? ")" : "s)")
                            : dias == 0 ? " (hoje)" : " (em " + dias + " dia" + (dias == 1 ? ")" : "s)"));
                }
                linha.append(", ").append(quantidade(lote.get("quantidade"))).append(' ').append(nn(lote.get("unidade")));
                if (mostrarValor) linha.append(", ").append(reais(centavos));
                grupos.get(g).add(linha.toString());
            }

            StringBuilder texto = new StringBuilder();
            if (teste) texto.append("Este é um e-mail de TESTE do resumo de validades.\n\n");
            texto.append("Resumo de validades de ").append(loja).append(", ").append(dataBr(hoje.toString())).append(".\n");
            texto.append("Retrato tirado pela loja em ").append(nn(retrato.get("momento"))).append(".\n\n");
            if (lotes.isEmpty()) texto.append("Nenhum lote vencido ou perto de vencer.\n\n");
            for (int i = 0; i < titulos.length; i++) {
                if (grupos.get(i).isEmpty()) continue;
                texto.append(titulos[i]).append(": ").append(grupos.get(i).size()).append(" lote")
                        .append(grupos.get(i).size() == 1 ? "" : "s");
                if (mostrarValor) texto.append(", ").append(reais(valores[i]));
                texto.append('\n');
                for (String linha : grupos.get(i)) texto.append(linha).append('\n');
                texto.append('\n');
            }
            Long sem = inteiro(retrato.get("semValidade"));
            if (sem != null && sem > 0) {
                texto.append(sem).append(sem == 1 ? " produto está" : " produtos estão")
                        .append(" com saldo sem data de validade.\n\n");
            }
            if (Boolean.TRUE.equals(retrato.get("cortado"))) {
                texto.append("A lista foi cortada: a loja mandou só os primeiros ").append(lotes.size()).append(" lotes.\n\n");
            }
            String site = texto(email.get("enderecoDoSite"));
            if (site != null && !site.isBlank()) texto.append("Veja no site: ").append(site).append("\n\n");
            texto.append("--\nEscrito pela NuvemSubstituta (stand-in da nuvem para testes); nenhum e-mail foi enviado de verdade.\n");

            String assunto = (teste ? "[Teste] " : "") + "Validades de " + loja + " em " + dataBr(hoje.toString());
            String quando = agora.truncatedTo(ChronoUnit.SECONDS).toString();
            StringBuilder eml = new StringBuilder();
            eml.append("From: Resumo de validades <validade@nuvem-substituta.invalid>\r\n");
            eml.append("To: ").append(String.join(", ", para)).append("\r\n");
            eml.append("Subject: ").append(cabecalho(assunto)).append("\r\n");
            eml.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(agora)).append("\r\n");
            eml.append("X-Nuvem-Substituta: ").append(teste ? "teste" : "resumo").append("\r\n");
            eml.append("MIME-Version: 1.0\r\n");
            eml.append("Content-Type: text/plain; charset=UTF-8\r\n");
            eml.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
            eml.append(texto.toString().replace("\n", "\r\n"));

            Path pastaDeEmails = pasta.resolve("emails");
            Files.createDirectories(pastaDeEmails);
            String base = agora.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + (teste ? "-teste" : "-resumo");
            Path arquivo = pastaDeEmails.resolve(base + ".eml");
            for (int i = 2; Files.exists(arquivo); i++) arquivo = pastaDeEmails.resolve(base + "-" + i + ".eml");
            Files.writeString(arquivo, eml.toString(), StandardCharsets.UTF_8);
            log("e-mail written: " + arquivo + " to " + para);

            Map<String, Object> envio = Json.obj("quando", quando, "itens", lotes.size(), "erro", null);
            if (!teste) estadoDoEmail.put("ultimoDia", hoje.toString());
            estadoDoEmail.put("ultimoEnvio", envio);
            gravarObjeto("email-estado.json", estadoDoEmail);
            return envio;
        }
    }

    // ------------------------------------------------------------------ helpers

    record Busca(long desde, int limite, String origem) {}

    static Busca busca(Map<String, String> q, int limitePadrao) throws Recusa {
        String origem = q.get("origem");
        if (!"loja".equals(origem) && !"nuvem".equals(origem)) {
            throw new Recusa(400, "origem_invalida", "origem tem de ser loja ou nuvem.");
        }
        long desde;
        int limite;
        try {
            desde = q.containsKey("desde") ? Long.parseLong(q.get("desde")) : 0;
            limite = q.containsKey("limite") ? Integer.parseInt(q.get("limite")) : limitePadrao;
        } catch (NumberFormatException e) {
            throw new Recusa(400, "parametro_invalido", "desde e limite têm de ser inteiros.");
        }
        if (limite < 1) throw new Recusa(400, "parametro_invalido", "limite tem de ser ao menos 1.");
        return new Busca(desde, Math.min(limite, LIMITE_MAXIMO), origem);
    }

    static String origemDoEnvelope(Map<String, Object> corpo) throws Recusa {
        Object o = corpo.get("origem");
        if (!"loja".equals(o) && !"nuvem".equals(o)) throw new Recusa(400, "origem_invalida", "origem tem de ser loja ou nuvem.");
        return (String) o;
    }

    static List<Object> lista(Object v, String campo) throws Recusa {
        if (!(v instanceof List<?> l)) throw new Recusa(400, "corpo_invalido", "Falta a lista " + campo + ".");
        return new ArrayList<>(l);
    }

    static Long idDaVenda(Object fato) {
        if (!(fato instanceof Map<?, ?> f) || !(f.get("venda") instanceof Map<?, ?> v)) return null;
        return inteiro(v.get("id"));
    }

    static List<String> destinatarios(Map<String, Object> retrato) {
        List<String> para = new ArrayList<>();
        if (retrato.get("email") instanceof Map<?, ?> e && e.get("destinatarios") instanceof List<?> l) {
            for (Object d : l) {
                String s = texto(d);
                // No header injection through a recipient.
                if (s != null && !s.isBlank() && !s.contains("\r") && !s.contains("\n") && !para.contains(s.trim())) {
                    para.add(s.trim());
                }
            }
        }
        return para;
    }

    /** The shop's clock: now, at the offset its snapshot carries in "momento" (UTC if unreadable). */
    static OffsetDateTime agoraNaLoja(Map<String, Object> retrato) {
        ZoneOffset fuso = ZoneOffset.UTC;
        try {
            fuso = OffsetDateTime.parse(String.valueOf(retrato.get("momento"))).getOffset();
        } catch (RuntimeException e) {
            // keep UTC
        }
        return OffsetDateTime.now(fuso);
    }

    static String cabecalho(String s) {
        boolean ascii = s.chars().allMatch(c -> c >= 32 && c < 127);
        return ascii ? s : "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    static String dataBr(String iso) {
        try {
            return LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (RuntimeException e) {
            return String.valueOf(iso);
        }
    }

    static String reais(long centavos) {
        String s = String.format(Locale.ROOT, "%,d", Math.abs(centavos) / 100).replace(',', '.');
        return (centavos < 0 ? "-R$ " : "R$ ") + s + "," + String.format(Locale.ROOT, "%02d", Math.abs(centavos) % 100);
    }

    static String quantidade(Object v) {
        if (v instanceof Json.Num n) {
            try {
                BigDecimal b = new BigDecimal(n.texto()).stripTrailingZeros();
                return b.toPlainString().replace('.', ',');
            } catch (NumberFormatException e) {
                return n.texto();
            }
        }
        return nn(v);
    }

    static String nn(Object v) {
        return v == null ? "" : v instanceof Json.Num n ? n.texto() : String.valueOf(v);
    }

    static String texto(Object v) {
        return v instanceof String s ? s : null;
    }

    /** A JSON integer as long; null for anything else (fractions, text, absent). */
    static Long inteiro(Object v) {
        if (v instanceof Json.Num n) {
            try {
                return new BigDecimal(n.texto()).longValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                return null;
            }
        }
        if (v instanceof Integer i) return i.longValue();
        if (v instanceof Long l) return l;
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> mapa(Object v) {
        return v instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
    }

    static void mover(Path de, Path para) throws IOException {
        try {
            Files.move(de, para, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(de, para, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String agora() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    static void log(String s) {
        System.out.println(OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + s);
        System.out.flush();
    }

    // ------------------------------------------------------------------ tiny JSON

    /**
     * Reads and writes JSON. Objects become LinkedHashMap (order kept), arrays ArrayList, strings String,
     * true/false Boolean, null null, and numbers {@link Num}, which keeps the number's text as it came so
     * it is relayed unchanged (1.500 stays 1.500, big ids stay exact).
     */
    static final class Json {
        record Num(String texto) {}

        static Map<String, Object> obj(Object... pares) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < pares.length; i += 2) m.put((String) pares[i], pares[i + 1]);
            return m;
        }

        static Object ler(String s) {
            Leitor l = new Leitor(s);
            l.espacos();
            Object v = l.valor(0);
            l.espacos();
            if (l.i != s.length()) throw l.erro("texto depois do fim do JSON");
            return v;
        }

        static final class Leitor {
            final String s;
            int i;

            Leitor(String s) {
                this.s = s;
            }

            IllegalArgumentException erro(String o) {
                return new IllegalArgumentException(o + " na posição " + i);
            }

            void espacos() {
                while (i < s.length()) {
                    char c = s.charAt(i);
                    if (c == ' ' || c == '\t' || c == '\n' || c == '\r') i++;
                    else break;
                }
            }

            Object valor(int fundo) {
                if (fundo > 512) throw erro("JSON fundo demais");
                if (i >= s.length()) throw erro("fim inesperado");
                char c = s.charAt(i);
                switch (c) {
                    case '{': {
                        i++;
                        Map<String, Object> m = new LinkedHashMap<>();
                        espacos();
                        if (i < s.length() && s.charAt(i) == '}') {
                            i++;
                            return m;
                        }
                        while (true) {
                            espacos();
                            if (i >= s.length() || s.charAt(i) != '"') throw erro("esperava uma chave");
                            String k = cadeia();
                            espacos();
                            if (i >= s.length() || s.charAt(i) != ':') throw erro("esperava ':'");
                            i++;
                            espacos();
                            m.put(k, valor(fundo + 1));
                            espacos();
                            if (i >= s.length()) throw erro("fim inesperado");
                            char d = s.charAt(i++);
                            if (d == '}') return m;
                            if (d != ',') throw erro("esperava ',' ou '}'");
                        }
                    }
                    case '[': {
                        i++;
                        List<Object> l = new ArrayList<>();
                        espacos();
                        if (i < s.length() && s.charAt(i) == ']') {
                            i++;
                            return l;
                        }
                        while (true) {
                            espacos();
                            l.add(valor(fundo + 1));
                            espacos();
                            if (i >= s.length()) throw erro("fim inesperado");
                            char d = s.charAt(i++);
                            if (d == ']') return l;
                            if (d != ',') throw erro("esperava ',' ou ']'");
                        }
                    }
                    case '"':
                        return cadeia();
                    case 't':
                        return palavra("true", Boolean.TRUE);
                    case 'f':
                        return palavra("false", Boolean.FALSE);
                    case 'n':
                        return palavra("null", null);
                    default:
                        if (c == '-' || (c >= '0' && c <= '9')) return numero();
                        throw erro("caractere inesperado '" + c + "'");
                }
            }

            Object palavra(String p, Object v) {
                if (!s.startsWith(p, i)) throw erro("esperava " + p);
                i += p.length();
                return v;
            }

            Num numero() {
                int ini = i;
                if (s.charAt(i) == '-') i++;
                if (i < s.length() && s.charAt(i) == '0') i++;
                else if (!digitos()) throw erro("número inválido");
                if (i < s.length() && s.charAt(i) == '.') {
                    i++;
                    if (!digitos()) throw erro("número inválido");
                }
                if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    i++;
                    if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                    if (!digitos()) throw erro("número inválido");
                }
                return new Num(s.substring(ini, i));
            }

            boolean digitos() {
                int ini = i;
                while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
                return i > ini;
            }

            String cadeia() {
                i++; // opening quote
                StringBuilder b = new StringBuilder();
                while (true) {
                    if (i >= s.length()) throw erro("texto sem fim");
                    char c = s.charAt(i++);
                    if (c == '"') return b.toString();
                    if (c < 0x20) throw erro("caractere de controle dentro de texto");
                    if (c != '\\') {
                        b.append(c);
                        continue;
                    }
                    if (i >= s.length()) throw erro("escape sem fim");
                    char e = s.charAt(i++);
                    switch (e) {
                        case '"' -> b.append('"');
                        case '\\' -> b.append('\\');
                        case '/' -> b.append('/');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'n' -> b.append('\n');
                        case 'r' -> b.append('\r');
                        case 't' -> b.append('\t');
                        case 'u' -> {
                            if (i + 4 > s.length()) throw erro("\\u incompleto");
                            try {
                                b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                            } catch (NumberFormatException x) {
                                throw erro("\\u inválido");
                            }
                            i += 4;
                        }
                        default -> throw erro("escape inválido \\" + e);
                    }
                }
            }
        }

        static String escrever(Object v) {
            StringBuilder b = new StringBuilder();
            escrever(b, v);
            return b.toString();
        }

        static void escrever(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String s) {
                cadeia(b, s);
            } else if (v instanceof Num n) {
                b.append(n.texto());
            } else if (v instanceof Boolean || v instanceof Integer || v instanceof Long) {
                b.append(v);
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean primeiro = true;
                for (var e : m.entrySet()) {
                    if (!primeiro) b.append(',');
                    primeiro = false;
                    cadeia(b, String.valueOf(e.getKey()));
                    b.append(':');
                    escrever(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) b.append(',');
                    escrever(b, l.get(i));
                }
                b.append(']');
            } else {
                throw new IllegalArgumentException("não sei escrever " + v.getClass());
            }
        }

        static void cadeia(StringBuilder b, String s) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> {
                        // U+2028/2029 are escaped too, so a stored line never breaks across lines.
                        if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                    }
                }
            }
            b.append('"');
        }
    }
}
