/*
 * Tests screen sharing end to end. The page asks through the screen bridge, the test plays the
 * consent answer, and ScreenCaptureService is run with the intent the activity starts. The screen
 * is then read over a local socket as a multipart MJPEG stream. Frames are produced by painting a
 * bitmap into ShadowScreenImage and posting the virtual display's surface until the client has
 * read a frame. Blocking socket reads run on a background future while the test thread posts. The
 * tests cover the token on the stream path, CORS on OPTIONS, a late client, the bridge's frame
 * getters and teardown on stop.
 */
package com.branevio.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.util.Base64;
import android.view.Surface;

import com.branevio.platform.stubs.ScreenProjectionToken;
import com.branevio.platform.stubs.ShadowScreenImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen is 800x1280 dp at mdpi, so 800x1280 pixels. The 720x1152 frames checked below are 0.9
 * of each side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenImage.class, qualifiers = "w800dp-h1280dp-mdpi")
public class ScreenShareTest extends AppTestBase {
    /**
     * Destroyed after each test that built one.
     */
    private ServiceController<ScreenCaptureService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** The page asks to share; the OS shows its consent dialog and answers with resultCode and data. */
    private Intent consent(int resultCode, Intent data) {
        // The page's request must start an activity for result with code 1002. The given answer is
        // returned to it, and the service the activity then starts is returned, or null if none.
        screen().startScreenShare();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        return shadowOf(activity).getNextStartedService();
    }

    private Socket connect(String request) throws Exception {
        // Cuts the fixed scheme, host and port prefix off the bridge's stream URL, leaving the
        // path with its token query.
        return connect(request, screen().getStreamUrl().substring("http://127.0.0.1:49152".length()));
    }

    private Socket connect(String request, String path) throws Exception {
        // A refused connection is retried every 20 ms, since the server may not be listening yet.
        // The 102nd refusal is thrown.
        for (int tries = 0; ; tries++) {
            try {
                Socket socket = new Socket("127.0.0.1", ScreenCaptureService.PORT);
                socket.setSoTimeout(10000);
                // Sends a minimal request line and Host header; the caller reads the reply.
                socket.getOutputStream().write((request + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return socket;
            } catch (ConnectException notYet) {
                if (tries > 100) throw notYet;
                Thread.sleep(20);
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line ending the head, so no body byte is
        // consumed. At end of stream it returns what it has.
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) break;
            head.write(b);
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static byte[] readFrame(InputStream in) throws IOException {
        String part = readHead(in);
        assertTrue(part, part.startsWith("--frame\r\nContent-Type: image/jpeg\r\n"));
        // Takes the number after Content-Length: from the part header, and readFully then takes
        // exactly that many JPEG bytes.
        int length = Integer.parseInt(part.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        byte[] jpeg = new byte[length];
        new DataInputStream(in).readFully(jpeg);
        return jpeg;
    }

    /** The screen shows red over blue; it is posted to the capture surface until the client has a frame. */
    private byte[] showScreenUntilStreamed(InputStream client) throws Exception {
        // Reading blocks, so it runs on a pool thread while this thread keeps posting the surface.
        CompletableFuture<byte[]> frame = CompletableFuture.supplyAsync(() -> {
            try { return readFrame(client); } catch (IOException e) { throw new RuntimeException(e); }
        });
        // The bitmap takes the capture frame size from the service's static fields.
        int w = ScreenCaptureService.sFrameWidth, h = ScreenCaptureService.sFrameHeight;
        Bitmap pixels = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            // The top half is painted red and the bottom half blue.
            for (int x = 0; x < w; x++) pixels.setPixel(x, y, y < h / 2 ? Color.RED : Color.BLUE);
        }
        ShadowScreenImage.screen = pixels;
        // Reads the service's private virtualDisplay field to reach the surface that capture
        // reads. Each lock and post on it produces a new screen image.
        Surface surface = ((VirtualDisplay) ReflectionHelpers.getField(service.get(), "virtualDisplay")).getSurface();
        // At most 200 posts, 50 ms apart, so about 10 s, stopping as soon as the reader has a
        // frame.
        for (int i = 0; i < 200 && !frame.isDone(); i++) {
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            Thread.sleep(50);
        }
        return frame.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void theScreenIsStreamedAsMjpegUntilStopped() throws Exception {
        start();
        ScreenProjectionToken token = new ScreenProjectionToken();
        Intent started = consent(Activity.RESULT_OK, token.consentResult());
        // Flags 0 and start id 1 for the first command.
        service = Robolectric.buildService(ScreenCaptureService.class, started).create().startCommand(0, 1);
        assertTrue(screen().isStreaming());
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification uses id 2026 and has one action, whose intent carries the
        // STOP action.
        assertEquals(2026, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(1, foreground.actions.length);
        assertEquals("STOP", shadowOf(foreground.actions[0].actionIntent).getSavedIntent().getAction());
        // Idles a second so the started callback posted to the page has run.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(lastJs().endsWith("window.__onAndroidScreenShareStarted();"));
        assertTrue(screen().getStreamUrl().startsWith("http://127.0.0.1:49152/stream?token="));
        // A stream request without the token gets no response and the socket is closed at once.
        try (Socket stranger = connect("GET", "/stream")) {
            assertEquals(-1, stranger.getInputStream().read()); // no token: closed, nothing served
        }

        Socket client = connect("GET");
        InputStream in = client.getInputStream();
        String head = readHead(in);
        assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(head, head.contains("Content-Type: multipart/x-mixed-replace; boundary=frame\r\n"));
        byte[] jpeg = showScreenUntilStreamed(in);

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(720, image.getWidth());
        assertEquals(1152, image.getHeight());
        assertEquals(720, screen().getFrameWidth());
        assertEquals(1152, screen().getFrameHeight());
        assertTrue(screen().hasNewFrame());
        // Pixel (360, 100) lies in the red top half. The thresholds leave room for JPEG loss.
        assertReddish(image.getRGB(360, 100));
        // getLatestFrame returns base64 of the same JPEG bytes the client received.
        assertArrayEquals(jpeg, Base64.decode(screen().getLatestFrame(), Base64.DEFAULT));

        screen().stopScreenShare();
        ShadowLooper.idleMainLooper();
        // The stop request comes back as a started-service intent and is delivered as start id 2.
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        assertFalse(screen().isStreaming());
        assertFalse(screen().hasNewFrame());
        assertTrue(token.stopped);
        // readAllBytes returns only once the server ends the stream.
        in.readAllBytes(); // ends: the server closed the stream
        // The AssertionError runs only if the connect succeeds; a ConnectException means nothing
        // listens on the port any more.
        try (Socket closed = new Socket("127.0.0.1", ScreenCaptureService.PORT)) {
            throw new AssertionError("the server still listens");
        } catch (ConnectException expected) {
        }
    }

    private static void assertReddish(int rgb) {
        // Red channel above 200, green and blue below 60.
        assertTrue(Integer.toHexString(rgb), ((rgb >> 16) & 0xff) > 200 && ((rgb >> 8) & 0xff) < 60 && (rgb & 0xff) < 60);
    }

    @Test
    public void refusedConsentTellsThePageAndStartsNothing() {
        start();
        // A cancelled consent starts no service and reports CANCELED to the page.
        assertEquals(null, consent(Activity.RESULT_CANCELED, null));
        assertTrue(lastJs().endsWith("window.__onAndroidScreenShareFailed('CANCELED');"));
        assertFalse(screen().isStreaming());
    }

    @Test
    public void withoutAProjectionTokenTheServiceStopsWithoutStreaming() {
        start();
        // An empty data intent carries no projection token, so the service stops itself without
        // streaming.
        Intent started = consent(Activity.RESULT_OK, new Intent());
        service = Robolectric.buildService(ScreenCaptureService.class, started).create().startCommand(0, 1);
        assertFalse(screen().isStreaming());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void optionsGetCorsHeadersAndALateClientGetsTheLatestFrameAtOnce() throws Exception {
        start();
        Intent started = consent(Activity.RESULT_OK, new ScreenProjectionToken().consentResult());
        service = Robolectric.buildService(ScreenCaptureService.class, started).create().startCommand(0, 1);

        // OPTIONS gets CORS headers and then the connection is closed.
        try (Socket options = connect("OPTIONS")) {
            String head = readHead(options.getInputStream());
            assertTrue(head, head.contains("Access-Control-Allow-Origin: *\r\n"));
            assertTrue(head, head.contains("Access-Control-Allow-Methods: GET, OPTIONS\r\n"));
            assertEquals(-1, options.getInputStream().read());
        }

        try (Socket first = connect("GET")) {
            InputStream in = first.getInputStream();
            readHead(in);
            byte[] jpeg = showScreenUntilStreamed(in);
            // A client that connects once a frame exists gets that same frame without another
            // post.
            try (Socket late = connect("GET")) {
                InputStream lateIn = late.getInputStream();
                readHead(lateIn);
                assertArrayEquals(jpeg, readFrame(lateIn));
            }
        }
    }
}
