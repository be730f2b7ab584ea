package vb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes an upload body: gzip, then AES-CBC under a key made from the app id, with the random IV
 * in front. The server, knowing the app id, decodes it.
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

    public byte[] encrypt(byte[] data) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(data);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(zipped.toByteArray());
        byte[] out = Arrays.copyOf(iv, 16 + enc.length);
        System.arraycopy(enc, 0, out, 16, enc.length);
        return out;
    }

    public byte[] decrypt(byte[] data) throws IOException, GeneralSecurityException {
        byte[] zipped = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return gz.readAllBytes();
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, key, new IvParameterSpec(iv));
        return c;
    }
}
