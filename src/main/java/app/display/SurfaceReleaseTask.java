package app.display;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.koushikdutta.vysor.CodecInputSurface;
import com.koushikdutta.vysor.SurfaceToRGBASurface;

/**
 * Releases the surfaces in the reverse of their setup order, then ends the current looper.
 */
public final class SurfaceReleaseTask implements Runnable {
    public final SurfaceToRGBASurface $owner;

    public SurfaceReleaseTask(SurfaceToRGBASurface surfaceToRGBASurface) {
        this.$owner = surfaceToRGBASurface;
    }

    @Override
    public final void run() {
        SurfaceToRGBASurface surfaceToRGBASurface = this.$owner;
        Surface surface = surfaceToRGBASurface.chunkingInputSurface;
        if (surface != null) {
            surface.release();
            // Cleared after release so a second run does not release it twice.
            surfaceToRGBASurface.chunkingInputSurface = null;
        }

        SurfaceTexture surfaceTexture = surfaceToRGBASurface.surfaceTexture;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceToRGBASurface.surfaceTexture = null;
        }
        CodecInputSurface codecInputSurface = surfaceToRGBASurface.codecInputSurface;
        if (codecInputSurface != null) {
            codecInputSurface.release();
            surfaceToRGBASurface.codecInputSurface = null;
        }
        Looper myLooper = Looper.myLooper();
        // Must run on a looper thread; myLooper is null otherwise and this throws.
        myLooper.quit();
    }
}
