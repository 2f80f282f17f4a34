package com.branevio.platform.stubs;

import android.graphics.Bitmap;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stand-in for the device's screen: the pixel buffer behind the capture surface. An image that
 * the ImageReader hands out gets one RGBA plane holding {@link #screen}, which a test draws at
 * the capture size (Robolectric's own SurfaceImage has no planes).
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
    public static volatile Bitmap screen;

    @RealObject private Object image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws Exception {
        Bitmap pixels = screen;
        // The plane's buffer is read in native order, as Robolectric's Bitmap reads its pixels.
        ByteBuffer buffer = ByteBuffer.allocate(pixels.getByteCount()).order(ByteOrder.nativeOrder());
        pixels.copyPixelsToBuffer(buffer);
        buffer.rewind();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> newPlane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        newPlane.setAccessible(true);
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, newPlane.newInstance(image, pixels.getWidth() * 4, 4, buffer));
        return planes;
    }
}
