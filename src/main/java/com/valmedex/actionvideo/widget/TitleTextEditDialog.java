/*
 * Shows a bottom-anchored dialog that edits a text overlay's look. It has a font tab (typeface
 * spinner, bold and italic toggles, text alignment, centering on screen) and a color tab (hue,
 * saturation/value and opacity bars plus a swatch palette) that edits the face, border or shadow
 * color. Every edit goes out through callback; style is only read, to fill the controls and to
 * decide whether a change differs from it. The views are stored in two enums, so the tab pages
 * must be built before any listener or gradient helper touches them. The font list can also
 * download missing fonts, drawing progress on the row that was last bound or touched.
 */
package com.valmedex.actionvideo.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.network.LargeDownloadResponse;
import com.valmedex.actionvideo.network.LongPair;
import com.valmedex.actionvideo.network.NetworkErrorResponse;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.network.api.FontSubmitTask;
import com.valmedex.actionvideo.page.editor.TitlePanelController;
import com.valmedex.actionvideo.timeline.TextOverlay;
import com.valmedex.actionvideo.util.FontManager;
import com.valmedex.actionvideo.util.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import slow.actionvideo.slowmotion.R;

/**
 * The caller assigns style, callback and dismissListener after construction; style must be set
 * before the view is created, because without it no tab pages are built.
 */
public class TitleTextEditDialog extends BaseDialogFragment {

    /**
     * Receives the dismissal of the dialog and touches on its root view.
     */
    public static interface DialogCallback {

        /**
         * Called from onDismiss, before the base fragment handles the dismissal.
         */
        void onDismissed();

        /**
         * Receives every touch on the dialog window's root view; whatever it returns becomes the
         * touch listener's result, so returning true consumes the event.
         */
        boolean onOutsideTouch(MotionEvent event);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can instantiate them.
     */
    public TitleTextEditDialog() {
        super();
    }


    /**
     * Tag for the debug logging in the font list adapter.
     */
    final String TAG = TitleTextEditDialog.class.getSimpleName();
    private TabLayout tabLayout;
    private CustomViewPager viewPager;

    /**
     * Overlay whose current values fill the controls and serve as the baseline that the bold,
     * italic and alignment listeners compare against; nothing here writes to it.
     */
    public TextOverlay style;
    /**
     * Receives every font, style, alignment, centering and color change; a null callback makes all
     * edits silent.
     */
    public TitlePanelController.TitleStyleListener callback;

    /**
     * Fully saturated, full-value color for the current hue; the saturation bar derives its color
     * from this, not from the last applied color.
     */
    private AtomicInteger color = new AtomicInteger(0);
    /**
     * Last color passed to applyColor; the opacity bar reapplies it with a new opacity.
     */
    private AtomicInteger argb = new AtomicInteger(0);
    /**
     * Last opacity passed to applyColor, in the range 0 to 1; palette clicks keep it.
     */
    private AtomicReference<Float> opacity = new AtomicReference<Float>(0.0f);

    public DialogCallback dismissListener = null;

    /**
     * Overlay over the seek bar area, made visible when the selected color target is disabled in
     * style.
     */
    private View seekBarMask;
    /**
     * Color target for applyColor: 0 face, 1 border, 2 shadow; it is unrelated to the pager's tab
     * index.
     */
    private int selectedTab = 0;

    /**
     * Font entry whose download started last; download progress is drawn only for it, and
     * selecting a usable font clears it.
     */
    FontManager.FontEntry downloadingItem = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame around the dialog; its look comes from the given theme resource.
        setStyle(STYLE_NO_FRAME, R.style.Theme_TextDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Pins the window to the bottom edge at full width; this needs getDialog() to be non-null
        // at this point.
        this.getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);

        View v = inflater.inflate(R.layout.fragment_title_text_edit_dialog,
                container);

        // Without style the layout is returned with no pager adapter or tabs wired.
        if (style != null) {
            viewPager = (CustomViewPager) v.findViewById(R.id.titleTextEditViewPager);
            // initial make sure we load the next page also.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setPagingEnabled(false);

            // The adapter is only created once per pager view; the array order makes the font page
            // tab 0 and the color page tab 1.
            if (viewPager.getAdapter() == null) {
                viewPager.setAdapter(new TabPagerAdapter(
                        new TabPage[]{new FontPage(), new ColorPage()}));
                viewPager.setEnabled(true);
            }

            tabLayout = (TabLayout) v.findViewById(R.id.titleTextEditTabs);
            // Tabs are generated from the adapter, with titles from getPageTitle.
            tabLayout.setupWithViewPager(viewPager);

            tabLayout.setSelectedTabIndicatorColor(ResourcesCompat.getColor(getResources(), R.color.app_main_blue, null));
        }

        return v;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View v = this.getView();
        if (v != null) {
            // Deferred with post so it runs after layout, when the measured height is known.
            v.post(new Runnable() {
                public void run() {
                    if (getView() != null) {
                        // Half the measured height, capped at two thirds of the screen. For
                        // example, measured 1200 on a 1920-pixel screen gives 600 (cap 1280);
                        // measured 3000 gives 1500, which is cut to 1280.
                        int halfHeight = getView().getMeasuredHeight() / 2;
                        int maxHeight = 2 * App.getAppResources().getDisplayMetrics().heightPixels / 3;
                        if (halfHeight > maxHeight) {
                            halfHeight = maxHeight;
                        }
                        // Width fills the parent; height becomes the capped value.
                        getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfHeight));
                    }
                }
            });
        }


        // Each step is null-checked; the listener ends up on the top view of the dialog window's
        // decor view, so it sees touches that reach the window root.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                if (decor != null) {
                    v = decor.getRootView();
                    if (v != null) {
                        v.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent ev) {
                                // With no listener, touches are not consumed.
                                return dismissListener != null && dismissListener.onOutsideTouch(ev);
                            }
                        });
                    }
                }
            }
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener hears of the dismissal before the superclass processes it.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        super.onDismiss(dialog);
    }


    /**
     * One pager tab: the layout to inflate, the title string resource, and the wiring step for the
     * inflated view.
     */
    private abstract class TabPage {
        final int layoutRes;
        final int titleRes;

        TabPage(int layoutRes, int titleRes) {
            this.layoutRes = layoutRes;
            this.titleRes = titleRes;
        }

        /**
         * Gets the view already inflated and added to the pager; what it returns becomes the pager
         * item object, and isViewFromObject compares it to the page view, so it must return the
         * same view.
         */
        abstract View createView(View view);
    }


    /**
     * Spinner set by FontPage.createView; a finished download reads its selected position to
     * decide whether to apply the new font at once.
     */
    CustomSpinner fontSpinner;

    /**
     * Font page controls keyed to their view ids; FontPage.createView fills in view. As enum
     * constants are static, each view field is shared by every dialog instance and holds the view
     * from the page built most recently.
     */
    private enum TextEditControl {
        TYPEFACE(R.id.text_edit_dialog_typeface_pick),

        // Text Style
        BOLD(R.id.checkbox_bold), ITALIC(R.id.checkbox_italic),

        // Text Alignment
        TEXT_ALIGN_LEFT(R.id.text_align_left), TEXT_ALIGN_MIDDLE(R.id.text_align_middle),
        TEXT_ALIGN_RIGHT(R.id.text_align_right),

        // Screen Alignment
        SCREEN_ALIGN_CENTER_HORIZONTAL(R.id.imagebutton_align_center_horizontal),
        SCREEN_ALIGN_CENTER_VERTICAL(R.id.imagebutton_align_center_vertical);

        private int viewId;
        View view;

        TextEditControl(int viewId) {
            this.viewId = viewId;
        }
    }

    /**
     * Each color bar pairs a background view (barId) that shows a gradient with a SeekBar (pickId)
     * whose maximum is maxValue: hue 0 to 360 degrees, saturation/value 0 to 240 with 120 as the
     * midpoint, opacity 0 to 255. Like TextEditControl, the view and seekBar fields are static and
     * shared.
     */
    private static enum ColorBar {
        HUE(R.id.text_edit_primary_color_pick_bar, R.id.text_edit_primary_color_pick, 360),
        SATURATION_VALUE(R.id.text_edit_secondary_color_pick_bar, R.id.text_edit_secondary_color_pick, 240),
        OPACITY(R.id.text_edit_opacity_pick_bar, R.id.text_edit_opacity_pick, 255);

        private int barId;
        private int pickId;
        private int maxValue;

        View view;
        SeekBar seekBar;

        private ColorBar(int barId, int pickId, int maxValue) {
            this.barId = barId;
            this.pickId = pickId;
            this.maxValue = maxValue;
        }
    }

    /**
     * Records the color and opacity so the opacity bar and the palette can reuse them, then sends
     * them to the face, border or shadow setter chosen by selectedTab; any other value of
     * selectedTab sends nothing.
     */
    private void applyColor(int argbColor, float opacity) {
        argb.set(argbColor);
        this.opacity.set(opacity);
        if (callback != null) {
            if (selectedTab == 0) {
                callback.setColor(argbColor, opacity);
            } else if (selectedTab == 1) {
                callback.setBorderColor(argbColor, opacity);
            } else if (selectedTab == 2) {
                callback.setShadowColor(argbColor, opacity);
            }
        }
    }

    /**
     * Applies a swatch color while keeping the current opacity. Each swatch needs a String tag
     * that Long.decode accepts. Decoding into a long and then casting to int lets an opaque hex
     * value above the int range arrive intact: for example, "0xFF00FF00" decodes to 4278255360,
     * and the cast gives the int whose bits are 0xFF00FF00.
     */
    private final class PaletteClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            String tag = (String) v.getTag();
            long tagValue = Long.decode(tag);
            final int color = (int) tagValue;

            // Preserve the existing opacity:
            float opacity = TitleTextEditDialog.this.opacity.get();   // 0..1

            // Set the hue:
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Hue in whole degrees. Setting progress calls HueSeekListener whenever the value
            // changes, which applies a pure hue color and resets the saturation bar to 120.
            ColorBar.HUE.seekBar.setProgress((int) hsv[0]);

            // Set the saturation and value; 120 is full saturation and value.
            int saturationProgress;
            // Mapping onto the 0 to 240 bar. Color that is not fully saturated and not black: 120
            // plus the lost saturation, so saturation 0.5 and value 1 give 180, and white gives
            // 240. Fully saturated color that is not at full value: value times 120, so value 0.5
            // gives 60, and black gives 0.
            if (hsv[1] < 0.999f && hsv[2] > 0.001f) {     // not fully saturated and not black
                saturationProgress = 120 + (int)( (1.0f - hsv[1]) * 120.0f);
            } else if (hsv[2] < 0.999f) {
                saturationProgress = (int)( hsv[2] * 120.0f);
            } else {
                saturationProgress = 120;    // fully saturated at full value
            }
            // This also calls SaturationSeekListener, which applies an intermediate color built
            // from the hue base.
            ColorBar.SATURATION_VALUE.seekBar.setProgress(saturationProgress);

            // Set the opacity:
            int opacityProgress = opacity < 0 ? 0 : (opacity > 1 ? 255 : Math.round(255.0f * opacity));
            // Opacity from 0 to 1 is scaled to 0 to 255 and clamped; for example, 0.5 gives 128.
            ColorBar.OPACITY.seekBar.setProgress(opacityProgress);

            // Applied last, so the exact swatch color reaches the callback after the intermediate
            // colors from the listeners fired above.
            applyColor(color, opacity);
        }
    }

    /**
     * Handles both user drags and programmatic setProgress calls, since fromUser is not checked.
     */
    private final class HueSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {
            // Full saturation and value for the chosen hue; for example, progress 120 gives pure
            // green and 0 gives pure red.
            int color = Color.HSVToColor(new float[]{progress, 1f, 1f});

            // Must be stored before the saturation reset below, because that reset calls
            // SaturationSeekListener, which reads this value.
            TitleTextEditDialog.this.color.set(color);

            updateSaturationGradient(color);
            // Both gradients need ColorPage.createView to have run, since they draw into the
            // ColorBar views.
            updateOpacityGradient(color);

            applyColor(color, opacity.get());

            // Centers the saturation/value bar, where the color equals the pure hue; this call
            // fires SaturationSeekListener only if the progress was not already 120.
            ColorBar.SATURATION_VALUE.seekBar.setProgress(120);
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Derives a color from the hue base in color, never from the last applied color, so value and
     * saturation changes do not stack.
     */
    private final class SaturationSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {

            float[] hsv = new float[3];
            Color.colorToHSV(color.get(), hsv);

            // f runs from 0 to 2 across the bar, and 1 is the midpoint.
            float f = ((float) progress) / 120.0f;

            // Left half darkens: progress 60 gives value 0.5. Right half, for example progress
            // 180, gives f 1.5 and saturation 0.5. Exactly 120 leaves the pure hue unchanged.
            if (progress < 120) { // Values from 0 to 120 set the Value
                hsv[2] = f;
            } else if (progress > 120) { // Values from 120 to 240 lower the
                // Saturation
                hsv[1] = 2 - f;
            }

            int color = Color.HSVToColor(hsv);

            // Only the opacity gradient changes here; the saturation gradient depends on the hue
            // alone.
            updateOpacityGradient(color);

            applyColor(color, opacity.get());
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Reapplies the last applied color with a new opacity; the color's own alpha channel is left
     * as it is.
     */
    private final class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress,
                                            boolean fromUser) {
            // Clamped to 0..1; for example, progress 51 gives 0.2.
            float f = (progress < 0) ? 0 : (progress > 255 ? 1.0f
                    : (progress * 1.0f) / 255.0f);

            applyColor(argb.get(), f);
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Pager adapter where each item object is the page view itself.
     */
    private final class TabPagerAdapter extends PagerAdapter {

        final TabPage[] pages;

        TabPagerAdapter(TabPage[] pages) {
            this.pages = pages;
        }

        @Override
        public final int getCount() {
            return pages.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            TabPage page = pages[position];
            // A null page slot has no title.
            return page == null ? null : getString(page.titleRes);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            TabPage page = pages[position];
            // A null page slot gives no item.
            if (page == null) {
                return null;
            } else {
                View v =
                        getActivity().getLayoutInflater().inflate(
                                page.layoutRes, container, false);
                // Added to the container before createView wires it, so createView works on the
                // attached view.
                container.addView(v);
                return page.createView(v);
            }
        }

        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Only View items are removed. With two pages and an offscreen limit of 1, both pages
            // stay alive while tabs switch.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }

    /**
     * Fills the opacity bar background with 255 stops of the same RGB at alpha 0 to 254, left to
     * right; the input color's alpha is ignored.
     */
    private static void updateOpacityGradient(int color) {
        int length = 255;
        int[] gradient = new int[length];

        int ir = Color.red(color);
        int ig = Color.green(color);
        int ib = Color.blue(color);

        for (int i = 0; i < length; ++i) {
            gradient[i] = Color.argb(i, ir, ig, ib);
        }

        Drawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                gradient);

        ColorBar.OPACITY.view.setBackground(background);
    }

    /**
     * Draws black, the pure hue, and white as three stops that line up with progress 0, 120 and
     * 240 on the saturation/value bar. Only the hue of the input is used; a grey input yields hue
     * 0.
     */
    private static void updateSaturationGradient(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float hue = hsv[0];

        float[] stopHsv = new float[3];
        stopHsv[0] = hue;
        stopHsv[1] = 1.0f;
        stopHsv[2] = 0.0f;

        // Value 0 gives black whatever the hue.
        int black = Color.HSVToColor(stopHsv);

        stopHsv[1] = 1.0f;
        stopHsv[2] = 1.0f;

        int pureHue = Color.HSVToColor(stopHsv);

        stopHsv[1] = 0.0f;
        stopHsv[2] = 1.0f;
        // Saturation 0 at full value gives white whatever the hue.
        int white = Color.HSVToColor(stopHsv);

        int[] gradient = new int[]{black, pureHue, white};

        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, gradient);

        ColorBar.SATURATION_VALUE.view.setBackground(background);
    }

    /**
     * Sends the selected spinner font to the callback. An entry with no typeface, or whose file is
     * missing (unless its path is the __DEFAULT__ marker), is replaced by
     * FontManager.defaultFont(), while the spinner still shows the chosen row.
     */
    private class FontSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            FontManager.FontEntry font = (FontManager.FontEntry) parent.getItemAtPosition(pos);
            if (font.typeface == null ||
                    (!(new File(font.path).exists()) && !"__DEFAULT__".equals(font.path))) {

                font = FontManager.defaultFont();
                if (callback != null) {
                    callback.setFont(font.typeface, font.name, font.path);
                }

            } else {

                if (callback != null) {
                    callback.setFont(font.typeface, font.name, font.path);
                }
                // Clearing this stops progress drawing for any running download, since
                // notifyProgress only draws for the current downloadingItem.
                downloadingItem = null;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            //Do nothing.
        }
    }

    /**
     * Bit 1 of fontStyle means bold. The new value is built from style.fontStyle, so with
     * fontStyle 2 (italic), turning bold on gives 3, and the callback runs only when the result
     * differs from style.
     */
    private final class BoldListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            // The toggle flips the view's selected state first; the branch below reads that new
            // state.
            boolean checked = !TextEditControl.BOLD.view.isSelected();
            TextEditControl.BOLD.view.setSelected(checked);

            int fontStyle = (style == null) ? 0 : style.fontStyle;

            int newFontStyle;
            if (TextEditControl.BOLD.view.isSelected()) {
                newFontStyle = fontStyle | 1;
            } else {
                newFontStyle = fontStyle & (~1);
            }
            if (newFontStyle != fontStyle) {
                if (callback != null) {
                    callback.setFontStyle(newFontStyle);
                }
            }
        }
    }

    /**
     * Like BoldListener, but with bit 2 for italic; for example, fontStyle 1 with italic turned on
     * gives 3.
     */
    private final class ItalicListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            boolean checked = !TextEditControl.ITALIC.view.isSelected();
            TextEditControl.ITALIC.view.setSelected(checked);

            int fontStyle = (style == null) ? 0 : style.fontStyle;

            int newFontStyle;
            if (TextEditControl.ITALIC.view.isSelected()) {
                newFontStyle = fontStyle | 2;
            } else {
                newFontStyle = fontStyle & (~2);
            }
            if (newFontStyle != fontStyle) {
                if (callback != null) {
                    callback.setFontStyle(newFontStyle);
                }
            }
        }
    }

    /**
     * Alignment codes are 0 left, 2 middle, 1 right, the same codes FontPage.createView uses to
     * highlight the buttons. Each alignment listener highlights only its own button and calls the
     * callback only when style.textAlignment holds a different code.
     */
    private final class AlignLeftListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            TextEditControl.TEXT_ALIGN_LEFT.view.setSelected(false);
            TextEditControl.TEXT_ALIGN_MIDDLE.view.setSelected(false);
            TextEditControl.TEXT_ALIGN_RIGHT.view.setSelected(false);

            TextEditControl.TEXT_ALIGN_LEFT.view.setSelected(true);

            // A null style counts as left (0), so choosing left then sends nothing.
            int origTextAlignment = (style == null) ? 0 : style.textAlignment;

            if (origTextAlignment != 0) {
                if (callback != null) {
                    callback.setHorizontalAlign(0);
                }
            }
        }
    }

    private final class AlignMiddleListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            TextEditControl.TEXT_ALIGN_LEFT.view.setSelected(false);
            TextEditControl.TEXT_ALIGN_MIDDLE.view.setSelected(false);
            TextEditControl.TEXT_ALIGN_RIGHT.view.setSelected(false);

            TextEditControl.TEXT_ALIGN_MIDDLE.view.setSelected(true);

            // A null style counts as 0, so choosing middle sends 2.
            int origTextAlignment = (style == null) ? 0 : style.textAlignment;

            if (origTextAlignment != 2) {
                if (callback != null) {
                    callback.setHorizontalAlign(2);
                }
            }
        }
    }

    private final class AlignRightListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            TextEditControl.TEXT_ALIGN_LEFT.view.setSelected(false);
            TextEditControl.TEXT_ALIGN_MIDDLE.view.setSelected(false);
            TextEditControl.TEXT_ALIGN_RIGHT.view.setSelected(false);

            TextEditControl.TEXT_ALIGN_RIGHT.view.setSelected(true);

            // Right is code 1, not 2.
            int origTextAlignment = (style == null) ? 0 : style.textAlignment;

            if (origTextAlignment != 1) {
                if (callback != null) {
                    callback.setHorizontalAlign(1);
                }
            }
        }
    }

    /**
     * Shared listener for the screen-centering buttons; constants other than the two handled cases
     * fall through the switch and do nothing.
     */
    private class AlignClickListener implements View.OnClickListener {

        private TextEditControl control;

        AlignClickListener(TextEditControl control) {
            this.control = control;
        }

        @Override
        public final void onClick(View v) {
            switch (control) {
                case SCREEN_ALIGN_CENTER_HORIZONTAL:
                    if (callback != null) {
                        callback.centerHorizontally();
                    }
                    break;
                case SCREEN_ALIGN_CENTER_VERTICAL:
                    if (callback != null) {
                        callback.centerVertically();
                    }
                    break;
            }
        }
    }

    /**
     * Builds the font tab: binds every TextEditControl view from this page's layout, attaches the
     * adapter and listeners, then shows style's font, bold, italic and alignment. style must be
     * non-null here.
     */
    private final class FontPage extends TabPage {

        FontPage() {
            super(R.layout.view_title_edit_font,
                    R.string.text_edit_dialog_font_label);
        }

        @Override
        final View createView(View v) {
            for (TextEditControl control : TextEditControl.values()) {
                control.view = v.findViewById(control.viewId);
            }

            // The TYPEFACE view must be a CustomSpinner.
            fontSpinner = (CustomSpinner) TextEditControl.TYPEFACE.view;
            fontSpinner.setAdapter(new FontAdapter());
            fontSpinner.setOnItemSelectedListener(new FontSelectedListener());


            TextEditControl.BOLD.view.setOnClickListener(new BoldListener());
            TextEditControl.ITALIC.view.setOnClickListener(new ItalicListener());

            TextEditControl.TEXT_ALIGN_LEFT.view.setOnClickListener(new AlignLeftListener());
            TextEditControl.TEXT_ALIGN_MIDDLE.view.setOnClickListener(new AlignMiddleListener());
            TextEditControl.TEXT_ALIGN_RIGHT.view.setOnClickListener(new AlignRightListener());

            TextEditControl.SCREEN_ALIGN_CENTER_HORIZONTAL.view
                    .setOnClickListener(new AlignClickListener(
                            TextEditControl.SCREEN_ALIGN_CENTER_HORIZONTAL));
            TextEditControl.SCREEN_ALIGN_CENTER_VERTICAL.view
                    .setOnClickListener(new AlignClickListener(
                            TextEditControl.SCREEN_ALIGN_CENTER_VERTICAL));

            // A second adapter is built only to search the list. Both adapters are filled from
            // FontManager.FontList.getFonts(), and the index found here is used as a spinner
            // position.
            if (style.fontPath != null) {
                FontAdapter adapter = new FontAdapter();
                int pos = -1;

                for (int i = 0; i < adapter.items.size(); i++) {
                    // Matches on the exact path; with no match, setSelection is not called and the
                    // spinner keeps its default selection.
                    if (adapter.items.get(i).path.contentEquals(style.fontPath)) {
                        pos = i;
                        break;
                    }
                }

                if (pos >= 0) {
                    Spinner fontSpinner = (Spinner) TitleTextEditDialog.TextEditControl.TYPEFACE.view;
                    // Changing the selection makes the spinner report it through
                    // FontSelectedListener, which sends that font to the callback.
                    fontSpinner.setSelection(pos);
                }
            }

            int fontStyle = style.fontStyle;
            // Bit 1 is bold and bit 2 is italic; fontStyle 3 turns on both toggles.
            boolean bold = (fontStyle & 1) == 1;
            boolean italic = (fontStyle & 2) == 2;

            TextEditControl.BOLD.view.setSelected(bold);
            TextEditControl.ITALIC.view.setSelected(italic);

            // Unknown alignment codes highlight the left button, as 0 does.
            final int gravity = style.textAlignment;

            switch (gravity) {
                case 1:
                    TextEditControl.TEXT_ALIGN_LEFT.view.setSelected(false);
                    TextEditControl.TEXT_ALIGN_MIDDLE.view.setSelected(false);
                    TextEditControl.TEXT_ALIGN_RIGHT.view.setSelected(true);
                    break;
                case 2:
                    TextEditControl.TEXT_ALIGN_LEFT.view.setSelected(false);
                    TextEditControl.TEXT_ALIGN_MIDDLE.view.setSelected(true);
                    TextEditControl.TEXT_ALIGN_RIGHT.view.setSelected(false);
                    break;
                case 0:
                default:
                    TextEditControl.TEXT_ALIGN_LEFT.view.setSelected(true);
                    TextEditControl.TEXT_ALIGN_MIDDLE.view.setSelected(false);
                    TextEditControl.TEXT_ALIGN_RIGHT.view.setSelected(false);
                    break;
            }

            return v;
        }
    }


    /**
     * Builds the color tab. It binds the three bars, wires the face, border and shadow buttons,
     * attaches the bar and palette listeners, sets up the shared color state and gradients, then
     * loads the selected target's color into the bars.
     */
    private final class ColorPage extends TabPage {

        ColorPage() {
            super(R.layout.view_title_edit_color,
                    R.string.text_edit_dialog_color_label);
        }

        @Override
        final View createView(View v) {

            for (ColorBar bar : ColorBar.values()) {
                bar.view = v.findViewById(bar.barId);
                bar.seekBar = (SeekBar) v.findViewById(bar.pickId);
                // Fixes each bar's range before any progress is set.
                bar.seekBar.setMax(bar.maxValue);
            }

            seekBarMask = v.findViewById(R.id.seekBarAreaDisableMask);

            final View faceButton = v.findViewById(R.id.btn_title_face);
            final View borderButton = v.findViewById(R.id.btn_title_border);
            final View shadowButton = v.findViewById(R.id.btn_title_shadow);

            // Face starts highlighted, matching the initial selectedTab of 0.
            faceButton.setSelected(true);
            faceButton.setClickable(true);
            faceButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Set before the setProgress calls, so applyColor inside the listeners they
                    // fire already sends colors to the face setter.
                    selectedTab = 0;
                    final int color = style.fontColor;
                    float opacity = style.faceOpacity;

                    // Set the hue:
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);
                    ColorBar.HUE.seekBar.setProgress((int) hsv[0]);
                    // Set the saturation and value; 120 is full saturation and value.
                    int saturationProgress;
                    if (hsv[1] < 0.999f && hsv[2] > 0.001f) {     // not fully saturated and not black
                        saturationProgress = 120 + (int)( (1.0f - hsv[1]) * 120.0f);
                    } else if (hsv[2] < 0.999f) {
                        saturationProgress = (int)( hsv[2] * 120.0f);
                    } else {
                        saturationProgress = 120;    // fully saturated at full value
                    }
                    ColorBar.SATURATION_VALUE.seekBar.setProgress(saturationProgress);

                    // Set the opacity:
                    int opacityProgress = opacity < 0 ? 0 : (opacity > 1 ? 255 : Math.round(255.0f * opacity));
                    ColorBar.OPACITY.seekBar.setProgress(opacityProgress);

                    // Final apply with the stored face color and opacity, overriding the
                    // intermediate colors from the fired listeners.
                    applyColor(color, opacity);

                    faceButton.setSelected(true);
                    borderButton.setSelected(false);
                    shadowButton.setSelected(false);

                    // selectedTab was just set to 0, so only faceEnabled decides here. The color
                    // has already been sent even when the target is disabled; a disabled target
                    // only disables the bars and shows the mask.
                    boolean enabled = true;
                    if (selectedTab == 0) {
                        enabled = style.faceEnabled;
                    } else if (selectedTab == 1) {
                        enabled = style.borderEnabled;
                    } else if (selectedTab == 2) {
                        enabled = style.shadowEnabled;
                    }
                    ColorBar.HUE.seekBar.setEnabled(enabled);
                    ColorBar.SATURATION_VALUE.seekBar.setEnabled(enabled);
                    ColorBar.OPACITY.seekBar.setEnabled(enabled);

                    if (seekBarMask != null) {
                        // GONE removes the mask from layout when editing is enabled; VISIBLE
                        // covers the bars otherwise.
                        seekBarMask.setVisibility(enabled ? View.GONE : View.VISIBLE);
                    }
                }
            });
            borderButton.setSelected(false);
            borderButton.setClickable(true);
            borderButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Border target; set first so colors from the fired listeners go to
                    // setBorderColor.
                    selectedTab = 1;
                    final int color = style.borderColor;
                    float opacity = style.borderOpacity;

                    // Set the hue:
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);
                    ColorBar.HUE.seekBar.setProgress((int) hsv[0]);
                    // Set the saturation and value; 120 is full saturation and value.
                    int saturationProgress;
                    if (hsv[1] < 0.999f && hsv[2] > 0.001f) {     // not fully saturated and not black
                        saturationProgress = 120 + (int)( (1.0f - hsv[1]) * 120.0f);
                    } else if (hsv[2] < 0.999f) {
                        saturationProgress = (int)( hsv[2] * 120.0f);
                    } else {
                        saturationProgress = 120;    // fully saturated at full value
                    }
                    ColorBar.SATURATION_VALUE.seekBar.setProgress(saturationProgress);

                    // Set the opacity:
                    int opacityProgress = opacity < 0 ? 0 : (opacity > 1 ? 255 : Math.round(255.0f * opacity));
                    ColorBar.OPACITY.seekBar.setProgress(opacityProgress);

                    // Final apply with the stored border color, after the listener-driven
                    // intermediate colors.
                    applyColor(color, opacity);

                    faceButton.setSelected(false);
                    borderButton.setSelected(true);
                    shadowButton.setSelected(false);

                    // selectedTab is 1 here, so borderEnabled decides whether the bars are usable.
                    boolean enabled = true;
                    if (selectedTab == 0) {
                        enabled = style.faceEnabled;
                    } else if (selectedTab == 1) {
                        enabled = style.borderEnabled;
                    } else if (selectedTab == 2) {
                        enabled = style.shadowEnabled;
                    }
                    ColorBar.HUE.seekBar.setEnabled(enabled);
                    ColorBar.SATURATION_VALUE.seekBar.setEnabled(enabled);
                    ColorBar.OPACITY.seekBar.setEnabled(enabled);

                    if (seekBarMask != null) {
                        seekBarMask.setVisibility(enabled ? View.GONE : View.VISIBLE);
                    }
                }
            });
            shadowButton.setSelected(false);
            shadowButton.setClickable(true);
            shadowButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shadow target; set first so colors from the fired listeners go to
                    // setShadowColor.
                    selectedTab = 2;
                    final int color = style.shadowColor;
                    float opacity = style.shadowOpacity;

                    // Set the hue:
                    float[] hsv = new float[3];
                    Color.colorToHSV(color, hsv);
                    ColorBar.HUE.seekBar.setProgress((int) hsv[0]);
                    // Set the saturation and value; 120 is full saturation and value.
                    int saturationProgress;
                    if (hsv[1] < 0.999f && hsv[2] > 0.001f) {     // not fully saturated and not black
                        saturationProgress = 120 + (int)( (1.0f - hsv[1]) * 120.0f);
                    } else if (hsv[2] < 0.999f) {
                        saturationProgress = (int)( hsv[2] * 120.0f);
                    } else {
                        saturationProgress = 120;    // fully saturated at full value
                    }
                    ColorBar.SATURATION_VALUE.seekBar.setProgress(saturationProgress);

                    // Set the opacity:
                    int opacityProgress = opacity < 0 ? 0 : (opacity > 1 ? 255 : Math.round(255.0f * opacity));
                    ColorBar.OPACITY.seekBar.setProgress(opacityProgress);

                    // Final apply with the stored shadow color, after the listener-driven
                    // intermediate colors.
                    applyColor(color, opacity);

                    faceButton.setSelected(false);
                    borderButton.setSelected(false);
                    shadowButton.setSelected(true);

                    // selectedTab is 2 here, so shadowEnabled decides whether the bars are usable.
                    boolean enabled = true;
                    if (selectedTab == 0) {
                        enabled = style.faceEnabled;
                    } else if (selectedTab == 1) {
                        enabled = style.borderEnabled;
                    } else if (selectedTab == 2) {
                        enabled = style.shadowEnabled;
                    }
                    ColorBar.HUE.seekBar.setEnabled(enabled);
                    ColorBar.SATURATION_VALUE.seekBar.setEnabled(enabled);
                    ColorBar.OPACITY.seekBar.setEnabled(enabled);

                    if (seekBarMask != null) {
                        seekBarMask.setVisibility(enabled ? View.GONE : View.VISIBLE);
                    }
                }
            });

            // Attached before the initial sync below, so its setProgress calls run these listeners
            // and update the shared color state.
            ColorBar.HUE.seekBar
                    .setOnSeekBarChangeListener(new HueSeekListener());
            ColorBar.SATURATION_VALUE.seekBar
                    .setOnSeekBarChangeListener(new SaturationSeekListener());
            ColorBar.OPACITY.seekBar
                    .setOnSeekBarChangeListener(new OpacitySeekListener());

            // Only ImageView children become swatches; other children of the palette get no
            // listener.
            ViewGroup palette = (ViewGroup) v
                    .findViewById(R.id.text_edit_color_palette);
            final int numOfColors = palette.getChildCount();
            PaletteClickListener paletteCliclListener = new PaletteClickListener();
            for (int i = 0; i < numOfColors; ++i) {
                View child = palette.getChildAt(i);
                if (child instanceof ImageView) {
                    child.setOnClickListener(paletteCliclListener);
                }
            }

            int c = style.fontColor;
            int hueColor = c;

            // Grey shades have no hue, so the hue starts from red.
            if ((c & 0x00ffffff) % (1 + (1 << 8) + (1 << 16)) == 0) {
                hueColor = 0xffff0000;
            }

            // color holds the hue base and argb the actual face color; the face color is used even
            // when another target is selected.
            color.set(hueColor);
            argb.set(c);
            // Opacity comes from whichever target is currently selected.
            if (selectedTab == 0) {
                opacity.set(style.faceOpacity);
            } else if (selectedTab == 1) {
                opacity.set(style.borderOpacity);
            } else if (selectedTab == 2) {
                opacity.set(style.shadowOpacity);
            }

            // One stop per degree, matching the hue bar maximum of 360.
            int length = 360;
            int[] gradient = new int[length];

            for (int i = 0; i < length; ++i) {
                gradient[i] = Color.HSVToColor(new float[]{i * 1.0f, 1f, 1f});
            }

            Drawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    gradient);

            ColorBar.HUE.view.setBackground(background);

            // Initial saturation and opacity gradients come from the face color.
            updateSaturationGradient(c);
            updateOpacityGradient(c);

            // The same load as the button handlers, for the currently selected target; as in those
            // handlers, applyColor runs last to send the exact stored color.
            if (selectedTab == 0) {

                final int color = style.fontColor;
                float opacity = style.faceOpacity;

                // Set the hue:
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                ColorBar.HUE.seekBar.setProgress((int) hsv[0]);
                // Set the saturation and value; 120 is full saturation and value.
                int saturationProgress;
                if (hsv[1] < 0.999f && hsv[2] > 0.001f) {     // not fully saturated and not black
                    saturationProgress = 120 + (int)( (1.0f - hsv[1]) * 120.0f);
                } else if (hsv[2] < 0.999f) {
                    saturationProgress = (int)( hsv[2] * 120.0f);
                } else {
                    saturationProgress = 120;    // fully saturated at full value
                }
                ColorBar.SATURATION_VALUE.seekBar.setProgress(saturationProgress);

                // Set the opacity:
                int opacityProgress = opacity < 0 ? 0 : (opacity > 1 ? 255 : Math.round(255.0f * opacity));
                ColorBar.OPACITY.seekBar.setProgress(opacityProgress);

                applyColor(color, opacity);

            } else if (selectedTab == 1) {

                final int color = style.borderColor;
                float opacity = style.borderOpacity;

                // Set the hue:
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                ColorBar.HUE.seekBar.setProgress((int) hsv[0]);
                // Set the saturation and value; 120 is full saturation and value.
                int saturationProgress;
                if (hsv[1] < 0.999f && hsv[2] > 0.001f) {     // not fully saturated and not black
                    saturationProgress = 120 + (int)( (1.0f - hsv[1]) * 120.0f);
                } else if (hsv[2] < 0.999f) {
                    saturationProgress = (int)( hsv[2] * 120.0f);
                } else {
                    saturationProgress = 120;    // fully saturated at full value
                }
                ColorBar.SATURATION_VALUE.seekBar.setProgress(saturationProgress);

                // Set the opacity:
                int opacityProgress = opacity < 0 ? 0 : (opacity > 1 ? 255 : Math.round(255.0f * opacity));
                ColorBar.OPACITY.seekBar.setProgress(opacityProgress);

                applyColor(color, opacity);

            } else if (selectedTab == 2) {

                final int color = style.shadowColor;
                float opacity = style.shadowOpacity;

                // Set the hue:
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                ColorBar.HUE.seekBar.setProgress((int) hsv[0]);
                // Set the saturation and value; 120 is full saturation and value.
                int saturationProgress;
                if (hsv[1] < 0.999f && hsv[2] > 0.001f) {     // not fully saturated and not black
                    saturationProgress = 120 + (int)( (1.0f - hsv[1]) * 120.0f);
                } else if (hsv[2] < 0.999f) {
                    saturationProgress = (int)( hsv[2] * 120.0f);
                } else {
                    saturationProgress = 120;    // fully saturated at full value
                }
                ColorBar.SATURATION_VALUE.seekBar.setProgress(saturationProgress);

                // Set the opacity:
                int opacityProgress = opacity < 0 ? 0 : (opacity > 1 ? 255 : Math.round(255.0f * opacity));
                ColorBar.OPACITY.seekBar.setProgress(opacityProgress);

                applyColor(color, opacity);
            }

            return v;
        }
    }

    /**
     * Spinner adapter over a copy of the font list taken at construction. Each row shows either
     * the font name in its own typeface or, for a font without a usable file, an image with
     * download controls, and a touch on such a row starts or cancels its download.
     */
    private class FontAdapter extends BaseAdapter {

        ArrayList<FontManager.FontEntry> items = new ArrayList<FontManager.FontEntry>();

        public FontAdapter() {
            items.addAll(FontManager.FontList.getFonts());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // convertView is not reused; every call inflates a fresh row, so entry.preview and the
            // touch listener always refer to the new row.
            final View itemView = App.getInflater().inflate(R.layout.view_material_text_item, null);

            TextView textView = (TextView) itemView
                    .findViewById(R.id.material_text_item_text);
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_download);
            final ImageView imageView_download = (ImageView) itemView.findViewById(R.id.font_download_image);
            final ImageView imageView_cancel = (ImageView) itemView.findViewById(R.id.font_cancel_image);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.font_image);
            final ImageView imageView_new = (ImageView) itemView
                    .findViewById(R.id.font_new_image);

            final FontManager.FontEntry entry = items.get(position);

            textView.setText(entry.name);

            // Shown as an image with download controls when there is no usable typeface. Entries
            // with imageResId 0 that have a typeface count as ready even without a file.
            if (entry.typeface == null || (!(new File(entry.path).exists()) && entry.imageResId != 0)) {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                textView.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.VISIBLE);

                // Rows in download mode show the entry's image resource in place of the text.
                Drawable dr = App.getAppResources().getDrawable(entry.imageResId);
                imageView.setImageDrawable(dr);

                progressBar.setProgress(0);

                // downloadTask is the running download task. It is set when a download starts and
                // cleared on success, server error or cancel.
                if (entry.downloadTask != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    imageView_cancel.setVisibility(View.VISIBLE);
                    imageView_download.setVisibility(View.INVISIBLE);

                    if (entry.fileDownload != null) {
                        LongPair p = entry.fileDownload.progress;
                        // Percent of bytes received; for example, first 3,000 of second 12,000
                        // gives 25.
                        progressBar.setProgress((p != null) ? (int) ((p.first * 100) / p.second) : 0);
                    } else {
                        progressBar.setProgress(0);
                    }
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    imageView_cancel.setVisibility(View.INVISIBLE);
                    imageView_download.setVisibility(View.VISIBLE);
                }

                // Badge for entries still flagged as new.
                if (entry.isNew) {
                    imageView_new.setVisibility(View.VISIBLE);
                } else {
                    imageView_new.setVisibility(View.INVISIBLE);
                }
            } else {
                textView.setTypeface(entry.typeface);

                textView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                imageView_download.setVisibility(View.INVISIBLE);
                imageView_cancel.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                imageView_new.setVisibility(View.INVISIBLE);
            }

            // Each row gets its own listener, bound to this entry and position.
            itemView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Rows whose font is not ready always return true, so the dropdown does not
                    // pick them.
                    boolean consumed = true;

                    Log.d(TAG, "v==view : " + (v==itemView));

                    // Points the entry at the touched row, so later progress and result callbacks
                    // update the row the user sees.
                    if (entry.preview != v) {
                        entry.preview = v;
                    }

                    // The same readiness test as FontSelectedListener: a typeface plus either the
                    // default marker path or an existing file.
                    if (entry.typeface != null && (entry.path.equals("__DEFAULT__") || (new File(entry.path).exists()))) {
                        // Already downloaded, let the spinner handle the touch
                        return false;
                    }

                    // Only ACTION_UP acts; other actions on a not-ready row are consumed without
                    // effect.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (entry.isNew) {
                            imageView_new.setVisibility(View.INVISIBLE);
                            entry.isNew = false;
                            // Stores the seen flag under a key built from entry.key.
                            PreferenceStore.setBoolean("Is_Browsed_Sticker_" + entry.key, true, App.getAppContext());
                        }

                        View view = entry.preview;

                        TextView textView = ((TextView) view.findViewById(R.id.material_text_item_text));
                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_download);
                        ImageView imageView_download = (ImageView) view.findViewById(R.id.font_download_image);
                        final ImageView imageView_cancel = (ImageView) view.findViewById(R.id.font_cancel_image);
                        ImageView imageView = (ImageView) view.findViewById(R.id.font_image);

                        // A tap during a download cancels it and restores the download icon.
                        // Callbacks of the cancelled task are then ignored, because downloadTask no
                        // longer points at it.
                        if (entry.downloadTask != null) {
                            if (entry.downloadTask != null) {
                                entry.downloadTask.cancel();
                                entry.downloadTask = null;
                            }

                            // The file transfer is cancelled and dropped as well.
                            if (entry.fileDownload != null) {
                                entry.fileDownload.cancel();
                                entry.fileDownload = null;
                            }

                            // The row goes back to showing only its download icon.
                            imageView_download.setVisibility(View.VISIBLE);
                            imageView_cancel.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {

                            TextView textView1 = ((TextView) view.findViewById(R.id.material_text_item_text));
                            final ProgressBar progressBar1 = (ProgressBar) view.findViewById(R.id.progress_bar_download);
                            final ImageView imageView_download1 = (ImageView) view.findViewById(R.id.font_download_image);
                            final ImageView imageView_cancel1 = (ImageView) view.findViewById(R.id.font_cancel_image);
                            final ImageView imageView1 = (ImageView) view.findViewById(R.id.font_image);

                            App.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView_download1.setVisibility(View.INVISIBLE);
                                    imageView_cancel1.setVisibility(View.VISIBLE);
                                    progressBar1.setVisibility(View.VISIBLE);
                                    progressBar1.setProgress(0);
                                }
                            });

                            // One key per request: only this entry's font is fetched.
                            ArrayList<String> keys = new ArrayList<String>();
                            keys.add(entry.key);

                            // Set when the download starts, before any result arrives.
                            entry.downloaded = true;
                            // Makes this entry the only one whose progress is drawn.
                            downloadingItem = entry;
                            NetworkManager nm = NetworkManager.getAltInstance();
                            FontSubmitTask task = new FontSubmitTask(nm, keys, new FontSubmitTask.FailureRetryCallback() {

                                @Override
                                public void notifyProgress(Map<String, LongPair> map, FontSubmitTask task) {
                                    // Callbacks from a cancelled or replaced task are ignored.
                                    if (task != entry.downloadTask) {
                                        return;
                                    }

                                    // Sums over all parts; for example, parts of 50/200 and
                                    // 150/200 give 200 of 400, which is 50 percent.
                                    long up = 0;
                                    long total = 0;
                                    for (LongPair pr : map.values()) {
                                        up += pr.first;
                                        total += pr.second;
                                    }

                                    // Progress is kept on fileDownload even when it is not drawn,
                                    // so a redrawn row can show it.
                                    if (entry.fileDownload != null) {
                                        entry.fileDownload.progress = new LongPair(up, total);
                                    }

                                    // Nothing is drawn once another entry became current or while
                                    // the total is unknown, which also avoids dividing by zero.
                                    if (downloadingItem != entry || total <= 0) {
                                        return;
                                    }

                                    View view = entry.preview;

                                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_download);

                                    int prg = (int) ((up * 100) / total);

                                    // The bar only moves forward, even if a later report is lower.
                                    if (progressBar.getProgress() < prg) {
                                        progressBar.setProgress(prg);
                                    }
                                }

                                @Override
                                public void onResponse(Map<String, LargeDownloadResponse> map, FontSubmitTask task) {
                                    if (task != entry.downloadTask) {
                                        return;
                                    }
                                    // Only the first response's file name is used.
                                    String path = null;

                                    for (LargeDownloadResponse response : map.values()) {
                                        path = response.getFileName();
                                        break;
                                    }

                                    // With no file on disk the entry and row are left unchanged.
                                    if (path == null || !new File(path).exists()) {
                                        return;
                                    }

                                    Typeface tf;
                                    try {
                                        // A file that cannot be loaded as a font throws a
                                        // RuntimeException here, and it is handled as null.
                                        tf = Typeface.createFromFile(path);
                                    } catch (RuntimeException e) {
                                        tf = null;
                                    }

                                    if (tf != null) {
                                        // The shared entry is updated in place, so the adapter's
                                        // list and later readiness checks see the new typeface;
                                        // clearing downloadTask makes any later callbacks of this
                                        // task stale.
                                        entry.path = path;
                                        entry.typeface = tf;
                                        entry.isNew = false;
                                        entry.downloadTask = null;
                                        entry.fileDownload = null;

                                        View view = entry.preview;
                                        TextView textView = ((TextView) view.findViewById(R.id.material_text_item_text));
                                        ProgressBar progressBar1 = (ProgressBar) view.findViewById(R.id.progress_bar_download);
                                        ImageView imageView_download1 = (ImageView) view.findViewById(R.id.font_download_image);
                                        ImageView imageView_cancel12 = (ImageView) view.findViewById(R.id.font_cancel_image);
                                        ImageView imageView1 = (ImageView) view.findViewById(R.id.font_image);

                                        // The row switches to showing the name in the downloaded
                                        // typeface.
                                        textView.setText(entry.name);
                                        textView.setTypeface(entry.typeface);

                                        progressBar1.setProgress(100);

                                        textView.setVisibility(View.VISIBLE);
                                        progressBar1.setVisibility(View.INVISIBLE);
                                        imageView_download1.setVisibility(View.INVISIBLE);
                                        imageView_cancel12.setVisibility(View.INVISIBLE);
                                        imageView1.setVisibility(View.INVISIBLE);

                                        imageView1.setImageDrawable(null);

                                        // Apply the font right away when it is the selected one
                                        if (callback != null && fontSpinner != null
                                                && fontSpinner.getSelectedItemPosition() == position) {
                                            // When the position is not selected, the font reaches
                                            // the callback only when the user picks the row.
                                            callback.setFont(entry.typeface, entry.name, entry.path);
                                        }
                                    } else {
                                        // This font file is not valid.
                                        return;
                                    }

                                }

                                @Override
                                public void onServerError(Map<String, NetworkErrorResponse> map, FontSubmitTask task) {
                                    if (task != entry.downloadTask) {
                                        return;
                                    }
                                    // Clearing downloadTask lets the next tap start a new download.
                                    // The row goes back to its download icon.
                                    entry.downloadTask = null;

                                    if (entry.preview != null) {
                                        View view = entry.preview;

                                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_download);
                                        ImageView imageView_download = (ImageView) view.findViewById(R.id.font_download_image);
                                        ImageView imageView_cancel = (ImageView) view.findViewById(R.id.font_cancel_image);
                                        ImageView imageView = (ImageView) view.findViewById(R.id.font_image);

                                        // The row's image is shown again next to the download
                                        // icon.
                                        Drawable dr = App.getAppResources().getDrawable(entry.imageResId);
                                        imageView.setImageDrawable(dr);
                                        imageView.setVisibility(View.VISIBLE);

                                        imageView_download.setVisibility(View.VISIBLE);

                                        progressBar.setVisibility(View.INVISIBLE);
                                        imageView_cancel.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });

                            // Assigned before the task is queued, so its first callbacks pass the
                            // downloadTask check.
                            entry.downloadTask = task;
                            // Queued with the network manager; its results arrive through the
                            // callbacks above.
                            nm.addTask(task);
                        }
                    }
                    return consumed;
                }
            });

            Log.d(TAG, "font get position = " + position);
            // The newest row for this entry becomes the one that download callbacks update.
            entry.preview = itemView;

            return itemView;
        }
    }
}
