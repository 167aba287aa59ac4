// Stand-in for Capacitor's Plugin base class: gives a plugin its activity and passes its events to the Bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    Bridge bridge;

    public Context getContext() {
        return bridge.activity;
    }

    public Activity getActivity() {
        return bridge.activity;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.listener.accept(eventName, data);
    }
}
