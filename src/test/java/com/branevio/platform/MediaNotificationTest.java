/*
 * Tests the notification the audio bridge posts while audio plays in the background: its channel,
 * title and text, its two action buttons, and its content intent back to MainActivity. posted()
 * idles the looper and reads the notification under MEDIA_NOTIFICATION_ID, returning null once it
 * has been cancelled. Sending an action's PendingIntent must reach the page as a JavaScript call,
 * and stopping clears MainActivity.isBackgroundMediaActive.
 */
package com.branevio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationTest extends AppTestBase {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification posted() {
        ShadowLooper.idleMainLooper();
        // Null when nothing is posted under that id.
        return notifications().getNotification(MainActivity.MEDIA_NOTIFICATION_ID);
    }

    @Test
    public void backgroundPlaybackPostsTheNotificationAndItsButtonsWork() throws Exception {
        start();
        audio().startBackgroundPlayback("الدرس الأول", "الأستاذ أحمد");
        Notification n = posted();
        assertEquals("maarifa_media_playback", n.getChannelId());
        assertEquals("الدرس الأول", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("الأستاذ أحمد", n.extras.getString(Notification.EXTRA_TEXT));
        // Action 0 toggles play and pause, and its label follows the playback state. Action 1
        // stops.
        assertEquals(2, n.actions.length);
        assertEquals("إيقاف مؤقت", n.actions[0].title);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // When paused, the first action's label switches to the play label and the title is kept.
        audio().updatePlaybackState(false);
        n = posted();
        assertEquals("تشغيل", n.actions[0].title);
        assertEquals("الدرس الأول", n.extras.getString(Notification.EXTRA_TITLE));

        // The toggle intent reaches the page. The stop intent also removes the notification and
        // clears the static flag.
        n.actions[0].actionIntent.send();
        assertTrue(lastJs().endsWith("window.__toggleMediaPlayback();"));
        n.actions[1].actionIntent.send();
        assertTrue(lastJs().endsWith("window.__stopMediaPlayback();"));
        assertNull(posted());
        assertFalse(MainActivity.isBackgroundMediaActive);

        // Playback can be started again after a stop, here with an empty artist.
        audio().startBackgroundPlayback("الدرس الثاني", "");
        assertEquals("الدرس الثاني", posted().extras.getString(Notification.EXTRA_TITLE));
        audio().stopBackgroundPlayback();
        assertNull(posted());
    }

    @Test
    public void emptyTitleAndArtistFallBackToTheBuiltInText() {
        start();
        // An empty title and a null artist each get their built-in fallback text.
        audio().startBackgroundPlayback("", null);
        Notification n = posted();
        assertEquals("مقطع صوتي تعليمي", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("منصة المعرفة التعليمية", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void playbackStateChangesNothingWhenNotPlayingInTheBackground() {
        start();
        // A state change with no background playback running posts nothing.
        audio().updatePlaybackState(true);
        assertNull(posted());
    }
}
