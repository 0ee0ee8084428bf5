/*
 * Turns a JSON string into AutoSignInUserData through Gson and a DTO, filling in defaults for
 * absent fields.
 */
package uk.co.quarator.authtoolkit.autoSignIn

import com.google.gson.Gson

import uk.co.quarator.authtoolkitshared.AutoSignInOption

class AutoSignInUserDataHelpers {
    fun parseAutoSignInUserData(json: String, gson: Gson): AutoSignInUserData? {
        return try {
            val dto = gson.fromJson(json, AutoSignInUserDataDTO::class.java)
            dto.toAutoSignInUserData()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A missing timestamp becomes 0, a missing option NOT_NOW and a missing sign-out flag false. A
     * missing userPseudonym throws, which parseAutoSignInUserData turns into null.
     */
    private fun AutoSignInUserDataDTO.toAutoSignInUserData(): AutoSignInUserData =
        AutoSignInUserData(
            token = this.token,
            tokenStoredTimestamp = this.tokenStoredTimestamp ?: 0L,
            userPseudonym = this.userPseudonym!!,
            autoSignInOption = this.autoSignInOption ?: AutoSignInOption.NOT_NOW,
            globalSignOutCalled = this.globalSignOutCalled ?: false,
            clientId = this.clientId,

        )
}
