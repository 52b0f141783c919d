/*
 * Abstract base for editor panels shown as platform fragments. It inflates the subclass's layout
 * and menu, casts the host activity to the subclass's callback type on attach, and reports changes
 * in the root view's size to it. While the fragment is resumed, the panel's overlay state and
 * panel state are bound on the listener, and pausing clears both with null. Detaching drops the
 * listener, so listener calls are valid only between attach and detach.
 */
package com.valmedex.actionvideo.page.editor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.util.VideoSize;
import com.valmedex.actionvideo.page.editor.controls.ControlOwner;
import com.valmedex.actionvideo.timeline.MediaClip2;
import com.valmedex.actionvideo.timeline.Timeline;

import slow.actionvideo.slowmotion.R;

public abstract class BaseEditorFragment extends Fragment implements View.OnLayoutChangeListener {

    /**
     * Set from the host activity in onAttach(Activity) and set back to null in onDetach.
     */
    public ActivityCallbacks listener;

    public boolean edited = false;

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Class<? extends ActivityCallbacks> listenerCls = getListenerClass();
        // A host that does not implement the subclass's listener type fails at attach with a
        // RuntimeException naming that type, not later on the first callback.
        try {
            this.listener = listenerCls.cast(activity);
        } catch (ClassCastException e) {
            throw new RuntimeException(activity.toString() + " must implement listener: " +
                    listenerCls.getSimpleName());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Routes layout changes of the panel's root view to onLayoutChange below.
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subclasses that keep the default getters bind null here, the same values onPause passes.
        listener.bindControl(getOverlayState());
        listener.setPanelState(getPanelState());
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuId = getMenuResId();
        // A subclass that returns 0 from getMenuResId adds no menu items.
        if (menuId > 0) inflater.inflate(menuId, menu);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                               int oldTop, int oldRight, int oldBottom) {
        // Width and height come from the bound differences. For example, left 0, right 1080, top
        // 0, bottom 1920 gives 1080x1920, and all-zero old bounds give 0x0, so a first layout
        // normally reaches onSizeChanged.
        VideoSize size = new VideoSize(right - left, bottom - top);
        VideoSize oldSize = new VideoSize(oldRight - oldLeft, oldBottom - oldTop);
        if (!size.equals(oldSize)) listener.onSizeChanged(size);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the binding made in onResume, so a paused panel's state is not left bound on the
        // activity.
        listener.bindControl((EditorState) null);
        listener.setPanelState(null);
    }

    protected PanelState getPanelState() {
        return null;
    }

    protected EditorState getOverlayState() {
        return null;
    }

    protected abstract int getLayoutResId();

    protected abstract int getLabelResId();

    protected abstract Class<? extends ActivityCallbacks> getListenerClass();

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public final Context getContext() {
        // Returns the application context rather than the activity, and needs the fragment to be
        // attached, because getActivity() returns null otherwise.
        return getActivity().getApplicationContext();
    }

    public final void attachChildFragment(BaseEditorFragment fragment) {
        // Only forwards the fragment to the activity listener, so it must be called while this
        // fragment is attached.
        listener.onPanelAttached(fragment);
    }

    protected int getMenuResId() {
        return R.menu.editor_base_panel;
    }

    protected boolean isCloseable() {
        return true;
    }

    public interface ActivityCallbacks extends ControlOwner, PanelStateListener {

        MediaClip2 getCurrentClip();

        Timeline getProject();

        void onSizeChanged(VideoSize size);

        void onClipSelected(MediaClip2 clip);

        void onClipPositionChanged(MediaClip2 clip, long position);

        void onPanelAttached(BaseEditorFragment fragment);

        void onPanelChanged(HelpScreen screen);

        void onPreviewReady();

        void onRefresh();

        void onPlaybackStopped();

    }

    public interface RangeListener {

        void onRangeChanged(long startUsec, long endUsec);

        void onFinished();

    }
}
