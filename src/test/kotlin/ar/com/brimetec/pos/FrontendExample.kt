/*
 * Replays a script of frontend calls on the real plugin under Robolectric and prints what each
 * call does. A 'bond ADDRESS NAME' line adds a paired device. Other non-blank lines are a method
 * name with optional JSON options. Each call prints its answer, the bytes a Bluetooth print sent
 * (as Base64) and the activities it started, while events print as they arrive.
 */
package ar.com.brimetec.pos

import android.bluetooth.BluetoothManager
import com.getcapacitor.JSObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.function.BiConsumer

/** Not a test: plays the web frontend on the calls file named by -Dcalls (see the README). */
@RunWith(RobolectricTestRunner::class)
class FrontendExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.bridge.listener = BiConsumer { name, data -> println("event $name $data") }
        val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
        File(System.getProperty("calls")).forEachLine { line ->
            val (method, rest) = "${line.trim()} ".split(" ", limit = 2).map { it.trim() }
            // The trailing space added before splitting makes a bare word still give two parts, so
            // 'listBluetooth' gives an empty rest.
            if (method == "bond") {
                val (address, name) = "$rest ".split(" ", limit = 2).map { it.trim() }
                // An empty name leaves the device unnamed.
                val device = adapter.getRemoteDevice(address).also { shadowOf(it).setName(name.ifEmpty { null }) }
                shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
            } else if (method.isNotEmpty()) {
                val options = JSObject(rest.ifEmpty { "{}" })
                val connection = options.optJSONObject("connection")
                // Only bluetooth connections get a sink; network or missing connections print no
                // bytes.
                val address = connection?.optString("address").takeIf { connection?.optString("type") == "bluetooth" }
                val sink = address?.let { shadowOf(adapter.getRemoteDevice(it).createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink }
                val received = ByteArrayOutputStream()
                val call = activity.bridge.call("SofiaPrinter", method, options)
                // Drains the sink every 50 ms until the call answers, with no overall time limit.
                while (!call.await(50)) sink?.let { received.write(it.readNBytes(it.available())) }
                // Only resolve sets data, so null means the call was rejected.
                println(call.data?.let { "$method resolve $it" } ?: "$method reject ${call.errorMessage}")
                if (sink != null) {
                    received.write(sink.readNBytes(sink.available()))
                    println("bluetooth $address ${Base64.getEncoder().encodeToString(received.toByteArray())}")
                    ShadowBluetoothDevice.reset()
                }
                // Takes started activities until none is left, so each one prints once.
                generateSequence { shadowOf(activity.application).nextStartedActivity }.forEach {
                    println("activity ${it.action} ${it.data} ${it.type} flags=0x${Integer.toHexString(it.flags)}")
                }
            }
        }
    }
}
