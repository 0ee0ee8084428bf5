/*
 * Source of the symmetric key; deriving it may fail with either of the two declared checked
 * exceptions.
 */
package uk.co.quarator.iDAuth.Cryptography;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;

public interface KeyProvider {
    SecretKey getKey() throws NoSuchAlgorithmException, InvalidKeySpecException;
}
