/*
 * Receives an AsyncHttpClient request's outcome: body text, or an error code, optionally with a
 * message.
 */
package uk.co.quarator.echo.interfaces;

import uk.co.quarator.echo.delegate.bbc.eventmodel.BBCMessage;

public interface AsyncHttpClientCallback {
    void onDataReceived(String data);
    void onError(String errorCode);
    void onError(String errorCode, BBCMessage message);
}
