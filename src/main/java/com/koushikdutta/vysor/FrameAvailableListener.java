package com.koushikdutta.vysor;

import android.graphics.SurfaceTexture;

/**
 * Draws each frame that arrives on the owner's surface texture.
 */
public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    private final SurfaceToRGBASurface owner;

    public FrameAvailableListener(SurfaceToRGBASurface owner) {
        this.owner = owner;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Each frame that arrives is drawn and submitted once.
        owner.drawFrame();
    }
}
