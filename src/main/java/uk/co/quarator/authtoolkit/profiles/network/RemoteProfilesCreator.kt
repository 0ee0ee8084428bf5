/*
 * Creates a child profile by POSTing the display name and date of birth as JSON, authorised with
 * the stored admin access token, and reports the outcome only through the
 * CreateProfileRequestListener. createProfile builds the request and hands it to the HTTP client
 * with separate success and error handlers. Any failure while building or sending becomes
 * CouldNotCreateRequestError. The success handler reads the new profile id from the body. The
 * error handler clears cookies, parses the error body and maps its validation entries to
 * field-specific errors where it can.
 */
package uk.co.quarator.authtoolkit.profiles.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import uk.co.quarator.authtoolkit.profiles.listeners.CreateProfileRequestListener
import uk.co.quarator.authtoolkit.profiles.storage.TokenStore
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpClientError
import uk.co.quarator.httpclient.BBCHttpResponse
import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder
import uk.co.quarator.iDAuth.cookies.CookieClearer
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore
import java.util.Locale

class RemoteProfilesCreator(
    private val createProfileListener: CreateProfileRequestListener,
    private val httpClient: BBCHttpClient,
    private val cookieClearer: CookieClearer,
    private val baseUrl: String,
    private val appIdentifier: String,
    simpleStore: SimpleStore
) : ProfilesCreator {

    /**
     * Built from the injected SimpleStore and read afresh on every createProfile call to get the
     * admin access token.
     */
    private val tokenStore = TokenStore(simpleStore)

    override fun createProfile(displayName: String, dob: String) {
        try {
            // The request is built inside the try, so a missing or unreadable token is reported to
            // the listener rather than thrown to the caller. Exceptions thrown synchronously by
            // sendRequest are caught here too.
            val request = generateRequestOrThrow(displayName, dob)
            httpClient.sendRequest(
                request,
                { response -> extractSuccessResponse(response) },
                { httpClientError -> extractFailureResponse(httpClientError) }
            )
        } catch (exception: Exception) {
            createProfileListener.onCreateProfileFailure(
                CreateProfileError.CouldNotCreateRequestError(exception.message ?: "")
            )
        }
    }

    private fun extractFailureResponse(httpClientError: BBCHttpClientError) {
        try {
            // Cookies are cleared before the body is parsed, so they are cleared for every HTTP
            // error, including ones whose body cannot be parsed.
            cookieClearer.clearCookies()
            reportBackendError(httpClientError)
        } catch (ex: RuntimeException) {
            // Also an error with an empty body, which leaves nothing to parse.
            createProfileListener.onCreateProfileFailure(
                CreateProfileError.JsonParseError(ex.message ?: "")
            )
        }
    }

    private fun reportBackendError(httpClientError: BBCHttpClientError) {
        // Offline there is no response: the client's message is the server failure shown.
        val response = httpClientError.response
            ?: return createProfileListener.onCreateProfileFailure(CreateProfileError.CouldNotCreateProfileError(httpClientError.message))
        // JsonParseException is a RuntimeException, so a malformed body is caught in
        // extractFailureResponse and reported as JsonParseError.
        val errorResponse = toCreateProfileErrorResponse(response)
        var validation = errorResponse.validation ?: listOf()
        if (validation.isNotEmpty()) {
            // A display name reason takes priority over a date of birth reason, and only the first
            // entry for each field is used. For example, [{dateOfBirth,"a"},{displayName,"b"}]
            // yields DisplayNameValidationFailed("b").
            var displayNameErrorReason = validation
                .firstOrNull { it.field == DISPLAY_NAME_JSON_FIELD }
                ?.reason

            val dateOfBirthErrorReason = validation
                .firstOrNull { it.field == DATE_OF_BIRTH_JSON_FIELD }
                ?.reason

            if (displayNameErrorReason != null) {
                createProfileListener.onCreateProfileFailure(
                    CreateProfileError.DisplayNameValidationFailed(displayNameErrorReason)
                )
            } else if (dateOfBirthErrorReason != null) {
                createProfileListener.onCreateProfileFailure(
                    CreateProfileError.DateOfBirthValidationFailed(dateOfBirthErrorReason)
                )
            } else {
                // No known field matched, so all non-null reasons are joined. For example, reasons
                // "a", null and "b" give "a, b". If every reason is null, the top-level error text
                // is used instead.
                var finalCombinedError = validation
                    .mapNotNull { it.reason }
                    .joinToString(separator = ", ")

                finalCombinedError = finalCombinedError.ifEmpty { errorResponse.error }

                createProfileListener.onCreateProfileFailure(
                    CreateProfileError.CouldNotCreateProfileError(finalCombinedError)
                )
            }
        } else {
            createProfileListener.onCreateProfileFailure(
                CreateProfileError.CouldNotCreateProfileError(errorResponse.error)
            )
        }
    }

    private fun extractSuccessResponse(response: BBCHttpResponse<ByteArray>) {
        try {
            val createProfileResponse = toCreateProfileResponse(response)
            val childId = createProfileResponse.profileId

            // A missing or empty childProfileId is reported as a parse failure, never as success.
            if (childId != null && childId.isNotEmpty()) {
                createProfileListener.onCreateProfileSuccess(childId)
            } else {
                createProfileListener.onCreateProfileFailure(
                    CreateProfileError.JsonParseError("missing value for profile ID")
                )
            }
        } catch (ex: JsonParseException) {
            // Only JsonParseException is caught here. Any other exception from parsing or from the
            // listener is not handled in this method.
            createProfileListener.onCreateProfileFailure(
                CreateProfileError.JsonParseError(ex.message ?: "")
            )
        }
    }

    private fun generateRequestOrThrow(displayName: String, dob: String): BBCHttpRequest<ByteArray> {
        // A failed token read throws from getValueOrThrow. Both that and a null token are caught
        // by createProfile.
        val accessToken = tokenStore.getAdminUserAccessTokenResult().getValueOrThrow()?.accessToken
        if (accessToken == null) {
            throw IllegalStateException("Access token not set")
        } else {
            val requestBody = JSONObject()
            requestBody.put(DISPLAY_NAME_JSON_FIELD, displayName)
            requestBody.put(DATE_OF_BIRTH_JSON_FIELD, dob)

            // The Authorization value is the lower-case "bearer " prefix followed directly by the
            // token value. The body carries displayName and dateOfBirth exactly as passed in.
            return BBCHttpRequestBuilder.to(baseUrl)
                .withHeader(CSRF_HEADER, CSRF_HEADER_VALUE)
                .withHeader(AUTHORIZATION, BEARER + accessToken.tokenValue)
                .withHeader(APP_ID_HEADER, appIdentifier)
                .withHeader(CONTENT_TYPE, APPLICATION_JSON)
                .withMethod(HTTP_METHOD_POST)
                .withPostBody(requestBody.toString())
                .build()
        }
    }

    private fun toCreateProfileResponse(response: BBCHttpResponse<ByteArray>): CreateProfileResponseDto {
        val gson = Gson()
        // String(ByteArray) decodes with the platform default charset before Gson parses the text.
        return gson.fromJson(String(response.responseData), CreateProfileResponseDto::class.java)
    }

    private fun toCreateProfileErrorResponse(response: BBCHttpResponse<*>): CreateProfileErrorDto {
        val gson = Gson()
        // A response body that is not a ByteArray fails this cast with a ClassCastException. That
        // is a RuntimeException, so extractFailureResponse reports it as JsonParseError.
        return gson.fromJson(String(response.responseData as ByteArray), CreateProfileErrorDto::class.java)
    }

    private fun withLanguageCodeParam(url: String): String {
        return "$url?lang=" + Locale.getDefault().toLanguageTag()
    }

    private companion object {
        private const val AUTHORIZATION = "Authorization"
        private const val BEARER = "bearer "
        private const val CSRF_HEADER = "csrf"
        private const val CSRF_HEADER_VALUE = "1"
        private const val APP_ID_HEADER = "app-identifier"
        private const val CONTENT_TYPE = "Content-Type"
        private const val APPLICATION_JSON = "application/json"
        private const val HTTP_METHOD_POST = "POST"
        private const val DISPLAY_NAME_JSON_FIELD = "displayName"
        private const val DATE_OF_BIRTH_JSON_FIELD = "dateOfBirth"
    }

    /**
     * Maps the JSON key childProfileId. It is nullable so that an absent key gives null rather
     * than a parse failure.
     */
    private data class CreateProfileResponseDto(
        @SerializedName("childProfileId") val profileId: String?
    )

    /**
     * A null validation list is treated as empty by reportBackendError, which then reports the
     * top-level error.
     */
    private data class CreateProfileErrorDto(
        @SerializedName("error") val error: String,
        @SerializedName("validation") val validation: List<CreateProfileValidationItem>?
    )

    /**
     * One entry per rejected field. Both parts are nullable: an entry with a null field matches
     * neither known field, and null reasons are dropped when combining.
     */
    data class CreateProfileValidationItem(
        @SerializedName("field") val field: String?,
        @SerializedName("reason") val reason: String?
    )
}
