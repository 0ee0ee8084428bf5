/*
 * Holder of one HTTP response: raw bytes, status code, headers and the processed object, in public
 * final fields whose array and map contents can still change.
 */
package uk.co.quarator.httpclient;

import java.util.HashMap;

public final class BBCHttpResponse<RESPONSE_TYPE> {

    public final byte[] responseData;
    /**
     * The code as received; whether it counts as success depends on the status codes the request
     * accepts.
     */
    public final int responseCode;
    /**
     * One value per header name.
     */
    public final HashMap<String, String> responseHeaders;
    /**
     * The raw bytes after the request's response processor chain.
     */
    public final RESPONSE_TYPE responseObject;

    /**
     * Stores the given references as they are, without copying bytes or headers.
     */
    public BBCHttpResponse(byte[] responseData,
                           int responseCode,
                           HashMap<String, String> responseHeaders,
                           RESPONSE_TYPE responseObject) {
        this.responseData = responseData;
        this.responseCode = responseCode;
        this.responseHeaders = responseHeaders;
        this.responseObject = responseObject;
    }
}
