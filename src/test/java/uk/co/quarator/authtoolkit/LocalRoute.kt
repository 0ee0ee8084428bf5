/*
 * Wraps a real BBCHttpClient and rebuilds every request, whether sent by callback or made
 * synchronously, on the mock server's origin before handing it on.
 */
package uk.co.quarator.authtoolkit

import okhttp3.mockwebserver.MockWebServer
import uk.co.quarator.httpclient.BBCHttpClient
import uk.co.quarator.httpclient.BBCHttpClientResult
import uk.co.quarator.httpclient.BBCHttpTask
import uk.co.quarator.httpclient.request.BBCHttpRequest
import uk.co.quarator.httpclient.request.BBCHttpRequestBuilder

/**
 * The test setting that points the toolkit's hosts at a local server: every request keeps its
 * path, method, headers and body, and goes to the server instead.
 */
class LocalRoute(private val client: BBCHttpClient, private val server: MockWebServer) : BBCHttpClient {
    override fun <T> sendRequest(request: BBCHttpRequest<T>, success: BBCHttpClient.SuccessCallback<T>, error: BBCHttpClient.ErrorCallback): BBCHttpTask =
        client.sendRequest(local(request), success, error)

    override fun <T> makeRequest(request: BBCHttpRequest<T>): BBCHttpClientResult<T> = client.makeRequest(local(request))

    @Suppress("UNCHECKED_CAST")
    private fun <T> local(request: BBCHttpRequest<T>): BBCHttpRequest<T> {
        val url = java.net.URL(request.url)
        val builder = BBCHttpRequestBuilder.to(server.url(url.file).toString())
            .withMethod(request.method).withHeaders(request.headers)
        // The post body is copied only when the request has one.
        request.postBody?.let { builder.withPostBody(it) }
        // The unchecked cast returns the rebuilt request under the caller's T.
        return builder.build() as BBCHttpRequest<T>
    }
}
