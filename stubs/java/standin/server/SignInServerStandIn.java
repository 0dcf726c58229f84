/*
 * Stand-in: the sign-in service's routes of StandInServer (/signin), for the meltavex sign-in SDK
 * stand-ins and ProfilePhotoView (manifest meta-data RENREN_SERVER and RENREN_IMG_URL_PREFIX point
 * here). It knows the users in `users` (account name -> uid; tests add them), issues access tokens
 * for them (/signin/token), takes tokens back (/signin/logout), answers the REST methods
 * users.getLoggedInUser, app.getInfo (the app's page `pageId`, 0 = none) and pages.becomeFan
 * (/signin/restserver), and serves each known user's profile photo as a PNG (/signin/gn?w=&h=&p=uid).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class SignInServerStandIn implements HttpHandler {
    /** Known users: account name -> uid. */
    public final Map<String, Long> users = new ConcurrentHashMap<String, Long>();
    /** Issued access tokens -> uid. */
    public final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
    /** Tokens given back through /signin/logout. */
    public final List<String> loggedOut = new CopyOnWriteArrayList<String>();
    /** Uids whose photo was asked for, in order. */
    public final List<Long> photoRequests = new CopyOnWriteArrayList<Long>();
    /** Uids that became fans of the app's page. */
    public final List<Long> fans = new CopyOnWriteArrayList<Long>();
    /** The app's home page on the service; 0 = none. */
    public volatile long pageId;

    private final Map<String, String> sessionKeys = new ConcurrentHashMap<String, String>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = StandInServer.params(exchange);
        if (path.equals("/signin/token")) {
            Long uid = p.get("account") == null ? null : users.get(p.get("account"));
            if (uid == null) {
                json(exchange, 403, "{\"error\":\"unknown account\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, uid);
            sessionKeys.put(token, UUID.randomUUID().toString().replace("-", ""));
            json(exchange, 200, "{\"access_token\":\"" + token + "\",\"scope\":\"" + esc(p.get("scope")) + "\"}");
        } else if (path.equals("/signin/logout")) {
            String token = p.get("access_token");
            if (token != null && tokens.remove(token) != null) {
                sessionKeys.remove(token);
                loggedOut.add(token);
            }
            json(exchange, 200, "{\"result\":1}");
        } else if (path.equals("/signin/restserver")) {
            rest(exchange, p);
        } else if (path.equals("/signin/gn")) {
            long uid = parse(p.get("p"));
            photoRequests.add(uid);
            if (!users.containsValue(uid)) {
                StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            int w = (int) Math.max(1, Math.min(parse(p.get("w")), 512));
            int h = (int) Math.max(1, Math.min(parse(p.get("h")), 512));
            StandInServer.reply(exchange, 200, "image/png", png(w, h, (int) (uid * 2654435761L)));
        } else {
            StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void rest(HttpExchange exchange, Map<String, String> p) throws IOException {
        String method = String.valueOf(p.get("method"));
        String token = p.get("access_token");
        Long uid = token == null ? null : tokens.get(token);
        if (method.equals("app.getInfo")) {
            json(exchange, 200, "{\"page_id\":" + pageId + "}");
        } else if (uid == null) {
            json(exchange, 403, "{\"error_code\":450,\"error_msg\":\"invalid access token\"}");
        } else if (method.equals("users.getLoggedInUser")) {
            json(exchange, 200, "{\"uid\":" + uid + ",\"session_key\":\"" + sessionKeys.get(token) + "\"}");
        } else if (method.equals("pages.becomeFan")) {
            boolean ok = pageId != 0 && parse(p.get("page_id")) == pageId;
            if (ok) {
                fans.add(uid);
            }
            json(exchange, 200, "{\"result\":" + (ok ? 1 : 0) + "}");
        } else {
            json(exchange, 400, "{\"error_code\":3,\"error_msg\":\"unknown method\"}");
        }
    }

    private static void json(HttpExchange exchange, int status, String s) throws IOException {
        StandInServer.reply(exchange, status, "application/json", s.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A w x h PNG of one RGB colour. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
