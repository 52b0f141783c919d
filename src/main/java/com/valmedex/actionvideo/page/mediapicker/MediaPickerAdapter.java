/*
 * Lists the media items of one tab (video, photo or audio) in a RecyclerView. Items come from an
 * asynchronous folder query, and each row's media info is probed, inline or on a shared
 * three-thread pool. Each holder subclass supplies its type-specific pieces: thumbnail, MIME
 * prefix, probe type, details and error message. bindInfo applies the probe result and shows or
 * hides the unsupported overlay. Tapping a row selects it (selectedPosition) and redraws every
 * row, and the add action hands the item to the selection listener. A selected audio row expands a
 * trim bar whose range lives in the adapter's trimStartMicros/trimEndMicros, and it can play that
 * range with a MediaPlayer polled every 80 ms; steps that need the bar's pixel width wait in
 * pendingActions until the clip area is laid out.
 */
package com.valmedex.actionvideo.page.mediapicker;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.torletro.util.FileUtils;
import com.torletro.util.DebugUtil;
import com.torletro.util.TaskCallback;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaInfoReader;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.util.ClickThrottle;
import com.valmedex.actionvideo.util.EncodeCapabilityDetector;
import com.valmedex.actionvideo.util.MediaProbe;
import com.valmedex.actionvideo.widget.ClipContainerView;
import com.valmedex.actionvideo.widget.DisplayScale;
import com.valmedex.actionvideo.widget.TrimView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import slow.actionvideo.slowmotion.R;

/**
 * Adapter for one media tab, chosen by mediaTab (a TAB_TYPE_* code of MediaPickerActivity). Items
 * arrive asynchronously from the query started in the constructor. At most one item is selected
 * (selectedPosition, -1 for none), and for audio at most one item plays (playingPosition).
 */
class MediaPickerAdapter extends RecyclerView.Adapter {
    private static final String TAG = MediaPickerAdapter.class.getSimpleName();

    /** Executor for item background compute tasks. */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Folder handed to the media query in the constructor; it is not read anywhere else.
     */
    private final String folder;
    /**
     * Backing list, only appended to, from onProgressUpdate on the main thread; adapter positions
     * and selectedPosition index into it.
     */
    private final ArrayList<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Receives the user's choice: onItemClick for video and photo rows, onTrimmedAdd for an audio
     * row with its trim range in microseconds.
     */
    interface OnMediaSelectionListener {
        void onItemClick(MediaItem item);
        void onTrimmedAdd(MediaItem item, long trimStart, long trimEnd);
    }
    /**
     * Read only when holders are created in onCreateViewHolder, so it must be set before the first
     * row is created; holders built earlier keep the old value.
     */
    OnMediaSelectionListener selectionListener;

    /**
     * Passed only to video holders, at creation time, like selectionListener.
     */
    OnMediaPlayListener playListener;
    interface OnMediaPlayListener {
        void onPlay(MediaItem item);
    }

    /**
     * Adapter position of the selected row, or -1. Row clicks set it, and the add actions and
     * restoreSelection reset it.
     */
    int selectedPosition = -1;
    /**
     * When true, portrait items get the main blue title, both at bind and after a video probe
     * finishes; otherwise titles are white.
     */
    private boolean highlightSelection = false;
    /**
     * Assigned on every row-body click before the block check, so it names the last tapped holder
     * even when that click was rejected.
     */
    MediaViewHolder lastClickedHolder;
    /**
     * Position taken from the play button's tag when playback starts; any audio holder's
     * stopPlayer resets it to -1.
     */
    private int playingPosition = -1;
    /**
     * Holder that last started playback; it is stopped when a different audio row becomes
     * selected.
     */
    private AudioViewHolder playingHolder;

    /** Trimming position for audio type item. */
    long trimStartMicros = -1;
    /**
     * Both ends are -1 while unset; ensureTrimRange turns a -1 start into 0 and a -1 end into the
     * item's duration. They are shared by all rows and reset when the audio selection moves.
     */
    long trimEndMicros = -1;

    /**
     * Shared playhead in microseconds, set by the polling runnable and by touches, and put back to
     * the trim start whenever the playhead is drawn as not playing.
     */
    private long playheadMicros = 0;

    private Context context;
    private int mediaTab;
    private String sortOrder;

    /**
     * The holder class follows mediaTab, not viewType, so every row of one adapter has the same
     * type; an unknown tab throws.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MediaViewHolder holder = null;
        switch (mediaTab) {
            case MediaPickerActivity.TAB_TYPE_VIDEO:
                holder = new VideoViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.list_media_item, parent, false),
                        selectionListener, playListener);
                break;
            case MediaPickerActivity.TAB_TYPE_PHOTO:
                holder = new PictureViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.list_media_item, parent, false),
                        selectionListener);
                break;
            case MediaPickerActivity.TAB_TYPE_AUDIO:
                holder = new AudioViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.list_audio_item, parent, false),
                        selectionListener);
                break;
            default:
                throw new IllegalArgumentException("Unexpected media tab: " + mediaTab);
        }
        return holder;
    }

    /**
     * Works in two stages: item content is rebuilt only when the holder shows a different item,
     * and the selection and playback state is applied on every bind.
     */
    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, int position) {
        final MediaViewHolder holder = (MediaViewHolder) genericHolder;
        final MediaItem item = mediaItems.get(position);

        // A rebind of the same item (same id and type), as after notifyDataSetChanged, keeps its
        // thumbnail and probe result instead of probing again.
        if (holder.item == null || holder.item.id != item.id || holder.item.type != item.type) {
            holder.item = item;

            // The old item's probe is cancelled, and a cancelled AsyncTask does not deliver to
            // onPostExecute.
            if (holder.loadTask != null) {
                holder.loadTask.cancel(true);
            }
            // Cleared so shouldBlockClick and isSupported do not judge the new item by the
            // previous item's info.
            holder.loadedInfo = null;

            holder.titleText.setText(holder.item.name);
            holder.titleText.setContentDescription("[AID]" + holder.item.name);
            if (highlightSelection && holder.item.isPortrait()) {
                holder.titleText.setTextColor(context.getResources().getColor(R.color.app_main_blue));
            } else {
                holder.titleText.setTextColor(Color.WHITE);
            }

            // Audio holders return album art here; Glide shows the type's default placeholder
            // until the image loads and is bound to the application context.
            Uri uri = holder.getUri();
            int defaultThumbRes = holder.getDefaultThumbRes();
            Glide.with(holder.itemView.getContext().getApplicationContext())
                    .load(uri)
                    .placeholder(defaultThumbRes)
                    .centerCrop().crossFade()
                    .into(holder.thumbView);

            final String mimePrefix = holder.getMimePrefix();
            String mimeType = FileUtils.getMimeType(new File(holder.item.path), holder.item.mimeType,
                    mimePrefix);
            // A click on a row whose resolved MIME type lacks the holder's prefix is blocked with
            // an error; for example "audio/mpeg" with prefix "audio/" matches, while null never
            // does.
            holder.typeMatches = mimeType != null && mimeType.startsWith(mimePrefix);

            final MediaProbe.MediaType mediaType = holder.getMediaType();
            final String path = holder.item.path;
            final File file = new File(path);
            // Cached paths and all photos are probed synchronously here; other items show switcher
            // child 0 and are probed in the background.
            if (!holder.needsFrameProbe()) {
                holder.bindInfo(MediaProbe.getMediaInfo(file, mediaType));
            } else {
                holder.bindDetails();
                holder.contentSwitcher.setVisibility(View.VISIBLE);
                holder.contentSwitcher.setDisplayedChild(0);
                // Id and path are captured now and compared when the probe returns, because the
                // holder may be showing another item by then.
                final long itemId = holder.item.id;
                // Stored so shouldBlockClick silently blocks clicks until the probe finishes or is
                // cancelled.
                holder.loadTask = new AsyncTask<Void, Void, MediaProbe.MediaInfo>() {
                    @Override
                    protected MediaProbe.MediaInfo doInBackground(Void... params) {
                        return MediaProbe.getMediaInfo(file, mediaType);
                    }

                    @Override
                    protected void onPostExecute(MediaProbe.MediaInfo info) {
                        // Skip the result if the holder was rebound to another item meanwhile.
                        if (itemId != holder.item.id || !DebugUtil.isEqual(path, holder.item.path)) {
                            return;
                        }
                        holder.bindInfo(info);
                    }
                }.executeOnExecutor(executor);
            }
        }

        if (holder instanceof AudioViewHolder) {
            AudioViewHolder actHolder = (AudioViewHolder) holder;
            // The play/pause switcher shows pause only on the row whose position matches
            // playingPosition.
            actHolder.setPlayPauseState(playingPosition == position);
            // For the selected row, unset trim ends are filled in first. If the scaler is missing,
            // the clip area width is not yet known, so refreshRunnable is queued ahead of the trim
            // step that applyTrimIfReady queues, and the layout listener builds the scaler before
            // drawing the trim.
            if (selectedPosition == position) {
                actHolder.ensureTrimRange();
                if (actHolder.scaler == null) {
                    actHolder.trimPending = true;
                    actHolder.pendingActions.add(actHolder.refreshRunnable); // To prepare the timing bar.
                } else {
                    actHolder.updateScaler();
                }
                actHolder.applyTrimIfReady();
                actHolder.updateTrimLabels();
                actHolder.updatePlayhead(false);

                // The selected audio row swaps its duration text for the trim bar's add button.
                actHolder.durationText.setVisibility(View.GONE);
                actHolder.addButton2.setVisibility(View.VISIBLE);

                // Set expand animation for trim UI.
                final int tempHeight = actHolder.trimContainer.getLayoutParams().height;
                actHolder.trimContainer.getLayoutParams().height = 1;
                actHolder.trimContainer.setVisibility(View.VISIBLE);
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        actHolder.trimContainer.getLayoutParams().height = (int) (tempHeight * interpolatedTime);
                        actHolder.trimContainer.requestLayout();
                    }
                };
                a.setDuration(300); // ms
                actHolder.trimContainer.startAnimation(a);
            } else {
                actHolder.durationText.setVisibility(View.VISIBLE);
                actHolder.trimContainer.setVisibility(View.GONE);
                actHolder.addButton2.setVisibility(View.GONE);
            }
            // Runs after the reset to not-playing above, so the row that is both selected and
            // playing keeps its live playhead.
            if (playingPosition == position && selectedPosition == position) {
                actHolder.updatePlayhead(true);
            }
        } else if (holder instanceof VideoViewHolder) {
            VideoViewHolder vHolder = (VideoViewHolder) holder;
            // Video and photo rows show their play and add buttons only when selected; the
            // duration becomes INVISIBLE so it keeps its space.
            boolean showPlay = selectedPosition == position;
            if (vHolder.playButton != null) {
                vHolder.playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
            }
            if (vHolder.addButton != null) {
                vHolder.addButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
            }
            if (vHolder.durationText != null) {
                vHolder.durationText.setVisibility(showPlay ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    @Override
    public final int getItemCount() {
        return mediaItems.size();
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // A row leaving the screen stops any audio it was playing, so the player is not left
        // running for a recycled holder.
        stopPlayback((MediaViewHolder) holder);
    }

    /** Drops the selection and redraws the row at position, which held it. */
    void restoreSelection(int position) {
        selectedPosition = -1;
        // A negative position skips the redraw but still clears the selection.
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    /**
     * Only audio holders own a player, and a null holder simply fails the instanceof check.
     */
    static void stopPlayback(MediaViewHolder holder) {
        if (holder instanceof AudioViewHolder) {
            ((AudioViewHolder) holder).stopAndCollapse();
        }
    }

    /**
     * Starts an asynchronous query in folder, ordered by sortOrder. The list is empty at first and
     * grows as items are published. An unknown tab queries nothing.
     */
    MediaPickerAdapter(Context context, int mediaTab, String folder, String sortOrder) {
        this.context = context;
        this.mediaTab = mediaTab;
        this.sortOrder = sortOrder;
        this.folder = folder;

        // The query's callback forwards each found item through publishProgress, so items reach
        // the list on the main thread one at a time; onComplete does nothing.
        new AsyncTask<Void, MediaItem, Void>() {
            final TaskCallback<Void, Void, MediaItem> callback = new TaskCallback<Void, Void, MediaItem>() {
                @Override
                public void onProgress(MediaItem item) {
                    publishProgress(item);
                }

                @Override
                public void onError(Void param) {
                    App.showDebugMessage("R&D: query media but failed.");
                }

                @Override
                public void onComplete(Void param) {
                }
            };

            @Override
            protected Void doInBackground(Void... params) {
                // Each tab type maps to one MediaInfoReader query, and any other tab returns
                // without publishing.
                if (mediaTab == MediaPickerActivity.TAB_TYPE_AUDIO) {
                    MediaInfoReader.queryAudio(MediaPickerAdapter.this.context, MediaPickerAdapter.this.folder, MediaPickerAdapter.this.sortOrder, callback);
                } else if (mediaTab == MediaPickerActivity.TAB_TYPE_PHOTO) {
                    MediaInfoReader.queryPictures(MediaPickerAdapter.this.context, folder, sortOrder, callback);
                } else if (mediaTab == MediaPickerActivity.TAB_TYPE_VIDEO) {
                    MediaInfoReader.queryVideos(MediaPickerAdapter.this.context, folder, sortOrder, callback);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(MediaItem[] values) {
                // Items are appended before the notify, which receives their range.
                mediaItems.addAll(Arrays.asList(values));
                // With 10 items listed and one new item, the list grows to 11 and the inserted
                // range starts at 10 with a count of 1.
                notifyItemRangeInserted(mediaItems.size() - values.length, values.length);
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Base row: it holds the bound item, its probe task and probe result, and the MIME check, and
     * it delegates type-specific parts to the abstract hooks.
     */
    abstract class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbView;
        final TextView titleText;
        final TextView durationText;
        final ViewSwitcher contentSwitcher;
        MediaItem item = null;
        AsyncTask loadTask = null;
        MediaProbe.MediaInfo loadedInfo;
        final ImageView addButton;
        boolean typeMatches = false;

        /**
         * The audio subclass passes a null listener and replaces the click handling wired up here.
         */
        private MediaViewHolder(View itemView, final OnMediaSelectionListener selectionListener) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastClickedHolder = MediaViewHolder.this;

                    // The holder is recorded first, then a pending probe or an unusable item stops
                    // the click.
                    if (shouldBlockClick()) {
                        return;
                    }

                    // A second tap on the selected row acts like its add button; a tap on another
                    // row moves the selection and redraws every row, so the previous one
                    // collapses.
                    if (selectedPosition == getAdapterPosition()) {
                        addButton.callOnClick();
                    } else {
                        selectedPosition = getAdapterPosition();
                        MediaPickerAdapter.this.notifyDataSetChanged();
                    }
                }
            });

            thumbView = (ImageView) itemView.findViewById(R.id.mediaItemThumb);
            titleText = (TextView) itemView.findViewById(R.id.mediaItemTitle);
            durationText = (TextView) itemView.findViewById(R.id.mediaItemDuration);
            contentSwitcher = (ViewSwitcher) itemView.findViewById(R.id.mediaItemViewSwitcher);
            ((ImageView) contentSwitcher.getChildAt(1)).setImageDrawable(itemView.getResources().getDrawable(getUnknownThumbRes()));

            addButton = (ImageView) itemView.findViewById(R.id.mediaItemAddButton);
            if (addButton != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the selected row's add button acts, and throttled repeat taps are
                        // dropped. The selection is cleared before the listener gets the item.
                        if (selectedPosition != getAdapterPosition() || ClickThrottle.isThrottled()) {
                            return;
                        }
                        selectedPosition = -1;
                        MediaPickerAdapter.this.notifyDataSetChanged();
                        if (selectionListener != null) {
                            selectionListener.onItemClick(item);
                        }
                    }
                });
            }
        }

        /** Blocks while the info is still loading; shows an error when the item is not usable. */
        boolean shouldBlockClick() {
            // A probe that is absent, cancelled or finished means the info is settled. Then only a
            // MIME mismatch or a probe marked unsupported blocks, with a toast, and a matching
            // type with no info yet passes.
            if (loadTask == null || loadTask.isCancelled() || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (!typeMatches || (loadedInfo != null && !loadedInfo.supported)) {
                    App.showToast(getErrorRes());
                    return true;
                }
                return false;
            }
            // A probe still pending or running blocks without any message.
            return true;
        }

        abstract int getUnknownThumbRes();

        abstract String getMimePrefix();

        abstract void bindDetails();

        Uri getUri() {
            return item.getUri();
        }

        abstract int getDefaultThumbRes();

        abstract MediaProbe.MediaType getMediaType();

        /**
         * True when MediaProbe has no cached result for the path; onBindViewHolder then probes in
         * the background.
         */
        boolean needsFrameProbe() {
            return !MediaProbe.isCached(item.path);
        }

        /**
         * Stays false until a probe result has been stored.
         */
        boolean isSupported() {
            return loadedInfo == null ? false : loadedInfo.supported;
        }

        int getErrorRes() {
            return R.string.media_format_not_support;
        }

        /**
         * Runs before bindDetails so subclasses can copy probed values, such as the duration, into
         * the item that bindDetails displays.
         */
        protected void onLoadedHook(MediaProbe.MediaInfo info) {
            return;
        }

        /**
         * Order matters: the hook updates the item, the details are drawn, and loadedInfo is
         * stored before isSupported reads it. A supported item hides the overlay; otherwise the
         * overlay shows the unknown thumbnail.
         */
        final void bindInfo(MediaProbe.MediaInfo info) {
            onLoadedHook(info);
            bindDetails();

            loadedInfo = info;
            if (isSupported()) {
                contentSwitcher.setVisibility(View.GONE);
            } else {
                contentSwitcher.setVisibility(View.VISIBLE);
                contentSwitcher.setDisplayedChild(1);
            }
        }
    }

    /**
     * Audio row: artist, duration, play/pause and an expandable trim bar. Positions are kept in
     * microseconds and converted to pixels through scaler.
     */
    final class AudioViewHolder extends MediaViewHolder {
        private final ViewGroup mainContainer;
        private final TextView artistText;
        private final ViewGroup trimContainer;
        private final ViewSwitcher playPauseSwitcher;
        private ClipContainerView clipArea;
        private final TrimView trimView;
        private final TextView playPositionText;
        private final TextView leftPositionText;
        private final TextView rightDurationText;
        private final TextView totalDurationText;
        private final View trimRegion;
        private final View playRegion;
        private final View playheadContainer;
        final ImageView addButton2;
        MediaPlayer player;

        /** The minimal duration of trimmed audio. */
        private final long minDurationMicros = 3000000L;

        /**
         * Built by updateScaler from the item duration and viewWidth, and null until the clip area
         * width is known. Its scale is used as microseconds per pixel: pixels times scale gives
         * microseconds, and microseconds divided by scale gives pixels.
         */
        DisplayScale scaler;
        /**
         * True from touch-down to touch-up on the clip area; while set, the polling runnable
         * leaves the play state drawn as the touch left it.
         */
        private AtomicBoolean touchActive = new AtomicBoolean(false);
        /**
         * Starting at 1 keeps the time-per-pixel division finite if the scaler is built before
         * layout.
         */
        private int viewWidth = 1; // non-zero init
        /**
         * Set when steps are queued; the layout listener runs the queue only while it is set.
         */
        boolean trimPending;
        /**
         * Steps waiting for the clip area's width, run in the order they were added and then
         * cleared.
         */
        List<Runnable> pendingActions = new ArrayList<>();

        AudioViewHolder(View itemView, final OnMediaSelectionListener selectionListener) {
            // The base gets a null listener, so its add-button handler, if that view exists, only
            // clears the selection. The whole-row click is removed and the main container handles
            // taps instead.
            super(itemView, null);

            artistText = (TextView) itemView.findViewById(R.id.mediaItemArtist);
            addButton2 = (ImageView) itemView.findViewById(R.id.mediaPickerAudioAddButton);

            mainContainer = (ViewGroup) itemView.findViewById(R.id.mediaItemMain);
            itemView.setOnClickListener(null);
            mainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastClickedHolder = AudioViewHolder.this;
                    if (shouldBlockClick()) {
                        return;
                    }

                    // Moving the selection stops whichever row was playing and resets the shared
                    // trim range and playhead, so the new row starts with its full duration.
                    if (selectedPosition != getAdapterPosition()) {
                        stopPlayback(playingHolder);
                        // Reset trim range if selection changed.
                        trimStartMicros = -1;
                        trimEndMicros = -1;
                        playheadMicros = 0;

                        selectedPosition = getAdapterPosition();
                        stopPlayer();
                        MediaPickerAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            addButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add button works only on the selected row.
                    if (selectedPosition != getAdapterPosition()) {
                        // Illegal state.
                        return;
                    }

                    // The range must be at least 3 seconds (3,000,000 microseconds); for example,
                    // 0 to 2,500,000 shows the too-short toast. This check runs before the
                    // throttle, so the toast is not throttled.
                    if (trimEndMicros - trimStartMicros < minDurationMicros) {
                        App.showToast(R.string.media_duration_too_short);
                        return;
                    }

                    if (ClickThrottle.isThrottled()) {
                        return;
                    }

                    // The item goes to the listener with its trim range, then the selection is
                    // cleared and this row's player is released.
                    selectionListener.onTrimmedAdd(item, trimStartMicros, trimEndMicros);
                    selectedPosition = -1;

                    stopPlayer();
                }
            });

            trimContainer = (ViewGroup) itemView.findViewById(R.id.audioItemTrimView);
            playPauseSwitcher = (ViewSwitcher) itemView.findViewById(R.id.mediaPickerPlayPauseSwitcher);
            clipArea = (ClipContainerView) itemView.findViewById(R.id.mediaPickerAudioTrimClipArea);
            trimView = (TrimView) trimContainer.findViewById(R.id.mediaPickerAudioTrimView);
            playPositionText = (TextView) itemView.findViewById(R.id.mediaPickerAudioPlayPosition);
            leftPositionText = (TextView) itemView.findViewById(R.id.mediaPickerAudioLeftPosition);
            rightDurationText = (TextView) itemView.findViewById(R.id.mediaPickerAudioRightDuration);
            totalDurationText = (TextView) itemView.findViewById(R.id.mediaPickerAudioTrimTotalDuration);
            trimRegion = itemView.findViewById(R.id.audio_item_trim_region);
            playRegion = itemView.findViewById(R.id.audio_item_play_region);
            playheadContainer = itemView.findViewById(R.id.timeline_playhead_container);

            // Play and pause share one listener, which tells them apart by view identity.
            playPauseSwitcher.getChildAt(0).setOnClickListener(playControlsListener);
            playPauseSwitcher.getChildAt(1).setOnClickListener(playControlsListener);

            // Captures the clip area's content width on its first layout and then runs the steps
            // that were waiting for it.
            clipArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final int oldWidth = oldRight - oldLeft;
                    final int newWidth = right - left;
                    // Layouts that keep the same nonzero width are ignored.
                    if (oldWidth == newWidth && oldWidth > 0) {
                        return;
                    }

                    // Only the first layout from zero width sets viewWidth; for example, a width
                    // of 1000 px with 16 px padding on each side gives 968.
                    if (oldWidth == 0 && newWidth > 0 && viewWidth != newWidth) {
                        viewWidth = newWidth - v.getPaddingStart() - v.getPaddingEnd();
                    }
                    // When queued from a bind, refreshRunnable comes before trimRunnable, so the
                    // scaler exists before the trim is drawn.
                    if (trimPending && pendingActions.size() > 0) {
                        for (Runnable action : pendingActions) {
                            if (action != null) {
                                action.run();
                            }
                        }
                        pendingActions.clear();
                    }
                }
            });

            // Shared by the clip area and the trim view, and active only while playing. The touch
            // x minus the start padding, times the scale, gives microseconds; at 10,000 per pixel,
            // x = 216 with 16 px padding is 2,000,000.
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Handle touch events only while playing.
                    if (scaler != null && player != null && player.isPlaying()) {
                        playheadMicros =
                                (long) ((event.getX() - v.getPaddingStart()) * scaler.scale);

                        boolean inRange =
                                trimStartMicros <= playheadMicros && playheadMicros <= trimEndMicros;
                        switch (event.getActionMasked()) {
                            // Stops the list from taking the drag as a scroll while the finger is
                            // down.
                            case MotionEvent.ACTION_DOWN:
                                touchActive.set(true);
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                            // On release, a point inside the trim range seeks there
                            // (milliseconds); a point outside stops playback and collapses the
                            // play state.
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // Execute playing logic.
                                if (inRange) {
                                    player.seekTo((int) (playheadMicros / 1000));
                                } else {
                                    stopAndCollapse();
                                }
                                touchActive.set(false);
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            default:
                                break;
                        }
                        // Outside the range the playhead is redrawn as not playing, which moves it
                        // back to the trim start. The event is consumed; when not playing, false
                        // leaves it unconsumed.
                        updatePlayhead(inRange);
                        return true;
                    }
                    return false;
                }
            };
            clipArea.setOnTouchListener(touchListener);
            trimView.attachClipArea(clipArea, touchListener);
            // The left handle sets the trim start and the right handle the trim end, and both then
            // run the shared redraw in TrimListener.
            trimView.setLeftOnValueChangeListener(new TrimListener() {
                @Override
                public void onValueChanged(long value) {
                    trimStartMicros = value;
                    super.onValueChanged(value);
                }
            });
            trimView.setRightOnValueChangeListener(new TrimListener() {
                @Override
                public void onValueChanged(long value) {
                    trimEndMicros = value;
                    super.onValueChanged(value);
                }
            });
        }

        /**
         * Queued by onBindViewHolder so the scaler is built once the width is known.
         */
        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                updateScaler();
            }
        };
        /**
         * Queued by applyTrimIfReady and run after layout.
         */
        private Runnable trimRunnable = new Runnable() {
            @Override
            public void run() {
                applyTrimView();
            }
        };

        /**
         * Each value change redraws the trim region and labels, and puts the playhead back at the
         * trim start; releasing a handle stops any playback.
         */
        class TrimListener implements TrimView.OnValueChangeListener {
            @Override
            public void onValueChanged(long value) {
                applyTrimIfReady();
                updateTrimLabels();
                updatePlayhead(false);
            }

            @Override
            public final void onTrackingStarted() {
            }

            @Override
            public final void onTrackingStopped(long value) {
                stopAndCollapse();
            }
        }

        /**
         * Child 0 starts playback of the selected item from the trim start, and child 1 stops it.
         */
        private View.OnClickListener playControlsListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (v.equals(playPauseSwitcher.getChildAt(0))) {
                    // The tag, set in bindDetails, becomes playingPosition; a play view without a
                    // tag ignores the tap.
                    if (!(v.getTag() instanceof Integer)) {
                        return;
                    }

                    final MediaPickerAdapter.AudioViewHolder selectedHolder = AudioViewHolder.this;
                    // Plays the item at selectedPosition, after releasing any player this holder
                    // already had.
                    final MediaItem item = mediaItems.get(selectedPosition);
                    selectedHolder.stopPlayer();
                    selectedHolder.player = new MediaPlayer();
                    try {
                        selectedHolder.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        selectedHolder.player.setDataSource(item.path);
                        // Playback reaching the end of the file stops and collapses the row.
                        selectedHolder.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                selectedHolder.stopAndCollapse();
                            }
                        });
                        // Playback starts only after the seek to the trim start completes, and the
                        // playhead polling begins at that moment.
                        selectedHolder.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                selectedHolder.player.start();
                                selectedHolder.handler.postDelayed(playheadRunnable, playheadIntervalMs);
                            }
                        });
                        // prepare() runs synchronously. The seek target is in milliseconds, so a
                        // trim start of 2,500,000 microseconds seeks to 2500.
                        selectedHolder.player.prepare();
                        selectedHolder.player.seekTo((int) (trimStartMicros / 1000));
                    } catch (Throwable t) {
                        selectedHolder.stopPlayer();
                        App.showToast(getErrorRes());
                        return;
                    }
                    // The UI switches to playing right away, while the audio itself starts only
                    // once the seek completes.
                    AudioViewHolder.this.setPlaybackState(true);
                    playingPosition = (Integer) v.getTag();
                    playingHolder = AudioViewHolder.this;
                } else if (v.equals(playPauseSwitcher.getChildAt(1))) {
                    stopAndCollapse();
                }
            }
        };

        /**
         * Created when the holder is built in onCreateViewHolder, so its runnables run on the main
         * thread.
         */
        Handler handler = new Handler();
        final int playheadIntervalMs = 80;
        /**
         * Polls the player every playheadIntervalMs. Past the trim end (compared in milliseconds)
         * it releases the player; otherwise it stores the position in microseconds. With a trim
         * end of 10,000,000 the limit is 10000 ms, so a position of 10040 stops playback.
         */
        Runnable playheadRunnable = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    long curMillis = player.getCurrentPosition();
                    if (curMillis > (trimEndMicros / 1000)) {
                        stopPlayer();
                        if (!touchActive.get()) {
                            setPlaybackState(false);
                        }
                    } else {
                        playheadMicros = curMillis * 1000;
                        if (!touchActive.get()) {
                            setPlaybackState(true);
                        }
                    }
                }
                // Keep polling only while a player is active.
                if (player != null) {
                    handler.postDelayed(this, playheadIntervalMs);
                }
            }
        };

        @Override
        final int getUnknownThumbRes() {
            return R.drawable.thumbnail_music_unknown;
        }

        @Override
        final String getMimePrefix() {
            return "audio/";
        }

        @Override
        final void bindDetails() {
            // The duration is stored in microseconds and shown in milliseconds.
            final long durationMillis = item.duration / 1000;
            artistText.setText(item.artist);
            durationText.setText(DebugUtil.formatTime(durationMillis));

            // Tags record getAdapterPosition() at bind time; play stores it in playingPosition.
            playPauseSwitcher.getChildAt(0).setTag(getAdapterPosition());
            playPauseSwitcher.getChildAt(1).setTag(getAdapterPosition());
            // Labels and playhead start from the full range; the trim values are applied later,
            // only on the selected row.
            leftPositionText.setText(DebugUtil.formatTime(0L));
            rightDurationText.setText(DebugUtil.formatTime(durationMillis));

            clipArea.setPlayheadPosition(0);
        }

        @Override
        final Uri getUri() {
            return item.getAlbumArtUri();
        }

        final int getDefaultThumbRes() {
            return R.drawable.thumbnail_music_default_n;
        }

        @Override
        public final MediaProbe.MediaType getMediaType() {
            return MediaProbe.MediaType.AUDIO;
        }

        @Override
        public final void onLoadedHook(MediaProbe.MediaInfo info) {
            item.duration = info.duration;
        }

        @Override
        final int getErrorRes() {
            if (item.duration < 1000000L) {
                return R.string.media_duration_too_short;
            }
            return super.getErrorRes();
        }

        /**
         * Applies one play state to the switcher, playhead and played region; the trim indicator
         * is hidden while playing and reset when playback starts.
         */
        private void setPlaybackState(boolean isPlaying) {
            setPlayPauseState(isPlaying);
            updatePlayhead(isPlaying);
            updateSelectedRegion(isPlaying);
            trimView.setIndicatorVisible(!isPlaying);
            if (isPlaying) {
                trimView.resetIndicator();
            }
        }

        private void setPlayPauseState(boolean isPlaying) {
            playPauseSwitcher.setDisplayedChild(isPlaying ? 1 : 0);
        }

        /**
         * Microseconds per pixel of content width; for example, 60,000,000 over 968 px is about
         * 61,983.
         */
        final void updateScaler() {
            double timePerPixel = 1.0 * item.duration / viewWidth; // microsecond per pixel
            scaler = new DisplayScale(context, timePerPixel);
            trimView.setScaler(scaler);
        }

        /** The API is safe to be called anytime. */
        final void applyTrimIfReady() {
            // Without a scaler the trim step is queued for the layout listener, so it may be
            // called before layout.
            if (scaler == null) {
                trimPending = true;
                pendingActions.add(trimRunnable);
            } else {
                applyTrimView();
            }
        }

        /**
         * Only fills unset ends, so a range the user already chose survives rebinds.
         */
        final void ensureTrimRange() {
            if (trimStartMicros < 0) {
                trimStartMicros = 0;
            }
            if (trimEndMicros < 0) {
                trimEndMicros = item.duration;
            }
        }

        private void applyTrimView() {
            // Reached only with a scaler, either directly from applyTrimIfReady or from the queue
            // after refreshRunnable. With a scale of 50,000, a start of 5,000,000 sits at 100 px,
            // and a 10,000,000 range is 200 px wide.
            ensureTrimRange();
            trimView.setReferrer(new TrimView.Referrer(trimStartMicros, trimEndMicros, 0,
                    item.duration, 0, 0, true));
            float start = (float) (trimStartMicros * (1.0 / scaler.scale));
            int width = (int) Math.round((trimEndMicros - trimStartMicros) * (1.0 / scaler.scale));
            trimRegion.setTranslationX(start);
            trimRegion.getLayoutParams().width = width;
        }

        final void updateTrimLabels() {
            // Start, end and length are shown in milliseconds; the length is end minus start.
            leftPositionText.setText(DebugUtil.formatTime(trimStartMicros / 1000));
            rightDurationText.setText(DebugUtil.formatTime(trimEndMicros / 1000));
            totalDurationText.setText(DebugUtil.formatTime((trimEndMicros - trimStartMicros) / 1000));
        }

        final void updatePlayhead(boolean isPlaying) {
            // Outside playback, the playhead snaps back to the trim start.
            if (!isPlaying) {
                playheadMicros = trimStartMicros;
            }
            playPositionText.setText(DebugUtil.formatTime(playheadMicros / 1000));

            // Fraction of the whole item; 15,000,000 out of 60,000,000 gives 0.25.
            float playheadProgress = 1f * playheadMicros / item.duration;
            clipArea.setPlayheadPosition(playheadProgress);

            if (isPlaying) {
                trimView.resetIndicator();
                trimView.setIndicatorVisible(false);
            }
            playPositionText.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            totalDurationText.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

            updateSelectedRegion(isPlaying);
            playheadContainer.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

        /**
         * Draws the played part from the trim start to the playhead, converted to pixels through
         * scaler.
         */
        private void updateSelectedRegion(boolean isPlaying) {
            playRegion.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            if (isPlaying) {
                float start = Math.round(trimStartMicros * (1.0 / scaler.scale));
                int width = (int) Math.round((playheadMicros - trimStartMicros) * (1.0 / scaler.scale));
                playRegion.setTranslationX(start);
                playRegion.getLayoutParams().width = width;
            }
        }

        final void stopPlayer() {
            // Clears the adapter-wide playingPosition even when this holder had no player.
            // Listeners are detached before stopping so no completion or seek callback fires
            // afterwards, and the polling is removed.
            playingPosition = -1;
            if (player != null) {
                player.setOnCompletionListener(null);
                player.setOnSeekCompleteListener(null);
                try {
                    player.stop();
                } catch (IllegalStateException e) {
                    // A player that never reached the prepared state cannot stop; it is still released below.
                }
                player.release();
                player = null;
            }
            handler.removeCallbacks(playheadRunnable);
        }

        /**
         * Releases the player and redraws the row as not playing.
         */
        final void stopAndCollapse() {
            stopPlayer();
            setPlaybackState(false);
        }
    }

    /**
     * Video row: on top of the base checks it requires a resolution that EncodeCapabilityDetector
     * accepts, and it offers a play button that forwards the item.
     */
    private class VideoViewHolder extends MediaViewHolder {
        final View playButton;

        VideoViewHolder(View itemView, final OnMediaSelectionListener selectionListener,
                        final OnMediaPlayListener playListener) {
            super(itemView, selectionListener);

            playButton = itemView.findViewById(R.id.mediaItemPlay);
            if (playButton != null) {
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the selected row's play button acts, and throttled repeat taps are
                        // dropped.
                        if (selectedPosition != getAdapterPosition() || ClickThrottle.isThrottled()) {
                            return;
                        }
                        if (playListener != null) {
                            playListener.onPlay(item);
                        }
                    }
                });
            }
        }

        @Override
        int getUnknownThumbRes() {
            return R.drawable.thumbnail_video_unknown;
        }

        @Override
        String getMimePrefix() {
            return "video/";
        }

        @Override
        void bindDetails() {
            durationText.setText(DebugUtil.formatTime(item.duration / 1000));
        }

        @Override
        int getDefaultThumbRes() {
            return R.drawable.thumbnail_video_default_n;
        }

        @Override
        public MediaProbe.MediaType getMediaType() {
            return MediaProbe.MediaType.VIDEO;
        }

        @Override
        public final void onLoadedHook(MediaProbe.MediaInfo info) {
            item.orientation = info.orientation;
            item.duration = info.duration;

            item.width = info.getDisplaySize().width;
            item.height = info.getDisplaySize().height;

            if (highlightSelection && item.isPortrait()) {
                titleText.setTextColor(context.getResources().getColor(R.color.app_main_blue));
            } else {
                titleText.setTextColor(Color.WHITE);
            }
        }

        @Override
        final boolean shouldBlockClick() {
            if (super.shouldBlockClick()) {
                return true;
            }
            boolean showError = !EncodeCapabilityDetector.isResolutionSupported(item.width, item.height);
            if (showError) {
                App.showToast(getErrorRes());
            }
            return showError;
        }

        @Override
        final boolean isSupported() {
            return super.isSupported() && EncodeCapabilityDetector.isResolutionSupported(item.width, item.height);
        }

        @Override
        final int getErrorRes() {
            if (!EncodeCapabilityDetector.isResolutionSupported(item.width, item.height)) {
                return R.string.media_resolution_too_high;
            }
            if (item.duration < 1000000) {
                return R.string.media_duration_too_short;
            }
            return super.getErrorRes();
        }
    }

    /**
     * Photo row: it reuses the video holder's add button and resolution checks, with no play
     * listener, a hidden duration and no background probe.
     */
    private final class PictureViewHolder extends VideoViewHolder {
        PictureViewHolder(View itemView, final OnMediaSelectionListener selectionListener) {
            super(itemView, selectionListener, null);
            durationText.setVisibility(View.GONE);
        }

        @Override
        final int getUnknownThumbRes() {
            return R.drawable.thumbnail_picture_unknown;
        }

        @Override
        final String getMimePrefix() {
            return "image/";
        }

        @Override
        public final MediaProbe.MediaType getMediaType() {
            return MediaProbe.MediaType.IMAGE;
        }

        @Override
        final boolean needsFrameProbe() {
            return false;
        }

        @Override
        final void bindDetails() {
            // Do nothing but override super.
        }

        @Override
        final int getDefaultThumbRes() {
            return R.drawable.thumbnail_photo_default_n;
        }
    }
}
