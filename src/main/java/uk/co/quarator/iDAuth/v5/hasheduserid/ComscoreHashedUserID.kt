package uk.co.quarator.iDAuth.v5.hasheduserid

/**
 * The analytics pseudonym of the user; null when personalisation is off.
 */
data class ComscoreHashedUserID(@JvmField val value: String?)
