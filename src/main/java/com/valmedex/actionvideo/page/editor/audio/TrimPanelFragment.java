/*
 * Lets the user choose a trimmed in/out range, in microseconds, for one clip. The range can be set
 * by dragging the two trim handles, by touching the clip area to move the playhead, or by marking
 * in/out at the playhead. Touches and handle drags clamp the times, update startTime, endTime and
 * playheadTime, and send seeks to the host Callback; while linked they also report the range
 * through onRangeChanged. Position and pause events from the host come back through trimListener,
 * and a pause can move a selected handle. The clip width is only known after the first layout, so
 * scaler setup and trim view refreshes wait in pendingTasks until the layout listener runs them.
 * The clip itself is written only by applyTrim, after up to two confirmation dialogs.
 */
package com.valmedex.actionvideo.page.editor.audio;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torletro.util.DebugUtil;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.page.editor.BaseEditorFragment;
import com.valmedex.actionvideo.page.editor.EditorState;
import com.valmedex.actionvideo.page.editor.EditorStateAdapter;
import com.valmedex.actionvideo.page.editor.HelpScreen;
import com.valmedex.actionvideo.page.editor.PlaybackListener;
import com.valmedex.actionvideo.page.editor.PlaybackListenerAdapter;
import com.valmedex.actionvideo.page.overlay.FadeOverlay;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.util.AnalyticsEvent;
import com.valmedex.actionvideo.util.AnalyticsParam;
import com.valmedex.actionvideo.util.DialogAnalytics;
import com.valmedex.actionvideo.util.DurationBucket;
import com.valmedex.actionvideo.widget.AlertDialogs;
import com.valmedex.actionvideo.widget.ClipContainerView;
import com.valmedex.actionvideo.widget.ClipThumbnailHostView;
import com.valmedex.actionvideo.widget.DisplayScale;
import com.valmedex.actionvideo.widget.TrimView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import slow.actionvideo.slowmotion.R;

public final class TrimPanelFragment extends BaseEditorFragment
{
	/**
	 * Null until the first layout runs scalerSetup; updateLabels checks it to choose between
	 * refreshing the trim view now and queueing the refresh.
	 */
	private DisplayScale scaler;

	Callback callback;

	/**
	 * Upper bound for minDuration, which drops to the clip length for shorter clips.
	 */
	private final long minDurationUs = 1_000_000L; // 1s as min

	private MediaClip2 clip;
	private TextView inLabel;
	private TextView outLabel;
	private TextView durationLabel;
	private TextView indicatorLabel;
	private View resetButton;
	private View markInButton;
	private View markOutButton;

	private ClipContainerView clipArea;

	@Deprecated
	private CheckBox debugCheckBox;

	/**
	 * duration is the full source length; startTime, endTime and playheadTime are the working in
	 * point, out point and position, all in microseconds.
	 */
	long duration;
	long startTime;
	long endTime;
	/**
	 * Shortest allowed trimmed length, e.g. a 400,000 us clip gives 400,000 and a 10 s clip gives
	 * 1,000,000.
	 */
	private long minDuration;
	long playheadTime;

	private TrimView trimView;
	private IndicatorFader fader;
	/**
	 * Passed into each TrimView.Referrer; set false while playback runs.
	 */
	private boolean indicatorShown = true;

	/**
	 * true to link indicator position and trim start/end
	 */
	boolean linked = true;

	private boolean firstWarning = true;

	/**
	 * Logs only the first time it is called with true; every later call does nothing.
	 */
	private void showFirstWarning(boolean condition)
	{
		if (condition && firstWarning) {
			firstWarning = false;
			App.log(new Object[] {"1"});
		}
	}

	private Runnable scalerSetup = new Runnable()
	{
		@Override
		public void run()
		{
			// E.g. a duration of 10,000,000 us over 1000 px gives 10,000 us per pixel.
			double usPerPixel = 1.0 * duration / clipWidth;
			scaler = new DisplayScale(getContext(), usPerPixel);
			trimView.setScaler(scaler);
		}
	};

	private Runnable refreshTrim = new Runnable()
	{
		@Override
		public void run()
		{
			updateTrimView();
		}
	};

	/**
	 * Content width of the clip area without its padding; stays 1 until the first layout measures
	 * it.
	 */
	int clipWidth = 1;

	boolean layoutReady;
	/**
	 * Work that needs the measured width; the layout listener runs these tasks in insertion order
	 * and then clears the list.
	 */
	List<Runnable> pendingTasks = new ArrayList<>();

	private View.OnTouchListener clipTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// E.g. a touch at x=110 with start padding 10 and a scale of 10,000 gives 1,000,000
			// us.
			final long newPosition = (long) ((event.getX() - v.getPaddingStart()) * scaler.scale);

			long trimmedPlayhead = newPosition;
			// When linked, the playhead is kept inside the trimmed range; otherwise it can go
			// anywhere the touch maps to.
			if (linked) {
				trimmedPlayhead = Math.max(startTime, trimmedPlayhead);
				trimmedPlayhead = Math.min(endTime, trimmedPlayhead);
			}

			// The local playhead and labels update before the action is dispatched, so every
			// action type shows the new position.
			setPlayhead(trimmedPlayhead);
			updateLabels();

			// DOWN starts a seek and shows the indicator, MOVE seeks continuously, and UP or
			// CANCEL commits the seek and hides the indicator after the fader timeout.
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					fader.show();
					callback.onSeekStart();
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					fader.show().scheduleHide();
					callback.commitSeek(trimmedPlayhead);
					break;

				case MotionEvent.ACTION_MOVE:
					callback.seekTo(trimmedPlayhead);
					break;
			}
			return true;
		}
	};

	/**
	 * In-handle drag. Each value change clamps the time and then moves inLabel so it stays centred
	 * over the handle.
	 */
	private final TrimView.OnValueChangeListener leftListener = new TrimView.OnValueChangeListener()
	{
		@Override
		public void onValueChanged(long timeUs)
		{
			long trimmedLeft = clampLeft(timeUs);

			inLabel.setTranslationX(indicatorOffset(trimmedLeft, TrimView.IndicatorSide.LEFT));
			inLabel.bringToFront();
		}

		@Override
		public void onTrackingStarted()
		{
			fader.show();
			callback.onSeekStart();
		}

		@Override
		public void onTrackingStopped(long timeUs)
		{
			fader.show().scheduleHide();
			long trimmedLeft = clampLeft(timeUs);
			callback.commitSeek(trimmedLeft);

			if (trimView.getSelectedIndicatorSide().is(TrimView.IndicatorSide.LEFT)) {
				// On release with the left handle still selected, tells the host the range the in
				// point may still take, from 0 to endTime - minDuration.
				callback.onRangeChanged(0L, endTime - minDuration);
			}
		}

		private long clampLeft(long timeUs)
		{
			// Keeps the in point at least minDuration before endTime; e.g. endTime 5 s and
			// minDuration 1 s turn a drag to 4.5 s into 4 s, and the warning fires.
			long trimmedLeft = Math.min(timeUs, endTime - minDuration);

			boolean warn = (trimmedLeft == endTime - minDuration);
			showFirstWarning(warn);

			// The playhead follows the handle and the host seeks there, so the frame at the new in
			// point is shown while dragging.
			setPlayhead(trimmedLeft);
			setStartTime(trimmedLeft);
			callback.seekTo(trimmedLeft);
			updateLabels();

			return trimmedLeft;
		}
	};

	private final TrimView.OnValueChangeListener rightListener = new TrimView.OnValueChangeListener()
	{
		@Override
		public void onValueChanged(long timeUs)
		{
			long trimmedRight = clampRight(timeUs);

			outLabel.setTranslationX(indicatorOffset(trimmedRight, TrimView.IndicatorSide.RIGHT));
			outLabel.bringToFront();
		}

		@Override
		public void onTrackingStarted()
		{
			fader.show();
			callback.onSeekStart();
		}

		@Override
		public void onTrackingStopped(long timeUs)
		{
			fader.show().scheduleHide();

			long trimmedRight = clampRight(timeUs);
			callback.commitSeek(trimmedRight);

			if (trimView.getSelectedIndicatorSide().is(TrimView.IndicatorSide.RIGHT)) {
				callback.onRangeChanged(startTime + minDuration, duration);
			}
		}

		private long clampRight(long timeUs)
		{
			// Mirror of clampLeft; e.g. startTime 2 s and minDuration 1 s turn a drag to 2.5 s
			// into 3 s.
			long trimmedRight = Math.max(timeUs, startTime + minDuration);

			boolean warn = (trimmedRight == startTime + minDuration);
			showFirstWarning(warn);

			setPlayhead(trimmedRight);
			setEndTime(trimmedRight);
			callback.seekTo(trimmedRight);
			updateLabels();

			return trimmedRight;
		}
	};

	/**
	 * Sets edited so that applyTrim writes the range; notifyTrimChanged reports it only while
	 * linked.
	 */
	private void setStartTime(long timeUs)
	{
		startTime = timeUs;
		edited = true;

		notifyTrimChanged();
	}

	private void setEndTime(long timeUs)
	{
		endTime = timeUs;
		edited = true;

		notifyTrimChanged();
	}

	/**
	 * Shows its views at once and fades them out after timeoutMs. Each view has its own fade-in
	 * and fade-out listener at the same array index.
	 */
	final class IndicatorFader extends FadeOverlay
	{
		final View views[];
		private final FadeInListener fadeInListeners[];
		final FadeOutListener fadeOutListeners[];

		IndicatorFader(View[] views)
		{
			this.views = views;
			// active gates both show and the hide task.
			this.active = true;

			if (views == null) {
				fadeInListeners = null;
				fadeOutListeners = null;

			} else {
				final int count = views.length;
				this.fadeInListeners = new FadeInListener[count];
				this.fadeOutListeners = new FadeOutListener[count];

				for (int i = 0; i < count; ++i) {
					fadeInListeners[i] = new FadeInListener(views[i]);
					fadeOutListeners[i] = new FadeOutListener(views[i]);
				}
			}
		}

		boolean active;
		private final int timeoutMs = 3_000;

		public IndicatorFader show()
		{
			// Cancels any pending hide and any running animation, so a fade in progress snaps back
			// to full opacity. Returns this so scheduleHide can be chained.
			if (active && fadeInListeners != null) {
				handler.removeCallbacks(hideTask);
				for (int i = 0, n = views.length; i < n; ++i) {
					View v = views[i];
					v.animate().cancel();
					v.setAlpha(1f);
					v.setVisibility(View.VISIBLE);
				}
				state = FadeOverlay.State.VISIBLE;
			}
			return this;
		}

		final Runnable hideTask = new Runnable()
		{
			@Override
			public void run()
			{
				if (active) {
					handler.removeCallbacks(hideTask);
					// The fade itself runs in a second posted runnable, animating each view to
					// alpha 0 with its matching fade-out listener.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (views != null && fadeOutListeners != null) {

								for (int i = 0, n = views.length; i < n; ++i) {

									views[i].animate()
										.setInterpolator(hideInterpolator)
										.setListener(fadeOutListeners[i])
										.alpha(0f)
										.start();
								}
							}
						}
					});
				}
			}
		};

		/**
		 * Restarts the timer, so only the latest call's 3 s delay takes effect.
		 */
		public void scheduleHide()
		{
			handler.removeCallbacks(hideTask);
			handler.postDelayed(hideTask, timeoutMs);
		}
	}

	@Override
	protected Class<Callback> getListenerClass()
	{
		return Callback.class;
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.fragment_editor_trim_panel;
	}

	@Override
	protected int getLabelResId()
	{
		return R.string.panel_tr_toolbar_title;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// The base class supplies listener, typed by getListenerClass as Callback. It is null
		// again after onDetach.
		callback = (Callback) listener;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		callback = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.editorMenuApply:
				// Two confirmations run in a chain, time shifts first and then the getClipCount(1)
				// check. Each is shown only after a change, and cancelling either one leaves the
				// clip untouched.
				if (callback.getCurrentClip().hasTimeShifts() && edited) {
					// show Alert
					AlertDialogs.AlertBuilder builder = new AlertDialogs.AlertBuilder(getActivity(),
						getString(R.string.panel_tr_dialog_message_ae_conflict_message));
					builder.positiveAction = new Runnable()
					{
						@Override
						public void run()
						{
							confirmConflicts();
						}
					};
					builder.negativeText = getString(R.string.cancel);
					builder.show();
				} else {
					confirmConflicts();
				}
				break;

			default:
				handled = false;
				break;
		}
		return handled;
	}

	/**
	 * Second step of the Apply chain: it shows its own confirmation only when getClipCount(1) > 0
	 * and the range was edited; otherwise it applies directly.
	 */
	void confirmConflicts()
	{
		if (callback.getProject().getClipCount(1) > 0 && edited) {
			// show Alert
			AlertDialogs.AlertBuilder builder = new AlertDialogs.AlertBuilder(getActivity(),
				getString(R.string.panel_tr_dialog_message_ti_conflict_message));
			builder.positiveAction = new Runnable()
			{
				@Override
				public void run()
				{
					applyTrim();
				}
			};
			builder.negativeText = getString(R.string.cancel);
			builder.show();
		} else {
			applyTrim();
		}
	}

	/**
	 * The clip is changed only here. An edited range clears any time shifts, writes in/out,
	 * re-selects the clip and sends analytics; an unedited one only asks the host to refresh.
	 */
	private void applyTrim()
	{
		// notify changes
		if (edited) {
			// Time shifts are cleared when the trim is applied.
			if (clip.hasTimeShifts()) {
				// force remove all timeshifts
				clip.timeShifts.clear();
			}
			clip.inTimeUs = startTime;
			clip.outTimeUs = endTime;
			callback.onClipSelected(clip);

			Map<DialogAnalytics.ParamKey, String> params = new HashMap<>();
			// Length is converted to milliseconds for the bucket, e.g. 3,500,000 us becomes 3500.
			params.put(AnalyticsParam.TRIM_DURATION, DurationBucket.getDurationBucket((endTime - startTime) / 1000));
			DialogAnalytics.sendEvent(AnalyticsEvent.APPLY_TRIM_PANEL, params);
		} else {
			callback.onRefresh();
		}
	}

	@Override
	protected EditorState getOverlayState()
	{
		return trimListener;
	}

	@Override
	protected PlaybackListener getPanelState()
	{
		return playListener;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		clip = null;
		// Needs callback, so this must run before onDetach clears it.
		callback.onFinished();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The working state is copied from the clip; the clip's own fields stay untouched until
		// applyTrim.
		clip = callback.getCurrentClip();

		startTime = clip.inTimeUs;
		endTime = clip.outTimeUs;
		duration = clip.originalDurationUs;
		minDuration = Math.min(duration, minDurationUs);
		playheadTime = callback.getPlayheadUs();

		// Reports the initial range at once so the host knows it from the start.
		callback.onRangeChanged(startTime, endTime);

		debugCheckBox =  view.findViewById(R.id.trimPanel_debug_indicator_bound);
		// Toggles linked; unlinking calls onFinished instead of reporting a range.
		debugCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				linked = isChecked;
				if (isChecked) {
					callback.onRangeChanged(startTime, endTime);
				} else {
					callback.onFinished();
				}
			}
		});

		inLabel = view.findViewById(R.id.trimPanelMarkInPositionText);
		outLabel = view.findViewById(R.id.trimPanelMarkOutPositionText);
		durationLabel = view.findViewById(R.id.trimPanelTrimmedDurationText);
		indicatorLabel = view.findViewById(R.id.trimPanelIndicatorPositionText);
		fader = new IndicatorFader(new View[] {indicatorLabel});

		clipArea = view.findViewById(R.id.trimPanelClipArea);
		clipArea.setOnTouchListener(clipTouchListener);

		trimView = view.findViewById(R.id.trimPanelTrimRange);
		trimView.attachClipArea(clipArea, clipTouchListener);
		trimView.setLeftOnValueChangeListener(leftListener);
		trimView.setRightOnValueChangeListener(rightListener);

		clipArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				int oldWidth = oldRight - oldLeft;
				int newWidth = right - left;

				// Reacts to a width change or to an old width of zero; clipWidth is measured only
				// on the change from zero width.
				if (oldWidth != newWidth || oldWidth <= 0) {
					if (oldWidth == 0 && newWidth > 0) {
						// first time to set pixel-time scalar
						if (clipWidth != newWidth) {
							clipWidth = newWidth - v.getPaddingStart() - v.getPaddingEnd();
						}
					}

					// layoutReady is already true by the first layout, so that layout runs the
					// queued tasks: scalerSetup first, then the refreshTrim queued by the
					// updateLabels call below, so the scaler exists before the trim view is drawn.
					if (layoutReady) {
						if (pendingTasks.size() > 0) {
							for (Runnable task : pendingTasks) {
								if (task != null) {
									task.run();
								}
							}
							pendingTasks.clear();
						}
					}
				}
			}
		});
		layoutReady = true;
		pendingTasks.add(scalerSetup);

		ClipThumbnailHostView clipView = view.findViewById(R.id.trimPanelTrack);
		clipView.setContentDescription("[AID]TrimPanel_Track");
		clipView.setFilePath(clip.filePath);
		// Thumbnails span the whole source, 0 to duration, rather than the trimmed range, matching
		// the 0..duration bounds given to the TrimView.
		clipView.setInTimeUs(0L);
		clipView.setOutTimeUs(duration);

		markInButton = view.findViewById(R.id.trimPanelMarkInButton);
		markOutButton = view.findViewById(R.id.trimPanelMarkOutButton);
		resetButton = view.findViewById(R.id.trimPanelResetMarkButton);
		markInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Marks are set without clamping; updateLabels disables these buttons when a mark
				// would break the minimum length.
				setStartTime(playheadTime);
				updateLabels();
			}
		});
		markOutButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setEndTime(playheadTime);
				updateLabels();
			}
		});
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Restores the full clip range and marks it as edited.
				setStartTime(0L);
				setEndTime(duration);
				updateLabels();
			}
		});

		setPlayhead(playheadTime);
		updateLabels();

		callback.onPanelChanged(HelpScreen.TRIM);
	}

	private void setPlayhead(long timeUs)
	{
		playheadTime = timeUs;

		// Fraction of the full clip, e.g. 2.5 s of 10 s gives 0.25.
		float progress = 1.0f * timeUs / duration;
		clipArea.setPlayheadPosition(progress);

		updateIndicator();
	}

	final void notifyTrimChanged()
	{
		if (linked) {
			callback.onRangeChanged(startTime, endTime);
		}
	}

	final void updateLabels()
	{
		inLabel.setText(DebugUtil.formatTime(startTime / 1000L));
		outLabel.setText(DebugUtil.formatTime(endTime / 1000L));
		durationLabel.setText(DebugUtil.formatTime((endTime - startTime) / 1000L));
		indicatorLabel.setText(DebugUtil.formatTime(playheadTime / 1000L));

		// E.g. with endTime 5 s and minDuration 1 s, a playhead at 4.2 s disables Mark In.
		boolean canMarkIn = playheadTime <= endTime - minDuration && startTime <= endTime;
		boolean canMarkOut = playheadTime >= startTime + minDuration && startTime <= endTime;
		markInButton.setEnabled(canMarkIn);
		markOutButton.setEnabled(canMarkOut);
		resetButton.setEnabled(true);

		// Before the first layout, each call queues another refreshTrim; all of them run at that
		// layout.
		if (scaler == null) {
			layoutReady = true;
			pendingTasks.add(refreshTrim);

		} else {
			updateTrimView();
		}
	}

	private void updateTrimView()
	{
		// Each transition's duration is halved before it is passed on, and 0 is passed when there
		// is no transition.
		trimView.setReferrer(
			new TrimView.Referrer(startTime, endTime, 0L, duration,
				clip.inTransition != null ? clip.inTransition.durationUs / 2 : 0L,
				clip.outTransition != null ? clip.outTransition.durationUs / 2 : 0L,
				indicatorShown));
	}

	private float indicatorOffset(long timeUs, TrimView.IndicatorSide which)
	{
		float offset;

		switch (which) {
			case LEFT:
				// Centres inLabel over the in handle; e.g. clipWidth 1000 and 2 s of 10 s add 200
				// px to the padding terms.
				offset = clipArea.getPaddingStart() - inLabel.getWidth() * 0.5f - ((View) inLabel.getParent()).getPaddingStart() + 1f * clipWidth * timeUs / duration;
				break;

			case RIGHT:
				// Measured from the right edge, so the fraction minus 1 is negative; e.g. 8 s of
				// 10 s with clipWidth 1000 gives -200 px before the padding terms.
				offset = (timeUs * 1f / duration - 1f) * (1f * clipWidth) - (clipArea.getPaddingEnd() - outLabel.getWidth() * 0.5f - ((View) outLabel.getParent()).getPaddingEnd());
				break;

			default:
				offset = 0f;
				break;
		}
		return offset;
	}

	private void updateIndicator()
	{
		// Centres indicatorLabel on the playhead; setPlayhead calls this after moving the
		// playhead.
		float offset = clipArea.getPlayheadCenterX() - 0.5f * indicatorLabel.getWidth();
		indicatorLabel.setTranslationX(offset);
	}

	private PlaybackListener playListener = new PlaybackListenerAdapter()
	{
		// While playback runs, the indicator is hidden and this drawable replaces the boundary
		// background; stopping restores both.
		Drawable borderDrawable = App.getAppContext().getDrawable(R.drawable.border_trim_view_playing_movie);

		@Override
		public void onPlaybackStarted()
		{
			trimView.resetIndicator();
			setIndicatorShown(false);
		}

		@Override
		public void onPlaybackStopped()
		{
			setIndicatorShown(true);
		}

		private void setIndicatorShown(boolean shown)
		{
			indicatorShown = shown;
			if (shown) {
				trimView.trimBoundaryView.setBackground(trimView.defaultBoundaryBackground);
			} else {
				trimView.setTrimBoundaryViewBackground(borderDrawable);
			}
			trimView.setIndicatorVisible(shown);
		}
	};

	/**
	 * Receives position events from the host. Only onPlaybackPaused passes resize=true, so only a
	 * pause can move a selected handle.
	 */
	private EditorStateAdapter trimListener = new EditorStateAdapter()
	{
		@Override
		public void onPositionChanged(long timeUs, long endUs)
		{
			handleTrimChange(timeUs, false);
		}

		@Override
		public void onSeekCompleted(long timeUs, long endUs)
		{
			handleTrimChange(timeUs, false);
		}

		@Override
		public void onPlaybackPaused(long timeUs, long endUs)
		{
			handleTrimChange(timeUs, true);
		}

		private void handleTrimChange(final long timeUs, boolean resize)
		{
			long clampedTime = timeUs;
			// Linked mode keeps the playhead inside the range, as in clipTouchListener.
			if (linked) {
				clampedTime = Math.max(startTime, clampedTime);
				clampedTime = Math.min(endTime, clampedTime);
			}
			// unclamped position, used when a trim side is being resized
			long newTime = timeUs;

			fader.show().scheduleHide();
			updateIndicator();

			TrimView.IndicatorSide side = trimView.getSelectedIndicatorSide();

			// Both branches below write startTime or endTime directly instead of calling the
			// setters, so no linked range is sent; each branch reports its side's allowed range
			// instead. E.g. endTime 6 s, minDuration 1 s and a pause at 5.4 s with the left handle
			// selected set startTime to 5 s and fire the warning.
			if (side.isNot(TrimView.IndicatorSide.NONE) && resize) {
				if (trimView.getSelectedIndicatorSide().is(TrimView.IndicatorSide.LEFT) && endTime != clampedTime) {

					callback.onRangeChanged(0L, endTime - minDuration);
					if (clampedTime > endTime - minDuration) {
						newTime = endTime - minDuration;
						showFirstWarning(true);
					}
					startTime = newTime;

				} else if (trimView.getSelectedIndicatorSide().is(TrimView.IndicatorSide.RIGHT) && startTime != clampedTime) {

					callback.onRangeChanged(startTime + minDuration, duration);
					if (clampedTime < startTime + minDuration) {
						newTime = startTime + minDuration;
						showFirstWarning(true);
					}
					endTime = newTime;

				} else {
					// Neither side applies, so only the playhead moves, kept in range when linked.
					notifyTrimChanged();
					newTime = clampedTime;
				}
				edited = true;

				// Keeps the moved side's label centred over its handle.
				switch (side) {
					case LEFT:
						inLabel.setTranslationX(indicatorOffset(newTime, side));
						inLabel.bringToFront();
						break;

					case RIGHT:
						outLabel.setTranslationX(indicatorOffset(newTime, side));
						outLabel.bringToFront();
						break;

					default:
						break;
				}

			} else {
				notifyTrimChanged();
				newTime = clampedTime;
			}

			setPlayhead(newTime);
			updateLabels();
		}
	};

	/**
	 * Host side of the panel: ranges, seeks and clip access, plus the current playhead position
	 * read when the view is created.
	 */
	public interface Callback extends RangeListener, ActivityCallbacks
	{
		long getPlayheadUs();
	}
}
