/*
 * Parses a JSON error body into a SignInError. Validation errors give per-field messages and
 * cleaned error IDs for password and userIdentifier, and every other body gives a generic failure.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.error

import org.json.JSONObject

fun mapSignInError(errorBody: String): SignInError {
    // This throws JSONException if the body is not valid JSON; optString yields an empty string
    // when "message" is missing.
    val errorJson = JSONObject(errorBody)
    val message = errorJson.optString("message")
    val errorsObject = errorJson.optJSONObject("errors")
    val invalidFieldsArray = errorJson.optJSONArray("invalidFields")

    // validation errors carry per-field messages and error IDs
    return if (message == "validationError" && errorsObject != null && invalidFieldsArray != null) {
        // fetch message fields

        // message
        val passwordError = getErrorPropertyWithKey("message", errorsObject, "password")
        val userIDError = getErrorPropertyWithKey("message", errorsObject, "userIdentifier")

        // errorId
        val passwordErrorId =
            formatErrorID(getErrorPropertyWithKey("errorID", errorsObject, "password"))
        val userIDErrorId =
            formatErrorID(getErrorPropertyWithKey("errorID", errorsObject, "userIdentifier"))
        SignInError(
            isError = true,
            passwordError = passwordError,
            usernameError = userIDError,
            errorType = SignInErrorType.USERNAME_VALIDATION_ERROR,
            null,
            passwordErrorID = passwordErrorId,
            userIdentifierErrorID = userIDErrorId,
        )
    } else {
        // Any other body, including a validation message that lacks "errors" or "invalidFields",
        // maps to a generic failure with no field messages.
        SignInError(
            isError = true,
            passwordError = null,
            usernameError = null,
            errorType = SignInErrorType.FAILURE_WITH_ERROR_MESSAGE,
            null
        )
    }
}

fun getErrorPropertyWithKey(
    key: String,
    errorsObject: JSONObject?,
    invalidField: String
): String? {
    errorsObject?.let {
        val invalidFieldObject = it.optJSONObject(invalidField)
        invalidFieldObject?.let {
            val field: String = it.optString(key)
            // The result is null when errorsObject or the field object is absent, or when the key
            // is missing or empty, since optString gives "" then.
            if (field != null && field.isNotEmpty()) {
                return field
            }
        }
    }
    return null
}

fun formatErrorID(id: String?): String? {
    // Example: "E1, 2..3" loses its comma and space to become "E12..3", then ".." becomes ".",
    // giving "E12.3".
    return id?.let { nonNullId ->
        nonNullId.replace(",", "")
            .replace(" ", "")
            .replace("..", ".")
    }
}
