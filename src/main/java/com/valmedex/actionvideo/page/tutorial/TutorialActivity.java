/*
 * Shows the tutorial page as a grid of seven fixed entries, each pairing a video id with a
 * localized title and a thumbnail drawable. onCreate builds the items and sets a grid layout whose
 * column count comes from an integer resource. It then hands the items and a click listener to
 * TutorialAdapter. A tapped entry reaches the listener with its video id, which starts
 * YouTubeActivity with that id as an extra.
 */
package com.valmedex.actionvideo.page.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.valmedex.actionvideo.page.BaseActivity;

import slow.actionvideo.slowmotion.R;

public class TutorialActivity extends BaseActivity {

    private TutorialItem[] items;

    private RecyclerView recyclerView;

    /**
     * The extra key must match the one YouTubeActivity reads in onCreate; with a different key
     * that activity would read null as its video id.
     */
    private TutorialAdapter.OnItemClickListener listener = new TutorialAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(String videoId) {
            Intent intent = new Intent(getApplicationContext(), YouTubeActivity.class);
            intent.putExtra("YouTube_Video_ID", videoId);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        setupToolbar(TITLE_BAR_BACK, R.string.launcher_tutorial);
        // Titles come from string resources, so they follow the device language; the order here is
        // the order shown in the grid.
        items = new TutorialItem[]{
                new TutorialItem("WcK4qwQrMrM", getString(R.string.tutorial_item_trim), R.drawable.tutorial_trim),
                new TutorialItem("NcoBuo-sTBc", getString(R.string.tutorial_item_ax_speed), R.drawable.tutorial_ax_speed),
                new TutorialItem("VCX8znrrT4w", getString(R.string.tutorial_item_ax_repeat), R.drawable.tutorial_ax_repeat),
                new TutorialItem("AcvC2iyA270", getString(R.string.tutorial_item_ax_reverse), R.drawable.tutorial_ax_reverse),
                new TutorialItem("SibyzEJfpnI", getString(R.string.tutorial_item_color), R.drawable.tutorial_color),
                new TutorialItem("BahV2KXgXuA", getString(R.string.tutorial_item_title), R.drawable.tutorial_title),
                new TutorialItem("ass6TXg-bOc", getString(R.string.tutorial_item_audio), R.drawable.tutorial_audio)
        };

        recyclerView = (RecyclerView) findViewById(R.id.tutorialRecyclerView);
        // The column count is a resource value, so it can differ by screen configuration without
        // code changes.
        final int gridColumns = getResources().getInteger(R.integer.video_list_grid_count);
        GridLayoutManager gridMgr = new GridLayoutManager(getApplicationContext(), gridColumns);
        TutorialAdapter adapter = new TutorialAdapter(getApplicationContext(), items, listener);
        recyclerView.setLayoutManager(gridMgr);
        recyclerView.setAdapter(adapter);
    }

}
