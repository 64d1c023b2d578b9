package com.koushikdutta.vysor

import android.content.ClipData
import android.app.Notification
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.camera2.CameraDevice
import android.graphics.drawable.Icon
import android.os.Bundle
import async.event.core.http.client.HttpClient
import async.event.core.loop.EventLoop
import common.util.ext.connectWebSocket
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowLog
import android.os.HandlerThread
import android.view.IRotationWatcher
import android.view.IWindowManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// A client of the daemon's control or video port: JSON lines both ways.
class LineClient(port: Int) : AutoCloseable {
    /**
     * A 10 s read timeout, so a missing reply fails the test rather than hanging it.
     */
    val socket = connect(port).apply { soTimeout = 10000 }
    private val reader = socket.getInputStream().bufferedReader()

    fun send(line: String) = socket.getOutputStream().write("$line\n".toByteArray())
    fun line(): String? = reader.readLine()
    fun next(type: String): JSONObject {
        while (true) {
            // Other event types are skipped. A null line means the daemon closed the socket.
            val json = JSONObject(line() ?: throw AssertionError("ended before $type"))
            if (json.getString("type") == type) return json
        }
    }
    /**
     * The default password is "P:" plus the name, so session "main" sends "P:main". The tests'
     * daemon password is "P".
     */
    fun login(name: String = "main", password: String = "P:$name") = apply {
        next("password")
        send("""{"type":"password","password":"$password"}""")
        // Login is complete once the display list arrives.
        next("displayInfos")
    }
    override fun close() = socket.close()

    companion object {
        fun connect(port: Int): Socket {
            // Up to 100 tries 100 ms apart, about 10 s, while the daemon starts listening. The
            // last try lets its exception through.
            repeat(100) {
                try {
                    return Socket("127.0.0.1", port)
                } catch (e: ConnectException) {
                    Thread.sleep(100)
                }
            }
            return Socket("127.0.0.1", port)
        }

        fun waitFor(what: String, condition: () -> Boolean) {
            // Gives up after 10 s.
            val deadline = System.currentTimeMillis() + 10000
            while (!condition()) {
                if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
                // The daemon's camera callbacks run on the looper that created it: here the main one.
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class DaemonTest {
    private val out = ByteArrayOutputStream()
    private val stdout = System.out
    private var watcher: IRotationWatcher? = null
    private lateinit var daemon: VysorDaemon

    @Before
    fun start() {
        // Autoflush, so the daemon's prints can be asserted on at once.
        System.setOut(PrintStream(out, true))
        Main.commandLinePassword = "P"
        AndroidInternals.init()
        val wm = AndroidInternals.wm!!
        // Keeps the rotation watcher so that a test can turn the screen.
        AndroidInternals.wm = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWindowManager::class.java)) { _, method, args ->
            if (method.name == "watchRotation") watcher = args[0] as IRotationWatcher
            // Every call, not only watchRotation, goes on to the real window manager. args is null
            // for calls with no arguments.
            method.invoke(wm, *(args ?: arrayOf()))
        } as IWindowManager
        daemon = VysorDaemon()
        daemon.start()
    }

    @After
    fun stop() {
        daemon.shutdown()
        // Cleared so that a later test doesn't quit a looper left from this one.
        Main.looper = null
        System.setOut(stdout)
    }

    private fun printed() = out.toString()

    @Test
    fun startChecksVersionThenServes() {
        // An older version on the command line: main prints the current version and does not start
        // a daemon. The setup's daemon serves instead.
        ProtocolCheckMain.main(arrayOf("version=vysor-io-129"))
        assertTrue(printed().contains("vysor-io-130"))
        assertFalse(printed().contains("Starting daemon"))
        LineClient(VysorDaemon.CONTROL_PORT).close()
        assertTrue(printed().contains("Daemon ready"))
    }

    @Test
    fun controlAuthenticatesRetriesAndReplaces() {
        val first = LineClient(VysorDaemon.CONTROL_PORT)
        val hello = first.next("password")
        assertEquals("vysor-io-130", hello.getString("version"))
        assertEquals(35, hello.getInt("sdk"))
        // The wrong password is refused, the connection stays open, and the next try succeeds.
        first.send("""{"type":"password","password":"Q:main"}""")
        first.send("""{"type":"password","password":"P:main"}""")
        val info = first.next("displayInfo")
        // Robolectric's default display is 320x470 at 160 dpi.
        assertEquals(320, info.getInt("width"))
        assertEquals(470, info.getInt("height"))
        assertEquals(160, info.getInt("density"))
        assertEquals(0, first.next("displayInfos").getJSONArray("displays").getJSONObject(0).getInt("id"))
        assertTrue(printed().contains("bad password"))

        // Logging in with the same name replaces the first session, and the first socket ends.
        val second = LineClient(VysorDaemon.CONTROL_PORT).login()
        assertNull(first.line())
        // The "main" session now holds the second client's socket.
        assertEquals(second.socket.localPort, (daemon.getVysorControls()["main"]!!.controlClient.channel.remoteAddress as java.net.InetSocketAddress).port)
        second.close()
    }

    @Test
    fun commandsAndEventsReachEveryClient() {
        val main = LineClient(VysorDaemon.CONTROL_PORT).login()
        val other = LineClient(VysorDaemon.CONTROL_PORT).login("other")
        // A line that isn't JSON logs "control command error", and "launch" is an unknown type.
        main.send("not json")
        main.send("""{"type":"dim","dim":true}""")
        main.send("""{"type":"power","on":false}""")
        main.send("""{"type":"notification","key":"0|pkg|1|null|10"}""")
        main.send("""{"type":"notifications"}""")
        main.send("""{"type":"launch"}""")
        // Commands run in order, so once the last one is logged, all earlier ones have run.
        LineClient.waitFor("unknown command") { printed().contains("unknown control command") }
        assertTrue(printed().contains("control command error"))
        assertTrue(AndroidInternals.resetBrightness)
        assertTrue(AndroidInternals.resetDisplayPower)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The services start in the order the commands were sent.
        assertEquals("0|pkg|1|null|10", app.nextStartedService.getStringExtra("notification"))
        assertTrue(app.nextStartedService.hasExtra("connect"))

        // A clipboard change reaches every session.
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("label", "copied"))
        assertEquals("copied", main.next("clip").getString("clip"))
        assertEquals("copied", other.next("clip").getString("clip"))
        // A rotation through the kept watcher sends displayInfo to every client.
        watcher!!.onRotationChanged(1)
        assertEquals(320, main.next("displayInfo").getInt("width"))
        assertNotNull(other.next("displayInfo"))
        main.close()
        other.close()
    }

    @Test
    fun lastControlClientStopsDaemon() {
        val thread = HandlerThread("main").apply { start() }
        // With Main.looper set, the daemon's stop quits this thread.
        Main.looper = thread.looper
        val first = LineClient(VysorDaemon.CONTROL_PORT).login()
        val second = LineClient(VysorDaemon.CONTROL_PORT).login("second")
        first.close()
        // Closing one of two clients leaves the daemon running.
        LineClient.waitFor("first to go") { printed().contains("new control client, server will remain running") }
        assertTrue(thread.isAlive)
        second.close()
        // When the last client goes, the daemon quits the looper and closes its servers.
        thread.join(10000)
        assertFalse(thread.isAlive)
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", VysorDaemon.CONTROL_PORT) }
    }

    @Test
    fun videoStreamsEncoderOutputAndTakesCommands() {
        val control = LineClient(VysorDaemon.CONTROL_PORT).login()
        val session = daemon.getVysorControls()["main"]!!
        val video = LineClient(VysorDaemon.VIDEO_PORT)
        // The video socket's first line is the password with the session name.
        video.send("P:main")
        LineClient.waitFor("the encoder") { session.stdoutDevice != null && session.videoClient != null }
        video.send("""{"type":"bitrate","bitrate":1000000}""")
        video.send("""{"type":"sync-frame"}""")
        LineClient.waitFor("the commands") { printed().contains("""video socket command {"type":"sync-frame"}""") }
        assertFalse(printed().contains("video socket command error"))

        // A second video client for the same session replaces the first, which then reads end of
        // stream.
        val second = LineClient(VysorDaemon.VIDEO_PORT)
        second.send("P:main")
        assertEquals(-1, video.socket.getInputStream().read())
        val stranger = LineClient(VysorDaemon.VIDEO_PORT)
        // A name with no session is closed at once.
        stranger.send("P:nobody")
        assertEquals(-1, stranger.socket.getInputStream().read())

        val dm = AndroidInternals.dm
        // With dm null, encoder setup throws, and the error goes to the control client.
        AndroidInternals.dm = null
        LineClient(VysorDaemon.VIDEO_PORT).use {
            it.send("P:main")
            assertTrue(control.next("error").getString("error").contains("NullPointerException"))
        }
        AndroidInternals.dm = dm
        control.close()
    }

    @Test
    fun screenshotsNeedThePassword() {
        val control = LineClient(VysorDaemon.CONTROL_PORT).login()
        fun get(query: String) = URL("http://127.0.0.1:${VysorDaemon.HTTP_PORT}/screenshot.$query").openConnection() as HttpURLConnection
        // No password gives 401.
        assertEquals(401, get("png").responseCode)
        val wrong = get("png?password=Q:main")
        assertEquals(401, wrong.responseCode)
        assertEquals("bad password", wrong.errorStream.reader().readText())
        LineClient(VysorDaemon.CONTROL_PORT).login(password = "P")
        // An empty password is refused, even with a client logged in with the bare "P".
        assertEquals(401, get("png?password=").responseCode)
        val png = get("png?password=P:main")
        assertEquals("image/png", png.contentType)
        val header = java.nio.ByteBuffer.wrap(png.inputStream.readBytes())
        // The first 4 bytes are the PNG signature. IHDR holds the width at byte 16 and the height
        // at 20, big-endian.
        assertEquals(0x89504e47.toInt(), header.getInt(0))
        assertEquals(320, header.getInt(16))
        assertEquals(470, header.getInt(20))
        val jpg = get("jpg?password=P:main")
        assertEquals("image/jpeg", jpg.contentType)
        // The JPEG start-of-image marker.
        assertEquals(0xffd8.toShort(), java.nio.ByteBuffer.wrap(jpg.inputStream.readBytes()).getShort(0))
        control.close()
    }

    @Test
    fun cameraStreamsUntilClientGoes() {
        DaemonLauncher.addBackCamera()
        // Another client takes the camera before it opens.
        fun last(name: String) = ShadowCameraManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
        val earlier = last("lastCallback")
        val taken = LineClient(VysorDaemon.VIDEO_PORT)
        taken.send("P:camera-back")
        // A new callback means the daemon has asked to open the camera.
        while (last("lastCallback") === earlier) Thread.sleep(10)
        (last("lastCallback") as CameraDevice.StateCallback).onDisconnected(last("lastDevice") as CameraDevice)
        assertEquals(-1, taken.socket.getInputStream().read())
        assertTrue(printed().contains("camera disconnected"))
        val front = LineClient(VysorDaemon.VIDEO_PORT)
        front.send("P:camera-front")
        // There is no front camera, so the socket closes at once.
        assertEquals(-1, front.socket.getInputStream().read())
        assertTrue(printed().contains("camera: null"))

        val back = LineClient(VysorDaemon.VIDEO_PORT)
        back.send("P:camera-back")
        LineClient.waitFor("the repeating request") { printed().contains("capturing") }
        // The camera stream starts with its width and height as little-endian ints: 640 and 480.
        val hello = java.nio.ByteBuffer.wrap(back.socket.getInputStream().readNBytes(8)).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        assertEquals(640, hello.getInt(0))
        assertEquals(480, hello.getInt(4))
        assertTrue(printed().contains("got session"))
        back.close()
        LineClient.waitFor("the clean up") { printed().contains("Vysor camera daemon cleaning up") }
        // Release ends the converter's handler thread.
        LineClient.waitFor("the converter's thread to end") { Thread.getAllStackTraces().keys.none { it.name == "SurfaceToRGBASurface" } }
    }

    private fun connect(path: String, protocol: String) = runBlocking {
        connectWebSocket(HttpClient(EventLoop.default), "http://127.0.0.1:${VysorDaemon.HTTP_PORT}/$path", protocol)
    }

    @Test
    fun notificationsReachControlClientsAndOpen() {
        val control = LineClient(VysorDaemon.CONTROL_PORT).login()
        val service = Robolectric.buildService(NotificationListenerService::class.java).create().get()
        // The listener opens its websocket to the daemon when it is created.
        LineClient.waitFor("the listener's websocket") { service.ws != null }
        val app = RuntimeEnvironment.getApplication()
        val notification = Notification.Builder(app, "channel").setContentTitle("Title").setOngoing(true)
            .setSmallIcon(Icon.createWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
            .setContentIntent(PendingIntent.getActivity(app, 0, Intent("open"), PendingIntent.FLAG_IMMUTABLE))
            .addExtras(Bundle().apply { putInt("count", 3); putBoolean("flag", true) }).build()
        shadowOf(service).addActiveNotification("pkg", 1, notification)
        val posted = service.activeNotifications[0]
        service.onNotificationPosted(posted)
        val event = control.next("notification").getJSONObject("notification")
        assertEquals(posted.key, event.getString("key"))
        assertTrue(event.getBoolean("isOngoing"))
        assertEquals("Title", event.getString(Notification.EXTRA_TITLE))
        // Numeric extras arrive as JSON numbers, so 3 reads back as 3.0.
        assertEquals(3.0, event.getDouble("count"), 0.0)
        assertTrue(event.getBoolean("flag"))
        // The icon travels as a base64 PNG data URL.
        assertTrue(event.getString("icon").startsWith("data:image/png;base64,iVBOR"))

        // Opening a notification sends its content intent and removes the notification.
        service.onStartCommand(Intent().putExtra("notification", posted.key), 0, 1)
        assertEquals("open", shadowOf(app).nextStartedActivity.action)
        assertEquals(0, service.activeNotifications.size)

        val old = service.ws!!
        // A "connect" request replaces the websocket and closes the old one.
        service.onStartCommand(Intent().putExtra("connect", true), 0, 2)
        LineClient.waitFor("a new websocket") { service.ws != null && service.ws !== old }
        assertTrue(old.closed.isCompleted)
        control.close()
    }

    @Test
    fun notificationsDroppedWithoutDaemon() {
        // The daemon is shut down before the listener exists, so its websocket fails.
        LineClient(VysorDaemon.CONTROL_PORT).close()
        daemon.shutdown()
        val service = Robolectric.buildService(NotificationListenerService::class.java).create().get()
        LineClient.waitFor("the failure") { ShadowLog.getLogsForTag("VysorNotifications").any { it.msg == "WS Failed" } }
        service.onNotificationPosted(android.service.notification.StatusBarNotification("pkg", "pkg", 1, null, 0, 0,
            Notification(), android.os.Process.myUserHandle(), null, 0))
        // A notification posted with no websocket is dropped.
        assertNull(service.ws)
        shadowOf(service).addActiveNotification("pkg", 2, Notification())
        service.onStartCommand(Intent().putExtra("notification", service.activeNotifications[0].key), 0, 1)
        // Opening still works without the daemon.
        assertEquals(0, service.activeNotifications.size)
    }

    @Test
    fun imeWebsocketReportsStateAndTakesText() {
        val control = LineClient(VysorDaemon.CONTROL_PORT).login()
        val ime = connect("ime", "ime-protocol")
        // bind and unbind report the IME's running state to control clients.
        ime.send("bind")
        assertTrue(control.next("ime").getBoolean("running"))
        assertTrue(AndroidInternals.isImeRunning)
        control.send("""{"type":"ime","text":"typed"}""")
        assertEquals("typed", runBlocking { ime.messages.receive() }.text())
        ime.send("unbind")
        assertFalse(control.next("ime").getBoolean("running"))
        ime.close()
        // Closing the IME socket is reported as closed.
        assertTrue(control.next("ime").getBoolean("closed"))

        // Without broadcastIntent, both websocket endpoints refuse connections.
        AndroidInternals.broadcastIntent = null
        for ((path, protocol) in listOf("ime" to "ime-protocol", "notifications" to "notifications-protocol")) {
            val refused = connect(path, protocol)
            assertThrows(Exception::class.java) { runBlocking { refused.messages.receive() } }
        }
        control.close()
    }
}
