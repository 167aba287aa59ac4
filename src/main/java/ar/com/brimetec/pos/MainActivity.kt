/*
 * Starts the app's Capacitor activity, registering the printer plugin before super.onCreate builds
 * the bridge.
 */
package ar.com.brimetec.pos

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(SofiaPrinterPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
