/*
 * Tests NoticeActivity and the launcher's notice badge against the test server from StartExample;
 * before each test that server is fetched, pending network work is drained and the stored notice
 * status is forgotten. openAll opens the notice page and scrolls it so that a second page of 15 is
 * loaded, waiting until every notice the server holds is listed. The tests count requests to
 * GET_NOTICES to tell server fetches from cache hits, watch the badge on the launcher, and check
 * that a failing server shows an alert whose positive button retries.
 */
package com.valmedex.actionvideo.page.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import com.valmedex.actionvideo.StartExample;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.page.launcher.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import slow.actionvideo.slowmotion.R;
import standin.StandInServer;

/** The notices against the stand-in server: pages of 15 with their cache, the badge, errors. */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
    /**
     * The path whose hits the server counts, so a test can tell how many notice pages were
     * fetched.
     */
    private static final String GET_NOTICES = "/service/V2/getNotices";
    private StandInServer server;

    @Before
    public void freshStart() throws Exception {
        server = StartExample.server();
        // Draining the network and forgetting the status keep one test's requests and stored
        // notice state from affecting the next.
        StartExample.drainNetwork();
        StartExample.forgetStatus();
    }

    /** Opens the notices, scrolls to the end of the first page and waits for all rows. */
    private ActivityController<NoticeActivity> openAll() throws Exception {
        ActivityController<NoticeActivity> page = Robolectric.buildActivity(NoticeActivity.class).setup();
        ExpandableListView list = page.get().findViewById(R.id.noticeExpandableListView);
        // The first page holds 15 notices; selecting group 14, the last of them, is what makes the
        // list ask for the next page.
        assertTrue(StartExample.waitFor(() -> list.getExpandableListAdapter().getGroupCount() >= 15, 5000));
        list.setSelectedGroup(14);
        // Done only once the list holds exactly as many groups as the server has notices.
        assertTrue(StartExample.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == server.noticeCount(), 5000));
        return page;
    }

    @Test
    public void listsTwoPagesThenTakesThemFromTheCacheAfterARestart() throws Exception {
        for (int i = 0; i < 20; i++) {
            server.addNotice("Notice " + i, "Text " + i, "Open", "https://example.com/" + i);
        }
        int fetched = server.count(GET_NOTICES);
        ActivityController<NoticeActivity> page = openAll();
        // Twenty notices take two pages of at most 15, so exactly two requests are made: 15 + 5.
        assertEquals(2, server.count(GET_NOTICES) - fetched);
        ExpandableListView list = page.get().findViewById(R.id.noticeExpandableListView);
        NoticeGridItemChild child = (NoticeGridItemChild) list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // A notice added with an action label and a link shows its action view when it is
        // expanded.
        assertEquals(View.VISIBLE, child.actionView.getVisibility());
        page.pause().stop().destroy();

        // The same reset as in setUp: after it, the notices can only come from what the first page
        // stored.
        StartExample.drainNetwork();
        StartExample.forgetStatus();
        fetched = server.count(GET_NOTICES);
        openAll();
        // The second page lists all 20 notices without a single request, so they were served from
        // the cache.
        assertEquals(0, server.count(GET_NOTICES) - fetched);
    }

    @Test
    public void aNewerNoticeShowsTheBadgeUntilTheNoticesOpen() throws Exception {
        server.addNotice("New", "A newer notice", "Open", "https://example.com/new");
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View badge = home.findViewById(R.id.launcherNoticeNewIcon);
        // A notice the app has not seen makes the launcher show its new-notice icon once the
        // server has answered.
        assertTrue(StartExample.waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000));

        home.findViewById(R.id.launcherSettingButton).performClick();
        Activity notices = StartExample.nextPage(home, 1000);
        assertTrue(notices instanceof NoticeActivity);
        // Opening the notices hides the badge on the launcher, which is still alive.
        assertEquals(View.GONE, badge.getVisibility());

        server.addNotice("Newer", "Another one", "Open", "https://example.com/newer");
        // Forgetting the status and asking for notices again makes the newer notice count as
        // unseen, so the badge comes back.
        StartExample.forgetStatus();
        NetworkManager.getInstance().requestNotices();
        assertTrue(StartExample.waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void aServerErrorShowsTheErrorWithARetry() throws Exception {
        server.addNotice("One", "One notice", "Open", "https://example.com/one");
        // While failing is set the server answers with errors, so the page shows the
        // network-not-available alert instead of rows.
        server.failing = true;
        NoticeActivity page = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        assertTrue(StartExample.waitFor(() -> StartExample.alertMessage() != null, 5000));
        assertEquals(page.getString(R.string.network_not_available), StartExample.alertMessage());

        server.failing = false;
        // Clearing failing before tapping the positive button lets the retry succeed and fill the
        // list.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        ExpandableListView list = page.findViewById(R.id.noticeExpandableListView);
        assertTrue(StartExample.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0, 5000));
    }
}
