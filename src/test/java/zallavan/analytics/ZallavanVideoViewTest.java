/*
 * Checks the playback session ZallavanVideoView records and saves as JSON. setUp points
 * java.io.tmpdir at a temporary folder, whose zallavan subfolder session() reads, makes every
 * shadow player report a 6000 ms medium, and gives the view its surface. Each test opens an empty
 * file through open(), which runs the view's background looper and then the main one, drives
 * playback with the view's own methods and the shadow player's listeners, and reads the one saved
 * file. RealVideoView replaces Robolectric's VideoView shadow so VideoView's own code makes the
 * player.
 */
package zallavan.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZallavanVideoViewTest.RealVideoView.class)
public class ZallavanVideoViewTest {

    /** Runs VideoView's own code (Robolectric's default VideoView shadow never makes a MediaPlayer). */
    @Implements(VideoView.class)
    public static class RealVideoView extends ShadowSurfaceView {
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Read when the test object is made, before setUp changes the property, so tearDown can put it
     * back for later tests.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    /**
     * Holds the shadow of the last player made; the create listener sets it and
     * seeksAndStallsAreCounted fires info events through it.
     */
    private final AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
    private File saved;
    private ZallavanVideoView view;

    @Before
    public void setUp() throws Exception {
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        saved = new File(folder.getRoot(), "zallavan");
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(shadow));
        // MediaInfo(6000, 0) gives every medium a 6000 ms duration and no preparation delay, which
        // is why duration reads 6000 even where the metadata says 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        view = new ZallavanVideoView(RuntimeEnvironment.getApplication());
        // VideoView only opens its player once it has a surface holder, so every registered
        // callback is told the fake surface exists.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private void open(String path) {
        view.setVideoPath(path);
        // The metadata is read on the view's own thread before the main thread gets the player's prepared call.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                // Runs what is queued on the view's own thread, including the metadata read,
                // before the main looper delivers the prepared call.
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject session() throws Exception {
        // Writes the current session; listFiles()[0] takes the first file in the folder, so a test
        // must leave only one there.
        view.saveCurrentState();
        return new JSONObject(new String(Files.readAllBytes(saved.listFiles()[0].toPath())));
    }

    @Test
    public void localVideoPlayedAndPaused() throws Exception {
        // The file is empty: everything read from it comes from the shadow retriever's metadata
        // below.
        String path = folder.newFile("clip.mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Clip");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        open(path);

        view.start();
        // Two seconds of fake time pass while playing, giving position 2000 and played 2000; start
        // counts one play and pause one stop, leaving state STOPPED.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        view.pause();

        JSONObject session = session();
        assertEquals("Clip", session.getString("title"));
        // HAS_VIDEO was given as yes here; unreadableMetadataAndStopBeforePlaying gets
        // AUDIO_ON_DEMAND without it.
        assertEquals("VIDEO_ON_DEMAND", session.getString("mediaType"));
        assertEquals(6000, session.getLong("duration"));
        assertEquals("STOPPED", session.getString("state"));
        assertEquals(2000, session.getLong("position"));
        assertEquals(2000, session.getLong("played"));
        assertEquals(1, session.getInt("plays"));
        assertEquals(1, session.getInt("stops"));
    }

    @Test
    public void seeksAndStallsAreCounted() throws Exception {
        open(folder.newFile("clip.mp4").getPath());

        view.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At 1000 ms the seek jumps to 3000; one more second gives position 4000, while played is
        // only 1000 + 1000 = 2000 because the jump is not play.
        view.seekTo(3000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The stall starts and ends with no time passing between, so it adds to bufferings but not
        // to played; plays is 3 across the start, the seek and the stall.
        player.get().invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        player.get().invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        view.pause();

        JSONObject session = session();
        assertEquals(1, session.getInt("seeks"));
        assertEquals(1, session.getInt("bufferings"));
        assertEquals(3, session.getInt("plays"));
        assertEquals(2000, session.getLong("played"));
        assertEquals(4000, session.getLong("position"));
    }

    @Test
    public void unreadableMetadataAndStopBeforePlaying() throws Exception {
        String path = folder.newFile("broken.mp4").getPath();
        // The retriever throws for this path, so no title, duration or video flag is read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        open(path);

        // Stopped before any start: one stop, no plays, state CLOSED, and duration still 6000 from
        // the player.
        view.stopPlayback();

        JSONObject session = session();
        assertEquals("AUDIO_ON_DEMAND", session.getString("mediaType"));
        assertEquals(6000, session.getLong("duration"));
        assertEquals("CLOSED", session.getString("state"));
        assertEquals(1, session.getInt("stops"));
        assertEquals(0, session.getInt("plays"));
    }

    @Test
    public void stopEndsTheThreadBeforeAQueuedReadAndTheNextVideoStartsAnother() throws Exception {
        // Reads the private handlerThread by name, so renaming the field breaks this test.
        Field field = ZallavanVideoView.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        HandlerThread thread = (HandlerThread) field.get(view);
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the view's thread for up to 10 s so the read queued by setVideoPath waits behind
        // it.
        new Handler(thread.getLooper()).post(() -> {
            try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        view.setVideoPath(folder.newFile("first.mp4").getPath());
        // Stops while that read is still queued; the block is released only after, and the thread
        // must then end within 10 s.
        view.stopPlayback();
        hold.countDown();
        thread.join(10000);
        assertFalse(thread.isAlive());
        view.saveCurrentState();
        // The stop still saves one session; deleting it lets session() below read only the second
        // video's file.
        assertEquals(1, saved.listFiles().length);
        saved.listFiles()[0].delete();

        String path = folder.newFile("second.mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Second");
        // The old thread has ended, so the title Second shows the view started a new one to read
        // the metadata.
        open(path);
        assertEquals("Second", session().getString("title"));
    }
}
