// Stand-in for Capacitor's Android bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {

    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Uri intentUri;

    private Bridge(Builder builder) {
        webView = new WebView(builder.activity);
        // As on a device, the WebView paints white until told otherwise.
        webView.setBackgroundColor(Color.WHITE);
        for (Class<? extends Plugin> pluginClass : builder.pluginClasses) {
            try {
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(),
                    pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        onNewIntent(builder.activity.getIntent());
        ServerPath path = builder.serverPath;
        if (path != null && path.getType() == ServerPath.PathType.BASE_PATH) {
            // Loads the folder's index.html as a file URL, whereas Capacitor serves a base path
            // through its local server origin.
            webView.loadUrl(Uri.fromFile(new File(path.getPath(), "index.html")).toString());
        } else {
            webView.loadUrl("file:///android_asset/public/index.html");
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public Uri getIntentUri() {
        return intentUri;
    }

    void onNewIntent(Intent intent) {
        if (intent != null && intent.getData() != null) intentUri = intent.getData();
    }

    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                try {
                    // Invokes the method at once on the calling thread, whereas Capacitor posts
                    // plugin calls to a background handler thread.
                    method.invoke(plugin, call);
                } catch (ReflectiveOperationException e) {
                    call.reject(String.valueOf(e.getCause()));
                }
            }
        }
    }

    public static class Builder {

        private final Activity activity;
        private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
        private ServerPath serverPath;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public void setServerPath(ServerPath serverPath) {
            this.serverPath = serverPath;
        }

        public void addPlugin(Class<? extends Plugin> pluginClass) {
            pluginClasses.add(pluginClass);
        }

        public Bridge create() {
            return new Bridge(this);
        }
    }
}
