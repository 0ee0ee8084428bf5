/*
 * Fluent builder for BBCHttpRequest. to starts a byte-array GET for a URL, and from seeds every
 * field from an existing request. The with methods change headers, method or body, and build
 * copies the headers into a new map while passing the other fields through. No method here changes
 * decorators, timeout, response processing, User-Agent, valid codes or cache policy, so these come
 * from the defaults or from the copied request.
 */
package uk.co.quarator.httpclient.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.quarator.httpclient.processors.BBCHttpResponseProcessor;
import uk.co.quarator.httpclient.processors.BBCHttpResponseProcessorChain;
import uk.co.quarator.httpclient.useragent.UserAgent;

/**
 * A GET of the raw bytes unless told otherwise. from(request) starts from a copy of an existing
 * request, so headers can be added to it.
 */
public final class BBCHttpRequestBuilder<RESPONSE_TYPE> {

    private final String url;
    /**
     * Copied on build, so adding headers afterwards does not change requests already built.
     */
    private final Map<String, String> headers = new HashMap<>();
    private String method = "GET";
    private String postBody;
    private List<BBCHttpRequestDecorator> decorators = new ArrayList<>();
    /**
     * Starts at BBCHttpRequest.TIMEOUT_NOT_SET; no setter here changes it.
     */
    private long timeout = BBCHttpRequest.TIMEOUT_NOT_SET;
    /**
     * An empty processor list typed byte[], so a fresh request's response object is the raw bytes.
     */
    private BBCHttpResponseProcessorChain<?> responseProcessorChain =
            new BBCHttpResponseProcessorChain<byte[]>(new ArrayList<BBCHttpResponseProcessor<?, ?>>());
    /**
     * userAgent and validStatusCodes start null and cachePolicy 0 unless from copies them.
     */
    private UserAgent userAgent;
    private List<Integer> validStatusCodes;
    private int cachePolicy;

    private BBCHttpRequestBuilder(String url) {
        this.url = url;
    }

    public static BBCHttpRequestBuilder<byte[]> to(String url) {
        return new BBCHttpRequestBuilder<>(url);
    }

    public static <RESPONSE_TYPE> BBCHttpRequestBuilder<RESPONSE_TYPE> from(BBCHttpRequest<RESPONSE_TYPE> request) {
        // The builder keeps the request's URL, which no method here can change.
        BBCHttpRequestBuilder<RESPONSE_TYPE> builder = new BBCHttpRequestBuilder<>(request.url);
        // Copied into the builder's own map, so withHeader leaves the source request's headers
        // alone.
        builder.headers.putAll(request.headers);
        builder.method = request.method;
        builder.postBody = request.postBody;
        // The decorator list is taken by reference, as are the processor chain and the status code
        // list, and build passes them on unchanged.
        builder.decorators = request.decorators;
        builder.timeout = request.timeout;
        builder.responseProcessorChain = request.responseProcessorChain;
        builder.userAgent = request.userAgent;
        builder.validStatusCodes = request.validStatusCodes;
        builder.cachePolicy = request.cachePolicy;
        return builder;
    }

    public BBCHttpRequestBuilder<RESPONSE_TYPE> withHeader(String name, String value) {
        // put replaces, so a name given twice keeps the last value; names are case-sensitive, so
        // "Accept" and "accept" both stay.
        headers.put(name, value);
        return this;
    }

    public BBCHttpRequestBuilder<RESPONSE_TYPE> withHeaders(Map<String, String> headers) {
        // Same last-wins rule per name; the given map itself is not kept.
        this.headers.putAll(headers);
        return this;
    }

    public BBCHttpRequestBuilder<RESPONSE_TYPE> withMethod(String method) {
        // Any string is taken as given; nothing checks that it is a known HTTP method.
        this.method = method;
        return this;
    }

    public BBCHttpRequestBuilder<RESPONSE_TYPE> withPostBody(String postBody) {
        // Setting a body does not switch the method, so a POST also needs withMethod.
        this.postBody = postBody;
        return this;
    }

    public BBCHttpRequest<RESPONSE_TYPE> build() {
        // Each build gets its own header map, so one builder can produce several requests.
        return new BBCHttpRequest<>(url, new HashMap<>(headers), method, postBody, decorators, timeout,
                responseProcessorChain, userAgent, validStatusCodes, cachePolicy);
    }
}
