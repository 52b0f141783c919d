/*
 * Places every glyph quad of a title on each render call, writing a model matrix and an alpha
 * value for each shape of the effect. One counter, texIndex, walks the shapes in a fixed order:
 * when dualPass is set, shadow quads for layout path 0, then for path 1 if the title has more than
 * one path; after that, glyph quads for path 0, then path 1. The same counter also builds the
 * "textColor" parameter name, so shape n and parameter textColorN always serve the same quad.
 * computeMatrix combines the title's placement with each character's layout array.
 */
package com.torletro.cesar.renderengine;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.torletro.cesar.effects.ColorParameter;
import com.torletro.cesar.imaging.TextBitmapRenderer;
import com.torletro.cesar.render.GLRenderObj;
import com.torletro.cesar.render.GLShape;
import com.torletro.cesar.timeline.TitleText;

/**
 * A RenderListener that lays out the glyph shapes of a title text.
 */
public final class OverlayRenderer implements RenderListener {

    private TitleText title;
    private boolean dualPass;

    public OverlayRenderer(TitleText title, boolean dualPass) {
        this.title = title;
        this.dualPass = dualPass;
    }

    @Override
    public final void onRender(int width, int height, GLRenderObj obj, float time) {

        // Maps normalized x from 0..1 to -1..1 and widens it by the aspect ratio. For example,
        // normX 0.75 at 1280x720 gives 0.5 * 1280 / 720 ≈ 0.889.
        float titleX = (title.getNormX() * 2 - 1) * width / height;
        // Flips y: normY 0 becomes 1 (top) and normY 1 becomes -1.
        float titleY = 1.0f - title.getNormY() * 2;
        float rotation = -title.getRotation();

        // Shared by all four loops; the loops must keep their order for indices to line up with
        // the effect's shapes.
        int texIndex = 0;

        if (dualPass) {
            // Layout shadow first
            for (int k = 0; k < title.getCharCount(); k++) {
                int index = 0;
                // Slots used here and in computeMatrix: 0/1 position, 2/3 scale, 4 rotation, 5
                // alpha, 6/7 the layout's reference width and height.
                float[] r = title.getCharLayout(index, k, time);
                TextBitmapRenderer.ShadowResult sr = title.getShadowBitmap(k);
                // The shadow offset moves the layout position before the matrix is built, so the
                // shadow quad is displaced from its glyph.
                r[0] += sr.offsetX;
                r[1] += sr.offsetY;
                GLShape shape = obj.fx.asShapeModifier().shapeAt(texIndex);
                // The bitmap is fetched only for its pixel size, which sets the quad's size.
                Bitmap bitmap = title.getGlyphBitmap(k, true);
                shape.setModelMatrix(computeMatrix(width, height, r, bitmap.getWidth(), bitmap.getHeight(), titleX, titleY, rotation));
                ColorParameter colorParam = (ColorParameter) obj.effect.getParameter("textColor" + texIndex);
                // Only the alpha channel's first entry is written, from layout slot 5 truncated to
                // int.
                colorParam.alpha[0] = (int) r[5];
                texIndex++;
            }

            // Path 1 shadows are laid out only when the title has more than one path; otherwise
            // texIndex stops after path 0.
            if (title.getMaxPathNumber() > 1) {
                int index = 1;

                for (int k = 0; k < title.getCharCount(); k++) {
                    float[] r = title.getCharLayout(index, k, time);
                    TextBitmapRenderer.ShadowResult sr = title.getShadowBitmap(k);
                    r[0] += sr.offsetX;
                    r[1] += sr.offsetY;
                    GLShape shape = obj.fx.asShapeModifier().shapeAt(texIndex);
                    Bitmap bitmap = title.getGlyphBitmap(k, true);
                    shape.setModelMatrix(computeMatrix(width, height, r, bitmap.getWidth(), bitmap.getHeight(), titleX, titleY, rotation));
                    ColorParameter colorParam = (ColorParameter) obj.effect.getParameter("textColor" + texIndex);
                    colorParam.alpha[0] = (int) r[5];
                    texIndex++;
                }
            }
        }

        // Layout glyph over shadow
        for (int k = 0; k < title.getCharCount(); k++) {
            int index = 0;
            float[] r = title.getCharLayout(index, k, time);
            GLShape shape = obj.fx.asShapeModifier().shapeAt(texIndex);
            Bitmap bitmap = title.getGlyphBitmap(k, false);
            shape.setModelMatrix(computeMatrix(width, height, r, bitmap.getWidth(),bitmap.getHeight(),titleX,titleY,rotation));
            ColorParameter colorParam = (ColorParameter) obj.effect.getParameter("textColor" + texIndex);
            colorParam.alpha[0] = (int) r[5];
            texIndex++;
        }

        // Then layout second path if needed
        if (title.getMaxPathNumber() > 1) {
            int index = 1;

            for (int k = 0; k < title.getCharCount(); k++) {
                float[] r = title.getCharLayout(index, k, time);
                GLShape shape = obj.fx.asShapeModifier().shapeAt(texIndex);
                Bitmap bitmap = title.getGlyphBitmap(k, false);
                shape.setModelMatrix(computeMatrix(width, height, r, bitmap.getWidth(),bitmap.getHeight(),titleX,titleY,rotation));
                ColorParameter colorParam = (ColorParameter) obj.effect.getParameter("textColor" + texIndex);
                colorParam.alpha[0] = (int) r[5];
                texIndex++;
            }
        }
    }

    /**
     * sX/sY rescale layout units to view pixels, and trX/trY give the glyph centre in pixels. For
     * example, width 1280 and r[6] 1280 give sX 1, and r[0] 600 with w 80 gives trX 640, the
     * horizontal centre. Note that w / 2 and h / 2 are integer divisions.
     */
    private static float[] computeMatrix(int width, int height, float[] r, int w, int h, float titleX, float titleY, float textRotation) {
        final float sX = 1.0f * width / r[6], sY = 1.0f * height / r[7];
        final float trX = (r[0] + w / 2) * sX, trY = (r[1] + h / 2) * sY;
        // The bitmap size expressed relative to view height, which is used as the final quad
        // scale.
        final float sW = 1.0f * w / height * sX, sH = 1.0f * h / height * sY;
        float textRotate = -r[4];
        float[] mvpMatrix = new float[16];
        Matrix.setIdentityM(mvpMatrix, 0);
        // Undoes the aspect widening used for titleX, so x spans -aspect..aspect before this
        // scale.
        Matrix.scaleM(mvpMatrix, 0, 1.0f * height / width, 1, 1);
        Matrix.translateM(mvpMatrix, 0, titleX, titleY, 0);
        Matrix.rotateM(mvpMatrix, 0, textRotation, 0, 0, 1);
        // Moves from the title origin to the glyph centre. Subtracting titleX/titleY cancels the
        // previous translate, so the title rotation pivots around the title origin. In the
        // 1280x720 example, the x term -1280/720 + 640*2/720 is 0 before titleX is removed.
        Matrix.translateM(mvpMatrix, 0, -1.0f * width / height + trX * 2 / height - titleX, 1.0f - trY * 2 / height - titleY, 0);
        Matrix.rotateM(mvpMatrix, 0, textRotate, 0, 0, 1);
        // The per-glyph scale r[2]/r[3] is applied about the point offset by (-sW, sH) from the
        // glyph centre, not about the centre itself.
        Matrix.translateM(mvpMatrix, 0, -sW, sH, 0);
        Matrix.scaleM(mvpMatrix, 0, r[2], r[3], 1);
        Matrix.translateM(mvpMatrix, 0, sW, -sH, 0);
        Matrix.scaleM(mvpMatrix, 0, sW, sH, 1);
        return mvpMatrix;
    }
}
