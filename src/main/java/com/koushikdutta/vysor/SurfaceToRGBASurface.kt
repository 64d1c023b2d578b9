package com.koushikdutta.vysor

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import app.display.SurfaceReleaseTask
import app.display.SurfaceSetupTask
import java.util.concurrent.Semaphore

// Takes frames on a surface of its own and draws each, turned by quarter turns, onto another surface
// through GL, on a looper thread of its own.
class SurfaceToRGBASurface {
    /**
     * These are fields so that the setup and release tasks can fill and clear them.
     */
    @JvmField var codecInputSurface: CodecInputSurface? = null
    @JvmField var textureRender: STextureRender? = null
    @JvmField var surfaceTexture: SurfaceTexture? = null
    @JvmField var chunkingInputSurface: Surface? = null
    private var handler: Handler? = null
    private var rotation = 0

    fun start(surface: Surface, width: Int, height: Int, rotation: Int): Surface {
        this.rotation = rotation
        val thread = HandlerThread("SurfaceToRGBASurface")
        thread.start()
        handler = Handler(thread.looper)
        val ready = Semaphore(0)
        // Setup runs on the handler thread, which keeps the GL context current there. start()
        // blocks until the task releases the semaphore.
        handler!!.post(SurfaceSetupTask(this, surface, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, width, height, ready))
        ready.acquire()
        // A null input surface after setup means setup failed.
        return chunkingInputSurface ?: throw Exception("surface setup failed")
    }

    fun drawFrame() {
        // Without a texture, the frame is skipped.
        val texture = surfaceTexture ?: return
        texture.updateTexImage()
        textureRender!!.drawFrame(texture, rotation)
        // The frame's own timestamp becomes the encoder's presentation time.
        codecInputSurface!!.setPresentationTime(texture.timestamp)
        codecInputSurface!!.swapBuffers()
    }

    fun release() {
        handler?.post(SurfaceReleaseTask(this))
        // Release runs after the frames already queued. Later calls do nothing.
        handler = null
    }
}
