package uk.co.quarator.iDAuth.Cryptography;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public final class SymmetricEncryption implements Encryption {

    private final KeyProvider mKeyProvider;

    public SymmetricEncryption(final KeyProvider theKeyProvider) {
        mKeyProvider = theKeyProvider;
    }

    public byte[] encrypt(final byte[] anUnencryptedBytes) throws EncryptionException {
        try {
            SecretKey key = mKeyProvider.getKey();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(anUnencryptedBytes);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchPaddingException e) {
            EncryptionException.throwEncryptionException(e);
        }
        return null;
    }

    public byte[] decrypt(final byte[] anEncryptedBytes) throws EncryptionException {
        try {
            SecretKey key = mKeyProvider.getKey();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(anEncryptedBytes);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException e) {
            EncryptionException.throwDecryptionException(e);
        }
        return null;
    }
}
