package com.paypal.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

/**
 * Stand-in for the payment REST service that the bundled REST client (app.support RequestManager)
 * talks to: a JDK HTTP server on this machine's loopback address and a free port. The last part of
 * the path names the request kind (app.support.RequestType). Tracking kinds get 204; the others
 * need a bearer token (401 "invalid_token" without one), except PreAuth. Login needs an e-mail and
 * a password in its JSON (401 "invalid_user"). Every answer with a body is JSON with a fresh id;
 * payments are only recorded as "created", no payment is made.
 */
public final class RestServer {
    private final HttpServer server;

    public RestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The base URL to give the client's "paypal.rest.url" setting. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String kind = path.substring(path.lastIndexOf('/') + 1);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean bearer = authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7
                && !authorization.equals("Bearer null");
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            answer.put("id", UUID.randomUUID().toString());
            if (kind.equals("SiteCatalystRequest") || kind.equals("FptiRequest")) {
                answer = null;
                status = 204;
            } else if (kind.equals("PreAuthRequest")) {
                answer.put("access_token", UUID.randomUUID().toString()).put("expires_in", 28800);
            } else if (!bearer) {
                status = 401;
                answer.put("error", "invalid_token");
            } else if (kind.equals("LoginRequest")) {
                if (request.optString("email").isEmpty() || request.optString("password").isEmpty()) {
                    status = 401;
                    answer.put("error", "invalid_user");
                } else {
                    answer.put("access_token", UUID.randomUUID().toString()).put("expires_in", 28800);
                }
            } else if (kind.equals("ConsentRequest")) {
                answer.put("code", UUID.randomUUID().toString());
            } else if (kind.equals("CreditCardPaymentRequest") || kind.equals("PayPalPaymentRequest")) {
                answer.put("state", "created").put("amount", request.opt("amount"));
            } else if (kind.equals("DeleteCreditCardRequest")) {
                answer = null;
                status = 204;
            } else if (!kind.equals("TokenizeCreditCardRequest")) {
                status = 404;
                answer.put("error", "unknown_request");
            }
        } catch (JSONException e) {
            status = 400;
            answer = null;
        }
        exchange.getResponseHeaders().set("PayPal-Debug-Id", Long.toHexString(System.nanoTime()));
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String read(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        return text.isEmpty() ? "{}" : text;
    }
}
