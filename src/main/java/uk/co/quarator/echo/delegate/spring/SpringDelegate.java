/*
 * Reports video playback to a Spring streams sensor through a wrapper, serving both as an
 * analytics Delegate and as the StreamAdapter passed to the sensor when tracking begins. The
 * constructor reads the config map once, and enable, start and setMedia must all have happened
 * before play events do anything. On a play event the media, player details and cache mode are
 * checked, then startTracking opens at most one Stream with attributes built from the media. Live
 * media with no service id may wait for liveMediaUpdate or liveEnrichmentFailed to supply one
 * before tracking. The shared media, stream and isPlaying fields are reset by avEndEvent, disable
 * and clearMedia, while appBackgrounded only stops the stream; most other Delegate callbacks do
 * nothing.
 */
package uk.co.quarator.echo.delegate.spring;

import de.spring.mobile.Stream;
import de.spring.mobile.StreamAdapter;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.BBCUser;
import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.MediaId;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.Destination;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.MediaAvType;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Broker;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.PlayerDelegate;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class SpringDelegate implements Delegate, StreamAdapter {

    /**
     * Prefix joined to the service id to build the live "stream" attribute, so a service id "x"
     * gives "live/x".
     */
    private final static String STREAM_VALUE_LIVE_PREFIX = "live/";
    private final static String STREAM_VALUE_ONDEMAND = "od";
    private final static String STREAM_VALUE_DOWNLOAD = "dwn";
    /**
     * Compared with Media.getLength, which getDuration treats as milliseconds, so 30000 means
     * thirty seconds: a length of 29999 counts as short and 30000 does not.
     */
    private static final int SHORT_MEDIA_THRESHOLD = 30000;

    private SpringStreamsWrapper sensor;
    private EchoDeviceDataProvider device;
    private Broker broker;
    /**
     * Null only until the constructor finishes, because the constructor always ends by calling
     * enable or disable.
     */
    private Boolean isEnabled = null;
    /**
     * Set once by start and never reset; setMedia and avPlayEvent ignore calls until it is true.
     */
    private Boolean hasStarted = false;
    /**
     * Non-null only while a sensor stream is open; startTracking uses null as its signal that a
     * new stream may be opened.
     */
    private Stream stream = null;
    private PlayerDelegate playerDelegate = null;
    private Media media = null;
    private String playerName = null;
    private String playerVersion = null;
    /**
     * Cached from the media given to setMedia and used by getPosition and getDuration to pick live
     * or on-demand behaviour.
     */
    private boolean isLive;
    private EchoCacheMode cacheMode = null;
    private String traceId = null;
    private boolean debugEnableShortMedia;
    /**
     * True from an accepted play event until avEndEvent, even when tracking is deferred, so a
     * later live update or enrichment failure can start the stream.
     */
    private boolean isPlaying = false;
    /**
     * When true, live media lacking a service id but carrying a version id or vp id waits for
     * enrichment instead of using a placeholder.
     */
    private boolean isEssEnabled;

    /**
     * Boolean keys that are absent parse to false, so a missing "barb.offline_mode" turns offline
     * mode off and a missing "use_ess" disables the enrichment wait.
     */
    public SpringDelegate(String userAgent, SpringStreamsWrapper sensor, EchoDeviceDataProvider device, HashMap<String, String> bbcConfig) {

        this.sensor = sensor;
        this.device = device;
        this.isLive = false;
        boolean offlineMode = Boolean.parseBoolean(bbcConfig.get("barb.offline_mode"));
        // The offline flag is pushed straight into the wrapper here; later config changes do not
        // reach it.
        sensor.setOfflineMode(offlineMode);
        this.debugEnableShortMedia = Boolean.parseBoolean(bbcConfig.get("barb.debug_enable_short_media"));
        setCacheMode(EchoCacheMode.fromString(bbcConfig.get("cache_mode")));
        this.setTraceId(bbcConfig.get("trace"));
        this.isEssEnabled = Boolean.parseBoolean(bbcConfig.get("use_ess"));

        // enabled unless the config explicitly says otherwise
        Boolean enabled = null;
        // Reads the key "enabled", not "barb.enabled"; parseBoolean ignores case, so "False"
        // disables the delegate while "no" or any other text leaves it enabled.
        if (bbcConfig.get("enabled") != null) {
            enabled = Boolean.parseBoolean(bbcConfig.get("enabled"));
        }
        if (enabled != null && enabled == false) {
            this.disable();
        } else {
            this.enable();
        }
    }

    /**
     * Builds a new map on each call, so callers may change the result without affecting later
     * defaults.
     */
    public static HashMap<String, String> getDefaultConfig() {
        HashMap<String, String> config = new HashMap<String, String>();

        // Set Defaults.
        config.put("barb.enabled", "false");
        config.put("barb.offline_mode", "true");
        config.put("barb.site_code", "bbcandroid");
        config.put("barb.debug_enable_short_media", "false");

        return config;
    }

    /**
     * Checks stop at the first failure, which is reported and leaves the result false; flags must
     * be exactly lowercase "true" or "false", so "TRUE" or a missing key fails, and the site code
     * must contain a non-space character.
     */
    public static boolean validateConfig(HashMap<String, String> bbcConfig, boolean debugMode) {
        boolean validated = false;

        String enabled = bbcConfig.get("barb.enabled");
        if (!"true".equals(enabled) && !"false".equals(enabled)) {
            EchoDebug.reportError(new RuntimeException("Barb enabled flag must be 'true' or 'false'. Not valid: '" + enabled + "'"), true);
        } else {

            String barbDebugEnableShortMedia = bbcConfig.get("barb.debug_enable_short_media");
            if (!"true".equals(barbDebugEnableShortMedia) && !"false".equals(barbDebugEnableShortMedia)) {
                EchoDebug.reportError(new RuntimeException("Barb Debug Enable Short Media flag must be 'true' or 'false'. Not valid: '" + barbDebugEnableShortMedia + "'"), true);
            } else {
                String offlineModeStr = bbcConfig.get("barb.offline_mode");
                if (!"true".equals(offlineModeStr) && !"false".equals(offlineModeStr)) {
                    EchoDebug.reportError(new RuntimeException("Barb offline mode flag must be 'true' or 'false'. Not valid: '" + offlineModeStr + "'"), true);
                } else {

                    String siteCode = bbcConfig.get("barb.site_code");
                    if (siteCode != null && siteCode.trim().length() != 0) {
                        validated = true;
                    } else {
                        EchoDebug.reportError(new RuntimeException("Invalid configuration for EchoConfigKeys.BARB_SITE_CODE: '" + siteCode + "'"), true);
                    }

                }
            }
        }

        return validated;
    }

    @Override
    public void enable() {
        // Enabling twice is a no-op; enabling does not restore media cleared by an earlier
        // disable.
        if (isEnabled != null && isEnabled) {
            return;
        }

        isEnabled = true;
    }

    @Override
    public void disable() {
        // Disabling clears the current media and stops any open stream, so playback must be set up
        // again after re-enabling.
        if (isEnabled != null && isEnabled == false) {
            return;
        }

        isEnabled = false;
        this.clearMedia();
    }

    /*
     * Methods to control the delegate
     */

    @Override
    public void start() {
        if (!this.hasStarted) {
            this.hasStarted = true;
        }
    }

    /*
     * Methods to modify the stored content
     */

    @Override
    public void flushCache() {
        // Not used.
    }

    @Override
    public void clearCache() {
        // Not used.
    }

    @Override
    public void setCacheMode(EchoCacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    @Override
    public EchoCacheMode getCacheMode() {
        return cacheMode;
    }

    @Override
    public void addLabels(HashMap<String, String> labels) {

    }

    @Override
    public void addManagedLabel(ManagedLabel label, String value) {

    }

    /**
     * Singular label and property calls throw UnsupportedOperationException, while the plural
     * forms accept and discard their input.
     */
    @Override
    public void addLabel(String labelKey, String labelValue) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void addProperties(HashMap<String, String> properties) {

    }

    @Override
    public void addProperty(String propertyKey, String propertyValue) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void removeLabels(Set<String> labelKeys) {

    }

    @Override
    public void removeLabel(String labelKey) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void removeProperties(Set<String> propertyKeys) {

    }

    @Override
    public void removeProperty(String propertyKey) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /*
     * Methods to report events to the broker
     */

    @Override
    public void appForegrounded(HashMap<String, String> params) {

    }

    /**
     * Only the stream is stopped; media and isPlaying stay set, so the next play event finds
     * stream null and opens a new one.
     */
    @Override
    public void appBackgrounded(HashMap<String, String> params) {
        if (isValidMedia() && stream != null) {
            debugLog("Calling stream.stop()");
            stream.stop();
            this.stream = null;
        }
    }

    @Override
    public void viewEvent(String viewId, HashMap<String, String> params) {

    }

    @Override
    public void userActionEvent(String category, String action, HashMap<String, String> params) {

    }

    @Override
    public void avBufferEvent(long position, HashMap<String, String> params) {

    }

    @Override
    public void avPlayEvent(long position, HashMap<String, String> params) {
        // The checks run cheapest first: disabled or not started, then short on-demand media, then
        // media validity and player details.
        if (!isEnabled || !hasStarted) {
            return;
        }

        // A 25000 ms on-demand item counts as short and is ignored here unless the debug flag is
        // set; isShortMedia has already confirmed media is non-null before isOnDemand is called.
        if (!debugEnableShortMedia && isShortMedia() && media.isOnDemand()) {
            return;
        }

        if (isValidMedia() && isBarbMandatedDataAvailable()) {

            // With cache mode ALL the play is dropped before isPlaying is set, so later live
            // updates will not start tracking either.
            if (getCacheMode() == EchoCacheMode.ALL) {
                debugLog("BARB reporting for this stream (in full) disabled due to cache mode");
                return;
            }

            // Set before deciding whether to track, so a deferred live start can still be
            // completed by liveMediaUpdate or liveEnrichmentFailed.
            isPlaying = true;

            // liveMediaUpdate listener handles missing information for SpringDelegate
            // so if the media is live and no service id available, we may wait until the next update before doing
            // anything. Otherwise go ahead, this will handle for both live and vod streams
            if ((media.isLive() && StringUtils.isNullOrEmpty(media.getServiceId())) == false) {

                startTracking();

            } else if (media.isLive() && StringUtils.isNullOrEmpty(media.getServiceId())) {

                // with ESS enabled and a versionId or vpId present, wait for the live enrichment
                // to supply the serviceId; otherwise track with a placeholder serviceId
                if (!isEssEnabled || StringUtils.isNullOrEmpty(media.getVersionId()) && StringUtils.isNullOrEmpty(media.getVpId())) {
                    // The placeholder makes the live "stream" attribute buildable when no
                    // enrichment result will arrive.
                    media.setServiceId("invalid-data");
                    startTracking();
                }
            }

        } else {
            EchoDebug.reportError(new RuntimeException("BARB / Spring Pre-Reqs not met. Provide mandatory information or disable BARB analytics." + getBarbMandatedStateString()), true);
        }
    }

    @Override
    public void avPauseEvent(long position, HashMap<String, String> params) {

    }

    @Override
    public void avEndEvent(long position, HashMap<String, String> params) {
        // Uses the same short on-demand rule as avPlayEvent, so an ignored short item is not
        // cleared here either; with no media, isShortMedia is false and the end is processed.
        if (isEnabled == false || !debugEnableShortMedia && (isShortMedia() && media.isOnDemand())) {
            return;
        }

        isPlaying = false;

        this.clearMedia();

    }

    @Override
    public void avFastForwardEvent(long position, int speed, HashMap<String, String> params) {

    }

    @Override
    public void avRewindEvent(long position, int speed, HashMap<String, String> params) {

    }

    @Override
    public void avSeekEvent(long position, HashMap<String, String> params) {

    }

    @Override
    public void avUserActionEvent(String category, String action, long position, HashMap<String, String> params) {

    }

    /*
     * Methods to set new values for player / media
     */

    @Override
    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    @Override
    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    @Override
    public void setPlayerWindowState(WindowState windowState) {

    }

    @Override
    public void setPlayerIsPopped(boolean isPopped) {

    }

    @Override
    public void setPlayerIsSubtitled(boolean isSubtitled) {

    }

    @Override
    public void setPlayerDelegate(PlayerDelegate delegate) {
        playerDelegate = delegate;
    }

    @Override
    public void setMedia(Media media) {
        // Media given before start or while disabled is dropped, not stored for later.
        if ((isEnabled == false) || (hasStarted == false)) {
            return;
        }

        // Clearing first stops any stream tied to the previous media before the new clone replaces
        // it.
        this.clearMedia();
        // Keeps the result of getClone rather than the caller's object, so later caller edits go
        // through setMedia or liveMediaUpdate.
        this.media = media.getClone();
        this.isLive = this.media.isLive();
    }

    @Override
    public void setMediaLength(long mediaLength) {
        // With no media set (ignored, not yet set, or cleared) there is nothing to update.
        if (media != null) {
            media.setLength(mediaLength);
        }
    }

    @Override
    public void setPlayerVolume(int volume) {

    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    /*
     * Methods for playerDelegate call back
     */

    @Override
    public int getPosition() {

        long millis = 0;
        try {
            // Live streams report the broker timestamp and on-demand reports playhead position;
            // any exception, including a missing broker, leaves millis at 0.
            millis = this.isLive ? broker.getTimestamp() : broker.getPosition();
        } catch (Exception ex) {
            debugLog("Error occurred while trying to getPosition: " + ex.getMessage());
        }

        int result;
        if (isLive) {
            // Live values are truncated to whole seconds, so 12999 ms gives 12.
            result = (int) (millis / 1000L);
        } else {
            // On-demand values round to the nearest second: 1499 ms gives 1 and 1500 ms gives 2.
            result = (int) ((millis + 500L) / 1000L);
        }

        debugLog("Playhead queried (at " + millis + "). Response: " + result);

        // Clamps on-demand positions to the known length, so 125600 ms rounds to 126 but returns
        // 125 for a 125-second item; a length of 0 or less disables the clamp.
        if (!isLive && media != null && media.getLengthInSeconds() > 0) {
            result = Math.min(result, media.getLengthInSeconds());
        }
        return result;
    }

    /**
     * All four of broker, media, player name and player version must be set; avPlayEvent reports
     * an error when any is missing.
     */
    protected boolean isBarbMandatedDataAvailable() {
        boolean PreReqsMet = true;

        if (broker == null) {
            PreReqsMet = false;
        }

        if (media == null) {
            PreReqsMet = false;
        }

        if (playerName == null) {
            PreReqsMet = false;
        }

        if (playerVersion == null) {
            PreReqsMet = false;
        }

        return PreReqsMet;
    }

    private String getBarbMandatedStateString() {
        return "[PlayerDelegate: " + playerDelegate + ", Media: " + media + ", PlayerName: " + playerName + ", PlayerVersion: " + playerVersion + "]";
    }

    @Override
    public int getDuration() {
        int result = 0;
        // Live streams always report 0; on-demand length is truncated, so 90999 ms gives 90, and a
        // failure such as missing media is logged and also gives 0.
        if (!isLive) {
            try {
                result = (int) (media.getLength() / 1000L);
                debugLog("Media duration queried: " + result);
            } catch (Exception ex) {
                debugLog("Error occurred while trying to getDuration: " + ex.getMessage());
            }
        }

        return result;
    }

    @Override
    public boolean isCasting() {
        return false;
    }

    @Override
    public Meta getMeta() {
        // Each getter reads the delegate's fields or device when queried, so values set after
        // getMeta returns are still seen.
        return new Meta() {

            /*
             * Required fields
             */

            @Override
            public int getScreenWidth() {
                int result = device.getScreenWidth();
                debugLog("Meta screen width queried: " + result);
                return result;
            }

            @Override
            public int getScreenHeight() {
                int result = device.getScreenHeight();
                debugLog("Meta screen height queried: " + result);
                return result;
            }

            @Override
            public String getPlayerName() {
                String result = playerName;
                debugLog("Meta player name queried: " + result);
                return result;
            }

            @Override
            public String getPlayerVersion() {
                String result = playerVersion;
                debugLog("Meta player version queried: " + result);
                return result;
            }

        };
    }

    /**
     * Callers only reach this with media set: avPlayEvent checks it, liveMediaUpdate assigns it
     * and liveEnrichmentFailed returns early on null.
     */
    private HashMap<String, Object> getAttributes() {
        HashMap<String, Object> result = new HashMap<String, Object>();

        // The identity of the data being played, depending on the
        // stream type listened to - live, on demand, download. Can be:
        if (media.isDownload()) {
            // one of the download types
            result.put("stream", STREAM_VALUE_DOWNLOAD);
        } else if (media.isOnDemand()) {
            // represents any on-demand stream
            result.put("stream", STREAM_VALUE_ONDEMAND);
        } else if (media.getServiceIdObject().isValueValid()) {
            // represents a live stream, with serviceid of the stream listened
            // Prefixed with "live/"
            result.put("stream", STREAM_VALUE_LIVE_PREFIX + media.getServiceId());
        }

        // Only non-live media get a "cq" value, chosen by getMostPrecedentNonLiveId, and it is
        // left out when no id is valid.
        if (!media.isLive()) {
            MediaId mid = getMostPrecedentNonLiveId();
            if (mid != null) {
                result.put("cq", mid.getValue());
            }
        }

        if (traceId != null) {
            result.put("trace", traceId);
        }

        debugLog("Attributes provided: " + result.toString());

        return result;
    }

    /**
     * Prefixes the current thread name so messages from sensor callbacks can be told apart from
     * player callbacks.
     */
    private void debugLog(String logMessage) {
        if (EchoDebug.DEBUG_ENABLED) {
            device.debugLog("Spring_Interaction", "[" + Thread.currentThread().getName() + "] " + logMessage);
        }
    }

    @Override
    public void updateBBCUserLabels(BBCUser bbcUser) {

    }

    @Override
    public void setDestination(Destination destination) {

    }

    @Override
    public boolean requiresLabelCleansing() {
        return true;
    }

    @Override
    public void setCounterName(String counterName) {
        // not used by BARB
    }

    @Override
    public void setProducer(int producerId) {

    }

    @Override
    public void updateDeviceId(String deviceId) {

    }

    @Override
    public void setAppsFlyerUID(String appsFlyerId) {

    }

    @Override
    public void setATISessionID(String sessionID) {

    }

    @Override
    public String getATISessionID() {
        return null;
    }

    public void setLoggedInToBBCId() {

    }

    public void setLoggedInToBBCId(String hashedUserId) {

    }

    public void setLoggedOutOfBBCId() {

    }

    @Override
    public void setAppType(ApplicationType applicationSubType) {

    }

    @Override
    public void setContentLanguage(String contentLanguage) {

    }

    @Override
    public void userStateChange() {

    }

    @Override
    public String getAppsFlyerUID() {
        return null;
    }

    @Override
    public void clearMedia() {
        // Media failing isValidMedia, such as audio, is left in place and no stream is stopped.
        if (this.isValidMedia() == false) {
            return;
        }

        if (stream != null) {
            debugLog("Calling stream.stop()");
            stream.stop();
            this.stream = null;
        }

        this.media = null;
    }

    /**
     * Starts a Spring stream for the current media unless one is already running
     *
     */
    private void startTracking() {
        // Guards against a second stream when play events or live updates arrive while one is
        // open; the wrapper is given this object as the adapter it reads position, duration and
        // meta from.
        if (stream == null) {
            stream = sensor.track(this, getAttributes());
        }
    }

    @Override
    public void liveMediaUpdate(Media media, long newPosition, long oldPosition) {
        // Replaces media without checking enabled or started, and isLive keeps the value cached by
        // setMedia.
        this.media = media.getClone();
        // Tracking starts only if a play event was accepted; otherwise the next play event opens
        // the stream.
        if (isPlaying) {
            // once live enrichment has finished, if currently playing (at the point when the update was requested),
            // then start tracking. Otherwise do nothing as the next play event should handle it.
            startTracking();
        }
    }

    @Override
    public void liveEnrichmentFailed() {
        // Fills a placeholder serviceId so the live "stream" attribute can still be built when
        // enrichment gives nothing. With no media (cleared or never set) there is nothing to track.
        if (media == null) {
            return;
        }
        if (StringUtils.isNullOrEmpty(media.getServiceId())) {
            media.setServiceId("no-service-id-found");
        }

        // Starts the deferred stream when playback was already accepted.
        if (isPlaying) {
            startTracking();
        }
    }

    @Override
    public void setBroker(Broker broker) {
        this.broker = broker;
    }

    /**
     * Precedence runs version id, then episode id, clip id, vp id and finally service id; for
     * media with both a clip id and an episode id valid, the episode id wins.
     */
    private MediaId getMostPrecedentNonLiveId() {
        MediaId versionId = media.getVersionIdObject();
        MediaId clipId = media.getClipIdObject();
        MediaId serviceId = media.getServiceIdObject();
        MediaId episodeId = media.getEpisodeIdObject();
        MediaId vpId = media.getVpIdObject();

        if (versionId.isValueValid()) {
            return versionId;
        } else if (episodeId.isValueValid()) {
            return episodeId;
        } else if (clipId.isValueValid()) {
            return clipId;
        } else if (vpId.isValueValid()) {
            return vpId;
        } else if (serviceId.isValueValid()) {
            return serviceId;
        } else {
            return null;
        }
    }

    private boolean isValidMedia() {
        // Only video with a valid av type and consumption mode counts, which gates tracking,
        // backgrounding and clearing.
        return media != null && media.isValidAvType() && media.getAvType() == MediaAvType.VIDEO && media.isValidConsumptionMode();
    }

    private boolean isValidLive() {
        return isValidMedia() && media.isLive();
    }

    private boolean isValidOnDemand() {
        return isValidMedia() && media.isOnDemand();
    }

    protected boolean isShortMedia() {
        // Returns false with no media, which lets callers test isOnDemand afterwards without a
        // null check.
        return media != null && media.getLength() < SHORT_MEDIA_THRESHOLD;
    }
}
