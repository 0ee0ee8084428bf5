/*
 * Every analytics delegate implements this contract, and EchoClient calls it on each one.
 * Setter-style calls hand the delegate labels, properties, media, player facts and user and device
 * identity; event calls report views, user actions, app lifecycle and playback, the playback ones
 * carrying a position. start, enable and disable act on the delegate as a whole, while
 * setCacheMode, flushCache and clearCache govern its cached hits. Since each label map is the
 * delegate's own copy, changing it cannot affect other delegates or the caller.
 */
package uk.co.quarator.echo.interfaces;

import java.util.HashMap;
import java.util.Set;

import uk.co.quarator.echo.BBCUser;
import uk.co.quarator.echo.Media;
import uk.co.quarator.echo.enumerations.ApplicationType;
import uk.co.quarator.echo.enumerations.Destination;
import uk.co.quarator.echo.enumerations.EchoCacheMode;
import uk.co.quarator.echo.enumerations.ManagedLabel;
import uk.co.quarator.echo.enumerations.WindowState;

/**
 * One analytics vendor behind EchoClient. EchoClient hands every delegate its own copy of each
 * label map.
 */
public interface Delegate {
    EchoCacheMode getCacheMode();
    String getATISessionID();
    String getAppsFlyerUID();
    boolean requiresLabelCleansing();
    void addLabel(String label, String value);
    void addLabels(HashMap<String, String> labels);
    /**
     * ManagedLabel declares no constants, so only null can be passed as label;
     * LabelValidator.isValidManagedLabel rejects null labels and blank values.
     */
    void addManagedLabel(ManagedLabel label, String value);
    void addProperties(HashMap<String, String> properties);
    void addProperty(String property, String value);
    void appBackgrounded(HashMap<String, String> labels);
    void appForegrounded(HashMap<String, String> labels);
    void avBufferEvent(long position, HashMap<String, String> labels);
    void avEndEvent(long position, HashMap<String, String> labels);
    void avFastForwardEvent(long position, int amount, HashMap<String, String> labels);
    void avPauseEvent(long position, HashMap<String, String> labels);
    void avPlayEvent(long position, HashMap<String, String> labels);
    void avRewindEvent(long position, int amount, HashMap<String, String> labels);
    void avSeekEvent(long position, HashMap<String, String> labels);
    void avUserActionEvent(String category, String action, long position, HashMap<String, String> labels);
    void clearCache();
    void clearMedia();
    void disable();
    void enable();
    void flushCache();
    void liveEnrichmentFailed();
    void liveMediaUpdate(Media media, long newPosition, long oldPosition);
    void removeLabel(String label);
    void removeLabels(Set<String> labels);
    void removeProperties(Set<String> properties);
    void removeProperty(String property);
    void setATISessionID(String sessionId);
    void setAppType(ApplicationType appType);
    void setAppsFlyerUID(String appsFlyerUID);
    /**
     * A Broker keeps the media position between player updates, while a PlayerDelegate asks the
     * player itself; both report milliseconds.
     */
    void setBroker(Broker broker);
    void setCacheMode(EchoCacheMode cacheMode);
    void setContentLanguage(String language);
    void setCounterName(String counterName);
    void setDestination(Destination destination);
    void setMedia(Media media);
    void setMediaLength(long length);
    void setPlayerDelegate(PlayerDelegate playerDelegate);
    void setPlayerIsPopped(boolean popped);
    void setPlayerIsSubtitled(boolean subtitled);
    void setPlayerName(String name);
    void setPlayerVersion(String version);
    void setPlayerVolume(int volume);
    /**
     * WindowState declares no constants, so null is the only value a caller can pass.
     */
    void setPlayerWindowState(WindowState windowState);
    /**
     * Takes a bare id such as Producer.getId returns; Producer declares no constants, so ids come
     * from the remote producer config.
     */
    void setProducer(int producerId);
    void setTraceId(String traceId);
    void start();
    void updateBBCUserLabels(BBCUser user);
    void updateDeviceId(String deviceId);
    void userActionEvent(String category, String action, HashMap<String, String> labels);
    void userStateChange();
    void viewEvent(String counterName, HashMap<String, String> labels);
}
