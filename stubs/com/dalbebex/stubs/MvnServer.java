/*
 * Stand-in for the MyVoiceNation API that com.dalbebex.myvoicenation.MyVoiceNation signs in against
 * (MyVoiceNation.API_BASE_URL, http://api.example/apicall/), on the JDK alone.
 *
 * It takes the client's form POST (app_id, version, message), Base64-decodes the message, decrypts
 * it as com.dalbebex.util.Crypt encrypted it (Triple DES CBC; the key is the first 24 characters of
 * Crypt's SHA-1 hex of the app's secret, the IV the first 8 of Crypt's MD5 hex of that key), reads
 * the request inside and answers from its own users:
 *   login?user=..&password=..   (values URL-encoded) a known user with the right password gets a fresh token
 *   fblogin?auth_token=..       a Facebook token signs in the user linked to it, made on first use
 * Answers: {"status":"OK","token":"..."} or {"status":"ERROR","error":"..."}.
 * The app id and secret are settings given to start(..) (for main: arguments).
 * A run maps api.example to this machine with -Djdk.net.hosts.file=stubs/hosts.
 */
package com.dalbebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MvnServer {

    public static final String USER_READER = "reader@example.com";
    public static final String PASSWORD_READER = "citylights";
    public static final String USER_CRITIC = "critic@example.com";
    public static final String PASSWORD_CRITIC = "four+stars&more=";

    private static final Pattern REQUEST = Pattern.compile("\"request\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final String appId;
    private final String secret;
    private final Map<String, String> users = new HashMap<String, String>();
    /** issued token -> user */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** Facebook token -> linked user */
    private final Map<String, String> facebookUsers = new ConcurrentHashMap<String, String>();

    private MvnServer(HttpServer server, String appId, String secret) {
        this.server = server;
        this.appId = appId;
        this.secret = secret;
        users.put(USER_READER, PASSWORD_READER);
        users.put(USER_CRITIC, PASSWORD_CRITIC);
    }

    /** Starts the stand-in on 127.0.0.1:port for the app with this id and secret. */
    public static MvnServer start(int port, String appId, String secret) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        final MvnServer mvn = new MvnServer(http, appId, secret);
        http.createContext("/apicall/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mvn.handle(exchange);
            }
        });
        http.setExecutor(Executors.newFixedThreadPool(2));
        http.start();
        return mvn;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The user a token was issued to, or null. */
    public String userOfToken(String token) {
        return tokens.get(token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String json;
        int status = 200;
        try {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            if (!appId.equals(form.get("app_id"))) {
                status = 403;
                json = error("Unknown app_id");
            } else {
                String plain = decrypt(Base64.getDecoder().decode(form.get("message")),
                        hex(secret, "SHA1").substring(0, 24));
                Matcher m = REQUEST.matcher(plain);
                json = m.find() ? command(m.group(1).replaceAll("\\\\(.)", "$1")) : error("Missing request");
            }
        } catch (Exception e) {
            status = 400;
            json = error("Bad request");
        }
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String command(String request) throws IOException {
        if (request.startsWith("login?user=")) {
            // The client URL-encodes user and password, as query values are.
            int sep = request.indexOf("&password=");
            String user = sep < 0 ? "" : URLDecoder.decode(request.substring("login?user=".length(), sep), "UTF-8")
                    .trim().toLowerCase();
            String password = sep < 0 ? "" : URLDecoder.decode(request.substring(sep + "&password=".length()), "UTF-8");
            if (user.length() == 0 || password.length() == 0) {
                return error("Please enter your e-mail and password.");
            }
            return password.equals(users.get(user)) ? ok(user) : error("Invalid e-mail or password.");
        }
        if (request.startsWith("fblogin?auth_token=")) {
            String fbToken = request.substring("fblogin?auth_token=".length());
            if (fbToken.length() == 0) {
                return error("Missing Facebook auth token.");
            }
            if (!facebookUsers.containsKey(fbToken)) {
                facebookUsers.put(fbToken, "facebook:" + UUID.randomUUID());
            }
            return ok(facebookUsers.get(fbToken));
        }
        return error("Unknown request: " + request);
    }

    private String ok(String user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return "{\"status\":\"OK\",\"token\":\"" + token + "\"}";
    }

    private static String error(String message) {
        return "{\"status\":\"ERROR\",\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** Decrypts as Crypt encrypts: Triple DES CBC, PKCS5 padding, IV from the key's MD5 hex. */
    private static String decrypt(byte[] encrypted, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "DESede"),
                new IvParameterSpec(hex(key, "MD5").substring(0, 8).getBytes("UTF-8")));
        return new String(cipher.doFinal(encrypted), "UTF-8");
    }

    /** Crypt's hex digest: left-padded with zeros to the digest's full length. */
    private static String hex(String text, String algorithm) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
        String h = new BigInteger(1, digest).toString(16);
        while (h.length() < digest.length * 2) {
            h = "0" + h;
        }
        return h;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Usage: MvnServer port appId secret */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }
}
