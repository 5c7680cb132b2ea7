/*
 * Shows a small floating panel near the top of the screen with a camera preview that decodes
 * barcodes continuously and passes each decoded text to the host MainActivity, tagged with the
 * session number that was current at creation. Static fields link the two sides: attach must run
 * before this activity is created so that hostRef and activeSession are set, and selfRef lets the
 * static helpers reach the live instance to close it or update its status line. The close button,
 * back, camera errors, requestClose and onDestroy all pass through the closing flag, so the host
 * is told at most once, either that the scanner closed or that it failed with a message.
 */
package com.ralvorix.mobilesales;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Continuous barcode scanning in its own overlay Activity.
 */
public class ScannerActivity extends Activity {

    /**
     * Held weakly so these static fields do not keep either activity alive; every use calls get()
     * again and handles null.
     */
    static WeakReference<MainActivity> hostRef;
    static WeakReference<ScannerActivity> selfRef;
    /**
     * Copied into a final local in onCreate, so a later attach with a new session does not change
     * the tag on barcodes from a scanner that is already open.
     */
    static int activeSession;

    static void attach(MainActivity host, int session) {
        hostRef = new WeakReference<>(host);
        activeSession = session;
    }

    /**
     * Returns false once finishScan has started, because it sets closing and clears selfRef.
     */
    static boolean isOpen() {
        ScannerActivity s = selfRef != null ? selfRef.get() : null;
        return s != null && !s.closing && !s.isFinishing();
    }

    /**
     * Goes through finishScan with failed=false, so the host receives onScannerActivityClosed;
     * does nothing when no instance is registered.
     */
    static void requestClose() {
        ScannerActivity s = selfRef != null ? selfRef.get() : null;
        if (s != null) s.finishScan(false, null);
    }

    /**
     * ok selects green text and otherwise red; does nothing when no scanner instance is
     * registered.
     */
    static void updateStatus(String status, boolean ok) {
        ScannerActivity s = selfRef != null ? selfRef.get() : null;
        if (s != null) s.updateStatusInternal(status, ok);
    }

    private BarcodeView scannerView;
    private TextView statusView;
    /**
     * Set once by finishScan or onDestroy and never cleared; it stops a second teardown, a second
     * host callback, late barcode delivery and a camera restart after shutdown.
     */
    private boolean closing;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Registered before the UI is built so the static helpers can find this instance; teardown
        // clears it only if it still points here, so an older instance cannot unregister a newer
        // one.
        selfRef = new WeakReference<>(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window win = getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            WindowManager.LayoutParams lp = win.getAttributes();
            // Uses 320dp, but leaves a 12dp margin on each side on narrow screens: at density 2
            // with a 600px-wide display, min(640, 600-48) = 552px.
            lp.width = Math.min(dp(320), getResources().getDisplayMetrics().widthPixels - dp(24));
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            lp.y = dp(12);
            win.setAttributes(lp);
            // Don't dim what lies behind the scanner panel.
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Lays the panel out right-to-left to match the Arabic labels.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.argb(235, 28, 29, 33));
        panelBg.setCornerRadius(dp(12));
        panelBg.setStroke(dp(1), Color.argb(90, 212, 181, 117));
        root.setBackground(panelBg);

        TextView title = new TextView(this);
        title.setText("مسح المنتجات");
        title.setTextSize(15);
        title.setTextColor(Color.rgb(234, 212, 158));
        title.setPadding(0, 0, 0, dp(8));
        root.addView(title);

        scannerView = new BarcodeView(this);
        CameraSettings cs = new CameraSettings();
        cs.setAutoFocusEnabled(true);
        cs.setContinuousFocusEnabled(true);
        scannerView.setCameraSettings(cs);
        // Restricts decoding to these linear formats, so QR and other 2D codes are not reported.
        scannerView.setDecoderFactory(new DefaultDecoderFactory(Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.ITF,
                BarcodeFormat.CODABAR)));
        // Sets the height to a third of the screen height, clamped to 180–260dp, and the width to
        // 3/4 of the height with a 150dp minimum; at density 2 with a 1200px-tall screen: height =
        // max(360, min(520, 400)) = 400px and width = max(300, 300) = 300px.
        int previewH = Math.max(dp(180), Math.min(dp(260), getResources().getDisplayMetrics().heightPixels / 3));
        int previewW = Math.max(dp(150), previewH * 3 / 4);
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(previewW, previewH);
        previewLp.gravity = Gravity.CENTER_HORIZONTAL;
        scannerView.setBackgroundColor(Color.BLACK);
        root.addView(scannerView, previewLp);

        statusView = new TextView(this);
        statusView.setText("وجّه الكاميرا للباركود — امسح أكثر من صنف ثم أغلق");
        statusView.setTextSize(12);
        statusView.setTextColor(Color.rgb(220, 222, 226));
        statusView.setMinLines(2);
        statusView.setPadding(0, dp(8), 0, dp(8));
        root.addView(statusView);

        Button close = new Button(this);
        close.setText("إغلاق");
        close.setAllCaps(false);
        close.setTextColor(Color.rgb(24, 25, 28));
        close.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(211, 181, 110)));
        close.setOnClickListener(v -> finishScan(false, null));
        root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.TRANSPARENT);
        frame.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(frame);

        final int session = activeSession;
        // previewStarted restores the neutral prompt, which overwrites any status set earlier by
        // updateStatus; a camera error ends the scan as failed with a message telling the user to
        // type the barcode into the search field.
        scannerView.addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
            }

            @Override
            public void previewStarted() {
                if (statusView != null) {
                    statusView.setText("وجّه الكاميرا للباركود — امسح أكثر من صنف ثم أغلق");
                    statusView.setTextColor(Color.rgb(220, 222, 226));
                }
            }

            @Override
            public void previewStopped() {
            }

            @Override
            public void cameraError(Exception error) {
                Log.e("RalvorixScanner", "ScannerActivity camera error", error);
                finishScan(true, "تعذر تشغيل الكاميرا على هذا الجهاز. أدخل الباركود يدويًا من خانة البحث.");
            }

            @Override
            public void cameraClosed() {
            }
        });

        // Decoding keeps running after each hit so several items can be scanned in one session;
        // every result is forwarded without de-duplication, and results arriving after closing
        // starts or after the host is gone are dropped.
        scannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                MainActivity host = hostRef != null ? hostRef.get() : null;
                if (host == null || closing) return;
                host.deliverBarcode(result.getText(), session);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });

        // Starts the camera after the view has been attached, and skips this if closing has
        // already begun; a RuntimeException from resume ends the scan as failed.
        scannerView.post(() -> {
            if (closing || scannerView == null) return;
            try {
                scannerView.resume();
            } catch (RuntimeException error) {
                Log.e("RalvorixScanner", "ScannerActivity resume failed", error);
                finishScan(true, "تعذر تشغيل الكاميرا. أعد المحاولة أو أدخل الباركود يدويًا.");
            }
        });
    }

    /**
     * Changes views directly, so callers must be on the UI thread.
     */
    void updateStatusInternal(String status, boolean ok) {
        if (statusView == null) return;
        statusView.setText(status);
        statusView.setTextColor(ok ? Color.rgb(17, 107, 70) : Color.rgb(170, 35, 35));
    }

    /**
     * Sets closing first so that repeated calls and in-flight barcode callbacks return early, then
     * stops decoding and pauses the camera, ignoring their exceptions so teardown still reaches
     * the host notification and finish().
     */
    private void finishScan(boolean failed, String message) {
        if (closing) return;
        closing = true;
        MainActivity host = hostRef != null ? hostRef.get() : null;
        if (scannerView != null) {
            try {
                scannerView.stopDecoding();
            } catch (Exception ignored) {
            }
            try {
                scannerView.pause();
            } catch (Exception ignored) {
            }
            scannerView = null;
        }
        // Clears the reference only if it still points to this instance, so a newer scanner stays
        // registered.
        if (selfRef != null && selfRef.get() == this) selfRef = null;
        if (host != null) {
            if (failed) host.onScannerActivityFailed(message);
            else host.onScannerActivityClosed();
        }
        // The later onDestroy sees closing set and does not notify the host again.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the close button.
        finishScan(false, null);
    }

    @Override
    protected void onPause() {
        // Releases the camera while the panel is not in the foreground; scannerView is null after
        // a close, so this is skipped.
        if (scannerView != null) {
            try {
                scannerView.pause();
            } catch (Exception ignored) {
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is not restarted once closing has begun.
        if (!closing && scannerView != null) {
            try {
                scannerView.resume();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Handles destruction that did not go through finishScan with the same teardown, and
        // always reports a normal close rather than a failure.
        if (!closing) {
            closing = true;
            MainActivity host = hostRef != null ? hostRef.get() : null;
            if (scannerView != null) {
                try {
                    scannerView.stopDecoding();
                } catch (Exception ignored) {
                }
                try {
                    scannerView.pause();
                } catch (Exception ignored) {
                }
                scannerView = null;
            }
            if (selfRef != null && selfRef.get() == this) selfRef = null;
            if (host != null) host.onScannerActivityClosed();
        }
        super.onDestroy();
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(12) = round(31.5) = 32.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
