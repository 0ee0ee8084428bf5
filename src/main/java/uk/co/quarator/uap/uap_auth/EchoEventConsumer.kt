/*
 * Turns each EventConsumer callback into an EchoClient view or user-action call, tagging user
 * actions with is_background. Nothing is sent while the volatile flag is off. The flag is checked
 * at send time, so turning it on or off affects only later events.
 */
package uk.co.quarator.uap.uap_auth

import uk.co.quarator.authtoolkit.EventConsumer
import uk.co.quarator.echo.EchoClient
import uk.co.quarator.iDAuth.AuthManager

/**
 * Sends the auth toolkit's statistics through Echo while stats are enabled (off until the page
 * calls enableAtkStats). Custom events go as user actions with their payload as labels,
 * background events as user actions marked is_background.
 */
class EchoEventConsumer(
    private val echoClient: EchoClient,
    private val authManager: AuthManager
) : EventConsumer {

    @Volatile
    private var statsEnabled = false

    fun enableStats() {
        statsEnabled = true
    }

    fun disableStats() {
        statsEnabled = false
    }

    override fun customEvent(category: String, action: String, payload: HashMap<String, Any>) {
        // Payload values become strings through toString. For example, payload {count=3} becomes
        // labels {count="3", is_background="false"}.
        val labels = HashMap<String, String>()
        payload.forEach { (key, value) -> labels[key] = value.toString() }
        // Written after the payload, so a payload key named is_background is overwritten with
        // "false".
        labels[IS_BACKGROUND] = "false"
        userAction(category, action, labels)
    }

    override fun backgroundEvent(actionType: String, actionName: String) {
        userAction(actionType, actionName, hashMapOf(IS_BACKGROUND to "true"))
    }

    override fun viewEvent(pageName: String) {
        // A view without a referrer still passes an empty label map. View events carry no
        // is_background label.
        if (statsEnabled) echoClient.viewEvent(pageName, HashMap())
    }

    override fun viewEvent(pageName: String, referrer: String) {
        // The referrer is the only label, sent under the key in REFERRER_URL.
        if (statsEnabled) echoClient.viewEvent(pageName, hashMapOf(REFERRER_URL to referrer))
    }

    override fun userActionEvent(actionType: String, actionName: String) {
        userAction(actionType, actionName, hashMapOf(IS_BACKGROUND to "false"))
    }

    private fun userAction(category: String, action: String, labels: HashMap<String, String>) {
        // Custom, background and plain user-action events all pass this one check, so disabling
        // stats stops all of them.
        if (statsEnabled) echoClient.userActionEvent(category, action, labels)
    }

    private companion object {
        const val IS_BACKGROUND = "is_background"
        const val REFERRER_URL = "bbc_referrer_url"
    }
}
