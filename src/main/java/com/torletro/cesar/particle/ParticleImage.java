package com.torletro.cesar.particle;

import android.graphics.Bitmap;

/**
 * One frame's decode slot: the bitmap, its lock, the upload state and its cell in the atlas.
 */
public final class ParticleImage {

	public ParticleImage(String fn, int atlasSize, int frameIndex, int frameCount)     {
        lock = new Object();
        cancelled = false;
        
        path        = fn;
        index       = frameIndex;
        bitmap      = null;
        directory   = null;

        // block size
        int cellsPerSide = 1;
        // Frames are packed in a grid with cellsPerSide cells per side: up to 4 frames use 2x2, up
        // to 16 use 4x4, up to 64 use 8x8. Above 64 the factor keeps doubling until every frame fits.
        if( frameCount > 1 ) {
            if( frameCount <= 4 ) {
                cellsPerSide = 2;
            }
            else if( frameCount <= 16 ) {
                cellsPerSide = 4;
            }
            else {
                cellsPerSide = 8;
                while( cellsPerSide * cellsPerSide < frameCount ) {
                    cellsPerSide *= 2;
                }
            }
        }
        
        // With atlasSize 2048 and 10 frames the factor is 4 and a cell is 512. Frame 6 then has
        // atlasTop 6/4*512 = 512 (row) and atlasLeft 6%4*512 = 1024 (column).
        targetSize  = atlasSize / cellsPerSide;
        atlasTop    = index / cellsPerSide   * targetSize;
        atlasLeft   = index % cellsPerSide   * targetSize;
        state       = ImageState.STATE_UNLOADED;
    }
         

    // ---------------------------------------------------------------------
    // Interfaces
    // ---------------------------------------------------------------------
    public final Bitmap getBitmap(){        
        synchronized( lock ){ 
            // Waits once per load, up to 2 s, for the decode thread's notifyAll; later calls
            // return at once. It can still return null, for example after a timeout or a recycle.
            if( null == bitmap && !waited ){
                waited = true;
                try {
                    lock.wait( 2000L );
                } catch (InterruptedException e) {
                    throw new RuntimeException( e );
                } 
            } 
        }
        return bitmap;        
    }
    
    public final void setState(final int _state){
        synchronized( lock ){                  
            state = _state;
            // RECYCLE frees the bitmap at once; later getBitmap calls wait again.
            if(ImageState.STATE_RECYCLE == state && null != bitmap ){
                bitmap.recycle();
                bitmap = null;
                waited = false;
            }
        }      
    }
    
    public final int getState(){
        int tempState = 0;
        synchronized( lock ){                  
            tempState = state;
        }
        return tempState;
    }
    
    // ---------------------------------------------------------------------
    // Struct
    // ---------------------------------------------------------------------
    // file I/O
    Object lock             = null;
    /**
     * Read by the decode thread under lock; while true, a finished decode is not stored.
     */
    boolean cancelled       = false;
    boolean waited          = false;
    String  path                = null;
     int width;
     int height;
     int atlasTop;
     int atlasLeft;

     int index;
     int targetSize;         // cache for decode thread

	// decoded data
    Bitmap bitmap           = null;
    
    String directory = null;
    private int state = 0;
    public final static class  ImageState {
    	
        public final static int STATE_UNLOADED  = 1; // fresh new
	    public final static int STATE_LOADING   = 2; // upload but not ready
	    public final static int STATE_RECYCLE   = 3; // release bitmap
	    
        // ---------------------------------------------------------------------
        // Interfaces
        // ---------------------------------------------------------------------
        @SuppressWarnings("unused")
        private static final int[] ALL_STATES = {
            STATE_UNLOADED,
            STATE_LOADING,
            STATE_RECYCLE,
        };
    }
}
