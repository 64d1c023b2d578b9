package com.koushikdutta.vysor

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

// Not a test: the host that runs the daemon's bare process here, as README.md shows.
@RunWith(RobolectricTestRunner::class)
class DaemonLauncher {
    @Test
    fun run() {
        addBackCamera()
        // Arguments come from the daemon.args property, split on spaces with empty pieces dropped,
        // so "a  b" gives [a, b].
        val args = System.getProperty("daemon.args", "").split(" ").filter { it.isNotEmpty() }.toTypedArray()
        // The test holds here for as long as the daemon's main runs.
        val main = Thread { ProtocolCheckMain.main(args) }
        main.start()
        main.join()
    }

    companion object {
        // The device's sensor: a back camera, 640x480, turned a quarter.
        fun addBackCamera() {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val shadow = shadowOf(characteristics) as ShadowCameraCharacteristics
            shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            // A 90° sensor orientation is the quarter turn.
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, Size(640, 480)).build())
            // Registered under the id "0".
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        }
    }
}
