/*
 * Outcome of a blocking request, built only through success or failure, so its type and payload
 * always agree.
 */
package uk.co.quarator.httpclient;

/**
 * Either a response (SUCCESS) or an error (FAILURE); the other one is null.
 */
public final class BBCHttpClientResult<RESPONSE_TYPE> {

    /**
     * Check this before reading the payload: getResponse is null on FAILURE, and getError is null
     * on SUCCESS.
     */
    public enum Type {
        SUCCESS,
        FAILURE
    }

    private final Type type;
    private final BBCHttpResponse<RESPONSE_TYPE> response;
    private final BBCHttpClientError error;

    /**
     * Private, so the two factories are the only way in and a SUCCESS can never carry an error.
     */
    private BBCHttpClientResult(Type type, BBCHttpResponse<RESPONSE_TYPE> response, BBCHttpClientError error) {
        this.type = type;
        this.response = response;
        this.error = error;
    }

    /**
     * Sets only the response; the error stays null.
     */
    public static <RESPONSE_TYPE> BBCHttpClientResult<RESPONSE_TYPE> success(BBCHttpResponse<RESPONSE_TYPE> response) {
        return new BBCHttpClientResult<>(Type.SUCCESS, response, null);
    }

    /**
     * Sets only the error; the response stays null.
     */
    public static <RESPONSE_TYPE> BBCHttpClientResult<RESPONSE_TYPE> failure(BBCHttpClientError error) {
        return new BBCHttpClientResult<>(Type.FAILURE, null, error);
    }

    public Type getType() {
        return type;
    }

    public BBCHttpResponse<RESPONSE_TYPE> getResponse() {
        return response;
    }

    public BBCHttpClientError getError() {
        return error;
    }
}
