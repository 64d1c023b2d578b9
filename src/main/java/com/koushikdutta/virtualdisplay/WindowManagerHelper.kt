package com.koushikdutta.virtualdisplay

import android.view.Display
import android.view.IRotationWatcher
import android.view.IWindowManager

object WindowManagerHelper {
    /**
     * Only rotations of the default display are reported.
     */
    fun watchRotation(wm: IWindowManager, watcher: IRotationWatcher) = wm.watchRotation(watcher, Display.DEFAULT_DISPLAY)
}
