// Stand-in for the upgrade check server and APK download host of com.elbebex.sdk.upgrade (CheckTask,
// WkUpgradeServer, DownloadStrategy). JDK and org.json, bound to 127.0.0.1.
// A form POST to any path is a check: appId, pid "OP0001", ed, et "a", st "m", ts, sign. It checks
// appId and the sign with the app's md5Key, decrypts ed with the app's aesKey/aesIv, compares the
// client's version (versionCode) with the APK it is given and answers plain JSON: retCd "0" with the
// APK's versionCode/versionName, url, md5, size and the asked checkPoint when the APK is newer,
// retCd "1" when the client is up to date; a refusal (printed with its reason) is retCd "2" for a
// bad sign, another appId or an ed that does not decrypt, "3" for a request that is no check.
// GET /apk/<file name> serves the APK.
// Start: mvn -q compile && java -cp "target/classes:$(cat target/compile.classpath)" \
//        stubs.upgrade.UpgradeServer --port 8471
//        --apk /path/new.apk --version-code 2 --version-name 2.0.0 [--title T] [--body B]
//        [--confirm C] [--cancel C] [--seq 1] [--style 1] [--process-style 1]
//        [--appid YOUR_APP_ID] [--md5key YOUR_SECRET_3] [--aeskey YOUR_SECRET_1] [--aesiv YOUR_SECRET_2]
package stubs.upgrade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.Wire;
import stubs.Wire.Refusal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class UpgradeServer {
    static final String PID = "OP0001";

    private final Map<String, String> options;
    private final File apk;
    private final int versionCode;
    private final String baseUrl;

    UpgradeServer(Map<String, String> options, String baseUrl) {
        this.options = options;
        this.apk = new File(options.get("--apk"));
        this.versionCode = Integer.parseInt(options.get("--version-code"));
        this.baseUrl = baseUrl;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<String, String>();
        options.put("--port", "8471");
        options.put("--apk", null);
        options.put("--version-code", null);
        options.put("--version-name", null);
        options.put("--title", "New version available");
        options.put("--body", "A newer version of the app is ready to download and install.");
        options.put("--confirm", "Update");
        options.put("--cancel", "Later");
        // seq: bits 0-2 of the strategy (1 = alert, then download, then install); style: alert
        // (0 none, 1 with cancel, 2 forced); process-style: download (0 silent, 1 notified, 2 asked).
        options.put("--seq", "1");
        options.put("--style", "1");
        options.put("--process-style", "1");
        options.put("--appid", "YOUR_APP_ID");
        options.put("--md5key", "YOUR_SECRET_3");
        options.put("--aeskey", "YOUR_SECRET_1");
        options.put("--aesiv", "YOUR_SECRET_2");
        for (int i = 0; i < args.length; i++) {
            if (!options.containsKey(args[i]) || i + 1 >= args.length) {
                usage();
            }
            options.put(args[i], args[++i]);
        }
        if (options.get("--apk") == null || options.get("--version-code") == null
                || options.get("--version-name") == null || !new File(options.get("--apk")).isFile()) {
            usage();
        }
        int port = Integer.parseInt(options.get("--port"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        UpgradeServer upgrade = new UpgradeServer(options, "http://127.0.0.1:" + server.getAddress().getPort());
        server.createContext("/", upgrade::handleCheck);
        server.createContext("/apk/", upgrade::handleApk);
        server.start();
        System.out.println("upgrade server for appId " + options.get("--appid") + " offering "
                + upgrade.apk.getName() + " (versionCode " + upgrade.versionCode + ", versionName "
                + options.get("--version-name") + ") at " + upgrade.apkUrl());
        System.out.println("start the app with -Dwifi.upgrade.url=" + upgrade.baseUrl
                + "/command/sec.do (any path but /apk/ is a check)");
    }

    private static void usage() {
        System.err.println("usage: UpgradeServer [--port 8471] --apk FILE --version-code N --version-name NAME"
                + " [--title T] [--body B] [--confirm C] [--cancel C] [--seq 1] [--style 1] [--process-style 1]"
                + " [--appid ID] [--md5key KEY] [--aeskey KEY] [--aesiv IV]");
        System.exit(2);
    }

    private String apkUrl() {
        return baseUrl + "/apk/" + URLEncoder.encode(apk.getName(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void handleCheck(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Refusal("3", "method " + exchange.getRequestMethod() + " is not POST");
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            check(Wire.parseForm(new String(body, StandardCharsets.UTF_8)), reply);
        } catch (Refusal r) {
            reply.clear();
            reply.put("retCd", r.retCd);
            reply.put("retMsg", r.getMessage());
            System.out.println("refused check " + exchange.getRequestURI().getPath() + ": " + r.getMessage()
                    + " (retCd " + r.retCd + ")");
        } catch (RuntimeException | IOException e) {
            reply.clear();
            reply.put("retCd", "3");
            reply.put("retMsg", "unreadable request: " + e);
            System.out.println("refused check " + exchange.getRequestURI().getPath() + ": " + e + " (retCd 3)");
        }
        byte[] out = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
        // Always HTTP 200: HttpRequest throws on an error status and CheckTask then retries.
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Verifies and decrypts one check, then fills the reply; throws Refusal for one it refuses. */
    void check(Map<String, String> params, Map<String, Object> reply) throws Refusal, IOException {
        String sign = params.remove("sign");
        if (sign == null || sign.isEmpty()) {
            throw new Refusal("2", "no sign");
        }
        if (!options.get("--appid").equals(params.get("appId"))) {
            throw new Refusal("2", "unknown appId " + params.get("appId"));
        }
        String expected = Wire.sign(params, options.get("--md5key"));
        if (!expected.equals(sign)) {
            System.out.println("  sign " + sign + " != " + expected + " (MD5 of the values in key order + md5Key)");
            throw new Refusal("2", "bad sign");
        }
        if (!PID.equals(params.get("pid")) || !"a".equals(params.get("et")) || params.get("ed") == null) {
            throw new Refusal("3", "not an upgrade check: pid " + params.get("pid") + ", et " + params.get("et"));
        }
        Map<String, String> data = readEd(decryptEd(params.get("ed")));
        String version = data.get("version");
        int clientVersion;
        try {
            clientVersion = Integer.parseInt(version);
        } catch (NumberFormatException e) {
            throw new Refusal("3", "no client version in ed: " + version);
        }
        String checkPoint = data.get("checkPoint");
        boolean newer = clientVersion < versionCode;
        reply.put("retCd", newer ? "0" : "1");
        reply.put("retMsg", newer ? "upgrade" : "up to date");
        // Every reply value but the numbers is a string, "null" too when ed names no checkPoint.
        reply.put("checkPoint", String.valueOf(checkPoint));
        reply.put("versionCode", versionCode);
        reply.put("versionName", options.get("--version-name"));
        if (newer) {
            reply.put("url", apkUrl());
            reply.put("md5", Wire.md5Hex(Files.readAllBytes(apk.toPath())));
            reply.put("size", apk.length());
            reply.put("seq", Integer.parseInt(options.get("--seq")));
            reply.put("style", Integer.parseInt(options.get("--style")));
            reply.put("processStyle", Integer.parseInt(options.get("--process-style")));
            reply.put("upgradeTitle", options.get("--title"));
            reply.put("upgradeBody", options.get("--body"));
            reply.put("confirmTitle", options.get("--confirm"));
            reply.put("cancelTitle", options.get("--cancel"));
        }
        System.out.println("check checkPoint=" + checkPoint + " client version=" + version + " channel="
                + data.get("channelId") + " sdkVer=" + data.get("sdkVer") + " -> "
                + (newer ? "retCd 0, offer " + versionCode + " (" + options.get("--version-name") + ")"
                : "retCd 1, up to date (server has " + versionCode + ")"));
    }

    private void handleApk(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/apk/".length());
        if (!name.equals(apk.getName()) || !"GET".equals(exchange.getRequestMethod())) {
            System.out.println("download " + exchange.getRequestMethod() + " /apk/" + name + ": 404");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(apk.toPath());
        System.out.println("download /apk/" + name + ": " + bytes.length + " bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Reverses AesUtils.encryptAes on the URI-encoded JSON (Wire.aesDecrypt: upper-case hex of
     * AES/CBC/NoPadding with the key and IV bytes as given, the text padded with 1 to 16 spaces) and
     * URI-decodes it. The client sends the text as it is when the cipher will not take the key or IV
     * (any key not 16, 24 or 32 bytes long, or an IV not 16 bytes long, such as the 13-byte defaults),
     * so ed is then read as it is.
     */
    String decryptEd(String ed) throws Refusal {
        String key = options.get("--aeskey");
        String iv = options.get("--aesiv");
        if (Wire.aesUsable(key, iv)) {
            try {
                return URLDecoder.decode(Wire.aesDecrypt(ed, key, iv), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new Refusal("2", "ed does not decrypt with the app's aesKey/aesIv: " + e);
            }
        }
        try {
            return URLDecoder.decode(ed, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Refusal("3", "ed is not URI-encoded: " + e.getMessage());
        }
    }

    /** The JSON object WkUpgradeServer builds from its String map, its values as text (null stays null). */
    static Map<String, String> readEd(String json) throws Refusal {
        Object value;
        try {
            value = Wire.parseJson(json);
        } catch (JSONException e) {
            throw new Refusal("3", "ed is not JSON: " + e.getMessage());
        }
        if (!(value instanceof JSONObject)) {
            throw new Refusal("3", "ed is not a JSON object");
        }
        return Wire.textValues((JSONObject) value);
    }
}
