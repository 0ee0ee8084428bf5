package uk.co.quarator.echo.delegate.spring;

import android.content.Context;

import de.spring.mobile.SpringStreams;
import de.spring.mobile.Stream;
import de.spring.mobile.StreamAdapter;

import java.util.HashMap;

/**
 * The Kantar SpringStreams calls SpringDelegate makes, in one place. A null collector URL keeps
 * the SDK's own.
 */
public class SpringStreamsWrapper {

    private final SpringStreams springStreams;

    public SpringStreamsWrapper(String siteCode, String appName, Context context, String collectorUrl) {
        springStreams = new SpringStreams(siteCode, appName, context, collectorUrl);
    }

    void setOfflineMode(boolean offlineMode) {
        springStreams.setOfflineMode(offlineMode);
    }

    Stream track(StreamAdapter adapter, HashMap<String, Object> attributes) {
        return springStreams.track(adapter, attributes);
    }
}
