/*
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on this machine
 * (JDK HttpServer, in memory) that the app reaches through the calrono.baseUrl setting. It is built
 * with the tests only. Each area's routes live in their own *Routes class beside this one and do
 * the work the app asks for on the data this server keeps.
 */
package mobi.calrono.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class Backend {

    /** Answers one request; returns a JsonElement, a String (sent as is) or a file's bytes. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** Thrown by a handler to answer with an error status and {"success":false,"message":...}. */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** Query fields, form fields, multipart text fields and a JSON object body, merged; "bulkData" parsed too. */
        public final JsonObject body = new JsonObject();
        /** Multipart file parts: field name -> file name. */
        public final Map<String, String> files = new LinkedHashMap<>();
        /** Multipart file parts: field name -> the file's bytes. */
        public final Map<String, byte[]> fileContents = new LinkedHashMap<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String string(String name) {
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }

        public String require(String name) {
            String value = string(name);
            if (value == null || value.isEmpty()) throw new Fail(400, name + " is required");
            return value;
        }
    }

    private static Backend instance;

    private final HttpServer server;
    private final Map<String, Map<String, Handler>> routes = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);
    /** Every request served, as "METHOD path", for tests that check what the app sent. */
    public final List<Request> log = new CopyOnWriteArrayList<>();
    private final AtomicInteger serving = new AtomicInteger();
    private volatile long lastServed;

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /**
     * Starts the server once, on the port of the calrono.baseUrl setting, with the given areas' routes
     * (each a register method such as FeedsRoutes::register), and empties its data.
     */
    @SafeVarargs
    public static synchronized Backend start(Consumer<Backend>... areas) throws IOException {
        if (instance == null) {
            URI base = URI.create(System.getProperty("calrono.baseUrl", "http://127.0.0.1:8080/"));
            instance = new Backend(base.getPort());
        }
        synchronized (instance) {
            instance.collections.clear();
            instance.log.clear();
            instance.ids.set(1);
        }
        for (Consumer<Backend> area : areas) area.accept(instance);
        return instance;
    }

    /**
     * Waits (up to 5 s) until no request is being served and none was for 200 ms, so that the answers
     * of a test's last requests reach its own app before the next test starts.
     */
    public static void awaitQuiet() throws InterruptedException {
        Backend backend = instance;
        for (int i = 0; backend != null && i < 250; i++) {
            if (backend.serving.get() == 0 && System.currentTimeMillis() - backend.lastServed >= 200) return;
            Thread.sleep(20);
        }
    }

    /** The requests served since the last start, " METHOD path body" each, for a test's failure message. */
    public static String served() {
        StringBuilder out = new StringBuilder();
        if (instance != null) {
            for (Request r : instance.log) out.append(' ').append(r.method).append(' ').append(r.path).append(' ').append(r.body);
        }
        return out.toString();
    }

    /** Serves method + path; path segments written {name} are read into Request.params. */
    public synchronized void route(String method, String path, Handler handler) {
        routes.computeIfAbsent(method, m -> new LinkedHashMap<>()).put(trim(path), handler);
    }

    public synchronized List<JsonObject> collection(String name) {
        return collections.computeIfAbsent(name, n -> new ArrayList<>());
    }

    /** Stores a copy of the object in the collection, with a new "_id" when it has none, and returns it. */
    public synchronized JsonObject insert(String name, JsonObject object) {
        JsonObject stored = object.deepCopy();
        if (!stored.has("_id")) stored.addProperty("_id", String.valueOf(ids.getAndIncrement()));
        collection(name).add(stored);
        return stored;
    }

    public synchronized List<JsonObject> find(String name, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject object : collection(name)) {
            JsonElement element = object.get(field);
            if (element != null && element.isJsonPrimitive() && element.getAsString().equals(value)) found.add(object);
        }
        return found;
    }

    /** The one object of the collection whose field holds the value; a 404 when there is none. */
    public synchronized JsonObject get(String name, String field, String value) {
        List<JsonObject> found = find(name, field, value);
        if (found.isEmpty()) throw new Fail(404, name + " " + value + " not found");
        return found.get(0);
    }

    public synchronized boolean remove(String name, String field, String value) {
        return collection(name).removeAll(find(name, field, value));
    }

    public static JsonArray array(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) array.add(object);
        return array;
    }

    /** {"success":true,"message":...} with the given data under "data" (left out when null). */
    public static JsonObject ok(String message, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("message", message);
        if (data != null) answer.add("data", data);
        return answer;
    }

    private void serve(HttpExchange exchange) throws IOException {
        serving.incrementAndGet();
        try {
            answer(exchange);
        } finally {
            lastServed = System.currentTimeMillis();
            serving.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            Request request = read(exchange);
            Handler handler = match(request);
            synchronized (this) {
                log.add(request);
            }
            if (handler == null) throw new Fail(404, "no route for " + request.method + " " + request.path);
            Object result;
            synchronized (this) {
                result = handler.handle(request);
            }
            answer = result instanceof String || result instanceof byte[] ? result : String.valueOf(result);
        } catch (Fail fail) {
            status = fail.status;
            answer = failure(fail.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = failure(String.valueOf(e));
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : ((String) answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer.toString();
    }

    private synchronized Handler match(Request request) {
        Map<String, Handler> byPath = routes.get(request.method);
        if (byPath == null) return null;
        String[] parts = trim(request.path).split("/");
        for (Map.Entry<String, Handler> route : byPath.entrySet()) {
            String[] pattern = route.getKey().split("/");
            if (pattern.length != parts.length) continue;
            Map<String, String> params = new LinkedHashMap<>();
            boolean same = true;
            for (int i = 0; i < pattern.length && same; i++) {
                if (pattern[i].startsWith("{")) params.put(pattern[i].substring(1, pattern[i].length() - 1), parts[i]);
                else same = pattern[i].equals(parts[i]);
            }
            if (same) {
                request.params.putAll(params);
                return route.getValue();
            }
        }
        return null;
    }

    private static String trim(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    private static Request read(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Request request = new Request(exchange.getRequestMethod(), uri.getPath());
        exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
        readForm(request, uri.getRawQuery());
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String type = request.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/")) {
            readMultipart(request, bytes, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            readForm(request, new String(bytes, StandardCharsets.UTF_8));
        } else if (bytes.length > 0) {
            readJson(request, new String(bytes, StandardCharsets.UTF_8));
        }
        return request;
    }

    private static void readJson(Request request, String text) {
        JsonElement json = JsonParser.parseString(text);
        if (json.isJsonObject()) {
            json.getAsJsonObject().entrySet().forEach(e -> request.body.add(e.getKey(), e.getValue()));
        }
    }

    private static void readForm(Request request, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            field(request, name, value);
        }
    }

    private static void field(Request request, String name, String value) {
        request.body.add(name, new JsonPrimitive(value));
        if (name.equals("bulkData")) {
            try {
                readJson(request, value);
            } catch (RuntimeException notJson) {
                // kept as text
            }
        }
    }

    private static void readMultipart(Request request, byte[] bytes, String boundary) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4).replaceAll("\r\n$", "");
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (name == null) continue;
            if (fileName != null) {
                request.files.put(name, fileName);
                request.fileContents.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                field(request, name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }
}
