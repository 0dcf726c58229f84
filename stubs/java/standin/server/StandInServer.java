/*
 * Stand-in: the servers this app talks to (game server, store server, identity server and the
 * sign-in service's resources) can't be had, so this one small loopback HTTP program plays them.
 * Each route is a stand-in of its own: GameServerStandIn, StoreServerStandIn,
 * IdentityServerStandIn, SignInServerStandIn. It binds 127.0.0.1 only.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer {
    /** The port the manifest settings and the store's host name point at. */
    public static final int PORT = 8089;

    private final HttpServer server;
    public final GameServerStandIn game = new GameServerStandIn();
    public final StoreServerStandIn store = new StoreServerStandIn();
    public final IdentityServerStandIn identity = new IdentityServerStandIn();
    public final SignInServerStandIn signIn = new SignInServerStandIn();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/game", game);
        server.createContext("/abi", store);
        server.createContext("/mmwlan", identity);
        server.createContext("/signin", signIn);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in server on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }

    /** Reads the whole request body. */
    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parses a query string or form body (a=1&b=2) into its decoded pairs. */
    static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null || query.length() == 0) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(key, value);
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                map.put(pair, "");
            }
        }
        return map;
    }

    /** The request's query and form-body values together. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> map = params(exchange.getRequestURI().getRawQuery());
        map.putAll(params(new String(body(exchange), "UTF-8")));
        return map;
    }

    /** Sends a 200 (or the given status) answer with the bytes as its body. */
    static void reply(HttpExchange exchange, int status, String contentType, byte[] data)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
