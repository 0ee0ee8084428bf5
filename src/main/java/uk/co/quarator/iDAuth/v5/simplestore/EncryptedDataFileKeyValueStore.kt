/*
 * Implements KeyValueStore over a DataFile. Reading runs bytes, then decrypt, then UTF-8 text,
 * then a Gson map; writing runs the same chain backwards. Every checked failure in either chain
 * goes through failure, which reports STORAGE_FAILURE before the caller gets the exception. After
 * clearStore deletes the file, the next read finds no file and returns an empty map.
 */
package uk.co.quarator.iDAuth.v5.simplestore

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.IOException
import uk.co.quarator.authtoolkit.monitoring.ErrorCode
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.iDAuth.Cryptography.Encryption
import uk.co.quarator.iDAuth.Cryptography.EncryptionException

/**
 * The whole map as one JSON object, encrypted, in one file. Read and write failures are reported
 * and thrown as SimpleStoreException.
 */
internal class EncryptedDataFileKeyValueStore(
    private val dataFile: DataFile,
    private val encryption: Encryption,
    private val reporter: Reporter
) : KeyValueStore {
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic Map<String, String> type, which a plain class literal would
     * lose to erasure.
     */
    private val mapType = object : TypeToken<Map<String, String>>() {}.type

    @Throws(SimpleStoreException::class)
    override fun obtainDataMap(): Map<String, String> {
        try {
            // A missing file means nothing was stored yet, so an empty map is returned without
            // decrypting.
            val encrypted = dataFile.read() ?: return emptyMap()
            val json = String(encryption.decrypt(encrypted), Charsets.UTF_8)
            // Gson yields null for empty JSON text, and that also reads as an empty map.
            return gson.fromJson<Map<String, String>>(json, mapType) ?: emptyMap()
        } catch (e: IOException) {
            throw failure("Cannot read the store", e)
        } catch (e: EncryptionException) {
            throw failure("Cannot decrypt the store", e)
        } catch (e: JsonParseException) {
            throw failure("Cannot parse the store", e)
        }
    }

    @Throws(SimpleStoreException::class)
    override fun persistDataMap(dataMap: Map<String, String>) {
        try {
            dataFile.write(encryption.encrypt(gson.toJson(dataMap).toByteArray(Charsets.UTF_8)))
        } catch (e: IOException) {
            throw failure("Cannot write the store", e)
        } catch (e: EncryptionException) {
            throw failure("Cannot encrypt the store", e)
        }
    }

    override fun clearStore() {
        dataFile.delete()
    }

    private fun failure(message: String, cause: Exception): SimpleStoreException {
        reporter.reportError(ErrorCode.STORAGE_FAILURE, message)
        // The caller's message adds the cause's text, as in "Cannot read the store: <cause
        // message>", while the Reporter gets only the short message.
        return SimpleStoreException(message + ": " + cause.message, cause)
    }
}
