// Stand-in for Capacitor's Bridge: creates the registered plugins and runs the web frontend's calls on them.
package com.getcapacitor;

import android.app.Activity;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class Bridge {
    final Activity activity;
    private final Map<String, Plugin> plugins = new HashMap<>();
    /** The frontend's listener: receives each event a plugin sends, by name, with its data. */
    public BiConsumer<String, JSObject> listener = (eventName, data) -> {};

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    /** Runs a @PluginMethod of the named plugin; the returned call carries its answer once the plugin gives it. */
    public PluginCall call(String pluginName, String methodName, JSObject options) throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
        PluginCall call = new PluginCall(options);
        method.invoke(plugin, call);
        return call;
    }
}
