/*
 * Translates a request object into an OkHttp Request, supplying the User-Agent, HTTP method, body
 * and cache control. performRequest calls isValidUrl and canHandleRequestMethod first and only
 * then adaptRequest, which depends on both checks having passed.
 */
package uk.co.quarator.httpclient.bbchttpclient.okclient;

import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import uk.co.quarator.httpclient.request.BBCHttpRequest;
import uk.co.quarator.httpclient.useragent.UserAgent;

class OkHttpRequestAdapter {

    private final BBCHttpRequest<?> request;
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("application/text; charset=utf-8");
    private UserAgent userAgent;

    OkHttpRequestAdapter(BBCHttpRequest<?> request, UserAgent userAgent) {
        this.request = request;
        this.userAgent = userAgent;
    }

    /**
     * Matching is exact and case-sensitive: "get" or "PUT" return false and the request fails
     * before being sent.
     */
    boolean canHandleRequestMethod() {
        switch (request.method) {
            case "GET":
                return true;
            case "POST":
                return true;
            case "DELETE":
                return true;
        }

        return false;
    }

    boolean isValidUrl() {
        return HttpUrl.parse(request.url) != null;
    }

    Request adaptRequest() {

        // url() throws on an unparseable URL, which is why isValidUrl has to be checked first.
        final Request.Builder builder = new Request.Builder().url(request.url);

        addRequestHeadersFromBuilder(builder);

        // A user agent set on the request takes precedence over the client-wide one, and it is
        // added after the request's own headers.
        if (request.userAgent != null) {
            addRequestHeader(builder, USER_AGENT_HEADER, request.userAgent.toString());
        } else {
            addRequestHeader(builder, USER_AGENT_HEADER, userAgent.toString());
        }
        setRequestMethod(builder);
        setCachePolicy(builder);

        return builder.build();
    }

    private void addRequestHeadersFromBuilder(Request.Builder builder) {
        if (request.headers.size() > 0) {
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                addRequestHeader(builder, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * addHeader appends rather than replaces, so repeated names each produce a separate header
     * line.
     */
    private void addRequestHeader(Request.Builder builder, String name, String value) {
        builder.addHeader(name, value);
    }

    /**
     * A method outside the three cases would leave the builder's default GET; performRequest
     * rejects such methods beforehand.
     */
    private void setRequestMethod(Request.Builder builder) {
        switch (request.method) {
            case "GET":
                builder.get();
                break;
            case "POST":
                // The body is created with no media type, so OkHttp adds no Content-Type for it.
                builder.post(RequestBody.create(null, request.postBody));
                break;
            case "DELETE":
                builder.delete();
                break;
        }
    }

    private void setCachePolicy(Request.Builder builder) {
        // 2 forces the cache, 1 forces the network; other values leave the default
        switch (request.cachePolicy) {
            case 2:
                builder.cacheControl(CacheControl.FORCE_CACHE);
            break;
            case 1:
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            break;
        }
    }
}
