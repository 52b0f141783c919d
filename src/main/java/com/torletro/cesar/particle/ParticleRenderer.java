/*
 * Builds a textured quad batch for particles and streams their decoded frames into one shared
 * square atlas texture. The constructor sizes the atlas from the GL maximum, capped at 2048.
 * postInitTask queues CreateTextureTask, and buildBatch queues one texSubImage2D upload per newly
 * decoded frame. Both kinds of task run only when the GL thread calls runPendingTasks, and an
 * upload task does nothing while textureId is still -1. buildBatch fills verBuffer with 9 floats
 * per vertex and idxBuffer with 6 indices per particle, ready for an indexed triangle draw.
 */
package com.torletro.cesar.particle;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.torletro.cesar.particle.ParticleImage.ImageState;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ParticleRenderer {
	// ---------------------------------------------------------------------
	// Definitions
	// ---------------------------------------------------------------------
	private static final String TAG = ParticleRenderer.class.getSimpleName();

	/**
	 * Atlas size in texels, set once in the constructor and always equal. buildBatch divides atlas
	 * offsets and frame sizes by these to get texture coordinates.
	 */
	int texWidth;
	int texHeight;

	/**
	 * Stays -1 until CreateTextureTask has run on the GL thread; upload tasks test it before
	 * binding.
	 */
	int textureId = -1;
	boolean additiveBlend;

	/**
	 * Hard cap on particles per batch. It sizes bufData and idxData, and the highest vertex index,
	 * 4 * maxParticles - 1, must stay within the 65535 range of a char index.
	 */
	private int maxParticles = 1000;
	int particleCount;
	int program;
	int positionAttrib;
	int texCoordAttrib;
	int indexBufferId;
	int textureUniform;
	int colorAttrib;

	// 4 vertices per particle, 9 floats per vertex
	private float[] bufData = new float[maxParticles * 4 * 9];
	/**
	 * Direct buffer in native byte order, the form GLES20 pointer calls take; 4 bytes per float.
	 */
	FloatBuffer verBuffer = ByteBuffer.allocateDirect(bufData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	private char[] idxData = new char[maxParticles * 6];
	/**
	 * Indices are 16-bit chars, 2 bytes each; with 1000 particles the highest index written is
	 * 3999.
	 */
	CharBuffer idxBuffer = ByteBuffer.allocateDirect(idxData.length * 2).order(ByteOrder.nativeOrder()).asCharBuffer();

	// tasks to run on the GL thread
	private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<Runnable>();

	public ParticleRenderer() {
		// Get max texture size
		int[] param = new int[1];

		// Reads from the current GL context, so the renderer must be built on a thread that has
		// one.
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, param, 0);

		int maxInt = param[0];
		// A device limit of 4096 gives a 2048 atlas; a limit of 1024 gives 1024.
		int texSize = maxInt < 1024 * 2 ? maxInt : 1024 * 2;

		texWidth = texSize;
		texHeight = texSize;
	}

	/**
	 * Particles beyond maxParticles are left out of the batch. Each particle's frameIndex selects
	 * its ParticleImage from fileMap. width and height are the view size in pixels, used both to
	 * turn percent sizes into pixels and to map pixels to normalized device coordinates.
	 */
	public final void buildBatch(final List<Particle> liveParticles, final List<ParticleImage> fileMap, final float width, final float height) {
		particleCount = liveParticles.size();
		if (particleCount > maxParticles) {
			particleCount = maxParticles;
		}

		float[] offsetX = { -0.5f, 0.5f, 0.5f, -0.5f }; // translate
		float[] offsetY = { -0.5f, -0.5f, 0.5f, 0.5f };

		float[] texU = { 0.f, 1.f, 1.f, 0.f }; // texcoord
		float[] texV = { 0.f, 0.f, 1.f, 1.f };

		// Offsets from vertUsed after a particle's four vertices are written: for the second
		// particle vertUsed is 8, giving 4 5 6 6 7 4.
		int[] indices = { -4, -3, -2, -2, -1, -4 }; // 0 1 2 2 3 0

		int vertUsed = 0;
		for (int particleIndex = 0; particleIndex < particleCount; ++particleIndex) {
			Particle p = liveParticles.get(particleIndex);
			Vectors.Point3 pos = p.position;

			int color = p.getColor();

			float cR = (float) Color.red(color) / 255.0f;
			float cG = (float) Color.green(color) / 255.0f;
			float cB = (float) Color.blue(color) / 255.0f;
			float cA = (float) Color.alpha(color) / 255.0f;

			float particleWidth = p.size;
			float particleHeight = p.heightPercent;

			// Upload texture if not ready
			int frameIndex = p.frameIndex;
			ParticleImage image = fileMap.get(frameIndex);
			// The first batch that meets an unloaded frame claims it by moving it to LOADING, so
			// later particles with the same frame don't queue a second upload.
			if (ImageState.STATE_UNLOADED == image.getState()) {
				image.setState(ImageState.STATE_LOADING);

				// May block this thread up to 2 s the first time, while the decode thread works on
				// the file.
				final Bitmap bitmap = image.getBitmap(); // see if the bitmap is ready
                final int imageLeft = image.atlasLeft;
                final int imageTop = image.atlasTop;
				if (null != bitmap) {
					// Texture calls must run on the GL thread, so the copy is queued; the final
					// locals carry the bitmap and atlas offsets into the task.
					this.postTask(new Runnable() {
						@Override
						public void run() {
							if (ParticleRenderer.this.textureId != -1) {
								GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

								// atlasLeft is the horizontal position in the atlas and atlasTop the
								// vertical one, matching mU and mV below.
								GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, imageLeft, imageTop, bitmap);
								ParticleRenderer.this.checkGlError("loadSubTexture");

								// RECYCLE frees the bitmap once its pixels are in the atlas.
								image.setState(ImageState.STATE_RECYCLE);
							}
						}
					});
				} else {
					// No bitmap yet, so the frame goes back to UNLOADED and a later batch tries
					// again; getBitmap will not wait a second time for the same load.
					image.setState(ImageState.STATE_UNLOADED);
				}
			}

			// Texture coords
			float bufW = image.width;
			float bufH = image.height;

			// Frame rectangle in atlas UV units. With a 2048 atlas, atlasLeft 1024 and a 512-wide
			// frame, mU is 0.5 and mW 0.25 before the inset below.
			float mU = ((float) image.atlasLeft / (float) texWidth);
			float mV = ((float) image.atlasTop / (float) texHeight);

			float mW = bufW / (float) texWidth;
			float mH = bufH / (float) texHeight;

			// Texel accuracy
			mU += 1.0f / (float) texWidth;
			mV += 1.0f / (float) texHeight;
			// The rectangle is moved in by one texel on each side so linear filtering does not
			// pick up the neighbouring cell; the example becomes mU 0.5 + 1/2048 and mW 0.25 -
			// 2/2048.
			mW -= 2.0f * (1.0f / (float) texWidth);
			mH -= 2.0f * (1.0f / (float) texHeight);

			// device coord position
			if (particleHeight > 0.0f) {
				// A positive height means both size fields are percentages of the view: 10 on a
				// 1080-wide view gives 108 px.
				particleWidth = particleWidth * width / 100.0f;
				particleHeight = particleHeight * height / 100.0f;
			} else {
				// With height zero or below, width is a view percentage and the other side follows
				// the frame's aspect ratio.
				particleWidth = particleWidth * width / 100.0f;
				bufW = image.width;
				bufH = image.height;

				// A 200x100 frame at 100 px width gets height 50. For a 100x200 frame the 100 px
				// becomes the height and the width is 50, so the longer side gets the requested
				// size.
				if (bufW > bufH) {
					particleHeight = bufH * particleWidth / bufW;
				} else {
					particleHeight = particleWidth;
					particleWidth = bufW * particleHeight / bufH;
				}
			}

			float rotateSpinner = p.spin;
			float cosSpinner = (float) Math.cos(rotateSpinner);
			float sinSpinner = (float) Math.sin(rotateSpinner);

			// device positions, see p.position
			float cornerX = (pos.x) * width;
			// pos holds fractions of the view, so 0.5 is the middle; the corner offsets below are
			// in pixels around this point.
			float cornerY = (pos.y) * height;

			for (int i = 0; i < 4; ++i) {
				// Each vertex is 9 floats: x, y, z, then u, v, then r, g, b, a, a stride of 36
				// bytes.
				int vertIdx = vertUsed * 9;

				// Rotates the corner offsets by spin in radians.
				float tx = offsetX[i] * particleWidth * cosSpinner + offsetY[i] * particleHeight * sinSpinner;
				float ty = offsetX[i] * particleWidth * -sinSpinner + offsetY[i] * particleHeight * cosSpinner;

				bufData[vertIdx] = ((tx + cornerX) / width - 0.5f) * 2.0f; // to NDC
				// Y is negated so pixel row 0, the top of the view, maps to +1, the top in GL clip
				// space.
				bufData[vertIdx + 1] = ((ty + cornerY) / height - 0.5f) * -2.0f; // to NDC
				bufData[vertIdx + 2] = 0.0f;
				bufData[vertIdx + 3] = texU[i] * mW + mU;
				bufData[vertIdx + 4] = texV[i] * mH + mV;
				bufData[vertIdx + 5] = cR;
				bufData[vertIdx + 6] = cG;
				bufData[vertIdx + 7] = cB;
				bufData[vertIdx + 8] = cA;

				//			a, b
				//
				//			d, c
				++vertUsed;
			}

			// Six indices per particle, written at particleIndex * 6.
			int indexBase = particleIndex * 6;
			for (int i = 0; i < 6; ++i) {
				idxData[indexBase + i] = (char) (indices[i] + vertUsed);
			}
		}

		((Buffer) verBuffer).position(0);
		// particleCount << 2 is four vertices per particle, each 9 floats. The position is reset
		// after the put so GL reads from the start.
		verBuffer.put(bufData, 0, (particleCount << 2) * 9);
		((Buffer) verBuffer).position(0);

		((Buffer) idxBuffer).position(0);
		// Six indices per particle; the position is again reset for the draw.
		idxBuffer.put(idxData, 0, (particleCount * 6));
		((Buffer) idxBuffer).position(0);
	}

	/*****************************************************************
	 * Log Failed Information
	 *****************************************************************/
	final void logError(final String fmt, final Object... args) {
		final String msg = String.format(fmt, args);
		// The instance hash in the tag tells apart log lines from several renderers.
		String tag = TAG + " [" + hashCode() + "] ";
		Log.e(tag, msg);
	}

	/*****************************************************************
	 * Load Shader for GPU
	 *****************************************************************/
	final int loadShader(final String shaderCode, final int type) {
		int[] status = new int[1];
		int shader = GLES20.glCreateShader(type);

		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// On a failed compile the info log is written, the shader deleted and 0 returned, which
		// callers must treat as failure.
		if (0 == status[0]) {
			final String errorMsg = GLES20.glGetShaderInfoLog(shader);
			logError("Load Shader Failed : %s", errorMsg);
			GLES20.glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}

	/*****************************************************************
	 * Check GL Thread Status
	 *****************************************************************/
	final void checkGlError(final String op) {
		int error;
		// Throws on the first pending error, so at most one error is logged per call.
		while (0 != (error = GLES20.glGetError())) {
			String msg = String.format("%s: glError %d", op, error);
			logError(msg);
			throw new RuntimeException(msg);
		}
	}

	// ---------------------------------------------------------------------
	// Interfaces
	// ---------------------------------------------------------------------	

	// function enter point for rendering thread
	// ---------------------------------------------------------------------    
	final void postTask(Runnable task) {
		// Can be called from any thread; the concurrent queue needs no extra lock to add.
		pendingTasks.add(task);
	}

	// queues the creation of the atlas texture
	final void postInitTask() {
		// Takes effect only after the GL thread next calls runPendingTasks; uploads queued behind
		// it then find textureId set.
		postTask(new CreateTextureTask(this));
	}

	// --------------------------------------------------------------------- 
	final void runPendingTasks() {
		// run all pending tasks with thread safe		
		synchronized (pendingTasks) {
			// Drains until empty, so tasks posted during the drain also run in this pass. A task
			// that throws leaves the rest queued.
			while (!pendingTasks.isEmpty()) {
				pendingTasks.poll().run();
			}
		}
	}

    static final class CreateTextureTask
     implements Runnable
    {
        final ParticleRenderer renderer;

         CreateTextureTask(ParticleRenderer particlerenderer)
        {
            renderer = particlerenderer;
        }

        @Override
        public final void run()
        {
            int textures[] = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Linear filtering with clamped edges goes with the one-texel inset in buildBatch.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Allocates storage only, with null pixels; frames are copied in later with
            // texSubImage2D.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, renderer.texWidth, renderer.texHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            renderer.checkGlError("createTexture");
            // Set only after checkGlError passes, so a failed allocation throws and leaves
            // textureId at -1.
            renderer.textureId = textures[0];
        }
    }
}
