/*
 * Hosts a Capacitor web app and adds native audio routing, media notifications,
 * picture-in-picture, fullscreen video, screen capture and file saving, all driven from the page
 * through two JavaScript interfaces that onCreate registers as AndroidAudio and
 * AndroidScreenShare. Page calls set static flags and preferences: the preferred mic and speaker,
 * background media and the PiP state. autoRouteAudio, the lifecycle callbacks and the notification
 * read those flags back. Native events go the other way as evaluateJavascript calls into optional
 * window.__ functions, each guarded by a typeof check so that a page without the handler ignores
 * them. Screen sharing is a round trip: startScreenShare opens the system capture prompt with
 * request code 1002, and onActivityResult passes the grant to ScreenCaptureService and reports the
 * outcome to the page.
 */
package com.branevio.platform;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Capacitor's BridgeActivity, whose bridge field supplies the WebView used here. Most
 * methods fetch it again through bridge.getWebView() at the moment they need it rather than
 * keeping their own reference.
 */
public class MainActivity extends BridgeActivity {

    // ═══ Media notification constants ═══
    public static final String MEDIA_CHANNEL_ID = "maarifa_media_playback";
    /**
     * Fixed id shared by showMediaNotification and hideMediaNotification. Each show therefore
     * replaces the earlier notification in place, and cancel removes whichever one is current.
     */
    public static final int MEDIA_NOTIFICATION_ID = 2027;

    // ═══ Audio routing preferences (volatile for thread safety) ═══
    public static volatile String sUserPreferredMic = null;
    /**
     * User choices saved by the AndroidAudio bridge. When they are non-null they override the
     * hardware-based defaults in autoRouteAudio, so a re-route after a device change keeps them.
     * They are volatile because bridge calls arrive on a WebView thread while routing runs on the
     * UI thread.
     */
    public static volatile String sUserPreferredSpeaker = null;

    // ═══ PiP state (volatile for thread safety) ═══
    public static volatile boolean isBackgroundMediaActive = false;
    /**
     * These two flags keep the WebView running in onPause and onStop, trigger PiP in
     * onUserLeaveHint and select the 16:9 PiP ratio. They are set only from page calls and from
     * the notification's stop action.
     */
    public static volatile boolean isPipActive = false;
    /**
     * Last title and artist given to startBackgroundPlayback. updatePlaybackState receives only
     * the playing flag, so it rebuilds the notification from these values.
     */
    public static volatile String sCurrentMediaTitle = "منصة المعرفة";
    public static volatile String sCurrentMediaArtist = "مشغل الوسائط";

    /**
     * View handed over by onShowCustomView. A non-null value means fullscreen video is showing,
     * and onBackPressed checks it before anything else.
     */
    private View customVideoView = null;
    /**
     * The WebView must be told through this callback when the fullscreen view goes away, so that
     * its player can restore its inline layout.
     */
    private WebChromeClient.CustomViewCallback customVideoViewCallback = null;
    /**
     * Black frame added on top of the decor view to hold the fullscreen video; hideCustomVideoView
     * removes it.
     */
    private FrameLayout customVideoContainer = null;
    /**
     * Kept as fields only so that onDestroy can unregister exactly the instances that onCreate
     * registered.
     */
    private BroadcastReceiver mediaControlReceiver = null;
    private BroadcastReceiver audioRouteReceiver = null;
    private AudioDeviceCallback audioDeviceCallback = null;

    /**
     * Builds baseDir/name and accepts it only if its canonical path lies under the canonical path
     * of baseDir. A name such as ../x canonicalises to a path outside the folder and throws
     * IOException, which the save methods catch and report in a Toast. A plain subfolder name that
     * stays inside the folder is accepted.
     */
    private static File resolveInsideDir(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Requiring a trailing separator stops sibling folders from matching. With base /d/base,
        // the target /d/baseOther/a passes a bare prefix test but fails against /d/base/. A base
        // that already ends in a separator, such as the root, is used as it is, so the separator
        // is not doubled.
        if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    // ═══ Show/Update notification ═══
    public void showMediaNotification(String title, String artist, boolean isPlaying) {
        // Builds and posts the playback notification with a play or pause toggle and a close
        // action. Any Throwable is logged and not rethrown, so a failure never reaches the bridge
        // or UI caller.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Notification channels exist only from API 26. Creating a channel that already exists
            // with the same id does not reset the user's settings for it, so this can run on every
            // update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                    MEDIA_CHANNEL_ID,
                    "مشغل الصوتيات — منصة المعرفة",
                    NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("تشغيل الدروس والصوتيات في الخلفية");
                channel.setShowBadge(false);
                // Without sound, each play or pause update rebuilds the notification without any
                // alert tone.
                channel.setSound(null, null);
                nm.createNotificationChannel(channel);
            }

            // Tap notification → bring app to foreground
            Intent openAppIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses the running instance when it sits on top
            // of the task. That instance then receives onNewIntent instead of going through a
            // fresh onCreate.
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE exists from API 23, hence the version check. UPDATE_CURRENT lets an
            // existing PendingIntent with the same request code be refreshed instead of
            // duplicated.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this, 0, openAppIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Play/Pause toggle action
            Intent toggleIntent = new Intent("com.maarifa.platform.MEDIA_TOGGLE");
            // Request codes 0, 1 and 2 keep the three PendingIntents separate. The toggle and stop
            // broadcasts are received by mediaControlReceiver, which onCreate registers.
            PendingIntent togglePendingIntent = PendingIntent.getBroadcast(
                this, 1, toggleIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Close/Stop action
            Intent stopIntent = new Intent("com.maarifa.platform.MEDIA_STOP");
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                this, 2, stopIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
            );

            // The channel-id constructor is needed from API 26, because a notification without a
            // channel is not shown there. The older constructor covers earlier versions.
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, MEDIA_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(this);
            }

            // A null or empty title or artist falls back to fixed text, so
            // startBackgroundPlayback(null, null) still shows a filled-in notification.
            String displayTitle = (title != null && !title.isEmpty()) ? title : "مقطع صوتي تعليمي";
            String displayArtist = (artist != null && !artist.isEmpty()) ? artist : "منصة المعرفة التعليمية";

            // The notification is ongoing only while playing. A paused notification can be swiped
            // away by the user; a playing one cannot.
            builder.setContentTitle(displayTitle)
                   .setContentText(displayArtist)
                   .setSmallIcon(R.mipmap.ic_launcher)
                   .setContentIntent(contentPendingIntent)
                   .setOngoing(isPlaying)
                   .setAutoCancel(false);

            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            // Add actions based on playback state
            if (isPlaying) {
                // The toggle is added first in both branches, so it always takes action index 0.
                // Only its icon and label follow isPlaying.
                builder.addAction(android.R.drawable.ic_media_pause, "إيقاف مؤقت", togglePendingIntent);
            } else {
                builder.addAction(android.R.drawable.ic_media_play, "تشغيل", togglePendingIntent);
            }
            // Close action
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "إغلاق", stopPendingIntent);

            // Apply MediaStyle
            Notification.MediaStyle style = new Notification.MediaStyle()
                .setShowActionsInCompactView(0, 1);
            // setShowActionsInCompactView(0, 1) refers to action positions: 0 is the toggle and 1
            // is the close action. Changing the order of the addAction calls changes which buttons
            // the compact view shows.
            builder.setStyle(style);

            nm.notify(MEDIA_NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            Log.e("MediaNotification", "Error: " + e.getMessage(), e);
        }
    }

    // ═══ Hide notification ═══
    public void hideMediaNotification() {
        // Removes the notification by its fixed id. Errors are swallowed so callers on the UI
        // thread or in the receiver are not interrupted.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(MEDIA_NOTIFICATION_ID);
        } catch (Exception ignored) {}
    }

    // ═══ Audio routing helpers ═══
    public boolean isUsbAudioConnected() {
        // Returns true if any input device is USB, a wired headset or line-level. If none is, it
        // checks devices in both directions for USB only, which catches USB outputs that list no
        // input. Wired headsets and line devices count only when they appear as inputs. Any
        // exception gives false.
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return false;

            AudioDeviceInfo[] inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (AudioDeviceInfo d : inputs) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    t == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    t == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
                    t == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    t == AudioDeviceInfo.TYPE_LINE_DIGITAL ||
                    t == AudioDeviceInfo.TYPE_LINE_ANALOG) return true;
            }

            AudioDeviceInfo[] allDevices = am.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo d : allDevices) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    t == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    t == AudioDeviceInfo.TYPE_USB_ACCESSORY) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public boolean isBluetoothAudioAvailable() {
        // On API 31+ the method returns false without BLUETOOTH_CONNECT. With that permission, a
        // communication device of type SCO or BLE headset returns true at once. Otherwise, and on
        // every older version, it falls back to the legacy AudioManager checks.
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                List<AudioDeviceInfo> commsDevices = am.getAvailableCommunicationDevices();
                for (AudioDeviceInfo d : commsDevices) {
                    int t = d.getType();
                    if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
                }
            }
            // True if SCO can be used outside a call or if A2DP output is currently on. This is
            // how a media-only Bluetooth headset still counts as available.
            return am.isBluetoothScoAvailableOffCall() || am.isBluetoothA2dpOn();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the mic and speaker targets separately. Mic values: bluetooth, usb, or anything else
     * (phone, auto, null), which means the built-in mic. Speaker values: speaker, bluetooth or
     * earpiece; any other value selects nothing specific. The work runs through runOnUiThread
     * because bridge calls arrive off the UI thread.
     */
    public void applySplitAudioRoute(final String micTarget, final String speakerTarget) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (am == null) return;

                    // Communication mode is set first because SCO and setCommunicationDevice act
                    // on voice-call routing. The device listeners in onCreate also treat this mode
                    // as the sign that routing is in use.
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);

                    // 1. Mic Configuration (SCO)
                    boolean wantsBluetoothMic = "bluetooth".equalsIgnoreCase(micTarget);
                    boolean isUsbMic = "usb".equalsIgnoreCase(micTarget);
                    
                    // 🎙️ MIC PRIORITY LOGIC: If USB or Phone mic is chosen, stop Bluetooth SCO
                    if (wantsBluetoothMic) {
                        try {
                            // On API 31+ starting SCO needs BLUETOOTH_CONNECT. Without it the
                            // Bluetooth mic request is skipped without notice, and the device
                            // search below may still pick nothing.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                                ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                am.startBluetoothSco();
                                am.setBluetoothScoOn(true);
                                Log.i("MainActivity", "SplitRoute: Bluetooth SCO activated for mic");
                            }
                        } catch (Exception ignored) {}
                    } else {
                        // Any choice other than a Bluetooth mic stops SCO, so a headset mic cannot
                        // hold onto capture while the USB or built-in mic is wanted.
                        try {
                            am.stopBluetoothSco();
                            am.setBluetoothScoOn(false);
                            Log.i("MainActivity", "SplitRoute: Bluetooth SCO stopped to prioritize USB/builtin mic");
                        } catch (Exception ignored) {}
                    }

                    // 2. Speaker Configuration
                    boolean wantsSpeaker = "speaker".equalsIgnoreCase(speakerTarget);
                    boolean wantsBluetoothSpeaker = "bluetooth".equalsIgnoreCase(speakerTarget);
                    boolean wantsEarpiece = "earpiece".equalsIgnoreCase(speakerTarget);

                    // Target device selection for Android 12+ (S)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AudioDeviceInfo targetDevice = null;
                        List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();

                        // Priority for mic
                        if (isUsbMic) {
                            for (AudioDeviceInfo d : devices) {
                                int t = d.getType();
                                if (t == AudioDeviceInfo.TYPE_USB_HEADSET || t == AudioDeviceInfo.TYPE_USB_DEVICE || t == AudioDeviceInfo.TYPE_USB_ACCESSORY || t == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                                    targetDevice = d;
                                    break;
                                }
                            }
                        }
                        
                        // Bluetooth is searched when either side asks for it and no USB device was
                        // picked. Mic phone with speaker bluetooth therefore selects the SCO or
                        // BLE headset.
                        if (targetDevice == null && (wantsBluetoothMic || wantsBluetoothSpeaker)) {
                            for (AudioDeviceInfo d : devices) {
                                int t = d.getType();
                                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                                    targetDevice = d;
                                    break;
                                }
                            }
                        }

                        // If no specific mic requested or found, prioritize speaker
                        if (targetDevice == null && wantsSpeaker) {
                            for (AudioDeviceInfo d : devices) {
                                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                    targetDevice = d;
                                    break;
                                }
                            }
                        } else if (targetDevice == null && wantsEarpiece) {
                            for (AudioDeviceInfo d : devices) {
                                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                                    targetDevice = d;
                                    break;
                                }
                            }
                        }

                        // When nothing matched, any earlier setCommunicationDevice choice is
                        // cleared so the system default route applies again.
                        if (targetDevice != null) {
                            am.setCommunicationDevice(targetDevice);
                            Log.i("MainActivity", "setCommunicationDevice: " + targetDevice.getProductName() + " (type=" + targetDevice.getType() + ")");
                        } else {
                            am.clearCommunicationDevice();
                        }
                    }

                    // Runs on every API level and is the only speaker control below API 31. Only
                    // the exact string speaker, in any letter case, turns it on; every other value
                    // turns it off.
                    am.setSpeakerphoneOn(wantsSpeaker);
                    Log.i("MainActivity", "applySplitAudioRoute: mic=" + micTarget + " (isUsb=" + isUsbMic + "), speaker=" + speakerTarget);
                } catch (Exception e) {
                    Log.e("MainActivity", "applySplitAudioRoute error: " + e.getMessage());
                }
            }
        });
    }

    // ═══ Automatically apply Best Audio Route (USB Priority) ═══
    public void autoRouteAudio() {
        // Chooses targets from the saved preferences or, without them, from attached hardware. The
        // mic falls back to usb, then bluetooth, then phone; the speaker falls back to bluetooth,
        // then speaker. For example, with no preferences, a USB mic and a Bluetooth headset give
        // mic usb and speaker bluetooth.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (am == null) return;

                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);

                    boolean hasUsb = isUsbAudioConnected();
                    boolean hasBt = isBluetoothAudioAvailable();

                    // Determine what to use
                    String mic = (sUserPreferredMic != null) ? sUserPreferredMic : (hasUsb ? "usb" : (hasBt ? "bluetooth" : "phone"));
                    String speaker = (sUserPreferredSpeaker != null) ? sUserPreferredSpeaker : (hasBt ? "bluetooth" : "speaker");

                    // This code already runs on the UI thread, so runOnUiThread inside
                    // applySplitAudioRoute runs the route change at once rather than queuing it.
                    applySplitAudioRoute(mic, speaker);
                } catch (Exception e) {
                    Log.e("MainActivity", "autoRouteAudio error: " + e.getMessage());
                }
            }
        });
    }

    // ═══ Video fullscreen support ═══
    public void hideCustomVideoView() {
        // Takes down fullscreen video in reverse order from onShowCustomView: detach the
        // container, clear the fields, notify the WebView, then restore the system bars and
        // orientation. It returns immediately when no video is shown, so repeated calls do
        // nothing.
        if (customVideoView == null) return;
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        if (customVideoContainer != null) {
            decorView.removeView(customVideoContainer);
            customVideoContainer = null;
        }
        customVideoView = null;
        // The callback is cleared after being invoked so that a second call cannot notify the
        // WebView twice.
        if (customVideoViewCallback != null) {
            try { customVideoViewCallback.onCustomViewHidden(); } catch (Exception ignored) {}
            customVideoViewCallback = null;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // USER orientation lets the device rotate freely again after the forced landscape used for
        // fullscreen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video. Only when no video is showing does it fall through
        // to Capacitor's normal back handling.
        if (customVideoView != null) { hideCustomVideoView(); return; }
        super.onBackPressed();
    }

    // ═══ PiP Mode ═══
    public void enterPipMode() {
        // Runs on the UI thread because bridge calls also reach it. API 26+ passes an aspect
        // ratio, API 24–25 use the call without parameters, and older versions just move the task
        // to the back. If the PiP call throws, the task is also moved to the back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PictureInPictureParams.Builder pipBuilder = new PictureInPictureParams.Builder();
                        // 16:9 while media playback or PiP is active, 9:16 otherwise
                        Rational aspectRatio = (isBackgroundMediaActive || isPipActive) ? new Rational(16, 9) : new Rational(9, 16);
                        pipBuilder.setAspectRatio(aspectRatio);
                        enterPictureInPictureMode(pipBuilder.build());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        enterPictureInPictureMode();
                    } else {
                        moveTaskToBack(true);
                    }
                } catch (Exception e) {
                    // Fallback: send app to background instead of crashing
                    try { moveTaskToBack(true); } catch (Exception ignored) {}
                }
            }
        });
    }

    @Override
    public void onUserLeaveHint() {
        // Runs when the user leaves with Home or a task switch. PiP starts only if a capture
        // stream, the page's PiP flag or background media is active.
        super.onUserLeaveHint();
        // Auto-enter PiP when user leaves app during streaming or media playback
        if (ScreenCaptureService.isStreaming() || isPipActive || isBackgroundMediaActive) {
            enterPipMode();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPipMode, Configuration newConfig) {
        // The boolean is written straight into the script, so the page receives
        // window.__onPipModeChanged(true) or window.__onPipModeChanged(false).
        super.onPictureInPictureModeChanged(isInPipMode, newConfig);
        // Notify WebView about PiP state change
        try {
            WebView wv = this.bridge.getWebView();
            if (wv != null) {
                wv.evaluateJavascript(
                    "if (typeof window.__onPipModeChanged === 'function') window.__onPipModeChanged(" + isInPipMode + ");", null);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onPause() {
        // super.onPause pauses the WebView. Resuming it and its timers straight afterwards keeps
        // page JavaScript, and with it audio and frame handling, running while the activity is
        // partly hidden.
        super.onPause();
        // Keep WebView alive if media or streaming is active
        if (ScreenCaptureService.isStreaming() || isBackgroundMediaActive || isPipActive) {
            try {
                WebView wv = this.bridge.getWebView();
                if (wv != null) { wv.onResume(); wv.resumeTimers(); }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onStop() {
        // The same keep-alive is repeated after onStop, because the activity is then fully hidden
        // and the WebView may have been paused again.
        super.onStop();
        // Prevent WebView from being suspended when activity stops
        if (ScreenCaptureService.isStreaming() || isBackgroundMediaActive || isPipActive) {
            try {
                WebView wv = this.bridge.getWebView();
                if (wv != null) { wv.onResume(); wv.resumeTimers(); }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onResume() {
        // Runs unconditionally, so a WebView left paused by an earlier onPause without active
        // media is restarted when the user returns.
        super.onResume();
        // Ensure WebView timers are always running
        try {
            WebView wv = this.bridge.getWebView();
            if (wv != null) { wv.onResume(); wv.resumeTimers(); }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Let go of what onCreate registered, so only a live activity re-routes and answers
        try { if (mediaControlReceiver != null) unregisterReceiver(mediaControlReceiver); } catch (Exception ignored) {}
        try { if (audioRouteReceiver != null) unregisterReceiver(audioRouteReceiver); } catch (Exception ignored) {}
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null && audioDeviceCallback != null) am.unregisterAudioDeviceCallback(audioDeviceCallback);
        } catch (Exception ignored) {}
        // Called only after the receivers and the device callback are removed. Each removal has
        // its own try, so one failure does not skip the others.
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first, because it sets up the Capacitor bridge and WebView that every
        // bridge.getWebView() call below reads.
        super.onCreate(savedInstanceState);

        // Register broadcast receiver for media controls (Play/Pause/Stop)
        try {
            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.addAction("com.maarifa.platform.MEDIA_TOGGLE");
            mediaFilter.addAction("com.maarifa.platform.MEDIA_STOP");
            // Handles the notification buttons. Toggle only forwards to the page, which reports
            // the new state back through updatePlaybackState. Stop also clears the background flag
            // and removes the notification natively, so the notification goes away even when the
            // page has no handler.
            registerReceiver(mediaControlReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent != null ? intent.getAction() : null;
                    if ("com.maarifa.platform.MEDIA_TOGGLE".equals(action)) {
                        WebView wv = bridge.getWebView();
                        if (wv != null) {
                            wv.evaluateJavascript("if (typeof window.__toggleMediaPlayback === 'function') window.__toggleMediaPlayback();", null);
                        }
                    } else if ("com.maarifa.platform.MEDIA_STOP".equals(action)) {
                        isBackgroundMediaActive = false;
                        hideMediaNotification();
                        WebView wv = bridge.getWebView();
                        if (wv != null) {
                            wv.evaluateJavascript("if (typeof window.__stopMediaPlayback === 'function') window.__stopMediaPlayback();", null);
                        }
                    }
                }
            }, mediaFilter);
        } catch (Exception ignored) {}

        // Request notification permission (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // On API 33+ the notifications from showMediaNotification stay hidden until this
                // permission is granted.
                if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);
                }
            } catch (Exception ignored) {}
        }

        // Declared outside the try so the deep link block below can fall back to it when bridge is
        // null.
        WebView webView;
        try {
            // Re-route audio when audio devices change during a call
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Re-routes on device add or remove only in communication mode, which
                    // applySplitAudioRoute sets, so plain media playback is left alone.
                    // Registering also reports the devices already attached as added. A null
                    // handler delivers the callbacks on the main looper.
                    am.registerAudioDeviceCallback(audioDeviceCallback = new AudioDeviceCallback() {
                        @Override
                        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                            if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                autoRouteAudio();
                            }
                        }
                        @Override
                        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                            if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                autoRouteAudio();
                            }
                        }
                    }, null);
                }

                // Also register BroadcastReceiver for Bluetooth states
                try {
                    IntentFilter btFilter = new IntentFilter();
                    btFilter.addAction(android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                    btFilter.addAction(android.bluetooth.BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                    btFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                    btFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
                    // Adds headset plug, Bluetooth headset connection and audio changes, and SCO
                    // state updates. This is the only automatic re-route below API 23, where the
                    // device callback is not registered. It uses the same communication-mode
                    // check.
                    registerReceiver(audioRouteReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                                autoRouteAudio();
                            }
                        }
                    }, btFilter);
                } catch (Exception ignored) {}
            }

            webView = this.bridge.getWebView();
            if (webView != null) {
                WebSettings settings = webView.getSettings();
                // JavaScript and DOM storage are required for the page and for the two interfaces
                // added below.
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setMediaPlaybackRequiresUserGesture(false); // Allow autoplay without a user gesture
                settings.setAllowFileAccess(true);
                settings.setAllowContentAccess(true);
                settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                // Subclasses Capacitor's chrome client so that its handling of other callbacks
                // stays in place.
                webView.setWebChromeClient(new BridgeWebChromeClient(this.bridge) {
                    @Override
                    public void onPermissionRequest(final PermissionRequest request) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try { 
                                    // Grant the requested resources to the app's own pages only
                                    Uri app = Uri.parse(bridge.getLocalUrl()), origin = request.getOrigin();
                                    if (app.getScheme().equals(origin.getScheme()) && app.getAuthority().equals(origin.getAuthority())) request.grant(request.getResources());
                                    else request.deny();
                                } catch (Exception ignored) {}
                            }
                        });
                    }

                    @Override
                    public void onShowCustomView(View view, CustomViewCallback callback) {
                        // A show request while a fullscreen view is already up closes the current
                        // view and does not show the new one.
                        if (customVideoView != null) { hideCustomVideoView(); return; }
                        customVideoView = view;
                        customVideoViewCallback = callback;
                        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
                        customVideoContainer = new FrameLayout(MainActivity.this);
                        customVideoContainer.setBackgroundColor(0xFF000000);
                        customVideoContainer.addView(view, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        decorView.addView(customVideoContainer, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // Immersive sticky hides the status and navigation bars. A swipe shows
                        // them only briefly, so the video keeps the full screen.
                        getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        // Fullscreen video is held in landscape while still allowing both
                        // landscape directions; hideCustomVideoView lifts this.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }

                    @Override
                    public void onHideCustomView() { hideCustomVideoView(); }
                });

                // These names become window.AndroidAudio and window.AndroidScreenShare in the
                // page. Only methods marked @JavascriptInterface are callable from it.
                webView.addJavascriptInterface(new AndroidAudioBridge(), "AndroidAudio");
                webView.addJavascriptInterface(new AndroidScreenShareBridge(), "AndroidScreenShare");

                // Downloads are handed to whatever app handles ACTION_VIEW for the URL. An
                // exception, such as when no app handles it, is ignored.
                webView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception ignored) {}
                    }
                });
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Bridges init error", e);
            // Returning here also skips the deep link handling below when any setup step above
            // threw.
            return;
        }

        try {
            Intent intent = getIntent();
            if (intent != null && intent.getData() != null) {
                String uri = intent.getData().toString();
                // Only links with the app's own scheme are passed on; any other launch data is
                // ignored.
                if (uri.startsWith("maarifa://")) {
                    WebView wv = this.bridge != null ? this.bridge.getWebView() : webView;
                    if (wv != null) {
                        // Waits 1.2 seconds so the freshly created page can define
                        // window.__handleDeepLink. JSONObject.quote turns the URI into one JS
                        // string literal, so quotes or backslashes in the link stay inside the
                        // argument.
                        wv.postDelayed(new Runnable() {
                            @Override public void run() { wv.evaluateJavascript("if (typeof window.__handleDeepLink === 'function') window.__handleDeepLink(" + JSONObject.quote(uri) + ");", null); }
                        }, 1200);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest link rather than
        // the launch link.
        setIntent(intent);
        if (intent != null && intent.getData() != null) {
            String uri = intent.getData().toString();
            if (uri.startsWith("maarifa://")) {
                WebView wv = this.bridge != null ? this.bridge.getWebView() : null;
                // The page already exists in this path, so the call is only posted to the UI
                // thread and not delayed.
                if (wv != null) wv.post(new Runnable() {
                    @Override public void run() { wv.evaluateJavascript("if (typeof window.__handleDeepLink === 'function') window.__handleDeepLink(" + JSONObject.quote(uri) + ");", null); }
                });
            }
        }
    }

    // ══════════════════════════════════════
    // SCREEN SHARE — Start Foreground Service on user permission
    // ══════════════════════════════════════
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1002 matches the startActivityForResult call in startScreenShare; other request codes
        // are passed only to super.
        if (requestCode == 1002) {
            WebView wv = this.bridge.getWebView();
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // The grant is stored both in ScreenCaptureService's static fields and as
                    // extras on the start intent.
                    ScreenCaptureService.sMediaProjectionData = data;
                    ScreenCaptureService.sMediaProjectionResultCode = resultCode;
                    Intent serviceIntent = new Intent(this, ScreenCaptureService.class);
                    serviceIntent.putExtra("resultCode", resultCode);
                    serviceIntent.putExtra("data", data);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From API 26, starting in the background requires startForegroundService,
                        // and the service must then promote itself to the foreground.
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }

                    if (wv != null) {
                        // The page is told after one second, giving the service that long to begin
                        // before window.__onAndroidScreenShareStarted runs.
                        wv.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                wv.evaluateJavascript(
                                    "if (typeof window.__onAndroidScreenShareStarted === 'function') window.__onAndroidScreenShareStarted();",
                                    null);
                            }
                        }, 1000);
                    }
                } catch (Throwable e) {
                    // Any Throwable while starting the service is reported to the page as
                    // SERVICE_ERROR.
                    Log.e("MainActivity", "Failed to start ScreenCaptureService: " + e.getMessage(), e);
                    if (wv != null) {
                        wv.evaluateJavascript("if (typeof window.__onAndroidScreenShareFailed === 'function') window.__onAndroidScreenShareFailed('SERVICE_ERROR');", null);
                    }
                }
            } else {
                // A denied prompt, or one that returns no data, is reported as CANCELED.
                if (wv != null) {
                    wv.evaluateJavascript("if (typeof window.__onAndroidScreenShareFailed === 'function') window.__onAndroidScreenShareFailed('CANCELED');", null);
                }
            }
        }
    }

    // ══════════════════════════════════════
    // ANDROID AUDIO BRIDGE
    // ══════════════════════════════════════
    public class AndroidAudioBridge {

        /**
         * Methods here run on a WebView thread, not the UI thread. Each one either posts its UI
         * work or sets volatile statics.
         */
        @JavascriptInterface
        public void autoRoute() {
            // Resolves to this class's own autoRouteAudio below, which forwards to the activity,
            // so both names behave the same.
            autoRouteAudio();
        }

        @JavascriptInterface
        public void autoRouteAudio() {
            MainActivity.this.autoRouteAudio();
        }

        @JavascriptInterface
        public boolean isUsbConnected() {
            return MainActivity.this.isUsbAudioConnected();
        }

        @JavascriptInterface
        public boolean isBluetoothAvailable() {
            return MainActivity.this.isBluetoothAudioAvailable();
        }

        @JavascriptInterface
        public void setSplitRoute(String micTarget, String speakerTarget) {
            // Saved before routing so that later device changes, which go through autoRouteAudio,
            // keep this split.
            sUserPreferredMic = micTarget;
            sUserPreferredSpeaker = speakerTarget;
            applySplitAudioRoute(micTarget, speakerTarget);
        }

        @JavascriptInterface
        public void enableBluetoothMic() {
            // Sets both sides to bluetooth, so on API 31+ one SCO or BLE headset carries the mic
            // and the output.
            sUserPreferredMic = "bluetooth";
            sUserPreferredSpeaker = "bluetooth";
            applySplitAudioRoute("bluetooth", "bluetooth");
        }

        @JavascriptInterface
        public void forceSpeaker(boolean enable) {
            // A mic that has not been set is passed as auto. applySplitAudioRoute treats that as
            // the built-in mic and stops SCO.
            sUserPreferredSpeaker = enable ? "speaker" : "earpiece";
            applySplitAudioRoute(sUserPreferredMic != null ? sUserPreferredMic : "auto", enable ? "speaker" : "earpiece");
        }

        @JavascriptInterface
        public void setRoute(String target) {
            // Maps preset names to mic and speaker pairs. For example, usb_bluetooth saves mic usb
            // with speaker bluetooth. speaker and earpiece change only the speaker. Any other
            // value, including null, goes through autoRouteAudio with whatever preferences are
            // already saved.
            if ("usb".equalsIgnoreCase(target) || "usb_mic".equalsIgnoreCase(target)) {
                sUserPreferredMic = "usb";
                sUserPreferredSpeaker = "speaker";
                applySplitAudioRoute("usb", "speaker");
            } else if ("usb_bluetooth".equalsIgnoreCase(target)) {
                sUserPreferredMic = "usb";
                sUserPreferredSpeaker = "bluetooth";
                applySplitAudioRoute("usb", "bluetooth");
            } else if ("bluetooth".equalsIgnoreCase(target)) {
                sUserPreferredMic = "bluetooth";
                sUserPreferredSpeaker = "bluetooth";
                applySplitAudioRoute("bluetooth", "bluetooth");
            } else if ("speaker".equalsIgnoreCase(target)) {
                sUserPreferredSpeaker = "speaker";
                applySplitAudioRoute(sUserPreferredMic != null ? sUserPreferredMic : "auto", "speaker");
            } else if ("earpiece".equalsIgnoreCase(target)) {
                sUserPreferredSpeaker = "earpiece";
                applySplitAudioRoute(sUserPreferredMic != null ? sUserPreferredMic : "auto", "earpiece");
            } else {
                autoRouteAudio();
            }
        }

        @JavascriptInterface
        public void requestClassroomPermissions() {
            // Collects only the permissions not yet granted and asks with request code 102. When
            // all are held, nothing is shown. BLUETOOTH_CONNECT is added only on API 31+.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            List<String> perms = new ArrayList<>();
                            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) perms.add(android.Manifest.permission.RECORD_AUDIO);
                            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) perms.add(android.Manifest.permission.CAMERA);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) perms.add(android.Manifest.permission.BLUETOOTH_CONNECT);
                            }
                            if (perms.size() > 0) {
                                ActivityCompat.requestPermissions(MainActivity.this, perms.toArray(new String[0]), 102);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            });
        }

        // ═══ PiP Bridge Methods ═══
        @JavascriptInterface
        public void enterPip() {
            MainActivity.this.enterPipMode();
        }

        @JavascriptInterface
        public void setPipActive(boolean active) {
            // Only stores the flag. PiP itself starts later, through enterPip or onUserLeaveHint.
            isPipActive = active;
        }

        // ═══ Background Playback Notification Bridge ═══
        @JavascriptInterface
        public void startBackgroundPlayback(final String title, final String artist) {
            // The flag is set before posting so that onPause and onStop already see it. The stored
            // title falls back only for null; an empty title is stored as empty and replaced by
            // the notification's own default text.
            isBackgroundMediaActive = true;
            sCurrentMediaTitle = (title != null) ? title : "منصة المعرفة";
            sCurrentMediaArtist = (artist != null) ? artist : "مشغل الوسائط";
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    showMediaNotification(title, artist, true);
                }
            });
        }

        @JavascriptInterface
        public void updatePlaybackState(final boolean isPlaying) {
            // Ignored until startBackgroundPlayback has run, so a state update after stop cannot
            // bring the notification back.
            if (isBackgroundMediaActive) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showMediaNotification(sCurrentMediaTitle, sCurrentMediaArtist, isPlaying);
                    }
                });
            }
        }

        @JavascriptInterface
        public void stopBackgroundPlayback() {
            // Clears the flag straight away so that the lifecycle keep-alive stops at the next
            // pause.
            isBackgroundMediaActive = false;
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    hideMediaNotification();
                }
            });
        }

        // ═══ Open external page via ACTION_VIEW ═══
        @JavascriptInterface
        public void openExternal(final String url) {
            // NEW_TASK lets the target app open in its own task. Errors such as a malformed URL or
            // no matching app are only logged.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("AndroidAudioBridge", "openExternal error: " + e.getMessage());
                    }
                }
            });
        }
    }

    // ══════════════════════════════════════
    // ANDROID SCREEN SHARE BRIDGE
    // ══════════════════════════════════════
    public class AndroidScreenShareBridge {

        @JavascriptInterface
        public boolean isAvailable() {
            // Returns true whenever the interface exists, which lets the page detect native screen
            // sharing just by checking that the call succeeds.
            return true;
        }

        @JavascriptInterface
        public String getLatestFrame() {
            // The static is read once into a local, so a frame swapped in by the capture service
            // between the check and the encode cannot cause a mismatch. With no frame the method
            // returns an empty string. NO_WRAP gives Base64 on one line, ready for a data URI.
            byte[] jpeg = ScreenCaptureService.sLatestJpeg;
            if (jpeg == null || jpeg.length == 0) return "";
            return Base64.encodeToString(jpeg, Base64.NO_WRAP);
        }

        /**
         * Returns true if a captured frame is available.
         */
        @JavascriptInterface
        public boolean hasNewFrame() {
            // True whenever any frame reference exists, including one the page has already
            // fetched. An empty array also counts.
            return ScreenCaptureService.sLatestJpeg != null;
        }

        @JavascriptInterface
        public int getFrameWidth() {
            // Defaults of 720 by 1280 apply until the service reports a positive size.
            return ScreenCaptureService.sFrameWidth > 0 ? ScreenCaptureService.sFrameWidth : 720;
        }

        @JavascriptInterface
        public int getFrameHeight() {
            return ScreenCaptureService.sFrameHeight > 0 ? ScreenCaptureService.sFrameHeight : 1280;
        }

        /**
         * Returns the local HTTP streaming endpoint, letting JS choose between
         * Base64 polling and the MJPEG stream.
         */
        @JavascriptInterface
        public String getStreamUrl() {
            // Built from ScreenCaptureService constants. The token goes in the query string, so
            // the page can use this URL directly as an image or video source.
            return "http://127.0.0.1:" + ScreenCaptureService.PORT + "/stream?token=" + ScreenCaptureService.STREAM_TOKEN;
        }

        @JavascriptInterface
        public void startScreenShare() {
            // The result returns through onActivityResult with code 1002. Failures are reported to
            // the page as INTENT_ERROR.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MediaProjectionManager mpm = (MediaProjectionManager)
                                MainActivity.this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        if (mpm != null) {
                            Intent captureIntent = null;
                            // From API 34 the default-display configuration restricts the prompt
                            // to capturing the whole default display.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                // Android 14+: capture the default display
                                captureIntent = mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
                            } else {
                                captureIntent = mpm.createScreenCaptureIntent();
                            }
                            MainActivity.this.startActivityForResult(captureIntent, 1002);
                        }
                    } catch (Throwable e) {
                        Log.e("AndroidScreenShare", "Start error: " + e.getMessage());
                        WebView wv = MainActivity.this.bridge.getWebView();
                        if (wv != null) {
                            wv.evaluateJavascript("if (typeof window.__onAndroidScreenShareFailed === 'function') window.__onAndroidScreenShareFailed('INTENT_ERROR');", null);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void minimizeApp() {
            // Same as enterPip; the page uses it to shrink the app while sharing.
            MainActivity.this.enterPipMode();
        }

        @JavascriptInterface
        public void saveVideoToGallery(final String base64Data, final String fileName) {
            // Decodes the whole payload in memory on the UI thread and writes it to the public
            // Downloads folder. Empty input only shows a Toast.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (base64Data == null || base64Data.isEmpty()) {
                            Toast.makeText(MainActivity.this, "لا توجد بيانات فيديو للحفظ", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Malformed Base64 throws IllegalArgumentException, which the catch below
                        // turns into the fallback Toast.
                        byte[] videoBytes = Base64.decode(base64Data, Base64.DEFAULT);
                        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        if (!downloadsDir.exists()) {
                            downloadsDir.mkdirs();
                        }
                        // Without a name, the file is named with the current epoch milliseconds,
                        // so repeated saves do not collide.
                        String cleanName = (fileName != null && !fileName.isEmpty()) ? fileName : "lesson_recording_" + System.currentTimeMillis() + ".mp4";
                        // A name that leaves Downloads throws IOException here, before any file is
                        // opened.
                        File videoFile = resolveInsideDir(downloadsDir, cleanName);
                        // FileOutputStream truncates an existing file, so saving again under the
                        // same name overwrites the earlier recording.
                        FileOutputStream fos = new FileOutputStream(videoFile);
                        try {
                            fos.write(videoBytes);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        // Force file scanner to refresh gallery indexing
                        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(android.net.Uri.fromFile(videoFile));
                        MainActivity.this.sendBroadcast(intent);

                        Toast.makeText(MainActivity.this, "🎬 تم حفظ تسجيل الحصة بنجاح في مجلد التنزيلات (Downloads): " + cleanName, Toast.LENGTH_LONG).show();
                    } catch (Throwable e) {
                        Log.e("SaveVideo", "Error saving video: " + e.getMessage(), e);
                    // Any Throwable, including a storage permission failure, ends with the same
                    // generic message pointing the user to sharing.
                    Toast.makeText(MainActivity.this, "تعذّر حفظ الفيديو تلقائياً، يمكنك استخدام زر المشاركة المباشرة", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void savePdfToDownloads(final String base64Data, final String fileName) {
            // Follows the same decode, contain, write and media-scan steps as saveVideoToGallery,
            // with a different default name.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (base64Data == null || base64Data.isEmpty()) {
                            Toast.makeText(MainActivity.this, "لا توجد بيانات PDF للحفظ", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        byte[] pdfBytes = Base64.decode(base64Data, Base64.DEFAULT);
                        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        if (!downloadsDir.exists()) {
                            downloadsDir.mkdirs();
                        }

                        String cleanName = (fileName != null && !fileName.isEmpty()) ? fileName : "poster_" + System.currentTimeMillis() + ".pdf";
                        File pdfFile = resolveInsideDir(downloadsDir, cleanName);
                        FileOutputStream fos = new FileOutputStream(pdfFile);
                        try {
                            fos.write(pdfBytes);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        android.content.Intent mediaScanIntent = new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(android.net.Uri.fromFile(pdfFile));
                        MainActivity.this.sendBroadcast(mediaScanIntent);

                        Toast.makeText(MainActivity.this, "📄 تم حفظ ملف الـ PDF بنجاح في مجلد التنزيلات (Downloads): " + cleanName, Toast.LENGTH_LONG).show();
                    } catch (Throwable e) {
                        Log.e("SavePdf", "Error saving pdf: " + e.getMessage(), e);
                        // Unlike the video path, the Toast here includes the exception message.
                        Toast.makeText(MainActivity.this, "تعذّر حفظ الـ PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void printPdf(final String base64Data, final String jobName) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (base64Data == null || base64Data.isEmpty()) {
                            Toast.makeText(MainActivity.this, "لا توجد بيانات للطباعة", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        byte[] pdfBytes = Base64.decode(base64Data, Base64.DEFAULT);
                        // Uses a fixed name in the cache folder, so each call overwrites the
                        // previous temporary file. onWrite reads this file when the print system
                        // asks for the data, not at this point.
                        File tempFile = new File(MainActivity.this.getCacheDir(), "print_poster_temp.pdf");
                        FileOutputStream fos = new FileOutputStream(tempFile);
                        try {
                            fos.write(pdfBytes);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        android.print.PrintManager printManager = (android.print.PrintManager) MainActivity.this.getSystemService(Context.PRINT_SERVICE);
                        if (printManager != null) {
                            String docName = (jobName != null && !jobName.isEmpty()) ? jobName : "طباعة البوستر";
                            // Print calls arrive on the main thread. onLayout reports a document
                            // with no page count, and onWrite streams the cached PDF as it is.
                            printManager.print(docName, new android.print.PrintDocumentAdapter() {
                                @Override
                                public void onLayout(android.print.PrintAttributes oldAttr, android.print.PrintAttributes newAttr, android.os.CancellationSignal cancellationSignal, LayoutResultCallback callback, android.os.Bundle metadata) {
                                    if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                                        callback.onLayoutCancelled();
                                        return;
                                    }
                                    android.print.PrintDocumentInfo info = new android.print.PrintDocumentInfo.Builder("poster.pdf")
                                            .setContentType(android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                            .build();
                                    // true tells the print system the layout changed, so it
                                    // requests onWrite again after each attribute change.
                                    callback.onLayoutFinished(info, true);
                                }

                                @Override
                                public void onWrite(android.print.PageRange[] pages, android.os.ParcelFileDescriptor destination, android.os.CancellationSignal cancellationSignal, WriteResultCallback callback) {
                                    try (java.io.FileInputStream in = new java.io.FileInputStream(tempFile);
                                         java.io.FileOutputStream out = new java.io.FileOutputStream(destination.getFileDescriptor())) {
                                        // Copies in 16 KB chunks and checks for cancellation
                                        // before each write.
                                        byte[] buf = new byte[16384];
                                        int sz;
                                        while ((sz = in.read(buf)) > 0) {
                                            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                                                callback.onWriteCancelled();
                                                return;
                                            }
                                            out.write(buf, 0, sz);
                                        }
                                        // Reports ALL_PAGES whatever range was requested, because
                                        // the whole file is always copied.
                                        callback.onWriteFinished(new android.print.PageRange[]{android.print.PageRange.ALL_PAGES});
                                    } catch (Exception e) {
                                        // Any read or write error fails the job with the exception
                                        // message.
                                        callback.onWriteFailed(e.getMessage());
                                    }
                                }
                            }, null);
                        }
                    } catch (Throwable e) {
                        Log.e("PrintPdf", "Error printing pdf: " + e.getMessage(), e);
                    }
                }
            });
        }

        @JavascriptInterface
        public void stopScreenShare() {
            // Sends the STOP action to ScreenCaptureService through startService, and the service
            // handles shutting itself down.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent stopIntent = new Intent(MainActivity.this, ScreenCaptureService.class);
                        stopIntent.setAction("STOP");
                        MainActivity.this.startService(stopIntent);
                    } catch (Exception ignored) {}
                }
            });
        }

        @JavascriptInterface
        public boolean isStreaming() {
            // Reads the capture state from the service, the same check the lifecycle keep-alive
            // and onUserLeaveHint use.
            return ScreenCaptureService.isStreaming();
        }

        @JavascriptInterface
        public void enterPip() {
            // Duplicates AndroidAudio.enterPip so that pages using only this interface can start
            // PiP too.
            MainActivity.this.enterPipMode();
        }

        @JavascriptInterface
        public void openExternal(final String url) {
            // Unlike the AndroidAudio version, this starts the activity directly on the calling
            // WebView thread, and any failure is swallowed without logging.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(intent);
            } catch (Exception ignored) {}
        }
    }
}
