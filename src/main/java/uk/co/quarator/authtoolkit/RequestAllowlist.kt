/*
 * Decides whether a request may carry the user's token.
 */
package uk.co.quarator.authtoolkit

import uk.co.quarator.httpclient.request.BBCHttpRequest

interface RequestAllowlist {
    fun shouldAllowRequest(request: BBCHttpRequest<*>): Boolean
}

/**
 * Tokens only travel over HTTPS.
 */
class HTTPSRequestAllowlist : RequestAllowlist {
    override fun shouldAllowRequest(request: BBCHttpRequest<*>): Boolean =
        request.url?.startsWith("https://", ignoreCase = true) == true
}
