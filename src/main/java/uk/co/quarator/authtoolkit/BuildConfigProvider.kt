/*
 * Exposes a debug flag and a version name; the default returns constants rather than generated
 * build values.
 */
package uk.co.quarator.authtoolkit

interface BuildConfigProvider {
    fun isDebug(): Boolean
    fun getVersionName(): String
}

/**
 * The toolkit's own build: a release of version 25.9.0.
 */
class DefaultBuildConfigProvider : BuildConfigProvider {
    override fun isDebug(): Boolean = false
    override fun getVersionName(): String = "25.9.0"
}
