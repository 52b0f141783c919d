package com.valmedex.actionvideo.page.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import slow.actionvideo.slowmotion.R;

/**
 * The detail row under a notice: its description and an action button.
 */
public class NoticeGridItemChild extends RelativeLayout {

    private final TextView descriptionView;
    private final TextView actionNameView;
    /**
     * Package-private so the adapter can show or hide the action.
     */
    View actionView;

    public NoticeGridItemChild(Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.view_notice_grid_item_child, this);
        this.descriptionView = (TextView) view.findViewById(R.id.NoticeItemChildDescription);
        this.actionNameView = (TextView) view.findViewById(R.id.NoticeItemChildAction);
        this.actionView = this.actionNameView;
    }

    /**
     * A click on the action reaches the listener with this row as the view, so the row's tag
     * tells which notice it belongs to.
     */
    public void setActionOnclickListener(final View.OnClickListener listener) {
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(NoticeGridItemChild.this);
            }
        });
    }

    public void setFeatureDescription(String description) {
        descriptionView.setText(description);
    }

    public void setActionName(String actionName) {
        actionNameView.setText(actionName);
    }
}
