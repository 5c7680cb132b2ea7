/*
 * Keeps 4-digit report PINs per 8-digit scope code in private SharedPreferences. For each scope it
 * stores a random 16-byte salt and an HMAC-SHA256 tag made with an Android Keystore key, never the
 * PIN itself. A failed-attempt count and a lockout deadline sit beside them. request dispatches
 * the status, create and verify actions and always answers with a JSON string carrying configured,
 * ok, retryAfter and, on failure, error. All preference keys for a scope share a prefix derived by
 * scopeKey.
 */
package com.ralvorix.mobilesales;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

import org.json.JSONObject;

/** Stores salted HMAC tags of report PINs under an Android Keystore key, with attempt lockout. */
final class ReportPinStore {
    private static final String KEY_ALIAS = "ralvorix.report.pin.v1";
    private final SharedPreferences prefs;
    ReportPinStore(Context context) {
        prefs = context.getSharedPreferences("report_pin_v1", Context.MODE_PRIVATE);
    }
    private String scopeKey(String code) throws Exception {
        // Anything but exactly eight ASCII digits throws. request catches this and answers with
        // the storage error.
        if (code == null || !code.matches("[0-9]{8}")) throw new IllegalArgumentException();
        // The SHA-256 digest in Base64 becomes the preference-key prefix, so the raw scope code
        // never appears as a key name.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(d, Base64.NO_WRAP);
    }
    private byte[] tag(String scope, String pin, byte[] salt) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        // The HMAC key is generated on first use and afterwards reused from the Keystore under the
        // same alias.
        if (!ks.containsAlias(KEY_ALIAS)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256).build());
            kg.generateKey();
        }
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(ks.getKey(KEY_ALIAS, null));
        // The salt is fed first, then "scope:pin", so the same PIN gives different tags under
        // different scopes and salts.
        mac.update(salt); return mac.doFinal((scope + ":" + pin).getBytes(StandardCharsets.UTF_8));
    }
    /**
     * synchronized serializes calls so the read-then-write of the attempt counter cannot
     * interleave between bridge calls.
     */
    synchronized String request(String code, String action, String pin, String confirm) {
        try {
            String scope = scopeKey(code), tagKey = scope + ".tag";
            boolean configured = prefs.contains(tagKey);
            long locked = Math.max(0, prefs.getLong(scope + ".until", 0) - System.currentTimeMillis());
            // Remaining lockout milliseconds are rounded up to whole seconds; 1500 ms gives 2.
            JSONObject r = new JSONObject().put("configured", configured).put("ok", false).put("retryAfter", (locked + 999) / 1000);
            if ("status".equals(action)) return r.put("ok", true).toString();
            if (locked > 0) return r.put("error", "locked").toString();
            if (pin == null || !pin.matches("[0-9]{4}")) return r.put("error", "format").toString();
            if ("create".equals(action)) {
                if (configured) return r.put("error", "exists").toString();
                if (!pin.equals(confirm)) return r.put("error", "confirmation").toString();
                // create writes a fresh salt and tag, resets attempts and the deadline in one
                // commit, and reports storage if the commit fails.
                byte[] salt = new byte[16]; new SecureRandom().nextBytes(salt);
                boolean saved = prefs.edit().putString(scope + ".salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                    .putString(tagKey, Base64.encodeToString(tag(scope, pin, salt), Base64.NO_WRAP))
                    .putInt(scope + ".attempts", 0).putLong(scope + ".until", 0).commit();
                return r.put("ok", saved).put("configured", saved).put("error", saved ? "" : "storage").toString();
            }
            // Verify on an unconfigured scope, and any unknown action, fall through to the missing
            // error.
            if ("verify".equals(action) && configured) {
                byte[] s = Base64.decode(prefs.getString(scope + ".salt", ""), Base64.NO_WRAP);
                byte[] expected = Base64.decode(prefs.getString(tagKey, ""), Base64.NO_WRAP);
                // MessageDigest.isEqual compares the stored and recomputed tags.
                if (MessageDigest.isEqual(expected, tag(scope, pin, s))) {
                    boolean saved = prefs.edit().putInt(scope + ".attempts", 0).putLong(scope + ".until", 0).commit();
                    return r.put("ok", saved).put("error", saved ? "" : "storage").toString();
                }
                // The count is capped at 25. The first four failures carry no delay. From the
                // fifth on, the delay is 30 seconds doubled once for every further five failures:
                // 5 gives 30, 10 gives 60, and 25 gives 480.
                int attempts = Math.min(25, prefs.getInt(scope + ".attempts", 0) + 1);
                long delay = attempts < 5 ? 0 : Math.min(900, 30L << Math.min(5, (attempts - 5) / 5));
                boolean saved = prefs.edit().putInt(scope + ".attempts", attempts)
                    .putLong(scope + ".until", System.currentTimeMillis() + delay * 1000).commit();
                return r.put("error", saved ? (delay > 0 ? "locked" : "incorrect") : "storage")
                    .put("retryAfter", delay).toString();
            }
            return r.put("error", "missing").toString();
        } catch (Exception e) { return "{\"ok\":false,\"error\":\"storage\"}"; }
    }
}
