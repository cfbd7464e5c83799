/*
 * Stand-in server for every host the app names (video-api.example, api.videoapp.example,
 * feedback.example, portal.example): HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, reached
 * through the hosts file and trust store that surefire's argLine sets. It answers from
 * stubs/data/catalogue.json (the content answers are in Content, the home and channel pages' and the
 * ad and trial-account stand-ins in Home, billing and VIP in Pay, random videos, their media and the
 * remote-download stand-in in Local), records what the app posts and remembers the tokens it hands
 * out at sign-in. Each request runs on a thread of its own, as media take seconds to send.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** The data the answers come from; a test may change it. */
    public static JsonObject catalogue;
    /** Billing answers paid only while a test sets this; no data, setting or start turns it on. */
    public static volatile boolean paid;
    /** Each post the app made, as "path body", oldest first. */
    public static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    /** The account each token that sign-in handed out belongs to. */
    private static final Map<String, JsonObject> tokens = Collections.synchronizedMap(new HashMap<String, JsonObject>());

    private static HttpServer http;
    private static HttpsServer https;

    private StandInServer() {
    }

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        catalogue = JsonParser.parseReader(new InputStreamReader(
                new FileInputStream("stubs/data/catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        posts.clear();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/stub.p12"), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandInServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", StandInServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(body));
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.add(path + " " + body);
        }
        if (path.startsWith("/media/")) {
            Local.media(exchange, path);
            return;
        }
        Object answer;
        try {
            answer = answer(path, params);
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] bytes;
        String type = "application/json; charset=UTF-8";
        if (answer == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (answer instanceof File) {
            bytes = Files.readAllBytes(((File) answer).toPath());
            type = "text/html; charset=UTF-8";
        } else if (answer instanceof byte[]) {
            bytes = (byte[]) answer;
            type = "image/png";
        } else {
            bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type, bytes);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The answer for a path: a JSON envelope, a page, an image, or null for an unknown path. */
    private static Object answer(String path, Map<String, String> params) throws IOException {
        switch (path) {
            case "/help/save.php":
            case "/fb/userinfo":
                return "{\"result\":0}";
            case "/update/latest":
                return ok(catalogue.get("update"));
            case "/user/login":
                return login(params.get("username"), params.get("password"));
            case "/content/rankings":
                return Content.rankings();
            case "/content/category":
                return Content.category(params.get("channel"));
            case "/content/movies":
                return Content.movies(params, false);
            case "/content/vip_movies":
                return Content.movies(params, true);
            case "/user/vipinfo":
                return Pay.vipInfo(tokens.get(params.get("token")));
            case "/pay/tickets":
                return Pay.tickets(tokens.get(params.get("token")), params.get("type"));
            case "/pay/vip_prices":
                return Pay.vipPrices();
            case "/pay/product":
                return Pay.product(tokens.get(params.get("token")), params.get("productid"));
            case "/pay/exchange":
                return Pay.exchange(tokens.get(params.get("token")));
            case "/pay/order":
                return Pay.order(tokens.get(params.get("token")));
            case "/content/hot":
                return Home.hot(params.get("channel"), params.get("productver"));
            case "/content/getTemplateContentByTemplateCnNameMainPage":
            case "/content/getTemplateContentByTemplateCnNameTemplate":
                return Home.templates(params.get("cnName"));
            case "/ad/get":
                return Home.ad(params.get("position"));
            case "/user/trial":
                return Home.trial(params.get("deviceid"));
            case "/content/random":
                return Local.random(params.get("count"), params.get("exclude"));
            case "/remote/devices":
                return Local.remoteDevices();
            case "/remote/tasks":
                return Local.remoteTasks(params.get("pid"), params.get("filter"));
            case "/remote/space":
                return Local.remoteSpace(params.get("pid"), params.get("path"));
            case "/remote/pause":
            case "/remote/start":
            case "/remote/delete":
                return Local.remoteOperation(path.substring("/remote/".length()), params.get("pid"), params.get("ids"));
            default:
                if (path.startsWith("/content/list/")) {
                    return Home.list(path);
                }
                if (path.matches("/(poster|avatar)/\\d+\\.png")) {
                    return Content.poster(Integer.parseInt(path.replaceAll("\\D", "")));
                }
                File page = new File("stubs/data/portal", path);
                return path.endsWith(".html") && page.isFile() ? page : null;
        }
    }

    private static String login(String username, String password) {
        for (JsonElement element : catalogue.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("username").getAsString().equals(username)
                    && account.get("password").getAsString().equals(password)) {
                JsonObject user = account.deepCopy();
                user.remove("password");
                user.addProperty("token", UUID.randomUUID().toString());
                tokens.put(user.get("token").getAsString(), account);
                return ok(user);
            }
        }
        return fail(1, "帐号或密码错误");
    }

    static String ok(JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("rtn", 0);
        envelope.add("data", data);
        return envelope.toString();
    }

    static String fail(int rtn, String message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("rtn", rtn);
        envelope.addProperty("msg", message);
        return envelope.toString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (text != null && !text.isEmpty() && !text.startsWith("{")) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
