/*
 * ServiceStandIn: a plain local stand-in for the verification (sign-in) service, for tests only.
 * It is NOT the real service: it checks nothing beyond the request shapes, keeps everything in
 * memory and forgets it when stopped. It answers, on 127.0.0.1 only, the four calls the library
 * makes (any Host header; all production and debug host names reach it via stubs/service/hosts):
 *   1. GET  /api/v1/oauth2/authorization?client_id=..  -> 302 Location: https://api.example/callback?oauth2_id=..
 *   2. POST /api/v1/authentication/sdk-authentication-request-task (JobRequest JSON) -> 200 {"job_id":".."}
 *   3. POST /api/v1/authentication/sdk-authentication-request-status {"job_id":".."} -> 200
 *        {"access_token":"..","token_type":"Bearer","result_note":"Success","result_code":1}
 *   4. POST /api/v1/oauth2/authorize-client?oauth2_id=.. + "Authorization: Bearer <token>"
 *        -> 302 Location: https://api.example/callback?code=..
 * Refusals: 4xx with {"error":".."} (calls 1, 3, 4) or {"detail":[{"msg":".."}]} (call 2).
 *
 * Start (JDK 17+, JDK classes only; port 443 needs root):
 *   java stubs/service/ServiceStandIn.java [port=443] [keystore=<tmp>/service-standin/server.p12] [password=changeit]
 * If the keystore file is missing it is made with the JDK's keytool (RSA 2048, self-signed, SAN
 * for all host names, localhost and 127.0.0.1); a trust store for clients, truststore.p12 (PKCS12,
 * same password, at least 6 characters), is written next to it. Prints "stand-in ready on
 * 127.0.0.1:<port>" once it is listening; runs until the process is stopped.
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public class ServiceStandIn {
    static final List<String> HOSTS = List.of("api.example", "debug-api.example", "api-debug.example",
            "sdk-auth.example", "staging.sdk-auth.example", "staging-api.example", "localhost");
    static final String CALLBACK = "https://api.example/callback";
    static final SecureRandom RANDOM = new SecureRandom();

    record Job(String clientId, String externalId, String oauth2Id) {}
    static final Set<String> oauth2Ids = ConcurrentHashMap.newKeySet();
    static final Map<String, Job> jobs = new ConcurrentHashMap<>();          // job_id -> job
    static final Map<String, String> tokenOfJob = new ConcurrentHashMap<>(); // job_id -> access token
    static final Map<String, String> codes = new ConcurrentHashMap<>();      // code -> oauth2_id

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path keystore = Path.of(args.length > 1 ? args[1]
                : System.getProperty("java.io.tmpdir") + "/service-standin/server.p12").toAbsolutePath();
        char[] password = (args.length > 2 ? args[2] : "changeit").toCharArray();
        ensureStores(keystore, keystore.resolveSibling("truststore.p12"), new String(password));

        KeyStore ks = KeyStore.getInstance(keystore.toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ServiceStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in ready on 127.0.0.1:" + port);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        try {
            switch (path) {
                case "/api/v1/oauth2/authorization" -> { if (allowed(ex, "GET")) authorization(ex); }
                case "/api/v1/authentication/sdk-authentication-request-task" -> { if (allowed(ex, "POST")) task(ex); }
                case "/api/v1/authentication/sdk-authentication-request-status" -> { if (allowed(ex, "POST")) status(ex); }
                case "/api/v1/oauth2/authorize-client" -> { if (allowed(ex, "POST")) authorizeClient(ex); }
                default -> send(ex, 404, error("not found: " + path));
            }
            System.out.println(method + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + ex.getResponseCode());
        } catch (Exception e) {
            System.out.println(method + " " + path + " failed: " + e);
            if (ex.getResponseCode() < 0) send(ex, 500, "stand-in failure: " + e);
        } finally {
            ex.close();
        }
    }

    static boolean allowed(HttpExchange ex, String method) throws IOException {
        boolean ok = ex.getRequestMethod().equals(method);
        if (!ok) send(ex, 405, error("method not allowed, use " + method));
        return ok;
    }

    static void authorization(HttpExchange ex) throws IOException {
        String clientId = query(ex).get("client_id");
        if (clientId == null || clientId.isBlank()) { send(ex, 400, error("client_id is required")); return; }
        String id = UUID.randomUUID().toString();
        oauth2Ids.add(id);
        redirect(ex, CALLBACK + "?oauth2_id=" + id);
    }

    static void task(HttpExchange ex) throws IOException {
        Object body;
        try { body = Json.parse(readBody(ex)); } catch (RuntimeException e) { send(ex, 422, detail("body is not valid JSON")); return; }
        if (!(body instanceof Map)) { send(ex, 422, detail("body must be a JSON object")); return; }
        if (blank(field(body, "pinfl")) && blank(field(body, "pass_data"))) {
            send(ex, 422, detail("pinfl or pass_data is required")); return;
        }
        if (!isPng(field(body, "photo_from_camera", "front"))) {
            send(ex, 422, detail("photo_from_camera.front must be a base64 PNG data URL")); return;
        }
        String jobId = UUID.randomUUID().toString();
        jobs.put(jobId, new Job(field(body, "client_id"), field(body, "external_id"), field(body, "oauth2_id")));
        send(ex, 200, "{\"job_id\":" + quote(jobId) + "}");
    }

    static void status(HttpExchange ex) throws IOException {
        String jobId;
        try { jobId = field(Json.parse(readBody(ex)), "job_id"); } catch (RuntimeException e) { jobId = null; }
        if (jobId == null || !jobs.containsKey(jobId)) { send(ex, 404, error("unknown job_id")); return; }
        String token = tokenOfJob.computeIfAbsent(jobId, j -> randomToken());
        send(ex, 200, "{\"access_token\":" + quote(token) + ",\"token_type\":\"Bearer\","
                + "\"result_note\":\"Success\",\"result_code\":1}");
    }

    static void authorizeClient(HttpExchange ex) throws IOException {
        String oauth2Id = query(ex).get("oauth2_id");
        if (oauth2Id == null || !oauth2Ids.contains(oauth2Id)) { send(ex, 404, error("unknown oauth2_id")); return; }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokenOfJob.containsValue(auth.substring(7))) {
            send(ex, 401, error("invalid or unknown access token")); return;
        }
        String code = randomToken();
        codes.put(code, oauth2Id);
        redirect(ex, CALLBACK + "?code=" + code);
    }

    // ---- photo check: data:image/png;base64,<base64 with possible line breaks> -> PNG signature
    static boolean isPng(String front) {
        if (front == null) return false;
        int comma = front.indexOf(',');
        if (!front.startsWith("data:") || comma < 0 || !front.substring(0, comma).endsWith(";base64")) return false;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(front.substring(comma + 1));
            byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
            return bytes.length > sig.length && Arrays.equals(Arrays.copyOf(bytes, sig.length), sig);
        } catch (IllegalArgumentException e) { return false; }
    }

    // ---- HTTP helpers
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            m.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    static String readBody(HttpExchange ex) throws IOException { return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static String error(String msg) { return "{\"error\":" + quote(msg) + "}"; }
    static String detail(String msg) { return "{\"detail\":[{\"msg\":" + quote(msg) + "}]}"; }
    static boolean blank(String s) { return s == null || s.isBlank(); }

    static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- tiny JSON: quote a string; parse into Map / List / String / Double / Boolean / null
    static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; } // own text only

    /** The string at the given key path, or null if absent or not a string. */
    static String field(Object json, String... path) {
        for (String key : path) json = json instanceof Map<?, ?> m ? m.get(key) : null;
        return json instanceof String s ? s : null;
    }

    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing data");
            return v;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + i); }

        Object value() {
            ws();
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(start, i);
            return w.equals("null") ? null : w.equals("true") || w.equals("false") ? (Object) Boolean.valueOf(w)
                    : Double.valueOf(w); // NumberFormatException is an IllegalArgumentException
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n'); case 'r' -> sb.append('\r'); case 't' -> sb.append('\t');
                    case 'b' -> sb.append('\b'); case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e); // \" \\ \/
                }
            }
            return sb.toString();
        }
    }

    // ---- key material, made once with the JDK's keytool
    static void ensureStores(Path keystore, Path truststore, String pw) throws Exception {
        if (!Files.exists(keystore)) {
            Files.createDirectories(keystore.getParent());
            Files.deleteIfExists(truststore);
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOSTS) san.append("dns:").append(h).append(',');
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api.example", "-ext", san + "ip:127.0.0.1", "-keystore", keystore.toString(),
                    "-storetype", "PKCS12", "-storepass", pw, "-keypass", pw);
        }
        if (!Files.exists(truststore)) {
            Path cert = keystore.resolveSibling("standin.cer");
            keytool("-exportcert", "-alias", "standin", "-keystore", keystore.toString(), "-storetype", "PKCS12",
                    "-storepass", pw, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
                    "-keystore", truststore.toString(), "-storetype", "PKCS12", "-storepass", pw);
            Files.deleteIfExists(cert);
        }
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", cmd) + "\n" + out);
    }
}
