package com.ralvorix.mobilesales;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and drives the page's half through the NativePrinter bridge. */
abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralvorix.mobilesales");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return activity;
    }

    /** A new test is a new app process: no scanner from an earlier one is left in the statics. */
    @After
    public void forgetScanner() {
        ScannerActivity.selfRef = null;
        ScannerActivity.hostRef = null;
    }

    /** Calls a bridge method as page script would, then lets the posted UI work run. */
    Object call(String name, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("NativePrinter");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A private field of the app's own state, for what no view or shadow shows. */
    static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The last script the activity handed the page. */
    String pageHeard() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
