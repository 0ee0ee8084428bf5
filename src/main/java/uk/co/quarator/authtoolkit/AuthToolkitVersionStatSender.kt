/*
 * Reports the toolkit version in use as a statistic.
 */
package uk.co.quarator.authtoolkit

interface AuthToolkitVersionStatSender {
    fun sendAuthToolkitVersionStat()
}

/**
 * Sends the toolkit version as a user action, the same one SignInStatSender sends.
 */
class EchoAuthToolkitVersionStatSender(
    private val eventConsumerProvider: EventConsumerProvider
) : AuthToolkitVersionStatSender {
    override fun sendAuthToolkitVersionStat() {
        // Sends nothing while no event consumer is set; the version is written into the action
        // name string.
        eventConsumerProvider.eventConsumer?.userActionEvent("library", "auth_toolkit_android-25.9.0")
    }
}
