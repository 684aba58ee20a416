/*
 * STAND-IN, not part of the app: a plain replacement for the cloud sign-in service, its box list
 * and its proxy. The new server (HTTPS) serves /v1.0/auth, /oauth/token, /v1.0/getdevices and
 * /api/proxy/<box id>; the old server (HTTP) serves /auth, /api/get/device and /api/proxy/<box id>.
 * Accounts come from a data file (stubs/cloud/cloud.json); an account of the old server signs in
 * on the new one with code 700. Tokens are issued here and expire; the proxy relays the box API
 * request to the box stand-in with the token checked.
 */
package com.sollevia.stub.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

    public static final String DATA_FILE = "stubs/cloud/cloud.json";

    static class Box {
        String id, owner_id, mac, name, description, icon, fw_version, app_version, local_ip;
    }

    static class Account {
        String username, password, server;
        List<Box> boxes = new ArrayList<>();
    }

    static class Data {
        String client_id, client_secret;
        int token_lifetime = 3600;
        List<Account> accounts = new ArrayList<>();
    }

    private static class Token {
        final Account account;
        final long expiry;

        Token(Account account, long expiry) {
            this.account = account;
            this.expiry = expiry;
        }
    }

    private final Gson mGson = new Gson();
    private final Data mData;
    private final String mBoxUrl;
    private final String mBoxLocalIp;
    private final Map<String, Token> mAccessTokens = new HashMap<>();
    private final Map<String, Account> mRefreshTokens = new HashMap<>();
    private final List<HttpServer> mServers = new ArrayList<>();

    /**
     * boxUrl: where the proxy relays box API requests; boxLocalIp: the LAN address given in the box
     * list, or null for none.
     */
    public CloudServer(Reader data, String boxUrl, String boxLocalIp) {
        mData = mGson.fromJson(data, Data.class);
        mBoxUrl = boxUrl;
        mBoxLocalIp = boxLocalIp;
    }

    /** Starts the new server over HTTPS with the key store's key, and the old one over HTTP. */
    public void start(String bindAddress, int httpsPort, String keyStore, String keyStorePassword, int httpPort)
            throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, keyStorePassword.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, keyStorePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer newServer = HttpsServer.create(new InetSocketAddress(bindAddress, httpsPort), 16);
        newServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        newServer.createContext("/", exchange -> handle(exchange, false));
        HttpServer oldServer = HttpServer.create(new InetSocketAddress(bindAddress, httpPort), 16);
        oldServer.createContext("/", exchange -> handle(exchange, true));
        for (HttpServer server : new HttpServer[]{newServer, oldServer}) {
            server.start();
            mServers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : mServers) {
            server.stop(0);
        }
    }

    /** Makes every access token issued so far expire now. */
    public synchronized void expireTokens() {
        for (Map.Entry<String, Token> entry : mAccessTokens.entrySet()) {
            entry.setValue(new Token(entry.getValue().account, 0));
        }
    }

    /** Forgets every refresh token, so that a refresh is refused. */
    public synchronized void revokeRefreshTokens() {
        mRefreshTokens.clear();
    }

    private void handle(HttpExchange exchange, boolean old) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = readAll(exchange.getRequestBody());
        if (path.startsWith("/api/proxy/")) {
            proxy(exchange, old, path.substring("/api/proxy/".length()), body);
            return;
        }
        Object reply;
        int status = 200;
        synchronized (this) {
            if (!old && path.equals("/v1.0/auth")) {
                reply = authNew(mGson.fromJson(body, JsonObject.class));
            } else if (!old && path.equals("/oauth/token")) {
                reply = refresh(parseForm(body));
            } else if (!old && path.equals("/v1.0/getdevices")) {
                reply = devicesNew(mGson.fromJson(body, JsonObject.class));
            } else if (old && path.equals("/auth")) {
                reply = authOld(mGson.fromJson(body, JsonObject.class));
                status = reply == null ? 401 : 200;
            } else if (old && path.equals("/api/get/device")) {
                reply = devicesOld(exchange.getRequestHeaders().getFirst("X-Auth-Token"));
                status = reply == null ? 401 : 200;
            } else {
                reply = null;
                status = 404;
            }
        }
        send(exchange, status, mGson.toJson(reply != null ? reply : error(status, "not_found")).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> error(int code, String error) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("code", code);
        res.put("error", error);
        return res;
    }

    private Account account(String username, String password) {
        for (Account account : mData.accounts) {
            if (account.username.equals(username) && account.password.equals(password)) {
                return account;
            }
        }
        return null;
    }

    private Map<String, Object> issue(Account account) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        mAccessTokens.put(access, new Token(account, System.currentTimeMillis() + mData.token_lifetime * 1000L));
        mRefreshTokens.put(refresh, account);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("code", 200);
        res.put("access_token", access);
        res.put("refresh_token", refresh);
        res.put("box_id", account.boxes.isEmpty() ? null : account.boxes.get(0).id);
        res.put("expires_in", String.valueOf(mData.token_lifetime));
        res.put("token_type", "Bearer");
        return res;
    }

    private boolean client(String id, String secret) {
        return mData.client_secret.equals(secret) && (id == null || mData.client_id.equals(id));
    }

    private Object authNew(JsonObject request) {
        Account account = account(string(request, "username"), string(request, "password"));
        if (account == null || !client(string(request, "client_id"), string(request, "client_secret"))) {
            return error(401, "invalid_grant");
        }
        if ("old".equals(account.server)) {
            return error(700, "old_server");
        }
        return issue(account);
    }

    private Object refresh(Map<String, String> form) {
        Account account = mRefreshTokens.remove(form.get("refresh_token"));
        if (account == null || !"refresh_token".equals(form.get("grant_type"))
                || !client(form.get("client_id"), form.get("client_secret"))) {
            return error(401, "invalid_grant");
        }
        return issue(account);
    }

    private Account accountOf(String accessToken) {
        Token token = accessToken != null ? mAccessTokens.get(accessToken) : null;
        return token != null && token.expiry > System.currentTimeMillis() ? token.account : null;
    }

    private Object devicesNew(JsonObject request) {
        String accessToken = string(request, "access_token");
        Account account = accountOf(accessToken);
        if (account == null) {
            Map<String, Object> res = error(401, mAccessTokens.containsKey(accessToken) ? "token_expired" : "invalid_token");
            res.put("error_description", "The access token is not valid");
            return res;
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("code", 200);
        res.put("boxes", boxes(account));
        return res;
    }

    private Object authOld(JsonObject request) {
        Account account = account(string(request, "username"), string(request, "password"));
        if (account == null || !"old".equals(account.server)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        mAccessTokens.put(token, new Token(account, Long.MAX_VALUE));
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("token", token);
        return res;
    }

    private Object devicesOld(String token) {
        Account account = accountOf(token);
        if (account == null) {
            return null;
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("error", false);
        res.put("code", 200);
        res.put("devices", boxes(account));
        return res;
    }

    private List<Box> boxes(Account account) {
        List<Box> res = new ArrayList<>();
        for (Box box : account.boxes) {
            Box copy = mGson.fromJson(mGson.toJson(box), Box.class);
            copy.local_ip = mBoxLocalIp;
            res.add(copy);
        }
        return res;
    }

    /** Relays a box API request for a box of the token's account. */
    private void proxy(HttpExchange exchange, boolean old, String boxId, String body) throws IOException {
        String auth = old ? exchange.getRequestHeaders().getFirst("X-Auth-Token")
                : exchange.getRequestHeaders().getFirst("Authorization");
        Account account;
        synchronized (this) {
            account = accountOf(old || auth == null ? auth : auth.replaceFirst("^Bearer ", ""));
        }
        boolean owned = false;
        for (Box box : account != null ? account.boxes : new ArrayList<Box>()) {
            owned |= box.id.equals(boxId);
        }
        if (!owned) {
            send(exchange, 401, mGson.toJson(error(401, "invalid_token")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(mBoxUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        byte[] reply;
        try (InputStream in = connection.getInputStream()) {
            reply = readAll(in).getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            send(exchange, 502, mGson.toJson(error(502, "box_unreachable")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                exchange.getResponseHeaders().put("Set-Cookie", header.getValue());
            }
        }
        send(exchange, connection.getResponseCode(), reply);
    }

    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return params;
    }

    /**
     * Arguments: box API URL, box LAN address ("-" for none), key store, its password, and
     * optionally the bind address, HTTPS port, HTTP port and access token lifetime in seconds
     * (defaults 127.0.0.1, 443, 8090 and the data file's).
     */
    public static void main(String[] args) throws Exception {
        CloudServer server;
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            server = new CloudServer(reader, args[0], "-".equals(args[1]) ? null : args[1]);
        }
        if (args.length > 7) {
            server.mData.token_lifetime = Integer.parseInt(args[7]);
        }
        server.start(args.length > 4 ? args[4] : "127.0.0.1", args.length > 5 ? Integer.parseInt(args[5]) : 443,
                args[2], args[3], args.length > 6 ? Integer.parseInt(args[6]) : 8090);
        System.out.println("cloud stand-in ready");
    }
}
