/*
 * Wraps VideoView so that playback reaches the current ZallavanMediaItem as play, stop and
 * buffering calls. The constructor routes all four listener setters through wrappers that run a
 * tracking listener before the app's, and starts a background thread. setVideoURI with headers
 * closes the previous item, creates a new one and posts a task that reads title, duration, MIME
 * type and video presence with MediaMetadataRetriever and stores them as the item's settings.
 * Overridden start, pause, seekTo, suspend and stopPlayback report positions directly, while
 * close, stopPlayback and detaching quit the thread, which the next URI restarts.
 */
package zallavan.analytics;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

/**
 * Video view that reports playback events to a ZallavanMediaItem while keeping the app's own
 * listeners working. Tracking is active once a URI has been set; its metadata is read in the
 * background.
 */
public class ZallavanVideoView extends VideoView implements IZallavanMediaPlayer {

    /** The handler thread. */
    private HandlerThread handlerThread;

    /** The handler. */
    private Handler handler;

    /**
     * Current tracking target, created per URI in extractMediaData and set to null by
     * stopPlayback; each tracking listener and control method checks it for null.
     */
    private ZallavanMediaItem mediaItem;

    public ZallavanVideoView(Context context) {
        this(context, null);
    }

    public ZallavanVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZallavanVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Installs the wrappers even when the app never sets a listener, so tracking runs from the
        // start; the custom listener fields are already initialized here because field
        // initializers run before the constructor body.
        setListeners();
        setHandler();
    }

    /**
     * set listeners for event tracking
     */
    private void setListeners(){
        setOnCompletionListener(null);
        setOnErrorListener(null);
        setOnInfoListener(null);
        setOnPreparedListener(null);
    }

    /**
     * init handler for async work
     */
    private void setHandler(){
        // One background thread per view, quit by close, stopPlayback and detaching. The
        // retriever's blocking setDataSource runs on it, off the UI thread.
        handlerThread = new HandlerThread("VideoViewBackgroundThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // getLooper waits until the started thread has its looper, so the handler accepts posts at
        // once.
        handler = new Handler(handlerThread.getLooper());
    }



    /**
     * Track events
     */
    private final MediaPlayer.OnSeekCompleteListener customOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {

            // Pairs with seekTo: seeking from 10000 ms while playing reports mediaStop(10000), and
            // this reports play again at the new position once the seek completes, if still
            // playing.
            if (ZallavanVideoView.this.isPlaying() && mediaItem != null) {
                mediaItem.mediaPlay(getCurrentPosition());
            }
        }
    };

    private final MediaPlayer.OnInfoListener customOnInfoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if(mediaItem == null){
                return false;
            }
            // Rendering start counts as play; buffering end closes the buffering span and resumes
            // play only if the view is playing, so a pause during buffering stays stopped.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                mediaItem.mediaPlay(getCurrentPosition());
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                mediaItem.mediaStartBuffering(getCurrentPosition());
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                mediaItem.mediaStopBuffering();
                if(isPlaying()){
                    mediaItem.mediaPlay(getCurrentPosition());
                }
            }

            // The wrapper in setOnInfoListener ignores this result.
            return false;
        }
    };

    private final MediaPlayer.OnCompletionListener customOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if(mediaItem != null){
                // Completion and errors are both reported as a stop at the current position.
                mediaItem.mediaStop(getCurrentPosition());
            }
        }
    };

    private final MediaPlayer.OnErrorListener customOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if(mediaItem != null){
                mediaItem.mediaStop(getCurrentPosition());
            }
            return false;
        }
    };

    private final MediaPlayer.OnPreparedListener customOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set on each prepared MediaPlayer directly; no setter of this view installs it.
            mp.setOnSeekCompleteListener(customOnSeekCompleteListener);
            if(mediaItem != null){
                // Play is reported here only if the player is already running when prepared.
                if(mp.isPlaying()){
                    mediaItem.mediaPlay(getCurrentPosition());
                }
                if(mediaItem.getSettings()!= null){
                    // The player's duration overwrites the duration in whatever settings the item
                    // holds at this moment, the empty placeholder or the retriever's.
                    mediaItem.getSettings().setDuration(mp.getDuration());
                }
            }
        }
    };

    @Override
    public void setOnInfoListener(final MediaPlayer.OnInfoListener listener) {
        super.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (customOnInfoListener != null) {
                    customOnInfoListener.onInfo(mp, what, extra);
                }
                // The tracking listener always runs first and its result is discarded; the app's
                // result decides, and it is false when no listener is set.
                return listener != null && listener.onInfo(mp, what, extra);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (customOnCompletionListener != null) {
                    customOnCompletionListener.onCompletion(mp);
                }
                if (listener != null) {
                    listener.onCompletion(mp);
                }
            }
        });
    }

    @Override
    public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (customOnErrorListener != null) {
                    customOnErrorListener.onError(mp, what, extra);
                }
                return listener != null && listener.onError(mp, what, extra);
            }
        });
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (customOnPreparedListener != null) {
                    customOnPreparedListener.onPrepared(mp);
                }
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
    }

    /**
     * Adds no behavior; metadata extraction lives in the two-argument overload.
     */
    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
    }

    @Override
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        // Extraction runs first so the new item exists before the superclass starts opening the
        // media; a null uri throws here.
        extractMediaData(uri.toString(), headers);
        super.setVideoURI(uri,headers);
    }

    /**
     * extract media data from Uri using MediaMetadataRetriever
     * and curate ZallavanMediaSettings to initiate ZallavanMediaItem
     */
    private void extractMediaData(final String path, final Map<String, String> headers) {

        // The thread is started again after close, stopPlayback or detaching quit it.
        if(handler == null){
            setHandler();
        }
        // Drops a still-pending extraction for the previous URI; a task already running finishes
        // and writes only to the item it captured.
        handler.removeCallbacksAndMessages(null);
        if(mediaItem != null){
            // The previous item is closed before it is replaced.
            mediaItem.close();
        }
        // The item is set here on the UI thread and exists with empty settings before
        // setDataSource. If the retriever throws, tracking goes on with those settings.
        mediaItem = ZallavanMediaItem.createItem(new ZallavanMediaSettings());
        // Captured so the task updates the item made for this URI even if mediaItem is replaced or
        // cleared meanwhile.
        final ZallavanMediaItem item = mediaItem;
        handler.post (new Runnable() {
            @Override
            public void run() {
                try {

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // Stays AUDIO_ON_DEMAND unless HAS_VIDEO reads yes, in any letter case.
                    ZallavanMediaSettings.MediaType mediaType = ZallavanMediaSettings.MediaType.AUDIO_ON_DEMAND;

                    try {
                        if (headers != null) {
                            retriever.setDataSource(path, headers);
                        } else {
                            Uri uri = Uri.parse(path);
                            String scheme = uri.getScheme();
                            if ("http".equals(scheme) || "https".equals(scheme)) {
                                // Network URIs go through the headers overload even with no headers.
                                // Content, file and plain paths are opened through the context, as the
                                // player opens them.
                                retriever.setDataSource(path, new HashMap<String, String>());
                            } else {
                                retriever.setDataSource(getContext(), uri);
                            }
                        }

                        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                        // Duration is in milliseconds, so "125000" becomes 125000; missing
                        // metadata gives 0, and a non-numeric value throws, leaving the
                        // placeholder settings in place.
                        long durationLong = duration == null ? 0 : Long.parseLong(duration);

                        String isVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                        if ("yes".equalsIgnoreCase(isVideo)) {
                            mediaType = ZallavanMediaSettings.MediaType.VIDEO_ON_DEMAND;
                        }

                        ZallavanMediaSettings  mediaSettings = new ZallavanMediaSettings(title, durationLong,
                                "EmbeddedVideoView", null, "", mediaType, mimeType);
                        // Written on the background thread, while the listeners above may read the
                        // item's settings from the thread the player calls back on.
                        item.setSettings(mediaSettings);
                    } finally {
                        // Released also when setDataSource or the parsing throws. The retriever
                        // only implements AutoCloseable from Android Q.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            retriever.close();
                        }
                        retriever.release();
                    }
                } catch (Exception e) {
                    // Any failure is only printed, and tracking continues with whatever settings
                    // the item already has.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void saveCurrentState(){
        if(mediaItem != null){
            // Does nothing before a URI is set or after stopPlayback.
            mediaItem.saveCurrentState();
        }

    }

    @Override
    public void close(){
        if(mediaItem != null){
            mediaItem.close();
        }
        // Drops any queued extraction. The next URI starts a new thread.
        handlerThread.quit();
        // A null handler is what makes extractMediaData start a new thread.
        handler = null;
    }

    @Override
    public void pause() throws IllegalStateException {
        // Reporting follows the superclass call, so the stop is sent only if that call returns.
        super.pause();
        if(mediaItem != null){
            mediaItem.mediaStop(getCurrentPosition());
        }
    }

    @Override
    public void start() throws IllegalStateException {
        // As with pause, play is reported after the superclass call, at the position it leaves.
        super.start();
        if(mediaItem != null){
            mediaItem.mediaPlay(getCurrentPosition());
        }
    }

    @Override
    public void stopPlayback() {
        if(mediaItem != null){
            int currentPos = getCurrentPosition();
            // A positive position reports an ordinary stop there, for example at 42000; at 0, such
            // as when nothing has played, mediaForceStop is used instead.
            if(currentPos > 0){
                mediaItem.mediaStop(currentPos);
            } else {
                mediaItem.mediaForceStop();
            }

            mediaItem.close();
        }

        // Cleared so that listeners firing later find no item and report nothing more.
        mediaItem = null;
        // quit discards any pending extraction, unlike the quitSafely used on detach.
        handlerThread.quit();
        handler = null;
        super.stopPlayback();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A queued extraction still runs first. The next URI starts a new thread.
        handlerThread.quitSafely();
        handler = null;
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        // The stop is reported before the superclass moves the position.
        if(mediaItem != null){
            mediaItem.mediaStop(getCurrentPosition());
        }
        super.seekTo(msec);
    }

    @Override
    public void suspend(){
        // Tracked as a stop, like pause.
        super.suspend();
        if(mediaItem != null){
            mediaItem.mediaStop(getCurrentPosition());
        }
    }
}
