/*
 * Replacement for the purchase server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 answering the two commands the app sends, "<appId>/product/" with the product ids
 * that its catalogue file lists for the app id, and "<appId>/verify/" with whether a purchase's
 * signed token is genuine, of the given type, for the given payload and for one of the app's
 * products. The catalogue file is a properties file: app id = comma-separated product ids.
 */
package app.billing.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseServerReplacement {
    private final HttpServer server;
    private final Properties catalogue = new Properties();

    /** Serves under the URL's path on 127.0.0.1 at the URL's port. */
    public PurchaseServerReplacement(String url, File catalogueFile) throws IOException {
        try (Reader reader = new FileReader(catalogueFile, StandardCharsets.UTF_8)) {
            catalogue.load(reader);
        }
        java.net.URI uri = java.net.URI.create(url);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath() + "/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // <base path>/<appId>/<command>/
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String appId = parts[parts.length - 2];
        String command = parts[parts.length - 1];
        List<String> products = Arrays.asList(catalogue.getProperty(appId, "").split(","));
        try {
            if (command.equals("product")) {
                JSONArray ids = new JSONArray();
                for (String product : products) {
                    if (!product.trim().isEmpty()) {
                        ids.put(product.trim());
                    }
                }
                reply(exchange, 200, new JSONObject().put("products", ids).toString());
            } else if (command.equals("verify")) {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                String data = InAppBillingStore.readToken(request.optString("signature", null));
                String[] purchase = data == null ? new String[0] : data.split("\\|", -1);
                boolean verified = purchase.length == 4 && products.contains(purchase[0])
                        && purchase[1].equals(request.optString("data")) && purchase[3].equals(request.optString("payload"));
                reply(exchange, 200, new JSONObject().put("verified", verified).toString());
            } else {
                reply(exchange, 404, "Unknown command: " + command);
            }
        } catch (JSONException e) {
            reply(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
