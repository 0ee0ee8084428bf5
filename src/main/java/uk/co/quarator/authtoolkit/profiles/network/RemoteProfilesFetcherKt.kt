@file:JvmName("RemoteProfilesFetcherKt")

package uk.co.quarator.authtoolkit.profiles.network

import com.google.gson.Gson
import uk.co.quarator.authtoolkit.profiles.domain.ProfilesList
import uk.co.quarator.httpclient.BBCHttpClientError
import uk.co.quarator.httpclient.BBCHttpResponse

/**
 * A present response carries the HTTP status code. No response means the request got no reply at
 * all.
 */
internal fun BBCHttpClientError.toProfileFetchError(): ProfilesFetchException =
    if (response != null) {
        ProfilesFetchException.NetworkErrorWithResponse(response.responseCode)
    } else {
        ProfilesFetchException.NetworkErrorWithoutResponse()
    }

internal fun BBCHttpResponse<ByteArray>.toProfilesResponseDto(): ProfilesResponseDto {
    val gson = Gson()
    // Kotlin's String(ByteArray) decodes UTF-8. Fields absent from the JSON stay null, which the
    // caller checks with !!.
    return gson.fromJson(String(responseData), ProfilesResponseDto::class.java)
}

/**
 * Keeps the order of the DTO list.
 */
internal fun List<ProfileDto>.toChildProfilesList(): ProfilesList =
    ProfilesList(map { it.toProfile() })
