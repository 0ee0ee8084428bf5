/*
 * Network contracts for listing and creating profiles, and the errors each can end in. A fetch
 * error is an exception that may wrap a cause. A creation error is a plain value that carries a
 * message.
 */
package uk.co.quarator.authtoolkit.profiles.network

interface ProfilesFetcher {
    fun fetchProfiles(profilesFetchListener: RemoteProfilesFetcher.ProfilesFetchListener): RemoteProfilesFetcher.FetchTask
}

interface ProfilesCreator {
    /** dob is an ISO date, yyyy-MM-dd. */
    fun createProfile(displayName: String, dob: String)
}

/**
 * Only the first two wrap a cause. NetworkErrorWithResponse carries the response code, and
 * NetworkErrorWithoutResponse carries nothing.
 */
sealed class ProfilesFetchException(cause: Exception? = null) : Exception(cause) {
    class CouldNotCreateRequestException(e: Exception) : ProfilesFetchException(e)
    class JsonParseException(e: Exception) : ProfilesFetchException(e)
    class NetworkErrorWithResponse(val responseCode: Int) : ProfilesFetchException()
    class NetworkErrorWithoutResponse : ProfilesFetchException()
}

/**
 * Why a child profile could not be created; message is shown or reported as it is.
 */
sealed class CreateProfileError(val message: String) {
    class CouldNotCreateRequestError(message: String) : CreateProfileError(message)
    class JsonParseError(message: String) : CreateProfileError(message)
    class DisplayNameValidationFailed(message: String) : CreateProfileError(message)
    class DateOfBirthValidationFailed(message: String) : CreateProfileError(message)
    class CouldNotCreateProfileError(message: String) : CreateProfileError(message)
}
