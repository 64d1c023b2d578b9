package app.display;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.koushikdutta.vysor.CodecInputSurface;
import com.koushikdutta.vysor.FrameAvailableListener;
import com.koushikdutta.vysor.STextureRender;
import com.koushikdutta.vysor.SurfaceToRGBASurface;

import java.util.Objects;
import java.util.concurrent.Semaphore;

/**
 * Builds the GL surface chain on the looper thread and signals the waiting thread when done.
 */
public final class SurfaceSetupTask implements Runnable {
    public final SurfaceToRGBASurface $owner;
    public final Surface $surface;
    public final int $textureName;
    public final int $width;
    public final int $height;
    public final Semaphore $ready;

    public SurfaceSetupTask(SurfaceToRGBASurface surfaceToRGBASurface, Surface surface, int textureName, int width, int height, Semaphore semaphore) {
        this.$owner = surfaceToRGBASurface;
        this.$surface = surface;
        this.$textureName = textureName;
        this.$width = width;
        this.$height = height;
        this.$ready = semaphore;
    }

    @Override
    public final void run() {
        SurfaceToRGBASurface surfaceToRGBASurface = this.$owner;
        Surface surface = this.$surface;
        int textureName = this.$textureName;
        int width = this.$width;
        int height = this.$height;
        Semaphore semaphore = this.$ready;
        Objects.requireNonNull(surfaceToRGBASurface);
        try {
            CodecInputSurface codecInputSurface = new CodecInputSurface(surface);
            surfaceToRGBASurface.codecInputSurface = codecInputSurface;
            // Made current first because the renderer and texture below need an active GL context.
            codecInputSurface.makeCurrent();
            STextureRender textureRender = new STextureRender(textureName);
            surfaceToRGBASurface.textureRender = textureRender;
            textureRender.surfaceCreated();
            // The texture must exist before the SurfaceTexture that wraps it is created.
            SurfaceTexture surfaceTexture = new SurfaceTexture(surfaceToRGBASurface.textureRender.getTextureId());
            surfaceToRGBASurface.surfaceTexture = surfaceTexture;
            // Sets the size producers write at; without it frames may come through at another
            // size.
            surfaceTexture.setDefaultBufferSize(width, height);
            surfaceToRGBASurface.chunkingInputSurface = new Surface(surfaceToRGBASurface.surfaceTexture);
            surfaceToRGBASurface.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(surfaceToRGBASurface));
        } finally {
            // Released even if setup throws so the waiting thread is never blocked forever; it
            // then sees null fields.
            semaphore.release();
        }
    }
}
