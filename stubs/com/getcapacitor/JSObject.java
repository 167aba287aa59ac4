// Stand-in for Capacitor's JSObject: a JSON object whose puts chain and whose getters give null where absent.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public String getString(String name) {
        return isNull(name) ? null : optString(name);
    }

    public Integer getInteger(String name) {
        // A present value that is not a number gives 0 here, while Capacitor's JSObject gives
        // null.
        return has(name) ? optInt(name) : null;
    }

    @Override
    public JSObject put(String name, boolean value) throws JSONException {
        super.put(name, value);
        return this;
    }

    @Override
    public JSObject put(String name, long value) throws JSONException {
        super.put(name, value);
        return this;
    }

    @Override
    public JSObject put(String name, Object value) throws JSONException {
        super.put(name, value);
        return this;
    }
}
