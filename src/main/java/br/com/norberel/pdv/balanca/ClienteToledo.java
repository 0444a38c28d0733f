package br.com.norberel.pdv.balanca;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manda a carga dos itens de balança pra central Toledo por TCP, no layout do ITENSMGV.TXT
 * ({@link LayoutItensMgv}, ISO-8859-1).
 *
 * <p>Quando não tem item, o método volta zerado e não abre conexão nenhuma. Se a central não
 * atender, cai uma exceção. Quem chama que decide o que fazer com isso.
 */
public class ClienteToledo {

    private static final Logger log = LoggerFactory.getLogger(ClienteToledo.class);

    private final Duration tempoLimite;

    /** Volume entregue: quantos itens foram e quantos bytes seguiram na carga. */
    public record Resultado(int itensEnviados, int bytesEnviados) {}

    public ClienteToledo() { this(Duration.ofSeconds(10)); }

    public ClienteToledo(Duration tempoLimite) { this.tempoLimite = tempoLimite; }

    /**
     * Manda a carga pro `host:porta` da central e fecha. Nada é lido de volta.
     *
     * @throws IOException se a conexão ou a escrita falhar dentro do tempo limite.
     */
    public Resultado enviarCarga(String host, int porta, List<ItemBalanca> itens) throws IOException {
        // An empty list returns (0, 0) before any socket is opened, so an unreachable host goes
        // unnoticed in that case.
        if (itens.isEmpty()) {
            return new Resultado(0, 0);
        }
        // ISO-8859-1 writes one byte per char, and each record is 38 chars plus CRLF. Three items
        // therefore give 120 bytes.
        byte[] carga = LayoutItensMgv.arquivo(itens).getBytes(StandardCharsets.ISO_8859_1);
        // The same limit in milliseconds bounds the connect and is set as the socket timeout. The
        // default of 10 s gives 10000.
        int limite = (int) tempoLimite.toMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, porta), limite);
            socket.setSoTimeout(limite);
            try (OutputStream saida = socket.getOutputStream()) {
                saida.write(carga);
                saida.flush();
            }
        }
        // This is reached only after the stream and socket have closed. A failure in connect,
        // write or close skips both the log and the result.
        log.info("Carga enviada para {}:{} — {} itens, {} bytes", host, porta, itens.size(),
                carga.length);
        return new Resultado(itens.size(), carga.length);
    }
}
