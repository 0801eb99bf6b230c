/*
 * Wraps single calls on newer Android platform types in static methods, so callers can hold those
 * types as plain Object and cast, construct or call them only here; each method forwards its
 * arguments unchanged.
 */
package androidx.webkit.internal;

import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.window.OnBackInvokedCallback;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int readLength) throws java.io.IOException {
        return inputReader.read(buffer, offset, readLength);
    }

    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    /**
     * An object of the wrong type throws ClassCastException here, while null passes through as
     * null.
     */
    public static MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    public static OnBackInvokedCallback toOnBackInvokedCallback(Object obj) {
        return (OnBackInvokedCallback) obj;
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void m() {
    }
}
