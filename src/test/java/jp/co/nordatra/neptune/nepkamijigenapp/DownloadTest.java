/*
 * Drives the app's resource download calls against a local HttpServer and checks what the game
 * side is told, through GameStandIn. setUp starts the server with two contexts and then
 * initialises the downloader. One context returns the JSON list that serveFile builds; the other
 * returns file bytes through serveData. Each test registers its files, sets the volatile fault
 * switches (cutName, holdName, ignoreRange) that serveData reads on server threads, starts a
 * download and awaits callbacks by prefix. tearDown releases any held answer before it ends the
 * downloader and stops the server.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/** Resource download against a stand-in for the game's content server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Bound in milliseconds for each await and for a held answer; GameStandIn.await counts it in
     * 20 ms waits, not wall time.
     */
    private static final long WAIT = 10000;

    private HttpServer server;
    private String base;
    /**
     * Bytes served under /files/, keyed by the path after that prefix, which may hold a directory
     * such as res/b.bin.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * The list the client fetches, keyed by the name after the last slash, so res/b.bin is listed
     * as b.bin.
     */
    private final JSONObject list = new JSONObject();
    /**
     * Synchronized because serveData adds from the server's pool threads while tests read on the
     * test thread; entries look like "a.bin" or "a.bin bytes=2000-", and list fetches are not
     * recorded.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** A file whose next answer stops after this many bytes, closing the connection. */
    private volatile String cutName;
    /**
     * Bytes written before the cut; it must not exceed the cut file's length, and it is not reset
     * between cuts.
     */
    private volatile int cutAt;
    /** A file whose next answer waits at its middle until released. */
    private volatile String holdName;
    /**
     * One-shot latch: once counted down it stays open, so only holds that begin before the
     * count-down actually wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** Answers every request with the whole file, as a server without Range support does. */
    private volatile boolean ignoreRange;

    /**
     * Registers data for both contexts: the list entry gets version, size and the CRC32 as
     * upper-case hex with no leading zeros (0x0ABC gives "ABC"), unless crc overrides it;
     * errorStatesReachTheGame passes "0" and expects the download to fail.
     */
    private void serveFile(String name, byte[] data, int version, String crc) throws Exception {
        files.put(name, data);
        String local = name.substring(name.lastIndexOf('/') + 1);
        CRC32 c = new CRC32();
        c.update(data);
        list.put(local, new JSONObject().put("version", version).put("size", data.length)
                .put("crc", crc != null ? crc : Long.toHexString(c.getValue()).toUpperCase()));
    }

    /**
     * Content that depends on the seed, so equal-length files such as a.bin and b.bin of 5000
     * bytes differ; seed 1 gives 1, 32, 63, 94, 125, then 156 wraps to -100 in the cast.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Port 0 lets the system pick a free port; base is built from the bound port once the
        // server exists.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serialises list at request time, so entries a test adds after setUp, such as gone.bin,
        // are included.
        server.createContext("/list.json", ex -> {
            byte[] body = list.toString().getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/files/", this::serveData);
        // A cached pool lets a held answer block one thread while the list and a second transfer
        // are still served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppNativeDownloadAndroid.AndroidNativeDownloadInit();
    }

    /**
     * Answers /files/<name> in one of three ways: a 404 with no body for unknown names, a single
     * dropped connection when the name matches cutName, or the rest of the file from the requested
     * start, sent in two halves with an optional wait between them.
     */
    private void serveData(HttpExchange ex) throws java.io.IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        String range = ex.getRequestHeaders().getFirst("Range");
        requests.add(name + (range != null ? " " + range : ""));
        byte[] data = files.get(name);
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // Reads N from "bytes=N-", so "bytes=2000-" gives 2000; with no header or with ignoreRange
        // set, start is 0 and the whole file goes out with 200.
        int start = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("bytes=([0-9]+)-", "$1"));
        if (name.equals(cutName)) {
            // The line drops mid-transfer: a chunked answer (its length in X-Content-Length) that
            // never ends.
            cutName = null;
            ex.getResponseHeaders().set("X-Content-Length", String.valueOf(data.length));
            // A length of 0 selects chunked encoding, so the headers don't reveal the body's size
            // to the client.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(data, 0, cutAt);
            ex.getResponseBody().flush();
            // Leaving the handler by exception without closing the exchange is what drops the line
            // after cutAt bytes.
            throw new IllegalStateException("connection dropped");
        }
        if (start > 0) {
            // For start 2000 of 5000 bytes this gives "bytes 2000-4999/5000".
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        }
        // 206 only for a real partial answer; the length is what remains, 3000 in that example.
        ex.sendResponseHeaders(start > 0 ? 206 : 200, data.length - start);
        OutputStream out = ex.getResponseBody();
        // Splits what remains in half: 4000 bytes from 0 give 2000, and 5000 bytes from 2000 give
        // 3500.
        int middle = (data.length - start) / 2 + start;
        out.write(data, start, middle - start);
        // Flushed so the client has the first half, and can report progress, while the answer is
        // held.
        out.flush();
        if (name.equals(holdName)) {
            try {
                // Waits until release or until WAIT passes, and then sends the rest either way.
                release.await(WAIT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
        }
        out.write(data, middle, data.length - middle);
        ex.close();
    }

    @After
    public void tearDown() {
        // Opened first so a handler still holding its answer can finish before the downloader ends
        // and the server stops with no grace delay.
        release.countDown();
        AppNativeDownloadAndroid.AndroidNativeDownloadEnd();
        server.stop(0);
    }

    private static File local(String name) {
        // Where the tests expect the downloader's output: names are flat, so res/b.bin lands as
        // b.bin, and a partial file is kept as <name>.temp.
        return new File(AppNativeDownloadAndroid.AndroidNativeGetResourceDownloadPath(), name);
    }

    @Test
    public void downloadsTwoFilesCheckedAndVersionedThenSkipsThem() throws Exception {
        byte[] a = bytes(1000, 1), b = bytes(3000, 2);
        serveFile("a.bin", a, 3, null);
        serveFile("res/b.bin", b, 5, null);

        AppNativeDownloadAndroid.AndroidNativeConnectGetFileList(base + "/list.json");
        assertEquals("onGetFileListEndCallback 0", GameStandIn.await("onGetFileListEndCallback", WAIT));
        assertEquals(5, AppNativeDownloadAndroid.AndroidNativeGetResourceStatusVersion("b.bin"));
        assertEquals(1000, AppNativeDownloadAndroid.AndroidNativeGetResourceStatusFileSize("a.bin"));
        assertEquals(-1, AppNativeDownloadAndroid.AndroidNativeGetResourceStatusVersion("c.bin"));

        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "a.bin,res/b.bin");
        assertNotNull(GameStandIn.await("onDownloadSuccessCallback", WAIT));
        assertArrayEquals(a, Files.readAllBytes(local("a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(local("b.bin").toPath()));
        assertEquals(Integer.valueOf(3), GameStandIn.downloadVersions.get("a.bin"));
        assertEquals(Integer.valueOf(5), GameStandIn.downloadVersions.get("b.bin"));
        assertTrue(GameStandIn.told.contains("onDownloadProgressCallback 0.5"));
        assertTrue(GameStandIn.told.contains("onDownloadProgressCallback 1.0"));
        assertEquals("a.bin|b.bin", AppNativeDownloadAndroid.AndroidNativeGetDownloadFileNamesAtResourceDownloadPath());
        // Only file fetches are recorded, so 2 means one request per file, neither of them with a
        // Range.
        assertEquals(2, requests.size());

        // The game now holds both versions: a second run fetches nothing.
        GameStandIn.told.clear();
        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "a.bin,res/b.bin");
        assertNotNull(GameStandIn.await("onDownloadSuccessCallback", WAIT));
        // Still 2 because GameStandIn.downloadVersions now holds 3 and 5, which match the list.
        assertEquals(2, requests.size());

        assertTrue(AppNativeDownloadAndroid.AndroidNativeFileExistsAtResourceDownloadPath("a.bin"));
        assertTrue(AppNativeDownloadAndroid.AndroidNativeRemoveFileAtResourceDownloadPath("a.bin"));
        assertFalse(AppNativeDownloadAndroid.AndroidNativeFileExistsAtResourceDownloadPath("a.bin"));
        assertEquals("b.bin", AppNativeDownloadAndroid.AndroidNativeGetDownloadFileNamesAtResourceDownloadPath());
    }

    @Test
    public void retryResumesFromThePartialTempFileWithARange() throws Exception {
        byte[] a = bytes(5000, 3);
        serveFile("a.bin", a, 1, null);
        cutName = "a.bin";
        cutAt = 2000;
        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "a.bin");
        assertEquals("onDownloadStateCallback 0", GameStandIn.await("onDownloadStateCallback", WAIT));
        assertEquals(2000, local("a.bin.temp").length());

        AppNativeDownloadAndroid.AndroidNativeRetryDownload();
        assertNotNull(GameStandIn.await("onDownloadSuccessCallback", WAIT));
        // List.of equality needs exactly these two requests, in this order.
        assertEquals(List.of("a.bin", "a.bin bytes=2000-"), requests);
        assertArrayEquals(a, Files.readAllBytes(local("a.bin").toPath()));
        assertFalse(local("a.bin.temp").exists());

        // A server that ignores the Range sends the whole file again, which replaces the part.
        byte[] b = bytes(5000, 7);
        serveFile("b.bin", b, 1, null);
        cutName = "b.bin";
        // cutAt is still 2000 from the first case; the retry's Range is recorded but ignored, so
        // all 5000 bytes come back with 200, and the final check fails if they were appended to
        // the part already held.
        ignoreRange = true;
        GameStandIn.told.clear();
        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "b.bin");
        assertEquals("onDownloadStateCallback 0", GameStandIn.await("onDownloadStateCallback", WAIT));
        AppNativeDownloadAndroid.AndroidNativeRetryDownload();
        assertNotNull(GameStandIn.await("onDownloadSuccessCallback", WAIT));
        assertArrayEquals(b, Files.readAllBytes(local("b.bin").toPath()));
    }

    @Test
    public void cancelStopsTheTransferWithoutAnEndingCallback() throws Exception {
        serveFile("a.bin", bytes(4000, 4), 1, null);
        holdName = "a.bin";
        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "a.bin");
        assertNotNull(GameStandIn.await("onDownloadProgressCallback", WAIT));
        AppNativeDownloadAndroid.AndroidNativeCancelDownload();
        assertEquals("onDownloadCancelCallback", GameStandIn.await("onDownloadCancelCallback", WAIT));
        release.countDown();
        // Gives a late success about a second to appear; the state check after it scans only what
        // is already recorded.
        assertNull(GameStandIn.await("onDownloadSuccessCallback", 1000));
        assertNull(GameStandIn.await("onDownloadStateCallback", 0));
        assertFalse(local("a.bin").exists());

        // The file list asked for after the cancel still comes.
        AppNativeDownloadAndroid.AndroidNativeConnectGetFileList(base + "/list.json");
        assertEquals("onGetFileListEndCallback 0", GameStandIn.await("onGetFileListEndCallback", WAIT));
    }

    @Test
    public void aDownloadStartedRightAfterACancelRunsAlone() throws Exception {
        byte[] a = bytes(4000, 6);
        serveFile("a.bin", a, 1, null);
        holdName = "a.bin";
        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "a.bin");
        assertNotNull(GameStandIn.await("onDownloadProgressCallback", WAIT));
        AppNativeDownloadAndroid.AndroidNativeCancelDownload();
        // Cleared before the second start so its request isn't held; the first request is already
        // waiting on the latch.
        holdName = null;
        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "a.bin");
        // The cancelled transfer gets the rest of its file now, and drops it.
        release.countDown();
        assertNotNull(GameStandIn.await("onDownloadSuccessCallback", WAIT));
        assertNull(GameStandIn.await("onDownloadStateCallback", 1000));
        assertArrayEquals(a, Files.readAllBytes(local("a.bin").toPath()));
    }

    @Test
    public void errorStatesReachTheGame() throws Exception {
        serveFile("a.bin", bytes(800, 5), 1, "0");
        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "a.bin");
        assertEquals("onDownloadStateCallback 2", GameStandIn.await("onDownloadStateCallback", WAIT));
        assertFalse(local("a.bin.temp").exists());
        assertFalse(local("a.bin").exists());

        // Cleared so the next await can't match the state 2 already recorded.
        GameStandIn.told.clear();
        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "z.bin");
        assertEquals("onDownloadStateCallback 4", GameStandIn.await("onDownloadStateCallback", WAIT));

        GameStandIn.told.clear();
        list.put("gone.bin", new JSONObject().put("version", 1).put("size", 1).put("crc", "0"));
        AppNativeDownloadAndroid.AndroidNativeStartDownload(base + "/list.json", base + "/files/", "gone.bin");
        assertEquals("onDownloadStateCallback 5", GameStandIn.await("onDownloadStateCallback", WAIT));

        AppNativeDownloadAndroid.AndroidNativeConnectGetFileList(base + "/files/nothing.json");
        assertEquals("onGetFileListEndCallback -1", GameStandIn.await("onGetFileListEndCallback", WAIT));
    }
}
