/*
 * Runs MainActivity startup under Robolectric through the base class's start(). It then checks the
 * URL the WebView last loaded, that audio() and screen() give objects, who owns the WebView's
 * clients, the WebView settings, and the last permission request.
 */
package com.branevio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startLoadsTheWebAppAndInstallsBothBridges() {
        start();
        ShadowWebView web = shadowOf(webView());
        assertEquals("https://localhost", web.getLastLoadedUrl());
        assertNotNull(audio());
        assertNotNull(screen());
        // getEnclosingClass gives MainActivity only for a class declared inside it, so a framework
        // default client or listener would fail here.
        assertSame(MainActivity.class, web.getWebChromeClient().getClass().getEnclosingClass());
        assertSame(MainActivity.class, web.getDownloadListener().getClass().getEnclosingClass());

        WebSettings settings = webView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());

        // Only the most recent request and its first permission are checked, so earlier requests
        // or extra permissions pass unchecked.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals("android.permission.POST_NOTIFICATIONS", asked.requestedPermissions[0]);

        System.out.println("Started " + activity.getClass().getName() + " (" + activity.getTitle() + "): WebView loaded "
                + web.getLastLoadedUrl() + ", window.AndroidAudio = " + audio().getClass().getSimpleName()
                + ", window.AndroidScreenShare = " + screen().getClass().getSimpleName());
    }
}
