// Stand-in for the crop module (com.kevin.crop.util.BitmapLoadUtils). Real name for the one-letter call
// a(Closeable) (release build): close.
package com.kevin.crop.util;

import java.io.Closeable;
import java.io.IOException;

public class BitmapLoadUtils {
    /** Closes quietly; null is allowed. */
    public static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
            // nothing more can be done with a stream that fails to close
        }
    }
}
