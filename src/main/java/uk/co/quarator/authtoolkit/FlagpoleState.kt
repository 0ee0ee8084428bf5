/*
 * Two-state flagpole value parsed from strings, where any unrecognised string falls back to GREEN.
 */
package uk.co.quarator.authtoolkit

enum class FlagpoleState {
    RED,
    GREEN;

    companion object {
        @JvmStatic
        fun from(raw: String) = when (raw) {
            "RED" -> RED
            "GREEN" -> GREEN
            else -> GREEN
        }
    }
}
