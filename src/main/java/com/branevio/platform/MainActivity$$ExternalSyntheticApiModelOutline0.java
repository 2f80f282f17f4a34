/*
 * Static helpers that each forward their arguments to one Android constructor or instance call and
 * hand back its result. They cover notification, picture-in-picture, audio-focus, keystore and
 * foreground-service APIs. No state is kept between calls, and the overloads are told apart only
 * by their parameter lists.
 */
package com.branevio.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.security.keystore.KeyGenParameterSpec;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder m(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ PictureInPictureParams.Builder m() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * Returns whatever the platform call returns, which is the component name of the service that
     * was started.
     */
    public static /* synthetic */ ComponentName m(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static /* synthetic */ KeyGenParameterSpec.Builder m(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    /**
     * The body is empty, so calling this has no effect; the same holds for m$1, m$2 and m$3.
     */
    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ void m(MainActivity activity) {
        activity.enterPictureInPictureMode();
    }

    /**
     * Passes the foreground service type through unchanged; this three-argument form of
     * startForeground exists only from API level 29.
     */
    public static /* synthetic */ void m(ScreenCaptureService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    public static /* synthetic */ boolean m(MainActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }
}
