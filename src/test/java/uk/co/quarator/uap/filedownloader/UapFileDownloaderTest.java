/*
 * Checks the FileDownloader plugin's methods on the app's files directory. Each test starts a
 * fresh harness, calls a method with JSON options and reads the reply's data.value, then checks
 * the disk directly. Paths in the options are relative to that directory, which location reports.
 * The download test serves content from a local MockWebServer. It checks that a target outside the
 * directory is refused before any request goes out, and that a failed download leaves the earlier
 * file as it was.
 */
package uk.co.quarator.uap.filedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.quarator.cbeebiesgoexplore.BridgeHarness;

@RunWith(RobolectricTestRunner.class)
public class UapFileDownloaderTest {
    private BridgeHarness h;
    /**
     * The activity's files directory; every relative path passed to the plugin resolves against
     * it.
     */
    private File files;

    @Before
    public void start() {
        h = new BridgeHarness();
        files = h.controller.get().getFilesDir();
    }

    /**
     * Sends one plugin call through the harness and parses the raw reply into the JSON the page
     * would receive.
     */
    private JSONObject call(String method, String options) throws Exception {
        return BridgeHarness.result(h.call("FileDownloader", method, options));
    }

    @Test
    public void locationIsTheFilesDirectory() throws Exception {
        assertEquals(files.getAbsolutePath(), call("location", "{}").getJSONObject("data").getString("value"));
    }

    @Test
    public void hasDirectoryLooksInsideTheFilesDirectory() throws Exception {
        new File(files, "games").mkdirs();
        assertTrue(call("hasDirectory", "{\"directoryName\":\"games\"}").getJSONObject("data").getBoolean("value"));
        assertFalse(call("hasDirectory", "{\"directoryName\":\"films\"}").getJSONObject("data").getBoolean("value"));
    }

    @Test
    public void deleteDirectoryRemovesItWithItsFiles() throws Exception {
        File dir = new File(files, "games/level1");
        dir.mkdirs();
        Files.writeString(new File(dir, "map.json").toPath(), "{}");
        // The directory still holds a subdirectory and a file, so true here shows the delete is
        // recursive. A second delete of the now missing directory answers false rather than an
        // error.
        assertTrue(call("deleteDirectory", "{\"directoryName\":\"games\"}").getJSONObject("data").getBoolean("value"));
        assertFalse(new File(files, "games").exists());
        assertFalse(call("deleteDirectory", "{\"directoryName\":\"games\"}").getJSONObject("data").getBoolean("value"));
    }

    @Test
    public void copyFileCopiesWithinTheFilesDirectory() throws Exception {
        Files.writeString(new File(files, "a.txt").toPath(), "hello");
        // The target's parent, copies, does not exist beforehand, so the copy has to create it.
        assertTrue(call("copyFile", "{\"from\":\"a.txt\",\"to\":\"copies/a.txt\"}").getJSONObject("data").getBoolean("value"));
        assertEquals("hello", Files.readString(new File(files, "copies/a.txt").toPath()));
    }

    @Test
    public void listDirectoriesNamesOnlyTheSubdirectories() throws Exception {
        new File(files, "d1").mkdirs();
        new File(files, "d2").mkdirs();
        Files.writeString(new File(files, "f.txt").toPath(), "x");
        String names = call("listDirectories", "{}").getJSONObject("data").getJSONArray("value").toString();
        // Names are matched inside the array's JSON text with their quotes, so a file entry would
        // show up as f.txt. The order of the entries is not checked.
        assertTrue(names, names.contains("\"d1\"") && names.contains("\"d2\"") && !names.contains("f.txt"));
    }

    @Test
    public void downloadFetchesIntoTheFilesDirectoryAndRefusesAPathOutsideItOrAMissingFile() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("level data"));
            // Port 0 lets the system pick a free port, and server.url then builds addresses with
            // it.
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            String from = server.url("/levels/1.json").toString();
            assertTrue(call("download", "{\"from\":\"" + from + "\",\"to\":\"levels/1.json\"}").getBoolean("success"));
            assertEquals("level data", Files.readString(new File(files, "levels/1.json").toPath()));

            // The ../ path climbs out of the files directory. The request count staying at 1 shows
            // the refusal happens before anything is fetched.
            JSONObject refused = call("download", "{\"from\":\"" + from + "\",\"to\":\"../outside.json\"}");
            assertFalse(refused.getBoolean("success"));
            assertTrue(refused.toString(), refused.getJSONObject("error").getString("message").contains("outside the files directory"));
            assertEquals(1, server.getRequestCount());

            // A 404 reply fails the call, and the file already on disk keeps the content of the
            // first download.
            server.enqueue(new MockResponse().setResponseCode(404));
            assertFalse(call("download", "{\"from\":\"" + from + "\",\"to\":\"levels/1.json\"}").getBoolean("success"));
            assertEquals("level data", Files.readString(new File(files, "levels/1.json").toPath()));
        }
    }
}
