/*
 * Compound view that inflates view_notice_grid_item into itself and keeps references to its child
 * views. Setters change the new icon's visibility and the date and feature texts. The two arrow
 * views are package-visible and have no setters here.
 */
package com.valmedex.actionvideo.page.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import slow.actionvideo.slowmotion.R;

/**
 * A notice item with date, feature text, a new icon and expand arrows.
 */
public class NoticeGridItem extends RelativeLayout {

    private final Context context;

    private ImageView newIconView;
    ImageView arrowUpView;
    ImageView arrowDownView;
    private TextView dateView;
    private TextView featureView;

    // constructor
    public NoticeGridItem(Context context) {
        this(context, null);
    }
    private NoticeGridItem(Context context, AttributeSet attrs) {
        // defStyle 0 applies no default style attribute.
        this(context, attrs, 0);
    }
    public NoticeGridItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        LayoutInflater li = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as the root, the layout's views are attached as children of this
        // RelativeLayout, and the returned view is this same view, so the lookups below search its
        // children.
        View view = li.inflate(R.layout.view_notice_grid_item, this);
        this.newIconView = (ImageView) view.findViewById(R.id.NoticeItemNewIcon);
        this.arrowUpView = (ImageView) view.findViewById(R.id.NoticeItemArrowUp);
        this.arrowDownView = (ImageView) view.findViewById(R.id.NoticeItemArrowDown);
        this.dateView = (TextView) view.findViewById(R.id.NoticeItemDate);
        this.featureView = (TextView) view.findViewById(R.id.NoticeItemFeature);
    }

    public void setNewIconVisibility(int visibility) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE.
        newIconView.setVisibility(visibility);
    }

    public void setDate(String date) {
        dateView.setText(date);
    }

    public void setFeature(String feature) {
        featureView.setText(feature);
    }
}
