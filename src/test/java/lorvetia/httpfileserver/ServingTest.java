/*
 * End-to-end tests that send real HTTP requests over loopback. In browse mode under /files/ they
 * check listings, sorting by size, downloads with their content type, multi-file zips and the
 * refusal of paths outside the root. In static mode they check index.html at the root, a redirect
 * for a folder without a slash, and a 404 for a missing file. The helpers logText and unzip read
 * the in-memory log and unpack a zip body.
 */
package lorvetia.httpfileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ServingTest extends AppTestBase {

    @Test
    public void startBrowseDownloadZipAndStop() throws Exception {
        write(root, "small.txt", "abc");
        write(root, "large.html", "<p>0123456789</p>");
        write(root, "sub/inner.txt", "inner");
        new File(root, "sub/empty").mkdirs();
        // This file sits next to the served root, not inside it, and is the target of the escape
        // attempts below.
        write(root.getParentFile(), "outside.txt", "secret");
        launch();
        chooseInterface("lo");
        int port = startServer();
        String base = "http://127.0.0.1:" + port + "/files/";
        assertTrue(ServerService.isRunning);
        assertEquals(activity.getString(R.string.server_listening, port), activity.statusView.getText().toString());
        assertEquals(base, activity.urlView.getText().toString());

        String listing = get(base);
        assertTrue(listing.contains("href=\"small.txt\"") && listing.contains("href=\"sub/\""));
        assertTrue(get(base + "sub/").contains("href=\"inner.txt\""));

        HttpURLConnection file = open(base + "large.html");
        assertEquals("<p>0123456789</p>", new String(read(file), "UTF-8"));
        assertEquals("text/html", file.getContentType());

        String ascending = get(base + "?sort=size&dir=asc");
        String descending = get(base + "?sort=size&dir=desc");
        // small.txt holds 3 bytes and large.html holds 17, so an ascending size sort must list
        // small.txt first.
        assertTrue(ascending.indexOf("small.txt\"") < ascending.indexOf("large.html\""));
        assertTrue(descending.indexOf("small.txt\"") > descending.indexOf("large.html\""));
        // Each of the 300 files is named k-i and holds k bytes, where k = i % 3 + 1; for example i
        // = 4 gives file 2-4 with "ab". That makes 100 files of each size.
        for (int i = 0; i < 300; i++) write(root, "many/" + (i % 3 + 1) + "-" + i, "abc".substring(0, i % 3 + 1));
        HttpURLConnection many = open(base + "many/?sort=size&dir=asc");
        assertEquals(200, many.getResponseCode());
        // Each match lazily skips to the next href="d-n" link and keeps only its size digit d. The
        // final .+$ branch removes the text after the last link, because its group is empty. The
        // sorted listing must therefore reduce to exactly 100 ones, then 100 twos, then 100
        // threes.
        assertTrue(new String(read(many), "UTF-8").replaceAll("(?s).*?href=\"(\\d)-\\d+\"|.+$", "$1").matches("1{100}2{100}3{100}"));

        // The ../outside.txt name must be left out. That gives exactly three entries: small.txt,
        // sub/inner.txt and the directory entry sub/empty/, which has no content.
        HttpURLConnection zip = open(base + "?f=small.txt&f=sub&f=../outside.txt");
        assertEquals("application/zip", zip.getContentType());
        Map<String, String> entries = unzip(read(zip));
        assertEquals("abc", entries.get("small.txt"));
        assertEquals("inner", entries.get("sub/inner.txt"));
        assertEquals("", entries.get("sub/empty/"));
        assertEquals(3, entries.size());
        // A name that does not exist must not spoil the rest of the zip. The read timeout turns a
        // stalled response into a test failure instead of a hang.
        HttpURLConnection failing = open(base + "?f=small.txt&f=missing.txt");
        failing.setReadTimeout(5000);
        assertEquals("abc", unzip(read(failing)).get("small.txt"));

        assertEquals(403, open(base + "../").getResponseCode());
        assertEquals(403, open(base + "sub/../../outside.txt").getResponseCode());
        // Each request is logged as client address, method and path.
        assertTrue(logText().contains("127.0.0.1 GET /files/large.html"));

        // With the server running, the start button acts as a stop.
        activity.startButton.performClick();
        assertFalse(ServerService.isRunning);
        service.destroy();
        service = null;
        // Binding the same address and port throws BindException if the server still holds it, so
        // this passes only once the socket is released.
        new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
    }

    @Test
    public void staticModeServesIndexAtRoot() throws Exception {
        write(root, "index.html", "home page");
        write(root, "docs/index.html", "docs page");
        prefs().put("staticMode", true);
        launch();
        int port = startServer();
        assertEquals("http://127.0.0.1:" + port + "/", activity.urlView.getText().toString());
        assertEquals("home page", get("http://127.0.0.1:" + port + "/"));
        assertEquals("docs page", get("http://127.0.0.1:" + port + "/docs/"));
        HttpURLConnection docs = open("http://127.0.0.1:" + port + "/docs");
        // A folder requested without its trailing slash is redirected with 307 to the slashed
        // path.
        assertEquals(307, docs.getResponseCode());
        assertEquals("/docs/", docs.getHeaderField("Location"));
        assertEquals(404, open("http://127.0.0.1:" + port + "/missing.html").getResponseCode());
    }

    static String logText() {
        // Reads the in-memory log buffer, which holds the request lines asserted above.
        return logging.AppLogger.logBuffer.text.toString();
    }

    /**
     * Maps each zip entry name to its content decoded as UTF-8, so a directory entry maps to ""
     * and a repeated name keeps only its last content.
     */
    static Map<String, String> unzip(byte[] data) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
        }
        return entries;
    }
}
