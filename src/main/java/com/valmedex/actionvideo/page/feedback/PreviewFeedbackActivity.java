/*
 * Shows the feedback about to be sent, read from the Intent extras that EditFeedbackActivity
 * fills, and sends it when the send menu item is chosen. Creation builds a FeedbackReport from the
 * config, text, email and screen size, and shows the pictures read-only. Sending runs on an
 * AsyncTask: the attachment list is rebuilt from the picture URIs plus a device information file,
 * the combined size is checked against a 5 MB limit, and only then is a form request built from
 * the report and passed to FeedbackSender. A spinner dialog blocks the screen from before the task
 * starts until it finishes or is cancelled.
 */
package com.valmedex.actionvideo.page.feedback;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaInfoReader;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.widget.AlertDialogs;

import java.io.File;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import slow.actionvideo.slowmotion.R;

public class PreviewFeedbackActivity extends BaseActivity {

    private TextView contentText;
    private TextView emailText;
    private TextView appVersionText;
    private TextView deviceModelText;
    private TextView osVersionText;
    private TextView sendTimeText;
    private ViewGroup imageContainer;

    /**
     * Taken from the Intent; it is null if the caller supplied no config, and the report then has
     * all fields null.
     */
    private FeedbackData.FeedbackConfig feedbackConfig;
    /**
     * Shared by the task's callbacks: created in onPreExecute and cleared after dismissal in
     * onPostExecute or onCancelled.
     */
    ProgressDialog progressDialog;
    ArrayList<Uri> snapshotUris = new ArrayList<>();
    /**
     * Built once in onCreate and reused for each send; each send rebuilds only its attachment
     * list.
     */
    FeedbackData.FeedbackReport report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_feedback);
        setupToolbar(TITLE_BAR_BACK, R.string.feedback_preview);

        Intent data = getIntent();
        feedbackConfig = data.getParcelableExtra("FEEDBACK_CONFIG");

        // preparing common info
        String content = "";
        contentText = (TextView) findViewById(R.id.feedback_send_content);
        if (data.hasExtra("FEEDBACK_CONTENT")) {
            // Content and email stay empty strings when their extras are absent, and those empty
            // strings go into the report.
            content = data.getStringExtra("FEEDBACK_CONTENT");
            contentText.setText(content);
        }

        String email = "";
        emailText = (TextView) findViewById(R.id.feedback_send_email);
        if (data.hasExtra("FEEDBACK_EMAIL")) {
            email = data.getStringExtra("FEEDBACK_EMAIL");
            emailText.setText(email);
        }

        // Screen size is taken here, when the preview opens, not when the report is sent.
        report = new FeedbackData.FeedbackReport(feedbackConfig, content, email, App.getScreenWidth(), App.getScreenHeight());

        appVersionText = (TextView) findViewById(R.id.feedback_app_version);
        // The version shown here is fixed text and is not read from the config.
        appVersionText.setText("1.0.2");

        deviceModelText = (TextView) findViewById(R.id.feedback_device_model);
        deviceModelText.setText(Build.MODEL);

        osVersionText = (TextView) findViewById(R.id.feedback_os_version);
        osVersionText.setText(Build.VERSION.RELEASE);

        sendTimeText = (TextView) findViewById(R.id.feedback_send_time);
        // Records when the preview opened, formatted in the default locale and time zone, year
        // then short month name then day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        sendTimeText.setText(currentDateandTime);

        // reloading snapshots
        imageContainer = (ViewGroup) findViewById(R.id.feedback_images_preview);
        if (data.hasExtra("FEEDBACK_SNAPSHOTS")) {
            // May replace the initial empty list with null if the extra holds no list; the null
            // check below and in the send task covers that.
            snapshotUris = data.getParcelableArrayListExtra("FEEDBACK_SNAPSHOTS");
            if (snapshotUris != null && snapshotUris.size() > 0) {
                for (Uri uri : snapshotUris) {
                    final View itemView = getLayoutInflater().inflate(R.layout.material_feedback_image_item, imageContainer, false);
                    final ImageView imageView = (ImageView) itemView.findViewById(R.id.feedback_image_item);
                    // Same sizing as on the edit screen: 80% of the screen width, height scaled by
                    // the picture's ratio after swapping sides for 90 or 270 degree rotation, plus
                    // the margin on each side.
                    int newWidth = App.getScreenWidth() * 8 / 10;
                    MediaItem mi = MediaInfoReader.getMediaItem(getApplicationContext(), uri);
                    int w = mi.width;
                    int h = mi.height;
                    int rotation = mi.orientation;
                    if (rotation == 90 || rotation == 270) {
                        w = mi.height;
                        h = mi.width;
                    }
                    int horizontalMargin = (int) App.getAppResources().getDimension(R.dimen.t18dp);
                    int newHeight = Math.round(h * (newWidth * 1f) / w) + horizontalMargin * 2;
                    itemView.setLayoutParams(new RelativeLayout.LayoutParams(newWidth + horizontalMargin * 2, newHeight));
                    itemView.setTag(R.id.feedback_image_item, uri);

                    View delete = itemView.findViewById(R.id.feedback_delete_image_item);
                    // The delete button is hidden because the picture list cannot be changed in
                    // the preview.
                    delete.setVisibility(View.GONE);
                    Glide.with(getApplicationContext()).load(uri).placeholder(R.drawable.btn_add_screenshot_n).fitCenter().crossFade().into(imageView);
                    imageContainer.addView(itemView);
                }
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled, and only unknown items switch it to false.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.feedbackMenuSend:
                // The background step does the file reading and the network call; the pre and post
                // steps manage the dialog.
                new AsyncTask<FeedbackData.FeedbackReport, Void, Void>() {

                    @Override
                    protected Void doInBackground(FeedbackData.FeedbackReport... params) {
                        // Clearing first means attachments built by the report's constructor from
                        // config file paths are dropped, and sending twice does not add the same
                        // files twice.
                        if (report.attachments == null) {
                            report.attachments = new ArrayList<>();
                        } else {
                            report.attachments.clear();
                        }

                        if (snapshotUris != null && snapshotUris.size() > 0) {
                            for (Uri uri : snapshotUris) {
                                // A picture that no longer loads is left out.
                                FeedbackData.FeedbackAttachment picture = FeedbackImageHelper.loadFromUri(uri);
                                if (picture != null) report.attachments.add(picture);
                            }
                        }

                        // The device information file goes after the pictures, so it gets the last
                        // attachment number.
                        File deviceFile = DeviceInfoWriter.createDeviceInfoFile(getApplicationContext());
                        if (deviceFile != null) {
                            report.attachments.add(FeedbackData.readAttachment(deviceFile.getPath()));
                        }

                        String message = null;
                        if (report.attachments != null) {
                            // Sizes come from the recorded file sizes of every attachment,
                            // pictures and device file together.
                            long totalSize = 0;
                            for (FeedbackData.FeedbackAttachment attachment : report.attachments) {
                                totalSize += attachment.fileSize;
                            }

                            // 5 MB limit for all attachments together
                            if (totalSize > 5242880L) {
                                // 5242880 is 5 * 1024 * 1024 bytes, so a total of exactly 5242880
                                // bytes still passes and one byte more does not.
                                message = getString(R.string.feedback_file_too_big);
                            }
                        }

                        // When the size check fails, the request is neither built nor sent.
                        if (message != null) {
                            new AlertDialogs.AlertBuilder(PreviewFeedbackActivity.this, message).show();
                        } else {
                            // params[0] is the same object as the report field, since the task
                            // runs with execute(report).
                            FormData request = buildRequest(params[0]);
                            FeedbackSender.SendResult result = new FeedbackSender().send(request);
                            // Only a result without success produces an alert; with an error
                            // attached, a timeout gets its own message and any other error the
                            // generic one, each followed by the sender's message.
                            if (!result.success) {
                                if (result.error == null) {
                                    message = getString(R.string.feedback_thank_you) + "\n" + getString(R.string.feedback_thank_you_description);
                                } else {
                                    message = getString(result.error instanceof SocketTimeoutException ? R.string.feedback_time_out : R.string.feedback_unknown_error) + "\n" + result.message;
                                }
                                new AlertDialogs.AlertBuilder(PreviewFeedbackActivity.this, message).show();
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);

                        // Checking isShowing and clearing the field lets both finishing callbacks
                        // run the same dismissal.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Not cancelable, so the user cannot dismiss it by tapping outside or
                        // going back while the task runs.
                        progressDialog = new ProgressDialog(PreviewFeedbackActivity.this);
                        progressDialog.setMessage(getString(R.string.feedback_sending_feedback));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    private FormData buildRequest(FeedbackData.FeedbackReport report) {
                        // Each report and config value becomes a named text field of the form,
                        // posted to the config's upload URL.
                        FormData data = new FormData(report.config.uploadUrl);
                        data.addParam("product", report.config.product);
                        data.addParam("version", report.config.version);
                        data.addParam("versiontype", report.versionType);
                        data.addParam("timezone", report.timezone);
                        data.addParam("platform", report.platform);
                        data.addParam("osversion", report.osVersion);
                        data.addParam("sr", report.config.serial);
                        data.addParam("lang", report.language);
                        data.addParam("model", report.deviceModel);
                        data.addParam("vendor", report.vendor);
                        data.addParam("resolution", report.resolution);
                        data.addParam("hwid", report.config.hardwareId);
                        data.addParam("phoneid", report.config.phoneId);
                        data.addParam("appversion", report.config.appVersion);
                        data.addParam("email", report.email);
                        data.addParam("question", report.question);

                        if (report.attachments != null) {
                            for (int i = 0; i < report.attachments.size(); i++) {
                                FeedbackData.FeedbackAttachment attachment = report.attachments.get(i);
                                // Keys follow list positions from 1, so three attachments give
                                // attachment1, attachment2 and attachment3.
                                String key = "attachment" + (i + 1);
                                byte[] content = attachment.content;
                                String mimeType = attachment.mimeType;
                                String fileName = attachment.fileName;

                                // An attachment without content is skipped but its number is still
                                // used, so skipping the second of three leaves attachment1 and
                                // attachment3.
                                if (key != null && content != null) {
                                    FormData.FilePart part = data.new FilePart(mimeType, fileName, content);
                                    data.files.add(new Pair(key, part));
                                }
                            }
                        }

                        return data;
                    }
                }.execute(report);
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send item in this menu is the one onOptionsItemSelected acts on.
        getMenuInflater().inflate(R.menu.feedback_send, menu);
        return true;
    }

}
