/*
 * Holds user attributes as nullable fields so a partly filled response still builds. Same-named
 * accessors turn null into a default. The fields are internal, so code outside the module reaches
 * them only through the accessors.
 */
package uk.co.quarator.iDAuth.v5.usercore

import uk.co.quarator.authtoolkit.federatedFlow.userDetails.EmailDigest

/**
 * The user's attributes as the sign-in service reports them. Absent flags read as false, absent
 * counts as 0.
 */
data class UserCore(
    internal val federatedUserIds: HashMap<String, HashMap<String, String>>? = null,
    internal val emailDigest: EmailDigest? = null,
    internal val displayName: String? = null,
    internal val ageBracket: String? = null,
    internal val postcodeArea: String? = null,
    internal val pseudonym: String? = null,
    internal val enablePersonalisation: Boolean? = null,
    internal val upliftNeeded: Boolean? = null,
    internal val mailVerified: Boolean? = null,
    internal val hasLinkToParent: Boolean? = null,
    internal val hasPermissionToComment: Boolean? = null,
    internal val hasDisplayNamePermission: Boolean? = null,
    internal val expiryTime: Long? = 0,
    internal val credential: String? = null,
    internal val profileCount: Int? = 0
) {
    /**
     * ageBracket, displayName, credential and postcodeArea pass null through unchanged, unlike the
     * flag and count accessors.
     */
    fun ageBracket(): String? = ageBracket

    fun enablePersonalisation(): Boolean = enablePersonalisation == true

    /**
     * Reads the field mailVerified; the accessor's name differs from the field's.
     */
    fun emailVerified(): Boolean = mailVerified == true

    fun displayName(): String? = displayName

    fun credential(): String? = credential

    fun postcodeArea(): String? = postcodeArea

    /**
     * Unlike the other strings, pseudonym never returns null: an absent value becomes an empty
     * string.
     */
    fun pseudonym(): String = pseudonym ?: ""

    fun hasLinkToParent(): Boolean = hasLinkToParent == true

    fun hasPermissionToComment(): Boolean = hasPermissionToComment == true

    fun hasDisplayNamePermission(): Boolean = hasDisplayNamePermission == true

    /**
     * The constructor default is 0, but a caller passing null explicitly still gets 0 here.
     */
    fun profileCount(): Int = profileCount ?: 0

    /**
     * A missing map yields a new empty HashMap on each call, so changes to it are lost. A present
     * map is returned as is, so changes to it alter this instance.
     */
    fun federatedUserIds(): HashMap<String, HashMap<String, String>> = federatedUserIds ?: HashMap()

    /**
     * An empty digest (null id) when the service sent none.
     */
    fun emailDigest(): EmailDigest = emailDigest ?: EmailDigest(null, null)
}
