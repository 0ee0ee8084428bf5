/*
 * Builds a RemoteConfig for one file under a base URL, wiring in a new AsyncHttpClient every time.
 */
package uk.co.quarator.echo.factory;

import uk.co.quarator.echo.network.AsyncHttpClient;
import uk.co.quarator.echo.remote.RemoteConfig;

public class RemoteConfigFactory {

    /**
     * Each RemoteConfig gets its own client, because it becomes that client's only callback.
     */
    public static RemoteConfig create(String baseUrl, String filename) {
        return new RemoteConfig(new AsyncHttpClient(), baseUrl, filename);
    }
}
