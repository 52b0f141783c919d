/*
 * Drives a set of particle groups through time and runs a background decoder that turns queued
 * ParticleImage entries into bitmaps. update turns master time into a trigger offset from baseTime
 * and passes it to every emitter, resetting all groups when time moves backward; draw then draws
 * each group in list order. start makes a fresh pending queue and asks each group to load its
 * resources. A thread running DecodingRunnable polls that queue, decodes each file at a reduced
 * sample size and hands the bitmap to its image under the image's lock, waking any getBitmap
 * waiter.
 */
package com.torletro.cesar.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Random;

public class ParticleSystem2 {	    
    // ---------------------------------------------------------------------
    // Static Defs
    // ---------------------------------------------------------------------
    private static final String TAG = ParticleSystem2.class.getSimpleName();  
    
    // ---------------------------------------------------------------------
    // Interface
    // ---------------------------------------------------------------------
    public ParticleSystem2() {        
        // emitters is already created by its field initializer, so this only empties it.
        emitters.clear();        

        particleGroups = new ArrayList<ParticleSystem>();
        particleGroups.clear();
        
        // The loader gets this instance as its owner.
        scriptLoader = new ScriptLoader(this);
    }
       
    public final void update(final long masterTime) {
    	// initialize base time
    	// -----------------------------------------------------------------
    	if( -1L == baseTime ){
    		// The first call fixes the time origin, so the first trigger is 0.
    		baseTime = masterTime;
    		lastTime = masterTime;
    	}
    	
    	// kick off time
    	// (need to check lastTime since particle system is triggered here)
    	// -----------------------------------------------------------------
    	long trigger = (masterTime-baseTime)/1000L;
    	// Division truncates toward zero, so trigger < 0 only when masterTime is at least 1000
    	// below baseTime. The second test catches any step back: with lastTime 9000 and masterTime
    	// 8000 the trigger would be 3, but every group is cleared, baseTime becomes 8000 and
    	// trigger 0.
    	if( trigger < 0 || masterTime < lastTime ){
    		int particleGroupsSize = particleGroups.size();
    		for( int g = 0; g < particleGroupsSize; ++g ){
    			ParticleSystem particleGroup = particleGroups.get(g);
    		    
    		    // clear all these particle since we are going to 
    		    // reactivate them again
    		    particleGroup.clearParticles();    	
    		    
    		    // reset emitter particle attributes
    		    particleGroup.resetEmitter();
    		}
	    	
	    	// re-initialize base time
	    	baseTime = masterTime;
	    	
	    	trigger = 0L;
    	} 
    	
        int emittersSize = emitters.size();
        for (int e = 0; e < emittersSize; ++e) {
            // Every emitter gets the same trigger, the master time elapsed since baseTime divided
            // by 1000.
            emitters.get(e).update(trigger);
        }
    	
        // Recorded after the emitters run so the next call can detect a rewind.
        lastTime = masterTime;
    }
             
    public final void draw(){
        int groupsSize = particleGroups.size();
        for( int groupIndex = 0; groupIndex < groupsSize; ++groupIndex ){
            ParticleSystem particleGroup = particleGroups.get(groupIndex); 
            particleGroup.draw();
        }
    }
    
    public final void start(){
        // -----------------------------------------------------------------
        // reset pending images
        // -----------------------------------------------------------------
        synchronized( pendingLock ){
            // Replacing the list drops any images still queued from an earlier start. It is done
            // under pendingLock, the lock pollPendingImage reads the field under.
            pendingImages = new LinkedList<ParticleImage>();
        }
        
        // load particle image        
        int groupsSize = particleGroups.size();
        for( int groupIndex = 0; groupIndex < groupsSize; ++groupIndex ){
            // The queue is set up first, so it already exists while groups load their resources.
            particleGroups.get(groupIndex).loadResources();
        }
    }
    
    // takes the next pending image, waiting once if none is queued
    final ParticleImage pollPendingImage(){
        // Returns null when start has not run yet, or when the queue is still empty after one
        // wait. The wait lasts up to waitTimeout ms and releases pendingLock, so another thread
        // can add and notify meanwhile; a notifyAll on pendingLock ends it early.
        ParticleImage image = null;
        synchronized( pendingLock ){
            if( pendingImages != null ){
                image = pendingImages.poll();
                if( image == null ){
                    try {
                        pendingLock.wait(waitTimeout);
                        // The field is read again after the wait because start can swap in a new
                        // list meanwhile.
                        if( pendingImages != null ){
                            image = pendingImages.poll();
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return image;
        }
    }
    
    // decodes pending particle images until a stop is requested
    void decodeImages() throws IOException {
        // decodeLock is held for the whole loop, so a second caller of decodeImages blocks until
        // this one ends; decoding is true while the loop runs.
        synchronized( decodeLock ){
            decoding = true;
            while( !stopRequested ){
                ParticleImage image = pollPendingImage();
                if( image != null ){
                    String path;
                    // Without a directory the image path is used as given.
                    if( image.directory != null ){
                        path = image.directory + "/" + image.path;
                    } else {
                        path = image.path;
                    }
                    int targetSize = image.targetSize;
                    
                    // read the bounds first to pick a sample size
                    decodeOptions.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills
                    // outWidth and outHeight. decodeOptions is shared by all images, so the flag
                    // is set again for every image.
                    BitmapFactory.decodeFile(path, decodeOptions);
                    // mCancel is checked between the passes, so a cancel request skips the rest of
                    // the work for this image.
                    if( !decodeOptions.mCancel ){
                        // Picks a power of two that brings the larger side near targetSize. A
                        // 2048x1024 file with targetSize 512 has ratio 4, which is not above 4, so
                        // inSampleSize is 4 and the bitmap is about 512x256; any ratio above 4
                        // gets 8.
                        double ratio = (double) Math.max(decodeOptions.outWidth, decodeOptions.outHeight) / targetSize;
                        if( ratio > 4.0 ){
                            decodeOptions.inSampleSize = 8;
                        } else if( ratio > 2.0 ){
                            decodeOptions.inSampleSize = 4;
                        } else if( ratio > 1.0 ){
                            decodeOptions.inSampleSize = 2;
                        } else {
                            decodeOptions.inSampleSize = 1;
                        }
                        // Must be cleared before the full decode, or decodeFile would again return
                        // only the bounds.
                        decodeOptions.inJustDecodeBounds = false;
                        decodeOptions.inDither = true;
                        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        if( !decodeOptions.mCancel ){
                            Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);
                            // A failed decode leaves the image without a bitmap, so a getBitmap
                            // call waiting on it runs to its timeout.
                            if( bitmap != null ){
                                synchronized( image.lock ){
                                    // Checked under image.lock, the lock getBitmap waits on; a
                                    // cancelled image does not receive the bitmap. notifyAll ends
                                    // any such wait early.
                                    if( !image.cancelled ){
                                        image.bitmap = bitmap;
                                        image.width = image.bitmap.getWidth();
                                        image.height = image.bitmap.getHeight();
                                        image.lock.notifyAll();
                                    }
                                }
                            }
                        }
                    }
                    // Skips the sleep so queued images decode back to back; the 10 ms sleep below
                    // runs only when no image was returned.
                    continue;
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {}
            }
            decoding = false;
            // Any thread waiting on decodeLock wakes once decoding is false.
            decodeLock.notifyAll();
        }
    }
    
    // ---------------------------------------------------------------------
    // Implementation
    // ---------------------------------------------------------------------
    static int defaultCapacity = 64;
    
    public static int maxWaitMillis = 2000000;
    
    public long baseTime = -1L;
    public long durationMs = 0L;
    public long lastTime = -1L;
    public float frameRate = 30;
    
	Random random = new Random(System.currentTimeMillis());

	// group of particle system
	public ArrayList<ParticleSystem> particleGroups;

    // emitters
    public ArrayList<Emitter> emitters = new ArrayList<Emitter>();

    public ScriptLoader scriptLoader = null;
    
    // ---------------------------------------------------------------------
    // Decode image thread
    // ---------------------------------------------------------------------
    public boolean stopRequested = false;
    public Thread decodeThread = null;
    public Object decodeLock = new Object();
    public boolean decoding = false;
    public BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    
	/**
	 * In milliseconds, as Object.wait takes them: 500000 ms is about 8.3 minutes.
	 */
	private static int waitTimeout = 500000;
    
	public final void addEmitter(Emitter e){
        // The emitter gets its owner before it is listed, so it already has it on the first
        // update.
        e.setParticleSystem(this);
        emitters.add(e);
	}
	
	// ---------------------------------------------------------------------
    // Pending images
    // ---------------------------------------------------------------------
	public LinkedList<ParticleImage> pendingImages = null;   
	public Object pendingLock = new Object();
	
	/*****************************************************************
	 *  Log Failed Information
	*****************************************************************/
	public final void logError(final String fmt, final Object... args) {    	
	    final String msg = String.format(fmt, args);  	
	    // The instance hash in the tag tells apart log lines from several systems.
	    String tag = TAG + " [" + hashCode() + "]";
	    Log.e(tag, msg);	    
	}					

    public static final class ZOrderComparator implements Comparator
    {

        @Override
        public final int compare(Object obj, Object obj1)
        {
            ParticleSystem particlesystem = (ParticleSystem)obj;
            ParticleSystem particlesystem1 = (ParticleSystem)obj1;
            int i = particlesystem.getZOrder();
            int j = particlesystem1.getZOrder();
            // Lower getZOrder sorts first.
            return i - j;
        }

        final ParticleSystem2 particleSystem;

        public ZOrderComparator(ParticleSystem2 particlesystem2)
        {
            particleSystem = particlesystem2;
        }
    }

    public static final class DecodingRunnable implements Runnable
    {

        @Override
        public final void run()
        {
            // Both flags are cleared before the loop, so a stop or cancel left from an earlier run
            // does not end this one at once.
            particleSystem.decodeOptions.mCancel = false;
            particleSystem.stopRequested = false;
            try {
                particleSystem.decodeImages();
            } catch (IOException e) {
                // IOException is rethrown unchecked, since run cannot declare it.
                throw new RuntimeException(e);
            }
        }

        final ParticleSystem2 particleSystem;

        public DecodingRunnable(ParticleSystem2 particlesystem2)
        {
            particleSystem = particlesystem2;
        }
    }
}
