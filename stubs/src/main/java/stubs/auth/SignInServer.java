// Stand-in for the sign-in service whose H5 page com.elbebex.auth.openapi.WkH5AuthorView shows
// (setting wifi.auth.url). JDK only, bound to 127.0.0.1. GET /auth?appId=&pkg=&scope=&redirect_uri=
// serves a sign-in form for that app; POST /auth/login takes the form and sends the browser to
// redirect_uri?token=... with a token made from the submitted app, scope and account (or
// redirect_uri?error=... when a field is empty). It is plain: it checks no password and grants nothing
// a real service would check.
// Start: mvn -q compile && java -cp "target/classes:$(cat target/compile.classpath)" \
//        stubs.auth.SignInServer --port 8472 (the class path holds org.json, which stubs.Wire uses)
package stubs.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Wire;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignInServer {
    /** Signs the tokens this run hands out. */
    private final byte[] key = new byte[32];

    SignInServer() {
        new SecureRandom().nextBytes(key);
    }

    public static void main(String[] args) throws IOException {
        int port = 8472;
        for (int i = 0; i < args.length; i++) {
            if (!"--port".equals(args[i]) || i + 1 >= args.length) {
                System.err.println("usage: SignInServer [--port 8472]");
                System.exit(2);
            }
            port = Integer.parseInt(args[++i]);
        }
        HttpServer server = start(port);
        System.out.println("sign-in stand-in listening; start the app with -Dwifi.auth.url=http://127.0.0.1:"
                + server.getAddress().getPort() + "/auth");
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 takes a free one). */
    public static HttpServer start(int port) throws IOException {
        SignInServer signIn = new SignInServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth", signIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && "/auth".equals(path)) {
                servePage(exchange, Wire.parseForm(exchange.getRequestURI().getRawQuery()));
            } else if ("POST".equals(exchange.getRequestMethod()) && "/auth/login".equals(path)) {
                signIn(exchange, Wire.parseForm(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void servePage(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.get("redirect_uri") == null || query.get("appId") == null) {
            send(exchange, 400, "text/plain", "appId and redirect_uri are required");
            return;
        }
        System.out.println("sign-in page for appId " + query.get("appId") + " (" + query.get("pkg") + ")");
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title></head><body>")
                .append("<h3>Sign in to ").append(escape(query.get("appId"))).append("</h3>")
                .append("<form method=\"post\" action=\"/auth/login\">");
        for (String name : new String[] {"appId", "pkg", "scope", "redirect_uri"}) {
            html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(escape(query.getOrDefault(name, ""))).append("\">");
        }
        html.append("<p><input name=\"account\" placeholder=\"Account\"></p>")
                .append("<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>")
                .append("<p><button type=\"submit\">Sign in</button></p></form></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString());
    }

    private void signIn(HttpExchange exchange, Map<String, String> form) throws Exception {
        String redirect = form.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            send(exchange, 400, "text/plain", "redirect_uri is required");
            return;
        }
        String appId = form.getOrDefault("appId", "");
        String account = form.getOrDefault("account", "");
        String result;
        if (appId.isEmpty() || account.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
            result = "error=" + URLEncoder.encode("account and password are required", "UTF-8");
        } else {
            result = "token=" + token(appId, form.getOrDefault("scope", ""), account);
            System.out.println("signed in " + account + " for appId " + appId);
        }
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + result);
        send(exchange, 303, "text/plain", "");
    }

    /** appId:scope:account:issued-at, base64url, then a dot and its HMAC-SHA256 under this run's key. */
    private String token(String appId, String scope, String account) throws Exception {
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (appId + ":" + scope + ":" + account + ":" + System.currentTimeMillis() / 1000)
                        .getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return payload + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
    }
}
