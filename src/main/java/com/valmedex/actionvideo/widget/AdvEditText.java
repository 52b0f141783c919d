/*
 * An EditText that tracks whether its text-selection action mode is open and passes selection-menu
 * and back-key events to one optional listener. Each constructor installs the same selection
 * callback. That callback raises the selection flag when the menu is prepared and lowers it when
 * the mode is destroyed. The back-key handler reads the flag, so the listener can claim a back
 * press only while no selection menu is open.
 */
package com.valmedex.actionvideo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

public class AdvEditText extends EditText {
    /**
     * Set in onPrepareActionMode and cleared in onDestroyActionMode, so it is true while the
     * selection menu is up.
     */
    private boolean selectionActive = false;
    private ActionListener actionListener;

    public AdvEditText(Context context) {
        super(context);
        setupSelectionCallback();
    }

    public AdvEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupSelectionCallback();
    }

    public AdvEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupSelectionCallback();
    }

    private void setupSelectionCallback() {
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                selectionActive = true;
                // The listener's answer becomes the prepare result; with no listener the result
                // defaults to true.
                return (actionListener != null) ? actionListener.onPrepareSelectionMenu() : true;
            }

            @Override
            public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Returning false marks every item click as not handled here, leaving it to the
                // default handling.
                return false;
            }

            @Override
            public final void onDestroyActionMode(ActionMode mode) {
                // The listener runs before the flag is cleared, so selectionActive still reads
                // true inside onSelectionDestroyed.
                if (actionListener != null)
                    actionListener.onSelectionDestroyed();
                selectionActive = false;
            }
        });
    }

    public void setOnActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is consumed only when no selection is active and a listener asks to intercept it;
        // otherwise the normal pre-IME handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && !selectionActive && actionListener != null && actionListener.interceptBackKey())
            return true;
        return super.onKeyPreIme(keyCode, event);
    }

    public interface ActionListener {
        boolean onPrepareSelectionMenu();

        void onSelectionDestroyed();

        boolean interceptBackKey();
    }
}
