// Stand-in for the upgrade check server and APK download host of com.elbebex.sdk.upgrade (CheckTask,
// WkUpgradeServer, DownloadStrategy). JDK only, bound to 127.0.0.1.
// A form POST to any path is a check: appId, pid "OP0001", ed, et "a", st "m", ts, sign. It checks
// appId and the sign with the app's md5Key, decrypts ed with the app's aesKey/aesIv, compares the
// client's version (versionCode) with the APK it is given and answers plain JSON: retCd "0" with the
// APK's versionCode/versionName, url, md5, size and the asked checkPoint when the APK is newer,
// retCd "1" when the client is up to date; a refusal (printed with its reason) is retCd "2" for a
// bad sign, another appId or an ed that does not decrypt, "3" for a request that is no check.
// GET /apk/<file name> serves the APK.
// Start: mvn -q -o compile && java -cp target/classes stubs.upgrade.UpgradeServer --port 8471
//        --apk /path/new.apk --version-code 2 --version-name 2.0.0 [--title T] [--body B]
//        [--confirm C] [--cancel C] [--seq 1] [--style 1] [--process-style 1]
//        [--appid YOUR_APP_ID] [--md5key YOUR_SECRET_3] [--aeskey YOUR_SECRET_1] [--aesiv YOUR_SECRET_2]
package stubs.upgrade;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UpgradeServer {
    static final String PID = "OP0001";

    private final Map<String, String> options;
    private final File apk;
    private final int versionCode;
    private final String baseUrl;

    /** A check the server does not answer: retCd and the reason sent back as retMsg. */
    static class Refusal extends Exception {
        final String retCd;

        Refusal(String retCd, String reason) {
            super(reason);
            this.retCd = retCd;
        }
    }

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
            byte[] body = readAll(exchange.getRequestBody());
            check(parseForm(new String(body, StandardCharsets.UTF_8)), reply);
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
        byte[] out = toJson(reply).getBytes(StandardCharsets.UTF_8);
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
        String expected = sign(params, options.get("--md5key"));
        if (!expected.equals(sign)) {
            System.out.println("  sign " + sign + " != " + expected + " (MD5 of the values in key order + md5Key)");
            throw new Refusal("2", "bad sign");
        }
        if (!PID.equals(params.get("pid")) || !"a".equals(params.get("et")) || params.get("ed") == null) {
            throw new Refusal("3", "not an upgrade check: pid " + params.get("pid") + ", et " + params.get("et"));
        }
        Map<String, String> data = parseFlatJson(decryptEd(params.get("ed")));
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
        reply.put("checkPoint", checkPoint);
        reply.put("versionCode", versionCode);
        reply.put("versionName", options.get("--version-name"));
        if (newer) {
            reply.put("url", apkUrl());
            reply.put("md5", md5(Files.readAllBytes(apk.toPath())));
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
     * The sign rule of Md5Utils.signParams: every value (sign left out) in the natural String order
     * of the keys, no separators, then the md5Key; MD5 of the UTF-8 bytes as upper-case hex.
     */
    static String sign(Map<String, String> params, String md5Key) {
        StringBuilder builder = new StringBuilder();
        for (String value : new TreeMap<String, String>(params).values()) {
            builder.append(value);
        }
        builder.append(md5Key);
        return md5(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses AesUtils.encryptAes on the URI-encoded JSON: upper-case hex of AES/CBC/NoPadding with
     * the key and IV bytes as given, the text padded with 1 to 16 spaces. The client sends the text
     * as it is when the cipher will not take the key or IV (any key not 16, 24 or 32 bytes long, or an
     * IV not 16 bytes long, such as the 13-byte defaults), so ed is then read as it is.
     */
    String decryptEd(String ed) throws Refusal {
        String text = ed;
        byte[] key = options.get("--aeskey").getBytes(StandardCharsets.UTF_8);
        byte[] iv = options.get("--aesiv").getBytes(StandardCharsets.UTF_8);
        if ((key.length == 16 || key.length == 24 || key.length == 32) && iv.length == 16) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                text = new String(cipher.doFinal(fromHex(ed)), StandardCharsets.UTF_8).trim();
                return URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                throw new Refusal("2", "ed does not decrypt with the app's aesKey/aesIv: " + e);
            }
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            throw new Refusal("3", "ed is not URI-encoded: " + e.getMessage());
        }
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** The JSON object WkUpgradeServer builds from its String map: string (or bare) values only. */
    static Map<String, String> parseFlatJson(String json) throws Refusal {
        Map<String, String> map = new LinkedHashMap<String, String>();
        int[] pos = {skip(json, 0)};
        if (pos[0] >= json.length() || json.charAt(pos[0]) != '{') {
            throw new Refusal("3", "ed is not a JSON object");
        }
        pos[0] = skip(json, pos[0] + 1);
        while (pos[0] < json.length() && json.charAt(pos[0]) != '}') {
            String key = readString(json, pos);
            pos[0] = skip(json, pos[0]);
            if (pos[0] >= json.length() || json.charAt(pos[0]) != ':') {
                throw new Refusal("3", "ed: ':' expected at " + pos[0]);
            }
            pos[0] = skip(json, pos[0] + 1);
            String value;
            if (pos[0] < json.length() && json.charAt(pos[0]) == '"') {
                value = readString(json, pos);
            } else {
                int end = pos[0];
                while (end < json.length() && ",}".indexOf(json.charAt(end)) < 0) {
                    end++;
                }
                value = json.substring(pos[0], end).trim();
                pos[0] = end;
            }
            map.put(key, value);
            pos[0] = skip(json, pos[0]);
            if (pos[0] < json.length() && json.charAt(pos[0]) == ',') {
                pos[0] = skip(json, pos[0] + 1);
            }
        }
        return map;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static String readString(String s, int[] pos) throws Refusal {
        if (pos[0] >= s.length() || s.charAt(pos[0]) != '"') {
            throw new Refusal("3", "ed: string expected at " + pos[0]);
        }
        StringBuilder sb = new StringBuilder();
        int i = pos[0] + 1;
        while (i < s.length() && s.charAt(i) != '"') {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        if (i >= s.length()) {
            throw new Refusal("3", "ed: unterminated string");
        }
        pos[0] = i + 1;
        return sb.toString();
    }

    /** Writes the flat reply: strings quoted and escaped, numbers as they are. */
    static String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            quote(e.getKey(), sb);
            sb.append(':');
            if (e.getValue() instanceof Number) {
                sb.append(e.getValue());
            } else {
                quote(String.valueOf(e.getValue()), sb);
            }
        }
        return sb.append('}').toString();
    }

    private static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    /** application/x-www-form-urlencoded, UTF-8; the last value wins for a repeated name. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
