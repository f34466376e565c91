package jp.co.sellerex.camerakit;

import android.util.Log;

/**
 * The library's log: each call formats its message only when arguments are given, so a message
 * without arguments may hold '%'.
 */
public class OLYCameraLog {
    private static final String TAG = "OLYCamera";

    private static String format(String format, Object... args) {
        // Without arguments the text is passed through unformatted, so a message such as "100%" is
        // logged as is instead of making String.format throw.
        return (args == null || args.length == 0) ? format : String.format(format, args);
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }
}
