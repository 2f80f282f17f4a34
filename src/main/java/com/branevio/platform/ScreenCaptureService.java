/*
 * Runs a foreground service that takes a MediaProjection grant, mirrors the screen through a
 * virtual display into an ImageReader, encodes frames as JPEG and pushes them as an MJPEG
 * multipart stream to clients of a loopback HTTP server. onStartCommand reads the grant and clears
 * the static copy. It then starts a background HandlerThread, the server and the capture, in that
 * order. Frames arrive on the handler thread and go through broadcastFrame to every registered
 * client stream. Clients are accepted on a server thread and handled on a thread each, and only
 * those whose request line carries STREAM_TOKEN are served. stopScreenCapture tears all of this
 * down; it is reached from the STOP action, the projection's stop callback, start failures and
 * onDestroy.
 */
package com.branevio.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ScreenCaptureService — بث شاشة الهاتف عبر MJPEG HTTP Server محلي.
 *
 * يستخدم MediaProjection + VirtualDisplay لالتقاط إطارات الشاشة حتى خارج التطبيق.
 * يفتح سيرفر HTTP على localhost:49152 يبث تيار MJPEG.
 */
public class ScreenCaptureService extends Service {

    // ── معلومات --
    private static final String TAG = "ScreenCaptureService";
    /**
     * The channel is created under this id, and the Android 8+ notification builder names it; the
     * two must match for the notification to post.
     */
    private static final String CHANNEL_ID = "sample_screen_share";
    /**
     * The same id goes to every startForeground call, so repeated calls replace one notification
     * instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = 2026;
    public static final int PORT = 49152;
    // only a request that carries this token, as the stream URL that the app's page gets does, is served
    public static final String STREAM_TOKEN = java.util.UUID.randomUUID().toString();

    // ── حالة --
    private volatile static boolean sIsStreaming = false;
    /**
     * Process-wide copy of the newest JPEG, written by the capture thread and cleared on stop.
     * handleClient falls back to it when the instance copy is null.
     */
    public static volatile byte[] sLatestJpeg = null;
    /**
     * Overwritten with the computed capture size in startVirtualDisplayCapture; these defaults
     * hold until then.
     */
    public static volatile int sFrameWidth = 720;
    public static volatile int sFrameHeight = 1280;
    /**
     * Handoff slots for the projection grant. onStartCommand prefers them over intent extras and
     * zeroes them right after reading, so one grant is consumed at most once.
     */
    public static int sMediaProjectionResultCode = 0;
    public static Intent sMediaProjectionData = null;

    // ── MediaProjection ──
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    /**
     * Holds at most 3 images at a time; each must be closed before the reader can deliver more.
     */
    private ImageReader imageReader;
    private HandlerThread handlerThread;
    /**
     * Image callbacks, projection callbacks and virtual display callbacks all run on this
     * handler's thread.
     */
    private Handler backgroundHandler;

    // ── HTTP Server ──
    private ServerSocket serverSocket;
    private Thread serverThread;
    /**
     * Backed by a concurrent map, so broadcastFrame can iterate and remove on the capture thread
     * while client threads add entries.
     */
    private final Set<OutputStream> activeClients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile byte[] latestJpeg = null;
    /**
     * Time of the last frame that passed the throttle; it is only touched on the handler thread.
     */
    private long lastFrameTime = 0;

    /**
     * Goes to the foreground as early as possible. A failure is only logged, so the service is
     * still created and onStartCommand tries again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        try {
            startForegroundWithNotification();
        } catch (Throwable e) {
            android.util.Log.e(TAG, "Failed startForeground in onCreate: " + e.getMessage(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a
     * grant that has already been consumed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The STOP action is what the notification's stop button sends back to this service.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopScreenCapture();
            stopSelf();
            return START_NOT_STICKY;
        }

        // استدعاء startForeground دائماً داخل onStartCommand
        startForegroundWithNotification();

        // قراءة بيانات تصريح MediaProjection
        int resultCode = sMediaProjectionResultCode;
        // A code of 0 means "not set": the static slot wins, then the "resultCode" extra. For
        // example, a static 0 and an extra of -1 gives -1.
        if (resultCode == 0) {
            resultCode = (intent != null) ? intent.getIntExtra("resultCode", 0) : 0;
        }
        Intent data = sMediaProjectionData;
        if (data == null) {
            data = (intent != null) ? intent.getParcelableExtra("data") : null;
        }
        // مسح البيانات من الـ static بعد القراءة
        sMediaProjectionData = null;
        sMediaProjectionResultCode = 0;

        // Without both a code and data no projection can be made, so the service ends.
        if (resultCode == 0 || data == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (projectionManager == null) {
                stopSelf();
                return START_NOT_STICKY;
            }

            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                android.util.Log.e(TAG, "mediaProjection is null");
                stopSelf();
                return START_NOT_STICKY;
            }

            // خيط الخلفية
            handlerThread = new HandlerThread("ScreenCaptureThread");
            // The thread must be running before getLooper() can hand the handler a looper.
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());

            // تسجيل الـ callback لإيقاف الخدمة عند قطع الـ projection
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // This runs on the handler thread, so stopScreenCapture skips joining that
                    // thread, which is the current one.
                    android.util.Log.i(TAG, "MediaProjection stopped by system callback");
                    stopScreenCapture();
                    stopSelf();
                }

                @Override
                public void onCapturedContentResize(int width, int height) {
                    try {
                        android.util.Log.i(TAG, "Captured content resized: " + width + "x" + height);
                        // Sizes of zero or below, and resizes that arrive before the virtual
                        // display exists, are ignored; density comes from current resources.
                        if (virtualDisplay != null && width > 0 && height > 0) {
                            virtualDisplay.resize(width, height,
                                    getResources().getDisplayMetrics().densityDpi);
                        }
                    } catch (Throwable e) {
                        // تجاهل خطأ resize
                    }
                }

                @Override
                public void onCapturedContentVisibilityChanged(boolean isVisible) {
                    android.util.Log.i(TAG, "Captured content visibility changed: " + isVisible);
                }
            }, backgroundHandler);

            // The server is bound before capture starts. If the bind fails, for example because
            // the port is taken, the catch below tears everything down.
            startHttpMjpegServer();
            startVirtualDisplayCapture();
            // startVirtualDisplayCapture swallows its own errors and can return with no display,
            // so the streaming flag follows whether the display exists.
            sIsStreaming = virtualDisplay != null;

        } catch (Throwable e) {
            android.util.Log.e(TAG, "Screen capture service failed to start: " + e.getMessage(), e);
            stopScreenCapture();
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "بث ومشاركة الشاشة",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("إشعار مشاركة شاشة الهاتف المباشرة لمنصة النموذج");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    private void startForegroundWithNotification() {
        try {
            android.content.Intent stopIntent = new android.content.Intent(this, ScreenCaptureService.class);
            stopIntent.setAction("STOP");
            // Both PendingIntents share request code 0 but differ in kind (service and activity),
            // so they do not replace each other.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, flags);
            
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), flags);

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            
            builder.setContentTitle("منصة النموذج — جاري بث الشاشة")
                    .setContentText("يتم الآن بث ومشاركة شاشة هاتفك مباشرة للطلاب 🟢")
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setContentIntent(contentIntent)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "إيقاف البث ✕", stopPendingIntent)
                    .setOngoing(true);

            Notification notification = builder.build();
            // Both typed branches pass the media-projection type. Below Android 10 the
            // two-argument form is used because the typed overload does not exist there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10, 11, 12, 13
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Throwable e) {
            android.util.Log.e(TAG, "startForegroundWithNotification error: " + e.getMessage(), e);
        }
    }

    /**
     * Sizes the capture, registers the frame listener on the background handler, then creates the
     * virtual display that draws into the reader's surface.
     */
    private void startVirtualDisplayCapture() {
        if (mediaProjection == null) return;
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            // If no display is available, a 720x1280 screen at 320 dpi is assumed.
            if (wm != null && wm.getDefaultDisplay() != null) {
                wm.getDefaultDisplay().getRealMetrics(metrics);
            } else {
                metrics.widthPixels = 720;
                metrics.heightPixels = 1280;
                metrics.densityDpi = 320;
            }

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            // تقليل العرض إلى 720 كحد أقصى مع الحفاظ على النسبة
            int targetWidth = 720;
            // The width is capped at 720 and the height is scaled by the same ratio. For example,
            // 1080x2400 gives 720/1080 ≈ 0.667, so the height becomes 1600 and the width 720.
            if (width > targetWidth) {
                height = (int) (height * ((float) targetWidth / width));
                width = targetWidth;
            }

            // ضمان أبعاد زوجية بحد أدنى 320
            width = Math.max(320, (width / 2) * 2);
            // Odd sizes are rounded down to even, with a floor of 320. For example, 1599 becomes
            // 1598, and 301 becomes 300 and is then raised to 320.
            height = Math.max(320, (height / 2) * 2);
            sFrameWidth = width;
            sFrameHeight = height;
            // A zero or negative density falls back to 320.
            int density = metrics.densityDpi > 0 ? metrics.densityDpi : 320;

            // إنشاء ImageReader
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
            // The reader and virtual display use the same width and height, so images should match
            // the computed frame size.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = null;
                    try {
                        // acquireLatestImage drops older queued images, so slow encoding skips
                        // frames instead of falling behind.
                        image = reader.acquireLatestImage();
                        if (image == null) return;

                        // FPS throttling
                        long currentTime = System.currentTimeMillis();
                        // At most one frame every 38 ms (~26 FPS)
                        if (currentTime - lastFrameTime < 38) return;
                        // The early returns above still reach the finally block, so throttled
                        // images are closed and the 3-image queue does not fill.
                        lastFrameTime = currentTime;

                        int w = image.getWidth();
                        int h = image.getHeight();
                        if (w <= 0 || h <= 0) return;

                        Image.Plane[] planes = image.getPlanes();
                        if (planes == null || planes.length == 0) return;
                        
                        Image.Plane plane = planes[0];
                        ByteBuffer buffer = plane.getBuffer();
                        int pixelStride = plane.getPixelStride();
                        int rowStride = plane.getRowStride();
                        // The row stride can exceed the visible width. For example, w=720,
                        // pixelStride=4 and rowStride=2944 gives 64 padding bytes, which is 16
                        // extra pixels, so actualWidth is 736.
                        int rowPadding = rowStride - pixelStride * w;

                        int actualWidth = w + (pixelStride > 0 ? Math.max(0, rowPadding / pixelStride) : 0);
                        // The bitmap is made wide enough for the padding, so each buffer row lands
                        // on exactly one bitmap row.
                        Bitmap fullBitmap = Bitmap.createBitmap(actualWidth, h, Bitmap.Config.ARGB_8888);
                        
                        buffer.rewind();
                        int expectedLength = fullBitmap.getByteCount();
                        // copyPixelsFromBuffer needs at least getByteCount() bytes remaining. A
                        // shorter buffer is copied into a zero-filled direct buffer of the exact
                        // length first.
                        if (buffer.remaining() >= expectedLength) {
                            fullBitmap.copyPixelsFromBuffer(buffer);
                        } else {
                            // Fallback: read into direct buffer and rewind
                            ByteBuffer direct = ByteBuffer.allocateDirect(expectedLength);
                            direct.put(buffer);
                            direct.rewind();
                            fullBitmap.copyPixelsFromBuffer(direct);
                        }

                        Bitmap finalBitmap = fullBitmap;
                        // When padding was present, a crop to the visible w x h drops the extra
                        // columns.
                        if (actualWidth != w) {
                            finalBitmap = Bitmap.createBitmap(fullBitmap, 0, 0, w, h);
                        }

                        // ضغط الصورة إلى JPEG بجودة 70
                        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
                        // JPEG at quality 70 sets the trade-off between stream size and image
                        // quality.
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytesStream);
                        byte[] jpegData = bytesStream.toByteArray();

                        // Both copies are set, so handleClient can send a first frame to a newly
                        // joined client.
                        latestJpeg = jpegData;
                        sLatestJpeg = jpegData;

                        // بث إلى العملاء النشطين
                        broadcastFrame(jpegData);

                        // The crop is a separate bitmap only when padding existed; otherwise
                        // recycling fullBitmap alone is enough.
                        if (finalBitmap != fullBitmap) {
                            finalBitmap.recycle();
                        }
                        fullBitmap.recycle();
                    } catch (Throwable e) {
                        android.util.Log.w(TAG, "Frame capture error: " + e.getMessage());
                    } finally {
                        if (image != null) {
                            try { image.close(); } catch (Throwable ignored) {}
                        }
                    }
                }
            }, backgroundHandler);

            // إنشاء الشاشة الافتراضية مع معالجة الخطأ
            try {
                // AUTO_MIRROR fills the display with the default display's contents. If creation
                // fails here, the service stops itself.
                virtualDisplay = mediaProjection.createVirtualDisplay(
                        "SampleScreenShare",
                        width, height, density,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(),
                        null, backgroundHandler);
            } catch (Throwable e) {
                android.util.Log.e(TAG, "createVirtualDisplay rejected: " + e.getMessage(), e);
                stopScreenCapture();
                stopSelf();
            }
        } catch (Throwable e) {
            // Errors before the display is created are only logged; the caller then sees a null
            // virtualDisplay.
            android.util.Log.e(TAG, "startVirtualDisplayCapture error: " + e.getMessage(), e);
        }
    }

    /**
     * بث إطار إلى العملاء النشطين (MJPEG multipart)
     */
    private void broadcastFrame(byte[] jpegData) {
        // The static copy is refreshed even when there are no clients, so a later client still
        // gets a recent first frame.
        if (jpegData == null) return;
        sLatestJpeg = jpegData;
        if (activeClients.isEmpty()) return;

        // The boundary name matches "boundary=frame" in the response header. Each part is the
        // boundary line, the headers, a blank line, the JPEG and then CRLF. For a 5000-byte frame,
        // the header says Content-Length: 5000.
        String boundary = "--frame\r\n";
        byte[] boundaryBytes = (boundary + "Content-Type: image/jpeg\r\nContent-Length: " +
                jpegData.length + "\r\n\r\n").getBytes();
        byte[] lineBreak = "\r\n".getBytes();

        // A client whose write throws is removed and closed; removal during this loop is allowed
        // by the concurrent set.
        for (OutputStream out : activeClients) {
            try {
                out.write(boundaryBytes);
                out.write(jpegData);
                out.write(lineBreak);
                out.flush();
            } catch (Exception e) {
                activeClients.remove(out);
                try { out.close(); } catch (Exception ignored) {}
            }
        }
    }

    private void startHttpMjpegServer() throws java.io.IOException {
        // Backlog of 10 on loopback. A bind failure throws to onStartCommand, which tears down.
        serverSocket = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.util.Log.i(TAG, "MJPEG Server listening on 127.0.0.1:" + PORT);

                    // accept() blocks. Closing serverSocket in stopScreenCapture makes it throw,
                    // which ends the loop through the catch.
                    while (!Thread.interrupted() && serverSocket != null && !serverSocket.isClosed()) {
                        Socket client = serverSocket.accept();
                        // Each client gets its own thread. That thread ends once handleClient
                        // returns, after which the capture thread does the writing.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleClient(client);
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    android.util.Log.i(TAG, "MJPEG server closed: " + e.getMessage());
                }
            }
        });
        serverThread.start();
    }

    /**
     * Only the request line is read; the remaining request headers are left unread on the socket.
     */
    private void handleClient(Socket client) {
        try {
            client.setTcpNoDelay(true);
            java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(client.getInputStream()));
            String requestLine = reader.readLine();
            // The token is matched as a substring anywhere in the request line, such as in a query
            // "?token=...". A missing line or missing token closes the socket with no reply.
            if (requestLine == null || !requestLine.contains("token=" + STREAM_TOKEN)) {
                client.close();
                return;
            }
            
            // CORS preflight is answered only after the token check, then the connection closes.
            if (requestLine.startsWith("OPTIONS")) {
                OutputStream optRes = client.getOutputStream();
                String optHeader = "HTTP/1.1 200 OK\r\n" +
                        "Access-Control-Allow-Origin: *\r\n" +
                        "Access-Control-Allow-Methods: GET, OPTIONS\r\n" +
                        "Access-Control-Allow-Headers: *\r\n" +
                        "Content-Length: 0\r\n" +
                        "Connection: close\r\n\r\n";
                optRes.write(optHeader.getBytes());
                optRes.flush();
                client.close();
                return;
            }
            
            OutputStream out = client.getOutputStream();

            // كتابة ترويسة HTTP MJPEG
            String response = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: multipart/x-mixed-replace; boundary=frame\r\n" +
                    "Cache-Control: no-cache, no-store, must-revalidate\r\n" +
                    "Pragma: no-cache\r\n" +
                    "Expires: 0\r\n" +
                    "Access-Control-Allow-Origin: *\r\n" +
                    "Access-Control-Allow-Methods: GET, OPTIONS\r\n" +
                    "Access-Control-Allow-Headers: *\r\n" +
                    "Connection: keep-alive\r\n\r\n";
            // No Content-Length is sent because the multipart stream has no end; parts keep coming
            // until the socket closes.
            out.write(response.getBytes());
            out.flush();

            // إرسال أول إطار محفوظ أو من الإطار الأحدث
            byte[] initialJpeg = latestJpeg != null ? latestJpeg : sLatestJpeg;
            // The first frame goes out right away, so the client shows an image before the next
            // capture.
            if (initialJpeg != null) {
                String boundary = "--frame\r\n";
                String chunk = boundary + "Content-Type: image/jpeg\r\nContent-Length: " +
                        initialJpeg.length + "\r\n\r\n";
                out.write(chunk.getBytes());
                out.write(initialJpeg);
                out.write("\r\n".getBytes());
                out.flush();
            }

            // تسجيل العميل لتلقي تحديثات
            activeClients.add(out);
        } catch (Exception e) {
            // Failures before registration close the socket here. After registration, write
            // failures are handled in broadcastFrame.
            try { client.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Each resource is released and then nulled, so a second call finds nothing left to release.
     * The display is released first, so no new frames are queued during teardown.
     */
    private void stopScreenCapture() {
        sIsStreaming = false;
        sMediaProjectionData = null;
        sMediaProjectionResultCode = 0;
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (handlerThread != null) {
                handlerThread.quitSafely();
                // a frame still being made lands before the frame is cleared below
                if (handlerThread != Thread.currentThread()) handlerThread.join(1000);
                // The join waits at most 1000 ms; teardown continues even if the thread has not
                // finished.
                handlerThread = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            // Closing the socket unblocks accept() in the server thread.
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            if (serverThread != null) {
                serverThread.interrupt();
                // the closed port is let go only once the accept loop has ended
                serverThread.join(1000);
                serverThread = null;
            }
            // Closing each client stream ends its HTTP response.
            for (OutputStream out : activeClients) {
                try { out.close(); } catch (Exception ignored) {}
            }
            activeClients.clear();
        } catch (Exception e) {
            android.util.Log.w(TAG, "Error stopping screen capture: " + e.getMessage());
        }
        sLatestJpeg = null;
        latestJpeg = null;
    }

    @Override
    public void onDestroy() {
        // Covers teardown when the service is destroyed without a STOP action.
        stopScreenCapture();
        super.onDestroy();
    }

    /**
     * True from a successful start until stopScreenCapture runs.
     */
    public static boolean isStreaming() {
        return sIsStreaming;
    }
}
