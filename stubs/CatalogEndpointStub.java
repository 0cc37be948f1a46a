/*
 * Stand-in for the catalog endpoint, the real catalog service that cannot be had here. It is for
 * local runs and the tests only. It listens on 127.0.0.1: a POST whose Credential-ID and
 * Credential-Secret headers match gets 200 with a short body, and the body it received is printed
 * to stdout, one line a batch; wrong or missing credentials get 401 and nothing is printed.
 *
 * Run: java stubs/CatalogEndpointStub.java PORT CREDENTIAL_ID CREDENTIAL_SECRET
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CatalogEndpointStub {
    /** Every accepted body, in the order it arrived. */
    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();

    public CatalogEndpointStub(int port, String credentialId, String credentialSecret) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            boolean accepted = "POST".equals(exchange.getRequestMethod())
                && credentialId.equals(headers.getFirst("Credential-ID"))
                && credentialSecret.equals(headers.getFirst("Credential-Secret"));
            String body = read(exchange.getRequestBody());
            if (accepted) {
                System.out.println(body);
                bodies.add(body);
            }
            byte[] answer = (accepted ? "ok" : "unauthorized").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(accepted ? 200 : 401, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        new CatalogEndpointStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.err.println("catalog endpoint stand-in listening on http://127.0.0.1:" + args[0]);
    }
}
