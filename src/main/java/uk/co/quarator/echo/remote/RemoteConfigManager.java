/*
 * Keeps one process-wide instance that owns the producer and masterbrand remote configs and
 * answers lookups from them. init must run before getInstance; it builds both configs from the
 * given settings and fills in defaults for missing entries. runFetchConfigSchedule refetches both
 * on one background thread at a fixed rate. Lookups upper-case their key and throw
 * RuntimeException when data has not arrived yet or the key is unknown.
 */
package uk.co.quarator.echo.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.quarator.echo.factory.RemoteConfigFactory;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class RemoteConfigManager {

    /**
     * This single thread runs the fetch schedule; destroy shuts it down.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private static RemoteConfigManager remoteConfigManager;
    private List<RemoteConfig> remoteConfigs = new ArrayList();

    private RemoteConfig producerConfig;
    private RemoteConfig masterbrandConfig;

    private RemoteConfigManager(HashMap<String, String> configs) throws RuntimeException {

        // Each setting falls back to a default when it is missing or empty.
        String remoteConfigUrlStr = configs.get("remote_config_url");
        if (StringUtils.isNullOrEmpty(remoteConfigUrlStr)) remoteConfigUrlStr = "https://config-host.example/analytics-remote-config/";

        String producerFilenameStr = configs.get("producer_config_filename");
        if (StringUtils.isNullOrEmpty(producerFilenameStr)) producerFilenameStr = "producers.json";

        String masterbrandFilenameStr = configs.get("masterbrand_config_filename");
        if (StringUtils.isNullOrEmpty(masterbrandFilenameStr)) masterbrandFilenameStr = "masterbrands.json";

        // Both configs share the base URL and differ only in filename.
        this.producerConfig = RemoteConfigFactory.create(remoteConfigUrlStr, producerFilenameStr);
        this.masterbrandConfig = RemoteConfigFactory.create(remoteConfigUrlStr, masterbrandFilenameStr);

        // fetchConfig walks this list, so the producer fetch is started before the masterbrand
        // one.
        this.remoteConfigs.add(this.producerConfig);
        this.remoteConfigs.add(this.masterbrandConfig);
    }

    /**
     * This throws until init has run, and again after destroy.
     */
    public static RemoteConfigManager getInstance() {
        if (remoteConfigManager == null) {
            throw new RuntimeException("RemoteConfigManager not initialised.");
        }

        return remoteConfigManager;
    }

    public static void init(HashMap<String, String> configs) {
        // Calling init again replaces the instance and ends the schedule the old one started.
        destroy();
        remoteConfigManager = new RemoteConfigManager(configs);
    }

    /**
     * Ends the instance's fetch schedule and drops the instance.
     */
    public static void destroy() {
        if (remoteConfigManager != null) {
            remoteConfigManager.executorService.shutdownNow();
            remoteConfigManager = null;
        }
    }

    /**
     * The first fetch runs at once, then every delay milliseconds. delay must be non-null and
     * positive, or scheduling fails.
     */
    public void runFetchConfigSchedule(Integer delay) {
        executorService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // The catch keeps the schedule alive, because a periodic task that throws is never
                // run again.
                try {
                    RemoteConfigManager.getInstance().fetchConfig();
                } catch (RuntimeException e) {
                    EchoDebug.reportError(e, true);
                }
            }
        }, 0, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Each fetch only starts a GET; the maps update later, when the responses arrive.
     */
    public void fetchConfig() throws RuntimeException {
        for (RemoteConfig remoteConfig : this.remoteConfigs) {
            remoteConfig.fetchConfig();
        }
    }

    /**
     * The name is upper-cased before lookup, so "bbc_one" matches key "BBC_ONE", and a null name
     * becomes "" and is reported as not found. Missing data is checked before the key. A stored
     * "12" returns 12, and a non-numeric value is rethrown with the original name.
     */
    public Integer getProducer(String producerName) throws RuntimeException {
        String producer = "";
        if (producerName != null) producer = producerName.toUpperCase(Locale.ROOT);

        if (this.producerConfig == null || this.producerConfig.isEmpty()) {
            throw new RuntimeException("No producer data found. Please fetch remote config.");
        }

        if (producer.isEmpty() || !this.producerConfig.getConfig().containsKey(producer)) {
            throw new RuntimeException("Producer not found in remote config.");
        }

        try {
            return Integer.parseInt(this.producerConfig.getConfig().get(producer));
        } catch (RuntimeException e) {
            throw new RuntimeException("Error occurred while trying to parse producer ID for " + producerName);
        }
    }

    /**
     * Same key rules as getProducer, but the stored value is returned as is. The error message
     * separates an empty key from an unknown one.
     */
    public String getProducerByMasterbrand(String masterbrand) throws RuntimeException {
        String masterbrandKey = "";
        if (masterbrand != null) masterbrandKey = masterbrand.toUpperCase(Locale.ROOT);

        if (this.masterbrandConfig == null || this.masterbrandConfig.isEmpty()) {
            throw new RuntimeException("No masterbrand data found. Please fetch remote config.");
        }

        if (masterbrandKey.isEmpty() || !this.masterbrandConfig.getConfig().containsKey(masterbrandKey)) {
            String message = "Masterbrand: " + masterbrandKey + "  not found in remote config.";
            if (masterbrandKey.isEmpty()) {
                message = "No masterbrand provided, cannot perform lookup.";
            }
            throw new RuntimeException(message);
        }

        return this.masterbrandConfig.getConfig().get(masterbrandKey);
    }

    /**
     * Lets callers check for loaded data first instead of catching the lookup exceptions.
     */
    public boolean hasProducerConfig() {
        if (this.producerConfig == null || this.producerConfig.isEmpty()) return false;
        return true;
    }

    public boolean hasMasterbrandConfig() {
        if (this.masterbrandConfig == null || this.masterbrandConfig.isEmpty()) return false;
        return true;
    }

}
