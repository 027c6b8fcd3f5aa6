// Stand-in for Capacitor's Android bridge.
package com.getcapacitor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {

    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

    @PluginMethod
    public void addListener(PluginCall call) {
        // Unlike Capacitor, the call is not kept alive.
        listeners.computeIfAbsent(call.getString("eventName", ""), name -> new CopyOnWriteArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) {
            call.resolve(data);
        }
    }
}
