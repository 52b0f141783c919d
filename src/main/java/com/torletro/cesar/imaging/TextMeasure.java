/*
 * Measures text drawn with an Android TextPaint and splits it into per-line and per-character
 * positions. createPaint builds the paint that every other method uses. measureBounds returns the
 * padded box of a string at one size, and findFittingSize binary-searches sizes through
 * measureBounds, optionally keeping results per size in a MeasureCache. layoutText lays the text
 * out with StaticLayout, aligns it, and records a LineInfo per line holding a GlyphInfo per
 * character or surrogate pair. It returns them in a TextLayoutResult that finds glyphs by a
 * running index across all lines.
 */
package com.torletro.cesar.imaging;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.HashMap;

public class TextMeasure {
	private static final String TAG = TextMeasure.class.getSimpleName();
	/**
	 * Holds measured bounds per font size; entries are keyed by size alone, so one cache must only
	 * be shared by calls with the same text, typeface, style and stroke scale.
	 */
	public static final class MeasureCache {
		public HashMap<Integer, Rect> rectCache = new HashMap<Integer, Rect> ();
	}
	/**
	 * Geometry of one character or surrogate pair: left is the pen x where it starts, advance is
	 * its rounded measured width, top and height are those of its line, and bounds is its ink box
	 * placed at the pen and baseline and grown by the stroke width.
	 */
	public static final class GlyphInfo {
		public final int left;
		public final int top;
		public final int advance;
		public final int height;
		public final int baseline;
		public final int charIndex;
		public final Rect bounds;
		public final char[] chars;

		public GlyphInfo (int left, int top, int advance, int height, int baseline, Rect bounds, int charIndex, char []chars) {
			this.left = left;
			this.top = top;
			this.advance = advance;
			this.height = height;
			this.bounds = bounds;
			this.baseline = baseline;
			this.charIndex = charIndex;
			this.chars = chars;
		};
	}

	/**
	 * One laid-out line: textStart and textEnd index the text, the end stopping at the last
	 * visible character, and bounds is the line box widened to cover every glyph's ink.
	 */
	public static final class LineInfo {
		public final int left;
		public final int top;
		public final int width;
		public final int height;
		public final int baseline;
		public final int textStart;
		public final int textEnd;
		public final Rect bounds;
		public final ArrayList<GlyphInfo> glyphs;

		public LineInfo (int left, int top, int width, int height, Rect bounds, int baseline, int textStart, int textEnd, ArrayList<GlyphInfo> glyphs) {
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
			this.bounds = bounds;
			this.baseline = baseline;
			this.textStart = textStart;
			this.textEnd = textEnd;
			this.glyphs = glyphs;
		}
	}

	public static final class TextLayoutResult {
		public final int width;
		public final int height;
		public final Rect bounds;
		public final ArrayList<LineInfo> lines;

		private int glyphCount;
		/**
		 * Lookup cursor for getGlyph: currentLineStart must equal the number of glyphs in all
		 * lines before currentLineIndex, and currentLineLength must equal the glyph count of that
		 * line.
		 */
		private int currentLineIndex;
		private int currentLineStart;
		private int currentLineLength;

		TextLayoutResult (int width, int height, Rect bounds, ArrayList<LineInfo> lines) {
			this.width = width;
			this.height = height;
			this.bounds = bounds;
			this.lines = lines;
			this.glyphCount = 0;
			this.recount ();
		}

		private void recount () {
			glyphCount = 0;
			if (lines != null) {
				for (LineInfo line : lines) {
					if (line.glyphs != null) {
						glyphCount += line.glyphs.size ();
					}
				}
			}
			currentLineIndex = 0;
			currentLineStart = 0;
			currentLineLength = 0;
			if (lines != null && lines.size () > 0) {
				LineInfo line = lines.get (0);
				if (line != null && line.glyphs != null) {
					currentLineLength = line.glyphs.size ();
				}
			}
		}

		public synchronized int getGlyphCount () {
			return glyphCount;
		}

		// Looks up a glyph by its overall index, searching outward from the last used line.
		public synchronized GlyphInfo getGlyph (int index) {
			GlyphInfo glyph = null;
			if (lines == null || lines.size () == 0) {
				throw new IndexOutOfBoundsException ();
			}
			LineInfo line = lines.get (this.currentLineIndex);
			if (index >= this.currentLineStart && index < this.currentLineStart + this.currentLineLength) {
				glyph = line.glyphs.get (index - this.currentLineStart);
			} else if (index < this.currentLineStart) {
				int lineEnd = this.currentLineStart;
				// Walking backward, each earlier line's start is its end minus its glyph count,
				// and that start becomes the end of the line before it.
				for (int i = currentLineIndex - 1; i >= 0; i--) {
					line = lines.get (i);
					if (line != null) {
						int lineLength = line.glyphs.size ();
						int lineStart = lineEnd - lineLength;
						if (index >= lineStart && index < lineEnd) {
							this.currentLineStart = lineStart;
							this.currentLineLength = lineLength;
							this.currentLineIndex = i;
							glyph = line.glyphs.get (index - lineStart);
							break;
						}
						lineEnd = lineStart;
					}
				}
			} else if (index >= this.currentLineStart + this.currentLineLength) {
				int lineStart = this.currentLineStart;
				int lineEnd = lineStart + this.currentLineLength;
				for (int i = currentLineIndex + 1; i < lines.size (); i++) {
					line = lines.get (i);
					if (line != null) {
						int lineLength = line.glyphs.size ();
						if (index >= lineEnd && index < lineEnd + lineLength) {
							this.currentLineStart = lineEnd;
							this.currentLineLength = lineLength;
							this.currentLineIndex = i;
							glyph = line.glyphs.get (index - lineEnd);
							break;
						}
						lineEnd = lineEnd + lineLength;
					}
				}
			}
			// Null when no line covers the index, as for a negative index or one at or past the
			// total glyph count.
			return glyph;
		}
	}

	private static int defaultPadding = 2;
	private static int defaultSpacing = 1;
	private static int extraRight = 1;

	/**
	 * A positive stroke width switches the paint to outline drawing with round joins; fake bold is
	 * turned on whenever the style carries the bold bit.
	 */
	public static TextPaint createPaint (Typeface face, int fontSize, int strokeWidth, int fontStyle)
	{
		Typeface typeface = Typeface.create (face, fontStyle);
		TextPaint paint = new TextPaint ();
		paint.setTextSize (fontSize);
		paint.setAntiAlias (true);
		paint.setTypeface (typeface);
		if (strokeWidth > 0)
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeMiter(strokeWidth);
			paint.setStrokeWidth (strokeWidth);
		}

		if ((fontStyle & Typeface.BOLD) == Typeface.BOLD) {
			paint.setFakeBoldText (true);
		}

		return paint;
	}

	public static Rect measureBounds (String text, Typeface face, int fontSize, int strokeWidth, int fontStyle)
	{
		Rect result = new Rect ();
		if (text == null || text.isEmpty ())
		{
			return result;
		}

		TextPaint paint = createPaint (face, fontSize, strokeWidth, fontStyle);
		// The layout width is effectively unbounded, so line breaks come from the text rather than
		// from wrapping.
		StaticLayout layout = new StaticLayout (text, paint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		// top stays 0, and left and right start at 0, so left never ends above 0 and right never
		// ends below it.
		result.bottom = layout.getHeight ();
		result.left = 0;
		result.right = 0;

		for (int i = 0; i < layout.getLineCount (); i++)
		{
			int lineStart = layout.getLineStart (i);
			int lineEnd = layout.getLineVisibleEnd (i);
			Rect bounds = new Rect ();
			paint.getTextBounds (text, lineStart, lineEnd, bounds);
			// Negative insets grow the ink box by the stroke width on every side.
			bounds.inset (-strokeWidth, -strokeWidth);
			int left = Math.min (bounds.left, (int)layout.getLineLeft (i));
			int right = Math.max (bounds.right, (int)layout.getLineRight (i) + extraRight);
			if (result.right < right) {
				result.right = right;
			}
			if (result.left > left) {
				result.left = left;
			}
		}
		// round width and height up to even values
		result.right = (result.left + result.width () + 1) & ~1;
		result.bottom = (result.top + result.height () + 1) & ~1;
		return result;
	}

	// Binary search for the largest font size in [minSize, maxSize) whose text bounds fit inside the given bounds.
	public static int findFittingSize (String text, Typeface face, float strokeWidthScale, int fontStyle, int minSize, int maxSize, Rect bounds, MeasureCache cache)
	{
		// Example over sizes [10, 20) where sizes up to 16 fit: mid 14 fits and low becomes 15;
		// mid 17 fails, giving high 16; mids 15 and 16 fit, low becomes 17 and 16 is returned. If
		// no size fits, the result falls back to minSize.
		int suggestedFittingSize = minSize;
		for (int low = minSize, high = maxSize - 1; low <= high;)
		{
			// Addition binds tighter than the shift, so this is (low + high) / 2, and the unsigned
			// shift keeps it correct even if the sum overflows int.
			int mid = low + high >>> 1;
			int strokeWidth = Math.round (mid * strokeWidthScale);
			int decision = 0;
			Rect textBounds = cache != null ? cache.rectCache.get (mid) : null;
			if (textBounds == null)
			{
				textBounds = measureBounds (text, face, mid, strokeWidth, fontStyle);
				// Moved to the origin so that only its width and height are compared with the
				// target.
				textBounds.offsetTo (0, 0);
				if (cache != null) {
					cache.rectCache.put (mid, new Rect (textBounds));
				}
			}
			if (textBounds != null && bounds.contains (textBounds)) {
				decision = -1;
			} else {
				decision = 1;
			}
			if (decision < 0)
			{
				suggestedFittingSize = Math.min (low, maxSize);
				low = mid + 1;
			}
			else if (decision > 0)
			{
				high = mid - 1;
				suggestedFittingSize = Math.max (high, minSize);
			}
			else
			{
				suggestedFittingSize = mid;
				break;
			}
		}
		return suggestedFittingSize;
	}

	/**
	 * Returns geometry for every line and glyph of the text laid out with the given alignment,
	 * measured from the layout's top-left, with glyph ink boxes grown by strokeWidth.
	 */
	public static TextLayoutResult layoutText (String text, Typeface face, int fontSize, int strokeWidth, int fontStyle, Paint.Align align)
	{
		// The paint carries no stroke, so advances are measured for plain text and the stroke is
		// added to each glyph's box by hand below.
		TextPaint paint = createPaint (face, fontSize, 0, fontStyle);
		StaticLayout layout = new StaticLayout (text, paint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		int lineCount = layout.getLineCount ();
		Rect bounds = new Rect (0, 0, 0, layout.getHeight ());
		// First pass finds the widest line, which sets the width that the aligned layout gets.
		for (int i = 0; i < lineCount; i++)
		{
			int lineStart = layout.getLineStart (i);
			int lineEnd = layout.getLineVisibleEnd (i);
			Rect lineBounds = new Rect ();
			paint.getTextBounds (text, lineStart, lineEnd, lineBounds);
			int left = Math.min (lineBounds.left, (int)layout.getLineLeft (i));
			int right = Math.max (lineBounds.right, (int)layout.getLineRight (i) + extraRight);
			if (bounds.right < right) {
				bounds.right = right;
			}
			if (bounds.left > left) {
				bounds.left = left;
			}
		}
		ArrayList<LineInfo> lineInfos = new ArrayList<LineInfo> ();
		// With a zero width or height, a result with zero sizes and no lines is returned.
		if (bounds.width () <= 0 || bounds.height () <=0) {
			return new TextLayoutResult (0, 0, bounds, lineInfos);
		}

		StaticLayout alignLayout = null;
		// Center and right alignment lay the text out again at the measured width so the layout
		// positions each line; any other value keeps the first, left-aligned layout.
		switch (align) {
			case CENTER:
				alignLayout = new StaticLayout (text, paint, bounds.width (), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
				break;
			case RIGHT:
				alignLayout = new StaticLayout (text, paint, bounds.width (), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true);
				break;
			default:
				alignLayout = layout;
				break;
		}

		CharSequence textData = alignLayout.getText ();
		lineCount = alignLayout.getLineCount ();
		bounds.left = 0;
		bounds.right = 0;
		bounds.top = 0;
		bounds.bottom = alignLayout.getHeight ();

		for (int i = 0; i < lineCount; i++)
		{
			Object[] lineValues = {i, layout.getLineLeft (i), layout.getLineRight (i), alignLayout.getLineLeft (i), alignLayout.getLineRight (i)};

			int lineStart = alignLayout.getLineStart (i);
			int lineLeft = Math.round (alignLayout.getLineLeft (i));
			int lineRight = Math.round (alignLayout.getLineRight (i) + extraRight);
			int lineTop = alignLayout.getLineTop (i);
			int lineBottom = alignLayout.getLineBottom (i);
			int lineBaseline = alignLayout.getLineBaseline (i);
			int lineEnd = alignLayout.getLineVisibleEnd (i);
			int lineLength = lineEnd - lineStart;
			Rect lineBounds = new Rect (lineLeft, lineTop, lineRight, lineBottom);
			ArrayList<GlyphInfo> glyphInfos = new ArrayList<GlyphInfo> ();
			if (lineLength > 0)
			{
				// Each step takes one char, or two when it starts a surrogate pair, and moves the
				// pen right by that piece's rounded advance.
				int glyphLeft = lineLeft;
				int glyphTop = lineTop;
				int glyphHeight = lineBottom - lineTop;
				int glyphTextPos = lineStart;
				int glyphTextLength;
				for (int r = 0; r < lineLength; r += glyphTextLength)
				{
					glyphTextLength = 1;
					char glyphTextFirst = textData.charAt (glyphTextPos);
					char []glyphTextSeq = null;
					// a high surrogate takes the following low surrogate with it
					if (glyphTextFirst >= 0xD800 && glyphTextFirst <= 0xDBFF)
					{
						glyphTextLength = 2;
						glyphTextSeq = new char [2];
						glyphTextSeq[0] = glyphTextFirst;
						glyphTextSeq[1] = textData.charAt (glyphTextPos + 1);
					}
					else
					{
						glyphTextSeq = new char[1];
						glyphTextSeq[0] = glyphTextFirst;
					}

					Rect glyphBounds = new Rect ();
					paint.getTextBounds (textData.toString (), glyphTextPos, glyphTextPos + glyphTextLength, glyphBounds);
					glyphBounds.inset (-strokeWidth, -strokeWidth);
					// The box from getTextBounds is relative to a pen on the baseline, so it is
					// shifted to the current pen x and the line baseline.
					glyphBounds.offset (glyphLeft, lineBaseline);

					// Advances are rounded one by one, so the pen can drift from the unrounded
					// line width by up to half a pixel per glyph.
					long glyphViewBoundsWidth = Math.round (paint.measureText (textData, glyphTextPos, glyphTextPos + glyphTextLength));
					lineBounds.left = Math.min (glyphBounds.left, lineBounds.left);
					lineBounds.right = Math.max (glyphBounds.right, lineBounds.right);

					glyphInfos.add (new GlyphInfo (glyphLeft, glyphTop, (int)glyphViewBoundsWidth, glyphHeight, lineBaseline, glyphBounds, glyphTextPos, glyphTextSeq));
					glyphLeft += glyphViewBoundsWidth;
					glyphTextPos += glyphTextLength;
				}
				// Line width is the sum of the rounded advances, not the width of its bounds.
				lineInfos.add (new LineInfo (lineLeft, lineTop, (glyphLeft - lineLeft), lineBottom - lineTop, lineBounds, lineBaseline, lineStart, lineEnd, glyphInfos));
			} else {
				lineInfos.add (new LineInfo (lineBounds.left, lineBounds.top, (lineBounds.width ()), lineBounds.height (), lineBounds, lineBaseline, lineStart, lineEnd, glyphInfos));
			}

			bounds.left = Math.min (bounds.left, lineBounds.left);
			bounds.right = Math.max (bounds.right, lineBounds.right);
		}
		// round width and height up to even values
		bounds.right = (bounds.left + bounds.width () + 1) & ~1;
		bounds.bottom = (bounds.top + bounds.height () + 1) & ~1;
		// Width comes from the rounded bounds, while height is the layout's own, unrounded height.
		return new TextLayoutResult (bounds.width(), alignLayout.getHeight (), bounds, lineInfos);
	}
}
