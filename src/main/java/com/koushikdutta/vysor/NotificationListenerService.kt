/*
 * Forwards each posted notification as a JSON message over a WebSocket to the local daemon's
 * /notifications endpoint, and fires a notification's content intent when started with its key.
 * connectSocket closes any existing socket, stores the new one in ws and drains it until it
 * closes. onNotificationPosted sends only while ws is set. A connection is started on create, by a
 * broadcast of connectAction, or by a start intent carrying a "connect" extra. Below KITKAT_WATCH,
 * where notifications have no key, each posted notification is kept under a counter key for 60
 * seconds.
 */
package com.koushikdutta.vysor

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Handler
import android.service.notification.StatusBarNotification
import android.text.SpannableString
import android.util.Log

import async.event.core.Promise
import async.event.core.http.client.HttpClient
import async.event.core.http.websocket.WebSocket
import async.event.core.loop.EventLoop
import common.util.ext.awaitLoop
import common.util.ext.bytesToString
import common.util.ext.connectWebSocket
import common.util.ext.setLoopName
import common.util.ext.toBase64

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.util.UUID

@SuppressLint("OverrideAbstract")
class NotificationListenerService : android.service.notification.NotificationListenerService() {
    val handler = Handler()
    /**
     * Counter-key to notification lookup, filled only below KITKAT_WATCH; the handler removes each
     * entry 60000 ms after it is added.
     */
    val notifications = mutableMapOf<String, StatusBarNotification>()

    val loop = EventLoop()

    var ws: WebSocket? = null
    /**
     * The random UUID gives each service instance its own broadcast action for the reconnect
     * receiver.
     */
    val connectAction = "com.example.vysor." + UUID.randomUUID().toString() + ".CONNECT_NOTIFICATIONS"

    var notificationCounter: Int = 0
    fun disableSelf() {
        // Intentionally a no-op.
    }

    /**
     * Uses the notification key on LOLLIPOP and later, and package, tag and id before that.
     */
    private fun cancelNotificationCompat(sbn: StatusBarNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cancelNotification(sbn.key)
        else
            @Suppress("DEPRECATION")
            cancelNotification(sbn.packageName, sbn.tag, sbn.id)
    }

    fun connectSocket(): Promise<Unit> {
        return Promise {
            val httpClient = HttpClient(EventLoop.default)
            awaitLoop(httpClient.loop)

            // ws is cleared before the old socket closes, so the old socket's drain loop sees
            // client != ws and does not clear a newer socket.
            val oldWs = ws
            ws = null
            oldWs?.close()

            // On failure ws stays null, so posted notifications are skipped until another connect
            // succeeds.
            val client = try {
                connectWebSocket(httpClient, "http://localhost:${VysorDaemon.HTTP_PORT}/notifications", "notifications-protocol")
            }
            catch (e: Throwable) {
                Log.i("VysorNotifications", "WS Failed", e)
                disableSelf()
                return@Promise
            }

            ws = client
            try {
                // Drain incoming messages until the socket closes.
                for (message in client.messages) {
                }
            }
            catch (ignore: Throwable) {
            }
            Log.i("VysorNotifications", "WS Closed")
            // Only the socket that is still current clears ws; a socket already replaced leaves
            // the new one alone.
            if (client == ws) {
                ws = null
                disableSelf()
            }
        }
    }

    var receiver: BroadcastReceiver? = null

    override fun onCreate() {
        super.onCreate()

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                connectSocket()
            }
        }

        registerReceiver(receiver, IntentFilter(connectAction))

        connectSocket()

        setLoopName(loop, "IMELoop")
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        loop.release()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Sends the content intent of the matching notification, then dismisses it.
            if (it.hasExtra("notification")) {
                val key = it.getStringExtra("notification")
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                    for (sbn in activeNotifications) {
                        if (sbn.key != key)
                            continue
                        sbn.notification.contentIntent?.send()
                        cancelNotificationCompat(sbn)
                    }
                }
                else {
                    notifications[it.getStringExtra("notification")]?.let {
                        it.notification.contentIntent?.send()
                        cancelNotificationCompat(it)
                    }
                }
            }
        }
        intent?.let {
            if (it.hasExtra("connect")) {
                connectSocket()
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        super.onNotificationPosted(sbn)

        // Nothing is built when no socket is connected.
        if (ws == null)
            return

        val notification = sbn.notification
        val json = JSONObject()
        // Below KITKAT_WATCH the key is the counter: the first notification gets "0", after which
        // the counter is 1.
        val key = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            sbn.key
        }
        else {
            val keyString = notificationCounter.toString()
            notifications[keyString] = sbn
            handler.postDelayed(Runnable {
                notifications.remove(keyString)
            }, 60000)
            notificationCounter++
            keyString
        }
        json.put("key", key)
        json.put("isOngoing", sbn.isOngoing)

        // Only text, number and boolean extras are copied, and numbers become doubles, so an Int 5
        // is sent as 5.0. An extra named "key" or "isOngoing" overwrites the value set above.
        for (key in notification.extras.keySet()) {
            val value = notification.extras[key]

            when (value) {
                is SpannableString -> json.put(key, value.toString())
                is String -> json.put(key, value)
                is Number -> json.put(key, value.toDouble())
                is Boolean -> json.put(key, value)
            }
        }

        // On M and later the small icon is preferred over the large one. A drawable that is not a
        // BitmapDrawable gives null, and then no "icon" field is sent.
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val drawable = notification.smallIcon?.loadDrawable(this) ?: notification.getLargeIcon()?.loadDrawable(this)
            (drawable as? BitmapDrawable)?.bitmap
        }
        else {
            notification.largeIcon
        }

        if (bitmap != null) {
            val bao = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao)
            val encoded = bao.toByteArray()
            json.put("icon", "data:image/png;base64," + bytesToString(toBase64(encoded)))
        }

        // ws is read again here because the socket may have closed and been cleared.
        ws?.send(json.toString())
    }
}
