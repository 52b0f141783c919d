/*
 * Lets the user write a feedback message, give a contact email and attach pictures picked from the
 * device, then hands everything to PreviewFeedbackActivity. The list of picked picture URIs is the
 * shared state: picking a picture appends to it, each thumbnail's delete button removes from it,
 * it is saved and restored across recreation, and it is passed on when the user confirms. A
 * picture can be picked only after the storage permission callback reports it granted. Leaving
 * with any text or thumbnail on screen asks for confirmation first.
 */
package com.valmedex.actionvideo.page.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.permission.PermissionCallback;
import com.torletro.permission.PermissionHelper;
import com.torletro.permission.PermissionType;
import com.torletro.util.FileUtils;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaInfoReader;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.widget.AlertDialogs;

import java.util.ArrayList;

import slow.actionvideo.slowmotion.R;

public class EditFeedbackActivity extends BaseActivity {

    private TextView feedbackContent;
    private TextView feedbackEmail;
    private ViewGroup imageContainer;
    private View addImageButton;

    private FeedbackData.FeedbackConfig feedbackConfig;
    /**
     * Kept in step with the thumbnails in imageContainer: every add and delete touches both, and a
     * restore rebuilds the thumbnails from this list.
     */
    private ArrayList<Uri> snapshotUris = new ArrayList<>();

    /**
     * Ties the picker result in onActivityResult back to this request; other request codes fall
     * through the switch and are ignored.
     */
    private static final int REQUEST_ATTACHMENT = 11111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feedback);
        setupToolbar(TITLE_BAR_BACK, R.string.activity_setting_title_send_feedback);

        feedbackContent = (TextView) findViewById(R.id.feedback_content);
        feedbackEmail = (TextView) findViewById(R.id.feedback_email);
        imageContainer = (ViewGroup) findViewById(R.id.feedback_images);
        addImageButton = findViewById(R.id.feedback_add_image);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the picker is deferred to onGranted, so without the storage permission
                // no picker is shown.
                PermissionHelper.requestPermissions(EditFeedbackActivity.this,
                        new PermissionType[] {
                                PermissionType.STORAGE
                        },
                        new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                // ACTION_GET_CONTENT with an image type and CATEGORY_OPENABLE asks
                                // for any app that can return an openable image; the chooser lets
                                // the user pick which one.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                Intent chooser = Intent.createChooser(intent, getString(R.string.feedback_add_image));
                                try {
                                    startActivityForResult(chooser, REQUEST_ATTACHMENT);
                                } catch (ActivityNotFoundException ex) {
                                    // Without an app to handle the request nothing is picked and
                                    // the screen stays as it was.
                                    App.showDebugMessage("R&D: No gallery activity found.");
                                }
                            }

                            @Override
                            public void onResult(boolean Granted) {
                                // Passes the granted flag on to handlePermissionResult.
                                handlePermissionResult(Granted);
                            }
                        });
            }
        });

        // reloading snapshots
        if (savedInstanceState != null && savedInstanceState.containsKey("FEEDBACK_SNAPSHOT_LIST")) {
            // Only present when onSaveInstanceState found at least one picture; thumbnails are
            // rebuilt here because the views themselves are recreated empty.
            snapshotUris = savedInstanceState.getParcelableArrayList("FEEDBACK_SNAPSHOT_LIST");
            if (snapshotUris != null && snapshotUris.size() > 0) {
                for (Uri uri : snapshotUris) {
                    addImageItem(uri);
                }
            }
        }

        // A fresh config is built on every creation and is not saved with the instance state.
        feedbackConfig = new FeedbackData.FeedbackConfig();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not stored, so a restore without the key keeps the initial empty list.
        if (snapshotUris.size() > 0) {
            outState.putParcelableArrayList("FEEDBACK_SNAPSHOT_LIST", snapshotUris);
        }
    }

    @Override
    public void onBackPressed() {
        // Text in either field or at least one thumbnail counts as a draft worth confirming before
        // leaving.
        boolean saveDraft = imageContainer.getChildCount() > 0 || feedbackContent.getText().length() > 0 || feedbackEmail.getText().length() > 0;

        if (saveDraft) {
            AlertDialogs.AlertBuilder builder = new AlertDialogs.AlertBuilder(this, getString(R.string.feedback_leave));
            builder.positiveAction = new Runnable() {
                @Override
                public void run() {
                    // Calling the superclass directly leaves the screen; calling this class's
                    // onBackPressed here would run the draft check and show the dialog again.
                    EditFeedbackActivity.super.onBackPressed();
                }
            };
            builder.negativeText = getString(R.string.cancel);
            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_draft, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than a cancel is handled; a missing intent or missing data gives a null
        // URI.
        if (resultCode != RESULT_CANCELED) {
            Uri uri;
            switch (requestCode) {
                case REQUEST_ATTACHMENT:
                    uri = data != null && data.getData() != null ? data.getData() : null;
                    // The URI is kept only if it resolves to a path of an existing file, and a URI
                    // already in the list is not added a second time.
                    if (!FeedbackData.isMissingFile(FileUtils.getFilePathFromUri(getApplicationContext(), uri))) {
                        if (!snapshotUris.contains(uri)) {
                            snapshotUris.add(uri);
                            addImageItem(uri);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Builds one thumbnail row for the URI and appends it to imageContainer; the caller is
     * responsible for snapshotUris, since this method never adds to it.
     */
    private void addImageItem(final Uri uri) {
        final View itemView = getLayoutInflater().inflate(R.layout.material_feedback_image_item, imageContainer, false);
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.feedback_image_item);
        // The picture is scaled to 80% of the screen width and keeps its aspect ratio; for a
        // 1080-pixel screen and a 4000x3000 picture with rotation 0, newWidth is 864 and the
        // scaled height is 3000 * 864 / 4000 = 648, plus twice the margin.
        int newWidth = App.getScreenWidth() * 8 / 10;
        MediaItem mi = MediaInfoReader.getMediaItem(getApplicationContext(), uri);
        int w = mi.width;
        int h = mi.height;
        int rotation = mi.orientation;
        // A picture rotated by 90 or 270 degrees is shown upright, so its width and height swap
        // before the ratio is taken.
        if (rotation == 90 || rotation == 270) {
            w = mi.height;
            h = mi.width;
        }
        int horizontalMargin = (int) App.getAppResources().getDimension(R.dimen.t18dp);
        int newHeight = Math.round(h * (newWidth * 1f) / w) + horizontalMargin * 2;
        itemView.setLayoutParams(new RelativeLayout.LayoutParams(newWidth + horizontalMargin * 2, newHeight));
        // Stores the URI on the row so the row can be matched to its picture.
        itemView.setTag(R.id.feedback_image_item, uri);

        View delete = itemView.findViewById(R.id.feedback_delete_image_item);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured URI and row are removed together, keeping the list and the
                // container in step.
                snapshotUris.remove(uri);
                imageContainer.removeView(itemView);
            }
        });
        Glide.with(getApplicationContext()).load(uri).placeholder(R.drawable.btn_add_screenshot_n).fitCenter().crossFade().into(imageView);
        imageContainer.addView(itemView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing focus on each resume keeps either field from taking focus when the screen comes
        // back.
        feedbackContent.clearFocus();
        feedbackEmail.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.feedbackMenuOk:
                // The menu click counts as handled even when validation fails and only a toast is
                // shown.
                handled = true;
                String content = feedbackContent.getText().toString();
                // Content is checked before email, so with both missing only the content message
                // appears.
                if (content.isEmpty()) {
                    App.showToast(R.string.feedback_missing_content);
                    break;
                }

                String email = feedbackEmail.getText().toString();
                // The address must match the platform's EMAIL_ADDRESS pattern; an empty string is
                // rejected by the first test.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    App.showToast(R.string.feedback_missing_email);
                    break;
                }

                Intent intent = new Intent(getApplicationContext(), PreviewFeedbackActivity.class);
                intent.putExtra("FEEDBACK_EMAIL", email);
                intent.putExtra("FEEDBACK_CONTENT", content);
                // The preview receives the config and the current picture list; later edits on
                // this screen do not reach an already opened preview.
                intent.putExtra("FEEDBACK_CONFIG", feedbackConfig);
                intent.putParcelableArrayListExtra("FEEDBACK_SNAPSHOTS", snapshotUris);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }
}
