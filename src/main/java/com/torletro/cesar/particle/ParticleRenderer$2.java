package com.torletro.cesar.particle;

import android.opengl.GLES20;

 /**
  * GL-thread task that creates the one atlas texture, texWidth by texHeight with no initial data.
  * Images are later copied in with texSubImage2D.
  */
 final class ParticleRenderer$2
 implements Runnable
{
    final ParticleRenderer renderer;

     ParticleRenderer$2(ParticleRenderer particlerenderer)
    {
        renderer = particlerenderer;
    }

    @Override
    public final void run()
    {
        int textures[] = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, 9729F);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, 9729F);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, 33071F);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, 33071F);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, renderer.texWidth, renderer.texHeight, 0, GLES20.GL_RGBA, 5121, null);
        renderer.checkGlError("createTexture");
        Object aobj[] = new Object[3];
        aobj[0] = Integer.valueOf(textures[0]);
        aobj[1] = Integer.valueOf(renderer.texWidth);
        aobj[2] = Integer.valueOf(renderer.texHeight);
        // This is set last, after the error check. Until then upload tasks skip. If the check
        // throws, it stays -1.
        renderer.textureId = textures[0];
    }
}
