package com.koushikdutta.vysor

import android.content.ComponentName
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.view.Display
import async.event.core.AsyncSocket
import async.event.core.Pipe
import com.koushikdutta.virtualdisplay.StdOutDevice
import org.json.JSONArray
import org.json.JSONObject

// One control client's session: its display, its video stream and the commands it sends.
open class VysorControlBase(val daemon: VysorDaemonBase, val displayAlias: String?, var controlClient: AsyncSocket) {
    /**
     * Sessions always work on the default display.
     */
    val displayId = Display.DEFAULT_DISPLAY
    var videoClient: AsyncSocket? = null
    var stdoutDevice: StdOutDevice? = null
    private var virtualDisplay: VirtualDisplay? = null

    fun sendEvent(json: JSONObject) = daemon.sendEvent(controlClient, json)

    private fun displayJson(id: Int): JSONObject {
        val info = AndroidInternals.dm!!.getDisplayInfo(id)
        // rotation is in quarter turns, the Surface.ROTATION_ values.
        return JSONObject().put("id", id).put("width", info.logicalWidth).put("height", info.logicalHeight)
            .put("rotation", info.rotation).put("density", info.logicalDensityDpi)
    }

    fun sendDisplayInfo() = sendEvent(displayJson(displayId).put("type", "displayInfo"))

    fun sendDisplayInfos() {
        val displays = JSONArray()
        for (id in AndroidInternals.dm!!.displayIds) displays.put(displayJson(id))
        sendEvent(JSONObject().put("type", "displayInfos").put("displays", displays))
    }

    // After a rotation: the display's new size, and the size the running encoder streams at.
    fun sendDisplayAndEncodeInfo() {
        sendDisplayInfo()
        // Without a running encoder, only the display info goes out.
        val device = stdoutDevice ?: return
        sendEvent(JSONObject().put("type", "encodeInfo").put("width", device.width).put("height", device.height))
    }

    private fun startListener(extra: String, value: String) = AndroidInternals.startService(
        Intent().setComponent(ComponentName("com.koushikdutta.vysor", NotificationListenerService::class.java.name)).putExtra(extra, value))

    fun handleCommand(line: String) {
        try {
            val json = JSONObject(line)
            // Bad JSON, a missing field or a failed action is logged, and the session goes on.
            when (json.getString("type")) {
                "dim" -> AndroidInternals.dimDisplay(json.getBoolean("dim"))
                "power" -> AndroidInternals.powerOffDisplay(!json.getBoolean("on"))
                "rotation" -> AdbRotationHelper.forceRotation(json.getInt("rotation"))
                "ime" -> daemon.getImeWebsocket()!!.send(json.getString("text"))
                "notification" -> startListener("notification", json.getString("key"))
                "notifications" -> startListener("connect", "true")
                else -> println("unknown control command $line")
            }
        } catch (e: Throwable) {
            printerr("control command error", e)
        }
    }

    // An encoder the size of this display, with the display mirrored onto its surface.
    fun writer(pipe: Pipe): StdOutDevice {
        val info = AndroidInternals.dm!!.getDisplayInfo(displayId)
        // The encoder is exactly the display's logical size, for example 320x470.
        val device = StdOutDevice(info.logicalWidth, info.logicalHeight, pipe)
        try {
            // createDisplaySurface starts the encoder before the virtual display exists.
            // AUTO_MIRROR makes the virtual display show the default display.
            virtualDisplay = DisplayManager(AndroidInternals.context).createVirtualDisplay("mirror", device.width, device.height,
                info.logicalDensityDpi, device.createDisplaySurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR)
        } catch (e: Throwable) {
            // If the virtual display can't be made, stop the encoder and its drain thread, then
            // rethrow.
            device.stop()
            throw e
        }
        return device
    }

    fun stopVideo() {
        // The encoder is stopped before the display that feeds it is released.
        stdoutDevice?.stop()
        stdoutDevice = null
        virtualDisplay?.release()
        virtualDisplay = null
    }

    fun close() {
        stopVideo()
        videoClient?.close()
        videoClient = null
    }
}
