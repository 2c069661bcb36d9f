// Replacement for the app's backend (REPerformanceAPI), which can't be had here: a small HTTP server
// on this machine keeping real state in memory. Every answer is computed from what it stored and
// the request; the data files under stubs/data seed only the catalogue data.
package com.pi.reperformance.stubs;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's backend calls from memory. The constructor registers each route group and
 * starts the JDK HTTP server. serve strips the base path and tries the routes in the order they
 * were registered, matching both method and path, then builds a Call whose param reads the JSON
 * body before the query. A Refusal becomes its status with a {data, message} body, and any other
 * runtime error becomes 500. start makes one instance per JVM, and reset empties the accounts,
 * tokens and call logs.
 */
public final class ReplacementServer {
    /** A registered user. */
    public static final class Account {
        public final String id;
        public String email;
        public String password;
        public String facebookId;
        public String firstName;
        public String lastName;
        /** The last profile submitted (submit-profile/), null until then. */
        public JsonObject profile;
        public boolean isPublic = true;
        public byte[] profileImage;
        public int profileImageVersion;
        /** The gym chosen (submit-gym/): region, place_id, name. */
        public Map<String, String> gym;
        public final List<ExerciseRoutes.Submission> submissions = new ArrayList<>();
        public final Set<String> deviceTokens = new LinkedHashSet<>();
        public final Set<String> visitDays = new LinkedHashSet<>();
        public final Set<Long> joinedChallenges = new LinkedHashSet<>();
        public int challengesJoinedEver;
        /** Rewards bought, by id: true once redeemed. */
        public final Map<String, Boolean> rewards = new LinkedHashMap<>();
        public int creditsSpent;

        Account(String id) {
            this.id = id;
        }

        /** A stored profile answer, or null. */
        public String answer(String key) {
            if (profile == null || !profile.has("answers") || profile.getAsJsonObject("answers").get(key) == null
                    || profile.getAsJsonObject("answers").get(key).isJsonNull()) {
                return null;
            }
            return profile.getAsJsonObject("answers").get(key).getAsString();
        }

        public String name() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }
    }

    /** A call as the server sees it. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final List<String> pathParams;
        public final JsonObject body;
        public final String contentType;
        public final byte[] rawBody;

        Call(String method, String path, Map<String, String> query, List<String> pathParams, byte[] rawBody, String contentType) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.pathParams = pathParams;
            this.rawBody = rawBody;
            this.contentType = contentType;
            JsonObject parsed = null;
            if (contentType != null && contentType.startsWith("application/json") && rawBody.length > 0) {
                JsonElement element = JsonParser.parseString(new String(rawBody, StandardCharsets.UTF_8));
                parsed = element.isJsonObject() ? element.getAsJsonObject() : null;
            }
            this.body = parsed == null ? new JsonObject() : parsed;
        }

        /** A body field, or else a query parameter, as text. */
        public String param(String name) {
            JsonElement value = body.get(name);
            if (value != null && !value.isJsonNull()) {
                return value.isJsonPrimitive() ? value.getAsString() : value.toString();
            }
            return query.get(name);
        }
    }

    /** An error answer: its HTTP status and the message the app shows. */
    public static final class Refusal extends RuntimeException {
        final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    interface Handler {
        Object handle(Call call);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private static ReplacementServer running;

    /** Facebook friends by Facebook id (Facebook can't be asked here): the seed file's. */
    public final Map<String, List<String>> facebookFriends = new LinkedHashMap<>();

    public final Gson gson = new Gson();
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Every call served, in order, as "METHOD path", and the calls themselves. */
    public final List<String> calls = new ArrayList<>();
    public final List<Call> requests = new ArrayList<>();

    private final List<Route> routes = new ArrayList<>();
    private final String basePath;
    private final HttpServer http;

    private ReplacementServer(URI base) throws IOException {
        basePath = base.getPath();
        http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        route("GET", "images/{}", call -> placeholderImage(call.pathParams.get(0)));
        seed("facebook_friends.json").getAsJsonObject().entrySet().forEach(friends ->
                facebookFriends.put(friends.getKey(), gson.fromJson(friends.getValue(), List.class)));
        new AccountRoutes(this).register();
        new ExerciseRoutes(this).register();
        new RewardRoutes(this).register();
        new ChallengeRoutes(this).register();
        new PlaceRoutes(this).register();
        http.start();
    }

    /**
     * Starts the server at the app's base URL (the api_base_url setting), once per JVM; later
     * calls give the running one with its state emptied.
     */
    public static synchronized ReplacementServer start(String baseUrl) throws IOException {
        if (running == null) {
            running = new ReplacementServer(URI.create(baseUrl));
        }
        running.reset();
        return running;
    }

    public void reset() {
        accounts.clear();
        tokens.clear();
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.getInstance().clearPersistence();
        FirebaseFunctions.getInstance().setUserDirectory(this::chatProfile);
        synchronized (calls) {
            calls.clear();
            requests.clear();
        }
    }

    /** A plain picture for the seed data's images: a square in a colour of its own. */
    static byte[] placeholderImage(String name) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.getHSBColor((name.hashCode() & 0xFFFF) / 65535f, 0.5f, 0.8f));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /** A seed file of stubs/data. */
    static JsonElement seed(String name) {
        try (java.io.InputStream in = ReplacementServer.class.getResourceAsStream("/" + name)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("No seed file " + name, e);
        }
    }

    void route(String method, String path, Handler handler) {
        String regex = Pattern.quote(path).replace("{}", "\\E([^/]+)\\Q");
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    /** The account the call's token belongs to; a missing or unknown token is refused. */
    public Account user(Call call) {
        String userId = tokens.get(String.valueOf(call.param("token")));
        if (userId == null) {
            throw new Refusal(401, "Your session has expired. Please log in again.");
        }
        Account account = accounts.get(userId);
        account.visitDays.add(java.time.LocalDate.now().toString());
        return account;
    }

    /** This server's address for a path under its base: images and uploads. */
    public String url(String path) {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + basePath + path;
    }

    /** Where the account's profile picture is served (a new address for each new picture), or null. */
    public String profileImageUrl(Account account) {
        return account.profileImage == null ? null : url("profile-images/" + account.id + "?v=" + account.profileImageVersion);
    }

    /** The names and picture the chat backend shows for a user. */
    private Map<String, Object> chatProfile(String uid) {
        Account account = accounts.get(uid);
        if (account == null) {
            return null;
        }
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("first_name", account.firstName);
        profile.put("last_name", account.lastName);
        if (account.profileImage != null) {
            profile.put("profile_image", profileImageUrl(account));
        }
        profile.put("device_tokens", new ArrayList<>(account.deviceTokens));
        return profile;
    }

    /** Signs the account in: a new token for it. */
    public String issueToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.id);
        return token;
    }

    public Account newAccount() {
        Account account = new Account(String.valueOf(accounts.size() + 1));
        accounts.put(account.id, account);
        return account;
    }

    /** The usual answer: {"data": data, "message": message}. */
    public static Map<String, Object> answer(Object data, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", data);
        answer.put("message", message);
        return answer;
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().startsWith(basePath) ? uri.getPath().substring(basePath.length()) : uri.getPath();
        String method = exchange.getRequestMethod();
        synchronized (calls) {
            calls.add(method + " " + path);
        }
        int status = 200;
        Object result;
        try {
            Call call = null;
            Handler handler = null;
            for (Route route : routes) {
                Matcher matcher = route.pattern.matcher(path);
                if (route.method.equals(method) && matcher.matches()) {
                    List<String> params = new ArrayList<>();
                    for (int i = 1; i <= matcher.groupCount(); i++) {
                        params.add(matcher.group(i));
                    }
                    call = new Call(method, path, query(uri.getRawQuery()), params,
                            exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type"));
                    handler = route.handler;
                    synchronized (calls) {
                        requests.add(call);
                    }
                    break;
                }
            }
            if (handler == null) {
                throw new Refusal(404, "Not found");
            }
            result = handler.handle(call);
        } catch (Refusal refusal) {
            status = refusal.status;
            result = answer(null, refusal.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            result = answer(null, "Server error: " + e);
        }
        byte[] bytes;
        if (result instanceof byte[]) {
            bytes = (byte[]) result;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            bytes = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
