package uk.co.quarator.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A plain stand-in for the sign-in service (toolkit remote config, IDCTA config, account and session hosts): a small
 * HTTP server on 127.0.0.1. The users, the flagpoles and the toolkit's remote config come from a data file
 * (stubs/signin/users.json); every answer is computed from the request and what earlier requests left here (codes,
 * tokens, created profiles).
 *
 * Routes live in classes of this package whose names end in "Routes" and that implement {@link Routes}: each file
 * adds its own handlers with {@link #route}; all such classes are found and registered at start.
 *
 * {@link #pointHosts()} sets the setting the app's HTTP client reads ("httpclient.host.&lt;host&gt;" system properties) for
 * the hosts the data file lists, so the URLs in the code stay as they are and reach this server.
 */
public final class SignInStandIn {

    /** One route file: adds its handlers to the stand-in. */
    public interface Routes {
        void register(SignInStandIn standIn);
    }

    public interface Handler {
        Answer handle(Request request) throws Exception;
    }

    /** A request as the handlers see it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final Map<String, String> cookies = new LinkedHashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            query = SignInStandIn.form(exchange.getRequestURI().getRawQuery());
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            String cookie = headers.get("cookie");
            if (cookie != null) {
                for (String pair : cookie.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        /** The body as a JSON object (empty when it is not one). */
        public JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** A form-encoded body's fields. */
        public Map<String, String> form() {
            return SignInStandIn.form(body);
        }

        /** The bearer token of the Authorization header, or null. */
        public String bearer() {
            String value = headers.get("authorization");
            return value != null && value.toLowerCase().startsWith("bearer ") ? value.substring(7).trim() : null;
        }
    }

    /** A response: status, body and headers. */
    public static final class Answer {
        public final int status;
        public final String body;
        public final String contentType;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Answer(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Answer json(int status, JsonElement body) {
            return new Answer(status, body.toString(), "application/json");
        }

        public static Answer html(String body) {
            return new Answer(200, body, "text/html; charset=utf-8");
        }

        public static Answer redirect(String location) {
            Answer answer = new Answer(302, "", "text/plain");
            answer.headers.put("Location", location);
            return answer;
        }

        public static Answer error(int status, String message) {
            JsonObject body = new JsonObject();
            body.addProperty("message", message);
            return json(status, body);
        }
    }

    /** A token the stand-in issued: whose it is, for which profile, until when (ms). */
    public static final class Issued {
        public final JsonObject user;
        public final String profileId;
        public final long expiresAt;

        Issued(JsonObject user, String profileId, long expiresAt) {
            this.user = user;
            this.profileId = profileId;
            this.expiresAt = expiresAt;
        }
    }

    public static final Path DEFAULT_DATA = Paths.get("stubs", "signin", "users.json");

    public final JsonObject data;
    /** Every request served, as "METHOD path?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Authorisation codes waiting for exchange: code → {user, codeChallenge, profileId}. */
    public final Map<String, JsonObject> codes = new ConcurrentHashMap<>();
    public final Map<String, Issued> accessTokens = new ConcurrentHashMap<>();
    public final Map<String, Issued> refreshTokens = new ConcurrentHashMap<>();

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private HttpServer server;

    public SignInStandIn(JsonObject data) {
        this.data = data;
        random.nextBytes(signingKey);
    }

    /** Starts a stand-in on a free port of 127.0.0.1 with the users and settings of the data file. */
    public static SignInStandIn start(Path dataFile) throws IOException {
        SignInStandIn standIn = new SignInStandIn(JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject());
        standIn.start(0);
        return standIn;
    }

    public void start(int port) throws IOException {
        for (Routes routeFile : routeFiles()) routeFile.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the hosts the data file lists at this server (the HTTP client's "httpclient.host.*" setting). */
    public void pointHosts() {
        for (JsonElement host : data.getAsJsonArray("hosts")) {
            System.setProperty("httpclient.host." + host.getAsString(), url());
        }
    }

    /** Adds a handler for one path (any method); a path ending in "*" takes every path it begins. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The user of the data file with this username, or null. */
    public JsonObject user(String username) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username)) return user.getAsJsonObject();
        }
        return null;
    }

    /** The user's profile with this id, or null. */
    public static JsonObject profile(JsonObject user, String profileId) {
        JsonArray profiles = user.getAsJsonArray("profiles");
        if (profiles == null || profileId == null) return null;
        for (JsonElement profile : profiles) {
            if (profileId.equals(profile.getAsJsonObject().get("id").getAsString())) return profile.getAsJsonObject();
        }
        return null;
    }

    /** A valid (unexpired) access token's grant, or null. */
    public Issued validAccessToken(String token) {
        Issued issued = token == null ? null : accessTokens.get(token);
        return issued != null && issued.expiresAt > System.currentTimeMillis() ? issued : null;
    }

    public String newCode() {
        return randomString(16);
    }

    /**
     * Issues access, ID and refresh tokens for the user (or one of its profiles) as the token endpoints send them:
     * access_token, id_token, refresh_token, expires_in and the userAttributes (which the ID token's claims carry too).
     */
    public JsonObject issueTokens(JsonObject user, String profileId) {
        long seconds = data.has("accessTokenSeconds") ? data.get("accessTokenSeconds").getAsLong() : 3600;
        long expiresAt = System.currentTimeMillis() + seconds * 1000;
        JsonObject attributes = userAttributes(user, profileId);
        JsonObject accessClaims = new JsonObject();
        accessClaims.addProperty("sub", subject(user, profileId));
        accessClaims.addProperty("exp", expiresAt / 1000);
        accessClaims.addProperty("jti", randomString(8));
        JsonObject idClaims = new JsonObject();
        idClaims.addProperty("sub", subject(user, profileId));
        idClaims.addProperty("exp", expiresAt / 1000);
        idClaims.add("userAttributes", attributes);
        String access = jwt(accessClaims);
        String refresh = randomString(24);
        accessTokens.put(access, new Issued(user, profileId, expiresAt));
        refreshTokens.put(refresh, new Issued(user, profileId, Long.MAX_VALUE));
        JsonObject tokens = new JsonObject();
        tokens.addProperty("access_token", access);
        tokens.addProperty("id_token", jwt(idClaims));
        tokens.addProperty("refresh_token", refresh);
        tokens.addProperty("expires_in", String.valueOf(seconds));
        tokens.add("userAttributes", attributes);
        return tokens;
    }

    /** The attributes the token endpoints send for the user, or for its profile when profileId names one. */
    public JsonObject userAttributes(JsonObject user, String profileId) {
        JsonObject profile = profile(user, profileId);
        JsonObject source = profile != null ? profile : user;
        JsonObject attributes = new JsonObject();
        attributes.addProperty("displayName", source.get("displayName").getAsString());
        attributes.addProperty("ageBracket", source.get("ageBracket").getAsString());
        attributes.addProperty("pseudonym", "pseudo-" + subject(user, profileId));
        attributes.addProperty("analyticsPseudonym", "analytics-" + subject(user, profileId));
        attributes.addProperty("personalisationEnable", true);
        attributes.addProperty("emailUnverified", source.has("emailUnverified") && source.get("emailUnverified").getAsBoolean());
        attributes.addProperty("hasLinkToParent", source.has("hasLinkToParent") && source.get("hasLinkToParent").getAsBoolean());
        attributes.addProperty("credential", source.has("credential") ? source.get("credential").getAsString() : user.get("username").getAsString());
        JsonArray profiles = user.getAsJsonArray("profiles");
        attributes.addProperty("profileCount", profiles == null ? 0 : profiles.size());
        return attributes;
    }

    private static String subject(JsonObject user, String profileId) {
        return profileId != null ? profileId : user.get("id").getAsString();
    }

    private String jwt(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
            + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomString(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = new Request(exchange);
            requests.add(request.method + " " + exchange.getRequestURI());
            Handler handler = routes.get(request.path);
            for (Map.Entry<String, Handler> prefix : routes.entrySet()) {
                String key = prefix.getKey();
                if (handler == null && key.endsWith("*") && request.path.startsWith(key.substring(0, key.length() - 1))) {
                    handler = prefix.getValue();
                }
            }
            answer = handler != null ? handler.handle(request) : Answer.error(404, "notFound");
        } catch (Exception e) {
            answer = Answer.error(500, String.valueOf(e));
        }
        byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        answer.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return fields;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The route files: the classes of this package named *Routes, from the directory this class was loaded from. */
    private List<Routes> routeFiles() {
        List<Routes> files = new ArrayList<>();
        URL self = SignInStandIn.class.getResource("SignInStandIn.class");
        if (self == null || !"file".equals(self.getProtocol())) return files;
        String[] names = new File(self.getPath()).getParentFile().list();
        if (names == null) return files;
        java.util.Arrays.sort(names);
        for (String name : names) {
            if (!name.endsWith("Routes.class") || name.contains("$")) continue;
            try {
                Class<?> type = Class.forName(getClass().getPackage().getName() + "." + name.substring(0, name.length() - 6));
                if (Routes.class.isAssignableFrom(type)) files.add((Routes) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return files;
    }

    static final Gson GSON = new Gson();
}
