/*
 * A two-way byte transform; failure in either direction is reported as EncryptionException.
 */
package uk.co.quarator.iDAuth.Cryptography;

public interface Encryption {
    byte[] encrypt(byte[] unencryptedBytes) throws EncryptionException;

    byte[] decrypt(byte[] encryptedBytes) throws EncryptionException;
}
