/*
 * Holds one remote key-value config fetched from the base URL joined with a filename. The
 * constructor makes itself the client's callback and turns caching on. fetchConfig sends a GET,
 * and a successful reply is parsed from JSON into a map that replaces the previous one. Failures
 * are reported, not thrown, and leave the last good map in place.
 */
package uk.co.quarator.echo.remote;

import java.util.HashMap;

import uk.co.quarator.echo.delegate.bbc.eventmodel.BBCMessage;
import uk.co.quarator.echo.interfaces.AsyncHttpClientCallback;
import uk.co.quarator.echo.network.AsyncHttpClient;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.SerializationUtils;
import uk.co.quarator.echo.util.StringUtils;

public class RemoteConfig implements AsyncHttpClientCallback {

    private AsyncHttpClient client;
    private String remoteConfigUrl;
    private String configFilename;
    private HashMap<String, String> config;

    public RemoteConfig(AsyncHttpClient client, String remoteConfigUrl, String configFilename) {
        this.client = client;
        // The client has a single callback slot, so a client shared with another RemoteConfig
        // would send its results to whichever one registered last.
        this.client.setCallbackClass(this);
        this.client.setUseCache(true);
        this.remoteConfigUrl = remoteConfigUrl;
        this.configFilename = configFilename;
    }

    public boolean isEmpty() {
        if (config == null || config.isEmpty()) {
            return true;
        }
        return false;
    }

    public HashMap<String, String> getConfig() {
        return config;
    }

    /**
     * An empty or null body, or a body that fails to parse, keeps the previous map, so isEmpty
     * stays true until one fetch succeeds.
     */
    private void parseConfig(String rawConfig) {
        if (!StringUtils.isNullOrEmpty(rawConfig)) {
            try {
                this.config = SerializationUtils.jsonToHashMap(rawConfig);
            } catch (Exception e) {
                EchoDebug.reportError(new RuntimeException("Unable to parse remote config: " + e.getMessage()), false);
            }
        }
    }

    public void fetchConfig() {
        client.get(remoteConfigUrl + configFilename);
    }

    @Override
    public void onDataReceived(String data) {
        this.parseConfig(data);
    }

    @Override
    public void onError(String errorCode) {
        // errorCode is either "timeout" or a status such as "404"; it is "0" when no response was
        // received.
        String message = "Failed to fetch remote config from " + remoteConfigUrl + configFilename;
        if (errorCode.equals("timeout")) {
            EchoDebug.reportError(new RuntimeException(message + " request timed out"), false);
        } else {
            EchoDebug.reportError(new RuntimeException(message + " with status code: " + errorCode), false);
        }
    }

    @Override
    public void onError(String errorCode, BBCMessage message) {

    }

}
