package com.branevio.platform.stubs;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the host's print system (Robolectric reports no printing feature): PrintManager
 * hands it the job, and it drives the job's adapter through layout and write as the print
 * spooler would.
 */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {
    public static String jobName;
    public static PrintDocumentAdapter adapter;
    public static boolean layoutCancelled;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobName = printJobName;
        adapter = documentAdapter;
        return null;
    }

    @Resetter
    public static void reset() {
        jobName = null;
        adapter = null;
        layoutCancelled = false;
    }

    /** Lays the document out and gives its info, or null when the layout did not finish. */
    public static PrintDocumentInfo layout(boolean cancel) {
        CancellationSignal signal = new CancellationSignal();
        if (cancel) signal.cancel();
        PrintDocumentInfo[] laidOut = {null};
        adapter.onLayout(null, new PrintAttributes.Builder().build(), signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { laidOut[0] = info; }
            @Override public void onLayoutCancelled() { layoutCancelled = true; }
        }, null);
        return laidOut[0];
    }

    /** Writes every page into a file, as the spooler does, and gives back the bytes written. */
    public static byte[] write() throws Exception {
        File spooled = File.createTempFile("spooled", ".pdf");
        boolean[] finished = {false};
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(spooled,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
            adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteFinished(PageRange[] pages) { finished[0] = true; }
                    });
        }
        if (!finished[0]) throw new AssertionError("write did not finish");
        return Files.readAllBytes(spooled.toPath());
    }
}
