/*
 * Describes one HTTP request in final fields: target, method, headers, body, decorators, user
 * agent, cache policy, timeout, accepted status codes, and the processor chain that turns response
 * bytes into a result. Only code in this package can create one, through the package-private
 * constructor. Equality and hashing cover every field, so two requests are equal only when all
 * settings, the processor chain included, match.
 */
package uk.co.quarator.httpclient.request;

import java.util.List;
import java.util.Map;

import uk.co.quarator.httpclient.processors.BBCHttpResponseProcessorChain;
import uk.co.quarator.httpclient.useragent.UserAgent;

public final class BBCHttpRequest<RESPONSE_TYPE> {

    /**
     * Sentinel for the timeout field; hasTimeout treats this value, and any negative value, as no
     * timeout.
     */
    public static final long TIMEOUT_NOT_SET = 0;
    public final String url;
    public final String method;
    public final Map<String, String> headers;
    public final List<BBCHttpRequestDecorator> decorators;
    public final UserAgent userAgent;
    public final int cachePolicy;
    public final String postBody;
    public final long timeout;
    public final List<Integer> validStatusCodes;
    /**
     * Wildcard-typed, so this class does not tie the chain's output to RESPONSE_TYPE; callers that
     * build the request must keep the two matched.
     */
    public final BBCHttpResponseProcessorChain<?> responseProcessorChain;

    /**
     * Parameter order differs from field order (headers comes before method), so callers must
     * follow this signature. The collections are stored as given, not copied.
     */
    BBCHttpRequest(String url,
                   Map<String, String> headers,
                   String method,
                   String postBody,
                   List<BBCHttpRequestDecorator> decorators,
                   long timeout,
                   BBCHttpResponseProcessorChain<?> responseProcessorChain,
                   UserAgent userAgent,
                   List<Integer> validStatusCodes,
                   int cachePolicy
    ) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.userAgent = userAgent;
        this.postBody = postBody;
        this.decorators = decorators;
        this.cachePolicy = cachePolicy;
        this.timeout = timeout;
        this.validStatusCodes = validStatusCodes;
        this.responseProcessorChain = responseProcessorChain;
    }

    public boolean hasTimeout() {
        // Only strictly positive values count: 0 gives false, -1 gives false, 5000 gives true.
        return this.timeout > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BBCHttpRequest<?> that = (BBCHttpRequest<?>) o;
        if (timeout != that.timeout) return false;
        if (cachePolicy != that.cachePolicy) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        if (headers != null ? !headers.equals(that.headers) : that.headers != null) return false;
        if (method != null ? !method.equals(that.method) : that.method != null) return false;
        if (postBody != null ? !postBody.equals(that.postBody) : that.postBody != null) return false;
        if (userAgent != null ? !userAgent.equals(that.userAgent) : that.userAgent != null) return false;
        if (validStatusCodes != null ? !validStatusCodes.equals(that.validStatusCodes) : that.validStatusCodes != null)
            return false;
        if (decorators != null ? !decorators.equals(that.decorators) : that.decorators != null) return false;
        // Chain equality compares the processor lists, so it rests on each processor's own equals.
        return responseProcessorChain != null ? responseProcessorChain.equals(that.responseProcessorChain) : that.responseProcessorChain == null;
    }

    @Override
    public int hashCode() {
        int result = url != null ? url.hashCode() : 0;
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (postBody != null ? postBody.hashCode() : 0);
        // Folds the long timeout into an int by XOR-ing its high and low 32 bits, the same result
        // Long.hashCode gives.
        result = 31 * result + (int) (timeout ^ (timeout >>> 32));
        result = 31 * result + (userAgent != null ? userAgent.hashCode() : 0);
        result = 31 * result + (validStatusCodes != null ? validStatusCodes.hashCode() : 0);
        result = 31 * result + cachePolicy;
        result = 31 * result + (decorators != null ? decorators.hashCode() : 0);
        result = 31 * result + (responseProcessorChain != null ? responseProcessorChain.hashCode() : 0);
        return result;
    }
}
