/*
 * Tests the screen-share bridge's file jobs: saving base64 video and PDF data to the public
 * Downloads folder, and printing base64 PDF bytes through the print framework. Each successful
 * save is checked for the written bytes, a media-scanner broadcast for the file, and a toast
 * ending with the file name. Empty data, missing names and names that climb out of Downloads are
 * covered too. Printing is observed through the ShadowPrintSpooler stub, which keeps the job name
 * and adapter and runs layout and write when a test asks.
 */
package com.branevio.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintDocumentInfo;
import android.util.Base64;

import com.branevio.platform.stubs.ShadowPrintSpooler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrintSpooler.class)
public class SaveAndPrintTest extends AppTestBase {
    private static final byte[] VIDEO = "....ftypmp42 lesson".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".getBytes(StandardCharsets.UTF_8);

    private static String base64(byte[] bytes) {
        // DEFAULT flags insert line breaks into the encoded text, so the bridge has to decode
        // wrapped base64.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Checks that the file was written with these bytes, indexed and toasted; gives its name. */
    private String assertSaved(File file, byte[] bytes) throws Exception {
        ShadowLooper.idleMainLooper();
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // The scan request is taken to be the last broadcast the application sent.
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
        // Only the end of the toast is checked, ": " then the file name.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": " + file.getName()));
        return file.getName();
    }

    @Test
    public void recordingsAndPdfsAreSavedToDownloads() throws Exception {
        start();
        screen().saveVideoToGallery(base64(VIDEO), "درس_الرياضيات.mp4");
        assertSaved(new File(downloads(), "درس_الرياضيات.mp4"), VIDEO);
        // An empty name makes the bridge generate lesson_recording_ plus digits; exactly one such
        // file must exist.
        screen().saveVideoToGallery(base64(VIDEO), "");
        File[] generated = downloads().listFiles((dir, name) -> name.matches("lesson_recording_\\d+\\.mp4"));
        assertEquals(1, generated.length);
        assertSaved(generated[0], VIDEO);

        screen().savePdfToDownloads(base64(PDF), "poster.pdf");
        assertSaved(new File(downloads(), "poster.pdf"), PDF);
        // A null name gives poster_ plus digits with the .pdf extension.
        screen().savePdfToDownloads(base64(PDF), null);
        generated = downloads().listFiles((dir, name) -> name.matches("poster_\\d+\\.pdf"));
        assertEquals(1, generated.length);
        assertSaved(generated[0], PDF);
    }

    @Test
    public void nothingIsSavedFromEmptyDataOrOutsideDownloads() {
        start();
        // Empty or null data shows a type-specific toast and writes no file.
        screen().saveVideoToGallery("", "empty.mp4");
        ShadowLooper.idleMainLooper();
        assertEquals("لا توجد بيانات فيديو للحفظ", ShadowToast.getTextOfLatestToast());
        screen().savePdfToDownloads(null, "empty.pdf");
        ShadowLooper.idleMainLooper();
        assertEquals("لا توجد بيانات PDF للحفظ", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads(), "empty.mp4").exists());
        assertFalse(new File(downloads(), "empty.pdf").exists());

        // A name starting with ../ must not land in the parent of Downloads. Each type shows its
        // own failure toast, and for a PDF only the prefix is fixed.
        screen().saveVideoToGallery(base64(VIDEO), "../escape.mp4");
        ShadowLooper.idleMainLooper();
        assertEquals("تعذّر حفظ الفيديو تلقائياً، يمكنك استخدام زر المشاركة المباشرة", ShadowToast.getTextOfLatestToast());
        screen().savePdfToDownloads(base64(PDF), "../escape.pdf");
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("تعذّر حفظ الـ PDF: "));
        assertFalse(new File(downloads().getParentFile(), "escape.mp4").exists());
        assertFalse(new File(downloads().getParentFile(), "escape.pdf").exists());
    }

    @Test
    public void aPdfIsPrintedAsTheGivenBytes() throws Exception {
        start();
        screen().printPdf(base64(PDF), "بوستر الأسبوع");
        ShadowLooper.idleMainLooper();
        assertEquals("بوستر الأسبوع", ShadowPrintSpooler.jobName);
        // layout(false) runs the adapter's layout without cancelling and returns the reported
        // info, named poster.pdf whatever the job name.
        PrintDocumentInfo info = ShadowPrintSpooler.layout(false);
        assertEquals("poster.pdf", info.getName());
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info.getContentType());
        // write() returns the bytes the adapter wrote, which must equal the decoded input.
        assertArrayEquals(PDF, ShadowPrintSpooler.write());

        byte[] second = "%PDF-1.7\nsecond poster\n%%EOF\n".getBytes(StandardCharsets.UTF_8);
        // An empty job name falls back to a built-in job title.
        screen().printPdf(base64(second), "");
        ShadowLooper.idleMainLooper();
        assertEquals("طباعة البوستر", ShadowPrintSpooler.jobName);
        assertArrayEquals(second, ShadowPrintSpooler.write());
    }

    @Test
    public void emptyDataPrintsNothingAndACancelledLayoutReportsCancelled() {
        start();
        screen().printPdf("", "فارغ");
        ShadowLooper.idleMainLooper();
        assertEquals("لا توجد بيانات للطباعة", ShadowToast.getTextOfLatestToast());
        // Empty data must not hand any adapter to the spooler.
        assertNull(ShadowPrintSpooler.adapter);

        screen().printPdf(base64(PDF), "ملغى");
        ShadowLooper.idleMainLooper();
        // layout(true) runs layout under a cancelled signal: no info is returned and the cancelled
        // flag is set.
        assertNull(ShadowPrintSpooler.layout(true));
        assertTrue(ShadowPrintSpooler.layoutCancelled);
    }
}
