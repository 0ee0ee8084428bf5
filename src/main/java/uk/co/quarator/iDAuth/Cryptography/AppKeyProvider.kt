/*
 * Turns the app key into a 128-bit AES key for token encryption, and derives it again only when
 * the key text changes.
 */
package uk.co.quarator.iDAuth.Cryptography

import java.security.spec.InvalidKeySpecException
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Derives the AES key of the token store from the app key (PBKDF2). The app key is read on each
 * call, and the derived key is kept while the app key stays the same.
 */
class AppKeyProvider(private val appKey: () -> String?) : KeyProvider {
    private var derivedFrom: String? = null
    private var key: SecretKey? = null

    /**
     * Synchronized so that the cached key and the text it came from are read and replaced
     * together. For example, app key "a" is derived and cached; "a" again returns the cached key;
     * "b" is derived anew and replaces it. A null or empty app key throws before the cache is
     * looked at.
     */
    @Synchronized
    override fun getKey(): SecretKey {
        val currentAppKey = appKey()
        if (currentAppKey.isNullOrEmpty()) throw InvalidKeySpecException("No app key set")
        key?.takeIf { derivedFrom == currentAppKey }?.let { return it }
        val spec = PBEKeySpec(currentAppKey.toCharArray(), SALT, ITERATIONS, KEY_BITS)
        val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        return SecretKeySpec(encoded, "AES").also {
            key = it
            derivedFrom = currentAppKey
        }
    }

    private companion object {
        /**
         * The salt is fixed, so the same app key always yields the same AES key, on every run.
         */
        val SALT = "uk.co.quarator.iDAuth.tokens".toByteArray()
        const val ITERATIONS = 1000
        const val KEY_BITS = 128
    }
}
