/*
 * Callback invoked with the output size, GL render data and a time value.
 */
package com.torletro.cesar.renderengine;

import com.torletro.cesar.render.GLRenderObj;

public interface RenderListener {
    public void onRender(final int width, final int height, final GLRenderObj renderData, final float time);
}
