/*
 * Immutable description of a failed request: a code, a message and, sometimes, the response.
 */
package uk.co.quarator.httpclient;

/**
 * The response is attached only when the server answered, for example with a status code the
 * request does not accept.
 */
public final class BBCHttpClientError {

    private final int code;
    private final String message;
    /**
     * Wildcard-typed because an error is not tied to the request's response type; null when no
     * response exists.
     */
    private final BBCHttpResponse<?> response;

    /**
     * Leaves the response null, for failures that got no answer from a server.
     */
    public BBCHttpClientError(int code, String message) {
        this(code, message, null);
    }

    public BBCHttpClientError(int code, String message, BBCHttpResponse<?> response) {
        this.code = code;
        this.message = message;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public BBCHttpResponse<?> getResponse() {
        return response;
    }
}
