/*
 * Checks the encrypted file-backed store across restarts. Each store(...) call builds a new
 * GsonSimpleStore with its own empty StoreCache over the same file, so any read must come from
 * disk. Encryption is keyed by the app key passed in, so a test can write under one key and read
 * under another. The last test also writes the file with a plain Cipher under the same key and
 * checks that the store still reads it.
 */
package uk.co.quarator.iDAuth.v5.simplestore

import java.io.File
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.quarator.authtoolkit.AndroidStorage
import uk.co.quarator.authtoolkit.autoSignIn.DefaultLoginProviderWriter
import uk.co.quarator.authtoolkit.monitoring.ErrorCode
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.iDAuth.Cryptography.AppKeyProvider
import uk.co.quarator.iDAuth.Cryptography.SymmetricEncryption
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.RefreshTokenClientId
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserID
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.usercore.UserCore

@RunWith(RobolectricTestRunner::class)
class GsonSimpleStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every store built by one test shares this file.
     */
    private val file = File(context.filesDir, "store")
    private val reported = mutableListOf<ErrorCode>()
    private val reporter = object : Reporter {
        override fun reportError(code: ErrorCode, message: String?) {
            reported += code
        }
    }

    /** A store as a new process would open it: its own empty cache over the same file. */
    private fun store(appKey: String) = GsonSimpleStore(
        DataFile(file),
        SymmetricEncryption(AppKeyProvider { appKey }),
        reporter,
        StoreCache(),
        DefaultLoginProviderWriter(context, AndroidStorage(context, AndroidStorage.SharedPreferenceName.AUTO_SIGN_IN_STORAGE), reporter)
    )

    @Test
    fun signedInTokensSurviveARestartEncrypted() {
        val tokens = AuthenticationTokens(
            AccessToken("access-1", expiryTime = 9_000),
            IDToken("id-1", 9_000),
            RefreshToken("refresh-1"),
            TokenRefreshTimestamp(1_000),
            UserCore(displayName = "Sam", ageBracket = "o18", pseudonym = "p1", enablePersonalisation = true),
            ComscoreHashedUserID("hash-1"),
            RefreshTokenClientId("other-client")
        )
        // getValueOrThrow fails the test if the write is refused.
        AdminStorage(store("key-1")).storeAuthenticationTokensForResult(tokens).getValueOrThrow()

        // ISO-8859-1 maps each byte to one char, so a plain-text token anywhere in the file would
        // be found by contains.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("access-1"))
        // A second store with the same key and an empty cache can only return these values by
        // decrypting the file.
        val restarted = AdminStorage(store("key-1"))
        val user = restarted.getAuthUserResult().getValueOrThrow()!!
        assertEquals("access-1", user.token.tokenValue)
        assertEquals(9_000L, user.expiryTime())
        assertEquals("Sam", user.displayName())
        // The hashed id, refresh timestamp and a refresh-token client id that differs from the
        // config all survive the restart.
        assertEquals("hash-1", user.hashedUserId)
        assertEquals(1_000L, user.refreshTokenTimestamp)
        assertEquals("other-client", restarted.getRefreshTokenResult().getValueOrThrow().clientId?.value)
    }

    @Test
    fun aStoreUnderAnotherAppKeyReadsNothingAndReportsIt() {
        store("key-1").storeObject("REFRESH_TOKEN", RefreshToken("refresh-1"))

        // Under a different key the read fails: it returns null rather than throwing, and
        // STORAGE_FAILURE is reported exactly once.
        assertNull(store("key-2").retrieveObjectForClass("REFRESH_TOKEN", RefreshToken::class.java))
        assertEquals(listOf(ErrorCode.STORAGE_FAILURE), reported)
    }

    @Test
    fun theSameDataEncryptsDifferentlyEachTimeAndAFileInTheEarlierFormIsStillRead() {
        val encryption = SymmetricEncryption(AppKeyProvider { "key-1" })
        // Encrypting the same 32-byte input twice gives different output, so the result depends on
        // more than the key and the data.
        assertFalse(encryption.encrypt(ByteArray(32)).contentEquals(encryption.encrypt(ByteArray(32))))

        // "AES" with no mode asks for the provider's default transformation. AppKeyProvider's key
        // supplies the key for "key-1", so this file is written under the same key the store uses.
        val ecb = Cipher.getInstance("AES").apply { init(Cipher.ENCRYPT_MODE, AppKeyProvider { "key-1" }.key) }
        // The whole store is one JSON object mapping each key to a JSON-encoded string, here
        // REFRESH_TOKEN holding refresh-1.
        file.writeBytes(ecb.doFinal("""{"REFRESH_TOKEN":"{\"value\":\"refresh-1\"}"}""".toByteArray()))
        // A store under the same key reads this file even though encrypt did not write it.
        assertEquals("refresh-1", store("key-1").retrieveObjectForClass("REFRESH_TOKEN", RefreshToken::class.java)?.tokenValue)
    }
}
