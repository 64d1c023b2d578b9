package com.koushikdutta.vysor;

import android.graphics.SurfaceTexture;

/**
 * Draws each frame that arrives on the owner's surface texture.
 */
public final class SurfaceToRGBASurface$1 implements SurfaceTexture.OnFrameAvailableListener {
    public final SurfaceToRGBASurface $owner;

    public SurfaceToRGBASurface$1(SurfaceToRGBASurface owner) {
        this.$owner = owner;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        $owner.drawFrame();
    }
}
