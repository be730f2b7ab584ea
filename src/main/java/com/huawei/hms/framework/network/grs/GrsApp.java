package com.huawei.hms.framework.network.grs;

import android.os.Build;

import java.util.Locale;

/**
 * Device facts for the GRS assets.
 */
public class GrsApp {
    private static final GrsApp INSTANCE = new GrsApp();

    public static GrsApp getInstance() {
        return INSTANCE;
    }

    /**
     * The brand folder of an asset path: empty on the default brand (HUAWEI), else the device's
     * brand in lower case followed by {@code separator}.
     */
    public String getBrand(String separator) {
        String brand = Build.BRAND;
        return "HUAWEI".equalsIgnoreCase(brand) ? "" : brand.toLowerCase(Locale.ENGLISH) + separator;
    }
}
