/*
 * Robolectric tests that drive MainActivity through its lifecycle and its two JavaScript bridges,
 * then check what Android sees: JavaScript evaluated in the WebView, runtime permission requests,
 * picture-in-picture entry, full-screen custom views, page permission grants and ACTION_VIEW
 * intents. Each test first calls start() from AppTestBase. It then acts either as the page, by
 * calling bridge methods, or as the system, through new intents, back presses and callbacks. Next
 * it idles the main looper so posted work runs, and reads the outcome through Robolectric shadows.
 * PiP parameters are captured by ShadowPipActivity, whose static field is overwritten on each
 * entry.
 */
package com.branevio.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest extends AppTestBase {

    /**
     * Escapes every slash as backslash-slash and wraps the URI in double quotes. For the lesson
     * link, each of its three slashes becomes \/ inside window.__handleDeepLink("...").
     */
    private static String deepLinkJs(String uri) {
        return "window.__handleDeepLink(\"" + uri.replace("/", "\\/") + "\");"; // JSON-quoted
    }

    @Test
    public void deepLinksReachThePageAtStartAndWhenBroughtBack() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("maarifa://lesson/1")));
        // Idles 1200 ms of main-looper time so that delayed work posted at launch has run before
        // the last evaluated script is read.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertTrue(lastJs().endsWith(deepLinkJs("maarifa://lesson/1")));

        // newIntent on the running activity stands for the app being brought back by a second
        // link. lastJs() does the idling.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("maarifa://course/2?tab=1")));
        assertTrue(lastJs().endsWith(deepLinkJs("maarifa://course/2?tab=1")));

        // An https link is not forwarded, so the last script is still the call for the previous
        // course link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        assertTrue(lastJs().endsWith(deepLinkJs("maarifa://course/2?tab=1")));
    }

    @Test
    public void classroomPermissionsAskOnlyForWhatIsMissing() {
        start();
        // Camera is granted before the request, so only the other two permissions are missing.
        // Their order, record audio then Bluetooth connect, is part of the assertion, as is
        // request code 102.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        audio().requestClassroomPermissions();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT},
                asked.requestedPermissions);
    }

    @Test
    public void classroomPermissionsAskNothingWhenAllAreGranted() {
        // Notification permission is given by its string name together with the three classroom
        // permissions. All are granted before start() because getLastRequestedPermission would
        // also see a request made while the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS",
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT);
        start();
        audio().requestClassroomPermissions();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /** Records the PiP parameters asked for; Robolectric's own shadow keeps only a flag. */
    @Implements(Activity.class)
    public static class ShadowPipActivity extends ShadowActivity {
        /**
         * Last aspect ratio passed to enterPictureInPictureMode. It is static, so it carries over
         * between start() calls within one test and is read right after each entry.
         */
        static Rational aspectRatio;

        @Implementation
        @Override
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            aspectRatio = params.getAspectRatio();
            // Delegating keeps Robolectric's own PiP flag set, which isInPictureInPictureMode
            // reads.
            return super.enterPictureInPictureMode(params);
        }
    }

    @Test
    @Config(shadows = ShadowPipActivity.class)
    public void pipIsEnteredFromBothBridgesAndWhenLeavingDuringPlayback() {
        start();
        audio().enterPip();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isInPictureInPictureMode());
        // The audio bridge's enterPip asks for a 9:16 portrait window.
        assertEquals(new Rational(9, 16), ShadowPipActivity.aspectRatio);

        // A fresh activity ensures the next assertion isn't satisfied by the PiP flag left on the
        // previous one.
        start();
        screen().minimizeApp();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isInPictureInPictureMode());

        start();
        controller.userLeaving();
        ShadowLooper.idleMainLooper();
        // userLeaving alone does not enter PiP. Once the page calls setPipActive(true), the same
        // call enters it with a 16:9 ratio.
        assertFalse(activity.isInPictureInPictureMode());
        audio().setPipActive(true);
        controller.userLeaving();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isInPictureInPictureMode());
        assertEquals(new Rational(16, 9), ShadowPipActivity.aspectRatio);

        // The activity passes each mode change on to the page as a boolean argument.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(lastJs().endsWith("window.__onPipModeChanged(true);"));
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(lastJs().endsWith("window.__onPipModeChanged(false);"));
    }

    @Test
    public void fullScreenVideoGoesOverTheWindowAndBackTakesItDown() {
        start();
        // The chrome client the activity installed on the WebView, driven here as a page's video
        // element would drive it.
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        View video = new View(activity);
        // One-element array so the lambda can record that the activity called the custom view
        // callback.
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(children + 1, decor.getChildCount());
        // Showing a custom view adds it to the decor view, forces sensor landscape and sets the
        // fullscreen system UI flag.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // Back while a custom view shows removes it, calls its callback and restores user
        // orientation, without finishing the activity.
        activity.onBackPressed();
        assertEquals(children, decor.getChildCount());
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());

        // The flag is still true from the previous step and this callback clears it, so the
        // assertFalse below proves onHideCustomView also calls the callback.
        chrome.onShowCustomView(new View(activity), () -> hidden[0] = false);
        chrome.onHideCustomView();
        assertFalse(hidden[0]);
        assertEquals(children, decor.getChildCount());

        // With no custom view showing, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagePermissionRequestsAreGrantedToTheAppsOwnPagesOnly() {
        start();
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // The same camera and microphone request arrives from the app's own origin and from a
        // foreign one. Only localhost gets exactly the asked resources; the other is denied.
        for (String page : new String[] {"https://localhost", "https://example.org"}) {
            // One-element arrays let the anonymous request record grant and deny calls.
            String[][] granted = {null};
            boolean[] denied = {false};
            shadowOf(webView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(page); }
                @Override public String[] getResources() { return asked; }
                @Override public void grant(String[] resources) { granted[0] = resources; }
                @Override public void deny() { denied[0] = true; }
            });
            ShadowLooper.idleMainLooper();
            boolean own = page.equals("https://localhost");
            assertArrayEquals(own ? asked : null, granted[0]);
            assertEquals(!own, denied[0]);
        }
    }

    @Test
    public void downloadsAndExternalLinksOpenWithActionView() {
        start();
        ShadowActivity shadow = shadowOf(activity);
        // The download listener receives a PDF link with an empty user agent and content
        // disposition.
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://cdn.example.org/a.pdf", "", "", "application/pdf", 10);
        audio().openExternal("https://example.org/one");
        ShadowLooper.idleMainLooper();
        screen().openExternal("https://example.org/two");
        // getNextStartedActivity pops the most recently started intent first, so the expected URLs
        // run in reverse order of the calls above.
        for (String url : new String[] {"https://example.org/two", "https://example.org/one", "https://cdn.example.org/a.pdf"}) {
            Intent opened = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(url), opened.getData());
        }
    }
}
