package uk.co.quarator.echo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import uk.co.quarator.echo.delegate.appsflyer.AppsFlyerDelegate;
import uk.co.quarator.echo.delegate.ati.AtiDelegate;
import uk.co.quarator.echo.delegate.ati.AtiTag;
import uk.co.quarator.echo.delegate.comscore.CSAppTag;
import uk.co.quarator.echo.delegate.comscore.ComScoreDelegate;
import uk.co.quarator.echo.delegate.spring.SpringDelegate;
import uk.co.quarator.echo.delegate.spring.SpringStreamsWrapper;
import uk.co.quarator.echo.device.DefaultDeviceDataProvider;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.device.EchoPreferencesRepository;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.Destination;
import uk.co.quarator.echo.enumerations.EchoDebugLevel;
import uk.co.quarator.echo.identity.UserPromiseHelper;
import uk.co.quarator.echo.interfaces.Broker;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.OnDemandInterface;
import uk.co.quarator.echo.interfaces.PlayerDelegate;
import uk.co.quarator.echo.remote.RemoteConfigManager;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.cleansing.LabelCleanser;

/**
 * Echo's entry point. It builds the config (each delegate's defaults, then the caller's map, then
 * any "echo.&lt;key&gt;" system property, so a run can point the collectors elsewhere), fixes the
 * device id, creates the delegates the config enables, and fans every event out to them, each
 * with its own copy of the labels, cleansed for the delegates that require it. AV positions are
 * in milliseconds.
 */
public class EchoClient implements OnDemandInterface {

    private static final String SETTINGS_PREFIX = "echo.";
    private static final int REMOTE_CONFIG_FETCH_INTERVAL_MS = 60 * 60 * 1000;

    private final HashMap<String, String> config;
    private final List<Delegate> delegates = new ArrayList<>();
    private final LabelCleanser labelCleanser = new LabelCleanser();
    private final String deviceId;
    private PlayerDelegate playerDelegate;
    private Media media;
    private Broker broker;

    public EchoClient(String appName, ApplicationType appType, String eventDomain, Context context,
                      HashMap<String, String> config, BBCUser user, Application application) {
        this.config = buildConfig(config);
        applyDebugLevel(this.config.get("debug"));

        EchoDeviceDataProvider device = new DefaultDeviceDataProvider(context, new EchoPreferencesRepository(context));
        deviceId = new UserPromiseHelper(device, null, false).setBbcUser(user).getDeviceId();

        RemoteConfigManager.init(this.config);
        RemoteConfigManager.getInstance().runFetchConfigSchedule(REMOTE_CONFIG_FETCH_INTERVAL_MS);

        AtiDelegate ati = null;
        if (!"false".equals(this.config.get("ati.enabled"))) {
            ati = new AtiDelegate(appName, appType, eventDomain, context, device, copy(this.config), new AtiTag());
            delegates.add(ati);
        }
        if ("true".equals(this.config.get("comscore.enabled")) && ComScoreDelegate.validateConfig(this.config)) {
            delegates.add(new ComScoreDelegate(appName, appType, eventDomain, context, device, new CSAppTag(), copy(this.config)));
        }
        if ("true".equals(this.config.get("barb.enabled")) && SpringDelegate.validateConfig(this.config, EchoDebug.DEBUG_ENABLED)) {
            SpringStreamsWrapper sensor = new SpringStreamsWrapper(this.config.get("barb.site_code"), appName, context, testUrl("/spring"));
            delegates.add(new SpringDelegate(null, sensor, device, copy(this.config)));
        }
        AppsFlyerDelegate appsFlyer = new AppsFlyerDelegate(copy(this.config), context, user);
        delegates.add(appsFlyer);

        Destination destination = destinationFor(this.config.get("destination"));
        for (Delegate delegate : delegates) {
            delegate.setDestination(destination);
            delegate.updateDeviceId(deviceId);
            delegate.updateBBCUserLabels(user);
            delegate.start();
        }
        if (ati != null) {
            appsFlyer.setATISessionID(ati.getATISessionID());
        }

        ForegroundCallbacks foreground = new ForegroundCallbacks();
        if (context instanceof Activity) {
            // Built from a running activity: the app is already in the foreground.
            foreground.onActivityStarted((Activity) context);
        }
        application.registerActivityLifecycleCallbacks(foreground);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void viewEvent(String counterName, HashMap<String, String> labels) {
        for (Delegate delegate : delegates) {
            boolean clean = delegate.requiresLabelCleansing();
            delegate.viewEvent(clean ? labelCleanser.cleanCountername(counterName) : counterName, labelsFor(delegate, labels));
        }
    }

    public void userActionEvent(String type, String name, HashMap<String, String> labels) {
        for (Delegate delegate : delegates) {
            delegate.userActionEvent(type, name, labelsFor(delegate, labels));
        }
    }

    public void addProperties(HashMap<String, String> properties) {
        for (Delegate delegate : delegates) {
            delegate.addProperties(labelsFor(delegate, properties));
        }
    }

    public void removeProperties(Set<String> keys) {
        for (Delegate delegate : delegates) {
            Set<String> delegateKeys = new HashSet<>();
            for (String key : keys) {
                delegateKeys.add(delegate.requiresLabelCleansing() ? labelCleanser.cleanLabelKey(key) : key);
            }
            delegate.removeProperties(delegateKeys);
        }
    }

    // AV: set the player delegate, player name and version before the media.

    public void setPlayerDelegate(PlayerDelegate playerDelegate) {
        this.playerDelegate = playerDelegate;
        for (Delegate delegate : delegates) {
            delegate.setPlayerDelegate(playerDelegate);
        }
    }

    public void setPlayerName(String name) {
        for (Delegate delegate : delegates) {
            delegate.setPlayerName(name);
        }
    }

    public void setPlayerVersion(String version) {
        for (Delegate delegate : delegates) {
            delegate.setPlayerVersion(version);
        }
    }

    /**
     * On-demand and downloaded media get an OnDemandBroker, which reports its heartbeats and the
     * end of the media back here.
     */
    public void setMedia(Media media) {
        if (broker != null) {
            broker.stop();
        }
        this.media = media;
        broker = media.isLive() ? null : new OnDemandBroker(playerDelegate, new Playhead(), media, this);
        for (Delegate delegate : delegates) {
            delegate.setBroker(broker);
            delegate.setMedia(media);
        }
    }

    public void setMediaLength(long length) {
        for (Delegate delegate : delegates) {
            delegate.setMediaLength(length);
        }
    }

    /**
     * The delegates see the media as not yet playing, so a first play is a play and a play after
     * buffering ends the buffering.
     */
    public void avPlayEvent(long position, HashMap<String, String> labels) {
        for (Delegate delegate : delegates) {
            delegate.avPlayEvent(position, labelsFor(delegate, labels));
        }
        media.setIsBuffering(false);
        media.setIsPlaying(true);
        if (broker != null) {
            broker.setPosition(position);
            broker.start();
        }
    }

    @Override
    public void avPauseEvent(long position, HashMap<String, String> labels) {
        stopBroker();
        for (Delegate delegate : delegates) {
            delegate.avPauseEvent(position, labelsFor(delegate, labels));
        }
        media.setIsPlaying(false);
    }

    public void avBufferEvent(long position, HashMap<String, String> labels) {
        stopBroker();
        for (Delegate delegate : delegates) {
            delegate.avBufferEvent(position, labelsFor(delegate, labels));
        }
        media.setIsBuffering(true);
        media.setIsPlaying(false);
    }

    public void avSeekEvent(long position, HashMap<String, String> labels) {
        if (broker != null) {
            broker.setPosition(position);
        }
        for (Delegate delegate : delegates) {
            delegate.avSeekEvent(position, labelsFor(delegate, labels));
        }
    }

    public void avEndEvent(long position, HashMap<String, String> labels) {
        stopBroker();
        for (Delegate delegate : delegates) {
            delegate.avEndEvent(position, labelsFor(delegate, labels));
        }
        media.setIsPlaying(false);
    }

    @Override
    public void avUserActionEvent(String category, String action, long position, HashMap<String, String> labels) {
        for (Delegate delegate : delegates) {
            delegate.avUserActionEvent(category, action, position, labelsFor(delegate, labels));
        }
    }

    private void stopBroker() {
        if (broker != null) {
            broker.stop();
        }
    }

    /**
     * A copy of the labels for one delegate: keys and values cleansed if it requires it, blank
     * ones dropped.
     */
    private HashMap<String, String> labelsFor(Delegate delegate, HashMap<String, String> labels) {
        if (labels == null || !delegate.requiresLabelCleansing()) {
            return copy(labels);
        }
        HashMap<String, String> clean = new HashMap<>();
        for (Map.Entry<String, String> label : labels.entrySet()) {
            String key = labelCleanser.cleanLabelKey(label.getKey());
            String value = key != null ? labelCleanser.cleanLabelValue(key, label.getValue()) : null;
            if (value != null) {
                clean.put(key, value);
            }
        }
        return clean;
    }

    private static HashMap<String, String> copy(HashMap<String, String> map) {
        return map != null ? new HashMap<>(map) : null;
    }

    private static HashMap<String, String> buildConfig(HashMap<String, String> callerConfig) {
        HashMap<String, String> merged = new HashMap<>();
        merged.putAll(AtiDelegate.getDefaultConfig());
        merged.putAll(ComScoreDelegate.getDefaultConfig());
        merged.putAll(SpringDelegate.getDefaultConfig());
        merged.put("ml_name", "echo_android");
        merged.put("ml_version", "20.3.1");
        if (callerConfig != null) {
            merged.putAll(callerConfig);
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(SETTINGS_PREFIX)) {
                merged.put(name.substring(SETTINGS_PREFIX.length()), System.getProperty(name));
            }
        }
        return merged;
    }

    /**
     * "info", "warn" or "error" turns debug logging on at that level; anything else leaves it off.
     */
    private static void applyDebugLevel(String debug) {
        for (EchoDebugLevel level : EchoDebugLevel.values()) {
            if (level.name().equals(debug == null ? null : debug.toUpperCase(Locale.ROOT))) {
                EchoDebug.level = level;
                EchoDebug.enable();
            }
        }
    }

    private static Destination destinationFor(String id) {
        for (Destination destination : Destination.values()) {
            if (destination.getId().equals(id)) {
                return destination;
            }
        }
        return Destination.DEFAULT;
    }

    /**
     * With test.enabled, collectors without a key of their own report to test.url plus a path,
     * as comScore does.
     */
    private String testUrl(String path) {
        String testUrl = config.get("test.url");
        return Boolean.parseBoolean(config.get("test.enabled")) && testUrl != null && !testUrl.isEmpty() ? testUrl + path : null;
    }

    /**
     * The app is in the foreground while any of its activities is started.
     */
    private class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
        private int started = 0;

        @Override
        public void onActivityStarted(Activity activity) {
            if (started++ == 0) {
                for (Delegate delegate : delegates) {
                    delegate.appForegrounded(null);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--started == 0) {
                for (Delegate delegate : delegates) {
                    delegate.appBackgrounded(null);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
