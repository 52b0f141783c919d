package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;

import slow.actionvideo.slowmotion.R;

/**
 * Custom layout view that allows its content to be moved, scaled and rotated on-screen.
 */
public class ResizableView extends RelativeLayout {

	private static final String			TAG				= ResizableView.class.getSimpleName();

	private static boolean				debugEnabled	= false;

	/**
	 * Callback interface for resize events.
	 */
	public static interface ActionListener {

		public Placement resolvePlacement(View view, int handle, Constraints constraints, Placement placement);

		public void onPlacementChanged(int dragState, int handle, Placement placement);

		public void onInteractionStart();

		public boolean onContentTapped();

		public boolean onRotateHandleTapped();

		public boolean onResizeHandleTapped();

	}

	/**
	 * Modes that an individual handle supports.
	 */
	enum ResizeMode {
		NONE(0), RESIZE(1), ROTATE(2);

		final int	value;

		private ResizeMode(int value) {
			this.value = value;
		}

		public static ResizeMode fromValue(int value) {
			for (ResizeMode type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			// Mode attributes must be 0, 1 or 2; any other value fails here.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * State of the view.
	 */
	public static final class DragState {

		public final static int	IDLE		= 1;
		public final static int	PRESSED		= 2;
		public final static int	DRAGGING	= 3;
		public final static int	SCALING		= 4;
		public final static int	ROTATING	= 5;

		private static final int[] VALUES = { IDLE, PRESSED, DRAGGING, SCALING, ROTATING };

		protected DragState() {
		}
	}

	/**
	 * Types of handle.
	 */
	public static final class HandleId {

		public final static int	LEFT_TOP		= 1;
		public final static int	RIGHT_TOP		= 2;
		public final static int	LEFT_BOTTOM		= 3;
		public final static int	RIGHT_BOTTOM	= 4;
		public final static int	CONTENT			= 5;
		public final static int	NONE			= 6;

		private static final int[] VALUES = { LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, CONTENT, NONE };

		protected HandleId() {
		}

		public static int[] values() {
			// A copy is returned so callers cannot alter the table.
			return VALUES.clone();
		}
	}

	/**
	 * Geometry helpers.
	 */
	public static final class Geometry {

		/**
		 * Calculate the distance between two points.
		 */
		public static float distance(PointF p1, PointF p2) {
			return (float) Math.sqrt(((p1.x - p2.x) * (p1.x - p2.x)) + ((p1.y - p2.y) * (p1.y - p2.y)));
		}

		/**
		 * Transform a point by the specified matrix.
		 */
		public static PointF mapPoint(Matrix matrix, PointF pt) {
			float pts[] = new float[] { pt.x, pt.y };
			matrix.mapPoints(pts);
			return new PointF(pts[0], pts[1]);
		}

		/**
		 * Round a RectF to a Rect; null stays null.
		 */
		public static Rect toRect(RectF rectF) {
			if (rectF == null) {
				return null;
			}
			Rect rect = new Rect();
			// RectF.round rounds each edge to the nearest int, so 10.5 gives 11.
			rectF.round(rect);
			return rect;
		}

		/**
		 * Move the anchor so that a rotation around the center of boundsF matches the same rotation around the center
		 * of rectF. Returns the anchor unchanged if any argument is null.
		 */
		public static PointF alignPoint(PointF anchor, RectF rectF, RectF boundsF, float rotation) {
			if ((rectF == null) || (boundsF == null) || (anchor == null)) {
				return anchor;
			}
			PointF rectCenter = new PointF(rectF.centerX(), rectF.centerY());
			Matrix centerMatrix = new Matrix();
			PointF boundsCenter = new PointF(boundsF.centerX(), boundsF.centerY());
			centerMatrix.reset();
			// The two rotations combine into a pure translation by R(b - c) - (b - c), where c is
			// rectF's center, b is boundsF's center and R is the rotation. A view rotates about
			// its own center, so shifting the new layout by this amount keeps the anchor at the
			// same screen position as under the old layout. For example, at 180 degrees with c =
			// (50,50) and b = (60,50), the shift is (-20,0). At 0 degrees there is no shift.
			centerMatrix.postRotate(rotation, rectCenter.x, rectCenter.y);
			PointF rotatedCenter = mapPoint(centerMatrix, boundsCenter);
			centerMatrix.postRotate(-rotation, rotatedCenter.x, rotatedCenter.y);
			anchor = mapPoint(centerMatrix, anchor);
			return anchor;
		}

		/**
		 * Move boundsF the same way alignPoint moves a point. Returns boundsF unchanged if rectF is null, and rectF if
		 * boundsF is null.
		 */
		public static RectF alignRect(RectF rectF, RectF boundsF, float rotation) {
			if (rectF == null) {
				return boundsF;
			}
			if (boundsF == null) {
				return rectF;
			}
			PointF rectCenter = new PointF(rectF.centerX(), rectF.centerY());
			Matrix centerMatrix = new Matrix();
			PointF boundsCenter = new PointF(boundsF.centerX(), boundsF.centerY());
			centerMatrix.reset();
			// This is the same translation as alignPoint, applied to the whole rect.
			centerMatrix.postRotate(rotation, rectCenter.x, rectCenter.y);
			PointF rotatedCenter = mapPoint(centerMatrix, boundsCenter);
			centerMatrix.postRotate(-rotation, rotatedCenter.x, rotatedCenter.y);
			RectF mapped = new RectF();
			centerMatrix.mapRect(mapped, boundsF);
			boundsF = mapped;
			return boundsF;
		}

		/**
		 * Get the offset that moves innerRect back onto outerRect when it lies completely outside of it.
		 */
		public static PointF offsetOutside(RectF innerRect, RectF outerRect) {
			// An axis where the rects overlap or touch gets 0. Otherwise the offset makes the
			// nearest edges meet. For example, inner (0,0,10,10) and outer (20,0,40,10) give x 10.
			PointF offset = new PointF();
			if (innerRect.right < outerRect.left) {
				offset.x = outerRect.left - innerRect.right;
			} else if (innerRect.left > outerRect.right) {
				offset.x = outerRect.right - innerRect.left;
			}
			if (innerRect.bottom < outerRect.top) {
				offset.y = outerRect.top - innerRect.bottom;
			} else if (innerRect.top > outerRect.bottom) {
				offset.y = outerRect.bottom - innerRect.top;
			}
			return offset;
		}
	}

	/**
	 * Placement: describes the placement and position of the content view.
	 */
	public static final class Placement implements Cloneable {

		private PointF	origin;
		/**
		 * The anchor point.
		 */
		public PointF	anchor;
		/**
		 * The content rectangle.
		 */
		public Rect		rect;
		/**
		 * The content rotation.
		 */
		public float	rotation;

		/**
		 * C'tor.
		 */
		Placement(PointF origin, PointF anchor, Rect rect, float rotation) {
			this.origin = origin;
			this.anchor = anchor;
			this.rect = rect;
			this.rotation = rotation;
		}

		/**
		 * Clone this object.
		 */
		@Override
		protected final Object clone() throws CloneNotSupportedException {
			// Mutable fields are copied so callers can inset the copy without changing the
			// original.
			Placement placement = (Placement) super.clone();
			if (origin != null) {
				placement.origin = new PointF(origin.x, origin.y);
			}
			if (anchor != null) {
				placement.anchor = new PointF(anchor.x, anchor.y);
			}
			if (rect != null) {
				placement.rect = new Rect(rect);
			}
			return placement;
		}
	}

	/**
	 * Constraints: describes constraints applied to a new content placement.
	 */
	public static final class Constraints implements Cloneable {

		private PointF	pivot;
		float	rotation;
		/**
		 * The layout rect saved when the gesture started.
		 */
		public Rect		contentRect;
		/**
		 * The current layout rect.
		 */
		public Rect		limitRect;
		/**
		 * The minimum width of the content view.
		 */
		private int		minWidth;
		/**
		 * The minimum height of the content view.
		 */
		private int		minHeight;

		/**
		 * C'tor.
		 */
		Constraints(PointF pivot, Rect contentRect, Rect limitRect, float rotation, int minWidth, int minHeight) {
			this.pivot = pivot;
			this.contentRect = contentRect;
			this.limitRect = limitRect;
			this.rotation = rotation;
			this.minWidth = minWidth;
			this.minHeight = minHeight;
		}

		/**
		 * Clone this object.
		 */
		@Override
		protected final Object clone() throws CloneNotSupportedException {
			// updatePlacement insets the copy, which leaves the caller's rects for sameBounds and
			// applyPosition.
			Constraints constraints = (Constraints) super.clone();
			if (pivot != null) {
				constraints.pivot = new PointF(pivot.x, pivot.y);
			}
			if (contentRect != null) {
				constraints.contentRect = new Rect(contentRect);
			}
			if (limitRect != null) {
				constraints.limitRect = new Rect(limitRect);
			}
			return constraints;
		}
	}

	/**
	 * Handle objects.
	 */
	private static class Handle {

		protected final int					type;
		protected Rect						rect;

		final View							view;

		/**
		 * C'tor.
		 */
		Handle(int type, View view) {
			this.type = type;
			this.view = view;
			this.rect = toRect(this.view);
		}

		/**
		 * Get the type.
		 */
		final int getType() {
			return this.type;
		}

		/**
		 * Returns true if the handle contains the specified point in its rect.
		 */
		final boolean contains(PointF pt) {
			// Coordinates are truncated to int before the test.
			return (pt != null) && this.rect.contains((int) pt.x, (int) pt.y);
		}

		/**
		 * Recalculates the handle rect.
		 */
		void updateRect() {
			this.rect = toRect(this.view);
		}

		/**
		 * Reset internal state (called on down).
		 */
		void reset() {
		}

		/**
		 * This returns the current layout rect and rotation, so updatePlacement sees no change. A
		 * NONE corner is therefore pressable but never moves anything.
		 */
		static Placement toPlacement(Constraints constraints) {
			PointF origin = constraints != null ? constraints.pivot : null;
			Rect constraintRect = constraints != null ? constraints.limitRect : null;
			float constraintsRotation = constraints != null ? constraints.rotation : 0.0f;
			return new Placement(origin, null, constraintRect, constraintsRotation);
		}

		/**
		 * Compute a new rect as a result of moving the content.
		 */
		Placement computeMove(Constraints constraints, PointF delta, PointF moveDelta) {
			return toPlacement(constraints);
		}

		/**
		 * Compute a new rect as a result of scaling the content.
		 */
		Placement computeScale(Constraints constraints, PointF focus, float factor) {
			return toPlacement(constraints);
		}
	}

	/**
	 * Corner resize handle.
	 */
	private static class ResizeHandle extends Handle {

		// Multipliers indicating which edges the handle affects.
		private int	signX;
		private int	signY;
		// Difference in size between this handle and its visible element.
		private Rect	offset;

		/**
		 * C'tor.
		 */
		ResizeHandle(int type, View view, int handleWidth, int handleHeight) {
			super(type, view);
			switch (type) {
				case HandleId.LEFT_TOP:
					signX = -1;
					signY = -1;
					break;
				case HandleId.RIGHT_TOP:
					signX = 1;
					signY = -1;
					break;
				case HandleId.LEFT_BOTTOM:
					signX = -1;
					signY = 1;
					break;
				case HandleId.RIGHT_BOTTOM:
					signX = 1;
					signY = 1;
					break;
			}
			// The hit rect grows past the handle view by handleHeight on the two outer sides and
			// by handleWidth on the two inner sides. For example, LEFT_TOP with width 10 and
			// height 20 grows by 20 left and top and by 10 right and bottom. With both values at 0
			// it matches the view.
			offset = new Rect();
			offset.left -= signX == -1 ? handleHeight : handleWidth;
			offset.top -= signY == -1 ? handleHeight : handleWidth;
			offset.right += signX == -1 ? handleWidth : handleHeight;
			offset.bottom += signY == -1 ? handleWidth : handleHeight;
			rect.left += offset.left;
			rect.top += offset.top;
			rect.right += offset.right;
			rect.bottom += offset.bottom;
		}

		/**
		 * Override to account for dimensions of hot spot.
		 */
		@Override
		final void updateRect() {
			super.updateRect();
			rect.left += offset.left;
			rect.top += offset.top;
			rect.right += offset.right;
			rect.bottom += offset.bottom;
		}

		/**
		 * Compute a new rect as a result of moving a corner handle.
		 */
		@Override
		Placement computeMove(Constraints constraints, PointF delta, PointF moveDelta) {
			if ((constraints == null) || (constraints.contentRect == null)) {
				return super.computeMove(constraints, delta, moveDelta);
			}
			
			RectF initialRect = new RectF(constraints.contentRect);
			float rotation = constraints.rotation;
			
			RectF rect = new RectF(initialRect);
			
			// Calculate position after rotating delta by initial rotation
			Matrix unrotatedMatrix = new Matrix();
			// delta is measured in parent coordinates since press. Rotating it back by the
			// press-time rotation expresses it along the content's own axes, so the dragged corner
			// follows the finger even when the view is rotated.
			unrotatedMatrix.postRotate(-rotation);
			delta = Geometry.mapPoint(unrotatedMatrix, delta);
			
			// Calculate anchor position
			PointF anchor = new PointF();
			// The anchor is the opposite corner, which stays fixed. Only the edges on the handle's
			// side move, and when the size drops below the minimum, the moving edge is pushed
			// back, not the anchored one. For example, LEFT_TOP on (0,0,100,100) with delta
			// (20,10) gives (20,10,100,100) and anchor (100,100).
			if (signX == -1) {
				anchor.x = rect.right;
				rect.left += delta.x;
				if (rect.width() < constraints.minWidth) {
					rect.left = rect.right - constraints.minWidth;
				}
			} else {
				anchor.x = rect.left;
				rect.right += delta.x;
				if (rect.width() < constraints.minWidth) {
					rect.right = rect.left + constraints.minWidth;
				}
			}
			if (signY == -1) {
				anchor.y = rect.bottom;
				rect.top += delta.y;
				if (rect.height() < constraints.minHeight) {
					rect.top = rect.bottom - constraints.minHeight;
				}
			} else {
				anchor.y = rect.top;
				rect.bottom += delta.y;
				if (rect.height() < constraints.minHeight) {
					rect.bottom = rect.top + constraints.minHeight;
				}
			}
			
			Placement placement = new Placement(constraints.pivot, anchor, Geometry.toRect(initialRect), constraints.rotation);
			// The rect is resized in unrotated coordinates. The shift then keeps the anchor in
			// place on screen once the view rotates about the new center.
			placement = transformPlacement(placement, anchor, rect, rotation);
			return placement;
		}
	}

	/**
	 * Rotation handle.
	 */
	private static final class RotateHandle extends ResizeHandle {

		private double	angle	= 0;

		/**
		 * C'tor.
		 */
		RotateHandle(int type, View view, int handleWidth, int handleHeight) {
			super(type, view, handleWidth, handleHeight);
		}

		/**
		 * Reset internal state (called on down).
		 */
		@Override
		final void reset() {
			angle = 0;
		}

		/**
		 * Computes a new rect as a result of moving a rotation handle.
		 */
		@Override
		final Placement computeMove(Constraints constraints, PointF delta, PointF ignored) {
			if ((constraints == null) || (constraints.contentRect == null)) {
				return super.computeMove(constraints, delta, ignored);
			}

			RectF rect = new RectF(constraints.contentRect);
			PointF center = new PointF(rect.centerX(), rect.centerY());

			// Compute initial and current radius from center of rect to corner.
			PointF currentPosition = constraints.pivot;
			// constraints.pivot is the current touch point and delta is the total movement since
			// press, so this recovers the press point.
			PointF initialPosition = new PointF(currentPosition.x - delta.x, currentPosition.y - delta.y);
			float initialRadius = Geometry.distance(center, initialPosition);
			float currentRadius = Geometry.distance(center, currentPosition);

			// Scale rect by ratio between the two
			float newRadius = currentRadius / initialRadius;

			Matrix originalMatrix = new Matrix();
			originalMatrix.postScale(newRadius, newRadius, center.x, center.y);
			originalMatrix.mapRect(rect);

			// Enforce the minimum size with a single uniform scale
			float scale = 1.0f;
			// scale is the largest factor needed to bring both sides up to their minimum, and 1
			// means no correction is needed. For example, a width of 50 with a minimum of 80 needs
			// 1.6.
			if (rect.width() < constraints.minWidth) {
				scale = Math.max(constraints.minWidth / rect.width(), 1.0f);
			}
			if (rect.height() < constraints.minHeight) {
				scale = Math.max(constraints.minHeight / rect.height(), scale);
			}

			if (scale > 1) {
				rect = new RectF(constraints.contentRect);
				originalMatrix.reset();
				originalMatrix.postScale(scale, scale, center.x, center.y);
				originalMatrix.mapRect(rect);
			}

			// calculate the new angle
			// dot product: (x1*x2 + y1*y2)
			// cos a = __________________
			// |v1| * |v2|
			// angle in radians
			double radiansA = Math.acos(
					((initialPosition.x - center.x) * (currentPosition.x - center.x) + (initialPosition.y - center.y) * (currentPosition.y - center.y))
							/ (initialRadius * currentRadius));
			// acos yields 0 to 180 degrees, and the divisor 3.14159265359 is pi, so this converts
			// radians to degrees; for example, radiansA of pi/2 gives 90. The arc angle is between
			// the press vector and the current vector, both measured from the rect center.
			double rotationTo = 180 * radiansA / 3.14159265359;

			// acos gives NaN when rounding pushes its argument just outside -1..1, or when a
			// radius is zero. In that case the previous move's angle picks the nearer of 0 and
			// 180.
			if (Double.isNaN(rotationTo)) {
				if ((angle < 90) || (angle > 270)) {
					rotationTo = 0;
				} else {
					rotationTo = 180;
				}
			} else if ((currentPosition.y - center.y) * (initialPosition.x - center.x) < ((initialPosition.y - center.y) * (currentPosition.x - center.x))) {
				// acos cannot tell the direction of the turn. When the cross product of the press
				// vector and the current vector has this sign, the angle is taken the other way
				// round, so 30 becomes 330.
				rotationTo = 360 - rotationTo;
			}
			// The angle is kept only so the NaN fallback has a previous value. reset() clears it
			// on every press.
			angle = rotationTo;

			// This is the angle since press plus the rotation at press, wrapped by the remainder.
			// For example, 350 + 20 = 370 gives 10. Java's remainder keeps the sign of the
			// dividend.
			float newAngle = (float) (rotationTo + constraints.rotation) % 360;

			// Snap angle to 45 degrees
			float snapBase = 45.0f;
			// Angles within 5 degrees of a multiple of 45 snap onto it. For example, 93 has error
			// 3 and becomes 90, and 42 has error 42 (at least 40), so it gains 3 and becomes 45.
			// angle gets the same correction so the NaN fallback sees the snapped value.
			float snapError = newAngle % snapBase;
			if (snapError <= 5) {
				newAngle -= snapError;
				angle -= snapError;
			} else if (snapError >= snapBase - 5) {
				float diff = snapBase - snapError;
				angle += diff;
				newAngle = (newAngle + diff) % 360;
			}

			Placement placement = new Placement(constraints.pivot, center, Geometry.toRect(rect), newAngle);
			return placement;
		}
	}

	/**
	 * Content scale/rotation handle.
	 */
	private static final class ContentHandle extends Handle {

		private Matrix originalMatrix = new Matrix();

		/**
		 * C'tor.
		 */
		ContentHandle(int type, View view) {
			super(type, view);
		}

		@Override
		public final void reset() {
			// The matrix accumulates every step of one gesture and is applied to the press-time
			// rect, so it must start from identity on each press.
			originalMatrix.reset();
		}

		/**
		 * Compute a new rect as a result of moving the content.
		 */
		@Override
		final Placement computeMove(Constraints constraints, PointF ignored, PointF moveDelta) {
			if ((constraints == null) || (constraints.contentRect == null)) {
				return super.computeMove(constraints, ignored, moveDelta);
			}
			RectF rect = new RectF(constraints.contentRect);
			// moveDelta is only the step since the last event. Adding it to the matrix makes the
			// total equal the sum of the steps, measured against the press-time rect.
			originalMatrix.postTranslate(moveDelta.x, moveDelta.y);
			originalMatrix.mapRect(rect);
			Placement placement = new Placement(constraints.pivot, null, Geometry.toRect(rect), constraints.rotation);
			return placement;
		}

		/**
		 * Compute a new rect as a result of scaling/rotating the content.
		 */
		@Override
		final Placement computeScale(Constraints constraints, PointF focus, float factor) {
			if ((constraints == null) || (constraints.contentRect == null)) {
				return super.computeScale(constraints, focus, factor);
			}

			RectF rect = new RectF(constraints.contentRect);
			// ScaleGestureDetector's factor is relative to the previous event. Accumulating it
			// gives the total scale since press.
			originalMatrix.postScale(factor, factor, focus.x, focus.y);
			originalMatrix.mapRect(rect);

			// Enforce the minimum size with a single uniform scale
			float scale;
			if (rect.width() < constraints.minWidth) {
				scale = Math.max(constraints.minWidth / rect.width(), 1.0f);
			} else {
				scale = 1.0f;
			}
			if (rect.height() < constraints.minHeight) {
				scale = Math.max(constraints.minHeight / rect.height(), scale);
			}
			
			if (scale > 1) {
				rect = new RectF(constraints.contentRect);
				// The correction goes into the matrix as well, so later scale events start from
				// the corrected size.
				originalMatrix.postScale(scale, scale, focus.x, focus.y);
				originalMatrix.mapRect(rect);
			}

			Placement placement = new Placement(constraints.pivot, focus, Geometry.toRect(rect), constraints.rotation);
			return placement;
		}
	}

	/**
	 * Pending placement info for keeping track of placement during drag/scale operations.
	 */
	private Placement	pendingPlacement;
	/**
	 * Pressed point (prior to move).
	 */
	private PointF					pressPoint;
	/**
	 * Last point seen.
	 */
	private PointF					lastPoint;
	/**
	 * Id of the pointer that drives the drag, or -1.
	 */
	private int activePointerId = -1;
	/**
	 * The view rotation at press time.
	 */
	private float					startRotation;

	/**
	 * The layout rect at press time.
	 */
	private Rect		contentRect;
	
	/**
	 * The content view.
	 */
	private View					contentView;
	/**
	 * The rotation handles and resize handles. 
	 */
	private ArrayList<Handle>		handles			= new ArrayList<Handle>();
	/**
	 * The width of a handle.
	 */
	private int						handleWidth		= 0;												
	/**
	 * The height of a handle.
	 */
	private int						handleHeight	= 0;
	/**
	 * The currently active handle.
	 */
	private Handle					activeHandle;
	/**
	 * The behavior of an upper-left handle.
	 */
	private ResizeMode				leftTopMode;
	/**
	 * The behavior of an upper-right handle.
	 */
	private ResizeMode				rightTopMode;
	/**
	 * The behavior of a lower-left handle.
	 */
	private ResizeMode				leftBottomMode;
	/**
	 * The behavior of a lower-right handle.
	 */
	private ResizeMode				rightBottomMode;
	/**
	 * Whether the content handle is pressed.
	 */
	private boolean					contentActive	= false;
	/**
	 * The inner view containing the content and the control points.
	 */
	private View innerView;
	/**
	 * The content container, sized and padded to match the content.
	 */
	private ViewGroup contentContainer;
	/**
	 * The action listener.
	 */
	private ActionListener			listener;
	/**
	 * Detects standard gestures (scrolling primarily).
	 */
	private GestureDetector			gestureDetector;
	/**
	 * Detects scale/rotation gestures.
	 */
	private ScaleGestureDetector	scaleDetector;
	/**
	 * The current state of the view.
	 */
	int								mode			= DragState.IDLE;

	/**
	 * C'tor.
	 */
	public ResizableView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	/**
	 * C'tor.
	 */
	public ResizableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	/**
	 * C'tor.
	 */
	public ResizableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ResizableView);

		handleWidth = typedArray.getDimensionPixelSize(R.styleable.ResizableView_rvHandleWidth, 0);
		handleHeight = typedArray.getDimensionPixelSize(R.styleable.ResizableView_rvHandleHeight, 0);

		leftTopMode = ResizeMode.fromValue(typedArray.getInt(R.styleable.ResizableView_rvLeftTopMode, ResizeMode.NONE.value));
		rightTopMode = ResizeMode.fromValue(typedArray.getInt(R.styleable.ResizableView_rvRightTopMode, ResizeMode.NONE.value));
		leftBottomMode = ResizeMode.fromValue(typedArray.getInt(R.styleable.ResizableView_rvLeftBottomMode, ResizeMode.NONE.value));
		rightBottomMode = ResizeMode.fromValue(typedArray.getInt(R.styleable.ResizableView_rvRightBottomMode, ResizeMode.NONE.value));

		int innerLayoutId = typedArray.getResourceId(R.styleable.ResizableView_rvInnerLayout, R.layout.layout_resizable_view);
		View view = inflate(context, innerLayoutId, null);
		addView(view);
		innerView = view;

		contentContainer = (ViewGroup) findViewById(R.id.view_auto_resize);
		if (contentContainer != null) {
			int padding = typedArray.getDimensionPixelSize(R.styleable.ResizableView_rvContentPadding, 0);
			contentContainer.setPadding(padding, padding, padding, padding);
		}

		int contentViewId = typedArray.getResourceId(R.styleable.ResizableView_rvContentView, 0);
		if (contentViewId != 0) {
			contentView = inflate(context, contentViewId, null);
		}

		scaleDetector = new ScaleGestureDetector(context, new ScaleHandler());
		gestureDetector = new GestureDetector(context, new GestureHandler());

		// All attributes are read before the array is recycled.
		typedArray.recycle();

		this.setOnTouchListener(new TouchHandler());
	}

	/**
	 * Set the action listener.
	 */
	public void setOnActionListener(ActionListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (contentView != null) {
			setupContentView(contentView);
		}
		// Corners are added before the content, so a point over both picks the corner in
		// findHandleAt. Android calls this only for views inflated from XML, and handles are
		// created nowhere else.
		handles.clear();
		addHandle(HandleId.LEFT_TOP, leftTopMode, R.id.control_point_corner_left_top);
		addHandle(HandleId.RIGHT_TOP, rightTopMode, R.id.control_point_corner_right_top);
		addHandle(HandleId.LEFT_BOTTOM, leftBottomMode, R.id.control_point_corner_left_bottom);
		addHandle(HandleId.RIGHT_BOTTOM, rightBottomMode, R.id.control_point_corner_right_bottom);
		int type = HandleId.CONTENT;
		ViewGroup targetView = contentContainer;
		if (targetView != null) {
			ContentHandle handle = new ContentHandle(type, targetView);
			handles.add(handle);
		}
	}

	/**
	 * Get the X coordinate of the top-left corner of the content within the outer view.
	 */
	public int getContentX() {
		// This uses the unrotated layout position.
		return getLeft() + getContentPaddingWidth();
	}

	/**
	 * Get the Y coordinate of the top-left corner of the content within the outer view.
	 */
	public int getContentY() {
		return getTop() + getContentPaddingHeight();
	}

	/**
	 * Get the content view width.
	 */
	public int getContentWidth() {
		return (contentView == null) ? 0 : contentView.getWidth();
	}

	/**
	 * Get the content view height.
	 */
	public int getContentHeight() {
		return (contentView == null) ? 0 : contentView.getHeight();
	}

	/**
	 * Set the content view.
	 */
	public void setContentView(View contentView) {
		this.contentView = contentView;
		setupContentView(contentView);
	}

	/**
	 * Clear the previous content view and add the specified view.
	 */
	private void setupContentView(View view) {
		if (contentContainer != null) {
			contentContainer.removeAllViewsInLayout();
			if (view != null) {
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				contentContainer.addView(view, lp);
			}
		}
	}

	/**
	 * Get the total width of the inside padding, including padding set in the inner view and in the content.
	 */
	public int getContentPaddingWidth() {
		int innerViewPaddingLeft = (innerView != null) ? innerView.getPaddingLeft() : 0;
		int contentPaddingLeft = contentContainer != null ? contentContainer.getPaddingLeft() : 0;
		// contentContainer must be non-null here. The total sums this view's padding, the inner
		// view's padding, the container's margin (or its left edge minus the inner padding) and
		// the container's padding.
		ViewGroup.LayoutParams lp = contentContainer.getLayoutParams();
		int leftMargin = (lp != null) && (lp instanceof MarginLayoutParams) ? ((MarginLayoutParams) lp).leftMargin : contentContainer.getLeft()
				- innerViewPaddingLeft;
		return getPaddingLeft() + innerViewPaddingLeft + leftMargin + contentPaddingLeft;
	}

	/**
	 * Get the total height of the inside padding, including padding set in the inner view and in the content.
	 */
	public int getContentPaddingHeight() {
		int innerViewPaddingTop = (innerView != null) ? innerView.getPaddingTop() : 0;
		int contentPaddingTop = contentContainer != null ? contentContainer.getPaddingTop() : 0;
		ViewGroup.LayoutParams lp = contentContainer.getLayoutParams();
		int topMargin = (lp != null) && (lp instanceof MarginLayoutParams) ? ((MarginLayoutParams) lp).topMargin : contentContainer.getTop()
				- innerViewPaddingTop;
		return getPaddingTop() + innerViewPaddingTop + topMargin + contentPaddingTop;
	}

	/**
	 * Create a new rect with the same bounds as the specified view as laid out.
	 */
	public static Rect toRect(View view) {
		return view == null ? new Rect() : new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}

	/**
	 * Add a new corner handle.
	 */
	private void addHandle(int type, ResizeMode mode, int id) {
		View view = findViewById(id);
		if (view != null) {
			int width = handleWidth;
			int height = handleHeight;
			Handle handle;
			switch (mode) {
				case ROTATE:
					handle = new RotateHandle(type, view, width, height);
					break;
				case RESIZE:
					handle = new ResizeHandle(type, view, width, height);
					break;
				default:
					handle = new Handle(type, view);
					break;
			}
			handles.add(handle);
		}
	}

	/**
	 * Return the first handle that contains the specified point, or null if none does.
	 */
	private Handle findHandleAt(PointF pt) {
		// The first match wins, so list order decides overlaps.
		Iterator<Handle> it = handles.iterator();
		Handle handle = null;
		while (it.hasNext()) {
			handle = it.next();
			if (handle.contains(pt)) {
				break;
			}
			handle = null;
		}
		return handle;
	}

	/**
	 * Update handle geometry to correspond to the new layout.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Handles capture their bounds when created, before any layout, so their rects are
		// refreshed after each pass.
		for (Handle handle : handles) {
			handle.updateRect();
		}
	}

	/**
	 * Get the centroid (the average position) of the pointers, excluding the one being removed if the action is
	 * pointer-up.
	 */
	private static PointF centroid(MotionEvent event) {
		float x = 0;
		float y = 0;

		// On ACTION_POINTER_UP the lifting pointer is still in the event, so it is skipped and the
		// count lowered. For example, pointers at (0,0), (10,0) and (20,0) with index 2 lifting
		// give (5,0). A pointer-up always leaves at least one pointer, so the count stays above 0.
		boolean isPointerUpAction = MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_POINTER_UP;

		int pointerIndexToRemove = isPointerUpAction ? MotionEventCompat.getActionIndex(event) : -1;
		int count = MotionEventCompat.getPointerCount(event);
		for (int i = 0; i < count; i++) {
			if (pointerIndexToRemove == i) {
				continue;
			}
			x += MotionEventCompat.getX(event, i);
			y += MotionEventCompat.getY(event, i);
		}
		if (isPointerUpAction) {
			count--;
		}
		return new PointF(x / count, y / count);
	}

	/**
	 * Get the location of the specified point after applying the rotation.
	 * 
	 * @param rect
	 *            the rect without the rotation applied.
	 * @param pt
	 *            the point, which is assumed to be without the rotation applied.
	 * @param rotation
	 *            the rotation in degrees.
	 */
	private static PointF rotatePoint(Rect rect, PointF pt, float rotation) {
		if (pt == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// pt is in this view's local, unrotated coordinates. Adding the rect's origin moves it
		// into the parent, and rotating about the rect center gives its true position there. For
		// example, rect (100,100,200,200), pt (0,50) and 90 degrees give (150,100).
		float[] pts = new float[] { rect.left + pt.x, rect.top + pt.y };
		matrix.postRotate(rotation, rect.centerX(), rect.centerY());
		matrix.mapPoints(pts);
		return new PointF(pts[0], pts[1]);
	}

	/**
	 * Set the active handle to the specified value.
	 */
	private void setActiveHandle(Handle handle) {
		// Deselect the old handle
		setHandleSelected(activeHandle, false);

		// Set the new handle
		setHandleSelected(handle, true);

		activeHandle = handle;
		// A new press clears state that the handle accumulated during the last gesture.
		if (activeHandle != null) {
			activeHandle.reset();
		}
	}

	/**
	 * Set the selected state of the handle's view.
	 */
	private static void setHandleSelected(Handle handle, boolean selected) {
		if (handle != null) {
			handle.view.setSelected(selected);
		}
	}

	/**
	 * Build constraints for the specified anchor, based on the state saved at press time.
	 */
	private Constraints buildConstraints(PointF anchor) {
		Rect rect = measureRect(this);
		int myMinWidth = 0;
		int myMinHeight = 0;
		if (contentContainer != null) {
			int paddingWidth = getContentPaddingWidth();
			int paddingHeight = getContentPaddingHeight();
			// The minimum is at least twice the padding per axis, so the content rect, inset by
			// that padding on each side, never gets a negative size. For example, padding 12 gives
			// 24.
			myMinWidth = Math.max(getMinimumWidth(), paddingWidth * 2);
			myMinHeight = Math.max(getMinimumHeight(), paddingHeight * 2);
		}
		Constraints constraints = new Constraints(anchor, contentRect, rect, startRotation, myMinWidth, myMinHeight);
		return constraints;
	}

	/**
	 * Get a rect for the specified view from its layout params.
	 */
	private static Rect measureRect(View view) {
		Rect rect;
		if (view == null) {
			rect = new Rect();
		} else {
			// The rect is built from layout params, not the last layout pass, so it reflects
			// params set but not yet laid out. lp must be non-null.
			ViewGroup.LayoutParams lp = view.getLayoutParams();

			ViewParent parent = view.getParent();
			int width;
			switch (lp.width) {
				case LayoutParams.MATCH_PARENT:
					width = parent instanceof View ? ((View) parent).getWidth() : view.getWidth();
					break;
				case LayoutParams.WRAP_CONTENT:
					width = view.getWidth();
					break;
				default:
					width = lp.width;
					break;
			}
			int height;
			switch (lp.height) {
				case LayoutParams.MATCH_PARENT:
					height = parent instanceof View ? ((View) parent).getHeight() : view.getHeight();
					break;
				case LayoutParams.WRAP_CONTENT:
					height = view.getHeight();
					break;
				default:
					height = lp.height;
					break;
			}

			int leftMargin;
			int topMargin;
			if ((lp instanceof MarginLayoutParams)) {
				MarginLayoutParams marginParams = (MarginLayoutParams) lp;
				leftMargin = marginParams.leftMargin;
				topMargin = marginParams.topMargin;
			} else {
				leftMargin = view.getLeft();
				topMargin = view.getTop();
			}

			rect = new Rect(leftMargin, topMargin, leftMargin + width, topMargin + height);
		}
		return rect;
	}

	private Rect getViewLayoutRect() {
		Rect rect = measureRect(this);
		return rect;
	}

	/**
	 * Copy constraints.
	 */
	private static Constraints copyConstraints(Constraints constraints) {
		Constraints clone = null;
		try {
			// A null argument throws NullPointerException. The catch is never reached because the
			// class is Cloneable.
			clone = (Constraints) constraints.clone();
		} catch (CloneNotSupportedException cloneNotSupported) {
			// Constraints implements Cloneable.
		}
		return clone;
	}

	/**
	 * Copy a placement.
	 */
	public static Placement copyPlacement(Placement placement) {
		Placement clone = null;
		try {
			clone = (Placement) placement.clone();
		} catch (CloneNotSupportedException cloneNotSupported) {
			// Placement implements Cloneable.
		}
		return clone;
	}

	/**
	 * Transform the specified placement to the new rect and rotation.
	 */
	public static Placement transformPlacement(Placement placement, PointF anchor, RectF rectF, float rotation) {
		Rect srcRect = placement.rect;
		RectF boundsF = srcRect != null ? new RectF(srcRect) : null;
		placement = copyPlacement(placement);
		// The parameter names are swapped on purpose: alignPoint's rectF receives the old
		// placement rect and its boundsF receives the new rect, so the old center is the one
		// rotated about first.
		anchor = Geometry.alignPoint(anchor, boundsF, rectF, rotation);
		rectF = Geometry.alignRect(boundsF, rectF, rotation);
		placement.anchor = anchor;
		placement.rect = Geometry.toRect(rectF);
		placement.rotation = rotation;
		return placement;
	}

	/**
	 * Calculate placement of the content within the inner view, based on the specified rectangle, adjusted due to the
	 * padding set in the content container.
	 */
	private Placement insetPlacement(int handle, Placement placement) {
		Placement result;
		if ((contentContainer == null) || (placement == null)) {
			result = null;
		} else {
			int paddingWidth = getContentPaddingWidth();
			int paddingHeight = getContentPaddingHeight();
			result = copyPlacement(placement);
			if (result.rect != null) {
				result.rect.inset(paddingWidth, paddingHeight);
			}
			PointF anchor = result.anchor;
			if (anchor != null) {
				switch (handle) {
					case HandleId.LEFT_TOP:
						anchor.offset(-paddingWidth, -paddingHeight);
						break;
					case HandleId.RIGHT_TOP:
						anchor.offset(paddingWidth, -paddingHeight);
						break;
					case HandleId.LEFT_BOTTOM:
						anchor.offset(-paddingWidth, paddingHeight);
						break;
					case HandleId.RIGHT_BOTTOM:
						anchor.offset(paddingWidth, paddingHeight);
						break;
				}
			}
		}
		return result;
	}

	/**
	 * Return the result of calculating the size of the inner view based on the specified rectangle in content, adjusted
	 * due to the padding set in the content container.
	 */
	private Placement outsetPlacement(int handle, Placement content) {
		Placement result;
		if ((contentContainer == null) || (content == null)) {
			result = null;
		} else {
			int paddingWidth = getContentPaddingWidth();
			int paddingHeight = getContentPaddingHeight();
			result = copyPlacement(content);
			if (result.rect != null) {
				result.rect.inset(-paddingWidth, -paddingHeight);
			}
			PointF anchor = result.anchor;
			if (anchor != null) {
				switch (handle) {
					case HandleId.LEFT_TOP:
						anchor.offset(paddingWidth, paddingHeight);
						break;
					case HandleId.RIGHT_TOP:
						anchor.offset(-paddingWidth, paddingHeight);
						break;
					case HandleId.LEFT_BOTTOM:
						anchor.offset(paddingWidth, -paddingHeight);
						break;
					case HandleId.RIGHT_BOTTOM:
						anchor.offset(-paddingWidth, -paddingHeight);
						break;
				}
			}
		}
		return result;
	}

	/**
	 * Return true if the constraints and the specified placement match.
	 */
	private static boolean sameBounds(Constraints constraints, Placement placement) {
		if ((constraints == null) && (placement == null)) {
			return true;
		}
		if ((constraints == null) || (placement == null)) {
			return false;
		}
		Rect constraintRect = constraints.limitRect;
		Rect placementRect = placement.rect;
		// Two null rects count as different, so updatePlacement still runs. The rotation is
		// compared exactly.
		if (((constraintRect == null) ^ (placementRect == null)) || ((constraintRect == null) && (placementRect == null))) {
			return false;
		}
		if ((constraintRect == null) || !constraintRect.equals(placementRect)) {
			return false;
		}
		if (constraints.rotation != placement.rotation) {
			return false;
		}
		return true;
	}

	/**
	 * Update the position in the layout parameters.
	 */
	private boolean applyPosition(ViewGroup.LayoutParams params, Constraints constraints, Placement placement) {
		boolean changed = false;
		if (placement != null) {
			Rect oldRect = constraints != null ? constraints.limitRect : null;
			Rect newRect = placement.rect;
			// newRect must be non-null whenever a placement is given. Margins are used when the
			// layout params support them; otherwise the view edges are set directly.
			if (((oldRect == null) || (oldRect.left != newRect.left) || (oldRect.top != newRect.top))) {
				if (params instanceof MarginLayoutParams) {
					MarginLayoutParams child = (MarginLayoutParams) params;
					child.leftMargin = newRect.left;
					child.topMargin = newRect.top;
				} else {
					setLeft(newRect.left);
					setTop(newRect.top);
				}
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Update the size in the layout parameters.
	 */
	private static boolean applySize(ViewGroup.LayoutParams params, Constraints constraints, Placement placement) {
		boolean changed = false;
		if (placement == null) {
			return false;
		} else {
			Rect oldRect = constraints != null ? constraints.limitRect : null;
			Rect newRect = placement.rect;
			if (((oldRect == null) || (oldRect.width() != newRect.width()) || (oldRect.height() != newRect.height()))) {
				// params must be non-null.
				params.width = newRect.width();
				params.height = newRect.height();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Apply the rotation of the placement.
	 */
	private boolean applyRotation(Placement placement) {
		boolean changed = false;
		if (placement == null) {
			return false;
		} else {
			// The rotation is set even when it is unchanged.
			setRotation(placement.rotation);
			changed = true;
		}
		return changed;
	}

	/**
	 * Apply the new content rect.
	 */
	private Placement updatePlacement(int dragState, int handle, Constraints inRect, Placement newPlacement) {
		ViewGroup.LayoutParams params = getLayoutParams();
		Placement modifiedPlacement = null;
		// The listener sees the content rect inside the container padding. Its answer is expanded
		// back to the layout rect before it is applied.
		if ((!sameBounds(inRect, newPlacement)) && (contentContainer != null)) {
			Constraints myConstraints = null;
			if ((contentContainer != null) && (inRect != null)) {
				int paddingWidth = getContentPaddingWidth();
				int paddingHeight = getContentPaddingHeight();
				myConstraints = copyConstraints(inRect);
				if (myConstraints.contentRect != null) {
					myConstraints.contentRect.inset(paddingWidth, paddingHeight);
				}
				if (myConstraints.limitRect != null) {
					myConstraints.limitRect.inset(paddingWidth, paddingHeight);
				}
				// The minimum shrinks only when it exceeds the padding, so it never becomes zero
				// or negative.
				if (myConstraints.minWidth > paddingWidth) {
					myConstraints.minWidth -= paddingWidth;
				}
				if (myConstraints.minHeight > paddingHeight) {
					myConstraints.minHeight -= paddingHeight;
				}
			}
			if (listener != null) {
				modifiedPlacement = listener.resolvePlacement(contentView, handle, myConstraints, insetPlacement(handle, newPlacement));
			}
			// A null answer from the listener keeps the computed placement.
			if (modifiedPlacement != null) {
				newPlacement = outsetPlacement(handle, modifiedPlacement);
			}
			if (!sameBounds(inRect, newPlacement)) {
				// Position and size are written first, with a single setLayoutParams call, and the
				// rotation is set after them.
				boolean changed = applyPosition(params, inRect, newPlacement);
				changed = applySize(params, inRect, newPlacement) ? true : changed;
				if (changed) {
					this.setLayoutParams(params);
				}
				applyRotation(newPlacement);
				if (listener != null) {
					// The listener receives its own returned placement, which may be null, not the
					// applied one.
					listener.onPlacementChanged(dragState, handle, modifiedPlacement);
				}
			}
		}
		return newPlacement;
	}

	/**
	 * Finish the end-of-gesture placement.
	 */
	private Placement finishPlacement(int handle, Placement newPlacement) {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Nothing is applied without a listener.
		if ((contentContainer != null) && (newPlacement != null) && (listener != null)) {
			Placement insetPlacement = insetPlacement(handle, newPlacement);
			if (insetPlacement != null) {
				newPlacement = outsetPlacement(handle, insetPlacement);
			}
			// Null constraints force position and size to be written even when they match the
			// current layout.
			boolean changed = applyPosition(params, null, newPlacement);
			changed = applySize(params, null, newPlacement) ? true : changed;
			if (changed) {
				this.setLayoutParams(params);
			}
			applyRotation(newPlacement);
			if (listener != null) {
				listener.onInteractionStart();
			}
		}
		return newPlacement;
	}

	/**
	 * Set the content bounds and rotation explicitly and fire a placement event.
	 */
	public final void layoutContent(Rect rect, float rotation) {
		int dragState = DragState.IDLE;
		int handle = HandleId.CONTENT;
		Rect targetRect = measureRect(this);
		int newMinWidth = 0;
		int newMinHeight = 0;
		if (contentContainer != null) {
			int paddingWidth = getContentPaddingWidth();
			int paddingHeight = getContentPaddingHeight();
			newMinWidth = Math.max(getMinimumWidth(), paddingWidth * 2);
			newMinHeight = Math.max(getMinimumHeight(), paddingHeight * 2);
		}
		// The current layout rect serves as both the press-time and the current rect, so rect is
		// compared and applied in layout coordinates.
		Constraints constraints = new Constraints(null, targetRect, targetRect, getRotation(), newMinWidth, newMinHeight);
		Placement placement = new Placement(null, null, new Rect(rect), rotation);
		placement = updatePlacement(dragState, handle, constraints, placement);
		dragState = DragState.IDLE;
		finishPlacement(handle, placement);
	}

	/**
	 * Scale gestures on the content.
	 */
	private final class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * Scale the content.
		 */
		@Override
		public final boolean onScale(ScaleGestureDetector detector) {
			boolean consumeScale = activeHandle instanceof ContentHandle;
			if (consumeScale) {
				PointF focus = new PointF(detector.getFocusX(), detector.getFocusY());
				// The focus is mapped into parent coordinates, like the drag points.
				PointF newFocus = rotatePoint(getViewLayoutRect(), focus, getRotation());
				float factor = detector.getScaleFactor();
				// ROTATING is what ACTION_UP checks to commit the pending scale.
				mode = DragState.ROTATING;
				Constraints constraints = buildConstraints(newFocus);
				Placement placement = activeHandle.computeScale(constraints, newFocus, factor);
				pendingPlacement = updatePlacement(mode, activeHandle.getType(), constraints, placement);
			}
			return consumeScale;
		}

		/**
		 * Scaling begins.
		 */
		@Override
		public final boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning false makes the detector ignore the gesture unless the content, not a
			// corner, was pressed.
			boolean isInteresting = activeHandle instanceof ContentHandle;
			if (isInteresting) {
				mode = DragState.SCALING;
			}
			return isInteresting;
		}

		/**
		 * Scaling ends.
		 */
		@Override
		public final void onScaleEnd(ScaleGestureDetector detector) {
			if ((mode == DragState.SCALING) || (mode == DragState.ROTATING)) {
				super.onScaleEnd(detector);
			}
		}
	}

	/**
	 * Other gestures (specifically, tap down/up and scrolling).
	 */
	private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Press: pick the handle under the pointers and record the start state.
		 */
		@Override
		public final boolean onDown(MotionEvent event) {
			boolean clickHandled = false;
			PointF point = centroid(event);
			Handle handle = findHandleAt(point);
			if (handle != null) {
				contentRect = measureRect(ResizableView.this);
				startRotation = getRotation();
				// Points are kept in parent coordinates, which do not change as the view moves or
				// rotates, so later deltas against pressPoint stay consistent during the drag.
				pressPoint = rotatePoint(contentRect, point, startRotation);
				lastPoint = pressPoint;
				activePointerId = MotionEventCompat.getPointerId(event, 0);
				setActiveHandle(handle);
				if (activeHandle != null) {
					activeHandle.reset();
				}
				contentActive = handle instanceof ContentHandle;
				// ACTION_UP and ACTION_CANCEL reset the mode to IDLE, so a new press starts as
				// PRESSED.
				if ((mode != DragState.DRAGGING) && (mode != DragState.ROTATING)) {
					mode = DragState.PRESSED;
				}
				clickHandled = true;
				invalidate();
			}
			return clickHandled;
		}

		@Override
		public final boolean onSingleTapConfirmed(MotionEvent event) {
			boolean consumed = true;
			int pointerIndex = MotionEventCompat.getActionIndex(event);
			boolean isOurGesture = (pointerIndex != -1) && (mode != DragState.DRAGGING) && (mode != DragState.ROTATING);
			if (isOurGesture) {
				PointF point = new PointF(MotionEventCompat.getX(event, pointerIndex), MotionEventCompat.getY(event, pointerIndex));
				Handle handle = findHandleAt(point);
				// The tap point is in local coordinates, the same space as the handle rects. The
				// listener's return value is ignored, and the tap counts as consumed whenever a
				// listener exists.
				if ((handle != null) && (handle.getType() == HandleId.RIGHT_TOP)) {
					if (listener != null) {
						listener.onRotateHandleTapped();
					} else {
						consumed = false;
					}
				} else if ((handle != null) && (handle.getType() == HandleId.LEFT_TOP)) {
					if (listener != null) {
						listener.onResizeHandleTapped();
					} else {
						consumed = false;
					}
				} else if ((handle instanceof ContentHandle) && (listener != null)) {
					listener.onContentTapped();
				} else {
					consumed = false;
				}
			} else {
				consumed = false;
			}
			return consumed;
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean moved = false;
			if (contentActive) {
				if (!scaleDetector.isInProgress()) {
					if ((activePointerId != -1) && (MotionEventCompat.findPointerIndex(e2, activePointerId) != -1)) {
						mode = DragState.DRAGGING;
						PointF point = centroid(e2);
						// Translate into cartesian coordinates before asking resizable object to figure out how to
						// interpret.
						PointF transformedPoint = rotatePoint(measureRect(ResizableView.this), point, getRotation());
						Constraints constraints = buildConstraints(transformedPoint);
						PointF totalDelta = new PointF(transformedPoint.x - pressPoint.x, transformedPoint.y - pressPoint.y);
						PointF stepDelta = new PointF(transformedPoint.x - lastPoint.x, transformedPoint.y - lastPoint.y);
						Placement placement = activeHandle.computeMove(constraints, totalDelta, stepDelta);
						pendingPlacement = updatePlacement(mode, activeHandle.getType(), constraints, placement);
						moved = true;
						lastPoint = transformedPoint;
					}
				}
			}
			return moved;
		}
	}

	/**
	 * Touch event handler for both drag and move events.
	 * 
	 * @see ScaleHandler
	 */
	private final class TouchHandler implements OnTouchListener {

		// Ends the gesture's handle, content, rotation and mode state; ACTION_UP and
		// ACTION_CANCEL both end with it.
		private void clearGesture() {
			setActiveHandle(null);
			contentActive = false;
			startRotation = 0;
			lastPoint = null;
			mode = DragState.IDLE;
		}

		/**
		 * Track the pointers and pass the event to the gesture detectors.
		 */
		@Override
		public final boolean onTouch(View view, MotionEvent event) {
			boolean consumed = false;
			switch (MotionEventCompat.getActionMasked(event)) {
				case MotionEvent.ACTION_UP:
					// The mode and handle are captured before the state is cleared, because
					// finishPlacement needs them afterwards.
					int upDragState = mode;
					int upHandle = activeHandle != null ? activeHandle.getType() : HandleId.NONE;
					clearGesture();
					// Only DRAGGING and ROTATING commit. A scale gesture sets ROTATING in onScale,
					// so a scale counts here too.
					if (((upDragState == DragState.DRAGGING) || (upDragState == DragState.ROTATING)) && (pendingPlacement != null)) {
						finishPlacement(upHandle, pendingPlacement);
					}
					pendingPlacement = null;
					invalidate();
					activePointerId = -1;
					break;
				case MotionEvent.ACTION_MOVE: {
					// A content drag is handled by GestureHandler.onScroll. This branch moves
					// corner handles only. Without a pressed handle, activePointerId is -1 and the
					// move is ignored.
					if (contentActive || scaleDetector.isInProgress()) {
						break; // Handled elsewhere.
					}
					if ((activePointerId == -1) || (MotionEventCompat.findPointerIndex(event, activePointerId) == -1)) {
						break;
					}
					mode = DragState.DRAGGING;
					PointF point = centroid(event);
					// Translate into cartesian coordinates before asking resizable object to figure out how to
					// interpret.
					PointF transformedPoint = rotatePoint(measureRect(ResizableView.this), point, getRotation());
					Constraints constraints = buildConstraints(transformedPoint);
					PointF totalDelta = new PointF(transformedPoint.x - pressPoint.x, transformedPoint.y - pressPoint.y);
					PointF stepDelta = new PointF(transformedPoint.x - lastPoint.x, transformedPoint.y - lastPoint.y);
					Placement placement = activeHandle.computeMove(constraints, totalDelta, stepDelta);
					pendingPlacement = updatePlacement(mode, activeHandle.getType(), constraints, placement);
					lastPoint = transformedPoint;
				}
					break;
				case MotionEvent.ACTION_CANCEL:
					// The gesture is dropped without committing the pending placement.
					clearGesture();
					pendingPlacement = null;
					activePointerId = -1;
					invalidate();
					// Consumed without passing it to the gesture detectors.
					return true;
				case MotionEvent.ACTION_POINTER_UP:
					PointF point = centroid(event);
					// Lifting a finger shifts the centroid. Re-basing lastPoint here keeps that
					// jump out of the next step delta.
					lastPoint = rotatePoint(measureRect(ResizableView.this), point, getRotation());
					int upIndex = MotionEventCompat.getActionIndex(event);
					int pointerId = MotionEventCompat.getPointerId(event, upIndex);
					// Hand the drag over to another pointer if the active one went up.
					if (pointerId == activePointerId) {
						int pointerCount = MotionEventCompat.getPointerCount(event);
						int newPointerId = -1;
						for (int i = 0; i < pointerCount; i++) {
							if (i != upIndex) {
								newPointerId = MotionEventCompat.getPointerId(event, i);
								if (newPointerId != -1) {
									break;
								}
							}
						}
						if ((newPointerId != -1) && (MotionEventCompat.findPointerIndex(event, newPointerId) != -1)) {
							activePointerId = newPointerId;
						}
					}
					break;
				default:
					break;
			}
			// now pass the event to the gesture detectors
			consumed = scaleDetector.onTouchEvent(event);
			// The scale detector has already seen this event, so isInProgress is current when
			// onScroll checks it.
			consumed = gestureDetector.onTouchEvent(event) || consumed;
			return consumed;
		}
	}
}
