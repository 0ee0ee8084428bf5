/*
 * Top-level form of the generator's string extension, for callers outside that class.
 */
package uk.co.quarator.authtoolkit.profiles.view

import uk.co.quarator.authtoolkit.profiles.view.AvatarCharacterGenerator.Companion.toAvatarCharacter

internal fun toAvatarCharacter(text: String): String = text.toAvatarCharacter()
