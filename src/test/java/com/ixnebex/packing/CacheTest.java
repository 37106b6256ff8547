/*
 * Calls the WebViewClient's shouldInterceptRequest directly with non-main-frame requests, while a
 * local backend object serves the requested paths. A first request for a cacheable resource
 * returns null but saves the body under the DownResources folder; later requests are answered from
 * that file. The other tests show the cases left unsaved: a cut-off download, a URL without a
 * query, a path outside /res, a .js file, and a path that climbs out of the folder.
 */
package com.ixnebex.packing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.ixnebex.standin.BackendStandIn;
import com.ixnebex.standin.LocalRedirect;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The site's images and sounds, fetched once, then served from the app's own copy. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private BackendStandIn backend;
    private MainActivity activity;
    private WebViewClient client;
    private String folder;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        activity = App.launch().get();
        client = App.web(activity).getWebViewClient();
        // This is the folder WebViewUtils serves from, so the files checked here are the ones
        // later answered.
        folder = new DownResources(activity).getDownPath(activity);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    private WebResourceResponse intercept(String url) {
        return client.shouldInterceptRequest(App.webView(activity), App.request(url, false));
    }

    @Test
    public void firstRequestDownloadsLaterOnesAreServedFromCache() throws Exception {
        byte[] png = "PNG bytes of a.png".getBytes(StandardCharsets.UTF_8);
        backend.serve("/res/img/a.png", png);
        // The file is already complete when intercept returns, so the download finishes inside the
        // call.
        assertNull(intercept("https://h5.app.example/res/img/a.png?v=1"));
        File saved = new File(folder + "/res/img/a.png");
        assertArrayEquals(png, java.nio.file.Files.readAllBytes(saved.toPath()));

        // With the server body changed, getting the old bytes back proves the answer came from
        // disk; ?v=2 differs only in the query, which the file path ignores.
        backend.serve("/res/img/a.png", "changed on the server".getBytes(StandardCharsets.UTF_8));
        WebResourceResponse cached = intercept("https://h5.app.example/res/img/a.png?v=2");
        assertEquals("image/png", cached.getMimeType());
        assertArrayEquals(png, cached.getData().readAllBytes());
    }

    @Test
    public void downloadCutOffPartwayLeavesNoCachedFile() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // route is given the socket's port and the host name used in the URL below.
            LocalRedirect.route(socket.getLocalPort(), "cut.app.example");
            // The reply carries headers and one 4-byte chunk, then the socket closes without the
            // closing zero-size chunk, so reading the body fails after PART.
            new Thread(() -> { // answers a first chunk, then the connection drops
                try (Socket s = socket.accept()) {
                    s.getInputStream().read(new byte[8192]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nPART\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            assertNull(intercept("https://cut.app.example/res/f.png?v=1"));
        }
        assertFalse(new File(folder + "/res/f.png").exists());
    }

    @Test
    public void unsavedRequests() {
        byte[] body = "x".getBytes(StandardCharsets.UTF_8);
        for (String path : new String[] {"/res/b.mp3", "/h5/c.png", "/res/d.js", "/res/../../e.jpg"}) {
            backend.serve(path, body);
        }
        assertNull(intercept("https://h5.app.example/res/b.mp3"));
        assertNull(intercept("https://h5.app.example/h5/c.png?v=1"));
        assertNull(intercept("https://h5.app.example/res/d.js?v=1"));
        assertFalse(new File(folder + "/res/b.mp3").exists());
        assertFalse(new File(folder + "/h5/c.png").exists());
        assertFalse(new File(folder + "/res/d.js").exists());

        // The same mp3 with ?v=1 is saved, and a later request without a query is answered from
        // disk as audio/mpeg, so the query matters only for saving.
        backend.serve("/res/b.mp3", body); // with a query it is kept, as audio
        intercept("https://h5.app.example/res/b.mp3?v=1");
        assertEquals("audio/mpeg", intercept("https://h5.app.example/res/b.mp3").getMimeType());
        assertTrue(new File(folder + "/res/b.mp3").isFile());

        assertNull(intercept("https://h5.app.example/res/../../e.jpg?v=1")); // resolves outside the folder
        assertFalse(new File(folder + "/res/../../e.jpg").exists());
    }
}
