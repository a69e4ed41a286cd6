/*
 * Stand-in for the MyVoiceNation API that com.dalbebex.myvoicenation.MyVoiceNation signs in against
 * (MyVoiceNation.API_BASE_URL, http://api.example/apicall/). JDK only (com.sun.net.httpserver and
 * javax.crypto), no other library.
 *
 * It takes the client's form POST (app_id, version, message), Base64-decodes the message and
 * decrypts it as com.dalbebex.util.Crypt encrypted it (Triple DES, CBC, PKCS5 padding; the key is the
 * first 24 characters of Crypt's SHA-1 hex of the app's secret, the IV the first 8 characters of
 * Crypt's MD5 hex of that key), reads the JSON request inside ({"format":"json","request":...,
 * "timestamp":...}) and answers its commands from its own users:
 *   login?user=..&password=..   a known user with the right password gets a fresh token
 *   fblogin?auth_token=..       a Facebook token (the Facebook stand-in makes them locally) signs in
 *                               the MyVoiceNation user linked to it, made on first use
 * Answers are JSON: {"status":"OK","token":"..."} or {"status":"ERROR","error":"..."}.
 *
 * The app id and the app's secret are settings given to start(..) (or, for main, as arguments or
 * the system properties mvn.appId and mvn.secret); nothing secret is written here.
 *
 * Run: java -Djdk.net.hosts.file=stubs/hosts -Dmvn.appId=ID -Dmvn.secret=SECRET \
 *        com.dalbebex.stubs.MvnServer [port]        (port 80 by default, as the client's URL has none)
 * The hosts file maps api.example to 127.0.0.1 for the JVM that runs the client.
 */
package com.dalbebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MvnServer {

    /** The path of MyVoiceNation.API_BASE_URL. */
    public static final String PATH = "/apicall/";

    /** The stub's users (e-mail, password): the ones a login can name. */
    public static final String USER_READER = "reader@example.com";
    public static final String PASSWORD_READER = "citylights";
    public static final String USER_CRITIC = "critic@example.com";
    public static final String PASSWORD_CRITIC = "fourstars";

    private static final int MAX_BODY = 64 * 1024;
    private static final String UTF8 = "UTF-8";

    private final HttpServer server;
    private final ExecutorService executor;
    private final String appId;
    private final String secret;
    private final SecureRandom random = new SecureRandom();

    /** e-mail (lower case) -> password */
    private final Map<String, String> users = new ConcurrentHashMap<String, String>();
    /** issued MyVoiceNation token -> user */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** Facebook token -> linked MyVoiceNation user */
    private final ConcurrentHashMap<String, String> facebookUsers = new ConcurrentHashMap<String, String>();

    private MvnServer(HttpServer server, ExecutorService executor, String appId, String secret) {
        this.server = server;
        this.executor = executor;
        this.appId = appId;
        this.secret = secret;
        users.put(USER_READER, PASSWORD_READER);
        users.put(USER_CRITIC, PASSWORD_CRITIC);
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     * @param port the port, 0 for any free one (see getPort())
     * @param appId the app id the client posts as app_id (MyVoiceNation's apiAppId)
     * @param secret the app's secret the client encrypts with (MyVoiceNation's apiSecret)
     */
    public static MvnServer start(int port, String appId, String secret) throws IOException {
        if (appId == null || appId.length() == 0) {
            throw new IllegalArgumentException("appId is required");
        }
        if (secret == null || secret.length() == 0) {
            throw new IllegalArgumentException("secret is required");
        }
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "MvnServer");
                t.setDaemon(true);
                return t;
            }
        });
        final MvnServer mvn = new MvnServer(http, executor, appId, secret);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mvn.handle(exchange);
            }
        });
        http.setExecutor(executor);
        http.start();
        log("listening on http://127.0.0.1:" + mvn.getPort() + PATH + " for app " + appId);
        return mvn;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        log("stopped");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The API URL on this machine, for clients that do not go through the hosts file. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    /** True if the token was issued by this server (by login or fblogin). */
    public boolean isIssuedToken(String token) {
        return token != null && tokens.containsKey(token);
    }

    /** The user a token was issued to, or null. */
    public String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!PATH.equals(path) && !"/apicall".equals(path)) {
                send(exchange, 404, error("Not found: " + path));
                return;
            }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, error("Only POST is accepted"));
                return;
            }
            byte[] body = readBody(exchange.getRequestBody());
            if (body == null) {
                send(exchange, 413, error("Request too large"));
                return;
            }
            Charset charset = formCharset(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = parseForm(new String(body, "ISO-8859-1"), charset);
            Answer answer = answer(form);
            log(answer.logLine + " -> " + answer.httpStatus);
            send(exchange, answer.httpStatus, answer.json);
        } catch (RuntimeException e) {
            log("internal error: " + e);
            send(exchange, 500, error("Internal error"));
        } finally {
            exchange.close();
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BODY) {
                return null;
            }
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The charset of a form body: the Content-Type's charset parameter, else UTF-8. */
    private static Charset formCharset(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    String name = p.substring("charset=".length()).trim().replace("\"", "");
                    try {
                        return Charset.forName(name);
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName(UTF8);
    }

    /** application/x-www-form-urlencoded; the first value of a repeated name wins. */
    private static Map<String, String> parseForm(String body, Charset charset) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                name = URLDecoder.decode(name, charset.name());
                value = URLDecoder.decode(value, charset.name());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            } catch (IllegalArgumentException e) {
                continue; // malformed %-escape: the field is left out
            }
            if (!form.containsKey(name)) {
                form.put(name, value);
            }
        }
        return form;
    }

    // ---------------------------------------------------------------------------------------------
    // The API

    private static final class Answer {
        final int httpStatus;
        final String json;
        final String logLine;

        Answer(int httpStatus, String json, String logLine) {
            this.httpStatus = httpStatus;
            this.json = json;
            this.logLine = logLine;
        }
    }

    private static Answer refuse(int httpStatus, String message) {
        return new Answer(httpStatus, error(message), "refused: " + message);
    }

    private Answer answer(Map<String, String> form) {
        String postedAppId = form.get("app_id");
        String version = form.get("version");
        String message = form.get("message");
        if (postedAppId == null || postedAppId.length() == 0) {
            return refuse(400, "Missing app_id");
        }
        if (version == null || version.length() == 0) {
            return refuse(400, "Missing version");
        }
        if (message == null || message.length() == 0) {
            return refuse(400, "Missing message");
        }
        if (!appId.equals(postedAppId)) {
            return refuse(403, "Unknown app_id");
        }

        byte[] encrypted;
        try {
            encrypted = Base64.getDecoder().decode(message.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return refuse(400, "The message is not valid Base64");
        }
        String plain;
        try {
            plain = decryptTripleDesCbc(encrypted, sha1Hex(secret).substring(0, 24));
        } catch (Exception e) {
            return refuse(400, "The message could not be decrypted");
        }

        Object parsed;
        try {
            parsed = new JsonReader(plain).readDocument();
        } catch (IllegalArgumentException e) {
            return refuse(400, "The message is not JSON");
        }
        if (!(parsed instanceof Map)) {
            return refuse(400, "The message is not a JSON object");
        }
        Map<?, ?> msg = (Map<?, ?>) parsed;
        Object format = msg.get("format");
        if (format != null && !"json".equals(format)) {
            return refuse(400, "Unsupported format");
        }
        Object timestamp = msg.get("timestamp");
        boolean goodTimestamp = timestamp instanceof String ? ((String) timestamp).matches("\\d+")
                : timestamp instanceof Double && (Double) timestamp >= 0 && (Double) timestamp == Math.floor((Double) timestamp);
        if (!goodTimestamp) {
            return refuse(400, "Missing or bad timestamp");
        }
        Object request = msg.get("request");
        if (!(request instanceof String) || ((String) request).length() == 0) {
            return refuse(400, "Missing request");
        }
        return command((String) request, version);
    }

    private Answer command(String request, String version) {
        int q = request.indexOf('?');
        String command = q < 0 ? request : request.substring(0, q);
        String query = q < 0 ? "" : request.substring(q + 1);

        if ("login".equals(command)) {
            // The client puts user and password in as typed (not URL-encoded), user first: the
            // password is everything after the first "&password=".
            String user = null;
            String password = null;
            int sep = query.indexOf("&password=");
            if (query.startsWith("user=") && sep >= 0) {
                user = query.substring("user=".length(), sep);
                password = query.substring(sep + "&password=".length());
            }
            if (user == null || user.trim().length() == 0 || password.length() == 0) {
                return new Answer(200, error("Please enter your e-mail and password."),
                        "login without user or password (v" + version + ")");
            }
            String key = user.trim().toLowerCase(Locale.ROOT);
            String known = users.get(key);
            if (known == null || !constantTimeEquals(known, password)) {
                return new Answer(200, error("Invalid e-mail or password."),
                        "login " + key + " failed (v" + version + ")");
            }
            return new Answer(200, ok(issueToken(key)), "login " + key + " OK (v" + version + ")");
        }

        if ("fblogin".equals(command)) {
            String fbToken = query.startsWith("auth_token=") ? query.substring("auth_token=".length()) : "";
            if (fbToken.length() == 0) {
                return new Answer(200, error("Missing Facebook auth token."), "fblogin without token");
            }
            if (!fbToken.matches("[A-Za-z0-9._|-]{8,512}")) {
                return new Answer(200, error("Invalid Facebook auth token."), "fblogin with bad token");
            }
            String user = facebookUsers.get(fbToken);
            if (user == null) {
                user = "facebook:" + randomHex(6);
                String earlier = facebookUsers.putIfAbsent(fbToken, user);
                if (earlier != null) {
                    user = earlier;
                }
            }
            return new Answer(200, ok(issueToken(user)), "fblogin " + user + " OK (v" + version + ")");
        }

        return new Answer(200, error("Unknown request: " + command), "unknown command " + command);
    }

    private String issueToken(String user) {
        String token = randomHex(20);
        tokens.put(token, user);
        return token;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static boolean constantTimeEquals(String a, String b) {
        try {
            return MessageDigest.isEqual(a.getBytes(UTF8), b.getBytes(UTF8));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Crypto, as com.dalbebex.util.Crypt does it

    /** Triple DES CBC with PKCS5 padding; key and IV made from the key string as Crypt makes them. */
    static String decryptTripleDesCbc(byte[] encrypted, String key) throws Exception {
        if (key.length() > 24) {
            key = key.substring(0, 24);
        }
        byte[] keyBytes = key.getBytes(UTF8);
        byte[] ivBytes = md5Hex(key).substring(0, 8).getBytes(UTF8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"), new IvParameterSpec(ivBytes));
        return new String(cipher.doFinal(encrypted), UTF8);
    }

    static String sha1Hex(String text) throws Exception {
        return hex(text, "SHA1");
    }

    static String md5Hex(String text) throws Exception {
        return hex(text, "MD5");
    }

    /**
     * Crypt's hex digest: BigInteger hex, left-padded with zeros to 32 characters only (so a SHA-1
     * whose hex starts with zeros comes out shorter than 40 characters; the key follows it).
     */
    private static String hex(String text, String algorithm) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF8));
        String h = new BigInteger(1, digest).toString(16);
        while (h.length() < 32) {
            h = "0" + h;
        }
        return h;
    }

    // ---------------------------------------------------------------------------------------------
    // JSON

    static String ok(String token) {
        return "{\"status\":\"OK\",\"token\":" + quote(token) + "}";
    }

    static String error(String message) {
        return "{\"status\":\"ERROR\",\"error\":" + quote(message) + "}";
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** A small strict JSON reader: objects (Map), arrays (List), strings, numbers (Double), booleans, null. */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object readDocument() {
            Object v = value();
            space();
            if (i != s.length()) {
                throw fail("trailing characters");
            }
            return v;
        }

        private Object value() {
            space();
            if (i >= s.length()) {
                throw fail("unexpected end");
            }
            char c = s.charAt(i);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return literal("true", Boolean.TRUE);
                case 'f': return literal("false", Boolean.FALSE);
                case 'n': return literal("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        return number();
                    }
                    throw fail("unexpected " + c);
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            i++; // {
            space();
            if (peek() == '}') {
                i++;
                return map;
            }
            while (true) {
                space();
                if (peek() != '"') {
                    throw fail("expected a name");
                }
                String name = string();
                space();
                expect(':');
                map.put(name, value());
                space();
                char c = next();
                if (c == '}') {
                    return map;
                }
                if (c != ',') {
                    throw fail("expected , or }");
                }
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<Object>();
            i++; // [
            space();
            if (peek() == ']') {
                i++;
                return list;
            }
            while (true) {
                list.add(value());
                space();
                char c = next();
                if (c == ']') {
                    return list;
                }
                if (c != ',') {
                    throw fail("expected , or ]");
                }
            }
        }

        private String string() {
            i++; // "
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = next();
                if (c == '"') {
                    return sb.toString();
                }
                if (c < 0x20) {
                    throw fail("control character in string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw fail("short \\u escape");
                        }
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException x) {
                            throw fail("bad \\u escape");
                        }
                        i += 4;
                        break;
                    default:
                        throw fail("bad escape \\" + e);
                }
            }
        }

        private Double number() {
            int start = i;
            if (peek() == '-') {
                i++;
            }
            while (i < s.length() && "0123456789.eE+-".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (!n.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?")) {
                throw fail("bad number " + n);
            }
            return Double.valueOf(n);
        }

        private Object literal(String word, Object v) {
            if (!s.startsWith(word, i)) {
                throw fail("bad literal");
            }
            i += word.length();
            return v;
        }

        private void space() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
        }

        private char peek() {
            return i < s.length() ? s.charAt(i) : '\0';
        }

        private char next() {
            if (i >= s.length()) {
                throw fail("unexpected end");
            }
            return s.charAt(i++);
        }

        private void expect(char c) {
            if (next() != c) {
                throw fail("expected " + c);
            }
        }

        private IllegalArgumentException fail(String why) {
            return new IllegalArgumentException("JSON: " + why + " at " + i);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static void log(String line) {
        System.err.println("[MvnServer] " + line);
    }

    /**
     * Usage: MvnServer [port [appId [secret]]]; appId and secret may come from the system properties
     * mvn.appId and mvn.secret instead. The port is 80 by default.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("mvn.port", 80);
        String appId = args.length > 1 ? args[1] : System.getProperty("mvn.appId");
        String secret = args.length > 2 ? args[2] : System.getProperty("mvn.secret");
        if (appId == null || secret == null) {
            System.err.println("usage: java [-Dmvn.appId=ID -Dmvn.secret=SECRET] com.dalbebex.stubs.MvnServer"
                    + " [port [appId [secret]]]");
            System.exit(2);
        }
        final MvnServer mvn = start(port, appId, secret);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                mvn.stop();
                stopped.countDown();
            }
        }));
        stopped.await();
    }
}
