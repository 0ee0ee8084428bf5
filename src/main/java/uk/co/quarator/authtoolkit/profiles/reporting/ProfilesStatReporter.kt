/*
 * Turns actions on the profile screens into analytics events for an optional event consumer. Each
 * reporter fixes a page name. Page views go out as view events named after the page, and button
 * presses go out as "viewability" select events. Each select event is built from a shared group
 * payload plus the fields of the pressed item.
 */
package uk.co.quarator.authtoolkit.profiles.reporting

import uk.co.quarator.authtoolkit.EventConsumer
import uk.co.quarator.authtoolkit.profiles.domain.AccountManagementMode

/**
 * Stats of the profile picker and account manager screens. Nothing is sent while the app has no
 * event consumer.
 */
class ProfilesStatReporter(mode: AccountManagementMode, private val eventConsumer: EventConsumer?) {

    /**
     * The mode picks the page name that prefixes every event; for example, Picker gives the view
     * event "profile-picker.page".
     */
    private val pageName = when (mode) {
        AccountManagementMode.Manager -> "account-management"
        AccountManagementMode.Picker -> "profile-picker"
    }

    fun reportProfilePageView(profilesCount: Int) {
        eventConsumer?.viewEvent("$pageName.page")
        // A page view sends two events: the plain view event and a custom event that carries the
        // number of profiles.
        eventConsumer?.customEvent("viewability", "view", groupPayload(pageName).apply { put("profiles_count", profilesCount) })
    }

    /** type is the switch made, e.g. "adult-child". */
    fun reportProfileSelected(type: String) = sendSelect(eventConsumer, pageName, "profile", type)

    fun reportAdminSelected(type: String) = sendSelect(eventConsumer, pageName, "account-holder", type)

    fun reportSignedOut() = sendSelect(eventConsumer, pageName, "sign-out", "Sign out")

    fun reportSelectionCancelled() = sendSelect(eventConsumer, pageName, "close", "Close")

    fun createProfileClicked() = sendSelect(eventConsumer, pageName, "add-child", "Add child")
}

/**
 * Stats of the create child profile screen.
 */
class CreateProfileStatReporter(private val eventConsumer: EventConsumer?) {
    private val pageName = "create-profile"

    fun createProfilePageViewed() {
        eventConsumer?.viewEvent("$pageName.page")
    }

    fun submitButtonSelectEvent() = sendSelect(eventConsumer, pageName, "submit", "Create profile")

    fun closeProfileCreationPageSelectEvent() = sendSelect(eventConsumer, pageName, "close", "Close")

    fun termsOfUseSelectEvent() = sendSelect(eventConsumer, pageName, "terms-of-use", "Terms of use")

    /**
     * Uses its own name built from the page name, "create-profile-confirmation.page".
     */
    fun confirmationPageViewed() {
        eventConsumer?.viewEvent("$pageName-confirmation.page")
    }

    fun errorEvent(errorName: String, errorMessage: String, errorType: String) {
        eventConsumer?.customEvent("account", "error", groupPayload(pageName).apply {
            put("error_name", errorName)
            put("error_message", errorMessage)
            put("error_type", errorType)
        })
    }
}

/**
 * Builds a new map on each call, so a caller can add fields without changing any other event.
 */
private fun groupPayload(pageName: String) = hashMapOf<String, Any>(
    "group_name" to pageName,
    "group_type" to "list",
    "event_grouping" to "account-journey"
)

/**
 * Every select event is typed as a button. The item text is the label that is sent, for example
 * "Sign out".
 */
private fun sendSelect(eventConsumer: EventConsumer?, pageName: String, itemName: String, itemText: String) {
    eventConsumer?.customEvent("viewability", "select", groupPayload(pageName).apply {
        put("item_name", itemName)
        put("item_text", itemText)
        put("item_type", "button")
    })
}
