package uk.co.quarator.authtoolkit.profiles.view

internal class AvatarCharacterGenerator {
    companion object {
        fun generateAvatarCharacter(
            displayName: String?,
            credential: String?,
        ): String =
            if (displayName.isNullOrEmpty()) {
                credential
            } else {
                displayName
            }.toAvatarCharacter()

        // The generic account name and an empty name both map to "A"; otherwise the first letter or digit is used.
        fun String?.toAvatarCharacter(): String {
            if (this == "Your Account" || this == "") {
                return "A"
            }
            this?.forEach {
                if (it.isLetterOrDigit()) {
                    return it.uppercaseChar().toString()
                }
            }
            // Null input or no letter or digit gives a single space, e.g. "--" gives " ".
            return " "
        }
    }
}
