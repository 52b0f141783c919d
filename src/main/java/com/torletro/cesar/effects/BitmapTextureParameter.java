/*
 * Supplies an effect's texture parameter: a GL 2D texture built from a bitmap handed in, or by
 * decoding the image asset at path through the given Resources. createHandler returns a binding.
 * Its initialize uploads the picture once, its bind puts the texture on unit 0 and points the
 * sampler uniform at that unit, and its release deletes it. The texture does not follow progress,
 * and copies share the bitmap, resources, name and path.
 */
package com.torletro.cesar.effects;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.torletro.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A 2D texture from a bitmap, or from the asset at path. The shader sampler gets texture unit 0.
 */
public class BitmapTextureParameter extends ShaderParameter {

    private static final String TAG = BitmapTextureParameter.class.getSimpleName();

    public String path = null;

    private final Resources resources;
    private final String name;
    private final Bitmap bitmap;

    /**
     * Asset-backed instance: bitmap stays null, so initialize decodes the file named by path,
     * which has to be set before that call.
     */
    public BitmapTextureParameter(Resources res, String name, int instanceID) {
        super(instanceID);

        this.resources = res;
        this.name = name;
        this.bitmap = null;
    }

    /**
     * Bitmap-backed instance: its instance id is the TEXTURE code, 5, and the binding uploads this
     * bitmap as given without recycling it.
     */
    public BitmapTextureParameter(Bitmap bitmap) {
        super(ParamType.TEXTURE.code);

        this.resources = null;
        this.name = null;
        this.bitmap = bitmap;
    }

    private BitmapTextureParameter(BitmapTextureParameter src) {
        super(src);

        this.path = src.path;
        this.resources = src.resources;
        this.name = src.name;
        this.bitmap = src.bitmap;
    }

    @Override
    public final ParamType getType() {
        return ParamType.TEXTURE;
    }

    @Override
    public final UniformBinding createHandler() {
        return new UniformBinding(getUniformName()) {

            // Holds the GL texture name; 0 means not created yet or already deleted, which release
            // checks so a second release does nothing.
            final int[] texture = new int[] { 0 };

            @Override
            public final void initialize(boolean remoteContext) {
                Bitmap image = bitmap != null ? bitmap : decodeAsset();
                // With neither a bitmap nor a decodable asset, initialize returns early, the name
                // stays 0, and bind later binds texture 0.
                if (image == null)
                    return;
                GLES20.glGenTextures(1, texture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
                // Only a bitmap decoded here is recycled after upload; the caller's bitmap, also
                // shared by copies, stays usable for later initializations.
                if (image != bitmap)
                    image.recycle();
            }

            @Override
            public final void release() {
                if (texture[0] != 0) {
                    GLES20.glDeleteTextures(1, texture, 0);
                    texture[0] = 0;
                }
            }

            @Override
            public final void bind(int program) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
                // The location is looked up on every bind because the program is passed in per
                // call.
                int location = GLES20.glGetUniformLocation(program, this.uniformName);
                GLES20.glUniform1i(location, 0);
            }

            @Override
            public final void update(float progress) {
            }
        };
    }

    /**
     * Opens path through the asset manager; a read failure is logged with the parameter name and
     * yields null, and the stream is closed in the finally block either way.
     */
    private Bitmap decodeAsset() {
        InputStream in = null;
        try {
            in = resources.getAssets().open(path);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read texture of " + name + ": " + path);
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    @Override
    public final ShaderParameter copy() {
        return new BitmapTextureParameter(this);
    }
}
