/*
 * Edits a text title directly over the movie preview. A TitleSession binds the resizable frame to
 * the controller's working copy of a clip. It lays the frame out from the clip's normalized
 * coordinates, refits the font size as the frame is resized, writes the frame's placement back as
 * normalized coordinates, and renders a preview bitmap on one background thread. Edits go to the
 * copy in clip, and copyClipProperties pushes them into sourceClip when an interaction starts,
 * when a dialog confirms or closes, or when commitClip runs. clip, sourceClip, anchorView and
 * session are shared state that the runners and dialog callbacks read and replace.
 */
package com.valmedex.actionvideo.page.editor;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.cesar.effects.Effect;
import com.torletro.cesar.effects.FloatParameter;
import com.torletro.cesar.effects.IntParameter;
import com.torletro.cesar.imaging.TextMeasure;
import com.torletro.cesar.timeline.TitleText;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.page.editor.audio.TitlePanel;
import com.valmedex.actionvideo.timeline.TextOverlay;
import com.valmedex.actionvideo.timeline.TimelineClip;
import com.valmedex.actionvideo.widget.BaseDialogFragment;
import com.valmedex.actionvideo.widget.MovieView;
import com.valmedex.actionvideo.widget.ResizableView;
import com.valmedex.actionvideo.widget.TitleTextEditDialog;
import com.valmedex.actionvideo.widget.TitleTextInputDialog;
import com.valmedex.actionvideo.widget.TrackClipView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import slow.actionvideo.slowmotion.R;

public final class TitlePanelController {

	/**
	 * Tags used to find the two dialogs in the fragment manager, so they can be dismissed or
	 * replaced.
	 */
	static final String titleDialogTag = TitleTextEditDialog.class.getName();
	static final String styleDialogTag = TitleTextInputDialog.class.getName();

	/**
	 * Callback that the style dialog drives; a TitleSession implements it so each change is
	 * applied to the working clip and the preview.
	 */
	public interface TitleStyleListener {
		void setBorderColor(int argb, float opacity);

		void setColor(int argb, float opacity);

		void setFontStyle(int fontStyle);

		void setFont(Typeface typeface, String fontName, String fontPath);

		void setHorizontalAlign(int align);

		void setShadowColor(int argb, float opacity);

		void centerHorizontally();

		void centerVertically();
	}

	/**
	 * Ties one working clip to the resizable frame: it acts as the frame's action listener, keeps
	 * the frame laid out from the clip and renders previews. viewBounds is captured once at
	 * construction, so later size changes of the movie view are not seen by this session.
	 */
	public final class TitleSession implements TitleStyleListener, ResizableView.ActionListener {

		final TextOverlay clip;
		/**
		 * Hit rectangle of the movie's texture view in its parent's coordinates; every normalized
		 * position and size in the clip is relative to it.
		 */
		final Rect viewBounds;
		/**
		 * viewBounds shrunk on each side by 5% of its width horizontally and about 8.9% of its
		 * height vertically; for 1280x720 that is 64 px on every side. Frame centers are checked
		 * against it, and fitRotatedRect keeps boxes touching it.
		 */
		final Rect insetBounds;
		final View view;
		/**
		 * Text measurements reused by findFittingSize; every change to text, font, style or
		 * alignment clears rectCache so that stale sizes are not reused.
		 */
		final TextMeasure.MeasureCache cache = new TextMeasure.MeasureCache();

		/** The content view in a session; a detached copy when the session only measures. */
		private final TextView measureView;
		private Rect lastRect = null;
		private Executor renderExecutor = sharedRenderExecutor;
		/**
		 * Latest render task; queued tasks compare themselves against it and skip their work once
		 * a newer task has replaced it.
		 */
		Runnable pendingRender = null;

		public TitleSession(View view, TextOverlay clip) {
			super();
			this.view = view;
			this.clip = clip;

			viewBounds = new Rect();
			movieView.getTextureView().getHitRect(viewBounds);
			insetBounds = new Rect(viewBounds);
			insetBounds.inset(Math.round(viewBounds.width() * 0.05f),
					Math.round(viewBounds.height() * 0.08888889f));

			measureView = titleText;
			// Installs this session as the frame's listener, replacing whichever session held it
			// before.
			resizableView.setOnActionListener(this);

			// fontStyle & 3 keeps only the bold and italic bits of the stored style.
			titleText.setTypeface(clip.typeface, clip.fontStyle & 3);
			updateText(clip.text);
			setTextSize(scaleToWidth(clip.normFontSize));
			titleText.setTextColor(clip.fontColor);
			// The text view stays fully transparent; what the user sees is the bitmap that
			// renderPreview puts into previewImage, while the view is still used for measuring.
			titleText.setAlpha(0.0f);
			titleText.setGravity(clip.textAlignment == 1 ? Gravity.RIGHT
					: clip.textAlignment == 2 ? Gravity.CENTER
							: Gravity.LEFT);

			// Runs last because computeBounds measures titleText, which needs the text, size and
			// typeface set above.
			applyLayout();
		}

		/**
		 * Bounds only: computeBounds(clip) then gives the box a session on the clip would lay out,
		 * while the listener, the content view and the preview stay with the active session.
		 */
		public TitleSession(TextOverlay clip) {
			this.view = null;
			this.clip = clip;
			viewBounds = new Rect();
			movieView.getTextureView().getHitRect(viewBounds);
			insetBounds = new Rect(viewBounds);
			insetBounds.inset(Math.round(viewBounds.width() * 0.05f),
					Math.round(viewBounds.height() * 0.08888889f));
			// A detached view that is never added to a layout; it only carries text, typeface and
			// hint for measureText, which takes the font size as an argument, so no size is set
			// here.
			measureView = new TextView(activity);
			measureView.setTypeface(clip.typeface, clip.fontStyle & 3);
			measureView.setText(clip.text);
			// Empty text gets the default hint so the measurement matches what an empty title
			// shows.
			if (clip.text == null || clip.text.length() == 0)
				measureView.setHint(R.string.panel_ti_text_effect_default_content);
		}

		/**
		 * Converts a fraction of the movie view's width to pixels, with a minimum of 1; at 1280 px
		 * wide, 0.05 gives 64.
		 */
		private int scaleToWidth(float fraction) {
			return Math.max(Math.round(viewBounds.width() * fraction), 1);
		}

		private void setTextSize(int size) {
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

		/**
		 * text must not be null. An empty title shows the default hint, and textOf then measures
		 * the hint instead.
		 */
		private void updateText(CharSequence text) {
			titleText.setText(text);
			if (text.length() == 0)
				titleText.setHint(R.string.panel_ti_text_effect_default_content);
			else
				titleText.setHint("");
		}

		@Override
		public final void setHorizontalAlign(int align) {
			if (clip == null)
				return;

			cache.rectCache.clear();
			clip.setTextAlignment(align);
			// Alignment codes: 1 is right, 2 is center and anything else is left, the same mapping
			// the constructor uses.
			titleText.setGravity(align == 1 ? Gravity.RIGHT : align == 2 ? Gravity.CENTER
					: Gravity.LEFT);

			applyLayout();
		}

		@Override
		public final void setFontStyle(int fontStyle) {
			if (clip == null)
				return;

			cache.rectCache.clear();

			// Only the bold and italic bits pick a default typeface when the clip has none; the
			// full style is still passed to the text view and stored in the clip.
			final int styleBits = fontStyle & Typeface.BOLD_ITALIC;
			final Typeface old = clip.typeface;
			final Typeface typeface = old != null ? old : Typeface.defaultFromStyle(styleBits);

			titleText.setTypeface(typeface, fontStyle);
			clip.setFontStyle(fontStyle);

			applyLayout();
		}

		@Override
		public final void centerHorizontally() {
			// Moves the frame so its center x lands at half the parent's width, keeping its
			// rotation; for a 1000 px parent and a center at 300 it shifts by 200. Nothing moves
			// when the offset is 0 or the parent is not a View.
			final ResizableView v = resizableView;
			final Rect viewRect = ResizableView.toRect(v);
			final Rect target = new Rect(viewRect);
			final ViewParent viewParent = v.getParent();
			if (viewParent instanceof View) {
				final View parent = (View) viewParent;
				final int parentCenterX = ResizableView.toRect(parent).width() >> 1;
				final int dx = (parentCenterX - viewRect.centerX());
				if (dx != 0) {
					target.offset(dx, 0);
					v.layoutContent(target, v.getRotation());
				}
			}
		}

		@Override
		public final void centerVertically() {
			// Same as centerHorizontally but on the y axis, using half the parent's height.
			final ResizableView v = resizableView;
			final Rect viewRect = ResizableView.toRect(v);
			final Rect target = new Rect(viewRect);
			final ViewParent viewParent = v.getParent();
			if (viewParent instanceof View) {
				final View parent = (View) viewParent;
				final int parentCenterY = ResizableView.toRect(parent).height() >> 1;
				final int dy = (parentCenterY - viewRect.centerY());
				if (dy != 0) {
					target.offset(0, dy);
					v.layoutContent(target, v.getRotation());
				}
			}
		}

		@Override
		public final void setFont(Typeface typeface, String fontName, String fontPath) {
			// Keeps the clip's current bold and italic bits with the new typeface.
			final int style = clip.fontStyle & Typeface.BOLD_ITALIC;
			titleText.setTypeface(typeface, style);
			cache.rectCache.clear();
			clip.setTypeface(typeface);
			clip.setFontName(fontName);
			clip.setFontPath(fontPath);
			applyLayout();
		}

		@Override
		public final void setColor(int argb, float opacity) {
			// A color change does not affect size, so only the preview is re-rendered, not the
			// layout; alpha is reset to 0 so the text view stays invisible.
			titleText.setTextColor(argb);
			titleText.setAlpha(0.0f);
			clip.setFontColor(argb);
			clip.faceOpacity = opacity;
			renderPreview(clip);
		}

		@Override
		public final void setBorderColor(int argb, float opacity) {
			// As with setColor, there is no relayout; only the clip and the preview change.
			clip.setBorderColor(argb);
			clip.borderOpacity = opacity;
			renderPreview(clip);
		}

		@Override
		public final void setShadowColor(int argb, float opacity) {
			clip.setShadowColor(argb);
			clip.shadowOpacity = opacity;
			renderPreview(clip);
		}

		/**
		 * Called from the text input dialog; cached measures are cleared because the text decides
		 * the box size.
		 */
		final void setText(String text) {
			cache.rectCache.clear();
			clip.setText(text);
			updateText(text);
			applyLayout();
		}

		/**
		 * Measures the view's text, or its hint when the text is empty, at the given pixel size
		 * and border width with the view's typeface style; the view's own text size is not used.
		 */
		private Rect measureText(TextView tv, int size, int borderWidth) {
			final String string = textOf(tv);
			final Typeface tf = tv.getTypeface();
			final int style = tf != null ? tf.getStyle() : 0;
			return TextMeasure.measureBounds(string, tf, size, borderWidth, style);
		}

		/**
		 * Moves bounds so its center sits at fixedAt, or at the container's center when fixedAt is
		 * null, then lets alignRect fit it to the container at the given angle. Example: bounds
		 * (0,0,100,40) with fixedAt (500,300) become (450,280,550,320) before alignment.
		 */
		private Rect fitRect(Rect bounds, PointF fixedAt, Rect container, float angle) {

			final RectF boundsF = new RectF(bounds);
			final RectF containerF = new RectF(container);

			final Matrix m = new Matrix();
			m.postTranslate(-bounds.centerX(), -bounds.centerY());

			if (fixedAt != null) {
				m.postTranslate(fixedAt.x, fixedAt.y);
			} else {
				m.postTranslate(containerF.centerX(), containerF.centerY());
			}

			final RectF textBounds = new RectF(boundsF);
			m.mapRect(textBounds);

			final RectF finalRect = ResizableView.Geometry.alignRect(containerF, textBounds, angle);
			return ResizableView.Geometry.toRect(finalRect);
		}

		/**
		 * Border width as a fraction of font size, from the effect's fontSize and borderWidth
		 * parameters. It is 0 with no effect, no borderWidth, a missing or non-positive size, or a
		 * border not smaller than the size. Example: border 4 and size 40 give 0.1.
		 */
		private float borderRatio(Effect effect) {
			float borderRatio = 0;
			if (effect != null) {
				final IntParameter pSize = (IntParameter) effect.getParameter("fontSize");
				final IntParameter pBorderWidth = (IntParameter) effect.getParameter("borderWidth");
				if (pBorderWidth != null) {
					if (pSize != null && pSize.value[0] > 0 && pSize.value[0] > pBorderWidth.value[0]) {
						final int borderWidth = pBorderWidth.value[0];
						final int fontSize = pSize.value[0];
						borderRatio = (float) borderWidth / fontSize;
					} else {
						borderRatio = 0;
					}
				}
			}
			return borderRatio;
		}

		/**
		 * Returns where a session would place the clip's box, in the movie view's parent
		 * coordinates. Position, alignment, size and angle come from the clip's coordinates, or
		 * from the effect's position and alignment parameters when it has none. The box is
		 * anchored, the measured text is centered on it, and fitRotatedRect pulls the result back
		 * to the inset area.
		 */
		public final Rect computeBounds(TextOverlay clip) {
			final int halign;
			final int valign;
			final float angle;
			final float nx;
			final float ny;

			final float nWidth;
			final float nHeight;

			final TextOverlay.Coordinates coord = clip.coordinates;
			if (coord != null) {
				nx = coord.x;
				ny = coord.y;
				nWidth = coord.width;
				nHeight = coord.height;

				halign = coord.horizontalAlign;
				valign = coord.verticalAlign;
				angle = coord.rotateAngle;
			} else {
				angle = 0;
				nWidth = 0;
				nHeight = 0;

				// Without coordinates the clip's effect must be present, because it is
				// dereferenced directly.
				final Effect effect = clip.effect;
				{
					final FloatParameter px = (FloatParameter) effect.getParameter("positionX");
					nx = px != null ? px.value[0] : 0;
				}
				{
					final FloatParameter py = (FloatParameter) effect.getParameter("positionY");
					ny = py != null ? py.value[0] : 0;
				}
				final IntParameter ph = (IntParameter) effect.getParameter("horizontalAlign");
				// Only 1 and 2 are kept; any other value, or a missing parameter, means 0.
				switch (ph != null ? ph.value[0] : 0) {
				case 1:
					halign = 1;
					break;
				case 2:
					halign = 2;
					break;
				default:
					halign = 0;
					break;
				}
				final IntParameter pv = (IntParameter) effect.getParameter("verticalAlign");
				switch (pv != null ? pv.value[0] : 0) {
				case 1:
					valign = 1;
					break;
				case 2:
					valign = 2;
					break;
				default:
					valign = 0;
					break;
				}
			}

			// The font size is the clip's normalized size times the view width, and the border
			// width scales with it.
			final int size = scaleToWidth(clip.normFontSize);
			final int borderWidth = Math.round(size * borderRatio(clip.effect));
			final Rect textRect = measureText(measureView, size, borderWidth);

			// A stored normalized width or height of 0 or less means the measured text size is
			// used instead.
			final int refWidth = nWidth > 0 ? Math.round(nWidth * viewBounds.width()) : textRect.width();
			final int refHeight = nHeight > 0 ? Math.round(nHeight * viewBounds.height())
					: textRect.height();

			final int x = Math.round(viewBounds.left + viewBounds.width() * nx);
			final int y = Math.round(viewBounds.top + viewBounds.height() * ny);

			final int left;
			final int top;
			final int right;
			final int bottom;
			// halign 1 makes x the right edge, 2 the center and anything else the left edge;
			// valign does the same for y with bottom, center and top. Example: viewBounds
			// (0,0,1280,720), nx 0.5, halign 2 and width 200 give x 640, left 540 and right 740.
			switch (halign) {
			case 1:
				left = x - refWidth;
				break;
			case 2:
				left = x - (refWidth / 2);
				break;
			default:
				left = x;
				break;
			}
			switch (valign) {
			case 1:
				top = y - refHeight;
				break;
			case 2:
				top = y - (refHeight / 2);
				break;
			default:
				top = y;
				break;
			}
			right = left + refWidth;
			bottom = top + refHeight;

			final Rect anchor = new Rect(left, top, right, bottom);
			final PointF fixedAt = new PointF(left + refWidth / 2f, top + refHeight / 2f);
			// The measured text is centered on the anchor box, so a stored box larger than the
			// text keeps the text in its middle.
			final Rect targetRect = fitRect(textRect, fixedAt, anchor, angle);
			return fitRotatedRect(targetRect, angle);
		}

		/**
		 * Lays the frame out around the box from computeBounds, then re-renders the preview. The
		 * frame rect adds content padding on each side and keeps the content at least at the
		 * frame's minimum size; for example x 540, padding 20 and width 200 give left 520 and
		 * right 760.
		 */
		private void applyLayout() {
			final Rect textRect = computeBounds(clip);
			final TextOverlay.Coordinates coord = clip.coordinates;
			final float angle = coord != null ? coord.rotateAngle : 0;
			final ResizableView v = resizableView;
			{
				// without content padding
				final int x = textRect.left;
				final int y = textRect.top;
				int width = textRect.width();
				int height = textRect.height();
				final ViewParent parent = v.getParent();
				// A computed width equal to MATCH_PARENT (-1) or WRAP_CONTENT (-2) is replaced by
				// the parent's width or the frame's current width; the height below is handled the
				// same way.
				switch (width) {
				case ViewGroup.LayoutParams.MATCH_PARENT:
					width = parent instanceof View ? ((View) parent).getWidth() : v.getWidth();
					break;
				case ViewGroup.LayoutParams.WRAP_CONTENT:
					width = v.getWidth();
					break;
				default:
					break;
				}
				switch (height) {
				case ViewGroup.LayoutParams.MATCH_PARENT:
					height = parent instanceof View ? ((View) parent).getHeight() : v.getHeight();
					break;
				case ViewGroup.LayoutParams.WRAP_CONTENT:
					height = v.getHeight();
					break;
				default:
					break;
				}

				final int pw = v.getContentPaddingWidth();
				final int ph = v.getContentPaddingHeight();
				final Rect rect = new Rect();
				rect.left = x - pw;
				rect.top = y - ph;
				rect.right = rect.left + pw * 2 + Math.max(v.getMinimumWidth(), width);
				rect.bottom = rect.top + ph * 2 + Math.max(v.getMinimumHeight(), height);
				v.layoutContent(rect, angle);
			}

			renderPreview(clip);
		}

		/**
		 * Returns rect unchanged when it overlaps the inset area in two frames: in screen axes,
		 * with the rect rotated by angle about its center, and in the rect's own axes, with the
		 * inset rotated by -angle. Otherwise it works out an offset in each frame, zero where that
		 * frame already overlaps, and moves the rect by the longer one, taking the second on a
		 * tie.
		 */
		private Rect fitRotatedRect(Rect rect, float angle) {

			RectF boundsF = rect != null ? new RectF(rect) : null;
			RectF insetF = insetBounds != null ? new RectF(insetBounds) : null;
			boolean valid = false;

			if (boundsF != null && insetF != null) {

				{
					final Matrix m = new Matrix();
					final PointF p = new PointF(boundsF.centerX(), boundsF.centerY());
					m.postRotate(angle, p.x, p.y);
					final RectF boundsRot = new RectF(boundsF);
					m.mapRect(boundsRot);
					m.reset();

					m.postRotate(-angle, p.x, p.y);
					final RectF insetRot = new RectF(insetF);
					m.mapRect(insetRot);

					valid = RectF.intersects(boundsF, insetRot)
							&& RectF.intersects(insetF, boundsRot);
				}

			}

			if (!valid) {
				// move the rect back so that it touches the inset area
				RectF resultF = rect != null ? new RectF(rect) : null;
				final RectF insetF2 = insetBounds != null ? new RectF(insetBounds) : null;

				if (resultF != null && insetF2 != null) {
					final Matrix m = new Matrix();
					final PointF p = new PointF(resultF.centerX(), resultF.centerY());
					m.postRotate(angle, p.x, p.y);
					final RectF boundsRot = new RectF(resultF);
					m.mapRect(boundsRot);
					final PointF boundsRotToInset;
					{
						if (RectF.intersects(insetF2, boundsRot)) {
							boundsRotToInset = new PointF();
						} else {
							boundsRotToInset = ResizableView.Geometry
									.offsetOutside(boundsRot, insetF2);
						}
					}

					m.reset();
					m.postRotate(-angle, p.x, p.y);
					final RectF insetRot = new RectF(insetF2);
					m.mapRect(insetRot);
					final PointF insetToBoundsRot;
					{
						if (RectF.intersects(resultF, insetRot)) {
							insetToBoundsRot = new PointF();
						} else {
							final PointF offsetV = ResizableView.Geometry.offsetOutside(
									resultF, insetRot);
							m.reset();
							m.postRotate(angle);
							// The offset found in the rect's own axes is rotated by angle to turn
							// it into a screen offset.
							insetToBoundsRot = ResizableView.Geometry.mapPoint(m, offsetV);
						}
					}

					resultF = new RectF(resultF);
					if (ResizableView.Geometry.distance(boundsRotToInset, new PointF(0, 0)) > ResizableView.Geometry
							.distance(insetToBoundsRot, new PointF(0, 0))) {
						resultF.offset(boundsRotToInset.x, boundsRotToInset.y);
					} else {
						resultF.offset(insetToBoundsRot.x, insetToBoundsRot.y);
					}
				}

				rect = ResizableView.Geometry.toRect(resultF);
			}
			return rect;
		}

		/**
		 * Called as the user starts acting on the frame. It commits the working copy to the source
		 * clip and refreshes the track view's title, and it clears lastRect so the first resize
		 * step searches the full font size range.
		 */
		@Override
		public final void onInteractionStart() {
			final View view = anchorView;
			copyClipProperties(sourceClip, TitlePanelController.this.clip);
			if (view != null)
				TitlePanel.updateClipTitle(view);
			lastRect = null;
		}

		/**
		 * Queues a render on the shared single thread. Tasks run in order, and each returns at
		 * once unless it is still pendingRender, so a task that is replaced before it starts does
		 * nothing.
		 */
		private void renderPreview(final TextOverlay clip) {
			pendingRender = new Runnable() {
				@Override
				public final void run() {
					if (this != pendingRender)
						return;
					final int width;
					final int height;
					// Renders at a fixed 1280x720 or 720x1280 canvas, depending on orientation.
					// The movie's orientation is the shape of the view that shows it.
					if (viewBounds.width() >= viewBounds.height()) {
						width = 1280;
						height = 720;
					} else {
						width = 720;
						height = 1280;
					}
					final TextOverlay.Coordinates coord = clip.coordinates;
					final TitleText text = new TitleText();
					text.setProperties(clip.effect);
					if (coord != null) {
						final int halign;
						final int valign;
						switch (coord.horizontalAlign) {
						case 1:
							halign = 1;
							break;
						case 2:
							halign = 2;
							break;
						default:
							halign = 0;
							break;
						}
						switch (coord.verticalAlign) {
						case 1:
							valign = 1;
							break;
						case 2:
							valign = 2;
							break;
						default:
							valign = 0;
							break;
						}
						text.setPlacement(coord.x, coord.y, coord.width, coord.height, halign, valign,
								coord.rotateAngle);
					}

					text.setTextAlign(clip.textAlignment);
					text.setFontParams(clip.fontName, clip.normFontSize, width, height);
					final int fontStyle = clip.fontStyle;
					// Style bits: fontStyle 3 gives BOLD_ITALIC, 2 gives ITALIC, 1 gives BOLD and
					// 0 gives normal.
					final int bold = (fontStyle & Typeface.BOLD) == Typeface.BOLD ? Typeface.BOLD : 0;
					final int style = (fontStyle & Typeface.BOLD_ITALIC) == Typeface.BOLD_ITALIC ? Typeface.BOLD_ITALIC
							: (fontStyle & Typeface.ITALIC) == Typeface.ITALIC ? bold | Typeface.ITALIC : bold;
					text.setFaceStyle(clip.fontColor, clip.fontColor, 2, 1, clip.typeface, style);
					text.setFaceAlpha(clip.faceOpacity);
					text.setBorder(clip.borderWidth, clip.borderColor, clip.borderColor);
					text.setFaceVisible(clip.faceEnabled);
					text.setBorderAlpha(clip.borderOpacity);
					text.setBorderVisible(clip.borderEnabled);
					text.setShadowVisible(clip.shadowEnabled);
					if (clip.shadowEnabled)
						text.setShadow(clip.shadowColor, clip.shadowDistance, clip.shadowFilled);
					text.setShadowAlpha(clip.shadowOpacity);
					text.setTitle(clip.text);
					text.updateLayout(width, height);
					// Rendering happens off the UI thread; only setting the background is posted
					// back, because views must be touched on the UI thread.
					final Bitmap frame = text.render();
					final Drawable actualDrawable = new BitmapDrawable(frame);
					App.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							previewImage.setBackground(actualDrawable);
						}
					});
				}
			};
			renderExecutor.execute(pendingRender);
		}

		/**
		 * Returns the text, else the hint, else an empty string, so the result is never null.
		 */
		private String textOf(TextView view) {
			String textStr;
			{
				final CharSequence textCs = view.getText();
				if (textCs == null || textCs.length() == 0) {
					final CharSequence hintCs = view.getHint();
					if (hintCs == null || hintCs.length() == 0) {
						textStr = "";
					} else {
						textStr = hintCs.toString();
					}
				} else {
					textStr = textCs.toString();
				}
			}
			return textStr;
		}

		/**
		 * Adjusts a proposed frame placement while a handle is dragged. The placement is returned
		 * unchanged when limitRect exists with the same width and height as the proposed rect and
		 * the proposed center lies inside the inset area. Otherwise the font is refitted to the
		 * new size, the text is measured and placed around the anchor and pulled back to the inset
		 * area, and a copy of the placement carries the new rect and anchor.
		 */
		@Override
		public final ResizableView.Placement resolvePlacement(View v, int st,
				ResizableView.Constraints constraints, ResizableView.Placement placement) {

			final Rect contentRect = constraints.contentRect;
			final Rect limitRect = constraints.limitRect;
			final Rect resultRect = placement.rect;

			final PointF placementAnchor = placement.anchor;
			final float angle = placement.rotation;

			if (limitRect == null || limitRect.width() != resultRect.width()
					|| limitRect.height() != resultRect.height()
					|| !insetBounds.contains(resultRect.centerX(), resultRect.centerY())) {

				final Rect out = new Rect();
				final PointF anchor;
				final Rect bounds;

				// corner handles scale the text, any other handle keeps its size
				if (st == ResizableView.HandleId.LEFT_TOP || st == ResizableView.HandleId.RIGHT_TOP
						|| st == ResizableView.HandleId.LEFT_BOTTOM
						|| st == ResizableView.HandleId.RIGHT_BOTTOM) {
					// Without a content rect, the target is a square as big as the larger side.
					// With one, the content grows in both directions by twice the larger of the
					// width and height changes; for example, content 200x80 and a result of 220x90
					// give dw 20, dh 10 and a 240x100 target.
					if (contentRect == null) {
						out.right = Math.max(Math.max(resultRect.width(), resultRect.height()), 0);
						out.bottom = out.right;
						bounds = resultRect;
						anchor = placementAnchor != null ? new PointF(resultRect.centerX(), resultRect.centerY())
								: null;
					} else {
						final int dw = resultRect.width() - contentRect.width();
						final int dh = resultRect.height() - contentRect.height();
						out.right = Math.max(contentRect.width() + Math.max(dw, dh) * 2, 0);
						out.bottom = Math.max(contentRect.height() + Math.max(dw, dh) * 2, 0);
						bounds = contentRect;
						anchor = placementAnchor != null ? new PointF(contentRect.centerX(), contentRect.centerY())
								: null;
					}
				} else {
					out.right = Math.max(Math.max(resultRect.width(), resultRect.height()), 0);
					out.bottom = out.right;
					bounds = resultRect;
					anchor = placementAnchor;
				}

				final Rect finalRect;
				{
					// Font sizes are limited to between 1/32 and 9/32 of the view width, which is
					// 40 to 360 px at 1280 px.
					final int fontSizeLowest = scaleToWidth(0.25f / 8);
					final int fontSizeHighest = scaleToWidth(0.25f * 9 / 8);
					final int fontSizeIdeal = scaleToWidth(clip.normFontSize);
					int fontSizeMin = fontSizeLowest;
					int fontSizeMax = fontSizeHighest;

					// This compares the new target with the previous one. If the target grew in
					// both directions, the font may not shrink below the current size. If it
					// shrank in both directions, the font may not grow above the current size. If
					// the size is unchanged, the font is pinned to the current size.
					if (lastRect != null) {
						if (lastRect.width() <= out.width() && lastRect.height() <= out.height())
							fontSizeMin = fontSizeIdeal;
						if (lastRect.width() >= out.width() && lastRect.height() >= out.height())
							fontSizeMax = fontSizeIdeal;
					}
					lastRect = out;

					// v must be the frame's TextView content, because it is cast directly.
					final TextView targetTv = (TextView) v;
					final String string = textOf(targetTv);
					final Typeface tf = targetTv.getTypeface();
					final int style = tf == null ? 0 : tf.getStyle();
					final float borderRatio = borderRatio(clip.effect);
					final int fontSize = TextMeasure.findFittingSize(string, tf, borderRatio, style,
							fontSizeMin, fontSizeMax, out, cache);
					final int borderWidth = Math.round(fontSize * borderRatio);
					final Rect measuredRect = measureText(targetTv, fontSize, borderWidth);
					final Rect fittedRect = fitRect(measuredRect, anchor, bounds, angle);
					setTextSize(fontSize);
					// Stores the size as a fraction of the view width, dividing by 1280 when the
					// width is 0; 64 px in a 1280 px view is 0.05.
					clip.setNormFontSize((float) fontSize
							/ (viewBounds.width() > 0 ? viewBounds.width() : 1280));

					finalRect = fitRotatedRect(fittedRect, angle);
				}

				final ResizableView.Placement transformed = ResizableView.copyPlacement(placement);
				{
					// alignPoint maps the anchor from the proposed rect onto the final rect at the
					// placement's rotation.
					transformed.anchor = ResizableView.Geometry.alignPoint(anchor,
							resultRect != null ? new RectF(resultRect) : null,
							finalRect != null ? new RectF(finalRect) : null, angle);
				}
				transformed.rect = finalRect;
				placement = transformed;
			}

			return placement;
		}

		/**
		 * Writes the frame's final placement into the working clip as normalized coordinates and
		 * re-renders. Placing or dragging the content keeps the clip's alignment, which is 0 when
		 * the clip has no coordinates; any other handle switches both alignments to center. The
		 * anchor point follows the alignment. For example, viewBounds (0,0,1280,720) and a
		 * centered 200x120 rect at (540,300) give x 0.5 and y 0.5.
		 */
		@Override
		public final void onPlacementChanged(int dsState, int st, ResizableView.Placement placement) {
			titlePanel.edited = true;
			final Rect resultRect = placement.rect;
			final float rotation = placement.rotation;
			int x = resultRect.left;
			int y = resultRect.top;
			final int width = resultRect.width();
			final int height = resultRect.height();

			final TextOverlay.Coordinates coord = clip.coordinates;
			int halign, valign;
			if (dsState == ResizableView.DragState.IDLE
					&& st == ResizableView.HandleId.NONE
					|| dsState == ResizableView.DragState.DRAGGING
					&& st == ResizableView.HandleId.CONTENT) {
				if (coord != null) {
					halign = coord.horizontalAlign;
					valign = coord.verticalAlign;
				} else {
					halign = valign = 0;
				}
			} else {
				halign = 2;
				valign = 2;
			}

			switch (halign) {
			case 1:
				x += width;
				break;
			case 2:
				x += width / 2;
				break;
			}
			switch (valign) {
			case 1:
				y += height;
				break;
			case 2:
				y += height / 2;
				break;
			}

			final float nWidth;
			final float nHeight;
			// A size is stored only for non-empty text; an empty title saves 0, so computeBounds
			// measures the hint instead.
			if (clip.text != null && clip.text.isEmpty() == false) {
				nWidth = (float) width;
				nHeight = (float) height;
			} else {
				nWidth = 0;
				nHeight = 0;
			}
			// The rotation is rounded to whole degrees.
			clip.setCoordinates((float) (x - viewBounds.left) / viewBounds.width(),
					(float) (y - viewBounds.top) / viewBounds.height(), nWidth / viewBounds.width(),
					nHeight / viewBounds.height(), halign, valign, Math.round(rotation));
			renderPreview(clip);
		}

		/**
		 * This handle deletes the selected title. It clears the panel's intro, outro or credits
		 * flag for it, removes its unit from the panel and from project track 1, and drops the
		 * track views whose units are gone. It returns true even when nothing is selected.
		 */
		@Override
		public final boolean onResizeHandleTapped() {
			titlePanel.onSeekFinished(null);
			dismissDialogs();
			final TitlePanel panel = titlePanel;
			final TextOverlay clip = TitlePanel.getClip(panel.selectedView);
			if (clip != null) {
				panel.edited = true;

				if (clip.intro == true) {
					panel.hasIntro = false;
					panel.introClip = null;
				} else if (clip.outro == true) {
					panel.hasOutro = false;
				} else if (clip.credits == true) {
					panel.hasCredits = false;
				}

				panel.trimView.setVisibility(View.GONE);
				panel.trimView.resetIndicator();
				final TimelineClip selectedUnit = TitlePanel.getUnit(panel.selectedView);
				if (selectedUnit != null) {

					final TextOverlay unitClip = (TextOverlay) selectedUnit.clip;
					if (unitClip.intro == true) {
						// Removing an intro gives the clip at track 0, index 0 back its full
						// duration starting at 0, and moves every unit after the first earlier by
						// the intro's duration; a 3 s intro moves a unit at 5–8 s to 2–5 s.
						final TimelineClip videoUnit = panel.host.getProject().getClip(0, 0);
						videoUnit.endUs = videoUnit.clip.getDurationUs();
						videoUnit.beginUs = 0;

						for (int i = 1; i < panel.units.size(); i++) {
							final TimelineClip shiftedUnit = panel.units.get(i);
							shiftedUnit.endUs -= selectedUnit.getDurationUs();
							shiftedUnit.beginUs -= selectedUnit.getDurationUs();
						}
					} else if (unitClip.outro) {
						// Removing an outro moves each credits unit to start where the outro
						// started, keeping its length.
						for (int i = 0; i < panel.units.size(); i++) {
							final TimelineClip shiftedUnit = panel.units.get(i);
							final TextOverlay shiftedClip = (TextOverlay) shiftedUnit.clip;
							if (shiftedClip.credits == true) {
								final long dur = shiftedUnit.getDurationUs();
								shiftedUnit.beginUs = selectedUnit.beginUs;
								shiftedUnit.endUs = selectedUnit.beginUs + dur;
							}
						}
					}

					panel.units.remove(selectedUnit);
					panel.selectedView = null;
					panel.host.getProject().removeClip(1, selectedUnit);
					panel.host.notifyChanged();
				}

				panel.rescale();
				final List<Integer> removedPositions = new ArrayList<Integer>();
				// Indexes are gathered from last to first, so removing them in that order leaves
				// the remaining indexes valid.
				for (int i = panel.trackContainer.getChildCount() - 1; i >= 0; i--) {
					final View childView = panel.trackContainer.getChildAt(i);
					final TimelineClip unit = TitlePanel.getUnit((TrackClipView) childView);
					if (!panel.units.contains(unit))
						removedPositions.add(i);
				}
				for (Integer i : removedPositions) {
					panel.trackContainer.removeViewAt(i);
				}
				panel.layoutClips();
			}
			return true;
		}

		/**
		 * Opens the text input dialog for the working clip on the UI thread. For normal clips the
		 * time range runs from the selected unit's start to the host's maximum end; for other
		 * clips it is 10 s. On confirm, the text goes into the session and is committed, and the
		 * STYLE action also opens the style dialog. In every case the input dialog is then closed
		 * and the chosen duration is applied to the selected unit.
		 */
		@Override
		public final boolean onContentTapped() {
			dismissDialogs();
			App.runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					dismissDialog(styleDialogTag);
					final TitleTextInputDialog dlg = new TitleTextInputDialog();
					dlg.initialText = clip.text;
					// currentTime is the selected unit's duration in microseconds, or 0 when
					// nothing is selected.
					dlg.currentTime = (float) (titlePanel.selectedView != null
							? ((TimelineClip) titlePanel.selectedView.getTag(R.id.timeline_unit))
									.getDurationUs()
							: 0L);
					final TimelineClip selectedUnit = TitlePanel.getUnit(titlePanel.selectedView);
					final TextOverlay selectedClip = TitlePanel.getClip(titlePanel.selectedView);

					final long s;
					if (selectedClip != null && selectedClip.isNormal()) {
						s = titlePanel.host.getMaxEndUs(selectedUnit, titlePanel.units)
								- selectedUnit.beginUs;
					} else {
						s = 10000000L;
					}

					// The slider sweeps what the range leaves above 0.5 s, in tenths of a second.
					// For example, a 10,000,000 µs range gives (9,500,000 × 10) / 1,000,000 = 95 steps.
					dlg.sweepRange = s - 500000L;
					dlg.maxProgress = (int) (dlg.sweepRange * 10.0F / 1E06F);
					dlg.confirmListener = new TitleTextInputDialog.OnConfirmListener() {

						@Override
						public final void onConfirm(String initialText, long duration, int action) {

							if (action == TitleTextInputDialog.OnConfirmListener.Action.STYLE) {
								setText(initialText);
								final View anchor = anchorView;
								copyClipProperties(sourceClip, TitlePanelController.this.clip);
								if (anchor != null)
									TitlePanel.updateClipTitle(anchor);

								final View styleView = TitleSession.this.view;
								final TextOverlay styleClip = TitleSession.this.clip;
								if (styleClip != null) {
									App.runOnUiThread(new Runnable() {

										@Override
										public final void run() {
											titlePanel.edited = true;
											// An existing session is kept; a new one is created
											// only when none is active, so the style dialog always
											// gets a callback.
											if (session != null) {
												;
											} else {
												clearSession();
												session = new TitleSession(styleView, styleClip);
												resizableView.setVisibility(View.VISIBLE);
												previewImage.setVisibility(View.VISIBLE);
											}

											dismissDialog(titleDialogTag);
											final TitleTextEditDialog dialog = new TitleTextEditDialog();
											dialog.style = styleClip;
											dialog.callback = session;
											dialog.dismissListener = new TitleTextEditDialog.DialogCallback() {

												// Returns false only for touches inside the movie
												// view that also land on the frame; every other
												// touch returns true.
												@Override
												public final boolean onOutsideTouch(MotionEvent event) {
													final float x = event.getRawX();
													final float y = event.getRawY();
													final int[] location = new int[2];
													movieView.getLocationOnScreen(location);
													if (x >= location[0]
															&& x < location[0] + movieView.getWidth()
															&& y >= location[1]
															&& y < location[1] + movieView.getHeight()) {
														resizableView.getLocationOnScreen(location);
														if (x >= location[0]
																&& x < location[0]
																		+ resizableView.getWidth()
																&& y >= location[1]
																&& y < location[1]
																		+ resizableView.getHeight()) {
															return false;
														} else {
															return true;
														}
													} else {
														return true;
													}
												}

												// Closing the style dialog commits the working copy
												// and refreshes the track title.
												@Override
												public final void onDismissed() {
													final View view = anchorView;
													copyClipProperties(sourceClip, TitlePanelController.this.clip);
													if (view != null)
														TitlePanel.updateClipTitle(view);
												}
											};
											dialog.show(activity.getFragmentManager(), titleDialogTag);
										}
									});
								}
							} else {
								setText(initialText);
								final View view = anchorView;
								copyClipProperties(sourceClip, TitlePanelController.this.clip);
								if (view != null)
									TitlePanel.updateClipTitle(view);
							}

							dismissDialog(styleDialogTag);

							final TitlePanel panel = titlePanel;
							final View vTrack = panel.selectedView;
							if (vTrack != null) {
								final TimelineClip unit = (TimelineClip) vTrack.getTag(R.id.timeline_unit);
								if (unit != null) {
									final TextOverlay unitClip = (TextOverlay) unit.clip;
									if (unitClip != null) {
										panel.edited = true;
										// The unit's end becomes its start plus the chosen
										// duration. An intro then shifts the units after it, and
										// an outro pulls each credits unit to start at the outro's
										// new end.
										unit.endUs = unit.beginUs + duration;
										if (unitClip.intro) {
											panel.shiftUnits(unit);
										} else if (unitClip.outro) {
											for (int i = 0; i < panel.units.size(); i++) {
												final TimelineClip shiftedUnit = panel.units.get(i);
												final TextOverlay shiftedClip = (TextOverlay) shiftedUnit.clip;
												if (shiftedClip.credits == true) {
													final long dur = shiftedUnit.getDurationUs();
													shiftedUnit.beginUs = unit.endUs;
													shiftedUnit.endUs = unit.endUs + dur;
												}
											}
										}

										panel.rescale();
										panel.layoutClips();
									}
								}
							}
						}
					};
					dlg.show(activity.getFragmentManager(), styleDialogTag);
				}
			});
			return true;
		}

		/**
		 * This handle opens the style dialog for the working clip on the UI thread, with the
		 * session as its callback. If the working clip is null, it only dismisses dialogs. Outside
		 * touches and dismissal are handled as in onContentTapped's style dialog.
		 */
		@Override
		public final boolean onRotateHandleTapped() {
			dismissDialogs();
			final View anchor = anchorView;
			final TextOverlay clip = TitlePanelController.this.clip;
			if (clip != null) {
				App.runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						titlePanel.edited = true;
						if (session != null) {
							;
						} else {
							clearSession();
							session = new TitleSession(anchor, clip);
							resizableView.setVisibility(View.VISIBLE);
							previewImage.setVisibility(View.VISIBLE);
						}

						dismissDialog(titleDialogTag);
						final TitleTextEditDialog dialog = new TitleTextEditDialog();
						dialog.style = clip;
						dialog.callback = session;
						dialog.dismissListener = new TitleTextEditDialog.DialogCallback() {

							@Override
							public final boolean onOutsideTouch(MotionEvent event) {
								final float x = event.getRawX();
								final float y = event.getRawY();
								final int[] location = new int[2];
								movieView.getLocationOnScreen(location);
								if (x >= location[0] && x < location[0] + movieView.getWidth()
										&& y >= location[1]
										&& y < location[1] + movieView.getHeight()) {
									resizableView.getLocationOnScreen(location);
									if (x >= location[0]
											&& x < location[0] + resizableView.getWidth()
											&& y >= location[1]
											&& y < location[1] + resizableView.getHeight()) {
										return false;
									} else {
										return true;
									}
								} else {
									return true;
								}
							}

							@Override
							public final void onDismissed() {
								final View view = anchorView;
								copyClipProperties(sourceClip, TitlePanelController.this.clip);
								if (view != null)
									TitlePanel.updateClipTitle(view);
							}

						};
						dialog.show(activity.getFragmentManager(), titleDialogTag);
					}
				});
			}
			return true;
		}

	}

	/**
	 * Copies every title property from source into clip; the target comes first. Nothing happens
	 * if either is null. The effect is shared by reference, and coordinates are copied only when
	 * source has them; otherwise clip keeps its own.
	 */
	static void copyClipProperties(TextOverlay clip, TextOverlay source) {
		if (clip == null || source == null)
			return;

		clip.setText(source.text);
		clip.setFontName(source.fontName);
		clip.setFontPath(source.fontPath);
		clip.setTypeface(source.typeface);
		clip.faceEnabled = source.faceEnabled;
		clip.setNormFontSize(source.normFontSize);
		clip.setFontColor(source.fontColor);
		clip.faceOpacity = source.faceOpacity;
		clip.borderEnabled = source.borderEnabled;
		clip.setBorderColor(source.borderColor);
		clip.setBorderWidth(source.borderWidth);
		clip.borderOpacity = source.borderOpacity;
		clip.shadowEnabled = source.shadowEnabled;
		clip.setShadowColor(source.shadowColor);
		clip.setShadowDistance(source.shadowDistance);
		clip.shadowFilled = source.shadowFilled;
		clip.shadowOpacity = source.shadowOpacity;
		clip.setTextAlignment(source.textAlignment);
		clip.setFontStyle(source.fontStyle);
		clip.effect = source.effect;
		{
			final TextOverlay.Coordinates coord = source.coordinates;
			if (coord != null)
				clip.setCoordinates(coord.x, coord.y, coord.width, coord.height, coord.horizontalAlign,
						coord.verticalAlign, coord.rotateAngle);
		}
	}

	TitlePanel titlePanel;
	EditorActivity activity;
	/**
	 * clip is the working copy being edited. sourceClip is the timeline clip it came from and
	 * receives the edits on commit, and anchorView is that clip's track view.
	 */
	TextOverlay clip = null;
	TextOverlay sourceClip = null;
	View anchorView = null;

	final MovieView movieView;
	final ResizableView resizableView;
	private final TextView titleText;
	final ImageView previewImage;

	/**
	 * The active session, or null; the starters and the dialogs replace it.
	 */
	TitleSession session;

	/** One render thread shared by every session of this controller. */
	private final Executor sharedRenderExecutor = Executors.newSingleThreadExecutor();

	public TitlePanelController(TitlePanel titlePanel) {
		super();
		this.titlePanel = titlePanel;
		final EditorActivity context = (EditorActivity) titlePanel.getActivity();
		activity = context;

		final ResizableView materialEditorRoot = (ResizableView) context
				.findViewById(R.id.resizeable_title_view);
		// The content view is inflated with the frame as its layout parent but not attached, then
		// installed with setContentView.
		titleText = (TextView) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.material_content_view, materialEditorRoot, false);
		materialEditorRoot.setContentView(titleText);
		resizableView = materialEditorRoot;
		movieView = (MovieView) context.findViewById(R.id.editorMovieView);
		previewImage = (ImageView) context.findViewById(R.id.title_preview);

		// Closes any dialogs already shown under the two tags.
		dismissDialogs();
	}

	private void dismissDialogs() {
		dismissDialog(titleDialogTag);
		dismissDialog(styleDialogTag);
	}

	/**
	 * Does nothing without an activity, a fragment manager or a dialog under the tag;
	 * dismissAllowingStateLoss also works after the activity has saved its state.
	 */
	final void dismissDialog(String tag) {
		final Activity context = activity;
		if (context == null)
			return;
		final FragmentManager fm = context.getFragmentManager();
		if (fm == null)
			return;
		final BaseDialogFragment dlg = (BaseDialogFragment) fm.findFragmentByTag(tag);
		if (dlg != null) {
			dlg.dismissAllowingStateLoss();
		}
	}

	/**
	 * Detaches the frame's listener and closes both dialogs, whose style callback is the session,
	 * before dropping it; the working clip and its references stay set. Does nothing when there is
	 * no session.
	 */
	final void clearSession() {
		if (session == null)
			return;

		resizableView.setOnActionListener(null);
		dismissDialogs();
		this.session = null;
	}

	/**
	 * Pushes the working copy's properties into the source clip; does nothing when either is null.
	 */
	final void commitClip() {
		copyClipProperties(sourceClip, clip);
	}

}
