package com.koushikdutta.vysor

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManagerGlobal
import android.os.Handler
import android.os.ServiceManager
import android.view.IWindowManager
import java.lang.reflect.Method

fun printerr(message: String, e: Throwable) {
    // Writes through the flushing println, so the message reaches stdout at once.
    AndroidInternals.println("$message: $e")
    e.printStackTrace()
}

// The system services that the daemon uses, got as a process without an app gets them.
object AndroidInternals {
    var wm: IWindowManager? = null
    var dm: DisplayManagerGlobal? = null
    var clipboard: ClipboardManager? = null
    var context: Context? = null
    // Context.sendBroadcast, looked up on the daemon's context; null where the process can't send intents.
    var broadcastIntent: Method? = null
    var isImeRunning = false
    var resetBrightness = false
    var resetDisplayPower = false

    fun println(text: String) {
        kotlin.io.println(text)
        // Flushes every line so that a reader of stdout sees it now, not when the buffer fills.
        System.out.flush()
    }

    fun init() {
        wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE))
        dm = DisplayManagerGlobal.getInstance()
        val context = FakeContext()
        this.context = context
        clipboard = ClipboardManager::class.java.getConstructor(Context::class.java, Handler::class.java)
            .newInstance(context, Handler(Main.looper ?: context.mainLooper))
        broadcastIntent = try {
            context.javaClass.getMethod("sendBroadcast", Intent::class.java)
        } catch (e: Throwable) {
            printerr("no broadcasts", e)
            null
        }
    }

    private fun exec(vararg command: String): Process? = try {
        Runtime.getRuntime().exec(command)
    } catch (e: Throwable) {
        printerr("exec failed ${command.joinToString(" ")}", e)
        null
    }

    // Dims the screen to its lowest brightness, or hands brightness back to the automatic setting.
    fun dimDisplay(on: Boolean): Process? {
        // resetBrightness and resetDisplayPower record what was changed, so it can be undone
        // later.
        resetBrightness = on
        // Turning dimming off only switches to automatic brightness (mode 1). The manual level is
        // not restored.
        return if (on) exec("/system/bin/settings", "put", "system", "screen_brightness", "0")
        else exec("/system/bin/settings", "put", "system", "screen_brightness_mode", "1")
    }

    // Turns the panel off while the device keeps running, or back on.
    fun powerOffDisplay(on: Boolean) {
        resetDisplayPower = on
        val control = Class.forName("com.android.server.display.DisplayControl")
        val ids = control.getMethod("getPhysicalDisplayIds").invoke(null) as LongArray
        // Only the first physical display is switched.
        val token = control.getMethod("getPhysicalDisplayToken", Long::class.java).invoke(null, ids[0])
        Class.forName("android.view.SurfaceControl").getMethod("setDisplayPowerMode", android.os.IBinder::class.java, Int::class.java)
            .invoke(null, token, if (on) 0 else 2)
    }

    /**
     * Throws if init() has not run.
     */
    fun startService(intent: Intent) = context!!.startService(intent)
}
