/*
 * Wraps a tracker from the analytics library and turns app calls into screen views, custom events
 * and rich-media hits. Values given before initialise (the device id, trace and persistent custom
 * variables) are held in fields and pushed to the tracker by initialise, so initialise must run
 * before any view, event or media call. Media hits need addMedia first, since the play, pause and
 * other media calls act on the rich-media object it creates. The class also listens to the tracker
 * so that the last play hit's URL can be rebuilt and sent again by refreshEvent.
 */
package uk.co.quarator.echo.delegate.ati;

import android.util.SparseIntArray;

import com.atinternet.tracker.Audio;
import com.atinternet.tracker.CustomVar;
import com.atinternet.tracker.MediaPlayer;
import com.atinternet.tracker.ParamOption;
import com.atinternet.tracker.Privacy;
import com.atinternet.tracker.RichMedia;
import com.atinternet.tracker.Screen;
import com.atinternet.tracker.Tracker;
import com.atinternet.tracker.TrackerListener;
import com.atinternet.tracker.Video;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.enumerations.ATIInvalidPropertyKeys;
import uk.co.quarator.echo.enumerations.CustomVariableKey;
import uk.co.quarator.echo.enumerations.EchoDebugLevel;
import uk.co.quarator.echo.enumerations.MediaAvType;
import uk.co.quarator.echo.enumerations.MediaConsumptionMode;
import uk.co.quarator.echo.network.AsyncHttpClient;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.cleansing.LabelCleanser;

public class AtiTag implements TrackerListener {

    protected Tracker tracker;
    /**
     * Persistent key/value pairs. They are merged under the event's own values for views and
     * non-campaign custom events, so an event value wins on a shared key. They are also removed
     * from the tracker by removeProperties.
     */
    protected HashMap<String, String> CUSTOM_VARIABLES = new HashMap<String, String>();

    private Media media = null;
    MediaPlayer mediaPlayer;
    private RichMedia richMedia;
    private String deviceId = "";
    private String userId = "";

    /**
     * Schedule passed to sendPlay on every play event. playEvent fills it with the entries 0→10
     * and 1→60.
     */
    SparseIntArray refreshDuration = new SparseIntArray();
    AsyncHttpClient asyncHttpClient;
    private LabelCleanser labelCleanser;
    private String counterName;
    private Screen lastScreen;
    /**
     * Set by sendDidEnd whenever the tracker reports a sent play hit; refreshEvent reads it.
     */
    private String lastPlayHitUrl;
    String trace = null;
    /**
     * Stored by setLevel2Site and only applied when a screen is built, by setScreen or by
     * setScreenValues.
     */
    private int level2SiteId;

    private static final String GLOBAL_CONTENT_TYPE = "content_type";
    private static final String GLOBAL_USER_ID = "user_id";
    private static final String GLOBAL_LIBRARY_VERSION = "library_version";
    private static final String GLOBAL_APP_NAME = "app_name";
    private static final String GLOBAL_APP_TYPE = "app_type";

    private static final String VARIANT_DEFAULT = "";
    private static final String FORMAT_DEFAULT = "";
    private static final String CREATION_DEFAULT = "unknown";
    private static final String GENERAL_PLACEMENT_DEFAULT = "unknown";
    private static final String DETAILED_PLACEMENT_DEFAULT = "";
    private static final String URL_DEFAULT = "unknown";
    private static final String RESULT_DEFAULT = "unknown";
    private static final String CAMPAIGN_DEFAULT = "Application";
    private static final String ADVERTISER_DEFAULT = "";

    /**
     * The steps run in this order. The cleanser is created, and a trace stored earlier is sent as
     * a persistent param. The listener is registered, so sendDidEnd can capture play hits. Hashing
     * of the user id is turned off. The stored device id is sent as idclient. Last, every custom
     * variable collected before this call is pushed as a persistent param.
     */
    void initialise(Tracker tracker, MediaPlayer mp) {
        this.tracker = tracker;

        labelCleanser = new LabelCleanser();

        if (trace != null) {
            HashMap<String,String> traceParams = new HashMap<String,String>();

            traceParams.put("trace", trace);
            this.setParams(traceParams, true);
        }

        this.mediaPlayer = mp;
        this.tracker.setListener(this);
        tracker.setHashUserIdEnabled(false, null, true);

        setIDClient(this.deviceId);

        if (this.asyncHttpClient == null) {
            this.asyncHttpClient = new AsyncHttpClient();
        }

        setParams(CUSTOM_VARIABLES, true);
    }

    /**
     * Records the name as the placement later used by publisher events, then sends one view hit.
     * The hit carries persistent values overlaid with this call's parameters.
     */
    void viewEvent(String name, HashMap<String, String> parameters) {
        counterName = name;
        Screen screen = this.tracker.Screens().add(name);
        // The merged map is a fresh copy, so the keys that setScreenValues removes (section,
        // trace, campaign) never leave CUSTOM_VARIABLES.
        HashMap<String, String> allParams = combineEventAndPersistentValues(parameters);
        setScreenValues(screen, allParams);

        // The idclient param is sent again just before each view hit.
        setIDClient(this.deviceId);
        screen.sendView();

        EchoDebug.log(EchoDebugLevel.INFO, String.format("Sending View Event with name: %s", screen.getName()), null);
        this.lastScreen = screen;
    }

    /**
     * Null or empty ids are ignored. An id set before initialise is stored and sent by
     * initialise.
     */
    void setIDClient(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            return;
        }
        this.deviceId = deviceId;
        if (this.tracker == null) {
            return;
        }

        ParamOption options = new ParamOption();
        options.setPersistent(true);

        tracker.setParam("idclient", deviceId, options);

        EchoDebug.log(EchoDebugLevel.INFO, "idClient set using device Id: " + deviceId, null);
    }

    /**
     * Does nothing if no tracker exists yet, so unlike the device id, a user id set before
     * initialise is not kept. The stored id later fills the detailed placement of publisher
     * events.
     */
    void setHashedUserId(String userId) {
        if (this.tracker != null) {
            this.tracker.IdentifiedVisitor().set(userId);
            this.tracker.setProp(GLOBAL_USER_ID, userId, true);
            this.userId = userId;
            EchoDebug.log(EchoDebugLevel.INFO, "Set User Id: " + userId, null);
        }
    }

    void removeHashedUserId() {
        if (this.tracker != null) {
            this.tracker.IdentifiedVisitor().unset();
            this.tracker.delProp(GLOBAL_USER_ID);
            this.userId = "";
            EchoDebug.log(EchoDebugLevel.INFO, "Removed User Id", null);
        }
    }

    /**
     * The trace value is also kept in its own field so that initialise can send it if the tracker
     * does not exist yet.
     */
    void addPersistentValues(HashMap<String, String> params) {
        if (params == null) {
            return;
        }

        if (params.containsKey("trace")) {
            this.trace = params.get("trace");
        }

        // The invalid keys are stripped from the caller's own map, which is then stored and sent.
        HashMap<String, String> cleanParams = removeATIInvalidPropertiesFrom(params);

        if (this.tracker != null) {
            setParams(cleanParams, true);
            setGlobalProps(cleanParams);
        }

        // Values are kept even when there is no tracker yet, so initialise can send them later.
        this.CUSTOM_VARIABLES.putAll(cleanParams);
    }

    /**
     * Copies only four known incoming keys onto persistent tracker props, each under its own prop
     * name; the content-type key, for example, becomes the prop content_type. It calls the tracker
     * without a null check, so callers must check for a tracker first.
     */
    void setGlobalProps(HashMap<String, String> params) {

        HashMap<String, String> globalProps = new HashMap<>();
        globalProps.put("app_type", GLOBAL_APP_TYPE);
        globalProps.put("app_name", GLOBAL_APP_NAME);
        globalProps.put("bbc_content_type", GLOBAL_CONTENT_TYPE);
        globalProps.put("ml_version", GLOBAL_LIBRARY_VERSION);

        for (Map.Entry<String, String> entry : globalProps.entrySet()) {
            if (params.containsKey(entry.getKey())) tracker.setProp(entry.getValue(), params.get(entry.getKey()), true);
        }

    }

    /**
     * Each key is dropped from local storage even when no tracker exists. The content-type key
     * also clears its matching global prop.
     */
    void removeProperties(Set<String> keys) {
        for (String key : keys) {
            if (tracker != null) {
                tracker.unsetParam(key);
                if (key.equals("bbc_content_type")) {
                    tracker.delProp(GLOBAL_CONTENT_TYPE);
                }
            }
            this.CUSTOM_VARIABLES.remove(key);
        }
    }

    /**
     * Changes the given map in place and returns that same instance. A warning is logged for each
     * invalid key that was actually present.
     */
    HashMap<String, String> removeATIInvalidPropertiesFrom(HashMap<String, String> properties) {

        for (ATIInvalidPropertyKeys invalidPropertyKey : ATIInvalidPropertyKeys.values()) {
            String removedValue = properties.remove(invalidPropertyKey.getInvalidKey());
            if (removedValue != null) {
                EchoDebug.log(EchoDebugLevel.WARN, invalidPropertyKey.getMessage(), null);
            }
        }
        return properties;
    }

    void setLevel1SiteId(int level1SiteId) {
        this.tracker.setSiteId(level1SiteId, null);
    }

    void setDomain(String tagDomain) {
        this.tracker.setDomain(tagDomain, null);
    }

    /**
     * A non-empty test log replaces only the normal log. The secured log always uses trackerLog.
     */
    void setLog(String trackerLog, String tagTestLog) {
        if (tagTestLog != null && !tagTestLog.isEmpty()) {
            this.tracker.setLog(tagTestLog, null);
        } else {
            this.tracker.setLog(trackerLog, null);
        }
        this.tracker.setSecuredLog(trackerLog, null);

    }

    void setLevel2Site(int level2SiteId) {
        this.level2SiteId = level2SiteId;
    }

    // Custom Hits

    void customEvent(HashMap<String, String> details) {
        // If any one of these five keys is present, even with an empty value, the event is sent as
        // a publisher campaign hit instead of a category.action event.
        boolean isATICampaignEvent = ((details.get("is_background") != null) ||
                (details.get("personalisation") != null) ||
                (details.get("metadata") != null) ||
                (details.get("source") != null) ||
                (details.get("result") != null));

        if (isATICampaignEvent) {

            // Only the exact string "true" counts as background, giving a display hit. Any other
            // value, or no value, gives a click hit.
            boolean background = (details.get("is_background") != null) && (details.get("is_background").equals("true"));
            String type = background ? "publisher.display" : "publisher.click";
            sendCustomEvent(type, getPublisherValues(details));

        } else {
            HashMap<String, String> cleanParams = new HashMap<String, String>();

            // Persistent values go in first, so details overwrite them on a shared key.
            cleanParams.putAll(this.CUSTOM_VARIABLES);
            cleanParams.putAll(details);

            cleanParams = this.labelCleanser.cleanCustomProperties(cleanParams);

            // For example, category "player" and action "play" give the event type "player.play".
            String eventType = details.get("event_category") + "." + details.get("event_action");


            HashMap<String, Object> cleanParamsFinal = new HashMap<String, Object>();
            cleanParamsFinal.putAll(cleanParams);

            sendCustomEvent(eventType, cleanParamsFinal);
        }
    }

    void sendCustomEvent(String type, HashMap<String, Object> params) {
        if (this.tracker != null) {
            tracker.Events().add(type, params);
            tracker.dispatch();
            EchoDebug.log(EchoDebugLevel.INFO, "Sending custom event", null);
        }
    }

    /**
     * Builds the on-site ad property map. Missing or empty inputs fall back to the defaults held
     * in the constants; the placement comes from the last screen name and the detailed placement
     * from the user id.
     */
    HashMap<String, Object> getPublisherValues(HashMap<String, String> details) {
        HashMap<String, Object> publisherProperties = new HashMap<String, Object>();

        String creation = details.get("event_category");
        String variant = details.get("event_action");

        variant = (variant == null || variant.isEmpty()) ? CREATION_DEFAULT : variant;
        // Creation is the action, then the category after a tilde. With action "click" and
        // category "promo" the result is "click~promo". With no action the result is
        // "unknown~promo", and with neither it is "unknown".
        creation = (creation == null || creation.isEmpty()) ? variant : variant + "~" + creation;

        publisherProperties.put("onsitead_creation", this.labelCleanser.customVariableClean(creation));
        publisherProperties.put("onsitead_campaign", this.getCleansedLabelValueForKey("container", CAMPAIGN_DEFAULT, details));
        publisherProperties.put("onsitead_variant", this.getCleansedLabelValueForKey("personalisation", VARIANT_DEFAULT, details));
        publisherProperties.put("onsitead_format", this.getCleansedLabelValueForKey("metadata", FORMAT_DEFAULT, details));

        publisherProperties.put(
                "onsitead_general_placement", this.labelCleanser.customVariableClean(this.counterName));

        publisherProperties.put("onsitead_advertiser", this.getCleansedLabelValueForKey("source", ADVERTISER_DEFAULT, details));
        publisherProperties.put("onsitead_url", this.getCleansedLabelValueForKey("result", RESULT_DEFAULT, details));

        // Uses the stored user id when one is set, otherwise an empty default.
        publisherProperties.put(
                "onsitead_detailed_placement",
                this.labelCleanser.customVariableClean((!this.userId.equals("")) ? this.userId : DETAILED_PLACEMENT_DEFAULT));

        return publisherProperties;
    }

    /**
     * A value counts only when present and non-empty; otherwise the default is cleaned and
     * returned.
     */
    protected String getCleansedLabelValueForKey(String key, String defaultValue, HashMap<String, String> details) {
        Boolean isValueValid = (details.get(key) != null) && (details.get(key).length() > 0);
        return this.labelCleanser.customVariableClean(isValueValid ? details.get(key) : defaultValue);
    }

    // Video Events

    void playEvent(HashMap<String, String> params) {
        // SparseIntArray.append falls back to a plain put when the key already exists, so repeated
        // plays overwrite these two entries instead of adding more.
        this.refreshDuration.append(0, 10);
        this.refreshDuration.append(1, 60);

        // Params are set as non-persistent so they go with this hit only. getMedia returns null
        // until addMedia has been called.
        setParams(params, false);
        this.getMedia().sendPlay(refreshDuration);
        EchoDebug.log(EchoDebugLevel.INFO, "Sending Play Event", null);
    }

    void refreshEvent() {
        // Rebuild the last play hit as a refresh hit and send it directly
        if ((this.asyncHttpClient != null) && (this.lastPlayHitUrl != null) && (!this.lastPlayHitUrl.isEmpty())) {
            // The refresh is rebuilt only when a play hit has been captured. That play hit's URL
            // is copied with its action changed to refresh.
            String refreshUrl = this.lastPlayHitUrl.replaceAll("a=play", "a=refresh");
            // remove prich and s2rich properties
            refreshUrl = refreshUrl.replaceAll("(prich|s2rich)=([a-zA-Z0-9%]*)&", "");
            long currentUnixTime = System.currentTimeMillis() / 1000L;
            // The ts value is swapped for the current time in whole seconds since the epoch, for
            // example 1700000000500 ms becomes 1700000000.
            refreshUrl = refreshUrl.replaceAll("ts=[0-9.]*", "ts=" + currentUnixTime);

            if (this.richMedia != null) {
                // The m1 value is swapped for the current media duration, so a length set after
                // play is reflected.
                refreshUrl = refreshUrl.replaceAll("m1=[0-9.]*", "m1=" + richMedia.getDuration());
            }

            this.asyncHttpClient.get(refreshUrl);
        }
    }

    /**
     * Sends the buffering state as an info hit, with params attached to this hit only.
     */
    void bufferEvent(Boolean isBuffering, HashMap<String, String> params) {
        setParams(params, false);
        this.getMedia().sendInfo(isBuffering);
        EchoDebug.log(EchoDebugLevel.INFO, "Sending Buffer Event", null);
    }

    void pauseEvent(HashMap<String, String> params) {
        setParams(params, false);
        this.getMedia().sendPause();
        EchoDebug.log(EchoDebugLevel.INFO, "Sending Pause Event", null);
    }

    void stopEvent(HashMap<String, String> params) {
        setParams(params, false);
        this.getMedia().sendStop();
        EchoDebug.log(EchoDebugLevel.INFO, "Sending Stop Event", null);
    }

    void moveEvent(HashMap<String, String> params) {
        setParams(params, false);
        this.getMedia().sendMove();
        EchoDebug.log(EchoDebugLevel.INFO, "Sending Seek Event", null);
    }

    void resumeEvent(HashMap<String, String> params) {
        setParams(params, false);
        this.getMedia().sendResume();
        EchoDebug.log(EchoDebugLevel.INFO, "Sending Resume Event", null);
    }

    void addMedia(Media media, String name) {
        this.addMedia(media, name, 0);
    }

    /**
     * Keeps the media for building the themes, then creates the rich-media object that every later
     * media call uses. A missing producer id sets level 2 to 0.
     */
    void addMedia(Media media, String name, int duration) {
        this.media = media;

        // Live media ignore duration; it is passed only for on-demand audio and video.
        if (media.isLive()) {
            if (media.getAvType().equals(MediaAvType.AUDIO)) {
                this.richMedia = this.mediaPlayer.LiveAudios().add(name);
            } else {
                this.richMedia = this.mediaPlayer.LiveVideos().add(name);
            }
        } else {
            if (media.getAvType().equals(MediaAvType.AUDIO)) {
                this.richMedia = this.mediaPlayer.Audios().add(name, duration);
            } else {
                this.richMedia = this.mediaPlayer.Videos().add(name, duration);
            }
        }

        this.setMediaThemes(this.richMedia);
        this.richMedia.setEmbedded(false);

        Integer level2 = media.getProducerId();
        if (level2 != null) {
            this.richMedia.setMediaLevel2(level2);
        } else {
            this.richMedia.setMediaLevel2(0);
        }
    }

    void setMediaThemes(RichMedia richMedia) {
        richMedia.setMediaTheme1(this.constructThemeOne());
        richMedia.setMediaTheme2(this.constructThemeTwo());
        richMedia.setMediaTheme3(this.constructThemeThree());
    }

    /**
     * Only the exact value "true" enables it; "TRUE" or "1" do not.
     */
    protected boolean essEnabled() {
        String essEnabled = this.CUSTOM_VARIABLES.get("ess_enabled");
        return ((essEnabled != null) && (!essEnabled.isEmpty()) && (essEnabled.equals("true")));
    }

    /**
     * Produces a value such as "name=N~ptnrID=P~pList=L". The name is left empty for live media
     * when essEnabled is true. The playlist slot uses the service id in live consumption mode, or
     * an empty string if the service id is null.
     */
    private String constructThemeOne() {
        String themeName = "";
        themeName += ("name=" + ((this.media.isLive() && this.essEnabled()) ? "" : this.media.getName()));
        themeName += ("~ptnrID=" + this.media.getWsPartnerId());

        if (this.media.getConsumptionMode() == MediaConsumptionMode.LIVE) {
            themeName += ("~pList=" + ((this.media.getServiceId() != null) ? this.media.getServiceId() : ""));
        } else {
            themeName += ("~pList=" + this.media.getPlaylist());
        }

        EchoDebug.log(EchoDebugLevel.INFO, String.format("Setting Media Theme 1: %s", themeName), null);

        return themeName;
    }

    /**
     * Produces "retType=R~appN=A~appT=T" from the media fields.
     */
    private String constructThemeTwo() {
        String themeName = "";
        themeName += ("retType=" + this.media.getRetrievalType().toString());
        themeName += ("~appN=" + this.media.getAppName());
        themeName += ("~appT=" + this.media.getAppType());

        EchoDebug.log(EchoDebugLevel.INFO, String.format("Setting Media Theme 2: %s", themeName), null);

        return themeName;
    }

    /**
     * Joins the player name and version, the fixed library name and version, and the casting
     * device referrer into one tilde-separated value.
     */
    private String constructThemeThree() {
        String themeName = "";
        themeName += ("mpN=" + this.media.getMediaPlayerName());
        themeName += ("~mpV=" + this.media.getMediaPlayerVersion());
        themeName += ("~mlN=echo_android");
        themeName += ("~mlV=20.3.1");
        themeName += ("~devR=" + this.media.getCastingDeviceReferrer());

        EchoDebug.log(EchoDebugLevel.INFO, String.format("Setting Media Theme 3: %s", themeName), null);

        return themeName;
    }

    /**
     * The media field must be set first by addMedia. The duration in seconds is pushed to the
     * rich-media object only when it is a video or audio item.
     */
    void setMediaLength(Long length) {
        this.media.setLength(length);

        if (this.richMedia != null) {
            if (this.richMedia instanceof Video) {
                ((Video) this.richMedia).setDuration(this.media.getLengthInSeconds());
            } else if (this.richMedia instanceof Audio) {
                ((Audio) this.richMedia).setDuration(this.media.getLengthInSeconds());
            }
        }
    }

    void clearMedia() {
        this.media = null;
        EchoDebug.log(EchoDebugLevel.INFO, "Media Cleared", null);
    }

    // Getters

    RichMedia getMedia() {
        return this.richMedia;
    }

    /**
     * Turns off sending hits while opted out, then opts the visitor out.
     */
    public void stopReporting() {
        tracker.setSendHitWhenOptOutEnabled(false, null, true);
        Privacy.setVisitorOptOut();
    }

    /**
     * Only opts the visitor back in. It leaves unchanged the send-while-opted-out setting that
     * stopReporting turned off.
     */
    public void startReporting() {
        Privacy.setVisitorOptIn();
    }

    // TrackerListener methods

    @Override
    public void warningDidOccur(String message) {
        EchoDebug.log(EchoDebugLevel.WARN, "[TRACKER WARNING] " + message, null);
    }

    @Override
    public void sendDidEnd(TrackerListener.HitStatus hitStatus, String hit) {
        // A hit URL containing "&a=play" is kept as the template for refreshEvent. Every later
        // play hit replaces it.
        if (hit.contains("&a=play")) {
            this.lastPlayHitUrl = hit;
        }
    }

    @Override
    public void errorDidOccur(String message) {
        EchoDebug.reportError("[TRACKER ERROR] " + message);
    }

    @Override
    public void buildDidEnd(TrackerListener.HitStatus hitStatus, String hit) {
    }

    @Override
    public void saveDidEnd(String hit) {
    }

    @Override
    public void trackerNeedsFirstLaunchApproval(String message) {
    }

    @Override
    public void didCallPartner(String response) {
    }

    /**
     * Switches to the required offline mode and dispatches the stored hits. It then applies the
     * given mode; a null mode leaves the tracker in required mode.
     */
    public void flushCache(Tracker.OfflineMode cachemode) {
        if (tracker != null) {
            setCacheMode(Tracker.OfflineMode.required);
            tracker.Offline().dispatch();
            if (cachemode != null) {
                setCacheMode(cachemode);
            }
        }
    }

    public void clearCache() {
        if (tracker != null) {
            tracker.Offline().delete();
        }
    }

    /**
     * After the mode changes, the stored device id is sent again as a persistent idclient param.
     */
    public void setCacheMode(Tracker.OfflineMode mode) {
        if (tracker != null) {
            tracker.setOfflineMode(mode, null);
            if(deviceId != null && !deviceId.isEmpty()){
                setIDClient(deviceId);
            }
        }
    }

    public void setScreen(String name) {
        Screen screen = tracker.Screens().add(name);

        screen.setLevel2(this.level2SiteId);

        this.lastScreen = screen;
        counterName = name;

        EchoDebug.log(EchoDebugLevel.INFO, String.format("Setting screen with name: %s", screen.getName()), null);
    }


    /**
     * Returns null when there is no tracker, no lifecycle metrics, or no sessionId entry.
     */
    public String getSessionId() {
        HashMap<String, Object> lifecycleMetrics = getLifecycleMetrics();
        if (lifecycleMetrics != null && lifecycleMetrics.get("sessionId") != null) {
            return lifecycleMetrics.get("sessionId").toString();
        } else {
            return null;
        }
    }

    private HashMap<String, Object> getLifecycleMetrics() {
        if (tracker != null) {
            Map<String, Object> lifecyleMetricMap = tracker.getLifecycleMetrics();
            if (lifecyleMetricMap != null) {
                return new HashMap<String, Object>(lifecyleMetricMap);
            }
        }
        return null;
    }

    // Helper Methods

    private HashMap<String, String> combineEventAndPersistentValues(HashMap<String, String> eventValues) {
        // Event values are copied after the persistent ones, so they override them; a null event
        // map leaves only the persistent values.
        HashMap<String, String> params = new HashMap<String, String>();
        params.putAll(CUSTOM_VARIABLES);
        if (eventValues != null) {
            params.putAll(eventValues);
        }
        return params;
    }

    /**
     * Every value is cleaned before it is set. Nothing happens without a tracker or with a null
     * map.
     */
    private void setParams(HashMap<String, String> params, boolean isPersistent) {
        if (this.tracker != null && params != null) {
            // Creates the cleanser if none exists yet, so values are always cleaned even if
            // initialise did not create one.
            if(this.labelCleanser == null){
                this.labelCleanser = new LabelCleanser();
            }
            ParamOption options = new ParamOption();
            options.setPersistent(isPersistent);

            for (Map.Entry<String, String> entry : params.entrySet()) {
                tracker.setParam(entry.getKey(), this.labelCleanser.customVariableClean(entry.getValue()), options);
            }
        }
    }

    /**
     * Splits the values between the screen's own fields, app custom variables and plain params,
     * and removes the keys it uses from the map. Level 2 is applied even when values is null.
     */
    private void setScreenValues(Screen screen, HashMap<String, String> values) {
        if (values != null) {
            HashMap<String, String> standardParams = new HashMap<String, String>();
            String section = this.labelCleanser.customVariableClean(values.get("section"));
            if (section != null && !section.isEmpty()) {

                // For example, "news::uk::politics" fills chapters 1 to 3; a fourth segment is
                // ignored.
                String[] sections = section.split("::");
                if (sections.length > 0) {
                    screen.setChapter1(sections[0]);
                }
                if (sections.length > 1) {
                    screen.setChapter2(sections[1]);
                }
                if (sections.length > 2) {
                    screen.setChapter3(sections[2]);
                }
                // Section is removed only when its cleaned value is non-empty; otherwise the loop
                // below treats it like any other key.
                values.remove("section");
            }
            String trace = values.get("trace");
            if (trace != null && !trace.isEmpty()) {
                standardParams.put("trace", trace);
                values.remove("trace");
            }
            String campaign = values.get("campaign");
            if (campaign != null && !campaign.isEmpty()) {
                screen.Campaign(campaign);
                values.remove("campaign");
            }
            // Null or empty values are skipped. Every other remaining key becomes either a custom
            // variable or a plain param.
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                String value = this.labelCleanser.customVariableClean(entry.getValue());
                try {
                    // Keys that fromString does not recognise throw IllegalArgumentException, and
                    // the catch sends them as non-persistent params.
                    CustomVariableKey usedParam = CustomVariableKey.fromString(entry.getKey());
                    if (usedParam.equals(CustomVariableKey.APP_NAME)) {
                        String category = values.get("app_category");
                        if (category != null && !category.isEmpty()) {
                            value = category + "-" + value;
                        }
                    }
                    // The app name is prefixed with the raw, uncleaned app category; category
                    // "games" and name "quiz" give "[games-quiz]". Every custom variable value is
                    // wrapped in square brackets.
                    screen.CustomVars().add(usedParam.getId(), "[" + value + "]", CustomVar.CustomVarType.App);
                } catch (IllegalArgumentException e) {
                    standardParams.put(entry.getKey(), this.labelCleanser.customVariableClean(entry.getValue()));
                }
            }
            this.setParams(standardParams, false);
        }

        // Applied last, so every view carries the stored level 2 site id.
        screen.setLevel2(this.level2SiteId);
    }

}
