/*
 * Checks what the launcher intent leaves in place after start(). The main WebView is given the
 * bundled index.html as a string, with the fixed asset host as its base URL, the NativePrinter
 * bridge, and restricted settings. Its WebViewClient is then asked directly for sample requests.
 * Only the listed assets under that https host are answered; every other URL gets null. Link loads
 * are taken from the WebView because both shouldOverrideUrlLoading overloads return true.
 */
package com.ralvorix.mobilesales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {
    @Test
    public void launcherOpensTheSalesPageWithTheBridge() throws Exception {
        start();
        // Robolectric records the last loadDataWithBaseURL call. The page arrives as data rather
        // than as a URL, and relative links in it resolve against this base host.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("https://appassets.androidplatform.net/", page.baseUrl);
        // The data must equal the whole file decoded as UTF-8. The path is relative to the working
        // directory the tests run in.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), StandardCharsets.UTF_8), page.data);
        assertEquals("text/html", page.mimeType);
        assertNotNull(shadowOf(web).getJavascriptInterface("NativePrinter"));
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // With file and content access off and mixed content never allowed, the page cannot reach
        // local files or providers, or load plain-http resources.
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // Only the suffix is checked, so the start of the user agent is whatever the WebView
        // reports.
        assertTrue(settings.getUserAgentString().endsWith(" AcmeMobile/2.0.5"));
    }

    @Test
    public void bundledAssetsAreServedAndEverythingElseIsNot() throws Exception {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse logo = client.shouldInterceptRequest(web, get("https://appassets.androidplatform.net/brand-logo.png"));
        assertEquals("image/png", logo.getMimeType());
        byte[] png = read(logo.getData());
        // For the logo only the four PNG signature bytes are compared, not the whole file.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        WebResourceResponse css = client.shouldInterceptRequest(web, get("https://appassets.androidplatform.net/brand.css"));
        assertEquals("text/css", css.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/brand.css")), read(css.getData()));
        WebResourceResponse icon = client.shouldInterceptRequest(web, get("https://appassets.androidplatform.net/icons/scan.svg"));
        assertEquals("image/svg+xml", icon.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/icons/scan.svg")), read(icon.getData()));

        // Each of these must get null. They are: the http scheme, another host, a "../" path that
        // would reach index.html, a folder below icons, an icon that does not exist, and
        // index.html itself, which is only ever loaded as data.
        for (String other : new String[] {"http://appassets.androidplatform.net/brand.css",
                "https://example.com/brand.css", "https://appassets.androidplatform.net/icons/../index.html",
                "https://appassets.androidplatform.net/icons/sub/scan.svg",
                "https://appassets.androidplatform.net/icons/missing.svg",
                "https://appassets.androidplatform.net/index.html"}) {
            assertNull(other, client.shouldInterceptRequest(web, get(other)));
        }
        // Both the request form and the older string form must return true, so the WebView never
        // follows a link by itself.
        assertTrue(client.shouldOverrideUrlLoading(web, get("https://acme.example/")));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://acme.example/"));
    }

    private static byte[] read(InputStream in) throws Exception {
        // try-with-resources closes the response stream once it has been read to the end.
        try (InputStream input = in) { return input.readAllBytes(); }
    }

    /**
     * A bare GET for the client. Apart from the URL it has fixed answers: main frame, no redirect,
     * with a gesture, no headers.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
