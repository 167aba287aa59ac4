/*
 * Tests the SofiaPrinter plugin through the bridge. Each test gets a freshly built activity and a
 * loopback HTTP server serving a fixed APK. Printing goes to either a local socket or
 * Robolectric's shadow Bluetooth. Calls wait for the plugin's answer, and rejected() turns that
 * answer into the error message, or null on success. APK tests check the bytes written to
 * update.apk in the cache folder and the installer intent the activity starts.
 */
package ar.com.brimetec.pos

import android.bluetooth.BluetoothManager
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.UUID
import java.util.function.BiConsumer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SofiaPrinterPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
    private val events = mutableListOf<JSObject>()
    /**
     * 300,000 bytes of 0 to 255 repeating, since toByte wraps 256 back to 0.
     */
    private val apk = ByteArray(300_000) { it.toByte() }
    /**
     * Lowercase hex digest; one test sends it uppercased to check that the comparison ignores
     * case.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Port 0 lets the system pick a free port, which is read back for the URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Declares the full length, so the download knows its total, as the last progress event
        // shows.
        createContext("/update.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { out -> out.write(apk) } }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/update.apk"
    private val cached = File(activity.cacheDir, "update.apk")
    private val damaged = "La descarga está dañada (SHA-256 no coincide)"

    init {
        // Keeps only download progress events; other events are dropped.
        activity.bridge.listener = BiConsumer { name, data -> if (name == "apkProgress") events += data }
        // FileProvider keeps its roots in a static cache, but each test has a cache folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Fails the test if the plugin does not answer within 10 seconds.
     */
    private fun call(method: String, options: String = "{}") =
        activity.bridge.call("SofiaPrinter", method, JSObject(options)).also { assertTrue(it.await(10_000)) }

    /**
     * Null when the call resolved, since only reject sets the message.
     */
    private fun rejected(method: String, options: String = "{}") = call(method, options).errorMessage

    private fun assertInstallerOpened() {
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://ar.com.brimetec.pos.fileprovider/cache/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Masking checks only these two flags, so other flags may be set too.
        assertEquals(flags, intent.flags and flags)
    }

    @Test
    fun systemBarsMakesIconsLightOnDarkBars() {
        val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // Dark bars need light icons, so both light-appearance flags must be off, then on again
        // for light bars.
        call("systemBars", """{"dark":true}""")
        assertFalse(bars.isAppearanceLightStatusBars || bars.isAppearanceLightNavigationBars)
        call("systemBars", """{"dark":false}""")
        assertTrue(bars.isAppearanceLightStatusBars && bars.isAppearanceLightNavigationBars)
    }

    @Test
    fun pushIsUnavailableWithoutGoogleAppId() {
        assertFalse(call("pushAvailable").data.getBoolean("available"))
    }

    @Test
    fun listBluetoothGivesPairedPrinters() {
        // The second device has no name, so the plugin is expected to report its address as the
        // name.
        val named = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Termica") }
        shadowOf(adapter).setBondedDevices(setOf(named, adapter.getRemoteDevice("66:77:88:99:AA:BB")))
        assertEquals(
            """[{"address":"00:11:22:33:44:55","name":"Termica"},{"address":"66:77:88:99:AA:BB","name":"66:77:88:99:AA:BB"}]""",
            call("listBluetooth").data.getJSONArray("devices").toString(),
        )
    }

    @Test
    fun printSendsBytesByNetworkAndBluetooth() {
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { printer ->
            var received = ""
            // readBytes reads until end of stream, so the plugin must close the connection for the
            // text to arrive.
            val reader = thread { printer.accept().use { received = String(it.getInputStream().readBytes()) } }
            // The Base64 data decodes to ESC '@' followed by 'Hola' and a newline, the bytes
            // checked below.
            assertNull(rejected("print", """{"connection":{"type":"network","host":"127.0.0.1","port":${printer.localPort}},"data":"G0BIb2xhCg=="}"""))
            reader.join(5_000)
            assertEquals("\u001b@Hola\n", received)
        }
        // Created before printing; the bytes the plugin sends to this device are then read from
        // this socket's sink.
        val socket = adapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID())
        assertNull(rejected("print", """{"connection":{"type":"bluetooth","address":"00:11:22:33:44:55"},"data":"G0BIb2xhCg=="}"""))
        val sink = shadowOf(socket).outputStreamSink
        assertEquals("\u001b@Hola\n", String(sink.readNBytes(sink.available())))
    }

    @Test
    fun printRejectsMissingOrUnsupportedConnection() {
        assertEquals("Falta la conexión", rejected("print", """{"data":"AA=="}"""))
        // An unsupported type is named in the message.
        assertEquals("Conexión no soportada en Android: usb", rejected("print", """{"connection":{"type":"usb"}}"""))
    }

    @Test
    fun downloadApkCachesCheckedFileAndReportsProgress() {
        // Uppercase hex must still match.
        val answer = call("downloadApk", """{"url":"$url","sha256":"${sha.uppercase()}"}""").data
        assertEquals(cached.absolutePath, answer.getString("path"))
        assertEquals(apk.size.toLong(), answer.getLong("bytes"))
        assertArrayEquals(apk, cached.readBytes())
        // With 300,000 bytes downloaded of 300,000, the last event shows completion.
        assertEquals("""{"downloaded":300000,"total":300000}""", events.last().toString())
    }

    @Test
    fun downloadApkRejectsMissingUrlErrorStatusAndWrongSha() {
        assertEquals("Falta la URL", rejected("downloadApk"))
        // The path /missing.apk has no context on the server, so it answers 404.
        assertEquals("El servidor de descargas respondió 404", rejected("downloadApk", """{"url":"${url.replace("update", "missing")}"}"""))
        assertEquals(damaged, rejected("downloadApk", """{"url":"$url","sha256":"00"}"""))
        // None of these failures may leave a cached file behind.
        assertFalse(cached.exists())
    }

    @Test
    fun openApkOpensInstallerOnlyAfterDownload() {
        assertEquals("Primero hay que descargar la actualización", rejected("openApk"))
        // Writing the file directly shows that openApk only needs the file present, not an earlier
        // download call.
        cached.writeBytes(apk)
        assertNull(rejected("openApk"))
        assertInstallerOpened()
    }

    @Test
    fun installApkDownloadsChecksAndOpensInstaller() {
        // One call both downloads and opens the installer.
        assertNull(rejected("installApk", """{"url":"$url","sha256":"$sha"}"""))
        assertArrayEquals(apk, cached.readBytes())
        assertInstallerOpened()
    }

    @Test
    fun installApkRejectsMissingUrlAndDamagedDownload() {
        assertEquals("Falta la URL", rejected("installApk"))
        assertEquals(damaged, rejected("installApk", """{"url":"$url","sha256":"00"}"""))
        assertFalse(cached.exists())
        // A damaged download must not open the installer.
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }
}
