/*
 * Runs HTTP requests on background threads and streams the response text to JavaScript as events
 * tagged with a caller-chosen id. start opens the connection, records it in a concurrent map and
 * resolves the call; head, chunk, done and fail events follow, each sent only while the id is
 * still in the map. cancel removes the id, which silences further events and ends the read loop,
 * then disconnects. The map is shared between the request threads and the plugin calls.
 */
package top.evlemex.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(name = "StreamHttp")
public class StreamHttpPlugin extends Plugin {

    /**
     * Maps each stream id to its live connection; an id being present means its events are still
     * wanted.
     */
    private final ConcurrentHashMap<String, HttpURLConnection> open = new ConcurrentHashMap<>();

    private void tell(String event, String id, String extraKey, Object extraValue) {
        JSObject payload = new JSObject();
        payload.put("id", id);
        if (extraKey != null) payload.put(extraKey, extraValue);
        notifyListeners(event, payload);
    }

    @PluginMethod
    public void start(PluginCall call) {
        String id = call.getString("id");
        String url = call.getString("url");
        String body = call.getString("body");
        String method = call.getString("method", "GET");
        JSObject headers = call.getObject("headers", new JSObject());
        if (id == null || url == null) {
            call.reject("id and url are required");
            return;
        }

        // start resolves once cancel can find the stream. Results arrive later as head, chunk, done
        // or fail events carrying the id.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // A second start with the same id replaces the earlier entry, and both threads
                // then emit events under that id.
                open.put(id, conn);
                call.resolve();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(300000);
                // Caller headers are set after this, so an Accept-Encoding from the caller
                // replaces it.
                conn.setRequestProperty("Accept-Encoding", "identity");
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    conn.setRequestProperty(key, headers.getString(key));
                }
                if (body != null) {
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }

                // The request is actually sent here, so connect, write and response failures all
                // surface as exceptions in this thread.
                int status = conn.getResponseCode();
                if (open.containsKey(id)) tell("head", id, "status", status);
                // For statuses of 400 and above the body comes from the error stream, which can be
                // null, in which case no chunk events are sent.
                InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (stream != null) {
                    // The reader decodes bytes as UTF-8, so a character whose bytes arrive across
                    // reads is still decoded as one; each chunk holds at most 4096 chars.
                    try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                        char[] buf = new char[4096];
                        while (true) {
                            int n = reader.read(buf);
                            // 读完或已被 cancel 移除时停止
                            if (n == -1 || !open.containsKey(id)) break;
                            if (n > 0) tell("chunk", id, "text", new String(buf, 0, n));
                        }
                    }
                }
                if (open.containsKey(id)) tell("done", id, null, null);
            } catch (Exception e) {
                // A null conn means the failure came before resolve, as with a malformed URL;
                // after resolve, errors reach JavaScript only as fail events.
                if (conn == null) call.reject(String.valueOf(e.getMessage()));
                if (open.containsKey(id)) tell("fail", id, "message", String.valueOf(e.getMessage()));
            } finally {
                // Removes the entry only if it still maps to this thread's connection, so a newer
                // stream reusing the id is not dropped.
                open.remove(id, conn);
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        HttpURLConnection conn = open.remove(call.getString("id", ""));
        // Disconnecting can make the request thread's blocked read throw; because the id is
        // already gone, that thread sends no fail event.
        if (conn != null) new Thread(conn::disconnect).start();
        call.resolve();
    }
}
