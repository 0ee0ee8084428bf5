/*
 * Carries a sign-in failure to the screen: SignInError holds it as state, SignInErrorException
 * lets it be thrown, and SignInErrorType names its kind.
 */
package uk.co.quarator.authtoolkitnativeauthui.ui.error

/**
 * What went wrong with a sign-in attempt. Field errors (and their ids) are drawn under the fields;
 * the other types are shown by ErrorCodeHandler, with errorMessage from the server where given.
 */
data class SignInError(
    val isError: Boolean = false,
    val passwordError: String? = null,
    val usernameError: String? = null,
    val errorType: SignInErrorType? = null,
    val errorMessage: String? = null,
    val passwordErrorID: String? = null,
    val userIdentifierErrorID: String? = null
) {
    companion object {
        fun empty() = SignInError()

        /**
         * A preset server failure with no message, which ErrorCodeHandler shows as the server
         * error text.
         */
        fun serverError() = SignInError(isError = true, errorType = SignInErrorType.SERVER_ERROR)
    }
}

/**
 * The exception message is the type's errorName, or null when there is no type, so callers that
 * catch it should read signInError for details.
 */
class SignInErrorException(val signInError: SignInError) : Exception(signInError.errorType?.errorName)

/**
 * errorName and errorType are the error_name and error_type sent with the error stat.
 */
enum class SignInErrorType(val errorName: String, val errorType: String) {
    /**
     * The three validation types share the errorType "validation", while each errorName is unique.
     */
    USERNAME_VALIDATION_ERROR("username-validation-error", "validation"),
    PASSWORD_VALIDATION_ERROR("password-validation-error", "validation"),
    NO_CREDENTIALS_ERROR_MESSAGE("no-credentials-error", "validation"),
    AUTHENTICATION_ERROR("authentication-error", "authentication"),
    ACCOUNT_LOCKED_ERROR("account-locked-error", "authentication"),
    USER_NOT_FOUND_ERROR("user-not-found-error", "authentication"),
    SERVER_ERROR("server-error", "server"),
    FAILURE_WITH_ERROR_MESSAGE("failure-error", "server")
}
