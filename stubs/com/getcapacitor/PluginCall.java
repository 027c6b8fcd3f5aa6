// Stand-in for Capacitor's Android bridge.
package com.getcapacitor;

public class PluginCall {

    public interface Callback {
        void answer(JSObject data, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object value = data.opt(name);
        // A plain JSONObject gives the default here, whereas Capacitor converts it to a JSObject.
        return value instanceof JSObject ? (JSObject) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.answer(result, null);
    }

    public void reject(String message) {
        callback.answer(null, message);
    }
}
