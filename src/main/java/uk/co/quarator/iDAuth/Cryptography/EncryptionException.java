/*
 * Wraps a cryptography failure. The constructor is private, so instances come only from the two
 * helpers, and both of them always throw.
 */
package uk.co.quarator.iDAuth.Cryptography;

public final class EncryptionException extends Exception {

    private EncryptionException(String message, Exception cause) {
        super(message, cause);
    }

    /**
     * Declared void although it never returns, so a method that has a result still needs its own
     * return after the call. A cause without a message gives "Encryption failed: null".
     */
    public static void throwEncryptionException(Exception cause) throws EncryptionException {
        throw new EncryptionException("Encryption failed: " + cause.getMessage(), cause);
    }

    public static void throwDecryptionException(Exception cause) throws EncryptionException {
        throw new EncryptionException("Decryption failed: " + cause.getMessage(), cause);
    }
}
