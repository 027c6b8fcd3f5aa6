/*
 * Runs MainActivity under Robolectric and checks which page its bridge loads, how a downloaded
 * content folder is chosen, counted and rolled back, how share intents are rewritten into view
 * intents, how the theme setting reaches both AppCompat and UiModeManager, and how the StreamHttp
 * plugin streams an HTTP response as events. Launch state is written into the "CapacitorStorage"
 * preferences first, and then launch() or an ActivityController builds the activity, so each
 * launch reads whatever the previous step left. The streaming tests start a local HttpServer,
 * register one listener per event name, and read every event, whatever its id, from one shared
 * queue in arrival order.
 */
package top.evlemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Bridge loads this URL whenever no base path is set, so every fallback case below expects it.
     */
    private static final String BUNDLED = "file:///android_asset/public/index.html";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE; this is the same application the activity runs in, so
        // values committed here are the ones a launch sees.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static SharedPreferences store() {
        return prefs("CapacitorStorage");
    }

    private static WebView launch() {
        // setup() drives create through resume, so by the time the WebView is returned, Bridge has
        // already called loadUrl.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
    }

    private static String stored(String key) {
        // Gives null when the key is absent, which lets asserts check that a launch removed a key.
        return store().getString(key, null);
    }

    private static String launchedUrl() {
        // Builds a new activity on every call, so each call in contentFallbacks is a fresh launch.
        return shadowOf(launch()).getLastLoadedUrl();
    }

    /** A content folder, stored as content "7"; shell "1" is the manifest's versionCode. */
    private String content(String name, String shell, String tries, boolean withIndex) throws Exception {
        // Every call overwrites the same keys, so the last call decides the current content;
        // content-number is always "7" and content-bad is reset to "3", whatever the folder name.
        File dir = temp.newFolder(name);
        // Without index.html the folder still exists, which is the case folder "8" checks.
        if (withIndex) new File(dir, "index.html").createNewFile();
        store().edit().putString("content-path", dir.getPath()).putString("content-shell", shell)
            .putString("content-tries", tries).putString("content-number", "7").putString("content-bad", "3").commit();
        // Built the same way Bridge turns a BASE_PATH into a URL, so the two strings compare
        // equal.
        return Uri.fromFile(new File(dir, "index.html")).toString();
    }

    @Test
    public void launchLoadsBundledPageOverTransparentBackground() {
        // A leftover base path; the last assert expects the launch to blank it to "".
        prefs("CapWebViewSettings").edit().putString("serverBasePath", "/old").commit();
        WebView webView = launch();
        assertEquals(BUNDLED, shadowOf(webView).getLastLoadedUrl());
        // 0 is Color.TRANSPARENT, so the activity must replace the white that Bridge paints by
        // default.
        assertEquals(0, shadowOf(webView).getBackgroundColor());
        assertEquals("", prefs("CapWebViewSettings").getString("serverBasePath", null));
    }

    @Test
    public void downloadedContentLoadsAndCountsLaunch() throws Exception {
        assertEquals(content("7", "1", "0", true), launchedUrl());
        // The launch itself raises the try count from 0 to 1.
        assertEquals("1", stored("content-tries"));
    }

    @Test
    public void contentFallbacks() throws Exception {
        String good = content("5", "1", "0", true);
        content("7", "1", "2", true);
        store().edit().putString("content-good", "5").commit();
        // Content 7 already has 2 tries, so the launch gives it up and falls back to content-good
        // 5.
        assertEquals(good, launchedUrl());
        assertTrue(stored("content-path").endsWith("5"));
        // After the fallback, content 5 is current with this launch counted as try 1, and 7
        // replaces 3 as the bad number.
        assertEquals("5 1 7", stored("content-number") + " " + stored("content-tries") + " " + stored("content-bad"));

        // An unreadable count is the limit; content-good is now current, so the pointer clears.
        store().edit().putString("content-tries", "x").commit();
        assertEquals(BUNDLED, launchedUrl());
        assertFalse(store().contains("content-path"));
        // The content just abandoned, 5, becomes the bad number.
        assertEquals("5", stored("content-bad"));

        content("8", "1", "0", false);
        // A missing index.html gives the bundled page but keeps the pointer to folder 8.
        assertEquals(BUNDLED, launchedUrl());
        assertTrue(stored("content-path").endsWith("8"));

        // Shell "0" does not match the manifest versionCode "1".
        content("9", "0", "0", true);
        assertEquals(BUNDLED, launchedUrl());
        assertFalse(store().contains("content-path") || store().contains("content-number"));
        // Discarding content for a shell mismatch leaves content-bad at the "3" that content()
        // wrote.
        assertEquals("3", stored("content-bad"));
    }

    @Test
    public void shareBecomesOpenAtLaunchAndWhileRunning() {
        Uri stream = Uri.parse("content://files/a.pdf");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, stream)).setup();
        Intent opened = controller.get().getIntent();
        // Action, data and type are joined into one string, so a single assert checks all three
        // fields of the rewritten intent.
        assertEquals(Intent.ACTION_VIEW + stream + "application/pdf", opened.getAction() + opened.getData() + opened.getType());

        Uri other = Uri.parse("content://files/b.png");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, other);
        controller.newIntent(share);
        // The Intent passed to newIntent is changed in place, which is why share itself is
        // checked.
        assertEquals(Intent.ACTION_VIEW + other + "image/png", share.getAction() + share.getData() + share.getType());
        // Bridge records only intents that carry data, and ACTION_SEND with EXTRA_STREAM carries
        // none, so this equality shows the rewrite happened before the bridge saw the intent.
        assertEquals(other, controller.get().getBridge().getIntentUri());

        Intent text = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hi");
        controller.newIntent(text);
        // Without EXTRA_STREAM the intent is left as ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, text.getAction());
    }

    @Test
    public void themeSettingAppliesAtLaunchAndAtEachStop() {
        // The default night mode is static, so it is reset to a known value before launch.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        store().edit().putString("theme", "dark").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        UiModeManager uiMode = controller.get().getSystemService(UiModeManager.class);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(uiMode).getApplicationNightMode());

        store().edit().putString("theme", "light").commit();
        // The theme is changed while the activity runs, and only stopping it applies the new
        // value.
        controller.pause().stop();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(UiModeManager.MODE_NIGHT_NO, shadowOf(uiMode).getApplicationNightMode());
    }

    /** Over one 4096-char chunk, multibyte characters across its bounds. */
    private static final String BODY = "ü€".repeat(3000);

    /**
     * Filled by every listener, with an "event" field added to each result; all stream ids share
     * it.
     */
    private final BlockingQueue<JSObject> events = new LinkedBlockingQueue<>();
    /**
     * The /slow handler waits on this before writing "late"; tearDown also counts it down so that
     * no handler thread stays blocked.
     */
    private final CountDownLatch cancelled = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread.
     */
    private volatile String request;
    private HttpServer server;
    private Bridge bridge;

    private void listen() throws IOException {
        // Port 0 makes the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // put changes the event data in place and returns it, so each queued object carries its
        // own event name.
        for (String name : new String[] {"head", "chunk", "done", "fail"}) {
            bridge.callPluginMethod("StreamHttp", "addListener", new PluginCall(
                new JSObject().put("eventName", name), (data, error) -> events.add(data.put("event", name))));
        }
    }

    @After
    public void tearDown() {
        // Released before stopping, because server.stop(0) does not wait for a handler still
        // blocked in await.
        cancelled.countDown();
        if (server != null) server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Method, body and X-Test header are joined: a POST of "ping" with header "yes" gives
        // "POSTpingyes".
        request = exchange.getRequestMethod() + new String(exchange.getRequestBody().readAllBytes())
            + exchange.getRequestHeaders().getFirst("X-Test");
        // A length of 0 makes HttpServer send a chunked body of unknown length, so bytes reach the
        // client as they are flushed.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write((path.equals("/missing") ? "not here" : path.equals("/slow") ? "first" : BODY).getBytes("UTF-8"));
            out.flush();
            // "late" is written only if the latch opens within 10 seconds; cancelStopsTheStream
            // expects it never to arrive as an event.
            if (path.equals("/slow") && cancelled.await(10, TimeUnit.SECONDS)) out.write("late".getBytes());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String call(String method, JSObject data) throws Exception {
        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        bridge.callPluginMethod("StreamHttp", method,
            new PluginCall(data, (result, error) -> answer.add(error == null ? "resolved" : error)));
        // Gives "resolved", the reject message, or null if nothing answers within 10 seconds.
        return answer.poll(10, TimeUnit.SECONDS);
    }

    private JSObject next(String event, String id) throws Exception {
        JSObject data = events.poll(10, TimeUnit.SECONDS);
        assertEquals(event + " " + id, data.getString("event") + " " + data.getString("id"));
        return data;
    }

    private String chunksUntilDone(String id) throws Exception {
        StringBuilder text = new StringBuilder();
        JSObject data;
        while ((data = events.poll(10, TimeUnit.SECONDS)).has("text")) text.append(data.getString("text"));
        assertEquals("done " + id, data.getString("event") + " " + data.getString("id"));
        return text.toString();
    }

    @Test
    public void startStreamsHeadChunksAndDone() throws Exception {
        listen();
        assertEquals("resolved", call("start", new JSObject().put("id", "s").put("url", url("/text"))
            .put("method", "POST").put("body", "ping").put("headers", new JSObject().put("X-Test", "yes"))));
        assertEquals(200, next("head", "s").getInt("status"));
        // BODY is 6000 characters, or 15000 UTF-8 bytes, so an exact match shows that no character
        // split at a chunk edge was corrupted.
        assertEquals(BODY, chunksUntilDone("s"));
        // Shows the method, body and custom header all reached the server.
        assertEquals("POSTpingyes", request);
    }

    @Test
    public void startRejectsOrReportsFailures() throws Exception {
        listen();
        assertEquals("id and url are required", call("start", new JSObject().put("url", url("/"))));
        assertTrue(call("start", new JSObject().put("id", "m").put("url", "x")).contains("protocol"));
        call("start", new JSObject().put("id", "e").put("url", url("/missing")));
        // A 404 is not a failure: it arrives as a head followed by its body and done.
        assertEquals(404, next("head", "e").getInt("status"));
        assertEquals("not here", chunksUntilDone("e"));

        // Taken before stopping the server, so the URL still names the port that is now closed.
        String refused = url("/");
        server.stop(0);
        call("start", new JSObject().put("id", "f").put("url", refused));
        assertTrue(next("fail", "f").getString("message").contains("refused"));
    }

    @Test
    public void cancelStopsTheStream() throws Exception {
        listen();
        call("start", new JSObject().put("id", "c").put("url", url("/slow")));
        next("head", "c");
        assertEquals("first", next("chunk", "c").getString("text"));
        // Cancelled after the first chunk, while the server is still holding the response open.
        assertEquals("resolved", call("cancel", new JSObject().put("id", "c")));
        call("start", new JSObject().put("id", "d").put("url", url("/slow")));
        // Cancelled right after start, before the server writes anything more.
        call("cancel", new JSObject().put("id", "d"));
        cancelled.countDown();
        // Once both handlers are free to write "late", an empty queue for a second means neither
        // stream sent another event, not even a head for d.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }
}
