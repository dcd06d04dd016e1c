/*
 * Stand-in for the push SDK's server: a small working server on 127.0.0.1 that speaks the SDK's
 * protocol (GUIDE.md). It issues ids, keeps registrations, tokens, events and attributes per
 * user, and answers 410 for a user it erased. Tests and the example start it in their own
 * process and read and feed it through its Java methods.
 */
package mce.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** An answer: a status code and a JSON body (null for none). */
    public static class Answer {
        final int code;
        final JSONObject body;

        public Answer(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    /** What the server keeps of one user. */
    public static class User {
        public final String userId;
        public final String channelId;
        public final String appKey;
        public final String deviceId;
        public volatile String token;
        public volatile boolean erased;
        public final List<JSONObject> events = new ArrayList<>();
        public final Map<String, Object> attributes = new LinkedHashMap<>();

        User(String userId, String channelId, String appKey, String deviceId, String token) {
            this.userId = userId;
            this.channelId = channelId;
            this.appKey = appKey;
            this.deviceId = deviceId;
            this.token = token;
        }
    }

    /** Handles the body of one path. */
    public interface Route {
        Answer handle(JSONObject body) throws Exception;
    }

    /** Handles the body of one path for its known user. */
    public interface UserRoute {
        Answer handle(User user, JSONObject body) throws Exception;
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private HttpServer server;

    public StubServer() {
        routes.put("/registration", this::register);
        routes.put("/registration/token", body -> withUser(body, (user, b) -> {
            user.token = body.getString("token");
            return new Answer(HttpURLConnection.HTTP_OK, new JSONObject());
        }));
        routes.put("/events", body -> withUser(body, (user, b) -> {
            JSONArray events = body.getJSONArray("events");
            synchronized (user) {
                for (int i = 0; i < events.length(); i++) {
                    user.events.add(events.getJSONObject(i));
                }
            }
            return new Answer(HttpURLConnection.HTTP_ACCEPTED, new JSONObject());
        }));
        routes.put("/attributes", body -> withUser(body, (user, b) -> {
            JSONObject attributes = body.getJSONObject("attributes");
            synchronized (user) {
                for (Iterator<String> names = attributes.keys(); names.hasNext(); ) {
                    String name = names.next();
                    user.attributes.put(name, attributes.get(name));
                }
            }
            return new Answer(HttpURLConnection.HTTP_OK, new JSONObject());
        }));
    }

    /** Adds or replaces the handler of a path. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Starts the server on 127.0.0.1 at a free port. */
    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    /** Stops the server. */
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** @return the base URL, for the {@code mceServer} setting */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** @return the user with this id, null when unknown */
    public User getUser(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** @return every registered user */
    public List<User> getUsers() {
        return new ArrayList<>(users.values());
    }

    /** Erases a user: its later calls are answered 410. */
    public void erase(String userId) {
        users.get(userId).erased = true;
    }

    private Answer register(JSONObject body) {
        String userId = UUID.randomUUID().toString();
        User user = new User(userId, UUID.randomUUID().toString(), body.optString("appKey", null),
                body.optString("deviceId", null), body.optString("token", null));
        users.put(userId, user);
        try {
            return new Answer(HttpURLConnection.HTTP_OK, new JSONObject().put("userId", user.userId).put("channelId", user.channelId));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a route for the body's known, not erased user: 404 for an unknown one, 410 for an erased one. */
    public Answer withUser(JSONObject body, UserRoute forUser) throws Exception {
        User user = getUser(body.optString("userId", null));
        if (user == null || !user.channelId.equals(body.optString("channelId", null))) {
            return new Answer(HttpURLConnection.HTTP_NOT_FOUND, new JSONObject().put("error", "unknown user"));
        }
        if (user.erased) {
            return new Answer(HttpURLConnection.HTTP_GONE, new JSONObject().put("error", "user erased"));
        }
        return forUser.handle(user, body);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        Route route = routes.get(exchange.getRequestURI().getPath());
        try {
            if (route == null || !"POST".equals(exchange.getRequestMethod())) {
                answer = new Answer(HttpURLConnection.HTTP_NOT_FOUND, null);
            } else {
                answer = route.handle(new JSONObject(read(exchange.getRequestBody())));
            }
        } catch (Exception e) {
            answer = new Answer(HttpURLConnection.HTTP_BAD_REQUEST, null);
        }
        byte[] bytes = answer.body == null ? new byte[0] : answer.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
