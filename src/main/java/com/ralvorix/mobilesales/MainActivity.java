/*
 * Hosts a single-page app, loaded from the bundled index.html, in a WebView that serves a few
 * bundled assets from a fixed https origin and refuses every navigation. A JavaScript bridge
 * registered as NativePrinter lets the page do several things: check and set report PINs through
 * ReportPinStore, open links on two allowed hosts, print HTML through a second WebView with
 * scripts off, and drive ScannerActivity. Scanning runs scanBarcode, then the permission check,
 * then launchScanner, which starts a numbered session. Codes arrive through deliverBarcode and go
 * to the page, which answers with barcodeFeedback or finishBarcodeScan. Close and failure
 * callbacks reset the shared scanning flags.
 */
package com.ralvorix.mobilesales;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Hosts the sales web app in a WebView and opens a native camera scanner.
 */
public class MainActivity extends Activity {
    /**
     * Request code for the camera permission dialog; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int CAMERA_PERMISSION = 2101;
    private WebView webView;
    private WebView printWebView;
    private ReportPinStore reportPins;

    // Native-scanner session state. The per-session token prevents delayed
    // callbacks from an old camera session updating a fresh WebView page/view.
    private int scanSession;
    /**
     * Together with lastScanAt, drives the 900 ms duplicate filter in deliverBarcode.
     */
    private String lastBarcode = "";
    private long lastScanAt;
    private boolean scanning;
    /**
     * True from the moment a code is sent to the page until barcodeFeedback arrives;
     * deliverBarcode drops new codes meanwhile.
     */
    private boolean scanPending;
    /**
     * Set while the permission dialog is outstanding and cleared when its result arrives.
     */
    private boolean awaitingCameraPermission;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reportPins = new ReportPinStore(this);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File and content URLs are refused and mixed content is never loaded, so the page only
        // reaches https resources and the intercepted bundled assets.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString() + " AcmeMobile/2.0.5");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only requests to the virtual asset host are answered here; returning null lets
                // the WebView fetch everything else itself.
                if (!"https".equals(uri.getScheme())
                        || !"appassets.androidplatform.net".equals(uri.getHost())) {
                    return null;
                }
                String path = uri.getPath();
                try {
                    if ("/brand-logo.png".equals(path))
                        return new WebResourceResponse("image/png", null, getResources().openRawResource(R.drawable.ralvorix_logo));
                    if ("/brand.css".equals(path))
                        return new WebResourceResponse("text/css", "UTF-8", getAssets().open("brand.css"));
                    // The pattern allows only lowercase letters, digits and hyphens in the file
                    // name, so no slash or dot can walk out of icons. substring(1) turns
                    // "/icons/cart-add.svg" into the asset path "icons/cart-add.svg", while
                    // "/icons/../x.svg" fails the match.
                    if (path != null && path.matches("/icons/[a-z0-9-]+\\.svg"))
                        return new WebResourceResponse("image/svg+xml", "UTF-8", getAssets().open(path.substring(1)));
                } catch (Exception ignored) {
                    // A missing asset is logged and falls through to null, leaving the request to
                    // the WebView.
                    Log.w("AcmeAssets", "Bundled asset unavailable");
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true; // Block all navigation away from the loaded page.
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true; // Deprecated overload used by older WebView versions.
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new PrintBridge(), "NativePrinter");
        setContentView(webView);
        // Using the asset host as base URL makes relative references in index.html, such as
        // brand.css, resolve to the intercepted origin. readAsset returns a short error page if
        // the asset cannot be read.
        webView.loadDataWithBaseURL("https://appassets.androidplatform.net/",
                readAsset("index.html"), "text/html", "UTF-8", null);
    }

    /**
     * Bridge methods are invoked off the UI thread, so every method that touches views or activity
     * state posts its work with runOnUiThread.
     */
    private final class PrintBridge {
        @JavascriptInterface
        public String reportPin(String scopeCode, String action, String pin, String confirmation) {
            return reportPins.request(scopeCode, action, pin, confirmation);
        }

        /** Opens the native camera scanner, requesting camera permission first if needed. */
        @JavascriptInterface
        public void scanBarcode() {
            runOnUiThread(() -> {
                // A set flag with no open scanner is stale, so it is cleared and the request
                // proceeds. A set flag with an open scanner means the request is ignored.
                if (scanning && ScannerActivity.isOpen()) return;
                if (scanning && !ScannerActivity.isOpen()) scanning = false;
                if (scanning) return;
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    scannerError("لا توجد كاميرا متاحة على هذا الجهاز. يمكنك إدخال الباركود يدويًا.");
                    return;
                }
                // Without permission the flow pauses here and resumes in
                // onRequestPermissionsResult.
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    awaitingCameraPermission = true;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                } else launchScanner();
            });
        }

        @JavascriptInterface
        public void barcodeFeedback(int session, String message, boolean ok) {
            runOnUiThread(() -> {
                // Feedback from an older session is dropped. Clearing scanPending lets
                // deliverBarcode accept the next code, and lastScanAt restarts the duplicate
                // window from this moment.
                if (session != scanSession) return;
                scanPending = false;
                lastScanAt = System.currentTimeMillis();
                ScannerActivity.updateStatus(message, ok);
            });
        }

        /**
         * Closes the scanner for the given session, or for any session when 0.
         */
        @JavascriptInterface
        public void finishBarcodeScan(int session) {
            runOnUiThread(() -> {
                // Session 0 works as a wildcard that closes whichever scanner is open.
                if (session != 0 && session != scanSession) return;
                ScannerActivity.requestClose();
            });
        }

        @JavascriptInterface
        public void openExternal(String targetUrl) {
            if (targetUrl == null) return;
            Uri target = Uri.parse(targetUrl);
            // Only https links whose host is one of the two listed names are opened. Anything
            // else, for example an http link or another host, is silently ignored.
            if (!"https".equals(target.getScheme())
                    || (!"acme.example".equals(target.getHost())
                    && !"www.acme.example".equals(target.getHost()))) return;
            runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, target)));
        }

        @JavascriptInterface
        public void printHtml(String html, String documentName) {
            runOnUiThread(() -> {
                // A separate WebView with scripts disabled renders the print HTML. It is kept in a
                // field until the next print, which destroys it, or onDestroy.
                if (printWebView != null) printWebView.destroy();
                printWebView = new WebView(MainActivity.this);
                printWebView.getSettings().setJavaScriptEnabled(false);
                printWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
                        // A null or blank name falls back to the default; the print job title
                        // passed to print() is always the default, while the adapter gets
                        // safeName.
                        String safeName = documentName == null || documentName.trim().isEmpty()
                                ? "Acme Invoice" : documentName;
                        // Printing starts in onPageFinished so the adapter is built from fully
                        // loaded content; the page size is fixed to A4.
                        manager.print("Acme Invoice", view.createPrintDocumentAdapter(safeName),
                                new PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                    }
                });
                printWebView.loadDataWithBaseURL("https://appassets.androidplatform.net/print/",
                        html, "text/html", "UTF-8", null);
            });
        }
    }

    private void launchScanner() {
        // This can run from a posted task after the permission dialog, when the activity may
        // already be finishing.
        if (isFinishing() || isDestroyed()) {
            scanning = false;
            return;
        }
        if (ScannerActivity.isOpen()) return;
        try {
            scanning = true;
            scanPending = false;
            lastBarcode = "";
            lastScanAt = 0L;
            // Pre-increment gives each launch a fresh id, starting at 1. deliverBarcode and
            // barcodeFeedback drop callbacks carrying an earlier id.
            ScannerActivity.attach(this, ++scanSession);
            startActivity(new Intent(this, ScannerActivity.class));
        } catch (RuntimeException error) {
            Log.e("AcmeScanner", "Unable to launch scanner activity", error);
            scanning = false;
            scannerError("تعذر تشغيل الماسح. يمكنك إدخال الباركود يدويًا.");
        }
    }

    void deliverBarcode(String value, int session) {
        // Codes are dropped for a stale session, for a blank value, or while the previous code
        // still awaits page feedback.
        if (session != scanSession || value == null || value.trim().isEmpty() || scanPending) return;
        long now = System.currentTimeMillis();
        // The same code within 900 ms of lastScanAt is ignored. With feedback at t=1000, a repeat
        // at t=1500 is dropped and one at t=2000 is sent; a different code is never filtered here.
        if (value.equals(lastBarcode) && now - lastScanAt < 900) return;
        lastBarcode = value;
        scanPending = true;
        ScannerActivity.updateStatus("جارٍ إضافة الصنف...", true);
        if (webView != null) {
            // JSONObject.quote escapes the value into a JS string literal. The session id goes
            // along so the page can echo it back to barcodeFeedback.
            webView.evaluateJavascript("window.onNativeBarcode && window.onNativeBarcode("
                    + JSONObject.quote(value) + "," + session + ")", null);
        }
    }

    /**
     * Clearing both flags lets the next scanBarcode launch again; the page is notified only while
     * the activity is not finishing.
     */
    void onScannerActivityClosed() {
        scanning = false;
        scanPending = false;
        if (webView != null && !isFinishing()) {
            webView.evaluateJavascript("window.onNativeScannerClosed && window.onNativeScannerClosed()", null);
        }
    }

    /**
     * A null reason is replaced by a default message.
     */
    void onScannerActivityFailed(String reason) {
        scanning = false;
        scanPending = false;
        scannerError(reason == null ? "تعذر تشغيل الكاميرا. أدخل الباركود يدويًا." : reason);
    }

    /**
     * Every error path resets the scanning flags here before the reason is passed to the page as a
     * quoted JS string.
     */
    private void scannerError(String reason) {
        scanning = false;
        scanPending = false;
        if (webView != null && !isFinishing()) webView.evaluateJavascript("window.onNativeBarcodeError && window.onNativeBarcodeError("
                + JSONObject.quote(reason) + ")", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION) return;
        awaitingCameraPermission = false;
        // An empty grantResults, as when the dialog is cancelled, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Launch on the next loop turn, after the permission dialog has closed.
            if (webView != null) webView.post(this::launchScanner); else launchScanner();
        } else scannerError("يلزم السماح بالكاميرا لمسح الباركود. فعّل إذن الكاميرا من إعدادات التطبيق أو أدخل الباركود يدويًا.");
    }

    @Override protected void onPause() {
        // The page's sync hook runs before the WebView is paused; onResume reverses the order and
        // resumes the WebView before calling the resume hook.
        if (webView != null) { webView.evaluateJavascript("window.pauseMobileSync && window.pauseMobileSync()", null); webView.onPause(); }
        super.onPause();
    }
    @Override protected void onResume() { super.onResume(); if (webView != null) { webView.onResume(); webView.evaluateJavascript("window.resumeMobileSync && window.resumeMobileSync()", null); } }

    private String readAsset(String name) {
        try (InputStream input = getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) { return "<h2>تعذر تحميل التطبيق</h2>"; }
    }

    @Override public void onBackPressed() {
        // Back first closes an open scanner instead of leaving the activity.
        if (ScannerActivity.isOpen()) { ScannerActivity.requestClose(); return; }
        if (webView != null && webView.canGoBack()) webView.goBack(); else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Fields are nulled after destroy so later scanner callbacks see a null webView and skip
        // evaluateJavascript.
        ScannerActivity.requestClose();
        if (webView != null) { webView.destroy(); webView = null; }
        if (printWebView != null) { printWebView.destroy(); printWebView = null; }
        super.onDestroy();
    }
}
