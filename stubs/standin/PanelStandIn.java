/*
 * Stand-in for the panel, a device that is not rebuilt here. It serves the panel's JSON-RPC
 * 2.0 service at /remote/json-rpc, methods com.bje.cp.sys.mobile.ConnectionManager/<name>, on
 * a plain port and on a TLS port that needs a client certificate, with its state held in memory
 * from panel-data.json. It makes its own key and certificate when it starts, and issues client
 * certificates for PKCS10 requests (any pin is taken). Loopback only.
 *
 *   java standin.PanelStandIn [plainPort] [securedPort]    (default 8080 8443)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import test.bje.cp.mobiletool.TrustManagerImpl;

public class PanelStandIn {

    private static final String PREFIX = "com.bje.cp.sys.mobile.ConnectionManager/";
    private static final String SESSION = "JSESSIONID=";
    private static final char[] STORE_PASS = "panel".toCharArray();

    private final JSONObject data;
    private final JSONObject gaValues;
    private final LinkedList<JSONObject> events = new LinkedList<>();
    private final Map<String, String> pairedBySession = new HashMap<>();
    private String cloudUser = null;
    private String cloudPass = null;
    private final X500Name name = new X500Name("CN=panel stand-in");
    private final KeyPair key;
    private final HttpServer plain;
    private final HttpsServer secured;

    public PanelStandIn(int plainPort, int securedPort) throws Exception {
        try (InputStream in = PanelStandIn.class.getResourceAsStream("panel-data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        gaValues = data.getJSONObject("gaValues");

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("panel", key.getPrivate(), STORE_PASS, new Certificate[] {issue(name, key.getPublic())});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASS);
        // the client's trust manager takes any server certificate; this one takes any client
        // certificate whose key the handshake proves
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), new TrustManager[] {new TrustManagerImpl()}, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        plain = serve(HttpServer.create(new InetSocketAddress(loopback, plainPort), 0));
        secured = HttpsServer.create(new InetSocketAddress(loopback, securedPort), 0);
        secured.setHttpsConfigurator(new HttpsConfigurator(tls) {
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        serve(secured);
    }

    private <S extends HttpServer> S serve(S server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public int plainPort() {
        return plain.getAddress().getPort();
    }

    public int securedPort() {
        return secured.getAddress().getPort();
    }

    public void stop() {
        plain.stop(0);
        secured.stop(0);
    }

    private X509Certificate issue(X500Name subject, PublicKey publicKey) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                new BigInteger(63, new SecureRandom()), new Date(now), new Date(now + 365L * 24 * 3600 * 1000),
                subject, publicKey).build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session;
        if (cookie != null && cookie.contains(SESSION)) {
            session = cookie.substring(cookie.indexOf(SESSION) + SESSION.length()).split(";")[0].trim();
        }
        else {
            session = UUID.randomUUID().toString();
        }
        // every answer names its session, since the client takes the id of each answer
        exchange.getResponseHeaders().add("Set-Cookie", SESSION + session + "; Path=/");

        int code = 200;
        byte[] body;
        if ("GET".equals(exchange.getRequestMethod())) {
            body = "panel stand-in".getBytes(StandardCharsets.UTF_8);
        }
        else if (!"/remote/json-rpc".equals(exchange.getRequestURI().getPath())) {
            code = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        else {
            String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            body = answer(request, session).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String text, String session) {
        JSONObject answer = new JSONObject().put("jsonrpc", "2.0");
        JSONObject request;
        try {
            request = new JSONObject(text);
        }
        catch (JSONException e) {
            return answer.put("id", JSONObject.NULL).put("error", error(-32700, "Parse error: " + e.getMessage()));
        }
        answer.put("id", request.opt("id"));
        String method = request.optString("method");
        Object p = request.opt("params");
        JSONArray params = p instanceof JSONArray ? (JSONArray) p : new JSONArray();
        if (p != null && !(p instanceof JSONArray)) {
            params.put(p);
        }
        System.out.println("[panel] " + method + " " + params);

        try {
            Object result = method.startsWith(PREFIX) ? call(method.substring(PREFIX.length()), params, session) : null;
            if (result == null) {
                return answer.put("error", error(-32601, "Method not found: " + method));
            }
            return answer.put("result", result);
        }
        catch (Exception e) {
            return answer.put("error", error(-32602, "Invalid params: " + e.getMessage()));
        }
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** Answers the method's result, or null for an unknown method. */
    private synchronized Object call(String name, JSONArray params, String session) throws Exception {
        JSONArray configs = data.getJSONArray("configs");
        switch (name) {
            case "getInfo":
                return new JSONObject(data.getJSONObject("info").toMap())
                        .put("pairedDevices", new JSONArray(new LinkedHashSet<>(pairedBySession.values())));
            case "keepAlive":
                return true;
            case "pair":
                pairedBySession.put(session, params.getString(0));
                return true;
            case "unregister":
                return pairedBySession.remove(session) != null;
            case "getAllConfigs":
                return configs;
            case "getTypes":
                LinkedHashSet<Object> types = new LinkedHashSet<>();
                for (int i = 0; i < configs.length(); i++) {
                    types.add(configs.getJSONObject(i).get("type"));
                }
                return new JSONArray(types);
            case "getConfigsTimestamps":
                JSONObject timestamps = new JSONObject();
                for (int i = 0; i < configs.length(); i++) {
                    timestamps.put(configs.getJSONObject(i).getString("id"), configs.getJSONObject(i).get("timestamp"));
                }
                return timestamps;
            case "getConfigs":
                Filter filter = FrameworkUtil.createFilter(params.getString(0));
                JSONArray matching = new JSONArray();
                for (int i = 0; i < configs.length(); i++) {
                    // the filter sees the configuration's own fields together with its properties
                    JSONObject config = configs.getJSONObject(i);
                    Map<String, Object> fields = config.getJSONObject("properties").toMap();
                    for (String field : new String[] {"id", "type", "name"}) {
                        fields.put(field, config.get(field));
                    }
                    if (filter.matches(fields)) {
                        matching.put(config);
                    }
                }
                return matching;
            case "getGAValues":
                return gaValues;
            case "getDPValues":
                return data.getJSONObject("dpValues");
            case "getUserLanguages":
                return data.getJSONArray("languages");
            case "getAllLocalizations":
                JSONObject localizations = data.getJSONObject("localizations");
                if (params.isNull(0)) {
                    return localizations;
                }
                return new JSONObject().put(params.getString(0), localizations.getJSONObject(params.getString(0)));
            case "sendGAValue":
                for (int i = 0; i < params.length(); i++) {
                    JSONObject values = params.getJSONObject(i);
                    for (String address : values.keySet()) {
                        gaValues.put(address, values.getJSONArray(address));
                        events.add(new JSONObject().put(address, values.getJSONArray(address)));
                    }
                }
                notifyAll();
                return true;
            case "eventsChannel":
                long end = System.currentTimeMillis() + params.getInt(0) * 1000L;
                while (events.isEmpty() && System.currentTimeMillis() < end) {
                    wait(end - System.currentTimeMillis());
                }
                JSONArray queued = new JSONArray(events);
                events.clear();
                return queued;
            case "cRegister":
                cloudUser = params.getString(0);
                cloudPass = params.getString(1);
                return true;
            case "cUnregister":
                if (cloudUser == null || !cloudUser.equals(params.getString(0)) || !cloudPass.equals(params.getString(1))) {
                    return false;
                }
                cloudUser = null;
                cloudPass = null;
                return true;
            case "certificate":
                if (params.optString(1).isEmpty()) {
                    return "";
                }
                JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(params.getString(1)));
                if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()))) {
                    throw new IllegalArgumentException("the request's signature does not verify");
                }
                return Base64.getEncoder().encodeToString(issue(request.getSubject(), request.getPublicKey()).getEncoded());
            case "cStatus":
                return new JSONObject().put("registered", cloudUser != null).put("user", cloudUser == null ? JSONObject.NULL : cloudUser);
            default:
                return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int plainPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int securedPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        PanelStandIn panel = new PanelStandIn(plainPort, securedPort);
        System.out.println("[panel] plain port " + panel.plainPort() + ", secured port " + panel.securedPort());
    }
}
