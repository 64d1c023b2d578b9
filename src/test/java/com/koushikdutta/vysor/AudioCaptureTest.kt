package com.koushikdutta.vysor

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Looper
import java.io.DataInputStream
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioCaptureTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun activity() = Robolectric.buildActivity(CaptureAudioActivity::class.java).setup().get()

    @Test
    fun activityTurnsConsentIntoService() {
        // With the permission already granted, the activity goes straight to the consent request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = activity()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The activity's request code for the projection consent.
        assertEquals(8888, request.requestCode)
        // The consent result is passed on to the service unchanged, under the "mp" extra.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("consent", 1))
        val started = shadowOf(app).nextStartedService
        assertEquals(CaptureAudioService::class.java.name, started.component!!.className)
        assertEquals(1, started.getParcelableExtra<Intent>("mp")!!.getIntExtra("consent", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun activityFinishesOnDenialOrCancel() {
        val denied = activity()
        // Without the permission, the activity asks for it first, and a denial finishes it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(denied).lastRequestedPermission.requestedPermissions[0])
        denied.onRequestPermissionsResult(1234, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(denied.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cancelled = activity()
        // A cancelled consent also finishes the activity.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.isFinishing)
        // Neither denial nor cancel starts the service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun serviceStreamsChannelsUntilStopped() {
        // The service connects to loopback port 8011. A backlog of 1 is enough for one connection.
        ServerSocket(8011, 1, InetAddress.getLoopbackAddress()).use { server ->
            var projectionStopped = false
            // Stands in for the projection and records stop. It answers true or 0 for primitive
            // returns, since null can't be unboxed.
            val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
                if (method.name == "stop") projectionStopped = true
                when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> true
                    Int::class.javaPrimitiveType -> 0
                    else -> null
                }
            } as IMediaProjection
            val consent = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION",
                Binder().apply { attachInterface(projection, IMediaProjection::class.java.name) })
            // The device's samples: native-order floats, left 1 and right 2.
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, isBlocking: Boolean): Int {
                    // Writes through a duplicate, which leaves the buffer's own position as it
                    // was.
                    val samples = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    // Interleaved stereo: even floats are left (1) and odd floats are right (2).
                    for (i in 0 until size / 4) samples.putFloat(i * 4, if (i % 2 == 0) 1f else 2f)
                    return size
                }
            })
            val controller = Robolectric.buildService(CaptureAudioService::class.java, Intent().putExtra("mp", consent)).create().startCommand(0, 1)
            val notification = shadowOf(controller.get()).lastForegroundNotification
            assertEquals(R.drawable.ic_stat_headset, notification.smallIcon.resId)
            assertEquals("Mirroring audio", notification.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Tap to stop audio", notification.extras.getString(Notification.EXTRA_TEXT))
            assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

            server.soTimeout = 10000
            val input = DataInputStream(server.accept().getInputStream())
            // DataInputStream reads a big-endian int: 15 × 1024 bytes follow, split into two
            // halves of 7680 each.
            val count = input.readInt()
            assertEquals(15 * 1024, count)
            val left = ByteArray(count / 2).also { input.readFully(it) }
            val right = ByteArray(count / 2).also { input.readFully(it) }
            // The last left float is 1 and the first right float is 2, so the channels come out
            // separated, not interleaved.
            assertEquals(1f, ByteBuffer.wrap(left).order(ByteOrder.LITTLE_ENDIAN).getFloat(count / 2 - 4))
            assertEquals(2f, ByteBuffer.wrap(right).order(ByteOrder.LITTLE_ENDIAN).getFloat(0))

            // The notification's tap intent is a broadcast whose action stops the service.
            app.sendBroadcast(Intent(shadowOf(notification.contentIntent).savedIntent.action))
            // The receiver runs on the main looper, which has to be idled.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shadowOf(controller.get()).isStoppedBySelf)
            controller.destroy()
            // Destroying the service stops the projection, and the test polls because that may
            // happen off this thread.
            LineClient.waitFor("the projection to stop") { projectionStopped }
        }
    }

    @Test
    fun serviceWithoutConsentDoesNothing() {
        // Without an "mp" extra, no foreground notification and no capture.
        val controller = Robolectric.buildService(CaptureAudioService::class.java, Intent()).create().startCommand(0, 1)
        assertNull(shadowOf(controller.get()).lastForegroundNotification)
        assertNotNull(controller.destroy())
    }
}
