package compat;

import android.os.Build;

public final class CompatUtils {
    private CompatUtils() {
    }

    /**
     * Whether the platform has EncoderProfiles (API 31 and later).
     */
    public static boolean supportsEncoderProfiles() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
