/*
 * Stand-in for the store's payments server (the service that storehandler.properties names as store.payments,
 * default ZohoPayments), which the store client (com.zoho.store.util.StoreAPI over Connection) calls and which is
 * not rebuilt: an HTTP server on 127.0.0.1 that answers the plan check of StoreAPI.getLicense
 * (/restapi/private/v1/json/subscription?JSONString={"customid" or "zuid",...,"serviceid"}) as unpaid. Only a test's
 * own call to setPaid marks an id and service as paid. Every other store call is answered 404.
 * Start: PaymentsServer <port>.
 */
package com.zoho.payments;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PaymentsServer {

    private final HttpServer server;
    private final Set<String> paid = ConcurrentHashMap.newKeySet();

    public PaymentsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/restapi/private/v1/json/subscription", this::license);
        server.createContext("/", exchange -> answer(exchange, 404, new JSONObject().put("result", "failure")));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Marks the customer or user id as paid for the service: for a test's own call only. */
    public void setPaid(String id, String serviceid) {
        paid.add(id + "/" + serviceid);
    }

    public void stop() {
        server.stop(0);
    }

    private void license(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        JSONObject json = new JSONObject();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("JSONString=")) {
                json = new JSONObject(URLDecoder.decode(pair.substring("JSONString=".length()), StandardCharsets.UTF_8));
            }
        }
        String id = json.optString("customid", json.optString("zuid"));
        String serviceid = json.optString("serviceid");
        answer(exchange, 200, new JSONObject().put("result", "success").put("id", id).put("serviceid", serviceid).put("paid", paid.contains(id + "/" + serviceid)));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Payments stand-in on http://127.0.0.1:" + new PaymentsServer(Integer.parseInt(args[0])).getPort());
    }
}
