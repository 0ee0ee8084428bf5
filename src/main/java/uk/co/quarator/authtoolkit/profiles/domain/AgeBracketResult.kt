/*
 * Outcome of an age bracket lookup: a bracket that may be null, or a failure message.
 */
package uk.co.quarator.authtoolkit.profiles.domain

sealed class AgeBracketResult {
    data class Success(val ageBracket: String?) : AgeBracketResult()
    data class Failed(val message: String) : AgeBracketResult()
}
