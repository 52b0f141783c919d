/*
 * Splits a "key ORDER" sort string into sortKey and order, then builds a focusable popup with two
 * radio groups, one for the field and one for the direction. Each check change updates one of the
 * two values and sends the rebuilt string to the listener. The media type hides options that don't
 * apply: audio loses date and resolution, and photo loses duration. keyToViewId and orderToViewId
 * map a key and an order back to radio button ids; the constructor itself checks no button.
 */
package com.valmedex.actionvideo.page.mediapicker.sort;

import android.graphics.drawable.ColorDrawable;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.valmedex.actionvideo.page.mediapicker.MediaPickerActivity;

import slow.actionvideo.slowmotion.R;

import java.util.Arrays;

public class SortOptionPopupWindow {

    private static final String TAG = SortOptionPopupWindow.class.getSimpleName();

    public interface OnSortChangedListener {
        void onSortChanged(String sortField);
    }

    private final OnSortChangedListener listener;

    /**
     * Kept when the sort string has a single token, so "datetaken" gives key "datetaken" with
     * DESC.
     */
    public SortOrder order = SortOrder.DESC;

    public String sortKey;

    public final View view;
    public final PopupWindow popupWindow;

    public SortOptionPopupWindow(LayoutInflater inflater, String sort,
                                 int mediaType, OnSortChangedListener onSortChangedListener) {
        listener = onSortChangedListener;

        // The order is read from the last token when there is more than one token:
        // "_display_name COLLATE NOCASE ASC" gives key "_display_name COLLATE NOCASE" and ASC, "datetaken ASC"
        // gives ASC. A last token other than ASC or DESC makes valueOf throw.
        String[] sortOptions = sort.trim().split(" +");
        sortKey = sortOptions[0];
        if (sortOptions.length > 1) {
            sortKey = TextUtils.join(" ", Arrays.copyOfRange(sortOptions, 0, sortOptions.length - 1));
            order = SortOrder.valueOf(sortOptions[sortOptions.length - 1]);
        } else {
            // In this case the whole single token is the key and order keeps its DESC default.
            Log.i(TAG, "Cannot get sorting order from " + sort);
        }

        Log.v(TAG, "SortOptionPopupWindow init: " + describe());

        view = inflater.inflate(R.layout.view_sort_option, null);
        // The last argument makes the popup focusable.
        popupWindow = new PopupWindow(
                view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // A background drawable, here fully transparent, together with outside touch lets a touch
        // outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);

        ((RadioGroup) view.findViewById(R.id.group_sort_option)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Only the key changes here and the order chosen in the other group is
                        // kept, so choosing name after descending gives "_display_name COLLATE
                        // NOCASE DESC", not SortField's ASC default; unknown ids fall back to date
                        // taken.
                        switch (checkedId) {
                            case R.id.by_name:
                                sortKey = SortField.NAME.key;
                                break;
                            case R.id.by_duration:
                                sortKey = SortField.DURATION.key;
                                break;
                            case R.id.by_file_size:
                                sortKey = SortField.SIZE.key;
                                break;
                            case R.id.by_resolution:
                                sortKey = SortField.RESOLUTION.key;
                                break;
                            case R.id.by_date:
                            default:
                                sortKey = SortField.DATE_TAKEN.key;
                                break;
                        }
                        // RadioGroup also fires this listener when a button is checked from code,
                        // so setting the buttons with the ids from keyToViewId also reports a
                        // string.
                        listener.onSortChanged(describe());
                    }
                });

        ((RadioGroup) view.findViewById(R.id.group_sort_order)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any id other than ascending gives DESC.
                        switch (checkedId) {
                            case R.id.order_asc:
                                order = SortOrder.ASC;
                                break;
                            case R.id.order_des:
                            default:
                                order = SortOrder.DESC;
                                break;
                        }
                        listener.onSortChanged(describe());
                    }
                });

        // All other types show all five options.
        if (mediaType == MediaPickerActivity.TAB_TYPE_AUDIO) {
            view.findViewById(R.id.by_date).setVisibility(View.GONE);
            view.findViewById(R.id.by_resolution).setVisibility(View.GONE);
        } else if (mediaType == MediaPickerActivity.TAB_TYPE_PHOTO) {
            view.findViewById(R.id.by_duration).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same "key ORDER" layout the constructor parses, so the string can be fed back into
     * a new popup.
     */
    private String describe() {
        return sortKey + " " + order;
    }

    @IdRes
    public static int keyToViewId(String sortKey) {
        // Keys that match no field, such as "title" or "_data", select the date button.
        int id = R.id.by_date;
        // Tests whether NAME's key contains the given key, so both "_display_name COLLATE NOCASE"
        // and a bare "_display_name" select the name button.
        if (SortField.NAME.key.contains(sortKey)) {
            id = R.id.by_name;
        } else if (SortField.DATE_TAKEN.key.equals(sortKey)) {
            id = R.id.by_date;
        } else if (SortField.DURATION.key.equals(sortKey)) {
            id = R.id.by_duration;
        } else if (SortField.SIZE.key.equals(sortKey)) {
            id = R.id.by_file_size;
        } else if (SortField.RESOLUTION.key.equals(sortKey)) {
            id = R.id.by_resolution;
        }

        return id;
    }

    @IdRes
    public static int orderToViewId(SortOrder sortOrder) {
        // Only ASC picks the ascending button; every other value keeps descending.
        int id = R.id.order_des;

        switch (sortOrder) {
            case ASC:
                id = R.id.order_asc;
                break;
            case DESC:
            default:
                break;
        }

        return id;
    }
}
