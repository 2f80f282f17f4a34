/*
 * Shared fixture for the activity tests. Before each test it installs a WebView package for
 * Capacitor's Bridge and resets MainActivity's static playback flags and preferred audio devices.
 * start() then runs the activity through a full Robolectric lifecycle. The helpers reach the
 * page's two JavaScript interfaces and its last evaluated script through the WebView shadow. After
 * each test the controller is paused, stopped and destroyed.
 */
package com.branevio.platform;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, and plays the web page that calls its bridges. */
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setDeviceWebView() {
        // The device's WebView package, which Capacitor's Bridge asks for.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // These static fields survive from one test to the next in the same JVM, so they are
        // cleared before any activity starts.
        MainActivity.isBackgroundMediaActive = false;
        MainActivity.isPipActive = false;
        MainActivity.sUserPreferredMic = null;
        MainActivity.sUserPreferredSpeaker = null;
    }

    @After
    public void finish() {
        // Null when a test never called start().
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected WebView webView() {
        return activity.getBridge().getWebView();
    }

    protected MainActivity.AndroidAudioBridge audio() {
        // Fetches the object the activity registered under the JavaScript name AndroidAudio and
        // casts it to the bridge type.
        return (MainActivity.AndroidAudioBridge) shadowOf(webView()).getJavascriptInterface("AndroidAudio");
    }

    protected MainActivity.AndroidScreenShareBridge screen() {
        return (MainActivity.AndroidScreenShareBridge) shadowOf(webView()).getJavascriptInterface("AndroidScreenShare");
    }

    protected String lastJs() {
        // Idles first so that evaluateJavascript calls posted to the main looper have run.
        ShadowLooper.idleMainLooper();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }
}
