package com.lanvilix.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own web service (".../admin/apis/v8/webservice/<endpoint>"), which can't be
 * had here: a small working replacement on the JDK's HTTP server. Its state lives in memory, seeded
 * from webservice.json in stubs/server-data; each endpoint does its work on what it is sent and
 * answers in the JSON shape the app parses: {"response":{"status":..,"message":..,"data":..}}.
 * Every call it received is kept in {@link #calls}, so a run can see what the app sent.
 */
public class WebServiceStub {

    public static final String PATH = "/admin/apis/v8/webservice/";

    /** One endpoint: answers a request with the whole reply body (a JsonElement or a String). */
    public interface Endpoint {
        Object handle(Call call) throws Exception;
    }

    /** One request the app sent: endpoint name, method, headers, form or multipart fields and files. */
    public static class Call {
        public String endpoint;
        public String method;
        public final Map<String, String> headers = new HashMap<>();
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, List<byte[]>> files = new LinkedHashMap<>();

        public String param(String name, String fallback) {
            String v = params.get(name);
            return v == null ? fallback : v;
        }
    }

    /** Seed files, one a part: webservice.json, webservice-social.json, ... in stubs/server-data. */
    private static final String[] PARTS = {"", "-social", "-jobs", "-about"};

    public final JsonObject state;
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer server;

    private WebServiceStub(HttpServer server) throws IOException {
        this.server = server;
        state = new JsonObject();
        for (String part : PARTS) {
            InputStream in = WebServiceStub.class.getResourceAsStream("/webservice" + part + ".json");
            if (in == null) continue;
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    state.add(e.getKey(), e.getValue());
                }
            }
        }
        Endpoints.register(this);
        SocialEndpoints.register(this);
        JobsEndpoints.register(this);
        AboutEndpoints.register(this);
        server.createContext(PATH, this::serve);
        server.createContext("/files/", this::serveFile);
        server.start();
    }

    /** Starts the stand-in on a free loopback port. */
    public static WebServiceStub start() throws IOException {
        return start(0);
    }

    public static WebServiceStub start(int port) throws IOException {
        return new WebServiceStub(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** The base URL the app's setting (system property beingintouch.webservice.url) takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public void on(String endpoint, Endpoint handler) {
        endpoints.put(endpoint, handler);
    }

    /** The last call the app made to an endpoint, or null. */
    public Call last(String endpoint) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).endpoint.equals(endpoint)) return calls.get(i);
            }
        }
        return null;
    }

    /** Keeps an uploaded file and answers the URL it is served under. */
    public String keepFile(String name, byte[] content) {
        files.put(name, content);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] content = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (content == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(content);
        }
    }

    /** {"response":{"status":status,"message":message[,"data":data]}} */
    public static JsonObject reply(int status, String message, JsonElement data) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("message", message);
        if (data != null) response.add("data", data);
        JsonObject body = new JsonObject();
        body.add("response", response);
        return body;
    }

    public static JsonArray array(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.method = exchange.getRequestMethod();
        call.endpoint = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(PATH.length()), "UTF-8").trim();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            call.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) parseForm(query, call.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = call.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replaceAll(";.*", "").replace("\"", ""), call);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), call.params);
        }
        calls.add(call);

        Endpoint endpoint = endpoints.get(call.endpoint);
        int code = 200;
        String text;
        if (endpoint == null) {
            code = 404;
            text = reply(0, "Unknown endpoint " + call.endpoint, null).toString();
        } else {
            try {
                Object result;
                synchronized (state) {
                    result = endpoint.handle(call);
                }
                text = result instanceof String ? (String) result : new Gson().toJson(result);
            } catch (Exception e) {
                code = 500;
                text = reply(0, String.valueOf(e), null).toString();
            }
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8").trim(), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /** Splits a multipart body into text fields (params) and file parts (files, by field name). */
    private static void parseMultipart(byte[] body, String boundary, Call call) {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                call.files.computeIfAbsent(name.group(1), k -> new ArrayList<byte[]>()).add(bytes);
            } else {
                call.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** Runs the stand-in alone: java ... WebServiceStub [port]. */
    public static void main(String[] args) throws Exception {
        WebServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("web service stand-in at " + stub.url());
    }
}
