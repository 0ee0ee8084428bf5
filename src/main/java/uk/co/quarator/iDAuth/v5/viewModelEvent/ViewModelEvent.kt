/*
 * The handled flag starts false, is set only by handled() and is never reset; SignInSuccessEvent
 * adds no data.
 */
package uk.co.quarator.iDAuth.v5.viewModelEvent

/**
 * A one-shot event from a view model; the observer marks it handled so a redelivery is ignored.
 */
open class ViewModelEvent {
    var handled: Boolean = false
        private set

    fun handled() {
        handled = true
    }
}

class SignInSuccessEvent : ViewModelEvent()
