package androidx.webkit.internal;

import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.window.OnBackInvokedCallback;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the count of bytes read, or -1 once the input has ended.
     */
    public static int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        return inputReader.read(bArr, i, i2);
    }

    /**
     * Yields -1 when the input length is unknown.
     */
    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    /**
     * A null argument passes through; any other non-reader throws ClassCastException.
     */
    public static MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    public static OnBackInvokedCallback toOnBackInvokedCallback(Object obj) {
        return (OnBackInvokedCallback) obj;
    }

    public static void m() {
    }
}
