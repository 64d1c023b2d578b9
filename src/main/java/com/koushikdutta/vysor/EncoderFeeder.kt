package com.koushikdutta.vysor

import android.graphics.Bitmap
import android.hardware.display.DisplayManagerGlobal
import android.os.Looper
import android.view.IWindowManager
import android.window.ScreenCapture

object EncoderFeeder {
    // A software copy of what the display shows, at its size.
    fun screenshot(wm: IWindowManager, dm: DisplayManagerGlobal, displayId: Int, looper: Looper): Bitmap {
        val info = dm.getDisplayInfo(displayId)
        val listener = ScreenCapture.createSyncCaptureListener()
        wm.captureDisplay(displayId, null, listener)
        val bitmap = listener.buffer?.asBitmap() ?: throw Exception("display $displayId captured nothing")
        return Bitmap.createScaledBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, false), info.logicalWidth, info.logicalHeight, true)
    }
}
