/*
 * Connects the analytics delegate interface to an AppsFlyer wrapper, starting the SDK once an ATI
 * session ID is known or once a 5-second timer fires, whichever comes first. The SDK starts only
 * when the config enables it and the user is signed in with a hashed ID. The timer callback,
 * setATISessionID and updateBBCUserLabels each lead to startAppsFlyer followed by
 * setAdditionalData. The synchronized methods share one lock to guard ATISessionID and bbcUser.
 * Most interface methods do nothing.
 */
package uk.co.quarator.echo.delegate.appsflyer;

import android.content.Context;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.quarator.echo.BBCUser;
import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.Destination;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.EchoDebugLevel;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.WindowState;
import uk.co.quarator.echo.interfaces.Broker;
import uk.co.quarator.echo.interfaces.Delegate;
import uk.co.quarator.echo.interfaces.PlayerDelegate;
import uk.co.quarator.echo.util.EchoDebug;

public class AppsFlyerDelegate implements Delegate {

    /**
     * Set to true by startAppsFlyer only when all of its checks pass, and set back to false
     * whenever a check fails.
     */
    public Boolean isEnabled = false;

    /**
     * ATISessionID starts as this value, and checkATISessionId compares against it to tell whether
     * a session ID has arrived yet.
     */
    private static final String defaultSessionID = "No-atiSessionID-available";
    private static final String defaultAppsFlyerUID = "No-AppsFlyerUID-available";

    private String ATISessionID = defaultSessionID;
    private String AppsFlyerUID = defaultAppsFlyerUID;
    private String destinationName = "";

    /**
     * Created before the enabled check, so the wrapper exists even on a delegate built disabled.
     */
    private AppsFlyerLibWrapper appsFlyerLib;

    /**
     * Stays null when the delegate is built with enabled set to "false", and startAppsFlyer checks
     * for that.
     */
    private HashMap<String, String> config;
    /**
     * One-shot timer that is cancelled either by checkATISessionId or at once in the constructor.
     */
    private Timer sessionIdCheckTimer;

    private String trace;
    private Context context;
    private BBCUser bbcUser;

    public AppsFlyerDelegate(HashMap<String, String> config, Context context, BBCUser bbcUser) {
        appsFlyerLib = new AppsFlyerLibWrapper();

        // Only the exact string "false" disables the delegate; a missing key or any other value
        // carries on. The early return leaves config, context, bbcUser and the timer null, so no
        // timeout ever runs.
        final String enabledString = config.get("enabled");
        if (enabledString != null && enabledString.equals("false")) {
            return;
        }

        this.config = config;
        // Passed on under the "trace" key in setAdditionalData.
        this.trace = config.get("trace");
        this.context = context;
        this.bbcUser = bbcUser;

        sessionIdCheckTimer = new Timer();
        // With ATI off, a fixed session ID is set at once, which starts AppsFlyer straight away,
        // so no timeout is scheduled and the timer's thread is ended.
        if ("false".equals(config.get("ati.enabled"))) {
            setATISessionID("ati-disabled");
            sessionIdCheckTimer.cancel();
        } else {
            // Start AppsFlyer anyway if no ATI session ID has arrived after 5 seconds
            sessionIdCheckTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's thread, so it can overlap a setATISessionID call; both
                    // methods are synchronized on this object.
                    checkATISessionId();
                }
            }, 5000);
        }
    }

    /**
     * Starts only when "appsflyer.enabled" is exactly "true" and the user is signed in with a
     * hashed ID; otherwise it disables the delegate and returns. It may run several times, once
     * for each new session ID or user update, and each successful run calls init and start again.
     */
    private void startAppsFlyer() {
        // A delegate built disabled has no config and never starts.
        if (this.bbcUser == null || config == null) {
            disable();
            return;
        }

        final String appsFlyerEnabledString = config.get("appsflyer.enabled");
        // The check is case-sensitive, so "TRUE" fails it and disables the delegate.
        if (appsFlyerEnabledString != null && appsFlyerEnabledString.equals("true") && this.bbcUser.isSignedIn() && this.bbcUser.hasHashedId()) {
            enable();
        }
        else {
            disable();
            return;
        }

        appsFlyerLib.init("YOUR_APPSFLYER_DEV_KEY", null, context);

        //Turn off TCF data collection
        appsFlyerLib.enableTCFDataCollection(false);

        String hashedID = this.bbcUser.getHashedId();
        // Links AppsFlyer data to the user's hashed ID.
        appsFlyerLib.setCustomerUserId(hashedID);

        final String appsFlyerAppId = config.get( "appsflyer.app_id" );
        if (appsFlyerAppId != null) {
            appsFlyerLib.setAppId(appsFlyerAppId);
        }
        else {
            EchoDebug.log(EchoDebugLevel.WARN, "AV reporting requires a valid appsFlyerAppID to be provided.", null);
            appsFlyerLib.setAppId("123");
        }

        // Replaces the placeholder only after the checks pass, so getAppsFlyerUID returns the
        // placeholder until then.
        this.AppsFlyerUID = appsFlyerLib.instance.getAppsFlyerUID(context);

        // parseBoolean is true only for "true" in any letter case, so a value such as "yes" leaves
        // debug logging off.
        Boolean isDebugEnabled = false;
        if(config.get("appsflyer.debug_enabled") != null) {
            isDebugEnabled = Boolean.parseBoolean(config.get("appsflyer.debug_enabled"));
        }
        appsFlyerLib.setDebugLog(isDebugEnabled);
        appsFlyerLib.start(context);
    }

    /**
     * Cancels the timer, then starts AppsFlyer only if no session ID has replaced the placeholder
     * during the 5-second wait.
     */
    private synchronized void checkATISessionId() {
        sessionIdCheckTimer.cancel();
        if (this.ATISessionID == defaultSessionID) {
            startAppsFlyer();
            setAdditionalData();
        }
    }

    @Override
    public void enable() {
        isEnabled = true;
    }

    @Override
    public void disable() {
        isEnabled = false;
    }

    @Override
    public boolean requiresLabelCleansing() {
        return false;
    }

    @Override
    public void flushCache() {
        if(isEnabled)
            return;
    }

    @Override
    public void viewEvent(String screenName, HashMap<String, String> labels) {
        if(isEnabled)
            return;
    }

    @Override
    public void clearCache() {
    }

    @Override
    public EchoCacheMode getCacheMode() {
        return null;
    }

    @Override
    public void addLabel(String label, String value) {
    }

    @Override
    public void addLabels(HashMap<String, String> labels) {
    }

    @Override
    public void removeLabel(String label) {
    }

    @Override
    public void removeLabels(Set<String> labels) {
    }

    @Override
    public void setPlayerName(String name) {
    }

    @Override
    public void setPlayerVersion(String version) {
    }

    @Override
    public void start() {
    }

    /**
     * Returns the placeholder until a session ID is set.
     */
    @Override
    public String getATISessionID() {
        return this.ATISessionID;
    }

    @Override
    public void setAppType(ApplicationType appType) {
    }

    /**
     * A null ID is ignored. A non-null ID that differs from the stored one, or replaces the
     * placeholder, is stored; start is then retried and the additional data is sent again with the
     * new ID.
     */
    @Override
    public synchronized void setATISessionID(String sessionID) {
        if (sessionID != null && (ATISessionID == null || ATISessionID != sessionID || ATISessionID == defaultSessionID)) {
            this.ATISessionID = sessionID;
            startAppsFlyer();
            setAdditionalData();
        }
    }

    @Override
    public void setAppsFlyerUID(String appsFlyerUID) {
    }

    @Override
    public String getAppsFlyerUID() {
        return this.AppsFlyerUID;
    }

    @Override
    public void setBroker(Broker broker) {
    }

    @Override
    public void setCacheMode(EchoCacheMode cacheMode) {
    }

    @Override
    public void setContentLanguage(String language) {
    }

    @Override
    public void setCounterName(String counterName) {
    }

    @Override
    public void setMediaLength(long length) {
    }

    @Override
    public void setPlayerIsPopped(boolean popped) {
    }

    @Override
    public void setPlayerIsSubtitled(boolean subtitled) {
    }

    @Override
    public void setPlayerVolume(int volume) {
    }

    @Override
    public void setPlayerWindowState(WindowState windowState) {
    }

    @Override
    public void setProducer(int producerId) {
    }

    @Override
    public void setTraceId(String traceId) {
    }

    @Override
    public void addManagedLabel(ManagedLabel label, String value) {

    }

    @Override
    public void addProperties(HashMap<String, String> properties) {

    }

    @Override
    public void addProperty(String property, String value) {

    }

    @Override
    public void appBackgrounded(HashMap<String, String> labels) {

    }

    @Override
    public void appForegrounded(HashMap<String, String> labels) {

    }

    @Override
    public void avBufferEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avEndEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avFastForwardEvent(long position, int amount, HashMap<String, String> labels) {

    }

    @Override
    public void avPauseEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avPlayEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avRewindEvent(long position, int amount, HashMap<String, String> labels) {

    }

    @Override
    public void avSeekEvent(long position, HashMap<String, String> labels) {

    }

    @Override
    public void avUserActionEvent(String category, String action, long position, HashMap<String, String> labels) {

    }

    @Override
    public void clearMedia() {

    }

    @Override
    public void liveEnrichmentFailed() {

    }

    @Override
    public void liveMediaUpdate(Media media, long newPosition, long oldPosition) {

    }

    @Override
    public void setMedia(Media media) {

    }

    @Override
    public void setPlayerDelegate(PlayerDelegate playerDelegate) {

    }

    @Override
    public void removeProperties(Set<String> properties) {

    }

    @Override
    public void removeProperty(String property) {

    }

    /**
     * Restarts AppsFlyer only when the new user is signed in with a hashed ID and the current user
     * is absent, signed out, or signed in without a hashed ID. A switch from one fully signed-in
     * user to another is ignored.
     */
    @Override
    public void updateBBCUserLabels(BBCUser user) {
        if(user == null) {
            EchoDebug.reportError(  "User passed in cannot be null, AppsFlyer will not start reporting.");
            return;
        }

        if(user.isSignedIn() && user.hasHashedId()){
            if(this.bbcUser == null){
                setBBCUserAndStartAppsFlyer(user);
            } else if(!this.bbcUser.isSignedIn()){
                setBBCUserAndStartAppsFlyer(user);
            } else if(this.bbcUser.isSignedIn() && !this.bbcUser.hasHashedId()){
                setBBCUserAndStartAppsFlyer(user);
            }
        }


    }

    /**
     * Builds the extra data sent with AppsFlyer events, leaving out any null value. It is called
     * after each start attempt, even one that disabled the delegate.
     */
    private void setAdditionalData() {
        HashMap<String, Object> eventValue = new HashMap<String, Object>();
        if (this.trace != null) {
            eventValue.put("trace", this.trace);
        }

        if (this.ATISessionID != null) {
            eventValue.put("atiSessionID", this.ATISessionID);
        }


        appsFlyerLib.setAdditionalData(eventValue);
    }

    /**
     * Shares the object lock with setATISessionID and checkATISessionId, so the user swap and the
     * restart cannot interleave with a session-ID update.
     */
    private synchronized void setBBCUserAndStartAppsFlyer(BBCUser user) {
        bbcUser = user;
        startAppsFlyer();
        setAdditionalData();
    }

    @Override
    public void updateDeviceId(String deviceID) {

    }

    @Override
    public void userActionEvent(String category, String action, HashMap<String, String> labels) {

    }

    @Override
    public void userStateChange() {

    }

    @Override
    public void setDestination(Destination destination) {
        // A null destination throws NullPointerException here.
        destinationName = destination.name();
    }

}
