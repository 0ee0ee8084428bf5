/*
 * Wraps the active profile's id in its own type, apart from plain strings.
 */
package uk.co.quarator.authtoolkit.profiles.domain

data class ActiveProfileId(val value: String)
