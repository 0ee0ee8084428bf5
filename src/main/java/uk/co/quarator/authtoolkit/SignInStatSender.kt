/*
 * Reports sign-in and account journey steps as analytics calls on the event consumer held by the
 * provider. Each method builds a string-keyed payload or a plain action name and passes it to one
 * consumer method. The consumer is read afresh on every call, and when it is null the call does
 * nothing. Page views sent through sendPageViewStat always end with a library version user action,
 * and the auto sign-in success stat sends such a page view before its own background event.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_APP_LINKS_UNVERIFIED
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_NO_CUSTOM_TAB
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_OLD_OS
import uk.co.quarator.authtoolkit.capability.CustomTabCapabilityStatus.NOT_CAPABLE_UNSUPPORTED_CUSTOM_TAB
import uk.co.quarator.authtoolkit.enums.AuthFlowType
import uk.co.quarator.authtoolkit.enums.AuthFlowType.AUTOMATIC
import uk.co.quarator.authtoolkit.enums.AuthFlowType.AUTOMATIC_DIALOG
import uk.co.quarator.authtoolkit.enums.AuthType
import uk.co.quarator.authtoolkit.enums.AuthType.SIGN_IN

internal class SignInStatSender(private val eventConsumerProvider: EventConsumerProvider) {
    /**
     * The default auth type picks the category, and the payload holds only event_sequence_id, the
     * same key every other custom event here carries.
     */
    fun sendCustomStartEvent(sequenceId: String, authtype: AuthType = SIGN_IN) {
        val payload = hashMapOf<String, Any>()
        payload["event_sequence_id"] = sequenceId
        eventConsumerProvider.eventConsumer?.customEvent(authtype.categoryName, "start", payload)
    }

    /**
     * The subcategory comes from the flow type's group name while the category comes from the auth
     * type, so one flow can report under more than one auth type.
     */
    fun sendSignInCompleteEvent(signInType: AuthFlowType, sequenceId: String, authtype: AuthType = SIGN_IN) {
        val payload = hashMapOf<String, Any>()
        payload["event_sequence_id"] = sequenceId
        payload["event_subcategory"] = signInType.groupName
        eventConsumerProvider.eventConsumer?.customEvent(authtype.categoryName, "complete", payload)
    }

    /**
     * Unlike the other custom events, the category is fixed and the auth type only sets
     * group_type, and the spec id and version are fixed literals rather than taken from the auth
     * type.
     */
    fun sendSignInErrorEvent(
        authType: AuthType, signInType: AuthFlowType,
        sequenceId: String, errorName: String,
        errorMessage: String, errorType: String,
    ) {
        val payload = hashMapOf<String, Any>()
        payload["group_name"] = signInType.pageName
        payload["group_type"] = authType.groupType
        payload["event_entity_name"] = "item"
        payload["event_sequence_id"] = sequenceId
        payload["event_grouping"] = "account-journey"
        payload["error_name"] = errorName
        payload["error_message"] = errorMessage
        payload["error_type"] = errorType
        payload["event_spec_id"] = "7b7fdf16-8676-4c12-b6da-6494d77d82e2"
        payload["event_spec_version"] = "v1.1.0"

        eventConsumerProvider.eventConsumer?.customEvent("account", "error", payload)
    }

    /**
     * Here group_type is the literal "list", whereas the select and error events take it from the
     * auth type.
     */
    fun sendCustomViewEvent(signInType: AuthFlowType, sequenceId: String, authtype: AuthType = SIGN_IN) {
        val payload = hashMapOf<String, Any>()
        payload["event_sequence_id"] = sequenceId
        payload["group_name"] = signInType.pageName
        payload["group_type"] = "list"
        payload["event_spec_id"] = authtype.groupSpecId
        payload["event_spec_version"] = authtype.groupSpecVersion
        eventConsumerProvider.eventConsumer?.customEvent("viewability", "view", payload)
    }

    fun sendCustomSelectEvent(
        signInType: AuthFlowType,
        sequenceId: String,
        itemName: String,
        itemText: String,
        itemType: String = "button",
        authtype: AuthType = SIGN_IN,
    ) {
        val payload = hashMapOf<String, Any>()
        // Only spaces become hyphens, then the text is lowercased and the item type appended:
        // itemName "Sign In" with the default type gives "sign-in-button".
        val itemLabel = itemName.replace(" ", "-").lowercase() + "-" + itemType
        payload["group_name"] = signInType.pageName
        payload["group_type"] = authtype.groupType
        payload["event_sequence_id"] = sequenceId
        payload["item_name"] = itemName
        payload["item_type"] = itemType
        payload["item_text"] = itemText
        payload["item_label"] = itemLabel
        payload["event_spec_id"] = authtype.groupSpecId
        payload["event_spec_version"] = authtype.groupSpecVersion
        payload["event_entity_name"] = "item"
        payload["event_grouping"] = "account-journey"
        eventConsumerProvider.eventConsumer?.customEvent("viewability", "select", payload)
    }

    fun sendFailedSignInStat() {
        sendUserAction("signing-in", "auth.failure")
    }

    /**
     * The automatic flow page view, and with it the version action, goes out before the background
     * success event.
     */
    fun sendSuccessfulSignInWithAutoSignInStat() {
        sendPageViewStat(AUTOMATIC)
        eventConsumerProvider.eventConsumer?.backgroundEvent("signing-in", "auto-signin-success")
    }

    /**
     * A null status, or any status not listed, sends nothing, so only the four not-capable cases
     * reach the analytics.
     */
    fun sendFallBackStat(customTabCapabilityStatus: CustomTabCapabilityStatus?) {
        when (customTabCapabilityStatus) {
            NOT_CAPABLE_OLD_OS ->
                sendUserAction("signing-in", "fallback.old-os")
            NOT_CAPABLE_NO_CUSTOM_TAB ->
                sendUserAction("signing-in", "fallback.no-cct")
            NOT_CAPABLE_UNSUPPORTED_CUSTOM_TAB ->
                sendUserAction("signing-in", "fallback.unsupported-cct")
            NOT_CAPABLE_APP_LINKS_UNVERIFIED ->
                sendUserAction("signing-in", "fallback.app-links-unverified-cct")
            else -> {}
        }
    }

    /**
     * Unlike sendPageViewStat, this view event is not followed by the version action.
     */
    fun sendAutoSignInDialogPageViewStat() {
        eventConsumerProvider.eventConsumer?.viewEvent(AUTOMATIC_DIALOG.pageName + ".page")
    }

    /**
     * A non-null referrer goes to the two-argument viewEvent, and since also returns the referrer
     * itself, the run branch is taken only when referrer is null, even if the consumer is null.
     */
    fun sendPageViewStat(flowType: AuthFlowType, referrer: String? = null) {
        val page = flowType.pageName + ".page"
        referrer?.also {
            eventConsumerProvider.eventConsumer?.viewEvent(page, it)
        } ?: run {
            eventConsumerProvider.eventConsumer?.viewEvent(page)
        }
        sendAuthToolkitVersionStat()
    }

    private fun sendAuthToolkitVersionStat() {
        sendUserAction("library", "auth_toolkit_android-25.9.0")
    }

    private fun sendUserAction(actionType: String, actionName: String) {
        eventConsumerProvider.eventConsumer?.userActionEvent(
            actionType,
            actionName
        )
    }
}
