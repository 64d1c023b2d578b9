/*
 * Gets the user's consent for audio capture in two steps and then hands the result to
 * CaptureAudioService. The steps are the RECORD_AUDIO permission and then the screen-capture
 * consent dialog. A refusal at either step closes the activity.
 */
package com.koushikdutta.vysor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class CaptureAudioActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.capture_audio)

        requestAudioPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission is checked again instead of reading grantResults or requestCode, so any
        // permission reply leads to the same decision.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            finish()
            return
        }
        requestMediaPermission()
    }

    fun requestAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The reply comes back in onRequestPermissionsResult, which then moves on to the
            // projection step.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1234)
            return
        }
        requestMediaPermission()
    }


    /**
     * The result comes back in onActivityResult under request code 8888.
     */
    fun requestMediaPermission() {
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(manager.createScreenCaptureIntent(), 8888)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled consent dialog, or one that returns no data, closes the activity without
        // starting the service.
        if (resultCode != Activity.RESULT_OK || data == null) {
            finish()
            return
        }

        when (requestCode) {
            8888 -> {
                val zuperSecret = Intent(this, CaptureAudioService::class.java)
                // The service reads the consent Intent back under the extra key "mp" to build its
                // MediaProjection.
                zuperSecret.putExtra("mp", data)
                startService(zuperSecret)
                finish()
            }
        }
    }

}
