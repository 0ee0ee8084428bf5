package uk.co.quarator.echo;

import java.util.Locale;

import uk.co.quarator.echo.enumerations.EchoDebugLevel;
import uk.co.quarator.echo.enumerations.Masterbrand;
import uk.co.quarator.echo.enumerations.MediaAvType;
import uk.co.quarator.echo.enumerations.MediaClipType;
import uk.co.quarator.echo.enumerations.MediaConsumptionMode;
import uk.co.quarator.echo.enumerations.MediaIdType;
import uk.co.quarator.echo.enumerations.MediaInitiationType;
import uk.co.quarator.echo.enumerations.MediaRetrievalType;
import uk.co.quarator.echo.enumerations.Producer;
import uk.co.quarator.echo.remote.RemoteConfigManager;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.cleansing.LabelCleanser;

/**
 * The Media class represents an instance of media and holds configuration data for this
 * media that is available when a user initiates playback.
 */
public class Media {

    /**
     * The default length for video media if one is not specified.
     */
    protected static final long DEFAULT_MEDIA_LENGTH = 0;

    /**
     * Each id type keeps its own MediaId holder. getClone copies only the values into fresh
     * holders.
     */
    private MediaId currentVersion = new MediaId(MediaIdType.VERSION, true);
    private MediaId currentEpisode = new MediaId(MediaIdType.EPISODE, true);
    private MediaId currentClip = new MediaId(MediaIdType.CLIP, true);
    private MediaId currentService = new MediaId(MediaIdType.SERVICE, true);
    private MediaId currentVpid = new MediaId(MediaIdType.VPID, true);
    private MediaId currentNonPipsContentId = new MediaId(MediaIdType.NON_PIPS_CONTENT_ID, false);
    private MediaId currentBrand = new MediaId(MediaIdType.BRAND, true);
    private MediaId currentSeries = new MediaId(MediaIdType.SERIES, true);

    /**
     * These stay null until a non-blank value is set. Their setters trim the input and ignore
     * blanks, so a blank can never clear a value once set.
     */
    private String mediaset = null;
    private String supplier = null;
    private String producer = null;
    private String masterbrand = null;
    private String transferFormat = null;

    private boolean isBuffering = false;
    /**
     * This field is boxed, so setIsPlaying(null) is stored and getIsPlaying can return null. The
     * other flags are primitives, so passing null to their Boolean setters throws
     * NullPointerException on unboxing.
     */
    private Boolean isPlaying = false;
    private boolean isEmbedded = false;
    private boolean playbackStarted = false;
    private boolean enrichedWithEssData = false;

    private String name = "";
    private String language = "";
    private MediaClipType type = MediaClipType.UNDEFINED;
    private String playlist = "";
    private String castingDeviceReferrer = "";
    private String wsPartnerId = "";
    private MediaInitiationType initiationType = MediaInitiationType.UNDEFINED;
    private boolean adsEnabled = false;

    private String appName = "";
    private String appType = "";

    private String mediaPlayerName = "";
    private String mediaPlayerVersion = "";
    private String transportMode = "";

    private LabelCleanser labelCleanser = new LabelCleanser();
    /**
     * This flag picks which branch getProducerId uses. setProducerByMasterbrand sets it, and
     * either setProducer overload clears it.
     */
    private boolean useMasterbrandProducer = false;

    private MediaAvType avType;
    private MediaConsumptionMode consumptionMode;

    private long length;

    /**
     * Creates a new instance of the Media class
     *
     * @param avType Media audio/video type
     * @param consumptionMode Indicates whether streaming or downloading
     */
    public Media(MediaAvType avType, MediaConsumptionMode consumptionMode) {
        // A null avType or consumptionMode is reported through EchoDebug but does not stop
        // construction. Check isValidAvType and isValidConsumptionMode before relying on them.
        setAvType(avType);
        setConsumptionMode(consumptionMode);
        length = DEFAULT_MEDIA_LENGTH;
    }

    /**
     * boolean indicator of valid MediaAvType value
     *
     * @return boolean
     */
    public boolean isValidAvType() {
        return avType != null;
    }

    /**
     * boolean indicator of valid MediaConsumptionMode value
     *
     * @return boolean
     */
    public boolean isValidConsumptionMode() {
        return consumptionMode != null;
    }

    /**
     * A length of null, zero or less is never stored, so the length stays at its previous value.
     */
    private boolean isValidLength(Long l) {
        return l != null && l > 0L;
    }

    /**
     * Sets the name of the mobile application (app) in which the media is loaded
     *
     * @param appName String
     */
    public void setAppName(final String appName) {
        this.appName = appName;
    }

    /**
     * Sets the type of the mobile application (app) in which the media is loaded
     *
     * @param appType String
     */
    public void setAppType(final String appType) {
        this.appType = appType;
    }

    /**
     * Sets the media avType, using the MediaAvType enum. Failure to set a valid avType will result
     * in an error being reported.
     *
     * @param avType
     */
    public void setAvType(final MediaAvType avType) {
        this.avType = avType;
        if (avType == null) {
            EchoDebug.reportError(new RuntimeException("MediaAv Type must be a valid MediaAvType " +
                    "you are attempting to set " + avType), true);
        }
    }

    /**
     * Sets the consumption mode, using the MediaConsumptionMode enum. Failure to set a valid
     * consumption mode will result in an error being reported.
     *
     * @param consumptionMode
     */
    public void setConsumptionMode(final MediaConsumptionMode consumptionMode) {
        this.consumptionMode = consumptionMode;
        if (consumptionMode == null) {
            EchoDebug.reportError(new RuntimeException("Consumption mode must be a valid " +
                    "MediaConsumptionMode type you are attempting to set " + consumptionMode),
                    true);
        }
    }

  /**
     * Sets the content language for the media.
     *
     * @param language E.g. "En"
     */
    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * Set the length of the media to the specified value
     *
     * @param length
     */
    public void setLength(final Long length) {
        // Once a positive length is set, it can be replaced but never returned to 0.
        // OnDemandBroker uses length greater than 0 to decide whether to report reaching the end.
        if (isValidLength(length)) {
            this.length = length;
        }
    }

    /**
     * Creates a new {@link Media} instance, using this instance as the seed.
     *
     * @return A new copy of the original {@link Media}
     */
    public Media getClone() {
        // The buffering, playing, embedded and playback-started states are not copied, so the
        // clone starts with them false. The brand, series and non-PIPS ids pass through the label
        // cleanser again on the way in.
        Media clone = new Media(avType, consumptionMode);
        clone.setBrandId(currentBrand.getValue());
        clone.setSeriesId(currentSeries.getValue());
        clone.setVersionId(currentVersion.getValue());
        clone.setServiceId(currentService.getValue());
        clone.setEpisodeId(currentEpisode.getValue());
        clone.setClipId(currentClip.getValue());
        clone.setVpId(currentVpid.getValue());
        clone.setName(name);
        clone.setLanguage(language);
        clone.setType(type);
        clone.setPlaylist(playlist);
        clone.setInitiationType(initiationType);
        clone.setAdsEnabled(adsEnabled);
        clone.setMediaPlayerVersion(mediaPlayerVersion);
        clone.setMediaPlayerName(mediaPlayerName);
        clone.setTransportMode(transportMode);
        clone.setNonPipsContentId(currentNonPipsContentId.getValue());
        // A length of 0 is ignored by setLength, which matches the clone's default anyway.
        clone.setLength(length);
        clone.setMediaset(mediaset);
        clone.setSupplier(supplier);
        // The String overload is used. It clears useMasterbrandProducer, so the flag must be
        // restored after this call.
        clone.setProducer(producer);
        clone.setMasterbrand(masterbrand);
        clone.setTransferFormat(transferFormat);
        clone.setEnrichedWithEssData(enrichedWithEssData);
        clone.setCastingDeviceReferrer(castingDeviceReferrer);
        clone.setWsPartnerId(wsPartnerId);
        clone.setAppName(appName);
        clone.setAppType(appType);
        // This must stay after setProducer. Moving it earlier would let setProducer reset the flag
        // and switch the clone's producer lookup.
        clone.setUseMasterbrandProducer(useMasterbrandProducer);
        return clone;
    }

    /**
     * The retrieval type is derived based on the consumptionMode setting
     *
     * @return Either MediaRetrievalType.STREAM or MediaRetrievalType.DOWNLOAD based on the
     * consumptionMode setting. Returns null if the consumptionMode is not valid.
     */
    public MediaRetrievalType getRetrievalType() {
        if (!isValidConsumptionMode()) {
            return null;
        }
        // Only DOWNLOAD maps to DOWNLOAD. ON_DEMAND and LIVE both report STREAM.
        return isDownload() ? MediaRetrievalType.DOWNLOAD : MediaRetrievalType.STREAM;
    }

    /**
     * Sets the originally requested mediaset for this piece of media.
     * Note, this is the mediaset requested and not necessarily the mediaset eventually served.
     * <p>Null, empty or blank values are ignored and leave the stored value unchanged.</p>
     *
     * @param mediaset The originally requested mediaset
     */
    public void setMediaset(final String mediaset) {
        if ((mediaset == null) || (mediaset.trim().length() == 0)) {
            return;
        }
        this.mediaset = mediaset.trim();
    }

    /**
     * Sets the supplier of this piece of media.
     * <p>Null, empty or blank values are ignored and leave the stored value unchanged.</p>
     *
     * @param supplier The supplier of this piece of media
     */
    public void setSupplier(final String supplier) {
        if ((supplier == null) || (supplier.trim().length() == 0)) {
            return;
        }
        this.supplier = supplier.trim();
    }

    /**
     * Sets the producer of this piece of media.
     *
     * @param producer One of the Producer enum values
     * @see Producer
     */
    public void setProducer(final Producer producer) {
        this.useMasterbrandProducer = false; // producer is set, don't need the brand
        if (producer != null) {
            // Locale.ROOT keeps upper-casing independent of the device locale, so the stored name
            // matches enum constant names.
            this.producer = producer.toString().toUpperCase(Locale.ROOT);
            return;
        }
        this.producer = null;
    }

    /**
     * <p>Sets the producer of this piece of media.</p>
     *
     * @param producer Must match a {@link Producer} enum value
     */
    public void setProducer(final String producer) {
        this.useMasterbrandProducer = false; // producer is set, don't need the brand
        // An empty string, or "null" in any letter case, clears the producer. Other values are
        // upper-cased but not trimmed.
        if ((producer == null) || producer.isEmpty() || producer.toLowerCase(Locale.ROOT).equals("null")) {
            this.producer = null;
            return;
        }
        this.producer = producer.toUpperCase(Locale.ROOT);
    }

    /**
     * Sets the media masterbrand which the remote producer mapping is applied
     *
     * @param masterbrand
     */
    public void setMasterbrand(final String masterbrand) {
        // The value is stored exactly as given and the producer flag is not changed. Unlike
        // setProducerByMasterbrand, a lower-case value here fails the Masterbrand.valueOf lookup
        // in getProducerId.
        this.masterbrand = masterbrand;
    }

    /**
     * Sets the masterbrand for this piece of media for media.
     * include producer mapping in the Media Object
     *
     * @param masterbrand Must match a {@link Masterbrand} enum value
     */
    public void setProducerByMasterbrand(final String masterbrand) {
        // The flag is set even when the masterbrand is cleared. With a null masterbrand,
        // getProducerId cannot resolve a producer and returns 0.
        this.useMasterbrandProducer = true;
        if ((masterbrand == null) || masterbrand.isEmpty() || masterbrand.toLowerCase(Locale.ROOT).equals("null")) {
            this.masterbrand = null;
            return;
        }
        this.masterbrand = masterbrand.toUpperCase(Locale.ROOT);
    }

    /**
     * Sets the transfer format for this media.
     * <p>
     * Transfer formats are distinct from avType in that they define the encoding used to provide
     * the media content, whilst avType is simply indicating whether the media is audio or
     * video based in it's nature.
     * </p>
     *
     * @param transferFormat The transfer format name, e.g. FLASH, M4A, TS, DIRAC, etc.
     */
    public void setTransferFormat(final String transferFormat) {
        if ((transferFormat == null) || (transferFormat.trim().length() == 0)) {
            return;
        }
        this.transferFormat = transferFormat.trim();
    }

    /**
     * Set the buffering state for the media
     * <p>Does not internally validate that this media is actually playing (or loaded).</p>
     *
     * @param isBuffering
     */
    public void setIsBuffering(final Boolean isBuffering) {
        this.isBuffering = isBuffering;
    }

    /**
     * Set the playback state for the media
     * <p>Does not internally validate that this media is actually loaded.</p>
     *
     * @param isPlaying
     */
    public void setIsPlaying(final Boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    /**
     * <p>Parameter to indicate to Echo that playback has started prior to any
     * data being read from the Media object.</p>
     *
     * @param playbackStarted
     */
    public void setPlaybackStarted(final Boolean playbackStarted) {
        this.playbackStarted = playbackStarted;
    }

    /**
     * Sets the isEmbedded status of the Media
     *
     * @param isEmbedded true if played from an embedded player.
     */
    public void setIsEmbedded(final Boolean isEmbedded) {
        this.isEmbedded = isEmbedded;
    }

    /**
     * Sets the value for the currentVersion
     *
     * @param currentVersion
     */
    public void setVersionId(final String currentVersion) {
        this.currentVersion.setValue(currentVersion);
    }

    /**
     * Sets the value for the currentEpisode
     *
     * @param currentEpisode
     */
    public void setEpisodeId(final String currentEpisode) {
        this.currentEpisode.setValue(currentEpisode);
    }

    /**
     * Sets the value for the currentClip
     *
     * @param currentClip
     */
    public void setClipId(final String currentClip) {
        this.currentClip.setValue(currentClip);
    }

    /**
     * Sets the value for the currentService
     *
     * @param currentService
     */
    public void setServiceId(final String currentService) {
        this.currentService.setValue(currentService);
    }

    /**
     * Sets the value for the currentVpid
     *
     * @param currentVpid
     */
    public void setVpId(final String currentVpid) {
        this.currentVpid.setValue(currentVpid);
    }

    /**
     * Sets the value for the currentNonPipsContent id
     *
     * @param currentNonPipsContentId
     */
    public void setNonPipsContentId(final String currentNonPipsContentId) {
        // The stored value is the cleansed one, so getNonPipsContentId may differ from what was
        // passed in.
        String cleanContentId = labelCleanser.cleanLabelValue("non_pips_content_id", currentNonPipsContentId);
        this.currentNonPipsContentId.setValue(cleanContentId);
    }

    /**
     * Sets the value for the currentBrand
     *
     * @param currentBrand
     */
    public void setBrandId(final String currentBrand) {
        String brand = labelCleanser.cleanLabelValue("brand", currentBrand);
        this.currentBrand.setValue(brand);
    }

    /**
     * Sets the value for the currentSeries
     *
     * @param currentSeries
     */
    public void setSeriesId(final String currentSeries) {
        String series = labelCleanser.cleanLabelValue("series", currentSeries);
        this.currentSeries.setValue(series);
    }

  /**
   * Sets the clip type of the media
   *
   * @param type
   */
    public void setType(final MediaClipType type) {
        this.type = type;
    }

    /**
     * Sets the value for the name of the media
     *
     * @param name
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Sets the value for the playlist id of the media
     *
     * @param playlist
     */
    public void setPlaylist(final String playlist) {
        this.playlist = playlist;
    }

    /**
     * Sets the mediaPlayerName for this media
     *
     * @param mediaPlayerName
     */
    public void setMediaPlayerName(final String mediaPlayerName) {
        this.mediaPlayerName = mediaPlayerName;
    }

  /**
   * Sets the mediaPlayerVersion for this media
   *
   * @param mediaPlayerVersion
   */
  public void setMediaPlayerVersion(final String mediaPlayerVersion) {
        this.mediaPlayerVersion = mediaPlayerVersion;
    }

    /**
     * Sets the tranportMode for this media
     *
     * @param transportMode
     */
    public void setTransportMode(final String transportMode) {
        this.transportMode = transportMode;
    }

    /**
     * Indicator whether producer value is taken from {@link Producer} or {@link Masterbrand} mapping
     * true if indicated to take producer mapping from masterbrand else product mapping from {@link Producer}
     *
     * @param useMasterbrand <code>true</code> to indicate masterbrand to {@link Producer} is used
     */
    public void setUseMasterbrandProducer(boolean useMasterbrand) {
        this.useMasterbrandProducer = useMasterbrand;
    }

    /**
     * Setter of Ads Enabled property
     *
     * @param adsEnabled
     */
    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    /**
     * Setter of Initiation Type property
     *
     * @param initiationType
     */
    public void setInitiationType(MediaInitiationType initiationType) {
        this.initiationType = initiationType;
    }

    /**
     * Setter of Casting Device Referrer value
     *
     * @param castingDeviceReferrer
     */
    public void setCastingDeviceReferrer(String castingDeviceReferrer) {
        this.castingDeviceReferrer = castingDeviceReferrer;
    }

    /**
     * Setter of wsPartnerId value
     *
     * @param wsPartnerId
     */
    public void setWsPartnerId(String wsPartnerId) {
        this.wsPartnerId = wsPartnerId;
    }

    /**
     * Getter, returns the app name of the media
     *
     * @return String appName
     */
    public String getAppName() {
        return this.appName;
    }

    /**
     * Getter, returns the app type of the media
     *
     * @return String appType
     */
    public String getAppType() {
        return this.appType;
    }

    /**
     * Getter, returns the value for the currentVersion
     *
     * @return String currentVersion
     */
    public String getVersionId() {
        return this.currentVersion.getValue();
    }

    /**
     * Getter, returns the value for the currentEpisode
     *
     * @return String currentEpisode
     */
    public String getEpisodeId() {
        return this.currentEpisode.getValue();
    }

    /**
     * Getter, returns the value for the currentClip
     *
     * @return String currentClip
     */
    public String getClipId() {
        return this.currentClip.getValue();
    }

    /**
     * Getter, returns the value for the currentService
     *
     * @return String currentService
     */
    public String getServiceId() {
        return this.currentService.getValue();
    }

    /**
     * Getter, returns the value for the producer
     *
     * @return String producer
     */
    public String getProducer() {
        return this.producer;
    }

    /**
     * Getter, returns the value for masterbrand
     *
     * @return String masterbrand
     */
    public String getMasterbrand() {
        return this.masterbrand;
    }

    /**
     * Getter, returns the value for the producerId
     *
     * @return int producerId
     */
    public int getProducerId() {
        // This method never throws. A null producer or masterbrand, a name with no matching enum
        // constant, or any failure from RemoteConfigManager is logged and yields 0. The outer
        // catch also absorbs a failure inside the logging call.
        try {
            try {
                int producerId = 0;
                RemoteConfigManager mgr = RemoteConfigManager.getInstance();

                // Remote configuration takes priority. The built-in enums are consulted only when
                // the remote manager has no config of the matching kind.
                if (useMasterbrandProducer) {
                    if (mgr.hasMasterbrandConfig()) {
                        String producerByMasterbrand = mgr.getProducerByMasterbrand(this.masterbrand);
                        producerId = mgr.getProducer(producerByMasterbrand);
                    } else {
                        // Enum valueOf needs the exact constant name. Only values stored through
                        // setProducerByMasterbrand are guaranteed to be upper-case.
                        producerId = Masterbrand.valueOf(this.masterbrand).getProducer().getId();
                    }
                } else {
                    if (mgr.hasProducerConfig()) {
                        // The producer is upper-cased again here, so values stored by either
                        // setProducer overload resolve the same way.
                        producerId = mgr.getProducer(this.producer.toUpperCase(Locale.ROOT));
                    } else {
                        producerId = Producer.valueOf(this.producer.toUpperCase(Locale.ROOT)).getId();
                    }
                }
                return producerId;
            } catch (Exception e) {
                EchoDebug.log(EchoDebugLevel.ERROR, e.getMessage(), e);
            }
        } catch (Throwable t) {
            // Guards against EchoDebug.log itself failing
        }
        return 0;
    }

    /**
     * Getter, returns the value for the vpid
     *
     * @return String currentVpid
     */
    public String getVpId() {
        return this.currentVpid.getValue();
    }

    /**
     * Getter, returns the value for the currentNonPipsContentId
     *
     * @return String currentNonPipsContentId
     */
    public String getNonPipsContentId() {
        return this.currentNonPipsContentId.getValue();
    }

    /**
     * Getter, returns the buffering status of the media
     *
     * @return Boolean isBuffering
     */
    public Boolean getIsBuffering() {
        return this.isBuffering;
    }

    /**
     * Getter, returns the playback status of the media
     *
     * @return Boolean isPlaying
     */
    public Boolean getIsPlaying() {
        return this.isPlaying;
    }

    /**
     * Getter, returns the playback started status of the media
     *
     * @return Boolean playbackStarted
     */
    public Boolean getPlaybackStarted() {
        return this.playbackStarted;
    }

    /**
     * Getter, returns the embedded player status of the media
     *
     * @return Boolean isEmbedded
     */
    public Boolean getIsEmbedded() {
        return this.isEmbedded;
    }

    /**
     * Getter, returns the MediaId object for the currentVersion
     *
     * @return MediaId currentVersion
     */
    public MediaId getVersionIdObject() {
        return this.currentVersion;
    }

    /**
     * Getter, returns the MediaId object for the currentService
     *
     * @return MediaId currentService
     */
    public MediaId getServiceIdObject() {
        return this.currentService;
    }

    /**
     * Getter, returns the MediaId object for the currentClip
     *
     * @return MediaId currentClip
     */
    public MediaId getClipIdObject() {
        return this.currentClip;
    }

    /**
     * Getter, returns the MediaId object for the currentEpisode
     *
     * @return MediaId currentEpisode
     */
    public MediaId getEpisodeIdObject() {
        return this.currentEpisode;
    }

    /**
     * Getter, returns the MediaId object for the currentVpid
     *
     * @return MediaId currentVpid
     */
    public MediaId getVpIdObject() {
        return this.currentVpid;
    }

    /**
     * Getter, returns the MediaId object for the currentNonPipsContentId
     *
     * @return MediaId currentNonPipsContentId
     */
    public MediaId getNonPipsContentIdObject() {
        return this.currentNonPipsContentId;
    }

    /**
     * Getter, returns the MediaId object for the currentBrand
     *
     * @return MediaId currentBrand
     */
    public MediaId getBrandIdObject() {
        return this.currentBrand;
    }

    /**
     * Getter, returns the MediaId object for the currentSeries
     *
     * @return MediaId currentSeries
     */
    public MediaId getSeriesIdObject() {
        return this.currentSeries;
    }

    /**
     * Getter, returns the value for the currentBrand
     *
     * @return String currentBrand
     */
    public String getBrandId() {
        return this.currentBrand.getValue();
    }

    /**
     * Getter, returns the value for the currentSeries
     *
     * @return String currentSeries
     */
    public String getSeriesId() {
        return this.currentSeries.getValue();
    }

    /**
     * Getter, returns the MediaAvType of the media
     *
     * @return MediaAvType avType
     */
    public MediaAvType getAvType() {
        return this.avType;
    }

    /**
     * Getter, return MediaConsumptionMode of the media
     *
     * @return MediaConsumptionMode consumptionMode
     */
    public MediaConsumptionMode getConsumptionMode() {
        return this.consumptionMode;
    }

    /**
     * Getter, returns the length of the media
     *
     * @return length of the media (long)
     */
    public long getLength() {
        return this.length;
    }


    /**
     * Getter, returns the length of the media in seconds
     *
     * @return int - length of the media in seconds (capped at Integer.MAX_VALUE)
     */
    public int getLengthInSeconds() {
        // The length is truncated, not rounded: 5,400,000 ms gives 5400 and 1,999 ms gives 1. The
        // result is clamped so the int cast cannot wrap to a negative number.
        return (int) Math.min(Integer.MAX_VALUE, getLength() / 1000L);
    }

    /**
     * Getter, returns the mediaset if one has been set.
     *
     * @return mediaset The set mediaset
     */
    public String getMediaset() {
        return mediaset;
    }

    /**
     * Getter, returns the supplier if one has been set.
     *
     * @return supplier The set supplier
     */
    public String getSupplier() {
        return supplier;
    }

    /**
     * Getter, returns the transfer format if one has been set.
     *
     * @return transferFormat The set transfer format
     */
    public String getTransferFormat() {
        return transferFormat;
    }

  /**
   * Getter, returns the name of the media
   *
   * @return String name
   */
    public String getName() {
        return this.name;
    }

  /**
   * Getter, returns the language of the media
   *
   * @return String language
   */
  public String getLanguage() {
        return this.language;
    }

    /**
     * Getter, returns the clip type of the media
     *
     * @return MediaClipType type
     */
    public MediaClipType getType() {
        return this.type;
    }

    /**
     * Getter, returns the playlist id of the media
     *
     * @return String playlist
     */
    public String getPlaylist() {
        return this.playlist;
    }


    /**
     * Returns casting device referrer value
     *
     * @return String casting device referrer value
     */
    public String getCastingDeviceReferrer() {
        return castingDeviceReferrer;
    }

    /**
     * Returns wsPartnerId value
     *
     * @return String wsPartnerId value
     */
    public String getWsPartnerId() {
        return wsPartnerId;
    }

    /**
     * Getter, returns the mediaPlayerName of the media
     *
     * @return String mediaPlayerName
     */
    public String getMediaPlayerName() {
        return this.mediaPlayerName;
    }

    /**
     * Getter, returns the mediaPlayerVersion of the media
     *
     * @return String mediaPlayerVersion
     */
    public String getMediaPlayerVersion() {
        return this.mediaPlayerVersion;
    }

    /**
     * Getter, returns the transportMode
     *
     * @return String transportMode
     */
    public String getTransportMode() {
        return this.transportMode;
    }

    /**
     * Getter, returns the initiation type of the media
     *
     * @return MediaInitiationType initiation type
     */
    public MediaInitiationType getInitiationType() {
        return this.initiationType;
    }

    /**
     * Getter, returns the ads enabled status of the media
     *
     * @return boolean return true if ads enabled
     */
    public boolean isAdsEnabled() {
        return this.adsEnabled;
    }

    /**
     * Indicate if the media is on-demand based on the {@link MediaConsumptionMode}
     *
     * @return True if the media is on-demand, otherwise false.
     */
    public boolean isOnDemand() {
        // These three checks compare by identity against consumptionMode, so a null mode makes all
        // of them false.
        return consumptionMode == MediaConsumptionMode.ON_DEMAND;
    }

    /**
     * Indicate if the media is download based on the {@link MediaConsumptionMode}
     *
     * @return True if the media is downloaded, otherwise false.
     */
    public boolean isDownload() {
        return consumptionMode == MediaConsumptionMode.DOWNLOAD;
    }

    /**
     * Indicate if the media is on-live based on the {@link MediaConsumptionMode}
     *
     * @return True if the media is used for live broadcast, otherwise false.
     */
    public boolean isLive() {
        return consumptionMode == MediaConsumptionMode.LIVE;
    }

    /**
     * Indicates whether echo media class was enriched with metadata from external service
     *
     * @return true if enriched with data from endpoint
     */
    public boolean isEnrichedWithEssData() {
        return enrichedWithEssData;
    }

    /**
     * Setter of flag indicating endpoint data validity
     *
     * @param isValid
     */
    public void setEnrichedWithEssData(boolean isValid) {
        this.enrichedWithEssData = isValid;
    }

}
