package uk.co.quarator.echo;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.quarator.echo.interfaces.Broker;
import uk.co.quarator.echo.interfaces.OnDemandInterface;
import uk.co.quarator.echo.interfaces.PlayerDelegate;

public class OnDemandBroker implements Broker {
    /**
     * This is the allowed difference in milliseconds between the player's position and the
     * broker's own estimate before a jump is treated as a seek.
     */
    private static final int POSITION_DRIFT_TOLERANCE = 1500;
    /**
     * The first update runs one second after start, then every second.
     */
    private static final int UPDATE_INTERVAL = 1;

    private PlayerDelegate playerDelegate;
    private Playhead playhead;
    private Media media;
    private OnDemandInterface onDemandInterface;
    private ScheduledExecutorService executorService;

    private long currentIntervalMaxPosition = 0;
    private long playerDelegatePosition = 0;
    private long playingTime = 0;
    private boolean isPlaying = false;

    private boolean hb3NotYetSent = true;
    private boolean hb5NotYetSent = true;

    public OnDemandBroker(PlayerDelegate playerDelegate, Playhead playhead, final Media media,
                          OnDemandInterface onDemandInterface) {
        this.playerDelegate = playerDelegate;
        this.playhead = playhead;
        this.media = media;
        this.onDemandInterface = onDemandInterface;
    }

    @Override
    public void start() {
        // Calling start again while playing does nothing. A fresh executor is created on each
        // start, because one that has been shut down cannot be reused.
        if (!isPlaying) {
            executorService = Executors.newSingleThreadScheduledExecutor();

            executorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            }, UPDATE_INTERVAL, UPDATE_INTERVAL, TimeUnit.SECONDS);

            playhead.start();
            isPlaying = true;
        }
    }

    @Override
    public void stop() {
        if (isPlaying && executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
            playhead.stop();
            isPlaying = false;
        }
    }

    @Override
    public long getRawTimestamp() {
        return 0;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public long getPosition() {
        // The position is the last position taken from the player plus the time the playhead has
        // run since then.
        return playerDelegatePosition + playhead.getPosition();
    }

    @Override
    public long getCurrentIntervalMaxPosition(){
        return currentIntervalMaxPosition;
    }

    @Override
    public synchronized void setPosition(long position) {
        // Once a maximum is known, a reset to 0 is ignored so the maximum position is not
        // undercut.
        if(currentIntervalMaxPosition > 0 && position == 0) {
            // if the create position is being reset to zero, if will be unreliable for the max interval
            // calculation.  avoid the position going below the max interval in this case by ignoring
            // the position reset
            return;
        }

        // Prevent 'drift' position cache, when there is no specified position or the specified position is within tolerance,
        // simply return playhead position
        if (position < 0 || arePositionsWithinTolerance(getPosition(), position)) {
            return;
        }

        // The seek position has been updated - we need to accommodate this by adding
        // the playhead position to the current playing time, applying the new
        // seek position and resetting the playhead
        playerDelegatePosition = position;
        // Playhead time is credited to playingTime before the reset, so the 3 s and 5 s heartbeat
        // totals survive seeks.
        playingTime += playhead.getPosition();
        restartPlayhead();

        // A backward seek lowers the interval maximum to the new position.
        currentIntervalMaxPosition = position;
    }

    private void restartPlayhead() {
        playhead.reset();
        playhead.start();
    }

	/**
	 * Updates the broker based on the timing from the referenced player delegate.
	 */
    protected synchronized void update() {

        // This local total includes the running playhead and shadows the field. A jump below
        // credits the playhead to the field before the reset, as setPosition does.
        long playingTime = this.playingTime + playhead.getPosition();
        long position = playerDelegate.getPosition();
        long timeElapsed = getPosition();

        // During update period, if player position has changed,
        // we verify whether the changed is due to player seek or be just an interval drift
        if (position != playerDelegatePosition && position > 0
                && (playerDelegatePosition == 0 || !arePositionsWithinTolerance(position, timeElapsed))) {
            playerDelegatePosition = position;
            this.playingTime += playhead.getPosition();
            restartPlayhead();
        }
        else {
            // Player position hasn't changed,
            // or the change is within the drift tolerance
            // Therefore it is safe to use timeElapsed as the 'real' position
            position = timeElapsed;
        }

        if(position > currentIntervalMaxPosition){
            currentIntervalMaxPosition = position;
        }

        // Each heartbeat fires once, on the first update at or after 3 s or 5 s of accumulated
        // playing time.
        if (playingTime >= 3000 && hb3NotYetSent){
            onDemandInterface.avUserActionEvent("echo_hb", "echo_hb_3",position,null);
            hb3NotYetSent = false;
        }
        if (playingTime >= 5000 && hb5NotYetSent){
            onDemandInterface.avUserActionEvent("echo_hb", "echo_hb_5",position,null);
            hb5NotYetSent = false;
        }

        // This pause event repeats on every update while the position stays at or beyond the media
        // length. It never fires while the length is 0.
        if ((media.getLength() > 0) && (position >= media.getLength())) {
            // We've reached the end of the playback
            // trigger an avPauseEvent (rather than avEndEvent) as the clip hasn't actually ended yet
            HashMap<String, String> extras = new HashMap<>();
            extras.put("echo_pause_at_media_length", "1");
            onDemandInterface.avPauseEvent(media.getLength(), extras);
        }
    }

    protected boolean arePositionsWithinTolerance(long playerPosition, long brokerPosition) {
        // The bounds are inclusive. For example, a player position of 10,000 against a broker
        // estimate of 8,600 (a difference of 1,400) is within tolerance, while 8,400 (a difference
        // of 1,600) is not.
        long drift = playerPosition - brokerPosition;
        return drift >= -POSITION_DRIFT_TOLERANCE && drift <= POSITION_DRIFT_TOLERANCE;
    }
}
