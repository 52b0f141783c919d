/*
 * Builds a looping sprite particle whose size comes either from the emitter's rectangle or from
 * its quad corners, stored as percentages in size and heightPercent. The constructor places it at
 * the emitter position for its index and fixes its base size and spin; applyTime then scales that
 * base size by the inherited scale on each update.
 */
package com.torletro.cesar.particle;

import java.util.Random;

/**
 * Sprite particle that reuses base fields. size holds the width and heightPercent holds the
 * height, both in percent.
 */
public class SpriteParticle extends Particle {
	    // ---------------------------------------------------------------------
	    // Implementation
	    // ---------------------------------------------------------------------
	    private static final String TAG = SpriteParticle.class.getSimpleName();

	    private float initialWidth;    // in percent
	    private float initialHeight;
	    private SpriteEmitter spriteEmitter;
	    public SpriteParticle(SpriteEmitter emitter,  
	                   final int index,     
	                   final long creation, 
	                   final int fileIndex,     
	                   final int fileCount,
	                   Random rand) {	        
	    	
	        super( emitter, creation, fileIndex, fileCount, rand );	

	        // shadow emitter
	        spriteEmitter = emitter;
	        // Set to LOOP after the base constructor has run.
	        mode = Kind.LOOP;
	        
	        // emitter attribute
	        SpriteEmitter.EmitterAttrib attrib = (SpriteEmitter.EmitterAttrib) spriteEmitter.attrib;
	        
	        // position
	        startPosition = spriteEmitter.positionAt(index);
	        position = new Vectors.Point3(startPosition);
	        
	        // Either rectangle side at 0 switches to the quad corners. Without xySwitch the X and
	        // Y pairs are swapped, so width comes from quadX to quadX2: corners 0.1,0.2 and
	        // 0.7,0.5 give width 0.6 and height 0.3. With xySwitch, width comes from the Y pair.
	        if( 0.0f == attrib.rectWidth || 0.0f == attrib.rectHeight ){
		        // zoom image
		        float topLeftX     = attrib.quadX;
		        float topLeftY     = attrib.quadY;
		        float bottomLeftX  = attrib.quadX2;
		        float bottomLeftY  = attrib.quadY2;    		
		        
		        if( !attrib.xySwitch ){
		            float tmp   = bottomLeftY;
		            bottomLeftY = bottomLeftX;
		            bottomLeftX = tmp;
		            
		            tmp         = topLeftY;
		            topLeftY    = topLeftX;
		            topLeftX    = tmp;
		        }
		        
		        // Mirroring with 1 - v leaves the absolute differences, and so the size,
		        // unchanged.
		        if( attrib.xInverse ){        
		            topLeftY    = 1.0f - topLeftY;
		            bottomLeftY = 1.0f - bottomLeftY;
		        }
	
		        if( attrib.yInverse ){
		            topLeftX    = 1.0f - topLeftX;
		            bottomLeftX = 1.0f - bottomLeftX;
		        }
	
	
		        float width  = bottomLeftY - topLeftY;
		        float height = bottomLeftX - topLeftX;
		        
		        // Absolute values keep the size positive when the corners come in reverse order.
		        if( width < 0.0f ){
		            width = -width;
		        }
		        if( height < 0.0f ){
		            height = -height;
		        }
		        
		        size  = width;
		        heightPercent = height; 
	        }else{
		        size  = attrib.rectWidth;
		        heightPercent = attrib.rectHeight;         
	        }
	        // Fractions become percentages, the unit ParticleRenderer.buildBatch reads; a height
	        // of 0 there makes the height follow the frame's aspect ratio.
	        size  *= 100.f;
	        heightPercent *= 100.f;
	        
	        initialWidth  = size;
	        initialHeight = heightPercent;
	        
	        // spinning
	        spin = attrib.angle;
	    }
	    
	    @Override
	    protected final void applyTime(long time) {
	        // Scales from the stored base values, so repeated calls don't compound.
	        size      = initialWidth * scale;
	        heightPercent = initialHeight * scale;
	        
	        lastTime  = time;
	    }

	    @Override
	    protected final void applyProgress(final float progress) {
	        // nothing to do
	    }    
	}
