/*
 * Defines one help screen per editor tool, each pairing a layout with a preference key and a link.
 * HelpDialog shows a constant's layout full screen, closes when the main view is tapped, stores
 * the tip checkbox state under that screen's key, and opens the link from the watch button.
 * HelpPreferences reads and writes those booleans, and markAllSeen sets every key to true.
 */
package com.valmedex.actionvideo.page.editor;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torletro.util.SharedPrefs;
import com.valmedex.actionvideo.App;

import slow.actionvideo.slowmotion.R;

public enum HelpScreen {
    TRIM(R.layout.help_trim, "ScreenHelpTrim", " "),
    SPEED(R.layout.help_speed, "ScreenHelpSpeed", " "),
    REPEAT(R.layout.help_repeat, "ScreenHelpRepeat", " "),
    REVERSE(R.layout.help_reverse, "ScreenHelpReverse", " "),
    TITLE(R.layout.help_title, "ScreenHelpTitle", " ");

    private final int layoutId;
    private final int mainViewId;
    final String prefKey;
    private final String url;
    private final int tipCheckId;
    private final int watchButtonId;

    /**
     * Every constant shares the same main, checkbox and watch view ids; only the layout, key and
     * link differ.
     */
    private HelpScreen(int i, String str, String str2) {
        this.layoutId = i;
        this.mainViewId = R.id.help_main;
        this.tipCheckId = R.id.help_show_tip;
        this.watchButtonId = R.id.help_watch;
        this.prefKey = str;
        this.url = str2;
    }

    public static void markAllSeen() {
        HelpScreen[] helpScreens = values();
        int length = helpScreens.length;

        for(int i = 0; i < length; ++i) {
            // HelpPreferences is an inner class of the enum, so an instance is created through
            // each constant.
            HelpScreen item = helpScreens[i];
            (item).new HelpPreferences().putBoolean(item.prefKey, true);
        }

    }

    final class HelpDialog extends Dialog {
        private final HelpScreen screen;

        HelpDialog(Context context, HelpScreen helpScreen) {
            super(context, R.style.HelpDialogStyle);
            // The layout is set here, before onCreate runs, so the view lookups in onCreate find
            // its children.
            this.screen = helpScreen;
            (this).setContentView(helpScreen.layoutId);
        }

        @Override
        protected final void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // MATCH_PARENT for width and height, so the dialog fills the screen.
            if((this).getWindow() != null) {
                (this).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }

            (this).findViewById(this.screen.mainViewId).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    (HelpDialog.this).dismiss();
                }
            });
            ((CheckBox)(this).findViewById(this.screen.tipCheckId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Checking writes true under the screen's key, the same value markAllSeen
                    // writes; unchecking writes false.
                    new HelpPreferences().putBoolean(HelpDialog.this.screen.prefKey, isChecked);
                }
            });
            (this).findViewById(this.screen.watchButtonId).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    // The link comes from the enclosing constant, while the view ids and key above
                    // come from screen.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpScreen.this.url));

                    // When no app can handle the link, the exception is swallowed and the click
                    // does nothing.
                    try {
                        (HelpDialog.this).getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        return;
                    }

                }
            });
        }
    }

    final class HelpPreferences extends SharedPrefs {
        HelpPreferences() {
            // Names the store after the package with a _preferences suffix, the same name
            // Android's default shared preferences use.
            super(App.getAppContext(), App.getAppContext().getPackageName() + "_preferences");
        }

        /**
         * Both overrides only forward to SharedPrefs.
         */
        @Override
        public final boolean getBoolean(String key, boolean defaultValue) {
            return super.getBoolean(key, defaultValue);
        }

        @Override
        public final void putBoolean(String key, boolean val) {
            super.putBoolean(key, val);
        }
    }
}
