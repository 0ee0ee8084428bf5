/*
 * Fetches the account holder's profiles and permissions from a remote endpoint and reports the
 * outcome through a listener callback. fetchProfiles clears cookies, builds a GET request from
 * tokens read through a TokenStore, and hands it to the HTTP client with success and failure
 * callbacks. It returns a FetchTask that wraps the client's task so the caller can cancel. On
 * success, Gson parses the JSON body into a ProfilesResponseDto, which becomes one ProfilesList
 * with the admin profile first and the child profiles after it. Request building, network errors
 * and parsing each report a different ProfilesFetchException subtype through onFailure.
 */
package uk.co.quarator.authtoolkit.profiles.network

import com.google.gson.Gson
import uk.co.quarator.authtoolkit.AccessTokenValidator
import uk.co.quarator.authtoolkit.profiles.domain.ProfilesAndPermissions
import uk.co.quarator.authtoolkit.profiles.domain.ProfilesList
import uk.co.quarator.authtoolkit.profiles.storage.TokenStore
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpClientError
import uk.co.quarator.httpclient.BBCHttpResponse
import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder
import uk.co.quarator.iDAuth.cookies.CookieClearer
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * simpleStore is not kept as a property; it is used only to build the tokenStore below.
 */
class RemoteProfilesFetcher(
    private val httpClient: BBCHttpClient,
    private val baseUrl: String,
    simpleStore: SimpleStore,
    private val authConfigClientId: String,
    private val cookieClearer: CookieClearer
) : ProfilesFetcher {

    /**
     * The HTTP client's callbacks drive onSuccess and onFailure, but a request that cannot be
     * built calls onFailure before fetchProfiles returns.
     */
    interface ProfilesFetchListener {
        fun onSuccess(profilesAndPermissions: ProfilesAndPermissions)
        fun onFailure(e: ProfilesFetchException)
    }

    /**
     * Lets the caller cancel a fetch without seeing the HTTP client's own task type.
     */
    interface FetchTask {
        fun cancel()
    }

    private val tokenStore = TokenStore(simpleStore)

    /**
     * The catch covers clearCookies, request building and sendRequest, so any exception thrown by
     * these is reported as CouldNotCreateRequestException and a no-op task is returned.
     */
    override fun fetchProfiles(profilesFetchListener: ProfilesFetchListener): FetchTask {
        return try {
            // Cookies are cleared before the request is built, and the request then carries its
            // own explicit Cookie header.
            cookieClearer.clearCookies()
            val request = generateRequestOrThrow()
            // Network failures are mapped through toProfileFetchError, so the listener sees a
            // status code only when a response arrived.
            val task = httpClient.sendRequest(
                request,
                { onSuccessfulHttpResponse(it, profilesFetchListener) },
                { profilesFetchListener.onFailure(it.toProfileFetchError()) }
            )
            object : FetchTask {
                override fun cancel() {
                    task.cancel()
                }
            }
        } catch (e: Exception) {
            profilesFetchListener.onFailure(ProfilesFetchException.CouldNotCreateRequestException(e))
            object : FetchTask {
                override fun cancel() {
                    // No request was sent, so there is nothing to cancel.
                }
            }
        }
    }

    private fun onSuccessfulHttpResponse(
        response: BBCHttpResponse<ByteArray>,
        profilesFetchListener: ProfilesFetchListener
    ) {
        try {
            val responseDto = response.toProfilesResponseDto()
            // A missing profileAdmin or profiles field throws at the non-null assertion, and this
            // is reported as JsonParseException like any other parse error.
            val profile = responseDto.profileAdmin!!.toAdminProfile()
            val childProfiles = responseDto.profiles!!.toChildProfilesList()
            // The admin profile always comes first; with two child DTOs the list holds three
            // profiles and the admin is at index 0.
            val allProfiles = ProfilesList(listOf(profile) + childProfiles)
            // A missing permissions object or field defaults to true, so
            // {"permissions":{"switch":false}} gives switch false and create true.
            val switchPermission = responseDto.permissions?.switch ?: true
            val createPermission = responseDto.permissions?.create ?: true
            profilesFetchListener.onSuccess(ProfilesAndPermissions(allProfiles, switchPermission, createPermission))
        } catch (e: Exception) {
            // The try also covers listener.onSuccess, so an exception thrown there is reported
            // through onFailure as a JsonParseException.
            e.printStackTrace()
            profilesFetchListener.onFailure(ProfilesFetchException.JsonParseException(e))
        }
    }

    /**
     * Throws IllegalStateException when the admin access token or the refresh token is absent, and
     * getValueOrThrow throws when storage reads fail. If the validator accepts the access token,
     * the request goes to the bare baseUrl with that token as a cookie. Otherwise it adds query
     * parameters and sends the refresh token as the cookie instead.
     */
    private fun generateRequestOrThrow(): BBCHttpRequest<ByteArray> {
        val accessToken = tokenStore.getAdminUserAccessTokenResult().getValueOrThrow()
            ?.accessToken
            ?: throw IllegalStateException("Access token not set")
        val refreshTokenWithClientId = tokenStore.getRefreshTokenResult().getValueOrThrow()
            ?: throw IllegalStateException("Refresh token not set")
        // A refresh token stored without a client id falls back to the configured id, so both
        // clientId and cassoClientId then carry authConfigClientId.
        val clientIdToSend = refreshTokenWithClientId.clientId?.value ?: authConfigClientId

        return (
            if (AccessTokenValidator.validateAccessToken(accessToken))
                BBCHttpRequestBuilder.to(baseUrl)
                    .withHeader("Cookie", "ckns_atkn=${accessToken.tokenValue}")
            else
                BBCHttpRequestBuilder.to("$baseUrl?realm=NMARealm&clientId=$clientIdToSend&cassoClientId=$authConfigClientId")
                    .withHeader("Cookie", "ckns_rtkn=${refreshTokenWithClientId.refreshToken.tokenValue}")
            ).withHeader("Accept", "application/json")
            .withMethod("GET")
            .build()
    }
}

/**
 * An error that carries a response keeps its status code, for example 401; an error with no
 * response at all maps to NetworkErrorWithoutResponse.
 */
internal fun BBCHttpClientError.toProfileFetchError(): ProfilesFetchException =
    if (response != null) {
        ProfilesFetchException.NetworkErrorWithResponse(response.responseCode)
    } else {
        ProfilesFetchException.NetworkErrorWithoutResponse()
    }

/**
 * Kotlin's String(ByteArray) decodes the body as UTF-8 before Gson maps it, and a new Gson
 * instance is made for each call.
 */
internal fun BBCHttpResponse<ByteArray>.toProfilesResponseDto(): ProfilesResponseDto {
    val gson = Gson()
    return gson.fromJson(String(responseData), ProfilesResponseDto::class.java)
}

/**
 * An empty DTO list gives an empty ProfilesList.
 */
internal fun List<ProfileDto>.toChildProfilesList(): ProfilesList =
    ProfilesList(map { it.toProfile() })
