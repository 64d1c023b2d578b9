package com.koushikdutta.vysor

import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.display.DisplayManagerGlobal
import android.os.Looper
import android.view.IWindowManager
import android.view.SurfaceControl
import android.window.ScreenCapture

object EncoderFeeder {
    // A software copy of what the display shows, at its size: its layers, mirrored by the window
    // manager, captured whole.
    fun screenshot(wm: IWindowManager, dm: DisplayManagerGlobal, displayId: Int, looper: Looper): Bitmap {
        val info = dm.getDisplayInfo(displayId)
        val mirror = SurfaceControl()
        // Fills the empty SurfaceControl with a mirror of the display's layers.
        wm.mirrorDisplay(displayId, mirror)
        try {
            // Scale 1 captures the full logical size, so a 320x470 display gives a 320x470 bitmap.
            val buffer = ScreenCapture.captureLayers(mirror, Rect(0, 0, info.logicalWidth, info.logicalHeight), 1f)
                ?: throw Exception("display $displayId captured nothing")
            // Copied into an immutable ARGB_8888 bitmap, because the captured buffer need not be
            // software-readable.
            return buffer.asBitmap().copy(Bitmap.Config.ARGB_8888, false)
        } finally {
            // The mirror is released even when the capture throws.
            mirror.release()
        }
    }
}
