/*
 * Backs an expandable list of notices that the server delivers page by page, with one group row
 * per notice and a single detail child under it. The constructor shows a cancelable waiting dialog
 * and queues a status request. That request compares the server's last-modified time with the
 * stored one, then starts the first page load, passing whether the server is newer as the
 * cleanPrevious flag. Every page result is applied on the UI thread: it appends to groupIds and
 * groupsById, updates hasMore and the stored total, refreshes the list and closes the dialog.
 * Drawing the last group row asks for the next page, and every failure reaches the listener as
 * message text.
 */
package com.valmedex.actionvideo.page.notice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.torletro.util.Log2;
import com.torletro.util.SharedPrefs;
import com.valmedex.actionvideo.network.NetworkManager;
import com.valmedex.actionvideo.network.api.ApiError;
import com.valmedex.actionvideo.network.api.NoticeListResponse;
import com.valmedex.actionvideo.network.api.NoticeLoadTask;
import com.valmedex.actionvideo.network.api.NoticeStatusResponse;
import com.valmedex.actionvideo.network.api.StatusTask;
import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.util.BadgeStore;
import com.valmedex.actionvideo.widget.WaitingDialog;

import slow.actionvideo.slowmotion.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

class NoticeAdapter extends BaseExpandableListAdapter
{
    private static final String TAG = NoticeAdapter.class.getSimpleName();
    /**
     * groupIds fixes display order: position n maps to the n-th id received. groupsById maps that
     * id to its notice. A repeated id is appended again to the list, while the map keeps only the
     * latest notice for it.
     */
    final ArrayList<Long> groupIds = new ArrayList<Long>();
    final LongSparseArray<Notice> groupsById = new LongSparseArray<Notice>();
    private int lastRequestedCount = 0; // Avoid duplicate request since it is triggered by list view
    long totalCount = 0; // Total number of notices
    /**
     * Becomes false when a page comes back empty, which stops getGroupView from requesting further
     * pages.
     */
    boolean hasMore = true;
    boolean hasNewNotices = false;
    /**
     * While true, a page result may replace and persist totalCount. It is cleared once the total
     * changes, or by the status result when the server is not newer, because the stored total is
     * then used instead.
     */
    boolean updateTotalCount = true;
    final BaseActivity activity;
    final NoticePreferences prefs;

    NoticeAdapter(BaseActivity activity, NoticeSelectListener listener)
    {
        this.activity = activity;
        this.prefs = new NoticePreferences(activity.getApplicationContext());
        this.listener = listener;
        // The cancel callback only acts when the dialog being cancelled is still the current one.
        // It then leaves the screen through onBackPressed and drops the reference, so no later
        // path dismisses that dialog again.
        if (progressDialog == null)
        {
            WaitingDialog.Builder build = new WaitingDialog.Builder(activity);
            build.cancelable = true;
            build.cancelCallback = new WaitingDialog.OnCancelCallback()
            {
                @Override
                public void onCancel(WaitingDialog dialog)
                {
                    if (dialog == progressDialog)
                    {
                        NoticeAdapter.this.activity.onBackPressed();
                        progressDialog = null;
                    }
                }
            };
            progressDialog = build.createAndShow();
        }

        NetworkManager.getInstance().addTask(new StatusTask(activity.getApplicationContext(), NetworkManager.getInstance(), new StatusTask.StatusCallback()
        {
            @Override
            public void onResult(final NoticeStatusResponse result)
            {
                hasNewNotices = false;
                // Example: with 100 stored and 150 from the server, the flag becomes true, 150 is
                // saved and loadNotices(true) runs. With 150 on both sides, the stored total is
                // restored and loadNotices(false) runs.
                long serverLastModified = result.noticeStatus.lastModified;
                Long localLastModified = Long.valueOf(prefs.getLong(NoticePreferences.KEY_NOTICE_LAST_MODIFIED));

                if (localLastModified < serverLastModified)
                {
                    hasNewNotices = true;
                    prefs.saveLastModified(serverLastModified);
                }

                // When nothing is newer, the stored total is restored and locked, so later page
                // results do not overwrite it.
                if (!hasNewNotices)
                {
                    updateTotalCount = false;
                    totalCount = Long.valueOf(prefs.getLong(NoticePreferences.KEY_NOTICE_TOTAL_COUNT));
                }
                loadNotices(hasNewNotices);
            }

            @Override
            public void onError(ApiError error)
            {
                // The dialog is closed and the listener is told on the UI thread, the same way the
                // page callbacks handle their outcomes.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Failures are reported through onLoadFailed with a message text.
                        listener.onLoadFailed(NetworkManager.getErrorMessage(error.exception));
                    }
                });
            }

            // A cancelled status request does nothing here, so neither the dialog nor the listener
            // is touched on this path.
            @Override
            public void onCancel(Void message)
            {

            }
        }));
    }

    /**
     * One callback shared by every NoticeLoadTask. All three outcomes post to the UI thread and
     * dismiss the dialog if it is still shown. Only a result changes the list data.
     */
    private NoticeLoadTask.NoticeCallback requestCallback = new NoticeLoadTask.NoticeCallback()
    {
        @Override
        public void onResult(NoticeListResponse result)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Collection<Notice> notices = result.notices;
                    // New notices are appended, so rows already shown keep their positions.
                    for (Notice n : notices)
                    {
                        long id = n.noticeId;
                        groupIds.add(id);
                        groupsById.put(n.noticeId, n);
                    }
                    // Any non-empty page keeps paging enabled, so loading continues until one
                    // empty page arrives.
                    hasMore = notices.size() > 0;
                    // Example: totalCount 0 and a server total of 42 stores 42 and clears the
                    // flag, so later pages leave it alone. If the server total already equals
                    // totalCount, the flag stays set and the next page is checked again.
                    if (updateTotalCount)
                    {
                        if (totalCount != result.totalCount)
                        {
                            totalCount = result.totalCount;
                            prefs.putLong(NoticePreferences.KEY_NOTICE_TOTAL_COUNT, totalCount);
                            updateTotalCount = false;
                        }
                    }
                    // The list is refreshed before the dialog closes, so the new rows are in place
                    // when the dialog goes away.
                    notifyDataSetChanged();
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
        }

        @Override
        public void onError(ApiError error)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    listener.onLoadFailed(NetworkManager.getErrorMessage(error.exception));
                }
            });
        }

        @Override
        public void onCancel(Void value)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // A cancelled page load is reported with the more_error string rather than an
                    // exception message.
                    listener.onLoadFailed(activity.getString(R.string.more_error));
                }
            });
        }
    };

    final NoticeSelectListener listener;

    /**
     * Set back to null after every dismissal. The null checks in each callback then keep one
     * dialog from being dismissed twice.
     */
    WaitingDialog progressDialog = null;

    /**
     * Asks for the next page from groupIds.size() + 1: with 20 notices loaded it sends 21, and
     * with none it sends 1. The date argument is the epoch, and the current totalCount goes along
     * with the request.
     */
    final void loadNotices(boolean cleanPrevious)
    {
        int lastIndex = groupIds.size() + 1;
        NetworkManager.getInstance().addTask(new NoticeLoadTask(NetworkManager.getInstance(), new Date(0), lastIndex, cleanPrevious, totalCount, requestCallback));
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public int getGroupCount()
    {
        return groupIds.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1; // Each group has a single detail child
    }

    /**
     * Resolves position to id through groupIds, then id to notice through the map. LongSparseArray
     * returns null for an id it does not hold, and an out-of-range position throws from ArrayList.
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        long groupId = getGroupId(groupPosition);
        return groupsById.get(groupId);
    }

    /**
     * The detail child shows the same notice as its group, so it reuses the group lookup.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupIds.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Every child gets id 0. This matches the single child per group and the unstable ids
        // declared above.
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {

        Notice notice = (Notice)getGroup(groupPosition);
        Long noticeId = getGroupId(groupPosition);

        NoticeGridItem gridItemView = null;
        if (convertView != null)
        {
            gridItemView = (NoticeGridItem)convertView;
        }
        else
        {
            gridItemView = new NoticeGridItem(activity.getApplicationContext());
        }
        // The tag is refreshed on every bind so that a recycled row reports its current group
        // position.
        gridItemView.setTag(Integer.valueOf(groupPosition));

        // The NEW icon shows when the notice id is greater than the last-seen id stored for
        // NoticeView. Example: with 40 last seen, notice 41 is visible and notice 40 is not. A
        // missing stored id is logged and treated as 0, so every positive id shows the icon.
        BadgeStore badgeStore = NetworkManager.getInstance().badgeStore;
        BadgeStore.NoticeViewType viewType = BadgeStore.NoticeViewType.NoticeView;
        Long storedId = badgeStore.ids.get(viewType);
        long lastSeenId;
        if (storedId != null)
        {
            lastSeenId = storedId;
        }
        else
        {
            Log2.error(BadgeStore.TAG, "id is null, type: " + viewType);
            lastSeenId = 0;
        }
        gridItemView.setNewIconVisibility(noticeId > lastSeenId ? View.VISIBLE : View.INVISIBLE);

        // When the map has no notice for this id, the text fields are left unset and only an error
        // is logged.
        if (notice != null)
        {
            gridItemView.setFeature(notice.shortDescription);
            gridItemView.setDate(notice.noticeDate);
        }
        else
        {
            Log2.error(TAG, "notice metadata is null!!!");
        }

        // Fires while the last row is being drawn, more pages may exist, and the group count
        // differs from the last request. Example: with 20 rows, drawing row 19 sets
        // lastRequestedCount to 20 and queues a page. Redrawing row 19 does nothing more until the
        // count changes.
        if (hasMore && groupPosition >= getGroupCount() - 1 && lastRequestedCount != getGroupCount())
        {
            lastRequestedCount = getGroupCount();
            loadNotices(false);
        }

        // Both arrows are set on every bind because a recycled view may still carry the other
        // state.
        if (isExpanded)
        {
            gridItemView.arrowUpView.setVisibility(View.VISIBLE);
            gridItemView.arrowDownView.setVisibility(View.GONE);
        }
        else
        {
            gridItemView.arrowUpView.setVisibility(View.GONE);
            gridItemView.arrowDownView.setVisibility(View.VISIBLE);
        }

        return gridItemView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        Notice n = (Notice)getChild(groupPosition, childPosition);

        NoticeGridItemChild itemChildView = null;
        if (convertView != null)
        {
            itemChildView = ((NoticeGridItemChild)convertView);
        }
        else
        {
            // The click listener is attached only to newly created views. Recycled views already
            // carry it from when they were made.
            itemChildView = new NoticeGridItemChild(activity.getApplicationContext());
            itemChildView.setActionOnclickListener(actionClickListener);
        }
        itemChildView.setTag(Integer.valueOf(groupPosition));
        itemChildView.setFeatureDescription(n.description);
        itemChildView.setActionName(n.actionName);
        String actionUrl = n.actionUrl;
        int isActionVisible = (actionUrl.indexOf("market://") == 0 || actionUrl.indexOf("http://") == 0 || actionUrl.indexOf("https://") == 0) ? View.VISIBLE : View.GONE;
        itemChildView.actionView.setVisibility(isActionVisible);

        return itemChildView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Child rows cannot be selected; only the action control inside them reacts to taps.
        return false;
    }

    /**
     * Shared by all child views. It reads the clicked view's tag as a group position, looks up
     * that notice's actionUrl and sends an ACTION_VIEW intent. Any exception from startActivity,
     * such as ActivityNotFoundException when no app handles the URI, is caught and printed.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int groupPosition = ((Integer)v.getTag()).intValue();
            String url = ((Notice)getGroup(groupPosition)).actionUrl;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try
            {
                activity.startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * The only callback, used to report load failures as readable message text.
     */
    static interface NoticeSelectListener
    {
        public void onLoadFailed(String message);
    }

    /**
     * The store name is built as package name plus _preferences, the same name that
     * ProducePreferences builds.
     */
    final static class NoticePreferences extends SharedPrefs
    {
        static final String KEY_NOTICE_LAST_MODIFIED = "KEY_NOTICE_LAST_MODIFIED";
        static final String KEY_NOTICE_TOTAL_COUNT = "KEY_NOTICE_TOTAL_COUNT";

        NoticePreferences(Context context)
        {
            super(context, context.getPackageName() + "_preferences");
        }

        final void saveLastModified(Long lastModified)
        {
            putLong(KEY_NOTICE_LAST_MODIFIED, lastModified);
        }
    }
}
