/*
 * Stand-in: the store's billing server (NetworkConfig.getAbiUrl, route /abi of StandInServer).
 * It reads the MsgType and fields of each request XML and answers in the form the client's
 * parsers read. It sells nothing: it keeps no orders and never grants a license.
 * - AppDeclarationReq: the application's copyright declaration. At start-up it makes an RSA key
 *   and a self-signed certificate; the declaration carries that certificate (CIDC key) and real
 *   SHA1withRSA signatures of its parts (CIDC cert, TAAC certificate). No AppID -> ReturnCode 1,
 *   no declaration.
 * - Trusted2AuthReq (license): ReturnCode 2, not ordered, with a new SessionID and OrderID.
 * - Trusted2SubscribeReq (order): unknown SessionID -> 11; no CheckAnswer yet -> 1 with a CheckID
 *   and a check-code image (PNG, Base64); with an answer -> 18, the user can't buy (unpaid).
 * - Trusted2UnsubscribeReq: ReturnCode 2, no such order.
 * Every request's fields are kept in requests for tests.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class StoreServerStandIn implements HttpHandler {
    private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
    /** Lit segments (a..g as bits 0..6) of the digits 0..9 in the check-code image. */
    private static final int[] SEGMENTS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };

    /** The fields (element name -> text) of every request received, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

    private final SecureRandom random = new SecureRandom();
    private final KeyPair key;
    private final String certificate;
    /** Open sessions: SessionID -> the check code asked for ("" until asked). */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> programIds = new ConcurrentHashMap<String, String>();

    public StoreServerStandIn() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024, random);
            key = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
            certGenerator.setSerialNumber(BigInteger.valueOf(now));
            certGenerator.setIssuerDN(new X509Name("C=CN, CN=store stand-in"));
            certGenerator.setSubjectDN(new X509Name("C=CN, CN=store stand-in"));
            certGenerator.setNotBefore(new Date(now - 60000));
            certGenerator.setNotAfter(new Date(now + 365L * 24 * 60 * 60 * 1000));
            certGenerator.setPublicKey(key.getPublic());
            certGenerator.setSignatureAlgorithm("SHA1withRSA");
            X509Certificate cert = certGenerator.generate(key.getPrivate(), random);
            certificate = Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Matcher m = FIELD.matcher(new String(StandInServer.body(exchange), "UTF-8"));
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        requests.add(fields);
        String type = String.valueOf(fields.get("MsgType"));
        String answer;
        try {
            if (type.equals("AppDeclarationReq")) {
                answer = declaration(fields.get("AppID"));
            } else if (type.equals("Trusted2AuthReq")) {
                String sessionId = id();
                sessions.put(sessionId, "");
                answer = answer("Trusted2AuthResp", "<ReturnCode>2</ReturnCode><SessionID>" + sessionId
                        + "</SessionID><OrderID>" + id() + "</OrderID>");
            } else if (type.equals("Trusted2SubscribeReq")) {
                answer = answer("Trusted2SubscribeResp", subscribe(fields));
            } else if (type.equals("Trusted2UnsubscribeReq")) {
                answer = answer("Trusted2UnsubscribeResp", "<ReturnCode>2</ReturnCode>");
            } else {
                StandInServer.reply(exchange, 400, "text/plain", new byte[0]);
                return;
            }
        } catch (Exception e) {
            StandInServer.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            return;
        }
        StandInServer.reply(exchange, 200, "text/xml", answer.getBytes("UTF-8"));
    }

    private String subscribe(Map<String, String> fields) throws IOException {
        String sessionId = fields.get("SessionID");
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            return "<ReturnCode>11</ReturnCode>";
        }
        String answer = fields.get("CheckAnswer");
        if (answer == null || answer.length() == 0) {
            String code = String.valueOf(1000 + random.nextInt(9000));
            sessions.put(sessionId, code);
            return "<ReturnCode>1</ReturnCode><CheckID>" + id() + "</CheckID><CheckCode>"
                    + Base64.getEncoder().encodeToString(image(code)) + "</CheckCode>";
        }
        return "<ReturnCode>18</ReturnCode>";
    }

    /**
     * The declaration: programdata, then the developer's and the content's signatures, then CIDC
     * (the certificate and its signature of programdata..developerSignature) and TAAC (the
     * signature of programdata..contentSignature).
     */
    private String declaration(String appId) throws Exception {
        if (appId == null || appId.length() == 0) {
            return answer("AppDeclarationResp", "<ReturnCode>1</ReturnCode>");
        }
        String programId = programIds.get(appId);
        if (programId == null) {
            programId = id();
            programIds.put(appId, programId);
        }
        String programData = "<programdata><AppID>" + appId + "</AppID><programId>" + programId
                + "</programId></programdata>";
        String developer = programData + "<developerSignature>" + sign(programData) + "</developerSignature>";
        String content = developer + "<contentSignature>" + sign(developer) + "</contentSignature>";
        return answer("AppDeclarationResp", "<ReturnCode>0</ReturnCode>" + content
                + "<CIDC><key>" + certificate + "</key><cert>" + sign(developer) + "</cert></CIDC>"
                + "<TAAC><certificate>" + sign(content) + "</certificate></TAAC>");
    }

    private String sign(String text) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** The code drawn as seven-segment digits, PNG. */
    private static byte[] image(String code) throws IOException {
        BufferedImage image = new BufferedImage(code.length() * 14 + 4, 24, BufferedImage.TYPE_INT_RGB);
        int[][] bars = { { 2, 0, 8, 2 }, { 10, 2, 2, 8 }, { 10, 12, 2, 8 }, { 2, 20, 8, 2 },
                { 0, 12, 2, 8 }, { 0, 2, 2, 8 }, { 2, 10, 8, 2 } };
        for (int i = 0; i < code.length(); i++) {
            int lit = SEGMENTS[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((lit >> s & 1) != 0) {
                    int[] bar = bars[s];
                    for (int x = 0; x < bar[2]; x++) {
                        for (int y = 0; y < bar[3]; y++) {
                            image.setRGB(4 + i * 14 + bar[0] + x, 1 + bar[1] + y, 0xffffff);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String id() {
        return new BigInteger(64, random).toString(16).toUpperCase();
    }

    private static String answer(String type, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + type + "><MsgType>" + type
                + "</MsgType><Version>1.0.0</Version>" + body + "</" + type + ">";
    }
}
