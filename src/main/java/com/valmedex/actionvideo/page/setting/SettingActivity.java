/*
 * Builds the settings page: two rows open the notices and feedback screens, and a switch shows and
 * writes the notification preference.
 */
package com.valmedex.actionvideo.page.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.valmedex.actionvideo.page.BaseActivity;
import com.valmedex.actionvideo.page.feedback.EditFeedbackActivity;
import com.valmedex.actionvideo.page.notice.NoticeActivity;
import com.valmedex.actionvideo.prefs.NotificationPreference;

import slow.actionvideo.slowmotion.R;

/** The settings page, opened from the home page and from the notices. */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar(TITLE_BAR_BACK, R.string.launcher_setting);

        // Back from the notices returns to this page, so no BACK_TO_SETTING is needed here.
        findViewById(R.id.settingNotice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), NoticeActivity.class));
            }
        });

        findViewById(R.id.settingSendFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), EditFeedbackActivity.class));
            }
        });

        // One instance serves both the initial read and later writes; it is final so the anonymous
        // listener can capture it.
        final NotificationPreference notificationPreference = new NotificationPreference();
        CompoundButton notificationSwitch = (CompoundButton) findViewById(R.id.settingNotification);
        // Set before the listener is attached, so loading the stored value does not fire
        // onCheckedChanged and write it back.
        notificationSwitch.setChecked(notificationPreference.isNotificationOn());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Runs on every change, including any later programmatic setChecked, so each flip
                // is stored as it happens.
                notificationPreference.setNotificationOn(isChecked);
            }
        });
    }
}
