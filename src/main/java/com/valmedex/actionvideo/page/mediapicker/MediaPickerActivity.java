/*
 * Lets the user browse media by folder and pick one item, with one pager page for each media type
 * set in an int bitmask extra. Each page's RecyclerView starts with a folder list. Tapping a
 * folder swaps in a media list for that folder, and back swaps the folder list in again at its
 * saved scroll position. SparseArrays keyed by page position hold each page's view, adapters,
 * mode, folder and scroll state, and the sort menu reads them to rebuild the media list. Playing
 * an item shows a preview fragment that gestures move between corner and full screen, and choosing
 * an item either opens the editor or returns it as the result.
 */
package com.valmedex.actionvideo.page.mediapicker;

import android.animation.AnimatorListenerAdapter;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RadioGroup;

import com.torletro.util.SharedPrefs;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.page.editor.EditorActivity;
import com.valmedex.actionvideo.page.mediapicker.sort.SortField;
import com.valmedex.actionvideo.page.mediapicker.sort.SortOptionPopupWindow;
import com.valmedex.actionvideo.page.preview.PreviewFragment;
import com.valmedex.actionvideo.page.preview.PreviewFragment.PreviewState;
import com.valmedex.actionvideo.util.AnalyticsEvent;
import com.valmedex.actionvideo.util.AnalyticsParam;
import com.valmedex.actionvideo.util.DialogAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import slow.actionvideo.slowmotion.R;

/**
 * Receives back, full-screen and close callbacks from the preview fragment through the
 * PreviewListener methods below.
 */
public class MediaPickerActivity extends BaseActivity
	implements PreviewFragment.PreviewListener, PreviewFragment.PreviewItemListener {
	private static final String LOG_TAG = MediaPickerActivity.class.getSimpleName();

	// This marks all the media types that are supported in the picker.
    // NOTE: These types must match the TAB_TYPE_* constants.
    public static final String EXTRA_TAB_TYPES = "mediapicker.Tab_Types";
    /**
     * Optional string resource id for the toolbar title; a missing or non-positive value falls
     * back to the app name.
     */
    public static final String EXTRA_PICKER_TITLE_ID = "mediapicker.Picker_Title_ID";
    /**
     * Result extras set in onTrimmedAdd: the picked item plus the in and out times passed with it.
     */
    public static final String EXTRA_PICKED_ITEM = "mediapicker.Picked_Unit";
    public static final String EXTRA_AUDIO_IN_TIME_US = "AUDIO_IN_TIME_US";
    public static final String EXTRA_AUDIO_OUT_TIME_US = "AUDIO_OUT_TIME_US";
    /**
     * Preference keys for the sort option, one per media type, so all pages of a type share one
     * choice; getSortOption reads them and the sort popup writes them.
     */
    private static final String PREF_VIDEO_SORT_OPTION = "mediapicker.video.sortOption";
    private static final String PREF_PHOTO_SORT_OPTION = "mediapicker.photo.sortOption";
    private static final String PREF_AUDIO_SORT_OPTION = "mediapicker.audio.sortOption";

    /**
     * Each page either lists folders or lists the media of the folder chosen on that page.
     */
    @SuppressWarnings("unused")
	private enum TabMode { FOLDER, MEDIA }

    // Internal types of all the supported media tabs. NOTE: Must be powers of 2 (1, 2, 4, 8, ...).
    public static final int TAB_TYPE_VIDEO = 1;
    /**
     * With these values VIDEO | AUDIO = 5, which the pager adapter turns into two pages: video at
     * position 0 and audio at position 1.
     */
    public static final int TAB_TYPE_PHOTO = 2;
    public static final int TAB_TYPE_AUDIO = 4;

    /**
     * Bitmask of TAB_TYPE_* values read from the intent in onCreate; it must be set before
     * MediaPagerAdapter is constructed, because that constructor reads it.
     */
    private int tabTypes = TAB_TYPE_VIDEO; // Supported media types.
    /**
     * Title put back on the toolbar whenever a page returns to folder mode.
     */
    private int pickerTitleId;

    /**
     * These maps are keyed by pager position, not by tab type; entries are written when a page is
     * instantiated or a folder is tapped, and destroyItem does not remove them.
     */
    SparseArray<RecyclerView> recyclerViews = new SparseArray<>();
    private SparseArray<FolderAdapter> folderAdapters = new SparseArray<>();
    SparseArray<MediaPickerAdapter> mediaAdapters = new SparseArray<>();
    /**
     * Folder-list scroll position saved on a folder tap and reapplied on back.
     */
    private SparseArray<ScrollState> scrollStates = new SparseArray<>();
    private SparseArray<TabMode> tabModes = new SparseArray<>();
    /**
     * Raw folder path tapped on each page, used when a sort change rebuilds that page's media
     * adapter.
     */
    private SparseArray<String> selectedFolders = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);

        // Created before the menu or the sort popup can read sort options.
        preferences = new AppPreferences(getApplicationContext());

        // Set the correct toolbar title and tab modes.
        tabTypes = getIntent().getIntExtra(EXTRA_TAB_TYPES, TAB_TYPE_VIDEO);
        // A missing extra yields -1, so with no extra, or with 0, the title is the app name.
        int titleId = getIntent().getIntExtra(EXTRA_PICKER_TITLE_ID, -1);
        pickerTitleId = titleId > 0 ? titleId : R.string.app_name;
        setupToolbar(TITLE_BAR_BACK, pickerTitleId);

        // Create tabs.
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // With more than one type, setupWithViewPager below fills the tabs again from the
        // adapter's page titles; with only one type, these tabs stay but the layout is detached,
        // and getSelectedTabPosition is still read from it elsewhere.
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());

        // Keyed by tab position. Each tab starts in folder mode.
        MediaPagerAdapter pagerAdapter = new MediaPagerAdapter();
        // The adapter's list length is the page count, so every position from 0 gets a FOLDER
        // entry; onPause relies on these keys being contiguous.
        for (int position = 0; position < pagerAdapter.tabTypes.size(); position++) {
            tabModes.put(position, TabMode.FOLDER);
        }

        pager = (ViewPager) findViewById(R.id.mediaPickerPager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Rebuilds the menu so the sort button matches the new page's mode.
                invalidateOptionsMenu();
            }
        });

        // For example tabTypes = 2 (photo only) gives one page, so the tab strip is removed from
        // its parent instead of being linked to the pager.
        if (pagerAdapter.tabTypes.size() > 1) {

            tabLayout.setupWithViewPager(pager);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);

        } else {
            // Only has one type of media, hide tab.
            ((ViewGroup) tabLayout.getParent()).removeView(tabLayout);
        }

        // Setup preview panel.
        previewFrame = findViewById(R.id.mediaPickerPreviewFrame);
        // The touch listener checks gestureDetector for null because it is attached before the
        // detector is created on the next line.
        previewFrame.setOnTouchListener(previewTouchListener);
        gestureDetector = new GestureDetector(
                getApplicationContext(),
                new PreviewGestureListener());

        // Hint overlay; back also dismisses it through handleBackInPreview.
        hintView = findViewById(R.id.zzz_mediapicker_hint);
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hintView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Drops any preview fragment present after the restore and hides its frame, and shows the
        // action bar again because full-screen preview hides it.
        super.onRestoreInstanceState(savedInstanceState);

        setActionBarVisible(true);
        removePreview();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_picker_toolbar, menu);

		MenuItem sortButton = menu.findItem(R.id.mediaPickerMenuSort);
		int tabPosition = tabLayout.getSelectedTabPosition();
		// The sort button shows only in MEDIA mode, because sorting rebuilds a media list from the
		// folder saved for that page; the page listener, folder tap and back each call
		// invalidateOptionsMenu so this runs again.
		sortButton.setVisible(tabModes.get(tabPosition) == TabMode.MEDIA);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mediaPickerMenuSort) {
			// The tab type is fixed when the popup opens, while the callback reads the pager
			// position again when the sort changes.
			final int pagerPosition = pager.getCurrentItem();
			MediaPagerAdapter adapter = (MediaPagerAdapter) pager.getAdapter();
			final int tabType = adapter.tabTypes.get(pagerPosition);
			final String sortOption = getSortOption(tabType);

            SortOptionPopupWindow menu = new SortOptionPopupWindow(
            		getLayoutInflater(),
					sortOption,
					tabType,
					new SortOptionPopupWindow.OnSortChangedListener() {
						@Override
						public void onSortChanged(String newSortOption) {
							// Choosing the stored option again returns early, so the list is not
							// rebuilt.
							if (getSortOption(tabType).equals(newSortOption)) {
								return;
							}

							int position = pager.getCurrentItem();
			            	// A new adapter with the same folder and the new sort replaces the old
			            	// one, and the map entry is updated so onPause acts on the adapter now
			            	// shown.
			            	MediaPickerAdapter mediaAdapter = new MediaPickerAdapter(
									MediaPickerActivity.this,
									tabType,
									selectedFolders.get(position),
									newSortOption);
			            	mediaAdapter.selectionListener = mediaActionListener;
			            	mediaAdapter.playListener = previewItemListener;

			            	mediaAdapters.put(position, mediaAdapter);
			            	recyclerViews.get(position).setAdapter(mediaAdapter);

							// The choice is saved under the type's key so later lists of this type
							// open with it; a type not listed saves nothing here.
							switch (tabType) {
								case TAB_TYPE_VIDEO:
									preferences.putString(
											PREF_VIDEO_SORT_OPTION,
											newSortOption);
									break;
								case TAB_TYPE_PHOTO:
									preferences.putString(
											PREF_PHOTO_SORT_OPTION,
											newSortOption);
									break;
								case TAB_TYPE_AUDIO:
									preferences.putString(
											PREF_AUDIO_SORT_OPTION,
											newSortOption);
									break;
							}
						}
					});

            View anchorView = findViewById(R.id.mediaPickerMenuSort);
            menu.popupWindow.showAsDropDown(anchorView);

            // The radio groups are checked after the popup is shown, from the popup's sortKey and
            // order fields.
            RadioGroup optionGroup = (RadioGroup) menu.view.findViewById(R.id.group_sort_option);
            optionGroup.check(SortOptionPopupWindow.keyToViewId(menu.sortKey));

            RadioGroup orderGroup = (RadioGroup) menu.view.findViewById(R.id.group_sort_order);
            orderGroup.check(SortOptionPopupWindow.orderToViewId(menu.order));

            return true;
        }

        // Other menu items are left unhandled.
        return false;
    }

    /**
     * Returns the stored sort option for one media type, falling back to DATE_TAKEN for video and
     * photo and to NAME for audio; any other value, such as the combined mask 3, throws
     * IllegalArgumentException.
     */
    final String getSortOption(int tabType) {
    	String sortOption;

		switch (tabType) {
			case TAB_TYPE_VIDEO:
				sortOption = preferences.getString(
						PREF_VIDEO_SORT_OPTION,
						SortField.DATE_TAKEN.toString());
				break;
			case TAB_TYPE_PHOTO:
				sortOption = preferences.getString(
						PREF_PHOTO_SORT_OPTION,
						SortField.DATE_TAKEN.toString());
				break;
			case TAB_TYPE_AUDIO:
				sortOption = preferences.getString(
						PREF_AUDIO_SORT_OPTION,
						SortField.NAME.toString());
				break;
			default:
				throw new IllegalArgumentException("Unexpected media tab: " + tabType);
		}

		return sortOption;
	}

    @Override
    public final void onPreviewBackPressed() {
        handleBackInPreview();
    }

    /**
     * Returns true when back was used up here, either by closing the hint or by shrinking a
     * full-screen preview to the corner. With no visible preview, or in any other preview state,
     * it returns false so onBackPressed goes on to its page handling.
     */
    private boolean handleBackInPreview() {
        // Swallow back action if preview is expanded, or hint is visible.
        if (hintView.getVisibility() == View.VISIBLE) {
            hintView.callOnClick();
            return true;
        }

        PreviewFragment preview = getPreviewFragment();
        boolean showingPreview = preview != null && previewFrame.getVisibility() == View.VISIBLE;
		if (!showingPreview) {
			return false;
		}

		PreviewState state = preview.state;
		switch (state) {
			case FULL_SCREEN:
				// Back from FULL_SCREEN.
				View.OnTouchListener touchListener = previewTouchListener;
				// The preview switches to windowed mode, gets the corner touch listener again and
				// lets the screen sleep, then animates from its full-screen rectangle to its
				// corner rectangle over 400 ms with a CorneringListener.
				if (preview.state == PreviewState.FULL_SCREEN) {
					preview.setScreenMode(PreviewFragment.ScreenMode.WINDOWED);
					preview.applyTouchListener(true, touchListener);
					preview.playerView.setKeepScreenOn(false);
					PreviewFragment.ResizeAnimation animation = preview.new ResizeAnimation(
							preview.previewView, preview.fullScreenRect, preview.cornerRect);
					animation.setDuration(400L);
					animation.setAnimationListener(preview.new CorneringListener());
					preview.runningAnimation = animation;
					preview.previewView.startAnimation(animation);
				}
				return true;

			// States in transit and the corner state leave back to the page logic.
			case BACKING_TO_FULL_SCREEN: // Fall through.
			case CORNERING: // Fall through.
			case VANISHING: // Fall through.
			case CORNER:
				return false;

			default:
				Log.e(LOG_TAG, "Preview has improper state = " + state);

				return false;
		}
	}

    @Override
    public void onBackPressed() {
        int position = tabLayout.getSelectedTabPosition();
        // Hint and preview handling take priority over leaving media mode.
        if (handleBackInPreview()) {
            return;
        }

        // In folder mode back leaves the activity.
        if (tabModes.size() == 0 ||
                tabModes.get(position) == TabMode.FOLDER) {
            super.onBackPressed(); // Exit.
            return;
        }

        RecyclerView recyclerView = recyclerViews.get(position);

        // Otherwise the page goes from media back to folder mode, with its title, folder adapter
        // and saved scroll restored.
        setupToolbar(TITLE_BAR_BACK, pickerTitleId);
        recyclerView.setAdapter(folderAdapters.get(position));

        // Restore the scroll position.
        ScrollState scrollState = scrollStates.get(position);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // For example ScrollState(3, -40) puts item 3's top 40 px above the list's top, as it was
        // when the folder was tapped.
        layoutManager.scrollToPositionWithOffset(scrollState.position, scrollState.offset);

        tabModes.put(position, TabMode.FOLDER);
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();

        int position = tabLayout.getSelectedTabPosition();
        // Keys run from 0 without gaps, so size > position means this page has an entry; only a
        // page showing media has an adapter whose playback is stopped and selection restored on
        // pause.
        if (tabModes.size() > position && tabModes.get(position) == TabMode.MEDIA) {
            MediaPickerAdapter adapter = mediaAdapters.get(position);
            MediaPickerAdapter.stopPlayback(adapter.lastClickedHolder);
            adapter.restoreSelection(adapter.selectedPosition);
        }
    }

    /**
     * The preview fragment reports full-screen changes here; the action bar is shown on exit and
     * hidden on enter.
     */
    @Override
    public final void onPreviewFullScreenExit() {
        setActionBarVisible(true);
    }

    @Override
    public final void onPreviewFullScreenEnter() {
        setActionBarVisible(false);
    }

    @Override
    public final void onPreviewClosed() {
        removePreview();
    }

    private void setActionBarVisible(boolean visible) {
        android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
        // Does nothing if there is no support action bar.
        if (actionBar == null) {
            return;
        }

        if (visible) {
            actionBar.show();

        } else {
            actionBar.hide();
        }
    }

    private void removePreview() {
        PreviewFragment preview = getPreviewFragment();
        if (preview != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(preview);
            // commitAllowingStateLoss lets this run even after state has been saved, where commit
            // would throw; the frame is hidden whether or not a fragment was found.
            transaction.commitAllowingStateLoss();
        }

        previewFrame.setVisibility(View.GONE);
    }

    private PreviewFragment getPreviewFragment() {
        return (PreviewFragment) findFragmentById(R.id.mediaPickerPreviewFrame);
    }

    private GestureDetector gestureDetector;
    /**
     * Only a touch that lands inside the preview while it sits in the corner counts as a gesture
     * start here; a tap or an upward fling then expands it, and a sideways fling swipes it away.
     */
    private final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDown(MotionEvent event) {
            // Raw screen coordinates, compared with the preview view's rectangle from getViewRect.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            PreviewFragment preview = getPreviewFragment();
            if (preview == null ||
                    !PreviewFragment.getViewRect(preview.previewView).contains(x, y) ||
                    preview.state != PreviewState.CORNER) {
                return false;
            }

            return true;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent event) {
            // A tap expands the preview and is consumed.
            PreviewFragment preview = getPreviewFragment();
            preview.expand();

            return true; // Consume single up event.
        }

        @Override
        public final boolean onFling(
                MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            PreviewFragment preview = getPreviewFragment();
            if (preview == null) {
                return false;
            }

            // Screen y grows downward, so a negative vertical velocity means upward; for example
            // vx = -900, vy = 100 is a left fling, while vx = 300, vy = -800 is an upward fling.
            boolean flingVertically = Math.abs(velocityY) > Math.abs(velocityX);

            boolean flingUp = flingVertically && velocityY <= 0;

            boolean flingLeft = !flingVertically && velocityX <= 0;
            boolean flingRight = !flingVertically && velocityX > 0;

            PreviewState previewState = preview.state;
            switch (previewState) {
                case CORNER:
                    if (flingUp) {
                        preview.expand();

                    } else if (flingLeft || flingRight) {
                        // Swipe the corner preview away sideways.
                        switch (preview.state) {
                            case CORNER: {
                                AnimatorListenerAdapter listener = preview.new VanishingListener();
                                if (preview.animationsEnabled) {
                                    // Fades the preview out while moving it a third of the screen
                                    // width toward the fling, so with a width of 1080 a left fling
                                    // moves it by -360 px; VanishingListener receives the
                                    // animation's start and end.
                                    preview.previewView.animate()
                                            .alpha(0.0f)
                                            .translationXBy((flingLeft ? -1 : 1) * App.getScreenWidth() / 3)
                                            .setInterpolator(new LinearInterpolator())
                                            .setListener(listener)
                                            .setDuration(200L)
                                            .start();
                                    break;
                                }
                                // Without animations the listener's start and end are called at
                                // once with null, so the vanishing steps happen immediately.
                                preview.previewView.clearAnimation();
                                listener.onAnimationStart(null);
                                listener.onAnimationEnd(null);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }

            // Returned even when the preview is not in the corner, so any fling while a preview
            // exists is consumed.
            return true; // Consume fling event.
        }
    }

    /**
     * Builds one page per requested type, in the fixed order video, photo, audio, and maps each
     * position to its TAB_TYPE value; the activity's maps use these same positions.
     */
    private final class MediaPagerAdapter extends PagerAdapter {
        ArrayList<Integer> tabTypes = new ArrayList<Integer>();

        MediaPagerAdapter() {
            // Each bit of the activity's mask is tested, so a mask of 6 gives the list [PHOTO,
            // AUDIO].
            if ((MediaPickerActivity.this.tabTypes & TAB_TYPE_VIDEO) > 0) {
                this.tabTypes.add(TAB_TYPE_VIDEO);
            }

            if ((MediaPickerActivity.this.tabTypes & TAB_TYPE_PHOTO) > 0) {
                this.tabTypes.add(TAB_TYPE_PHOTO);
            }

            if ((MediaPickerActivity.this.tabTypes & TAB_TYPE_AUDIO) > 0) {
                this.tabTypes.add(TAB_TYPE_AUDIO);
            }
        }

        @Override
        public final int getCount() {
            return tabTypes.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object.
            return o == view;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            switch (tabTypes.get(position)) {
                case TAB_TYPE_VIDEO:
                    return "Video";
                case TAB_TYPE_PHOTO:
                    return "Photo";
                case TAB_TYPE_AUDIO:
                    return "Music";
            }

            return "Unsupported Type";
        }

        @Override
        public final Object instantiateItem(ViewGroup container, final int position) {
            // Each page starts in folder mode: a vertical list backed by a FolderAdapter of the
            // page's type.
            View view = getLayoutInflater().inflate(
                    R.layout.viewpager_mediapickerpager_item, container, false);
            container.addView(view);

            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.RecyclerViewMedia);
            recyclerView.setLayoutManager(new LinearLayoutManager(MediaPickerActivity.this));

            final int tabType = tabTypes.get(position);
            FolderAdapter adapter = new FolderAdapter(MediaPickerActivity.this, tabType);
            adapter.folderClickListener = new FolderAdapter.FolderClickListener() {
                @Override
                public void onFolderClick(String rawFolderPath, String folderLabel) {

                    // The toolbar shows the folder label while the page is in media mode, and
                    // onBackPressed resets it to the picker title.
                    setToolbarTitle(folderLabel);

                    // Also stored per tab. A sort change rebuilds the current tab's list from
                    // that tab's folder.
                    selectedFolder = rawFolderPath;
                    selectedFolders.put(position, rawFolderPath);

                    final int tabType = tabTypes.get(position);
                    final String sortOption = getSortOption(tabType);

                    MediaPickerAdapter mediaAdapter = new MediaPickerAdapter(
                            MediaPickerActivity.this,
							tabType,
							rawFolderPath,
							sortOption);
                    mediaAdapter.selectionListener = mediaActionListener;
                    mediaAdapter.playListener = previewItemListener;

                    // Save the previous scroll position.
                    int scrollPosition =
                            ((LinearLayoutManager) recyclerView.getLayoutManager())
                                    .findFirstVisibleItemPosition();
                    int offset = (int) recyclerView.getLayoutManager()
                            .findViewByPosition(scrollPosition)
                            .getY();

                    // The first visible row and its y were read just before the adapter swap,
                    // since after it the folder rows are gone.
                    scrollStates.put(position, new ScrollState(scrollPosition, offset));

                    // Mode and adapter are recorded for this position so back, onPause and the
                    // sort menu see the media list.
                    recyclerView.setAdapter(mediaAdapter);
                    tabModes.put(position, TabMode.MEDIA);
                    mediaAdapters.put(position, mediaAdapter);
                    invalidateOptionsMenu();
                }
            };
            recyclerView.setAdapter(adapter);

            // Instantiating a page again overwrites its view and folder adapter entries.
            recyclerViews.put(position, recyclerView);
            folderAdapters.put(position, adapter);

            return view;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is removed; the map entries for this position stay.
            container.removeView((View) object);
        }
    }

    /**
     * Item in the current preview, compared by orientation when another item is played.
     */
    private MediaItem previewItem;
    /**
     * Starts a preview for the played item. With no preview fragment, treated as VANISH, a new one
     * is added. With one in the corner, it takes the item and expands if the orientation matches;
     * otherwise a new fragment replaces it. In any other state the play is ignored.
     */
    MediaPickerAdapter.OnMediaPlayListener previewItemListener = new MediaPickerAdapter.OnMediaPlayListener() {
        @Override
        public final void onPlay(MediaItem item) {
            PreviewFragment preview = getPreviewFragment();
			PreviewState state = preview == null ? PreviewState.VANISH : preview.state;

            switch (state) {
                case CORNER: {
                    if (item.isPortrait() != previewItem.isPortrait()) {
                        removePreview();

                        previewItem = item;
                        Bundle args = new Bundle();
                        // The fragment reads the item from its arguments under this key.
                        args.putParcelable("Preview_MediaItem", previewItem);

                        PreviewFragment fragment = new PreviewFragment();
                        fragment.setArguments(args);

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        preview = getPreviewFragment();
                        if (preview == null) {
                            // Adds the fragment when none is found in the frame, and replaces it
                            // otherwise.
                            transaction.add(R.id.mediaPickerPreviewFrame, fragment);
                        } else {
                            transaction.replace(R.id.mediaPickerPreviewFrame, fragment);
                        }
                        transaction.commitAllowingStateLoss();

                        // Fades the frame in over 1000 ms as it becomes visible again after
                        // removePreview hid it.
                        Animation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(1000);
                        previewFrame.setAnimation(animation);
                        previewFrame.setVisibility(View.VISIBLE);

                    } else {
                        preview.setItem(item);
                        preview.expand();
                    }
					break;
				}

                case VANISH: {
                    previewItem = item;
                    Bundle args = new Bundle();
                    args.putParcelable("Preview_MediaItem", previewItem);

                    PreviewFragment fragment = new PreviewFragment();
                    fragment.setArguments(args);

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    preview = getPreviewFragment();
                    if (preview == null) {
                        transaction.add(R.id.mediaPickerPreviewFrame, fragment);
                    } else {
                        transaction.replace(R.id.mediaPickerPreviewFrame, fragment);
                    }
                    transaction.commitAllowingStateLoss();

                    Animation animation = new AlphaAnimation(0.0f, 1.0f);
                    animation.setDuration(1000);
                    previewFrame.setAnimation(animation);
                    previewFrame.setVisibility(View.VISIBLE);

					break;
				}

				default: {
					break;
				}
			}
		}
	};

	/**
	 * Passes touches on the preview frame to the gesture detector first; events it does not
	 * consume go to the activity's own onTouchEvent, reached through MediaPickerActivity.super
	 * from this anonymous class.
	 */
	private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
                return true;
            }

            return MediaPickerActivity.super.onTouchEvent(event);
        }
    };

	/**
	 * Handles the two ways an item is chosen in a media list: opening it in the editor, or
	 * returning it with trim times.
	 */
	MediaPickerAdapter.OnMediaSelectionListener mediaActionListener =
			new MediaPickerAdapter.OnMediaSelectionListener() {
                @Override
                public final void onItemClick(MediaItem mediaItem) {
                	// Log orientation of imported video.
					String orientation = mediaItem.isPortrait() ? "portrait" : "landscape";
					Map<DialogAnalytics.ParamKey, String> paramMap = new HashMap<>();
					paramMap.put(AnalyticsParam.ORIENTATION, orientation);
					// The orientation is sent as an analytics parameter before the picker moves
					// on.
					DialogAnalytics.sendEvent(AnalyticsEvent.IMPORT_VIDEO_ORIENTATION, paramMap);

                    // Clear preview panel.
                    removePreview();

                    // The picker is not finished here, so it stays beneath the editor.
                    Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
                    intent.putExtra("editor.picked_media_item", mediaItem);
                    startActivity(intent);
                }

                @Override
                public final void onTrimmedAdd(
                        MediaItem mediaItem, long audioInTimeUs, long audioOutTimeUs) {
                    // The picked item and its in and out times go back to the caller with
                    // RESULT_OK, and the picker finishes.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_PICKED_ITEM, mediaItem);
                    intent.putExtra(EXTRA_AUDIO_IN_TIME_US, audioInTimeUs);
                    intent.putExtra(EXTRA_AUDIO_OUT_TIME_US, audioOutTimeUs);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            };

    ViewPager pager;
    private TabLayout tabLayout;
	/**
	 * Last folder tapped on any page; selectedFolders holds the same value for each position.
	 */
	String selectedFolder;
    AppPreferences preferences;
	private View previewFrame;
	private View hintView;

    /**
     * First visible adapter position and that row's y offset in pixels, in the form
     * scrollToPositionWithOffset takes.
     */
    private static final class ScrollState {
        final int position;
        final int offset;
        ScrollState(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }
    }

    /**
     * Sort options are kept in a store named after the package plus "_preferences".
     */
    private static final class AppPreferences extends SharedPrefs {
        AppPreferences(Context context) {
            super(context, context.getPackageName() + "_preferences");
        }
    }
}
