// Stand-in for the REST back end that an app using MitatoAPI talks to: not a real service.
// It answers every request with a JSON object of what it received: method, path, raw query,
// the request headers (lower-cased names, each with its list of values) and the body as text.
// A path /status/NNN answers with status NNN and the same JSON; a path /raw answers with the
// request's own body. It listens on 127.0.0.1 only.
// Run on its own: java stubs/EchoServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class EchoServer {
    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/", EchoServer::onExchange);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Echoing on http://127.0.0.1:" + args[0]);
    }

    private static void onExchange(HttpExchange exchange) throws IOException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final String path = exchange.getRequestURI().getPath();

        final boolean raw = path.equals("/raw");
        final int code = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;

        final StringBuilder headers = new StringBuilder();

        for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            headers.append(headers.length() == 0 ? "" : ",").append(quote(entry.getKey().toLowerCase())).append(":[");

            for (int i = 0; i < entry.getValue().size(); ++i)
                headers.append(i == 0 ? "" : ",").append(quote(entry.getValue().get(i)));

            headers.append(']');
        }

        final byte[] answer = raw ? body : ("{\"method\":" + quote(exchange.getRequestMethod())
                + ",\"path\":" + quote(path)
                + ",\"query\":" + quote(exchange.getRequestURI().getRawQuery())
                + ",\"headers\":{" + headers + "}"
                + ",\"body\":" + quote(new String(body, StandardCharsets.UTF_8)) + "}"
        ).getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", raw ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);

        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(answer);
        }
    }

    private static String quote(String text) {
        if (text == null)
            return "null";

        final StringBuilder result = new StringBuilder("\"");

        for (char chunk : text.toCharArray()) {
            if (chunk == '"' || chunk == '\\')
                result.append('\\').append(chunk);
            else if (chunk < 0x20)
                result.append(String.format("\\u%04x", (int) chunk));
            else
                result.append(chunk);
        }

        return result.append('"').toString();
    }
}
