package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's REST server (DinoApp.getApi(): POST /inventory, POST /verify), on
 * 127.0.0.1 at a free port. It answers unpaid: /inventory lists no product, and /verify refuses
 * (answers an empty object, which is not the purchase it was asked about). Only a test's own call
 * to {@link #pay(String)} makes it answer paid for a SKU: /inventory then lists that product for
 * each user hash it is asked about, and /verify confirms a purchase of it by answering the
 * request unchanged. The app finds it through the system property api.endpoint, which the
 * caller of {@link #start()} sets to what it returns.
 */
public final class ApiServer {
    /** The paid SKUs and when they were paid. */
    private static final Map<String, Long> paid = new ConcurrentHashMap<>();
    private static HttpServer server;

    private ApiServer() {
    }

    /**
     * Starts the server once per process.
     *
     * @return its base URL
     */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/inventory", ApiServer::inventory);
            server.createContext("/verify", ApiServer::verify);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** For tests only: the user has paid for this SKU. */
    public static void pay(String sku) {
        paid.put(sku, System.currentTimeMillis());
    }

    /** For tests only: back to unpaid. */
    public static void reset() {
        paid.clear();
    }

    private static void inventory(HttpExchange exchange) throws IOException {
        JsonArray products = new JsonArray();
        for (JsonElement hash : read(exchange).getAsJsonArray("hashes")) {
            for (Map.Entry<String, Long> sku : paid.entrySet()) {
                JsonObject product = new JsonObject();
                product.add("user_hash", hash);
                product.addProperty("sku", sku.getKey());
                product.addProperty("timestamp", sku.getValue());
                products.add(product);
            }
        }
        respond(exchange, products);
    }

    private static void verify(HttpExchange exchange) throws IOException {
        JsonObject purchase = read(exchange);
        JsonElement sku = purchase.get("sku");
        boolean verified = sku != null && paid.containsKey(sku.getAsString());
        respond(exchange, verified ? purchase : new JsonObject());
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private static void respond(HttpExchange exchange, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
