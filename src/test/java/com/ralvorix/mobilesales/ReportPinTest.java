package com.ralvorix.mobilesales;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralvorix.stubs.AndroidKeyStoreStandIn;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportPinTest extends AppTest {
    /**
     * An eight-digit ASCII scope. Seven or nine digits, a letter or Arabic-Indic digits are all
     * rejected with "storage".
     */
    private static final String SCOPE = "12345678";

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        start();
    }

    private JSONObject pin(String scope, String action, String pin, String confirm) throws Exception {
        return new JSONObject((String) call("reportPin", scope, action, pin, confirm));
    }

    private JSONObject verify(String pin) throws Exception {
        // verify passes null as the confirmation, which create would reject.
        return pin(SCOPE, "verify", pin, null);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("report_pin_v1", Context.MODE_PRIVATE);
    }

    /** Moves every stored lockout end to now + ms, as the clock would. */
    private void lockoutEndsIn(long ms) {
        SharedPreferences.Editor edit = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            // Only lockout ends are moved. A negative ms puts the end in the past, so the next
            // verify is judged on the PIN instead of being turned away as locked.
            if (key.endsWith(".until")) edit.putLong(key, System.currentTimeMillis() + ms);
        }
        // commit writes synchronously, so the very next bridge call reads the new time.
        edit.commit();
    }

    @Test
    public void createThenVerifyRightAndWrongPin() throws Exception {
        assertTrue(pin(SCOPE, "create", "1234", "1234").getBoolean("ok"));
        assertTrue(verify("1234").getBoolean("ok"));
        JSONObject wrong = verify("9999");
        assertFalse(wrong.getBoolean("ok"));
        assertEquals("incorrect", wrong.getString("error"));

        // The stored tag is the HMAC, under the Keystore key, of the salt and then "scope:pin".
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init((SecretKey) keys.getKey("ralvorix.report.pin.v1", null));
        // The preference names use the base64 SHA-256 of the scope, not the scope itself. For
        // "12345678" the entries are that digest string followed by ".salt" and ".tag".
        String scope = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(SCOPE.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // The salt is fed to the Mac first, then the message "<hashed scope>:1234". The hashed
        // scope, not the raw one, is bound into the tag.
        mac.update(Base64.decode(prefs().getString(scope + ".salt", null), Base64.NO_WRAP));
        byte[] tag = mac.doFinal((scope + ":1234").getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.encodeToString(tag, Base64.NO_WRAP), prefs().getString(scope + ".tag", null));
    }

    @Test
    public void statusAnswersBeforeAPinAndWhileLocked() throws Exception {
        JSONObject before = pin(SCOPE, "status", null, null);
        assertTrue(before.getBoolean("ok"));
        assertFalse(before.getBoolean("configured"));
        pin(SCOPE, "create", "1234", "1234");
        // Five wrong PINs are enough to start the first lockout.
        for (int i = 0; i < 5; i++) verify("0000");
        lockoutEndsIn(1500);
        JSONObject locked = pin(SCOPE, "status", null, null);
        assertTrue(locked.getBoolean("ok"));
        assertTrue(locked.getBoolean("configured"));
        // retryAfter is in whole seconds, rounded up: 1500 ms left gives ceil(1.5) = 2.
        assertEquals(2, locked.getLong("retryAfter")); // 1.5 s left is rounded up
        assertEquals("locked", verify("1234").getString("error")); // even the right PIN waits
    }

    @Test
    public void createNeedsFourDigitsTheSameConfirmationAndOnlyOnce() throws Exception {
        assertEquals("format", pin(SCOPE, "create", "123", "123").getString("error"));
        assertEquals("format", pin(SCOPE, "create", "12a4", "12a4").getString("error"));
        assertEquals("confirmation", pin(SCOPE, "create", "1234", "4321").getString("error"));
        assertFalse(pin(SCOPE, "status", null, null).getBoolean("configured"));
        assertTrue(pin(SCOPE, "create", "1234", "1234").getBoolean("ok"));
        assertEquals("exists", pin(SCOPE, "create", "5678", "5678").getString("error"));
        assertTrue(verify("1234").getBoolean("ok"));
        assertEquals("format", verify("12345").getString("error"));
    }

    @Test
    public void wrongPinsLockFromTheFifthDoublingEveryFiveUpTo480Seconds() throws Exception {
        pin(SCOPE, "create", "1234", "1234");
        // Slot 0 is unused, so delays[n] is the answer to the nth wrong PIN.
        long[] delays = new long[27];
        for (int attempt = 1; attempt <= 26; attempt++) {
            // Clearing the lockout before every try makes each verify count as a failure. delays
            // then records the lockout that each failure starts, with 0 where none starts.
            lockoutEndsIn(-1);
            JSONObject r = verify("0000");
            delays[attempt] = r.getLong("retryAfter");
            // A failure that starts a lockout answers "locked" with retryAfter above 0, not
            // "incorrect".
            assertEquals("attempt " + attempt, delays[attempt] > 0 ? "locked" : "incorrect", r.getString("error"));
        }
        // The schedule read off the asserts is: failures 1–4 give 0, 5–9 give 30, 10–14 give 60,
        // 15–19 give 120 and 20–24 give 240. Failure 25 gives 480, and so does failure 26, so the
        // doubling stops there. The doubling every fifth failure fits 30 × 2^((n − 5) / 5) with
        // integer division; for n = 20 that is 30 × 8 = 240.
        assertEquals(0, delays[4]);
        assertEquals(30, delays[5]);
        assertEquals(30, delays[9]);
        assertEquals(60, delays[10]);
        assertEquals(120, delays[15]);
        assertEquals(240, delays[20]);
        assertEquals(240, delays[24]);
        assertEquals(480, delays[25]);
        assertEquals(480, delays[26]);
    }

    @Test
    public void aRightPinResetsTheCount() throws Exception {
        pin(SCOPE, "create", "1234", "1234");
        for (int i = 0; i < 4; i++) verify("0000");
        assertTrue(verify("1234").getBoolean("ok"));
        // After a right PIN the count starts again, so this wrong PIN is the first, not the fifth.
        assertEquals("incorrect", verify("0000").getString("error")); // would be the 5th failure
    }

    @Test
    public void badScopeGivesStorageAndUnsetScopeOrUnknownActionGivesMissing() throws Exception {
        for (String scope : new String[] {null, "1234567", "123456789", "1234567a", "١٢٣٤٥٦٧٨"}) {
            // The PIN and confirmation given are valid, so the "storage" answer comes from the
            // scope alone.
            assertEquals(scope, "storage", pin(scope, "status", "1234", "1234").getString("error"));
        }
        // Verifying before any create gives "missing". An unknown action such as "remove" also
        // gives "missing", even when a PIN exists.
        assertEquals("missing", verify("1234").getString("error"));
        pin(SCOPE, "create", "1234", "1234");
        assertEquals("missing", pin(SCOPE, "remove", "1234", "1234").getString("error"));
    }

    @Test
    public void equalPinsUnderTwoScopesGetDifferentTags() throws Exception {
        pin(SCOPE, "create", "1234", "1234");
        pin("87654321", "create", "1234", "1234");
        assertFalse(pin("87654321", "verify", "4321", null).getBoolean("ok"));
        assertTrue(pin("87654321", "verify", "1234", null).getBoolean("ok"));
        // The test counts distinct values among the ".tag" entries. Two means the same PIN gives
        // different tags under the two scopes, which differ in hashed scope and each have their
        // own salt entry.
        long tags = prefs().getAll().entrySet().stream().filter(e -> e.getKey().endsWith(".tag"))
                .map(Map.Entry::getValue).distinct().count();
        assertEquals(2, tags);
    }
}
