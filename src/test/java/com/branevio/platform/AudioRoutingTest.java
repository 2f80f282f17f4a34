/*
 * Tests how the audio bridge routes communication audio on Robolectric's AudioManager. plugIn
 * loads the shadow with a chosen set of available communication devices. The page or a device
 * event then picks a route, and assertRoute checks the mode, the selected communication device's
 * type, and the SCO and speakerphone state. Whenever the USB headset is plugged in it is also the
 * only input device, which is how the bridge sees a USB mic. plugIn grants Bluetooth connect
 * before start, since without it Bluetooth counts as unavailable.
 */
package com.branevio.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest extends AppTestBase {
    private final AudioDeviceInfo usb = device(AudioDeviceInfo.TYPE_USB_HEADSET);
    private final AudioDeviceInfo bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private AudioManager am;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private void plugIn(AudioDeviceInfo... devices) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        start();
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadow = shadowOf(am);
        shadow.setAvailableCommunicationDevices(Arrays.asList(devices));
        // Only the USB headset is ever exposed as an input device; without it the input list is
        // empty.
        shadow.setInputDevices(Arrays.asList(devices).contains(usb) ? Collections.singletonList(usb) : Collections.emptyList());
    }

    /**
     * Idles first so that any re-route posted to the main looper has run before the state is read.
     */
    private void assertRoute(AudioDeviceInfo device, boolean sco, boolean speakerphone) {
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(device.getType(), am.getCommunicationDevice().getType());
        assertEquals(sco, am.isBluetoothScoOn());
        assertEquals(speakerphone, am.isSpeakerphoneOn());
    }

    @Test
    public void routesFollowThePagesChoice() {
        plugIn(usb, bluetooth, speaker, earpiece);
        assertTrue(audio().isUsbConnected());
        assertTrue(audio().isBluetoothAvailable());

        // Traced routes: "usb" selects USB with the speakerphone on, "bluetooth" turns SCO on, and
        // "usb_bluetooth" selects USB with neither flag. The split routes select Bluetooth or the
        // earpiece without SCO, forceSpeaker selects the speaker with the speakerphone on, and
        // enableBluetoothMic brings SCO back.
        audio().setRoute("usb");
        assertRoute(usb, false, true);
        audio().setRoute("bluetooth");
        assertRoute(bluetooth, true, false);
        audio().setRoute("usb_bluetooth");
        assertRoute(usb, false, false);
        audio().setSplitRoute("phone", "bluetooth");
        assertRoute(bluetooth, false, false);
        audio().setSplitRoute("phone", "earpiece");
        assertRoute(earpiece, false, false);
        audio().forceSpeaker(true);
        assertRoute(speaker, false, true);
        audio().enableBluetoothMic();
        assertRoute(bluetooth, true, false);
    }

    @Test
    public void autoRoutePrefersUsbMicThenBluetoothAndTheLoudspeaker() {
        // Each plugIn starts a new activity with a new device list.
        plugIn(usb, bluetooth, speaker, earpiece);
        audio().autoRoute();
        // With USB present, the automatic choice is the USB device without the speakerphone.
        assertRoute(usb, false, false);

        plugIn(bluetooth, speaker, earpiece);
        audio().autoRouteAudio();
        assertRoute(bluetooth, true, false);

        plugIn(speaker, earpiece);
        assertFalse(audio().isUsbConnected());
        assertFalse(audio().isBluetoothAvailable());
        // An unknown route name with only built-in devices falls back to the speaker with the
        // speakerphone on.
        audio().setRoute("anything");
        assertRoute(speaker, false, true);
    }

    @Test
    public void deviceChangesReRouteOnlyInCommunicationMode() {
        plugIn(speaker, earpiece);
        ShadowAudioManager shadow = shadowOf(am);
        // USB arrives before the communication mode is set, so no route is chosen and the
        // communication device stays null.
        shadow.addAvailableCommunicationDevice(usb, false);
        shadow.addInputDevice(usb, true);
        ShadowLooper.idleMainLooper();
        assertNull(am.getCommunicationDevice());

        // After the test sets the mode itself, removing USB re-routes to the speaker and adding it
        // back picks USB again, both from the device events alone.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        shadow.removeInputDevice(usb, true);
        assertRoute(speaker, false, true);
        shadow.addInputDevice(usb, true);
        assertRoute(usb, false, true);

        shadow.setAvailableCommunicationDevices(Arrays.asList(bluetooth, speaker));
        shadow.setInputDevices(Collections.emptyList());
        // Only the SCO state broadcast is sent. Bluetooth is now the only non-speaker device, so
        // it is picked with SCO on.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        assertRoute(bluetooth, true, false);
    }

    @Test
    public void bluetoothIsNotAvailableWithoutThePermission() {
        start();
        am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setAvailableCommunicationDevices(Collections.singletonList(bluetooth));
        // Bluetooth connect was never granted in this test, so an available Bluetooth device still
        // doesn't count.
        assertFalse(audio().isBluetoothAvailable());
    }
}
