/*
 * Talks to the identity service's token endpoints through the shared HTTP client and saves what
 * comes back. Sign-in runs authorise, which posts the username and password to get a code, and
 * then exchange, which trades that code and its PKCE verifier for tokens. refresh renews stored
 * tokens and comes in a callback form and a suspending form. requestAuthCode trades the stored
 * access token for an authorisation code. Each network method builds its request from the last
 * known endpoints in the config repo and sends it; on success it parses the JSON body, derives
 * user details and writes an AuthenticationTokens bundle through storeTokens. The suspending forms
 * wrap the client's callbacks in suspendCoroutine, so each path through a callback resumes the
 * continuation once.
 */
package uk.co.quarator.authtoolkit.federatedFlow

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import org.json.JSONException
import org.json.JSONObject

import uk.co.quarator.authtoolkit.Clock
import uk.co.quarator.authtoolkit.domain.AuthResponse
import uk.co.quarator.authtoolkit.idctaConfig.IdctaConfigRepo
import uk.co.quarator.authtoolkit.profiles.domain.ActiveProfileId
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInError
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorException
import uk.co.quarator.authtoolkitnativeauthui.ui.error.SignInErrorType
import uk.co.quarator.authtoolkitnativeauthui.ui.error.mapSignInError
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpClientError
import uk.co.quarator.httpclient.BBCHttpResponse
import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder
import uk.co.quarator.iDAuth.StorageException
import uk.co.quarator.iDAuth.v5.AuthenticationTokens
import uk.co.quarator.iDAuth.v5.RefreshTokenClientId
import uk.co.quarator.iDAuth.v5.TokenRefreshTimestamp
import uk.co.quarator.iDAuth.v5.accesstoken.AccessToken
import uk.co.quarator.iDAuth.v5.accesstoken.IDToken
import uk.co.quarator.iDAuth.v5.accesstoken.RefreshToken
import uk.co.quarator.iDAuth.v5.hasheduserid.ComscoreHashedUserID
import uk.co.quarator.iDAuth.v5.refresh.AdminStorage
import uk.co.quarator.iDAuth.v5.refresh.AuthenticationTokensStorage
import uk.co.quarator.iDAuth.v5.simplestore.SimpleStore

/**
 * authConfigClientId is the default client id. exchange always sends and stores it. refresh sends
 * it as cassoClientId every time, and as clientId and the stored client id only when
 * refreshTokenClientId is null.
 */
internal class AuthTokenProvider(
    private val httpClient: BBCHttpClient,
    private val idctaConfigRepo: IdctaConfigRepo,
    private val store: SimpleStore,
    private val authConfigClientId: String,
    private val userDetailsExtractor: UserDetailsExtractor,
    private val clock: Clock,
) : TokenProvider {
    /**
     * Resolves with a failure when the network call, parsing or storage fails. Once the tokens are
     * stored it resolves with success. The value is false when the age bracket is u13, null or
     * empty, and true for any other bracket.
     */
    override suspend fun exchange(
        authResponse: AuthResponse,
        codeVerifier: String,
        scope: String,
    ): Result<Boolean> =
        suspendCoroutine { continuation ->
            val request = createTokenExchangeHTTPRequest(authResponse, codeVerifier, scope)
            httpClient.sendRequest(
                request,
                object : BBCHttpClient.SuccessCallback<ByteArray> {
                    override fun success(response: BBCHttpResponse<ByteArray>) {
                        try {
                            // The token parser and the user detail extractor both read this same
                            // raw body. A missing token field throws JSONException, which the
                            // catch below turns into a server error.
                            val data = String(response.responseData)
                            val tokens = parseAuthTokenJSONResponse(data)
                            val userDetails =
                                ResponseUserDetailExtractor
                                    .extractFromResponse(data)
                            // The return inside onFailure leaves success() with a plain failure,
                            // so the resume further down never runs and the continuation is
                            // resumed only once.
                            val ageBracket =
                                storeTokens(tokens, userDetails, AdminStorage(store), authConfigClientId)
                                    .onFailure { return continuation.resume(Result.failure(Exception())) }
                                    .getOrNull()
                                    ?.userCore
                                    ?.ageBracket()
                            val isNot13OrAbove = ageBracket == "u13"

                            // Succeeds with true only for a known age bracket that is not under 13
                            continuation.resume(Result.success(!isNot13OrAbove && !ageBracket.isNullOrEmpty()))
                        } catch (e: Exception) {
                            // Every exception thrown while parsing, extracting or storing becomes
                            // a server sign-in error here, so the continuation is still resumed.
                            continuation.resume(Result.failure(SignInErrorException(SignInError.serverError())))
                        }
                    }
                },
                ExchangeErrorCallback(continuation),
            )
        }

    /**
     * Reports through the two lambdas instead of a Result. A parse or storage failure, or an error
     * with no HTTP response, gives code 1000 with the message "failed". An error that carries a
     * response gives its status code and body text.
     */
    override fun refresh(
        authenticationTokensStorage: AuthenticationTokensStorage,
        refreshToken: RefreshToken,
        accessToken: AccessToken?,
        onSuccess: () -> Unit,
        onFailure:
            (
                errorCode: Int?,
                errorMessage: String,
            ) -> Unit,
        activeProfileId: ActiveProfileId?,
        scope: String,
        refreshTokenClientId: String?,
    ) {
        val request =
            createTokenRefreshHTTPRequest(
                refreshToken,
                accessToken,
                activeProfileId,
                scope,
                refreshTokenClientId,
            )

        httpClient.sendRequest(
            request,
            { response ->

                try {
                    val data = String(response.responseData)
                    val tokens = parseAuthTokenJSONResponseForRefresh(data)
                    val userDetails =
                        ResponseUserDetailExtractor
                            .extractFromResponse(data)
                    // The stored client id falls back to authConfigClientId, the same value the
                    // request's clientId parameter used.
                    storeTokens(tokens, userDetails, authenticationTokensStorage, refreshTokenClientId ?: authConfigClientId)
                        .onFailure {
                            onFailure(1000, "failed")
                        }.onSuccess {
                            onSuccess()
                        }
                } catch (e: JSONException) {
                    onFailure(1000, "failed")
                }
            },
            {
                // A response is present when the server replied with an error status. When it is
                // absent, no reply arrived, and the generic code is used.
                if (it.response != null) {
                    onFailure(it.response?.responseCode, String(it.response?.responseData ?: byteArrayOf()))
                } else {
                    onFailure(1000, "failed")
                }
            },
        )
    }

    /**
     * Resolves with success(Unit) once the new tokens are stored. A parse or storage failure gives
     * a plain Exception, and HTTP errors go to RefreshErrorCallback.
     */
    override suspend fun refresh(
        authenticationTokensStorage: AuthenticationTokensStorage,
        refreshToken: RefreshToken,
        accessToken: AccessToken?,
        activeProfileId: ActiveProfileId?,
        scope: String,
        refreshTokenClientId: String?,
    ): Result<Unit> =
        suspendCoroutine { continuation ->
            val request =
                createTokenRefreshHTTPRequest(
                    refreshToken,
                    accessToken,
                    activeProfileId,
                    scope,
                    refreshTokenClientId,
                )

            httpClient.sendRequest(
                request,
                object : BBCHttpClient.SuccessCallback<ByteArray> {
                    override fun success(response: BBCHttpResponse<ByteArray>) {
                        try {
                            val data = String(response.responseData)
                            val tokens = parseAuthTokenJSONResponseForRefresh(data)
                            val userDetails =
                                ResponseUserDetailExtractor
                                    .extractFromResponse(data)
                            // As in the callback variant, a null refreshTokenClientId is stored as
                            // authConfigClientId, the clientId the request was sent with.
                            storeTokens(tokens, userDetails, authenticationTokensStorage, refreshTokenClientId ?: authConfigClientId)
                                .onFailure {
                                    // Returning here keeps the success resume on the next line
                                    // from also running.
                                    return continuation.resume(Result.failure(Exception()))
                                }
                            continuation.resume(Result.success(Unit))
                        } catch (e: Exception) {
                            continuation.resume(Result.failure(Exception()))
                        }
                    }
                },
                RefreshErrorCallback(continuation),
            )
        }

    /**
     * Sends the stored access token and calls onSuccess with the code from the reply. Any HTTP
     * error, or a body that lacks the expected field, calls onFailure with no details.
     */
    override fun requestAuthCode(
        clientId: String,
        redirectUri: String,
        onSuccess: (authorizationCode: String) -> Unit,
        onFailure: () -> Unit,
    ) {
        val request = createAuthCodeHttpRequest(clientId, redirectUri)

        httpClient.sendRequest(
            request,
            { response ->

                try {
                    val data = String(response.responseData)
                    // The authorisation code is read from the access_token field of the reply.
                    val authCode = parseAuthCodeJSONResponse(data)
                    onSuccess(authCode)
                } catch (e: JSONException) {
                    onFailure()
                }
            },
            {
                onFailure()
            },
        )
    }

    /**
     * Posts the credentials as JSON to url and resolves with the code field of the reply. Every
     * failure path resolves with a SignInErrorException.
     */
    override suspend fun authorise(
        username: String,
        password: String,
        url: String,
    ): Result<String> =
        suspendCoroutine { continuation ->
            val request = nativeSignInRequest(username, password, url)
            httpClient.sendRequest(
                request,
                AuthoriseSuccessCallback(continuation),
                object : BBCHttpClient.ErrorCallback {
                    override fun error(throwable: BBCHttpClientError) {
                        // A body that is not JSON, such as a gateway's error page, is a server error.
                        val signInError = try { getSignInError(throwable.response) } catch (e: JSONException) { SignInError.serverError() }
                        continuation.resume(Result.failure(SignInErrorException(signInError)))
                    }
                },
            )
        }

    /**
     * A null response becomes a server error. Example: status 403 with body {"message":"locked"}
     * gives ACCOUNT_LOCKED_ERROR with the message locked.
     */
    private fun getSignInError(errorResponse: BBCHttpResponse<*>?): SignInError =
        if (errorResponse == null) {
            SignInError.serverError()
        } else {
            val errorCode: Int? = errorResponse.responseCode
            val errorMessage = String(errorResponse.responseData as ByteArray)

            when (errorCode) {
                // A 400 body goes to mapSignInError. Any other body is read as JSON (a body that
                // is not throws JSONException, which authorise turns into a server error), and a
                // missing "message" becomes an empty string through optString.
                400 -> mapSignInError(errorMessage)
                else ->
                    SignInError(
                        true,
                        errorType = getErrorTypeFromStatusCode(errorCode),
                        errorMessage = JSONObject(errorMessage).optString("message"),
                    )
            }
        }

    /**
     * Any status not listed, null included, maps to FAILURE_WITH_ERROR_MESSAGE, so that error
     * depends on the message read from the body.
     */
    private fun getErrorTypeFromStatusCode(errorCode: Int?): SignInErrorType =
        when (errorCode) {
            401 -> SignInErrorType.AUTHENTICATION_ERROR
            403 -> SignInErrorType.ACCOUNT_LOCKED_ERROR
            404 -> SignInErrorType.USER_NOT_FOUND_ERROR
            500 -> SignInErrorType.SERVER_ERROR
            else -> SignInErrorType.FAILURE_WITH_ERROR_MESSAGE
        }

    /**
     * Builds a form-encoded token-exchange POST to the access token URL. The stored ACCESS_TOKEN
     * is the subject token, and the requested token type is code.
     */
    private fun createAuthCodeHttpRequest(
        clientId: String,
        redirectUri: String,
    ): BBCHttpRequest<ByteArray> {
        val accessToken = store.retrieveObjectForClass("ACCESS_TOKEN", AccessToken::class.java)?.tokenValue.toString()
        val accessTokenUrl = idctaConfigRepo.getLastKnownEndpoints().getAccessTokenUrl()

        val body =
            "client_id=$clientId" +
                "&grant_type=urn:ietf:params:oauth:grant-type:token-exchange" +
                "&requested_token_type=code" +
                "&redirect_uri=$redirectUri" +
                "&subject_token=$accessToken" +
                "&subject_token_type=urn:ietf:params:oauth:token-type:access_token"

        return BBCHttpRequestBuilder
            .to(accessTokenUrl)
            .withMethod("POST")
            .withHeader("Content-Type", "application/x-www-form-urlencoded")
            .withPostBody(body)
            .build()
    }

    /**
     * The code and verifier go in a JSON body. clientId, realm, the optional marketingOptIn and
     * scope go in the query string in that order. Example: with marketingOptIn true and scope s,
     * the URL ends ?clientId=<id>&realm=NMARealm&marketingOptIn=true&scope=s.
     */
    private fun createTokenExchangeHTTPRequest(
        authResponse: AuthResponse,
        codeVerifier: String,
        scope: String,
    ): BBCHttpRequest<ByteArray> {
        val body = JSONObject()
        body.put("code", authResponse.code)
        body.put("code_verifier", codeVerifier)

        val baseUrl = idctaConfigRepo.getLastKnownFederatedEndpoints().getCallbackEndpoint()
        val realm = "NMARealm"
        val clientId = authConfigClientId
        var url = "$baseUrl?clientId=$clientId&realm=$realm"
        // marketingOptIn is added only when the auth response carries one.
        authResponse.marketingOptIn?.let { url = "$url&marketingOptIn=$it" }
        url = "$url&scope=$scope"
        val headers =
            mapOf(
                "Content-Type" to "application/json",
                "x-app-name" to "authtoolkit-android",
                "x-app-version" to "25.9.0",
            )
        return BBCHttpRequestBuilder
            .to(url)
            .withMethod("POST")
            .withHeaders(headers)
            .withPostBody(body.toString())
            .build()
    }

    /**
     * The tokens travel as cookies, not in the body. With an access token the header is
     * ckns_atkn=A; ckns_rtkn=R; without one it is just ckns_rtkn=R.
     */
    private fun createTokenRefreshHTTPRequest(
        refreshToken: RefreshToken,
        accessToken: AccessToken?,
        activeProfileId: ActiveProfileId?,
        scope: String,
        refreshTokenClientId: String?,
    ): BBCHttpRequest<ByteArray> {
        var param = "ckns_rtkn=${refreshToken.tokenValue}"
        accessToken?.let {
            param = "ckns_atkn=${it.tokenValue}; $param"
        }
        val headers =
            mapOf(
                "Cookie" to param,
                "Accept" to "application/json",
                "x-app-name" to "authtoolkit-android",
                "x-app-version" to "25.9.0",
            )

        val realm = "NMARealm"
        // clientId can differ from cassoClientId, which is always authConfigClientId.
        val clientId = refreshTokenClientId ?: authConfigClientId
        var url = idctaConfigRepo.getLastKnownNmaEndpoints().getRefreshUrl() + "?clientId=$clientId&realm=$realm&cassoClientId=$authConfigClientId"
        // profileId is added only for an active profile. scope always comes last.
        activeProfileId?.let { url += "&profileId=${it.value}" }
        url += "&scope=$scope"

        return BBCHttpRequestBuilder
            .to(url)
            .withMethod("GET")
            .withHeaders(headers)
            .build()
    }

    private fun nativeSignInRequest(
        username: String,
        password: String,
        authorizeURL: String,
    ): BBCHttpRequest<ByteArray> {
        val headers =
            mapOf(
                "Accept" to "application/json",
                "Content-Type" to "application/json",
            )

        // Username and password go as a JSON body, and the Accept header asks for a JSON reply,
        // which AuthoriseSuccessCallback parses.
        val body = JSONObject()
        body.put("username", username)
        body.put("password", password)

        return BBCHttpRequestBuilder
            .to(authorizeURL)
            .withMethod("POST")
            .withHeaders(headers)
            .withPostBody(body.toString())
            .build()
    }

    /**
     * Each of the four fields is required: a missing one throws JSONException. expires_in stays a
     * string until storeTokens converts it.
     */
    private fun parseAuthTokenJSONResponse(response: String): FederatedAuthTokens {
        val jsonObject = JSONObject(response)
        val accessToken = jsonObject.getString("access_token")
        val idToken = jsonObject.getString("id_token")
        val refreshToken = jsonObject.getString("refresh_token")
        val expiresIn = jsonObject.getString("expires_in")
        return FederatedAuthTokens(accessToken, idToken, refreshToken, expiresIn)
    }

    /**
     * Refresh replies nest the same four fields under a tokens object. Turning that object back
     * into a string lets the exchange parser be reused.
     */
    private fun parseAuthTokenJSONResponseForRefresh(response: String): FederatedAuthTokens {
        val tokens = JSONObject(response).getJSONObject("tokens").toString()
        return parseAuthTokenJSONResponse(tokens)
    }

    private fun parseAuthCodeJSONResponse(response: String): String {
        val jsonObject = JSONObject(response)
        return jsonObject.getString("access_token")
    }

    /**
     * Builds and saves the AuthenticationTokens bundle, and returns it on success. It fails when
     * no userCore can be found or when the storage write fails.
     */
    private fun storeTokens(
        tokens: FederatedAuthTokens,
        userDetails: UserDetails?,
        authenticationTokensStorage: AuthenticationTokensStorage,
        refreshTokenClientId: String?,
    ): Result<AuthenticationTokens> {
        // One timestamp gives both the expiry base and the stored refresh time. Example: now =
        // 1,000,000 ms and expires_in "3600" give expiryTime 4,600,000 for the access and ID
        // tokens alike.
        val tokenRefreshTimestamp = TokenRefreshTimestamp(clock.currentTimeMillis())
        val expiryTime = tokenRefreshTimestamp.value + tokens.expiresInSeconds.toExpiresInMilliseconds()
        val accessToken = AccessToken(tokens.accessToken, expiryTime = expiryTime)
        val idToken = IDToken(tokens.idToken, expiryTime = expiryTime)
        val refreshToken = RefreshToken(tokens.refreshToken)
        val refreshTokenClientIdToStore = RefreshTokenClientId(refreshTokenClientId)
        // Details parsed from the response body come first. The ID token is decoded only when the
        // body gives none.
        val details: UserDetails? =
            userDetails ?: userDetailsExtractor.extract(idToken.tokenValue)

        val userCore =
            details?.userCore ?: return Result.failure(Exception())

        val analyticsPseudonym: String? =
            details.analyticsPseudonym

        // A hashed user ID is stored only when personalisation is enabled and a pseudonym exists.
        // Otherwise the wrapper holds null.
        val comscoreHashedUserID: ComscoreHashedUserID? =
            if (userCore.enablePersonalisation() && analyticsPseudonym != null) {
                ComscoreHashedUserID(analyticsPseudonym)
            } else {
                ComscoreHashedUserID(null)
            }

        val authTokens =
            AuthenticationTokens(
                accessToken,
                idToken,
                refreshToken,
                tokenRefreshTimestamp,
                userCore,
                comscoreHashedUserID,
                refreshTokenClientIdToStore,
            )
        // A successful write returns the bundle. A failed write falls through to a new generic
        // Exception, and the StorageException is not passed on.
        storeAuthTokens(authenticationTokensStorage, authTokens)
            .onSuccess { return Result.success(authTokens) }

        return Result.failure(Exception())
    }

    private fun storeAuthTokens(
        authenticationTokensStorage: AuthenticationTokensStorage,
        authTokens: AuthenticationTokens,
    ): Result<Unit> {
        // Only a StorageException from the write becomes a failure Result. Any other exception
        // reaches the caller's catch.
        try {
            authenticationTokensStorage.storeAuthenticationTokensForResult(authTokens).getValueOrThrow()
            return Result.success(Unit)
        } catch (exception: StorageException) {
            return Result.failure(exception)
        }
    }
}

/**
 * Turns an expires_in value in seconds into milliseconds. Example: "3600" gives 3,600,000. A
 * non-numeric or empty string falls back to two hours, 7,200,000.
 */
internal fun String.toExpiresInMilliseconds(): Long {
    val defaultExpiresIn = 2 * 60 * 60 * 1000L
    return toLongOrNull()?.times(1000) ?: defaultExpiresIn
}
