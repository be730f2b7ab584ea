/*
 * Derives a 16-byte AES key from the first half of the SHA-256 digest of the app id. Each body is
 * encrypted under a fresh random IV, which is written in front of the ciphertext. decrypt reads
 * those leading 16 bytes back as the IV and decodes the rest. Both go through cipher, which builds
 * a new AES/CBC/PKCS5Padding Cipher on every call.
 */
package vb;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes an upload body with AES-CBC under a key made from the app id, the random IV in front.
 * The server, knowing the app id, decodes it.
 */
public final class Encryptor {
    private final SecretKeySpec key;

    public Encryptor(String appId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(appId.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
        // The output is 16 plus the padded length. A 20-byte body pads to 32, so the result is 48
        // bytes.
        byte[] out = Arrays.copyOf(iv, 16 + enc.length);
        System.arraycopy(enc, 0, out, 16, enc.length);
        return out;
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        // The input must hold at least the 16 IV bytes followed by whole cipher blocks; otherwise
        // the Cipher call throws.
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, key, new IvParameterSpec(iv));
        return c;
    }
}
