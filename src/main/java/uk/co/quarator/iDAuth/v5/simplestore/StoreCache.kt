/*
 * Guards an in-memory string map with the instance lock, so the store built on it can be read and
 * written from several threads.
 */
package uk.co.quarator.iDAuth.v5.simplestore

/**
 * The decrypted contents of a store file, kept in memory.
 */
internal class StoreCache {
    private val map = HashMap<String, String>()

    @Synchronized
    fun isEmpty(): Boolean = map.isEmpty()

    @Synchronized
    fun setMap(newMap: Map<String, String>) {
        // Clearing and refilling happen under one lock, so no reader sees a mix of old and new
        // entries.
        map.clear()
        map.putAll(newMap)
    }

    /**
     * A copy, so it can be persisted while others write.
     */
    @Synchronized
    fun getMap(): Map<String, String> = HashMap(map)

    @Synchronized
    fun put(key: String, value: String) {
        map[key] = value
    }

    @Synchronized
    fun get(key: String): String? = map[key]

    @Synchronized
    fun remove(key: String) {
        map.remove(key)
    }

    @Synchronized
    fun clearCache() {
        map.clear()
    }
}
