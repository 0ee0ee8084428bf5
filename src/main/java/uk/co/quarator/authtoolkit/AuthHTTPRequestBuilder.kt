/*
 * Turns a request plus auth metadata into a new request with the same response type.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder
import uk.co.quarator.iDAuth.AuthorizedRequestMetadata

/**
 * Copies a request and adds the signed-in user's credentials to it.
 */
class AuthHTTPRequestBuilder {
    /**
     * Only metadata.headers are added; everything else comes from the request passed in.
     */
    fun <T> buildRequestWithRequest(request: BBCHttpRequest<T>, metadata: AuthorizedRequestMetadata): BBCHttpRequest<T> =
        BBCHttpRequestBuilder.from(request).withHeaders(metadata.headers).build()
}
