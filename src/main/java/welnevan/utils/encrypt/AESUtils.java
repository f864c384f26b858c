package welnevan.utils.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AESUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Decrypts Base64 text encrypted with AES/ECB/PKCS5Padding; the key is the UTF-8 bytes of
     * {@code key}, so it must be 16, 24 or 32 bytes long.
     */
    public static String decrypt(String base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // A key of the wrong byte length throws InvalidKeyException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // Invalid Base64 throws IllegalArgumentException. A wrong key usually ends in
        // BadPaddingException.
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(base64));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
