/*
 * Stand-in for the device's print service, for tests on Robolectric (whose PrintManager drops
 * every job): a shadow of android.print.PrintManager that records each print(...) call it is
 * handed. Nothing is printed and no print job is made, so print(...) answers null.
 */
package com.ralvorix.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintService {
    /** One print(...) call as the service received it. */
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributes;

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            this.name = name;
            this.adapter = adapter;
            this.attributes = attributes;
        }
    }

    public static final List<Job> JOBS = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        JOBS.add(new Job(printJobName, documentAdapter, attributes));
        return null;
    }
}
