// Stand-in for Capacitor's PluginCall: one call's options and its answer, which the caller can wait for.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final JSObject options;
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile JSObject data;
    private volatile String errorMessage;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name) {
        return options.getString(name);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        return options.has(name) ? options.optBoolean(name) : defaultValue;
    }

    public JSObject getObject(String name) throws JSONException {
        JSONObject value = options.optJSONObject(name);
        return value == null ? null : new JSObject(value.toString());
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Stores the answer and releases waiters in await, whereas Capacitor's PluginCall sends the
     * answer to the web view.
     */
    public void resolve(JSObject data) {
        this.data = data;
        answered.countDown();
    }

    public void reject(String message) {
        errorMessage = message;
        answered.countDown();
    }

    /** Waits up to millis for the answer: getData() once resolved, else getErrorMessage(). */
    public boolean await(long millis) throws InterruptedException {
        return answered.await(millis, TimeUnit.MILLISECONDS);
    }

    public JSObject getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
