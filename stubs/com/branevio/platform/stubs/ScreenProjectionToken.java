/*
 * Supplies a binder token that a test puts in a screen-capture consent result; unlike the system's
 * projection, it ignores callbacks, so stop only sets the flag isValid reads.
 */
package com.branevio.platform.stubs;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the OS's media-projection token: the binder that the screen-capture consent
 * dialog puts into its result, and that MediaProjectionManager turns into a MediaProjection.
 */
public class ScreenProjectionToken extends Binder implements IMediaProjection {
    public volatile boolean stopped;

    public ScreenProjectionToken() {
        attachInterface(this, "android.media.projection.IMediaProjection");
    }

    /** The consent dialog's result data, carrying this token. */
    public Intent consentResult() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this);
        return new Intent().putExtras(extras);
    }

    @Override public IBinder asBinder() { return this; }
    @Override public void start(IMediaProjectionCallback callback) {}
    @Override public void stop() { stopped = true; }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) {}
    @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    @Override public void setTaskId(int taskId) {}
    @Override public boolean isValid() { return !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
