/*
 * Checks the tutorials page and its YouTube player page. The home page's help button opens a grid
 * of seven tutorials, and tapping one opens the player with that tutorial's video id. In this
 * environment the player view shows a text child naming the video. When the player fails to start,
 * a dialog offers an activity for result with request code 1, and a successful result starts the
 * player again.
 */
package com.valmedex.actionvideo.page.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.valmedex.actionvideo.StartExample;
import com.valmedex.actionvideo.page.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import slow.actionvideo.slowmotion.R;

/** Tutorials: the home page's help button shows the grid, a tap plays that tutorial. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Test
    public void aTappedTutorialOpensThePlayerWithItsVideo() throws Exception {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        home.findViewById(R.id.launcherHelpButton).performClick();
        // Like the other pages, the tutorial page is reached through the home page's button.
        TutorialActivity tutorials = (TutorialActivity) StartExample.nextPage(home, 5000);

        RecyclerView grid = tutorials.findViewById(R.id.tutorialRecyclerView);
        assertEquals(7, grid.getAdapter().getItemCount());
        // Adapter position 2 is the third tutorial; its name and video id are checked below.
        RecyclerView.ViewHolder third = grid.findViewHolderForAdapterPosition(2);
        assertEquals("Repeat a moment", ((TextView) third.itemView.findViewById(R.id.tutorialItemName)).getText());
        third.itemView.performClick();

        // The player is the page the tapped row starts; the video id is passed as the
        // YouTube_Video_ID extra.
        YouTubeActivity player = (YouTubeActivity) StartExample.nextPage(tutorials, 5000);
        assertEquals("VCX8znrrT4w", player.getIntent().getStringExtra("YouTube_Video_ID"));
        // The player view's first child is a TextView whose text names the video being played.
        TextView shown = (TextView) ((ViewGroup) player.findViewById(R.id.youtube_player_view)).getChildAt(0);
        assertEquals("YouTube video VCX8znrrT4w", shown.getText().toString());
    }

    @Test
    public void aFailedStartOffersTheYouTubeAppAndRetriesOnReturn() {
        Intent intent = new Intent().putExtra("YouTube_Video_ID", "WcK4qwQrMrM");
        YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, intent).setup().get();
        // The failure callback is called directly with SERVICE_MISSING, so the player takes its
        // failure path.
        player.onInitializationFailure(null, YouTubeInitializationResult.SERVICE_MISSING);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the positive button starts an activity for result with request code 1, which the
        // result below answers.
        ShadowActivity.IntentForResult store = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(1, store.requestCode);

        TextView shown = (TextView) ((ViewGroup) player.findViewById(R.id.youtube_player_view)).getChildAt(0);
        // The text is cleared first, so the assertion at 347 can only pass if the result made the
        // player load the video again.
        shown.setText("");
        // A RESULT_OK for the recorded intent makes the player try again with the same video id.
        shadowOf(player).receiveResult(store.intent, Activity.RESULT_OK, null);
        assertEquals("YouTube video WcK4qwQrMrM", shown.getText().toString());
    }
}
