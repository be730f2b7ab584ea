package com.bytedance.ads.convert.broadcast.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The broadcast action that the sending app and this app agree on for one package.
 */
public final class EncryptionTools {
    public static final String ACTION_PREFIX = "com.bytedance.ads.convert.broadcast.";

    private EncryptionTools() {
    }

    /**
     * The prefix followed by the hex MD5 of the package name.
     */
    public static String encryptionAction(String packageName) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(packageName.getBytes(StandardCharsets.UTF_8));
            StringBuilder action = new StringBuilder(ACTION_PREFIX);
            for (byte b : digest) {
                action.append(String.format("%02x", b));
            }
            return action.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
