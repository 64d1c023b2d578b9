// Stand-ins for the screen, the hardware encoder and playback capture when Robolectric hosts the daemon (named in
// robolectric.properties): Robolectric has no native code behind these calls.
package device

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaRecorder
import android.view.Surface
import android.view.SurfaceControl
import android.window.ScreenCapture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

// The encoder's input surface: a surface that takes frames and shows them nowhere.
@Implements(MediaCodec::class)
class ShadowEncoderSurface : ShadowMediaCodec() {
    @Implementation
    fun createInputSurface() = Surface(SurfaceTexture(false))
}

// The screen: a capture is a plain grey image of the size asked for.
@Implements(ScreenCapture::class)
class ShadowScreen {
    companion object {
        @JvmStatic
        @Implementation
        fun captureLayers(layer: SurfaceControl, crop: Rect, scale: Float) =
            object : ScreenCapture.ScreenshotHardwareBuffer(null, ColorSpace.get(ColorSpace.Named.SRGB), false, false) {
                override fun asBitmap(): Bitmap =
                    Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            }
    }
}

// Playback capture: Robolectric can't register the audio policy behind it, so the recording comes
// from Robolectric's audio source, in the format asked for.
@Implements(AudioRecord.Builder::class)
class ShadowPlaybackCapture {
    @RealObject
    lateinit var builder: AudioRecord.Builder

    @Implementation
    fun buildAudioPlaybackCaptureRecord(): AudioRecord {
        val format = ReflectionHelpers.getField<AudioFormat>(builder, "mFormat")
        return AudioRecord(MediaRecorder.AudioSource.DEFAULT, format.sampleRate, format.channelMask, format.encoding,
            AudioRecord.getMinBufferSize(format.sampleRate, format.channelMask, format.encoding))
    }
}
