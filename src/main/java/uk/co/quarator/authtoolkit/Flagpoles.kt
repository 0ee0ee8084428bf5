/*
 * Gives the last known flagpole states and asks for fresh ones; DEFAULT switches every feature on.
 */
package uk.co.quarator.authtoolkit

interface Flagpoles {
    fun getLastKnownFlagpoles(): FlagpolesAvailability
    fun requestFlagpoles()
}

/**
 * Remote switches for toolkit features. Anything but GREEN turns the feature off.
 */
data class FlagpolesAvailability(
    val signIn: FlagpoleState,
    val tokenRefresh: FlagpoleState,
    val profileCreation: FlagpoleState,
) {
    companion object {
        val DEFAULT = FlagpolesAvailability(FlagpoleState.GREEN, FlagpoleState.GREEN, FlagpoleState.GREEN)
    }
}
