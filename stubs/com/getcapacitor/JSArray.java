// Stand-in for Capacitor's JSArray: a JSON array passed between the plugin and the web frontend.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
