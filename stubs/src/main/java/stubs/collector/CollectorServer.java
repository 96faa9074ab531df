// Stand-in for the analytics collector that the com.zennora.analytics uploaders post to
// (EventUploader, EventSender, AppListUploadTask). JDK and org.json, bound to 127.0.0.1, any path.
// It takes the form POST they send (CommonParams device params, pid, dcType, msg, mapSP, st, sign;
// or the et="a"/ed envelope of CommonParams.encryptParams), checks appId and the sign with the app's
// md5Key, decrypts ed with the app's aesKey/aesIv, prints what it accepted and answers retCd "0";
// a refused post gets another retCd and is printed with the reason.
// Start: mvn -q compile && java -cp "target/classes:$(cat target/compile.classpath)" \
//        stubs.collector.CollectorServer --port 8470
//        [--appid YOUR_APP_ID] [--md5key YOUR_SECRET_3] [--aeskey YOUR_SECRET_1] [--aesiv YOUR_SECRET_2]
package stubs.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.Wire;
import stubs.Wire.Refusal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class CollectorServer {
    static final String DC_TYPE_EVENTS = "005034";
    static final String DC_TYPE_APP_LIST = "005035";

    private final String appId;
    private final String md5Key;
    private final String aesKey;
    private final String aesIv;

    CollectorServer(String appId, String md5Key, String aesKey, String aesIv) {
        this.appId = appId;
        this.md5Key = md5Key;
        this.aesKey = aesKey;
        this.aesIv = aesIv;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<String, String>();
        options.put("--port", "8470");
        options.put("--appid", "YOUR_APP_ID");
        options.put("--md5key", "YOUR_SECRET_3");
        options.put("--aeskey", "YOUR_SECRET_1");
        options.put("--aesiv", "YOUR_SECRET_2");
        for (int i = 0; i < args.length; i++) {
            if (!options.containsKey(args[i]) || i + 1 >= args.length) {
                System.err.println("usage: CollectorServer [--port 8470] [--appid ID] [--md5key KEY]"
                        + " [--aeskey KEY] [--aesiv IV]");
                System.exit(2);
            }
            options.put(args[i], args[++i]);
        }
        int port = Integer.parseInt(options.get("--port"));
        CollectorServer collector = new CollectorServer(options.get("--appid"), options.get("--md5key"),
                options.get("--aeskey"), options.get("--aesiv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", collector::handle);
        server.start();
        System.out.println("collector listening for appId " + collector.appId + "; start the app with"
                + " -Dwifi.collector.url=http://127.0.0.1:" + port + "/ (any path is accepted)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String retCd = "0";
        String retMsg = "ok";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Refusal("1", "method " + exchange.getRequestMethod() + " is not POST");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            // HttpClient gzips the body when the caller sets Content-Encoding: gzip (HttpPoster).
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            accept(exchange.getRequestURI().getPath(), Wire.parseForm(new String(body, StandardCharsets.UTF_8)));
        } catch (Refusal r) {
            retCd = r.retCd;
            retMsg = r.getMessage();
            System.out.println("refused " + exchange.getRequestURI().getPath() + ": " + retMsg
                    + " (retCd " + retCd + ")");
        } catch (RuntimeException | IOException e) {
            retCd = "1";
            retMsg = "unreadable post: " + e.getMessage();
            System.out.println("refused " + exchange.getRequestURI().getPath() + ": " + retMsg
                    + " (retCd " + retCd + ")");
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("retCd", retCd);
        reply.put("retMsg", retMsg);
        byte[] out = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
        // Always HTTP 200: the uploaders read the verdict from retCd (a non-200 answer is a
        // transport failure to them).
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Checks and prints one post; throws Refusal for a post the collector does not take. */
    void accept(String path, Map<String, String> params) throws Refusal {
        String sign = params.remove("sign");
        if (sign == null || sign.isEmpty()) {
            throw new Refusal("2", "no sign");
        }
        if (!"m".equals(params.get("st"))) {
            throw new Refusal("2", "sign type st=" + params.get("st") + " is not m");
        }
        if (!appId.equals(params.get("appId"))) {
            throw new Refusal("3", "unknown appId " + params.get("appId"));
        }
        String expected = Wire.sign(params, md5Key);
        if (!expected.equalsIgnoreCase(sign)) {
            System.out.println("  sign " + sign + " != " + expected + " (MD5 of the values in key order + md5Key)");
            throw new Refusal("2", "bad sign");
        }

        // The encrypted envelope (et "a") carries the original params as JSON in ed.
        Map<String, String> data = params;
        if ("a".equals(params.get("et")) && params.containsKey("ed")) {
            Object json = parseJson(decryptEd(params.get("ed")), "ed");
            if (!(json instanceof JSONObject)) {
                throw new Refusal("1", "ed is not a JSON object");
            }
            data = Wire.textValues((JSONObject) json);
        }

        String dcType = data.get("dcType");
        if (!DC_TYPE_EVENTS.equals(dcType) && !DC_TYPE_APP_LIST.equals(dcType)) {
            throw new Refusal("4", "unknown dcType " + dcType);
        }
        Object msg = parseJson(data.get("msg"), "msg");
        if (!(msg instanceof JSONArray)) {
            throw new Refusal("1", "msg is not a JSON array");
        }
        JSONArray items = (JSONArray) msg;
        System.out.println("post " + path + " dcType=" + dcType + " pid=" + data.get("pid")
                + " dhid=" + data.get("dhid") + " verCode=" + data.get("verCode") + " chanId=" + data.get("chanId")
                + (data.containsKey("mapSP") ? " mapSP=" + data.get("mapSP") : "") + " items=" + items.length());
        for (int i = 0; i < items.length(); i++) {
            Object item = items.opt(i);
            if (!(item instanceof JSONObject)) {
                System.out.println("  skipped item that is not an object: " + text(item));
                continue;
            }
            JSONObject m = (JSONObject) item;
            if (DC_TYPE_EVENTS.equals(dcType)) {
                System.out.println("event funId=" + text(m.opt("funId")) + " ext=" + text(m.opt("ext"))
                        + " sid=" + text(m.opt("sid")) + " seq=" + text(m.opt("seq")));
            } else {
                System.out.println("applist " + text(m.opt("pkgName")) + " " + text(m.opt("an")) + " "
                        + text(m.opt("versionName")) + " (" + text(m.opt("versionCode")) + ", "
                        + text(m.opt("appType")) + ")");
            }
        }
    }

    /** A JSON value as printed: "-" for none or null, else its text (objects and arrays as JSON). */
    private static String text(Object value) {
        return JSONObject.NULL.equals(value) ? "-" : String.valueOf(value);
    }

    private static Object parseJson(String text, String name) throws Refusal {
        if (text == null) {
            throw new Refusal("1", "no " + name);
        }
        try {
            return Wire.parseJson(text);
        } catch (JSONException e) {
            throw new Refusal("1", name + " is not JSON: " + e.getMessage());
        }
    }

    /**
     * Reverses AesEncryptor.encryptAes on the URI-encoded JSON (Wire.aesDecrypt: upper-case hex of
     * AES/CBC/NoPadding with the key and IV bytes as given) and URI-decodes it. Like the client, which
     * sends the text as it is when the key or IV is empty or not usable for AES, ed is then read as it is.
     */
    String decryptEd(String ed) throws Refusal {
        String text;
        try {
            text = Wire.aesDecrypt(ed, aesKey, aesIv);
        } catch (Exception e) {
            throw new Refusal("5", "ed does not decrypt with the app's aesKey/aesIv: " + e);
        }
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Refusal("5", "ed does not decrypt to URI-encoded text with the app's aesKey/aesIv");
        }
    }
}
