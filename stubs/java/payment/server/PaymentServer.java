package payment.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the billing service the payment library talks to (an outside server). A plain JDK
 * HTTP server on 127.0.0.1 that serves the service bundle (a zip of the service XML and English
 * strings made from the data files in stubs/payment-server), the payment status poll, the payment
 * lists, the carrier billing and credit card actions, the translation archive (German, from
 * strings-de.xml, with the English strings), and takes the statistics uploads. It answers
 * unpaid (NOTCONFIRMED, no payments, failed actions) unless a test sets otherwise; it records every
 * request. Point the library at it with HttpTask.server = server.getUrl().
 *
 * Run on its own: java -cp target/classes payment.server.PaymentServer [port]
 */
public class PaymentServer {
    /** One request as the server saw it: method, path, query or form parameters, raw body. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;

        Call(String method, String path, Map<String, String> params, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final File dataDir;
    private final KeyPair cardKey;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final Map<String, String> strings = new LinkedHashMap<String, String>();
    private final List<String> payments = Collections.synchronizedList(new ArrayList<String>());
    private volatile String billingType = "mo";
    private volatile String paymentStatus = "NOTCONFIRMED";
    private volatile String actionStatus = "failed";
    private volatile int translation = -1;
    private long lastPaymentMinute;

    public PaymentServer(int port) throws IOException {
        this(port, new File("stubs/payment-server"));
    }

    public PaymentServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            cardKey = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public PaymentServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address to give HttpTask.server, such as "http://127.0.0.1:41234". */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // What a test may set; by default the service bills by SMS and nothing is paid.

    /** The operator's billing type in the service XML: "mo" (SMS), "dcb", "web" or "cc". */
    public void setBillingType(String type) { billingType = type; }
    /** The status poll's answer: NOTCONFIRMED, CONFIRMED or BILLFAIL. */
    public void setPaymentStatus(String status) { paymentStatus = status; }
    /** The carrier billing and credit card actions' answer: "failed" or "ok". */
    public void setActionStatus(String status) { actionStatus = status; }
    /** The translation version the service names; -1 (the default) names none. */
    public void setTranslation(int version) { translation = version; }
    /**
     * A confirmed payment of the product in the payment lists, of the service each list request
     * names. Times have minutes only, so each payment is a minute after the one before.
     */
    public void addPayment(String productName, String paymentCode, String userId) {
        synchronized (payments) {
            lastPaymentMinute = Math.max(lastPaymentMinute + 1, System.currentTimeMillis() / 60000);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(lastPaymentMinute * 60000));
            payments.add("<payment service_id=\"${sid}\" product_name=\"" + productName + "\" status=\"CONFIRMED\" payment_code=\""
                    + paymentCode + "\" user_id=\"" + userId + "\" cost=\"0.99\" currency=\"EUR\" timestamp=\"" + time + "\"/>");
        }
    }
    /** Replaces one English string of the bundle. */
    public void setString(String name, String value) { strings.put(name, value); }

    public KeyPair getCardKey() { return cardKey; }

    public List<Call> getCalls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    /** The last request whose path starts with the prefix, or null. */
    public Call lastCall(String pathPrefix) {
        List<Call> all = getCalls();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.startsWith(pathPrefix)) return all.get(i);
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        calls.add(new Call(ex.getRequestMethod(), path, params, body));

        if (path.startsWith("/api/services/in-app-library/android/") && path.endsWith(".zip")) {
            String sid = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            ex.getResponseHeaders().add("Fortumo-BundleVersion", "1");
            send(ex, 200, "application/zip", bundle(sid));
        } else if (path.startsWith("/api/in-app-payments/confirm/")) {
            String xml = "<r><status>" + paymentStatus + "</status>"
                    + ("NOTCONFIRMED".equals(paymentStatus) ? "" : "<phone>37255555555</phone><cost>0.99</cost><currency>EUR</currency>")
                    + "</r>";
            send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/api/in-app-payments/list/")) {
            String sid = path.substring("/api/in-app-payments/list/".length());
            StringBuilder xml = new StringBuilder("<payments_list_response><status>OK</status><payments>");
            synchronized (payments) {
                for (String p : payments) xml.append(p.replace("${sid}", sid));
            }
            xml.append("</payments></payments_list_response>");
            send(ex, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/in-app/android/translations/") && path.endsWith(".zip")) {
            send(ex, 200, "application/zip", zip("fortumo_res/values-de/strings.xml", read("strings-de.xml"),
                    "fortumo_res/values-en/strings.xml", read("strings.xml")));
        } else if (path.startsWith("/api/dcb/") || path.startsWith("/api/ccb/")) {
            String xml = "<payment status=\"" + actionStatus + "\" final=\"true\"/>";
            send(ex, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/v1/in-app/android.json")) {
            send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/mobile_widget")) {
            String page = "<html><body><script>FortumoAndroid.onClose();</script></body></html>";
            send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/api/in-app-payments/sms-")) {
            send(ex, 200, "text/plain", new byte[0]);
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The statistics uploads received so far, each the JSON text of its gzip body. */
    public List<String> getStatistics() throws IOException {
        List<String> uploads = new ArrayList<String>();
        for (Call c : getCalls()) {
            if (c.path.equals("/api/v1/in-app/android.json")) {
                uploads.add(new String(readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(c.body))), StandardCharsets.UTF_8));
            }
        }
        return uploads;
    }

    private byte[] bundle(String sid) throws IOException {
        String billing = "";
        if ("dcb".equals(billingType)) billing = read("dcb.xml");
        else if ("cc".equals(billingType)) billing = read("cc.xml");
        String xml = read("service.xml").replace("${billing}", billing)
                .replace("${billing_type}", billingType)
                .replace("${sid}", sid)
                .replace("${translation}", translation < 0 ? "" : " translation=\"" + translation + "\"")
                .replace("${base}", getUrl())
                .replace("${key}", Base64.getEncoder().encodeToString(cardKey.getPublic().getEncoded()));
        String stringsXml = read("strings.xml");
        synchronized (strings) {
            for (Map.Entry<String, String> e : strings.entrySet()) {
                stringsXml = stringsXml.replaceAll("(<string name=\"" + e.getKey() + "\">)[^<]*(</string>)",
                        "$1" + e.getValue() + "$2");
            }
        }
        return zip("xml/" + sid + ".xml", xml, "fortumo_res/values-en/strings.xml", stringsXml);
    }

    /** A zip archive of the entries, given as name, text, name, text... */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
        return bytes.toByteArray();
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        PaymentServer server = new PaymentServer(port).start();
        System.out.println("Payment server stand-in on " + server.getUrl());
    }
}
