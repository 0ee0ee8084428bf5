/*
 * Turns a JSON user-details response into UserDetails, or returns null when the text is not a JSON
 * object or neither model yields attributes. The JSON is first patched so that the ckns_id and
 * userAttributes objects each carry an "ed" entry. It is then re-serialised and parsed with Gson,
 * trying the model with federated ids before the one without.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import org.json.JSONException
import org.json.JSONObject

import uk.co.quarator.authtoolkit.federatedFlow.userDetails.UserAttributesObject
import uk.co.quarator.authtoolkit.federatedFlow.userDetails.UserAttributesObjectWithoutFederatedIds
import uk.co.quarator.authtoolkit.federatedFlow.userDetails.toUserDetails

internal object ResponseUserDetailExtractor {

    private const val USER_ATTRIBUTES_KEY = "userAttributes"
    private const val ED_KEY = "ed"
    private const val ED_ID_KEY = "id"
    private const val ED_VERSION_KEY = "version"
    private const val CKNS_ID_KEY = "ckns_id"

    internal fun extractFromResponse(userDetailsString: String): UserDetails? {

        val jsonObject = try {
            JSONObject(userDetailsString)
        } catch (e: JSONException) {
            return null
        }

        // Ensure all keys we expect are present in the output, if not add them with null values
        ensureEmailDigestExists(jsonObject, CKNS_ID_KEY)
        ensureEmailDigestExists(jsonObject, USER_ATTRIBUTES_KEY)

        // Re-serialised so that Gson parses the patched tree rather than the original text.
        val userDetailsStringWithIds = jsonObject.toString()

        // The fallback runs only when the federated-id parse throws JsonSyntaxException. A
        // successful parse whose userAttributes is null is kept, and it then maps to null instead
        // of reaching the fallback.
        val userAttributesObject = getWithFederatedIdsOrNull(userDetailsStringWithIds)
            ?: getWithoutFederatedIdsOrNull(userDetailsStringWithIds)

        return when (userAttributesObject) {
            is UserAttributesObject -> userAttributesObject.toUserDetails()
            is UserAttributesObjectWithoutFederatedIds -> userAttributesObject.toUserDetails()
            else -> null
        }
    }

    /**
     * Only changes the JSON when key holds a JSON object that has no ed entry. A missing key, or a
     * value that is not an object, leaves the JSON unchanged.
     */
    private fun ensureEmailDigestExists(parentJsonObject: JSONObject, key: String) {
        if (parentJsonObject.has(key)) {
            try {
                val targetObject = parentJsonObject.getJSONObject(key)
                if (!targetObject.has(ED_KEY)) {
                    targetObject.put(ED_KEY, JSONObject().apply {
                        put(ED_ID_KEY, null)
                        put(ED_VERSION_KEY, null)
                    })
                }
            } catch (e: JSONException) {
                // leave the JSON unchanged
            }
        }
    }

    private fun getWithFederatedIdsOrNull(userDetailsJson: String) =
        try {
            Gson().fromJson(userDetailsJson, UserAttributesObject::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }

    private fun getWithoutFederatedIdsOrNull(userDetailsJson: String) =
        try {
            Gson().fromJson(userDetailsJson, UserAttributesObjectWithoutFederatedIds::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
}
