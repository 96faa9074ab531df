// The wire helpers the server stand-ins (CollectorServer, UpgradeServer, SignInServer) share: the
// form-urlencoded body, the MD5 sign of the analytics and upgrade clients, the AES/CBC/NoPadding
// decryption of their ed envelope (JDK only), and reading their JSON with org.json.
package stubs;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Wire {

    /** A request a server stand-in does not take: retCd and the reason sent back as retMsg. */
    public static class Refusal extends Exception {
        public final String retCd;

        public Refusal(String retCd, String reason) {
            super(reason);
            this.retCd = retCd;
        }
    }

    private Wire() {
    }

    /**
     * application/x-www-form-urlencoded, UTF-8; the last value wins for a repeated name. A null or
     * empty body is an empty map. A bad %-escape throws IllegalArgumentException.
     */
    public static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (body == null) {
            return params;
        }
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

    /**
     * The sign rule of CommonParams.buildSign and Md5Utils.signParams: every value (sign left out) in
     * the natural String order of the keys, no separators, then the md5Key; MD5 of the UTF-8 bytes as
     * upper-case hex.
     */
    public static String sign(Map<String, String> params, String md5Key) {
        StringBuilder builder = new StringBuilder();
        for (String value : new TreeMap<String, String>(params).values()) {
            builder.append(value);
        }
        builder.append(md5Key);
        return md5Hex(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** MD5 of the bytes as upper-case hex. */
    public static String md5Hex(byte[] bytes) {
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

    /** Hex (either case) to bytes; IllegalArgumentException for an odd length or a non-hex digit. */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /**
     * Whether the cipher takes this key and IV (their UTF-8 bytes as given): a key of 16, 24 or 32
     * bytes and an IV of 16. The clients send ed as it is otherwise (such as with the 13-byte defaults).
     */
    public static boolean aesUsable(String key, String iv) {
        int keyLength = key == null ? 0 : key.getBytes(StandardCharsets.UTF_8).length;
        int ivLength = iv == null ? 0 : iv.getBytes(StandardCharsets.UTF_8).length;
        return (keyLength == 16 || keyLength == 24 || keyLength == 32) && ivLength == 16;
    }

    /**
     * Reverses the clients' encryptAes: ed is the upper-case hex of AES/CBC/NoPadding with the key and
     * IV bytes as given, the text padded with spaces to 16 bytes; returns the decrypted text trimmed.
     * When the key or IV is not usable (aesUsable) ed is returned as it is. A cipher failure throws
     * GeneralSecurityException, ed that is not hex IllegalArgumentException; the callers map both to
     * their own refusal. The text is still URI-encoded.
     */
    public static String aesDecrypt(String ed, String key, String iv) throws GeneralSecurityException {
        if (!aesUsable(key, iv)) {
            return ed;
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(fromHex(ed)), StandardCharsets.UTF_8).trim();
    }

    /** One JSON value (JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL) and nothing after it. */
    public static Object parseJson(String text) throws JSONException {
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        if (tokener.nextClean() != 0) {
            throw tokener.syntaxError("unexpected text");
        }
        return value;
    }

    /** The object's members with their values as text; a JSON null stays null. */
    public static Map<String, String> textValues(JSONObject object) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.isNull(key) ? null : String.valueOf(object.opt(key)));
        }
        return map;
    }
}
