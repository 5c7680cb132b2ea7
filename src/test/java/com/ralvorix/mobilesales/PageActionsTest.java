/*
 * Checks the actions the page asks for through the bridge, with ShadowPrintService recording print
 * jobs instead of printing. printHtml loads the invoice into a second WebView with JavaScript off,
 * and the job is created only once that WebView reports the page finished. openExternal starts an
 * ACTION_VIEW intent only for https URLs on the company host. Pause and resume are passed on to
 * both the page script and the WebView, and Back followed by destroy releases both WebViews.
 */
package com.ralvorix.mobilesales;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.webkit.WebView;

import com.ralvorix.stubs.ShadowPrintService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrintService.class)
public class PageActionsTest extends AppTest {
    @Before
    public void setUp() {
        // JOBS is static and so outlives a test; it is emptied before each one.
        ShadowPrintService.JOBS.clear();
        start();
    }

    private WebView printWebView() throws Exception {
        // The print WebView is held only in a private field of MainActivity, so it is read by
        // reflection.
        return (WebView) field(activity, MainActivity.class, "printWebView");
    }

    @Test
    public void printHtmlHandsTheServiceAnA4JobOnceTheInvoiceHasLoaded() throws Exception {
        String html = "<html dir=\"rtl\"><body><h1>فاتورة رقم 1</h1></body></html>";
        call("printHtml", html, "فاتورة 1");
        WebView print = printWebView();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(print).getLastLoadDataWithBaseURL();
        assertEquals("https://appassets.androidplatform.net/print/", page.baseUrl);
        assertEquals(html, page.data);
        assertFalse(print.getSettings().getJavaScriptEnabled());
        assertTrue(ShadowPrintService.JOBS.isEmpty()); // not before the page has loaded

        // Robolectric never completes a load, so the test calls onPageFinished itself; that is the
        // point where the job must appear.
        shadowOf(print).getWebViewClient().onPageFinished(print, page.baseUrl); // as the engine would
        assertEquals(1, ShadowPrintService.JOBS.size());
        ShadowPrintService.Job job = ShadowPrintService.JOBS.get(0);
        // The job name is fixed and is not the title passed as printHtml's second argument.
        assertEquals("Acme Invoice", job.name);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes.getMediaSize());
    }

    @Test
    public void openExternalOpensOnlyTheCompanySite() throws Exception {
        for (String url : new String[] {"https://acme.example/offers", "https://www.acme.example/"}) {
            call("openExternal", url);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
        // These must start nothing: null, plain http, another host, a host that merely begins with
        // acme.example, a javascript URL and a file URL.
        for (String url : new String[] {null, "http://acme.example/", "https://evil.example/",
                "https://acme.example.evil.example/", "javascript:alert(1)", "file:///sdcard/x"}) {
            call("openExternal", url);
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void pauseAndResumeTellThePageAndTheWebView() throws Exception {
        controller.pause();
        assertEquals("window.pauseMobileSync && window.pauseMobileSync()", pageHeard());
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertEquals("window.resumeMobileSync && window.resumeMobileSync()", pageHeard());
        assertTrue(shadowOf(web).wasOnResumeCalled());
    }

    @Test
    public void backLeavesAndDestroyDestroysBothWebViews() throws Exception {
        call("printHtml", "<p>1</p>", "");
        WebView first = printWebView();
        call("printHtml", "<p>2</p>", "");
        assertTrue(shadowOf(first).wasDestroyCalled()); // a second invoice replaces the first's WebView
        WebView print = printWebView();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Destroy is reached through pause and stop, in the order the lifecycle requires.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shadowOf(print).wasDestroyCalled());
    }
}
