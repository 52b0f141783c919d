package com.torletro.media.video;

/**
 * Forwards a surface size to the scaler's renderer, passing null for the GL argument.
 */
final class SurfaceScaler$1 implements Runnable {
    
    SurfaceScaler$1(SurfaceScaler scaler, int width, int height) {
        this.scaler = scaler;
        this.width = width;
        this.height = height;
    }
    
    @Override
    public final void run() {
        scaler.mRenderer.onSurfaceChanged(null, width, height);
    }
    
    final SurfaceScaler scaler;
    final int width;
    final int height;
}
