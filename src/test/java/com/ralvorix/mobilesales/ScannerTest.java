/*
 * Tests the barcode scanner end to end under Robolectric. setUp provides one back camera, the
 * camera feature and the CAMERA permission before launch. startScanner asks the bridge for a scan,
 * takes the intent MainActivity started and builds ScannerActivity from it. openCamera hands the
 * preview a surface and waits for the camera library to start previewing. show then pushes
 * synthetic NV21 frames of an EAN-13 code until the page hears something. Most checks read the
 * last script the page was given; writing "mark" first as a sentinel shows whether anything new
 * arrived. Codes, feedback and finish calls carry a session number, and calls for another session
 * are ignored.
 */
package com.ralvorix.mobilesales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends AppTest {
    /**
     * The script the page gets once when the scanner closes, whether by button, Back or the
     * bridge.
     */
    static final String CLOSED = "window.onNativeScannerClosed && window.onNativeScannerClosed()";
    ActivityController<ScannerActivity> scanner;
    Camera camera;
    Size preview;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One camera, id 0, facing back, so the camera library has a back camera to open.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.camera.any", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
    }

    static String barcode(String code, int session) {
        // The session number follows the quoted code without quotes. For example,
        // ("4006381333931", 1) gives onNativeBarcode("4006381333931",1).
        return "window.onNativeBarcode && window.onNativeBarcode(\"" + code + "\"," + session + ")";
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search in child order, checking the root first. It returns the first match,
        // or null when none exists.
        if (type.isInstance(root)) return (T) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until the condition holds, while the camera and decoder threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s. idle runs main-thread work posted by other threads, and the sleep
        // leaves those threads time to post.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the scanner from the intent that MainActivity started. */
    ScannerActivity startScanner() throws Exception {
        call("scanBarcode");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent must name ScannerActivity. Building from that same intent hands the
        // scanner whatever MainActivity put in it.
        assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
        scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return scanner.get();
    }

    /** Starts the scanner and gives its preview a surface, as the display would, until the camera previews. */
    void openCamera() throws Exception {
        BarcodeView view = find(startScanner().getWindow().getDecorView(), BarcodeView.class);
        TextureView texture = find(view, TextureView.class);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Robolectric creates no display surface, so the test sets one on the TextureView and
        // calls its listener with the view's size itself.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        // The camera manager is reachable only through private fields of the library's
        // CameraPreview and CameraInstance.
        CameraInstance instance = (CameraInstance) field(view, CameraPreview.class, "cameraInstance");
        CameraManager manager = (CameraManager) field(instance, CameraInstance.class, "cameraManager");
        // Opening the camera and starting preview happen off the main thread, so the state is
        // polled.
        await(() -> manager.getCamera() != null && shadowOf(manager.getCamera()).isPreviewing());
        camera = manager.getCamera();
        // The preview size is known only once the camera is open, and frame() sizes every frame
        // from it.
        preview = manager.getPreviewSize();
    }

    /** An NV21 preview frame with the code drawn in its middle. */
    byte[] frame(BitMatrix code) {
        // NV21 has a full-size luminance plane followed by interleaved chroma at a quarter of the
        // size, so w × h × 3/2 bytes; 640×480 gives 460800. Filling with 128 leaves the chroma
        // neutral, and only luminance is drawn below.
        byte[] frame = new byte[preview.width * preview.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // Integer division centres the code; odd leftovers go to the right and bottom.
        int left = (preview.width - code.getWidth()) / 2, top = (preview.height - code.getHeight()) / 2;
        for (int y = 0; y < preview.height; y++) {
            for (int x = 0; x < preview.width; x++) {
                int cx = x - left, cy = y - top;
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // Dark modules get luminance 20 and everything else 235, so the bars stand out
                // sharply against the background.
                frame[y * preview.width + x] = (byte) (dark ? 20 : 235);
            }
        }
        return frame;
    }

    /** Feeds frames showing the EAN-13 code, one pixel a module, until the page hears something new. */
    void show(String code) throws Exception {
        // A width of 0 lets the writer use its smallest width, one pixel per module, with a height
        // of 40 rows.
        byte[] frame = frame(new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 0, 40));
        // Robolectric records evaluateJavascript calls, so "mark" becomes the last script and any
        // newer one means the app spoke.
        web.evaluateJavascript("mark", null);
        await(() -> {
            // The same frame is fed again each round until a decode reaches the page.
            shadowOf(camera).invokePreviewCallback(frame);
            return !"mark".equals(pageHeard());
        });
    }

    TextView status() throws Exception {
        return (TextView) field(scanner.get(), ScannerActivity.class, "statusView");
    }

    @Test
    public void scanDecodesTwoCodesWithFeedbackBetweenThenCloses() throws Exception {
        openCamera();
        show("4006381333931");
        // The first scanner a test opens runs as session 1.
        assertEquals(barcode("4006381333931", 1), pageHeard());
        // Feedback is passed as session, message and success flag, and the message is shown in the
        // scanner's status line.
        call("barcodeFeedback", 1, "أضيف: قلم حبر أزرق", true);
        assertEquals("أضيف: قلم حبر أزرق", status().getText().toString());
        // The second code gets through only because feedback for the first has already arrived.
        show("5901234123457");
        assertEquals(barcode("5901234123457", 1), pageHeard());
        call("barcodeFeedback", 1, "أضيف: دفتر ملاحظات", true);
        // The first Button found in the scanner window is its close button.
        find(scanner.get().getWindow().getDecorView(), Button.class).performClick();
        assertEquals(CLOSED, pageHeard());
        assertTrue(scanner.get().isFinishing());
        assertFalse(ScannerActivity.isOpen());
    }

    @Test
    public void aQrCodeIsNotDecoded() throws Exception {
        openCamera();
        // A QR code of the same digits, 116×116 pixels. Thirty frames with no decode show that QR
        // is not among the formats the scanner reads.
        byte[] qr = frame(new MultiFormatWriter().encode("4006381333931", BarcodeFormat.QR_CODE, 116, 116));
        web.evaluateJavascript("mark", null);
        for (int i = 0; i < 30; i++) {
            shadowOf(camera).invokePreviewCallback(qr);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("mark", pageHeard());
        show("4006381333931"); // the same frames with a listed format are decoded
        assertEquals(barcode("4006381333931", 1), pageHeard());
    }

    @Test
    public void noCameraFeatureOrPermissionGivesThePageTheReason() throws Exception {
        // Without the camera feature the page gets an error script and no activity is started.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera.any", false);
        call("scanBarcode");
        assertTrue(pageHeard().startsWith("window.onNativeBarcodeError && window.onNativeBarcodeError(\"لا توجد كاميرا"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        String permission = "window.onNativeBarcodeError && window.onNativeBarcodeError(\"يلزم السماح بالكاميرا";
        String[] camera = {Manifest.permission.CAMERA};
        // A denial is tried twice: an explicit DENIED and an empty results array, which Android
        // delivers when the request is cancelled. Both must end in the permission error.
        for (int[] answer : new int[][] {{PackageManager.PERMISSION_DENIED}, {}}) {
            call("scanBarcode");
            assertArrayEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // The permission request is itself recorded as a started activity, so it is taken off
            // the queue before checking that nothing else was started.
            shadowOf(activity).getNextStartedActivity(); // the permission dialog
            // The answer is delivered straight to onRequestPermissionsResult with request code
            // 2101.
            activity.onRequestPermissionsResult(2101, camera, answer);
            assertTrue(pageHeard().startsWith(permission));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        call("scanBarcode");
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(2101, camera, new int[] {PackageManager.PERMISSION_GRANTED});
        // After a grant the scanner is started from posted work, so the looper is run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ScannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCodeWaitsForFeedbackAndARepeatWithin900msIsDropped() throws Exception {
        startScanner();
        // deliverBarcode is called on MainActivity directly, with no camera in play.
        activity.deliverBarcode("4006381333931", 1);
        assertEquals(barcode("4006381333931", 1), pageHeard());
        // While the page works on a code, the status line shows a waiting message.
        assertEquals("جارٍ إضافة الصنف...", status().getText().toString());
        // A second code that arrives before feedback for the first is not passed on.
        activity.deliverBarcode("5901234123457", 1); // held back: no feedback yet
        assertEquals(barcode("4006381333931", 1), pageHeard());
        call("barcodeFeedback", 1, "الباركود غير موجود", false);
        assertEquals("الباركود غير موجود", status().getText().toString());
        // Failure feedback is shown in red, rgb(170, 35, 35); success is shown in green, rgb(17,
        // 107, 70).
        assertEquals(Color.rgb(170, 35, 35), status().getCurrentTextColor());
        // A repeat of the previous code within 900 ms is dropped without any change to the status
        // line.
        activity.deliverBarcode("4006381333931", 1); // the same code within 900 ms
        assertEquals("الباركود غير موجود", status().getText().toString());
        activity.deliverBarcode("5901234123457", 1);
        assertEquals(barcode("5901234123457", 1), pageHeard());
        call("barcodeFeedback", 1, "أضيف", true);
        assertEquals(Color.rgb(17, 107, 70), status().getCurrentTextColor());
        // A real 950 ms sleep moves past the 900 ms window, so this test takes about a second.
        Thread.sleep(950);
        activity.deliverBarcode("5901234123457", 1); // the same code again after the window
        assertEquals(barcode("5901234123457", 1), pageHeard());
    }

    @Test
    public void aStaleSessionIsIgnored() throws Exception {
        startScanner();
        web.evaluateJavascript("mark", null);
        // A code for session 2 while the session-1 scanner is open reaches nothing.
        activity.deliverBarcode("4006381333931", 2);
        assertEquals("mark", pageHeard());
        activity.deliverBarcode("4006381333931", 1);
        // Feedback for a session that is not open leaves the status line unchanged.
        call("barcodeFeedback", 2, "قديم", true);
        assertEquals("جارٍ إضافة الصنف...", status().getText().toString());
        activity.deliverBarcode("5901234123457", 1); // still held back for session 1
        assertEquals(barcode("4006381333931", 1), pageHeard());
        // Finishing with a session that is not open leaves the scanner running.
        call("finishBarcodeScan", 2);
        assertTrue(ScannerActivity.isOpen());
        call("finishBarcodeScan", 1);
        assertFalse(ScannerActivity.isOpen());
        assertEquals(CLOSED, pageHeard());
        // The second scanner in one test runs as session 2. Finishing with 0 still closes it.
        startScanner(); // session 2
        call("finishBarcodeScan", 0);
        assertFalse(ScannerActivity.isOpen());
        assertEquals(CLOSED, pageHeard());
    }

    @Test
    public void closeButtonBackAndCameraFailureEachReachThePageOnce() throws Exception {
        // Three closing paths: the scanner's button, Back in the scanner, and Back in MainActivity
        // while the scanner is open.
        Runnable[] closes = {
            () -> find(scanner.get().getWindow().getDecorView(), Button.class).performClick(),
            () -> scanner.get().onBackPressed(),
            () -> activity.onBackPressed(),
        };
        for (Runnable close : closes) {
            startScanner();
            close.run();
            assertEquals(CLOSED, pageHeard());
            assertFalse(ScannerActivity.isOpen());
            web.evaluateJavascript("mark", null);
            // Destroying a scanner that has already closed must not send the close script a second
            // time.
            scanner.destroy(); // the closed scanner goes away without a second word
            assertEquals("mark", pageHeard());
        }
        assertFalse(activity.isFinishing()); // Back closed the scanner, not the page

        // With no camera info left, the camera cannot open. The scanner then closes itself, and
        // the page gets an error script instead of the close script.
        ShadowCamera.clearCameraInfo(); // the camera fails to open
        startScanner();
        await(() -> !ScannerActivity.isOpen());
        assertTrue(pageHeard().startsWith("window.onNativeBarcodeError && window.onNativeBarcodeError(\"تعذر تشغيل الكاميرا"));
        web.evaluateJavascript("mark", null);
        scanner.destroy();
        assertEquals("mark", pageHeard());
    }

    @Test
    public void destroyingThePageClosesTheScanner() throws Exception {
        startScanner();
        // Destroying the page's activity also finishes the scanner and destroys the main WebView.
        controller.destroy();
        assertFalse(ScannerActivity.isOpen());
        assertTrue(scanner.get().isFinishing());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
