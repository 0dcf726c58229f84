/*
 * Stand-in: the game server's routes of StandInServer (the real game server can't be had).
 * /game/statistics records each statistics call's values; /game/version answers "flag|url" (flag 1
 * and the update address when its current version is newer than the "v" sent, else "0|");
 * /game/update serves the update file (an archive naming its version); /game/order creates an
 * order from the request's values and answers {"result":{"orderNo","amount","desc"}}.
 * Tests may hold the version answer behind a gate, or set its body.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServerStandIn implements HttpHandler {
    /** The version this server offers; tests may set it. */
    public volatile String currentVersion = "2.6.0";
    /** When set, the version answer waits for it to open, at most 5 s. */
    public volatile CountDownLatch versionGate;
    /** When set, the version route answers this body. */
    public volatile String versionAnswer;
    /** The values of every statistics call, in arrival order. */
    public final List<Map<String, String>> statistics = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The order numbers handed out. */
    public final List<String> orders = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger nextOrder = new AtomicInteger(1);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = StandInServer.params(exchange);
        if (path.equals("/game/statistics")) {
            statistics.add(p);
            StandInServer.reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/game/version")) {
            String answer = "0|";
            if (newer(currentVersion, p.get("v"))) {
                answer = "1|http://" + exchange.getRequestHeaders().getFirst("Host") + "/game/update";
            }
            if (versionAnswer != null) {
                answer = versionAnswer;
            }
            try {
                if (versionGate != null) {
                    versionGate.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            StandInServer.reply(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/game/update")) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(file);
            zip.putNextEntry(new ZipEntry("version"));
            zip.write(currentVersion.getBytes(StandardCharsets.UTF_8));
            zip.close();
            StandInServer.reply(exchange, 200, "application/vnd.android.package-archive", file.toByteArray());
        } else if (path.equals("/game/order") && p.get("amount") != null) {
            String orderNo = p.get("channel") + "-" + p.get("playerid") + "-" + nextOrder.getAndIncrement();
            orders.add(orderNo);
            String json = "{\"result\":{\"orderNo\":\"" + orderNo + "\",\"amount\":\"" + p.get("amount")
                    + "\",\"desc\":\"" + p.get("des") + "\"}}";
            StandInServer.reply(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else {
            StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** True when version a is above version b, comparing the dotted numbers in turn. */
    static boolean newer(String a, String b) {
        if (b == null) {
            return false;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int v = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (u != v) {
                return u > v;
            }
        }
        return false;
    }
}
