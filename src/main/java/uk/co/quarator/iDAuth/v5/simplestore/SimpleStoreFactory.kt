/*
 * Assembles a GsonSimpleStore from a DataFile, a SymmetricEncryption, the Reporter, a shared
 * StoreCache and a DefaultLoginProviderWriter.
 */
package uk.co.quarator.iDAuth.v5.simplestore

import android.content.Context
import java.io.File
import uk.co.quarator.authtoolkit.Storage
import uk.co.quarator.authtoolkit.AppKey
import uk.co.quarator.authtoolkit.autoSignIn.DefaultLoginProviderWriter
import uk.co.quarator.authtoolkit.monitoring.Reporter
import uk.co.quarator.iDAuth.Cryptography.AppKeyProvider
import uk.co.quarator.iDAuth.Cryptography.SymmetricEncryption

/**
 * Builds the token store: the file `authtoolkit_store` in the app's files directory, encrypted
 * with a key derived from the app key. Stores of the same file share one cache.
 */
object SimpleStoreFactory {
    private const val FILE_NAME = "authtoolkit_store"
    /**
     * Keyed by absolute path and never emptied, so every store built for the same file shares one
     * StoreCache for the life of the process. Access is synchronized because builds can run on
     * more than one thread.
     */
    private val caches = HashMap<String, StoreCache>()

    fun buildSimpleStoreWithReporter(context: Context, reporter: Reporter, storage: Storage): SimpleStore {
        val file = File(context.filesDir, FILE_NAME)
        val cache = synchronized(caches) { caches.getOrPut(file.absolutePath) { StoreCache() } }
        // The app key is read inside a lambda, so AppKey.getAppKey runs when the encryption asks
        // for a key, not when the store is built.
        return GsonSimpleStore(
            DataFile(file),
            SymmetricEncryption(AppKeyProvider { AppKey.getAppKey() }),
            reporter,
            cache,
            DefaultLoginProviderWriter(context, storage, reporter)
        )
    }
}
