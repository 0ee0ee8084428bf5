/*
 * Picks a moniker: a non-empty display name first, otherwise the credential. The default moniker
 * resource is used only when the credential is null, so an empty credential is returned as it is.
 */
package uk.co.quarator.iDAuth

import android.content.Context

import uk.co.quarator.authtoolkitlibrary.R

class MonikerGenerator {

    companion object {

        fun generateMoniker(
            context: Context,
            displayName: String?,
            credential: String?,
        ): String {

            return when {
                !displayName.isNullOrEmpty() -> displayName
                credential == null -> context.resources.getString(R.string.authtoolkit_default_moniker)
                else -> credential
            }
        }
    }
}
