// Stand-in for Capacitor's Android bridge.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Capacitor ignores this error; the stub throws.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
