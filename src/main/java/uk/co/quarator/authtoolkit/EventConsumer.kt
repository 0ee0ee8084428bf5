/*
 * Toolkit code reaches it through EventConsumerProvider and skips the event when none is set;
 * custom events carry a payload map.
 */
package uk.co.quarator.authtoolkit

/**
 * Receives the toolkit's statistics events; the app supplies it through setEventConsumer.
 */
interface EventConsumer {
    fun customEvent(category: String, action: String, payload: HashMap<String, Any>)
    fun viewEvent(pageName: String)
    fun viewEvent(pageName: String, referrer: String)
    fun userActionEvent(actionType: String, actionName: String)
    fun backgroundEvent(actionType: String, actionName: String)
}
