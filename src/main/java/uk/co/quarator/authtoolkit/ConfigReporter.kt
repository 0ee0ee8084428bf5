/*
 * Both methods hold the reporter's lock, so a listener added while a report runs gets that report
 * exactly once, through either the loop or the replay.
 */
package uk.co.quarator.authtoolkit

/**
 * Passes the allow list and fallback custom tab of each config to its listeners. A listener added
 * later is given the last report at once.
 */
class ConfigReporter {

    fun interface Listener {
        fun onConfig(allowList: List<String>, fallBackCustomTab: String)
    }

    private val listeners = mutableListOf<Listener>()
    /**
     * Null until the first report, so listeners added before then are told nothing until it
     * arrives.
     */
    private var lastReport: Pair<List<String>, String>? = null

    @Synchronized
    fun report(allowList: List<String>, fallBackCustomTab: String) {
        lastReport = allowList to fallBackCustomTab
        listeners.forEach { it.onConfig(allowList, fallBackCustomTab) }
    }

    @Synchronized
    fun addListener(listener: Listener) {
        listeners.add(listener)
        lastReport?.let { (allowList, fallBack) -> listener.onConfig(allowList, fallBack) }
    }
}
