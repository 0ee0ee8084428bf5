/*
 * Connects the echo analytics interface to an AT Internet tracker, sending every tracking call
 * through the supplied AtiTag. The constructor builds the tracker settings from the config map,
 * falling back to test log and domain constants where keys are missing. It creates a tracker under
 * a random UUID and gives it, with a new player, to the tag. It then pushes app name, app type, ml
 * version and trace as persistent values. Media and event methods act only once start() has run
 * and while the delegate is enabled. setMedia must precede play events, which pick play or resume
 * from the media's own state, and setDestination switches between production and test log and
 * domain.
 */
package uk.co.quarator.echo.delegate.ati;

import android.content.Context;

import com.atinternet.tracker.ATInternet;
import com.atinternet.tracker.Tracker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import uk.co.quarator.echo.BBCUser;
import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.device.EchoDeviceDataProvider;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.Destination;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.EchoDebugLevel;
import uk.co.quarator.echo.enumerations.EchoEvent;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.UserTokenState;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Broker;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.PlayerDelegate;
import uk.co.quarator.echo.util.EchoDebug;

////////////////////////
// ATI INT CONSTANTS
////////////////////////
public class AtiDelegate implements Delegate {

    /**
     * Used only by setDestination for a non-test destination; the same value is passed as both the
     * SSL and the plain log.
     */
    private static final String productionLog = "a1";
    /**
     * Fallback values for atiUserConfig, getDefaultConfig and the getTest* helpers when the config
     * has no ati.log, ati.ssl_log or ati.domain entry.
     */
    private static final String testLog = "logw363";
    private static final String testSSLLog = "logws1363";
    private static final String productionDomain = "api.analytics.example";
    private static final String defaultTestDomain = "ati-host.net";

    ////////////////////////
    // PRIVATE VARIABLES
    ////////////////////////

    private Boolean isEnabled = true;
    // Set once start() has been called
    private Boolean hasStartedAtiTag = false;

    /**
     * Receives every tracker call; the constructor uses it immediately, so it must not be null.
     */
    private AtiTag atiTag;

    /**
     * Non-null only between setMedia and the next clearMedia; avPlayEvent ignores calls while it
     * is null.
     */
    private Media media;
    /**
     * Set true by avPlayEvent on a real play or resume and false by avEndEvent; clearMedia reads
     * it to decide whether a stop event must go out first.
     */
    private Boolean isPlaying = false;

    /**
     * Created once in the constructor and never replaced.
     */
    private Tracker tracker;

    /**
     * Stays empty when the constructor gets a null or empty name; setMedia copies it onto every
     * media.
     */
    private String appName = "";

    /**
     * Empty strings mean "not set", so setMedia only fills these in when they have been given a
     * value.
     */
    private String playerName = "";
    private String playerVersion = "";

    private ApplicationType appType;

    /**
     * cacheMode keeps whatever non-null mode was last set, while offlineMode changes only for
     * OFFLINE or ALL; while offlineMode is null, flushCache does nothing.
     */
    private EchoCacheMode cacheMode;
    private Tracker.OfflineMode offlineMode;

    /**
     * The caller's map, kept by reference: setDestination writes "destination" into it, and the
     * getTest* helpers read it at call time.
     */
    private HashMap<String, String> config;
    /**
     * Built once in the constructor from config; start() logs it.
     */
    private HashMap<String, Object> atiConfig;
    /**
     * Holds the last activity name passed to viewEvent.
     */
    private String counterName;

    ////////////////////////
    // PUBLIC INITIALIZER
    ////////////////////////

    // Constructor
    // Will create a new ATInternet tracker
    public AtiDelegate(String appName,
                       ApplicationType appType,
                       String eventDomain,
                       Context context,
                       EchoDeviceDataProvider deviceDataProvider,
                       HashMap<String, String> config,
                       AtiTag atiTag) {
        // config must be non-null, since it is read straight away for trace, ml values, tracker
        // settings and cache mode.
        this.config = config;
        this.atiTag = atiTag;

        // A "trace" entry becomes a persistent "trace" value through setTraceId.
        String trace = config.get("trace");
        if(trace != null){
            setTraceId(trace);
        }

        // ATI INTERNAL PERSISTENT VALUES
        HashMap<String, String> atiPersistentValues = new HashMap<>();

        // A null or empty appName leaves the field as "" and omits app_name from the persistent
        // values.
        if (appName != null && !appName.isEmpty()) {
            this.appName = appName;
            atiPersistentValues.put("app_name", appName);
        }

        this.appType = appType;
        if(appType != null) {
            atiPersistentValues.put("app_type", appType.toString());
        }
        // Combines ml_name and ml_version; for example "echo" and "1.2" give "echo-1.2", name
        // alone gives "echo-", version alone gives "1.2", and neither omits ml_version.
        String mlVersion = config.get("ml_version");
        String mlName = config.get("ml_name");

        String mlNameAndVersion = "";

        // If ML Name is set, prepend it to mlVersion if that was also set
        if(mlName != null && !mlName.isEmpty()){
            mlNameAndVersion = mlName + "-";
        }
        // If mlVersion is set, append it to mlNameAndVersion
        if(mlVersion != null && !mlVersion.isEmpty()){
            mlNameAndVersion += mlVersion;
        }
        // Add mlNameAndVersion if it is populated
        if (!mlNameAndVersion.isEmpty()) {
            atiPersistentValues.put("ml_version", mlNameAndVersion);
        }

        // ATTEMPT TO SET THE DOMAIN/DESTINATION REGARDLESS OF HOW THE ID WAS PASSED
        atiConfig = atiUserConfig(this.config);

        // CREATE THE TRACKER
        tracker = ATInternet.getInstance().getTracker(UUID.randomUUID().toString(), atiConfig);

        // The tag gets the tracker and a freshly added player, and only then the app persistent
        // values.
        atiTag.initialise(tracker, tracker.Players().add());
        atiTag.addPersistentValues(atiPersistentValues);

        // SET CACHE MODE
        String cache = this.config.get("cache_mode");
        // The text is converted with EchoCacheMode.fromString; if that yields null, setCacheMode
        // returns early and no mode is stored.
        if(cache != null) {
            EchoCacheMode mode = EchoCacheMode.fromString(this.config.get("cache_mode"));
            setCacheMode(mode);
        }

        // Reporting begins here, but media and event methods still do nothing until start() is
        // called.
        atiTag.startReporting();
    }

    ////////////////////////
    // PUBLIC INTERFACE METHODS
    ////////////////////////

    // CLEAR MEDIA
    // Will stop the video and remove media assets from ati tag
    // Used through interface
    @Override
    public void clearMedia(){
        // Does nothing before start(), while disabled, or with no media. If playback is running, a
        // stop event at position 0 is sent before the tag's media assets are removed.
        if (!eventsEnabled()) {
            return;
        }

        if(media == null) {
            return;
        }

        if(isPlaying){
            avEndEvent(0L, null);
        }
        atiTag.clearMedia();
        media = null;
    }


    // DISABLE
    // Clears the current media and stops further eventing
    // Used through interface
    @Override
    public void disable(){
        // Before start() has run, eventsEnabled() is false, so this returns without clearing
        // isEnabled.
        if (!eventsEnabled()) return;
        clearMedia();
        isEnabled = false;
    }

    // ENABLE SMP SDK
    // Used through interface
    @Override
    public void enable(){
        // Does not touch hasStartedAtiTag, so after a disable and enable that follow start(),
        // events flow again without calling start() again.
        isEnabled = true;
    }

    // START
    // Starts eventing, must be called before events are sent
    // Will not happen if the delegate is disabled
    // Used through implementation
    @Override
    public void start(){
        // Calling start() again does nothing, and a call made while disabled does not count, so
        // start() must be repeated after enable().
        if(!isEnabled || hasStartedAtiTag) return;

        hasStartedAtiTag = true;

        EchoDebug.log(EchoDebugLevel.INFO,
                String.format("ATI Tracker started with config: %s", atiConfig.toString()), null);
    }

    // SET CACHE MODE
    // Takes Enumerator for setting ATInternet cache modes desired.
    // Used through interface
    @Override
    public EchoCacheMode getCacheMode() {
        // Returns null until a non-null mode has been set.
        return this.cacheMode;
    }

    @Override
    public void setCacheMode(EchoCacheMode cacheMode){
        // A null mode is ignored, and the previous mode and tracker offline mode stay in place.
        if(cacheMode == null) {
            return;
        }

        this.cacheMode = cacheMode;

        // Only OFFLINE (tracker "required") and ALL (tracker "always") reach the tag; any other
        // mode is stored and logged but leaves offlineMode and the tag unchanged.
        if (cacheMode.equals(EchoCacheMode.OFFLINE)) {
            this.offlineMode = Tracker.OfflineMode.required;
            atiTag.setCacheMode(offlineMode);
        } else if (cacheMode.equals(EchoCacheMode.ALL)) {
            this.offlineMode = Tracker.OfflineMode.always;
            atiTag.setCacheMode(offlineMode);
        }

        EchoDebug.log(EchoDebugLevel.INFO, String.format("Set cache Mode: %s", cacheMode.name()), null);
    }

    // FLUSH CACHE
    // Will send all of the events in the cache
    @Override
    public void flushCache(){
        // Runs only after OFFLINE or ALL has been set, and flushes with that same offline mode.
        if(offlineMode != null) {
            atiTag.flushCache(offlineMode);
            EchoDebug.log(EchoDebugLevel.INFO, "Flushing cache: This will send all cached events", null);
        }
    }

    // CLEAR CACHE
    // Will clear all of the events in the cache
    @Override
    public void clearCache(){
        // Unlike flushCache, this always calls the tag, whatever the cache mode or enabled state.
        atiTag.clearCache();
        EchoDebug.log(EchoDebugLevel.INFO, "Clearing cache: This will not cached events", null);
    }

    @Override
    public void liveMediaUpdate(Media media, long newPosition, long oldPosition) {
        // Assigns the media first, then sends a stop for the old position. setMedia then finds
        // media non-null and calls clearMedia, which sends no second stop because avEndEvent
        // already cleared isPlaying. The same media is re-added and play or resume follows.
        // Neither position reaches the tag.
        this.media = media;
        avEndEvent(oldPosition, null);
        setMedia(media);
        avPlayEvent(newPosition, null);
    }

    @Override
    public void liveEnrichmentFailed() {
    }

    ////////////////////////
    // SETUP MEDIA/EVENTS
    ////////////////////////

    // setMedia
    // Must be called before eventing
    // ClearMedia will clear media stored in atiTag as assets of ati-js tagging plugin
    // Used through interface
    @Override
    public void setMedia(Media media){
        // Any existing media is cleared first, including a stop event if it was playing. The new
        // media then gets the delegate's app name and the string form of appType.
        if (!eventsEnabled()) return;

        if(this.media != null)
            clearMedia();

        this.media = media;

        media.setAppName(appName);

        media.setAppType(appType.toString());

        // The delegate's player name and version fill in only values the media lacks, so
        // setPlayerName and setPlayerVersion must come before this call to have any effect.
        if(!playerVersion.isEmpty() && media.getMediaPlayerVersion().isEmpty())
            media.setMediaPlayerVersion(playerVersion);
        if(!playerName.isEmpty() && media.getMediaPlayerName().isEmpty())
            media.setMediaPlayerName(playerName);

        // The label is the first id that is both set and valid, in the order version, episode,
        // clip, vp, service, or "" if none qualify.
        String mediaLabel = getMediaLabel(media) != null ? getMediaLabel(media) : "";
        int mediaLengthInSeconds = media.getLengthInSeconds();

        atiTag.addMedia(media, mediaLabel, mediaLengthInSeconds);
    }

    // setMediaLength
    // Passes the media length to the ati tag
    @Override
    public void setMediaLength(long length){
        // Ignored before start() or while disabled.
        if (!eventsEnabled()) {
            return;
        }
        atiTag.setMediaLength(length);
    }

    ////////////////////////
    // MAIN EVENTS
    ////////////////////////

    // avPlayEvent
    @Override
    public void avPlayEvent(long position, HashMap<String, String> contextMetadata){
        // Does nothing without media, before start(), while disabled, or while the media reports
        // it is playing.
        if(media == null || !eventsEnabled() || media.getIsPlaying()) return;

        // A buffering media turns this call into a buffer event with false, the counterpart of
        // avBufferEvent's true. It returns without setting isPlaying.
        if(media.getIsBuffering()){
            atiTag.bufferEvent(false, contextMetadata);
            return;
        }

        isPlaying = true;

        // The first play of a media sends a play event and marks playback started on the media, so
        // every later play on the same media becomes a resume.
        if(media.getPlaybackStarted()) {
            atiTag.resumeEvent(contextMetadata);
        }else {
            media.setPlaybackStarted(true);
            atiTag.playEvent(contextMetadata);
        }
    }

    // avBufferEvent
    @Override
    public void avBufferEvent(long position, HashMap<String, String> contextMetadata){
        if (!eventsEnabled()) return;
        // true marks the start of buffering; avPlayEvent sends false when buffering ends.
        atiTag.bufferEvent(true, contextMetadata);
    }

    // avPauseEvent
    @Override
    public void avPauseEvent(long position, HashMap<String, String> contextMetadata){
        if (!eventsEnabled()) return;
        atiTag.pauseEvent(contextMetadata);
    }

    // avRewindEvent
    @Override
    public void avRewindEvent(long position, int amountPast, HashMap<String, String> contextMetadata){
        // Rewind and fast-forward both become a plain seek; the amount is not passed on.
        avSeekEvent(position, contextMetadata);
    }

    // avFastForwardEvent
    @Override
    public void avFastForwardEvent(long position, int amountAhead, HashMap<String, String> contextMetadata){
        // Same as rewind: the skip amount is dropped and only a move event is sent.
        avSeekEvent(position, contextMetadata);
    }

    // avEndEvent
    @Override
    public void avEndEvent(long position, HashMap<String, String> contextMetadata){
        if (!eventsEnabled()) return;
        // Clears isPlaying even if no media is set; the position is not passed to the tag.
        isPlaying = false;
        atiTag.stopEvent(contextMetadata);
    }

    // avUserActionEvent
    @Override
    public void avUserActionEvent(String category, String action, long position, HashMap<String, String> contextMetadata) {
        if (!eventsEnabled()) return;

        // Only the category "echo_hb" with the action "echo_hb_5" triggers a refresh; every other
        // category and action pair is ignored.
        if (category.equals("echo_hb")) {
            if (action.equals("echo_hb_5")) {
                atiTag.refreshEvent();
                EchoDebug.log(EchoDebugLevel.INFO, "Performed 5 secone heartbeat", null);
            }
        }
    }

    // avSeekEvent
    @Override
    public void avSeekEvent(long position, HashMap<String, String> contextMetadata){
        if (!eventsEnabled()) return;
        // The position is not forwarded; the tag receives only the context metadata.
        atiTag.moveEvent(contextMetadata);
    }

    ////////////////////////
    // OTHER EVENTS
    ////////////////////////

    @Override
    public void viewEvent(String activityName, HashMap<String, String> contextMetadata){
        if(!eventsEnabled()) return;
        // The caller's map is changed in place. A null map stays null through
        // addDeepLinkingProperties, and the view is sent without metadata.
        if(contextMetadata != null) {
            contextMetadata.put("echo_event", EchoEvent.VIEW.toString());
        }
        counterName = activityName;
        HashMap<String, String> updatedMetadata = addDeepLinkingProperties(contextMetadata);
        atiTag.viewEvent(activityName, updatedMetadata);
    }

    // userActionEvent
    @Override
    public void userActionEvent(String category, String action, HashMap<String, String> contextMetadata){
        if (!eventsEnabled()) return;
        // A null map is replaced by a new one; otherwise the caller's map is changed in place
        // before the custom event is sent.
        if(contextMetadata == null) contextMetadata = new HashMap<>();
        contextMetadata.put("echo_event", EchoEvent.USERACTION.toString());
        contextMetadata.put("event_category", category);
        contextMetadata.put("event_action", action);
        atiTag.customEvent(contextMetadata);
    }

    @Override
    public boolean requiresLabelCleansing() {
        // Always true for this delegate.
        return true;
    }

    @Override
    public String getATISessionID() {
        // Returns whatever session id the tag currently holds.
        return atiTag.getSessionId();
    }

    @Override
    public String getAppsFlyerUID() {
        // Always null; setAppsFlyerUID stores nothing.
        return null;
    }


    ////////////////////////
    //  ATI LABELS
    ////////////////////////

    @Override
    public void addManagedLabel(ManagedLabel label, String value) {
        //Noop - No managed labels in ATI
    }

    @Override
    public void setATISessionID(String atiSessionID) {

    }

    @Override
    public void appBackgrounded(HashMap<String, String> contextMetadata) {
    }

    @Override
    public void appForegrounded(HashMap<String, String> contextMetadata) {
    }

    @Override
    public void setBroker(Broker broker) {
        //Noop - No broker in ATI
    }

    @Override
    public void setContentLanguage(String contentLanguage) {
    }

    @Override
    public void setAppsFlyerUID(String appsFlyerUID) {

    }


    @Override
    public void setCounterName(String counterName) {
        // Goes straight to the tag's screen and does not update the counterName field that
        // viewEvent sets.
        atiTag.setScreen(counterName);
    }

    // addProperties
    @Override
    public void addLabels(HashMap<String, String> properties) {
         // Labels and properties are the same thing here; both become persistent values.
         addProperties(properties);
    }

    @Override
    public void addProperties(HashMap<String, String> properties) {
        // Deep-link codes in link_location are expanded into src_* entries before the values are
        // made persistent; a null map is passed on as null.
        HashMap<String, String> editedParameters = addDeepLinkingProperties(properties);

        atiTag.addPersistentValues(editedParameters);
    }

    // addProperty
    @Override
    public void addLabel(String label, String value) {
        // Single-entry add and remove always throw; only the map and set forms are supported.
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void addProperty(String label, String value) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    // updateDeviceId
    @Override
    public void updateDeviceId(String deviceId){
        // The device id is handed to the tag as its client id.
        atiTag.setIDClient(deviceId);
    }

    //updateBBCUserLabels
    @Override
    public void updateBBCUserLabels(BBCUser user) {
        // A hashed id with a non-expired token wins. A signed-in user with a non-expired token but
        // no hashed id gets "unidentified-user". Anything else removes the id; for example, a
        // hashed id with an expired token ends up removed.
        if(user.hasHashedId() && !user.getTokenState().equals(UserTokenState.EXPIRED)){
            atiTag.setHashedUserId(user.getHashedId());
            return;
        }
        if(user.isSignedIn() && !user.getTokenState().equals(UserTokenState.EXPIRED)){
            atiTag.setHashedUserId("unidentified-user");
            return;
        }
        atiTag.removeHashedUserId();
    }

    // userStateChange
    @Override
    public void userStateChange(){
        // Only the constructor's startReporting call starts reporting, so once this runs it stays
        // stopped for the life of this delegate.
        atiTag.stopReporting();
    }

    // setTraceID
    @Override
    public void setTraceId(String traceId) {
        // A single-entry map puts the trace in the same persistent store as the app values.
        HashMap<String, String> traceIdParameter = new HashMap<>();
        traceIdParameter.put("trace", traceId);
        atiTag.addPersistentValues(traceIdParameter);
    }

    @Override
    public void removeLabel(String label) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    @Override
    public void removeProperty(String label) {
        throw new UnsupportedOperationException("EchoClient not expected to call this method");
    }

    // removeProperties
    @Override
    public void removeLabels(Set<String> labels){
        // Labels and properties share one removal path to the tag.
        removeProperties(labels);
    }

    @Override
    public void removeProperties(Set<String> labels){
        atiTag.removeProperties(labels);
    }

    @Override
    public void setPlayerWindowState(WindowState windowState) {
    }

    @Override
    public void setPlayerVolume(int volume) {

    }

    @Override
    public void setPlayerIsPopped(boolean popped) {

    }

    @Override
    public void setPlayerIsSubtitled(boolean subtitled) {

    }

    @Override
    public void setPlayerDelegate(PlayerDelegate playerDelegate) {
        // NO-OP.
    }

    ////////////////////////
    // ATI VALUES
    ////////////////////////

    // setDestination
    // Can call anytime during app session
    // Sets the level 1 and level 2 sites, the logs and the domain for the destination
    @Override
    public void setDestination(Destination destination){
        // A null destination falls back to DEFAULT. The id must be an integer string, or parseInt
        // throws NumberFormatException after config and the level 2 site have already been
        // updated.
        destination = destination == null ? Destination.DEFAULT : destination;
        String destinationId = destination.getId();

        // The chosen id is recorded in the shared config map.
        config.put("destination", destinationId);

        // The level 2 site is the destination's default producer, or DEFAULT's producer when the
        // id matches no destination.
        setProducer(getDefaultLevel2SiteId(destinationId));
        atiTag.setLevel1SiteId(Integer.parseInt(destinationId));

        // Test and default sites use the config's ati.* overrides, or the test constants, read
        // now; every other site gets the fixed production log and domain.
        if(!Destination.isTestOrDefaultSite(destinationId)){
            atiTag.setLog(productionLog, productionLog);
            atiTag.setDomain(productionDomain);
        }else{
            String testSSLLog = getTestLogSSL();
            String testLog = getTestLog();
            atiTag.setLog(testSSLLog, testLog);
            String testDomain = getTestDomain();
            atiTag.setDomain(testDomain);
        }

        EchoDebug.log(EchoDebugLevel.INFO, String.format("Now using destination: %s", destinationId), null);
    }

    // setProducer
    // Sets the level 2 site
    @Override
    public void setProducer(int producerId) {
        // The producer id is sent to the tag unchanged as the level 2 site.
        atiTag.setLevel2Site(producerId);
    }

    ////////////////////////
    // APPLICATION TYPES
    ////////////////////////

    // setAppType
    @Override
    public void setAppType(ApplicationType type){
        // type must be non-null. Both the field used by setMedia and the persistent app_type value
        // are updated.
        appType = type;
        HashMap<String, String> appTypeMap = new HashMap<>();
        appTypeMap.put("app_type", type.toString());
        atiTag.addPersistentValues(appTypeMap);
    }

    // getAppType
    public ApplicationType getAppType(){
        // Returns the last type set, which is null if neither the constructor nor setAppType
        // received one.
        return appType;
    }

    ////////////////////////
    // MEDIA PLAYER TYPES
    ////////////////////////

    // setPlayerName
    // Set before setMedia
    @Override
    public void setPlayerName(String playerName){
        // Only media set after this call is affected, and only where that media has no player name
        // of its own.
        this.playerName = playerName;
    }

    // setPlayerVersion
    // Set before setMedia
    @Override
    public void setPlayerVersion(String playerVersion){
        // Like setPlayerName, this only fills in the version on media set afterwards, and only
        // where the media has none.
        this.playerVersion = playerVersion;
    }

    ////////////////////////
    // ATI DEFAULTS
    ////////////////////////

    // defaultConfig
    // Can be used for ease of changing after initialisation
    public static HashMap<String, String> getDefaultConfig(){
        // A new map on each call, holding test log and domain values and the DEFAULT destination,
        // under the ati.* keys that atiUserConfig and the getTest* helpers read.
        HashMap<String, String> atiConfig = new HashMap<>();

        atiConfig.put("ati.log", testLog);
        atiConfig.put("ati.ssl_log", testSSLLog);
        atiConfig.put("ati.domain", defaultTestDomain);
        atiConfig.put("ati.pixel_path", "/hit.xiti");
        atiConfig.put("destination", Destination.DEFAULT.getId());
        atiConfig.put("ati.enabled", "true");

        return atiConfig;
    }

    // Get Ati config hashmap initialised with default settings
    private static HashMap<String, Object> atiUserConfig(HashMap<String, String> userConfigs){
        // Maps the ati.* keys to the tracker keys log, logSSL, domain and pixelPath. For example,
        // a config holding only ati.domain "x" gives the test log constants, domain "x" and
        // pixelPath "/hit.xiti". persistIdentifiedVisitor is always false.
        HashMap<String, Object> atiConfig = new HashMap<>();
        String atiLog = userConfigs.get("ati.log") != null? userConfigs.get("ati.log") : testLog;
        String atiSSLLog = userConfigs.get("ati.ssl_log") != null ? userConfigs.get("ati.ssl_log") : testSSLLog;
        String atiDomain = userConfigs.get("ati.domain") != null ? userConfigs.get("ati.domain") :  defaultTestDomain;
        String atiPixel = userConfigs.get("ati.pixel_path");
        atiConfig.put("log", atiLog);
        atiConfig.put("logSSL", atiSSLLog);
        atiConfig.put("domain", atiDomain);
        atiConfig.put("pixelPath", atiPixel != null ? atiPixel : "/hit.xiti");
        atiConfig.put("persistIdentifiedVisitor", false);
        return atiConfig;
    }

    ////////////////////////
    // HELPERS
    ////////////////////////

    private Boolean eventsEnabled(){
        // Both flags must hold: enabled, and start() already called.
        return this.isEnabled && this.hasStartedAtiTag;
    }


    // getMediaLabel
    private String getMediaLabel(Media media)
    {
        // null is returned when no id is both set and valid; setMedia turns that into "".
        String label = null;

        if (media.getVersionIdObject().isValueSet() && media.getVersionIdObject().isValueValid()) {label = media.getVersionId();}
        else if (media.getEpisodeIdObject().isValueSet() && media.getEpisodeIdObject().isValueValid()) {label = media.getEpisodeId();}
        else if (media.getClipIdObject().isValueSet() && media.getClipIdObject().isValueValid()) {label = media.getClipId();}
        else if (media.getVpIdObject().isValueSet() && media.getVpIdObject().isValueValid()) {label = media.getVpId();}
        else if (media.getServiceIdObject().isValueSet() && media.getServiceIdObject().isValueValid()) {label = media.getServiceId();}

        return label;
    }

    private int getDefaultLevel2SiteId(String destinationId) {

        // Linear search over all destinations by id; an unmatched id falls back to DEFAULT's
        // producer.
        for (Destination destination : Destination.values()) {

            if (destinationId.equals(destination.getId())) {
                return destination.getDefaultProducerId();
            }
        }
        return Destination.DEFAULT.getDefaultProducerId();
    }

    // addDeepLinkingProperties
    private HashMap<String, String> addDeepLinkingProperties(HashMap<String, String> parameters) {
        // A null map is returned as null. A map without a usable link_location is returned as the
        // same instance, not a copy.
        if (parameters == null) {
            return null;
        }

        String linkLocation = parameters.get("link_location");

        if ((linkLocation == null) || linkLocation.isEmpty()) {
            return (parameters);
        }

        // Each short code found in link_location is renamed to the src_* key the tracker receives.
        HashMap<String, String> keyReplacements = new HashMap<String, String>();
        keyReplacements.put("MEC", "src_link_type");
        keyReplacements.put("CPG", "src_campaign");
        keyReplacements.put("DCV", "src_medium");
        keyReplacements.put("ENT", "src_brand");
        keyReplacements.put("ORG", "src_link_origin");
        keyReplacements.put("PTR", "src_ptr_name");

        // A copy is made so the caller's map is not changed by the added src_* keys.
        HashMap<String, String> modifiedParams = new HashMap<String, String>(parameters);

        // link_location is split on '$' or '&' into key=value pairs. For example,
        // "MEC=email$CPG=spring" adds src_link_type=email and src_campaign=spring. Pairs with an
        // empty key or value, or an unknown code, are skipped, and only the text between the first
        // and second '=' is kept.
        for (String entry : Arrays.asList(linkLocation.split("\\$|&"))) {
            String[] parts = entry.split("=");
            if ((parts.length < 2) || parts[0].isEmpty() || parts[1].isEmpty()) {
                continue;
            }

            String atiKey = keyReplacements.get(parts[0]);
            // An existing entry with the same src_* key is overwritten; if a code repeats, the
            // last pair wins.
            if (atiKey != null) modifiedParams.put(atiKey, parts[1]);
        }

        return (modifiedParams);
    }

    /**
     * Reads config at call time, so an ati.domain added to the caller's map later takes effect on
     * the next setDestination.
     */
    String getTestDomain() {
        String domain = null;

        if (config.get("ati.domain") != null) {
            domain = config.get("ati.domain");
        } else {
            domain = defaultTestDomain;
        }

        return domain;
    }

    /**
     * Returns ati.ssl_log from config if present, or the test SSL log constant.
     */
    String getTestLogSSL() {
        String testSSLLog = null;

        if (config.get("ati.ssl_log") != null) {
            testSSLLog = config.get("ati.ssl_log");
        } else {
            testSSLLog = AtiDelegate.testSSLLog;
        }

        return testSSLLog;
    }

    /**
     * Returns ati.log from config if present, or the test log constant.
     */
    String getTestLog() {
        String testLog = null;

        if (config.get("ati.log") != null) {
            testLog = config.get("ati.log");
        } else {
            testLog = AtiDelegate.testLog;
        }

        return testLog;
    }
}
