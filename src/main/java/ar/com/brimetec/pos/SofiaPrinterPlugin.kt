/*
 * Sends print data, prepared by the web layer as base64 ESC/POS bytes, to a thermal printer over
 * Bluetooth RFCOMM or a raw TCP socket, and handles app updates by downloading an APK into the
 * cache and handing it to the system installer. Each plugin method ends its PluginCall with
 * resolve or reject. print, downloadApk and installApk do their blocking I/O on a new background
 * thread, so the call settles only after that work finishes. downloadApk and openApk are meant to
 * run in that order and share the fixed cache file update.apk, which installApk also writes and
 * then opens in one step. Small helpers set the system bar appearance, report whether the
 * google_app_id resource exists and list paired Bluetooth devices.
 */
package ar.com.brimetec.pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlin.concurrent.thread

/**
 * El frontend manda los bytes ESC/POS ya armados en base64: el plugin solo
 * los despacha por el canal elegido (Bluetooth o red).
 */
@CapacitorPlugin(
    name = "SofiaPrinter",
    permissions = [
        Permission(alias = "bluetooth", strings = [Manifest.permission.BLUETOOTH_CONNECT]),
    ],
)
class SofiaPrinterPlugin : Plugin() {

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in print; the printer has to
     * expose the same UUID for connect to succeed.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Looked up on every call rather than cached; a null adapter makes listBluetooth return an
     * empty list and print fail with the Bluetooth-off message.
     */
    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @PluginMethod
    fun systemBars(call: PluginCall) {
        // A missing dark flag counts as false; dark=true switches off the light appearance, so
        // both bars get light icons for a dark background.
        val dark = call.getBoolean("dark", false) == true
        // Inset appearance is changed on the UI thread, and call.resolve below runs right away
        // without waiting for this block.
        activity.runOnUiThread {
            val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
        call.resolve()
    }

    /**
     * ¿Existe el recurso google_app_id (generado por google-services.json)?
     * Si no está, getIdentifier da 0 y se informa que no hay push disponible.
     */
    @PluginMethod
    fun pushAvailable(call: PluginCall) {
        val id = context.resources.getIdentifier("google_app_id", "string", context.packageName)
        call.resolve(JSObject().put("available", id != 0))
    }

    @PluginMethod
    fun listBluetooth(call: PluginCall) {
        // bondedDevices throws SecurityException when BLUETOOTH_CONNECT, declared under the alias
        // bluetooth, is not granted; that becomes a rejection instead of a crash.
        try {
            val devices = JSArray()
            // Only bonded devices are listed, and a device without a name falls back to its
            // address, so every entry carries a non-null name.
            adapter()?.bondedDevices?.forEach { d ->
                devices.put(JSObject()
                    .put("address", d.address)
                    .put("name", d.name ?: d.address))
            }
            call.resolve(JSObject().put("devices", devices))
        } catch (e: SecurityException) {
            call.reject("Falta el permiso de Bluetooth")
        }
    }

    @PluginMethod
    fun print(call: PluginCall) {
        // Rejects at once without a connection object; a missing data string decodes to an empty
        // array, which is still sent.
        val conn = call.getObject("connection") ?: return call.reject("Falta la conexión")
        val data = Base64.decode(call.getString("data") ?: "", Base64.DEFAULT)
        // Any exception inside this thread, including the ones thrown for an unknown type or a
        // null adapter, ends in reject with its message.
        thread {
            try {
                when (conn.getString("type")) {
                    "bluetooth" -> {
                        val device = adapter()?.getRemoteDevice(conn.getString("address"))
                            ?: throw IllegalStateException("Bluetooth apagado")
                        // A running discovery scan competes with the new connection, so it is
                        // stopped before connecting.
                        adapter()?.cancelDiscovery()
                        // use closes the socket after the pause below, and also when connect or
                        // write throws.
                        device.createRfcommSocketToServiceRecord(sppUuid).use { socket ->
                            socket.connect()
                            socket.outputStream.write(data)
                            socket.outputStream.flush()
                            // Espera breve antes de cerrar el socket para que la térmica reciba todo.
                            Thread.sleep(300)
                        }
                    }
                    "network" -> {
                        // Port defaults to 9100 when absent, and connect gives up after 4000 ms
                        // instead of waiting for the system timeout.
                        Socket().use { socket ->
                            socket.connect(
                                InetSocketAddress(conn.getString("host"), conn.getInteger("port") ?: 9100),
                                4000,
                            )
                            socket.getOutputStream().apply { write(data); flush() }
                        }
                    }
                    else -> throw IllegalArgumentException("Conexión no soportada en Android: ${conn.getString("type")}")
                }
                // Reached only after the bytes were written and the socket closed.
                call.resolve()
            } catch (e: Exception) {
                call.reject(e.message ?: "No se pudo imprimir")
            }
        }
    }

    /**
     * Paso 1 de la actualización: descarga el APK a la caché interna SIN abrir
     * nada. Después la UI abre el instalador con openApk.
     *
     * Emite "apkProgress" ({downloaded, total}) mientras baja. Si se manda un
     * sha256, lo verifica: una descarga dañada se borra y nunca llega a
     * ofrecerse a la instalación.
     */
    @PluginMethod
    fun downloadApk(call: PluginCall) {
        val urlStr = call.getString("url") ?: return call.reject("Falta la URL")
        // Lowercased to match the lowercase hex computed below; an absent hash leaves it empty and
        // skips verification.
        val expectedSha = (call.getString("sha256") ?: "").lowercase()
        thread {
            // Fixed name: each download overwrites the previous one, and openApk later looks for
            // this same file.
            val file = File(context.cacheDir, "update.apk")
            try {
                val connection = URL(urlStr).openConnection() as HttpURLConnection
                connection.connectTimeout = 20_000
                connection.readTimeout = 30_000
                connection.instanceFollowRedirects = true

                // A status outside 2xx rejects before anything is written, e.g. 404 gives "El
                // servidor de descargas respondió 404".
                if (connection.responseCode !in 200..299) {
                    connection.disconnect()
                    return@thread call.reject("El servidor de descargas respondió ${connection.responseCode}")
                }

                // Is -1 when the server sends no length; the final event then reports downloaded
                // as the total.
                val total = connection.contentLengthLong
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var lastNotified = 0L

                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            // Hashing while writing avoids a second pass over the file.
                            digest.update(buffer, 0, n)
                            downloaded += n
                            // Avisa cada ~256 KB o al llegar al total, no por cada buffer
                            if (downloaded - lastNotified >= 262_144 || downloaded == total) {
                                notifyListeners("apkProgress", JSObject()
                                    .put("downloaded", downloaded)
                                    .put("total", total))
                                lastNotified = downloaded
                            }
                        }
                    }
                }
                // Sent unconditionally after the loop, so the UI gets a final event even when the
                // last chunk stayed under the threshold.
                notifyListeners("apkProgress", JSObject()
                    .put("downloaded", downloaded)
                    .put("total", if (total > 0) total else downloaded))

                // Each byte becomes two lowercase hex digits, giving a 64-character string
                // comparable with expectedSha.
                val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
                if (expectedSha.isNotEmpty() && actualSha != expectedSha) {
                    // Deleting on mismatch means openApk finds no file and cannot open the damaged
                    // download.
                    file.delete()
                    return@thread call.reject("La descarga está dañada (SHA-256 no coincide)")
                }

                call.resolve(JSObject()
                    .put("path", file.absolutePath)
                    .put("bytes", downloaded))
            } catch (e: Exception) {
                // A partial file is removed on failure, so a broken download does not stay behind
                // for openApk.
                file.delete()
                call.reject(e.message ?: "No se pudo descargar la actualización")
            }
        }
    }

    /** Paso 2: abre el instalador sobre el APK que ya se descargó y validó. */
    @PluginMethod
    fun openApk(call: PluginCall) {
        val file = File(context.cacheDir, "update.apk")
        // Existence is the only check here; the hash was verified by downloadApk before it
        // resolved.
        if (!file.exists()) return call.reject("Primero hay que descargar la actualización")
        try {
            // The authority has to match a FileProvider declared as <package>.fileprovider,
            // otherwise getUriForFile throws and the call rejects.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file,
            )
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI; NEW_TASK allows
                    // starting it from a non-activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
            // Resolves once the installer is launched, not when installation finishes.
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message ?: "No se pudo abrir el instalador")
        }
    }

    /**
     * Descarga el APK y, si se manda un sha256, lo verifica antes de abrir el
     * instalador. Una descarga dañada se borra y no llega al instalador.
     */
    @PluginMethod
    fun installApk(call: PluginCall) {
        // Combines downloadApk and openApk in one call, without progress events or an explicit
        // status-code check.
        val urlStr = call.getString("url") ?: return call.reject("Falta la URL")
        val expectedSha = (call.getString("sha256") ?: "").lowercase()
        thread {
            val file = File(context.cacheDir, "update.apk")
            try {
                URL(urlStr).openStream().use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }

                // The hash is computed after the copy by reading the whole file back into memory.
                val actualSha = MessageDigest.getInstance("SHA-256")
                    .digest(file.readBytes())
                    .joinToString("") { "%02x".format(it) }
                if (expectedSha.isNotEmpty() && actualSha != expectedSha) {
                    file.delete()
                    return@thread call.reject("La descarga está dañada (SHA-256 no coincide)")
                }

                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", file,
                )
                context.startActivity(
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                )
                call.resolve()
            } catch (e: Exception) {
                file.delete()
                call.reject(e.message ?: "No se pudo instalar la actualización")
            }
        }
    }
}
