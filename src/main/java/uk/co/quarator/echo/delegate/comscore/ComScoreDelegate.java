/*
 * Adapts the generic analytics delegate interface to a comScore app tag, turning configuration,
 * label updates and events into calls on a CSAppTag that it receives already built. The
 * constructor derives the collection URL and sets the initial labels from a settings map, then
 * enables or disables the delegate. Events are sent only once the delegate is enabled and start()
 * has been called. View and user-action events first refresh the device labels for orientation and
 * screen reader, then pass one map holding the caller's labels, with the event name added, to the
 * tag. Player, media, AV and session features are accepted as no-ops.
 */
package uk.co.quarator.echo.delegate.comscore;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import uk.co.quarator.echo.BBCUser;
import uk.co.quarator.echo.EchoReportingProfiles;
import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.Destination;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.EchoEvent;
import uk.co.quarator.echo.enumerations.EchoProfileName;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.Orientation;
import uk.co.quarator.echo.enumerations.UserTokenState;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Broker;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.PlayerDelegate;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;
import uk.co.quarator.echo.util.cleansing.LabelValidator;

public class ComScoreDelegate implements Delegate {
    /**
     * Value written in place of a managed label that fails validation; it is also the starting
     * value of bbc_site.
     */
    public static final String INVALID_DATA_VALUE = "invalid-data";
    private static final String DOMAIN_SA = "sa.quarator.co.uk";
    private static final boolean COMSCORE_KEEP_ALIVE = false;
    ApplicationType appType;
    private Broker broker;
    /**
     * Starts true, so enable() called from the constructor does nothing unless the config turned
     * it off; disable() and eventsEnabled() read this flag.
     */
    private Boolean isEnabled = true;
    /**
     * Set once by start(); together with isEnabled it gates every view and user-action event.
     */
    private Boolean hasStartedAppTag = false;
    private Context context = null;
    private EchoCacheMode cacheMode = null;
    private CSAppTag appTag = null;
    private EchoDeviceDataProvider device = null;
    protected ArrayList<HashMap<String, String>> clips = new ArrayList<HashMap<String, String>>();
    private String storedPlayerName = null;
    private String storedPlayerVersion = null;

    /**
     * Mutates comscoreSettings: on return, "comscore.url" holds the full collection URL, not the
     * bare domain that was passed in.
     */
    public ComScoreDelegate(final String appName, final ApplicationType type, final String component, final Context context,
                            final EchoDeviceDataProvider device, final CSAppTag appTag, final HashMap<String, String> comscoreSettings) {
        this.appTag = appTag;
        this.device = device;
        this.appType = type;

        final String url = "https://sb." + comscoreSettings.get("comscore.url") + "/p2";
        comscoreSettings.put("comscore.url", url);

        final boolean testEnabled = Boolean.parseBoolean(comscoreSettings.get("test.enabled"));
        final String testUrl = comscoreSettings.get("test.url");
        // A test URL takes effect only when "test.enabled" parses as true and the URL is
        // non-empty. The real endpoint is kept as the comscore_endpoint label before the URL is
        // replaced with testUrl + "/comscore".
        if (testEnabled && testUrl != null && !testUrl.equals("")) {
            this.appTag.setLabel("comscore_endpoint", comscoreSettings.get("comscore.url"));
            comscoreSettings.put("comscore.url", testUrl + "/comscore");
        }

        // ns_site is only set when the final URL, possibly the test one, does not contain the SA
        // domain.
        if(isNotSADomain(comscoreSettings)) {
            this.appTag.setLabel("ns_site", comscoreSettings.get("comscore.site").trim());
        }
        this.appTag.setLabel("name", component);
        this.appTag.setLabel("app_name", appName);
        this.appTag.setLabel("app_type", type.toString()); // default to the delegateType - may be updated later

        this.appTag.setLabel("ns_ap_i3", "");

        // Because cacheMode starts null, setCacheMode forwards any non-null parsed mode to the tag
        // here.
        setCacheMode(EchoCacheMode.fromString(comscoreSettings.get("cache_mode")));

        if (comscoreSettings.containsKey("trace")) {
            this.appTag.setLabel("trace", comscoreSettings.get("trace"));
        }

        this.appTag.setLabel("ml_name", comscoreSettings.get("ml_name"));
        this.appTag.setLabel("ml_version", comscoreSettings.get("ml_version"));

        this.appTag.setLabel("bbc_site", INVALID_DATA_VALUE);

        // This local shadows the field. A missing "enabled" key means enabled, and any value other
        // than "true" (case-insensitive) means disabled.
        final Boolean isEnabled = comscoreSettings.get("enabled") != null ? Boolean.parseBoolean(comscoreSettings.get("enabled")) : true;
        // The customer ID on the tag is overwritten only by a non-empty setting.
        if (comscoreSettings.get("comscore.customer_id") != null && !comscoreSettings.get("comscore.customer_id").equals("")) {
            this.appTag.comscoreCustomerID = comscoreSettings.get("comscore.customer_id");
        }

        this.context = context;

        if (context != null) {
            this.appTag.packageIdentifier = context.getPackageName();
        }

        // Read after the test override, so the tag points at the test endpoint when one applies.
        this.appTag.comscoreURL = comscoreSettings.get("comscore.url");

        // Any failure while looking up the package version is swallowed and leaves
        // shortBundleVersion as it was.
        try {
            this.appTag.shortBundleVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final Exception e) {
            // there are no actions appropriate for this exception
        }


        // This must run last, because disable() clears the tag's cache, which only makes sense
        // once the tag has been configured.
        if (isEnabled) {
            this.enable();
        } else {
            this.disable();
        }
    }

    @Override
    public void enable() {
        // Runs only when moving from disabled (or null) to enabled. It re-applies any stored
        // player name and version on the way.
        if (this.isEnabled == null || !this.isEnabled) {
            this.isEnabled = true;

            if (this.storedPlayerName != null) {
                this.setPlayerName(this.storedPlayerName);
            }

            if (this.storedPlayerVersion != null) {
                this.setPlayerVersion(this.storedPlayerVersion);
            }
        }
    }

    @Override
    public void disable() {
        // Repeated calls return early. A null flag is treated as enabled, so media and the tag
        // cache are cleared before the flag is set to false.
        if (this.isEnabled != null && !this.isEnabled) {
            return;
        }

        this.clearMedia();
        this.appTag.clearCache();

        this.isEnabled = false;
    }

    @Override
    public void start() {
        // Does nothing while disabled, and only marks the start once; it sends nothing to the tag
        // itself.
        if (!this.isEnabled || this.hasStartedAppTag) {
            return;
        }
        this.hasStartedAppTag = true;
    }

    @Override
    public void setDestination(final Destination destination) {
        this.appTag.setLabel("bbc_destination", destination.getId());
    }

    @Override
    public void setProducer(final int producer) {
        this.appTag.setLabel("bbc_producer", String.valueOf(producer));
    }

    @Override
    public void setAppType(final ApplicationType newType) {
        this.appType = newType;
        this.appTag.setLabel("app_type", newType.toString());
    }

    /**
     * Skips the update when the mode is unchanged, which keeps the field and
     * appTag.offlineCacheMode equal.
     */
    @Override
    public void setCacheMode(final EchoCacheMode offlineCacheMode) {
        if (offlineCacheMode == this.cacheMode) {
            return;
        }
        this.appTag.offlineCacheMode = offlineCacheMode;
        this.cacheMode = offlineCacheMode;
    }

    private String prepareComScoreUrl(final HashMap<String, String> config) {
        return config.get("comscore.url").trim();
    }

    @Override
    public EchoCacheMode getCacheMode() {
        return this.cacheMode;
    }

    @Override
    public void flushCache() {
        this.appTag.flushCache();
    }

    @Override
    public void clearCache() {
        this.appTag.clearCache();
    }

    @Override
    public void setContentLanguage(final String locale) {
        this.appTag.setLabel("language", locale);
    }

    @Override
    public void setPlayerIsSubtitled(final boolean isSubtitled) {
        // no ComScore support
    }

    @Override
    public void setPlayerVolume(final int volume) {
        // no ComScore support
    }

    @Override
    public void setPlayerWindowState(final WindowState windowState) {
        // no ComScore support
    }

    @Override
    public void setPlayerIsPopped(final boolean isPopped) {
        // no ComScore support
    }

    @Override
    public void setPlayerName(final String name) {
        // no ComScore support
    }

    @Override
    public void setPlayerVersion(final String playerVersion) {
        // no ComScore support
    }

    /**
     * The profile's config is applied after the three comScore defaults, so any key it shares with
     * them wins.
     */
    public static HashMap<String, String> getDefaultConfig() {
        HashMap<String, String> defaultConfig = new HashMap<>();
        defaultConfig.put("comscore.enabled", "true");
        defaultConfig.put("comscore.url", "scorecardresearch.com");
        defaultConfig.put("comscore.site", "bbc");
        defaultConfig.putAll(EchoReportingProfiles.getConfigForProfile(EchoProfileName.PUBLIC_SERVICE));
        return defaultConfig;
    }

    /**
     * Checks a config before a delegate is built, reporting each problem through
     * EchoDebug.reportError.
     */
    public static boolean validateConfig(HashMap<String, String> config) {
        final String comscoreEnabledString = config.get("comscore.enabled");

        // An enabled flag that is neither "true" nor "false" (including a missing one) is reported
        // but does not make validation return false.
        if(!Boolean.toString(true).equals(comscoreEnabledString) && !Boolean.toString(false).equals(comscoreEnabledString)) {
            EchoDebug.reportError(new RuntimeException("Invalid Comscore Config" + " ComScore enabled flag must be '"+ true + "' or '" + false + "'. Not valid: '" + comscoreEnabledString + "'"), true);
        }

        final String comscoreUrl = config.get("comscore.url");
        if(comscoreUrl == null || comscoreUrl.trim().length() == 0) {
            EchoDebug.reportError(new RuntimeException("Invalid ComScore Config: " + "Invalid configuration for EchoConfigKeys.COMSCORE_URL: '" + comscoreUrl + "'"), true);
            return false;
        }
        // The site is required only for non-SA URLs. For example, a URL containing
        // "sa.quarator.co.uk" passes with no "comscore.site" at all.
        if(isNotSADomain(config)) {
            final String comscoreSite = config.get("comscore.site");
            if (comscoreSite == null || comscoreSite.trim().length() == 0) {
                EchoDebug.reportError(new RuntimeException("Invalid ComScore Config: " + "Invalid configuration for EchoConfigKeys.COMSCORE_SITE: '" + comscoreSite + "'"), true);
                return false;
            }
        }
        return true;
    }

    @Override
    public void addLabels(final HashMap<String, String> labels) {
        this.addProperties(labels);
    }

    /**
     * Labels and properties are the same thing for comScore: both go to the tag as one map through
     * setLabels.
     */
    @Override
    public void addProperties(final HashMap<String, String> properties) {
        this.appTag.setLabels(properties);
    }

    @Override
    public void addLabel(final String key, final String value) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void addProperty(final String key, final String value) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void removeLabels(final Set<String> labels) {
        this.removeProperties(labels);
    }

    /**
     * Removal is done by setting each key to null on the tag; an empty set changes nothing.
     */
    @Override
    public void removeProperties(final Set<String> labels) {
        for (final String prop : labels) {
            this.appTag.setLabel(prop, null);
        }
    }

    @Override
    public void removeLabel(final String key) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void removeProperty(final String key) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void setTraceId(final String uuid) {
        this.appTag.setLabel("trace", uuid);
    }

    @Override
    public void appForegrounded(final HashMap<String, String> custom) {
        this.appTag.onEnterForeground();
    }

    @Override
    public void appBackgrounded(final HashMap<String, String> custom) {
        this.appTag.onExitForeground();
    }

    /**
     * Replaces the persistent "name" label, the same one that viewEvent sets after each view.
     */
    @Override
    public void setCounterName(final String counterName) {
        // adds the given component name as a persistent field
        final HashMap<String, String> data = new HashMap<String, String>();
        data.put("name", counterName);

        this.addLabels(data);
    }

    /**
     * The same device ID is written under two label keys.
     */
    @Override
    public void updateDeviceId(final String deviceId) {
        this.appTag.setLabel("ns_alias", deviceId);
        this.appTag.setLabel("c12", deviceId);
    }

    @Override
    public void updateBBCUserLabels(final BBCUser bbcUser) {
        // A null or signed-out user loses both identity labels. A signed-in user gets bbc_identity
        // "1", and bbc_hid is cleared when the token has expired or the hashed ID is null or
        // empty.
        if (bbcUser == null || !bbcUser.isSignedIn()) {
            final Set<String> userLabels = new HashSet<String>();
            userLabels.add("bbc_identity");
            userLabels.add("bbc_hid");

            this.removeLabels(userLabels);
        } else {
            this.appTag.setLabel("bbc_identity", "1");

            if (bbcUser.getTokenState() == UserTokenState.EXPIRED) {
                this.appTag.setLabel("bbc_hid", null);
            } else {
                final String hashedId = bbcUser.getHashedId();
                this.appTag.setLabel("bbc_hid", !StringUtils.isNullOrEmpty(hashedId) ? hashedId : null);
            }
        }
    }

    /**
     * Invalid values are replaced with INVALID_DATA_VALUE rather than dropped, so the label key is
     * still sent.
     */
    @Override
    public void addManagedLabel(final ManagedLabel label, final String value) {

        // validate so we have sensible data for Comscore
        String val = !LabelValidator.isValidManagedLabel(label, value) ? INVALID_DATA_VALUE : value;

        this.appTag.setLabel(label.toString(), val);
    }

    @Override
    public void liveMediaUpdate(final Media media, final long position, final long timeShift) {
        // Android Comscore implementation doesn't use this feature
    }

    @Override
    public void liveEnrichmentFailed() {
        // Android Comscore implementation doesn't use this feature
    }

    @Override
    public void setMedia(final Media media) {
        // No native Comscore support
    }

    @Override
    public void clearMedia() {
        // No native Comscore support
    }

    @Override
    public void setMediaLength(long length) {
        // No native Comscore support
    }

    /**
     * Drops the event silently unless the delegate is both enabled and started.
     */
    @Override
    public void viewEvent(final String componentName, final HashMap<String, String> customLabels) {
        if (!this.eventsEnabled()) {
            return;
        }

        this.updatePersistentLabels();

        // The returned map is the caller's customLabels object (or a new one if that was null), so
        // the caller's map gains echo_event and name.
        HashMap<String, String> labelValuePairs = this.addStandardComScoreLabels(EchoEvent.VIEW.toString(), customLabels);
        labelValuePairs.put("name", componentName);

        // The tag receives the labels for this view only; after the call, "name" is also stored as
        // a persistent label, so later events carry the last viewed component.
        this.appTag.view(labelValuePairs);

        final HashMap<String, String> data = new HashMap<String, String>();
        data.put("name", componentName);

        this.addLabels(data);
    }

    @Override
    public void avPlayEvent(long position, HashMap<String, String> payload) {
        // Media events not supported by comScore
    }

    @Override
    public void avBufferEvent(long position, HashMap<String, String> payload) {
        // Media events not supported by comScore
    }

    @Override
    public void avPauseEvent(long position, HashMap<String, String> payload) {
        // Media events not supported by comScore
    }

    @Override
    public void avSeekEvent(long position, HashMap<String, String> payload) {
        // Media events not supported by comScore
    }

    @Override
    public void avFastForwardEvent(long position, int rate, HashMap<String, String> payload) {
        // Media events not supported by comScore
    }

    @Override
    public void avRewindEvent(long position, int rate, HashMap<String, String> payload) {
        // Media events not supported by comScore
    }

    @Override
    public void avEndEvent(long position, HashMap<String, String> payload) {
        // Media events not supported by comScore
    }

    @Override
    public void avUserActionEvent(String eventName, String userIntent, long position, HashMap<String, String> payload) {
        // Media events not supported by comScore
    }

    /**
     * Follows the same gate and label refresh as viewEvent, but sends through hidden() with
     * category and action labels. It does not change the persistent "name".
     */
    @Override
    public void userActionEvent(final String componentName, final String userIntent, final HashMap<String, String> customLabels) {
        if (!this.eventsEnabled()) {
            return;
        }

        this.updatePersistentLabels();

        HashMap<String, String> labelValuePairs = this.addStandardComScoreLabels(EchoEvent.USERACTION.toString(), customLabels);

        labelValuePairs.put("event_category", componentName);
        labelValuePairs.put("event_action", userIntent);

        this.appTag.hidden(labelValuePairs);

    }

    /**
     * Tells the caller that labels must be cleansed before they reach this delegate.
     */
    @Override
    public boolean requiresLabelCleansing() {
        return true;
    }

    @Override
    public void setBroker(final Broker broker) {
        // Only stored; nothing else in this class reads it.
        this.broker = broker;
    }

    @Override
    public void setATISessionID(String sessionID) {
        // no support for this
    }

    @Override
    public String getATISessionID() {
        return null;
    }

    @Override
    public void setPlayerDelegate(PlayerDelegate playerDelegate) {
        // Not needed for ComScore
    }

    @Override
    public void setAppsFlyerUID(String uid) {
        // no support for this
    }

    @Override
    public String getAppsFlyerUID() {
        return null;
    }

    private static boolean isNotSADomain(HashMap<String, String> config) {
        return config.get("comscore.url").contains(DOMAIN_SA) == false;
    }

    /**
     * Adds echo_event to the caller's map in place, and creates a map when the caller passes null,
     * so callers can always add more keys to the result.
     */
    private HashMap<String, String> addStandardComScoreLabels(String eventName, HashMap<String, String> customLabels) {
        if (customLabels == null) {
            customLabels = new HashMap<String, String>();
        }

        customLabels.put("echo_event", eventName);

        return customLabels;
    }

    /**
     * Called before each event so that orientation and screen-reader state are current; it writes
     * them as persistent labels, e.g. bbc_st_or "landscape" and bbc_st_sr "false".
     */
    private void updatePersistentLabels() {
        final HashMap<String, String> persistentLabelValuePairs = new HashMap<String, String>();
        persistentLabelValuePairs.put("bbc_st_or", this.orientationToString(this.device.getOrientation()));
        persistentLabelValuePairs.put("bbc_st_sr", String.valueOf(this.device.isScreenReaderEnabled()));
        this.addLabels(persistentLabelValuePairs);
    }

    private String orientationToString(final Orientation orientation) {
        // Any orientation other than portrait or landscape is reported as "unknown".
        switch (orientation) {
            case PORTRAIT:
                return "portrait";
            case LANDSCAPE:
                return "landscape";
            default:
                return "unknown";
        }
    }

    /**
     * On a change of user, the tag's internal data and its cache are both cleared, so no data is
     * carried over from the previous user.
     */
    @Override
    public void userStateChange() {
        this.appTag.clearInternalData();
        this.appTag.clearCache();
    }

    /**
     * Unboxes isEnabled, which only the null-tolerant checks in enable() and disable() guard
     * against being null.
     */
    private Boolean eventsEnabled() {
        return (this.isEnabled && this.hasStartedAppTag);
    }
}
