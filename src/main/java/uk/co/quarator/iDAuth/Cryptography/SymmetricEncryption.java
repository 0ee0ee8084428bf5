/*
 * Encrypts and decrypts byte arrays with a key fetched from the KeyProvider on every call.
 * Encryption always produces the GCM layout. Decryption first tries that layout and falls back to
 * plain "AES" when the GCM attempt fails. Failures are passed to EncryptionException helpers
 * instead of being thrown directly.
 */
package uk.co.quarator.iDAuth.Cryptography;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM: each encrypted form is a random 12-byte IV followed by the ciphertext and its tag.
 * Data written in the earlier plain "AES" (ECB) form is still decrypted.
 */
public final class SymmetricEncryption implements Encryption {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * One shared generator supplies every IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final KeyProvider mKeyProvider;

    public SymmetricEncryption(final KeyProvider theKeyProvider) {
        mKeyProvider = theKeyProvider;
    }

    public byte[] encrypt(final byte[] anUnencryptedBytes) throws EncryptionException {
        try {
            SecretKey key = mKeyProvider.getKey();
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each call, because reusing an IV with the same key under GCM
            // breaks its guarantees.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(anUnencryptedBytes);
            // A 5-byte input gives 12 IV bytes plus 5 ciphertext bytes plus a 16-byte tag, which
            // is 33 bytes.
            return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            // The compiler cannot tell that this call ends the method, so the return null below is
            // still required.
            EncryptionException.throwEncryptionException(e);
        }
        return null;
    }

    public byte[] decrypt(final byte[] anEncryptedBytes) throws EncryptionException {
        try {
            SecretKey key = mKeyProvider.getKey();
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The first 12 bytes are read as the IV. An input shorter than 12 bytes makes this
                // line or the next throw IllegalArgumentException, which the catch below absorbs.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, anEncryptedBytes, 0, IV_LENGTH));
                // doFinal checks the tag here. A mismatch throws AEADBadTagException, a
                // GeneralSecurityException, so data in the older form falls through to the
                // fallback.
                return cipher.doFinal(anEncryptedBytes, IV_LENGTH, anEncryptedBytes.length - IV_LENGTH);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                // not the GCM form: a file written in the earlier ECB form, read as before
            }
            // The fallback uses the provider's default for "AES". If it also fails, the error goes
            // to throwDecryptionException.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(anEncryptedBytes);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException e) {
            EncryptionException.throwDecryptionException(e);
        }
        return null;
    }
}
