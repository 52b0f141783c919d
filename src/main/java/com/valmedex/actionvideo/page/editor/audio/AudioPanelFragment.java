/*
 * Edits audio settings for the editor: original video audio on or off, background music on or off,
 * fade in and fade out, and two volume sliders. When the view is created, the controls are filled
 * from the host's saved AudioSettings. On Apply they are read back into a new AudioSettings and
 * passed to the host through onPanelAttached. Switching music on asks for storage permission and
 * then opens the audio picker; onActivityResult turns the picked item into a FileClip. The
 * pendingBgmPick flag is shared by the touch listener, the permission callback and
 * onActivityResult, so a switch flip still waiting on a pick can be undone if permission is
 * refused or the picker is cancelled.
 */
package com.valmedex.actionvideo.page.editor.audio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.util.FileUtils;
import com.torletro.permission.PermissionCallback;
import com.torletro.permission.PermissionHelper;
import com.torletro.permission.PermissionType;
import com.valmedex.actionvideo.App;
import com.valmedex.actionvideo.libraries.MediaItem;
import com.valmedex.actionvideo.page.editor.BaseEditorFragment;
import com.valmedex.actionvideo.page.mediapicker.MediaPickerActivity;
import com.valmedex.actionvideo.timeline.FileClip;
import com.valmedex.actionvideo.util.AnalyticsEvent;
import com.valmedex.actionvideo.util.AnalyticsParam;
import com.valmedex.actionvideo.util.ClickThrottle;
import com.valmedex.actionvideo.util.DialogAnalytics;
import com.valmedex.actionvideo.widget.AlertDialogs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import slow.actionvideo.slowmotion.R;

public final class AudioPanelFragment extends BaseEditorFragment {
    private View rootView;
    private SwitchCompat originalAudioSwitch;
    private SwitchCompat backgroundMusicSwitch;
    private SwitchCompat fadeInSwitch;
    private SwitchCompat fadeOutSwitch;
    private TextView songNameText;
    private TextView videoVolumeText;
    private SeekBar videoVolumeSeekBar;
    private TextView musicVolumeText;
    private SeekBar musicVolumeSeekBar;
    /**
     * Volumes are stored as floats and shown as slider progress from 0 to maxVolume, so a stored
     * 0.75 appears as 75.
     */
    private final int maxVolume = 100;

    /**
     * Set when the user flips the music switch, and cleared when the song name is tapped. A
     * permission result or a cancelled picker consumes it to flip the switch back.
     */
    boolean pendingBgmPick = false;

    private AudioSettings savedSettings;
    /**
     * The current music clip: taken from saved settings, replaced by a picker result, and passed
     * to the host on Apply whether or not music is on.
     */
    private FileClip audioClip;
    /**
     * Comes from the host on a fresh start, or from the saved bundle after recreation; it sets the
     * panel's height.
     */
    private int topBarHeight;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_editor_audio_panel;
    }

    @Override
    protected int getLabelResId() {
        return R.string.panel_au_toolbar_title;
    }

    @Override
    protected Class<? extends ActivityCallbacks> getListenerClass() {
        // The base listener is cast to AudioPanelHost everywhere in this class, so the hosting
        // activity must implement it.
        return AudioPanelHost.class;
    }

    /**
     * Labels follow both user and programmatic progress changes. Only user drags set edited, which
     * gates the Apply analytics event.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Only user changes count as edits. setProgress calls from code update the label
                // but leave edited unchanged.
                edited = true;
            }
            final int seekBarId = seekBar.getId();
            switch (seekBarId) {
                case R.id.audioPaneAudioMixingVideoSeekBar: {
                    videoVolumeText.setText(String.valueOf(progress));
                    break;
                }
                case R.id.audioPanelAudioMixingMusicSeekBar: {
                    musicVolumeText.setText(String.valueOf(progress));
                    break;
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Do nothing
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        originalAudioSwitch = (SwitchCompat) rootView.findViewById(R.id.audioPanelOriginalAudioSwitch);
        originalAudioSwitch.setOnTouchListener(switchTouchListener);
        backgroundMusicSwitch = (SwitchCompat) rootView.findViewById(R.id.audioPanelBackgroundMusicSwitch);
        backgroundMusicSwitch.setOnTouchListener(switchTouchListener);

        songNameText = (TextView) rootView.findViewById(R.id.audioPanelSongNameText);
        songNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClickThrottle.isThrottled()) {
                    // Cleared so that cancelling the picker or a permission result reached from
                    // here leaves the music switch as it is.
                    pendingBgmPick = false;
                    pickBackgroundMusic();
                }
            }
        });

        videoVolumeText = (TextView) rootView.findViewById(R.id.audioPanelAudioMixingVideoText);
        videoVolumeSeekBar = (SeekBar) rootView.findViewById(R.id.audioPaneAudioMixingVideoSeekBar);
        videoVolumeSeekBar.setOnSeekBarChangeListener(seekBarListener);

        musicVolumeText = (TextView) rootView.findViewById(R.id.audioPanelAudioMixingMusicText);
        musicVolumeSeekBar = (SeekBar) rootView.findViewById(R.id.audioPanelAudioMixingMusicSeekBar);
        musicVolumeSeekBar.setOnSeekBarChangeListener(seekBarListener);

        fadeInSwitch = (SwitchCompat) rootView.findViewById(R.id.audioPanelFadeInSwitch);
        fadeInSwitch.setOnTouchListener(switchTouchListener);
        fadeOutSwitch = (SwitchCompat) rootView.findViewById(R.id.audioPanelFadeOutSwitch);
        fadeOutSwitch.setOnTouchListener(switchTouchListener);

        AudioPanelHost host = (AudioPanelHost) listener;
        savedSettings = host.getSavedSettings();
        // With no saved settings, every control keeps its layout default.
        if (savedSettings != null) {
            audioClip = savedSettings.clip;

            // The switches show "on" while the settings store "muted", so each value is inverted.
            originalAudioSwitch.setChecked(!savedSettings.videoMuted);
            backgroundMusicSwitch.setChecked(!savedSettings.bgmMuted);

            if (audioClip != null) {
                updateSongName();
            }

            // The int cast truncates: 0.5 becomes 50, and 0.999 becomes 99.
            videoVolumeText.setText(String.valueOf((int) (savedSettings.videoVolume * maxVolume)));
            videoVolumeSeekBar.setProgress((int) (savedSettings.videoVolume * maxVolume));
            // A slider and its label are disabled while their audio source is switched off.
            setVolumeEnabled(videoVolumeSeekBar, originalAudioSwitch.isChecked());

            musicVolumeText.setText(String.valueOf((int) (savedSettings.musicVolume * maxVolume)));
            musicVolumeSeekBar.setProgress((int) (savedSettings.musicVolume * maxVolume));
            setVolumeEnabled(musicVolumeSeekBar, backgroundMusicSwitch.isChecked());

            fadeInSwitch.setChecked(savedSettings.fadeIn);
            fadeOutSwitch.setChecked(savedSettings.fadeOut);
        }
        applyTopBarLayout(savedInstanceState);
    }

    @Override
    protected boolean isCloseable() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in applyTopBarLayout under the same key.
        outState.putInt("Bundle_Top_Bar_Height", topBarHeight);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedSettings != null) {
            // Sets the music switch from savedSettings again after the framework restores view
            // state.
            backgroundMusicSwitch.setChecked(!savedSettings.bgmMuted);
        }
        applyTopBarLayout(savedInstanceState);
    }

    private void applyTopBarLayout(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            AudioPanelHost host = (AudioPanelHost) listener;
            topBarHeight = host.getTopBarHeight();
        } else {
            // Falls back to 128 if the bundle lacks the key.
            topBarHeight = savedInstanceState.getInt("Bundle_Top_Bar_Height", 128);
        }

        final ViewGroup.LayoutParams params = rootView.getLayoutParams();
        // Mutates the existing layout params. For example, a 1920 screen with a 128 top bar gives
        // the panel a height of 1792.
        params.height = App.getScreenHeight() - topBarHeight;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same request code that pickBackgroundMusic uses to launch the picker.
        if (requestCode == 20002) {
            if (resultCode == Activity.RESULT_OK) {
                backgroundMusicSwitch.setChecked(true);

                // Retrieve picked media item
                final MediaItem item = data.getParcelableExtra(MediaPickerActivity.EXTRA_PICKED_ITEM);
                // A missing in time or out time arrives as -1. The defaults then cover the whole
                // track, from 0 to the item's duration.
                long inTimeUs = data.getLongExtra(MediaPickerActivity.EXTRA_AUDIO_IN_TIME_US, -1);
                if (inTimeUs < 0L) inTimeUs = 0L;
                long outTimeUs = data.getLongExtra(MediaPickerActivity.EXTRA_AUDIO_OUT_TIME_US, -1);
                if (outTimeUs < 0L) outTimeUs = item.duration;

                final FileClip clip = new FileClip();
                clip.inTimeUs = inTimeUs;
                clip.outTimeUs = outTimeUs;
                clip.originalDurationUs = item.duration;
                // The clip keeps a file path resolved from the content URI; updateSongName builds
                // the displayed name from that path.
                clip.filePath = FileUtils.getFilePathFromUri(getActivity().getApplicationContext(), item.getUri());
                clip.mimeType = item.mimeType;
                audioClip = clip;

                // Update song name
                updateSongName();
            } else {
                // Reset BGM on/off if a new BGM is not picked
                if (pendingBgmPick) {
                    // Undoes the flip made by the touch listener. When the picker was opened from
                    // the song name, the flag is false and the switch stays put.
                    if (backgroundMusicSwitch != null) {
                        backgroundMusicSwitch.setChecked(!backgroundMusicSwitch.isChecked());
                        pendingBgmPick = false;
                    }
                }
            }
            // Runs on both the picked and the cancelled path, so the music slider matches the
            // final switch state.
            setVolumeEnabled(musicVolumeSeekBar, backgroundMusicSwitch.isChecked());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.editorMenuApply) {
            // Inverts the switches back into muted flags and turns progress into a fraction; for
            // example, progress 80 becomes 0.8f.
            AudioSettings settings = new AudioSettings(audioClip,
                    !originalAudioSwitch.isChecked(),
                    !backgroundMusicSwitch.isChecked(),
                    ((float) videoVolumeSeekBar.getProgress()) / maxVolume,
                    ((float) musicVolumeSeekBar.getProgress()) / maxVolume,
                    fadeInSwitch.isChecked(),
                    fadeOutSwitch.isChecked());
            ((AudioPanelHost) listener).onPanelAttached(settings);

            // The event is sent only if the user touched a switch or dragged a slider during this
            // session.
            if (edited) {
                String s1 = originalAudioSwitch.isChecked() ? "video_on" : "video_off";
                String s2 = backgroundMusicSwitch.isChecked() ? "bgm_on" : "bgm_off";
                String s3 = fadeInSwitch.isChecked() ? "fade_in_on" : "fade_in_off";
                String s4 = fadeOutSwitch.isChecked() ? "fade_out_on" : "fade_out_off";

                Map params = new HashMap<>();
                params.put(AnalyticsParam.AUDIO_ON_OFF, s1 + ", " + s2);
                params.put(AnalyticsParam.FADE, s3 + ", " + s4);
                DialogAnalytics.sendEvent(AnalyticsEvent.APPLY_AUDIO_PANEL, params);
            }

            return true;
        }
        // Other menu items are left unhandled.
        return false;
    }

    void pickBackgroundMusic() {
        // Storage permission is requested first. Only onGranted opens the picker, limited to the
        // audio tab.
        PermissionHelper.requestPermissions(getActivity(), new PermissionType[]{PermissionType.STORAGE},
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        final Intent intent = new Intent(AudioPanelFragment.this.getContext(), MediaPickerActivity.class);
                        intent.putExtra(MediaPickerActivity.EXTRA_TAB_TYPES, MediaPickerActivity.TAB_TYPE_AUDIO);
                        intent.putExtra(MediaPickerActivity.EXTRA_PICKER_TITLE_ID, R.string.import_music);
                        // The result arrives in onActivityResult under request code 20002.
                        startActivityForResult(intent, 20002);
                    }

                    @Override
                    public void onResult(boolean result) {
                        // When a music flip was pending, it is reverted and the slider is synced
                        // before either dialog appears.
                        if (pendingBgmPick) {
                            backgroundMusicSwitch.setChecked(!backgroundMusicSwitch.isChecked());
                            pendingBgmPick = false;
                            setVolumeEnabled(musicVolumeSeekBar, backgroundMusicSwitch.isChecked());
                        }
                        final AlertDialogs.AlertBuilder builder1;
                        // A true result shows a dialog whose positive action opens this app's
                        // system settings page; false shows a plain notice with an OK button.
                        if (result) {
                            builder1 = new AlertDialogs.AlertBuilder(getActivity(), getString(R.string.permission_warning_storage_permission_in_setting));
                            builder1.positiveAction = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package:" URI points the settings screen at this app's
                                    // details page.
                                    Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            };
                        } else {
                            builder1 = new AlertDialogs.AlertBuilder(getActivity(), getString(R.string.dialog_storage_permission));
                            builder1.positiveText = getString(R.string.ok);
                        }
                        builder1.show();
                    }
                });
    }

    /**
     * Flips the switch on ACTION_DOWN and returns true for every event, so the switch's own click
     * toggle never also runs. Every switch change therefore passes through here.
     */
    private View.OnTouchListener switchTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((SwitchCompat) view).setChecked(!((SwitchCompat) view).isChecked());
                edited = true;
                final boolean isChecked = ((SwitchCompat) view).isChecked();
                switch (view.getId()) {
                    case R.id.audioPanelOriginalAudioSwitch: {
                        originalAudioSwitch.setChecked(isChecked);
                        setVolumeEnabled(videoVolumeSeekBar, isChecked);
                        // Turning video audio off resets its slider to full volume, 100.
                        if (!isChecked) videoVolumeSeekBar.setProgress(maxVolume);
                        break;
                    }
                    case R.id.audioPanelBackgroundMusicSwitch: {
                        // Marked before branching, so that a refused permission or a cancelled
                        // picker can undo this flip.
                        pendingBgmPick = true;
                        backgroundMusicSwitch.setChecked(isChecked);
                        setVolumeEnabled(musicVolumeSeekBar, isChecked);
                        if (isChecked) {
                            // The switch is already shown as on while the picker opens. The music
                            // slider is enabled here and synced again once the pick resolves.
                            pickBackgroundMusic();
                        } else {
                            // With the switch now off, updateSongName hides the song name; the
                            // music slider is reset to 100.
                            updateSongName();
                            musicVolumeSeekBar.setProgress(maxVolume);
                        }
                        break;
                    }
                }
            }
            return true;
        }
    };

    /**
     * Enables or disables the given slider and the label matched to it by view id. Any other id
     * changes only the slider.
     */
    private void setVolumeEnabled(SeekBar seekBar, boolean enabled) {
        seekBar.setEnabled(enabled);
        switch (seekBar.getId()) {
            case R.id.audioPaneAudioMixingVideoSeekBar: {
                videoVolumeText.setEnabled(enabled);
                break;
            }
            case R.id.audioPanelAudioMixingMusicSeekBar: {
                musicVolumeText.setEnabled(enabled);
                break;
            }
        }
    }

    private void updateSongName() {
        // Does nothing before the views exist or while no clip has been chosen.
        if (songNameText != null && audioClip != null) {
            final File f = new File(audioClip.filePath);
            boolean isBgmOn = backgroundMusicSwitch.isChecked();

            String name = FileUtils.getBaseName(f);
            songNameText.setText(name);
            // The name is still set while music is off, but it is only shown when the music switch
            // is on.
            songNameText.setVisibility(isBgmOn ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Implemented by the activity hosting this panel. It supplies the starting settings and the
     * top bar height, and receives the settings on Apply.
     */
    public interface AudioPanelHost extends ActivityCallbacks {
        AudioSettings getSavedSettings();
        void onPanelAttached(AudioSettings settings);

        int getTopBarHeight();
    }

    /**
     * Immutable snapshot of the panel. Muted flags are the inverse of the switches, and volumes
     * are fractions of maxVolume, from 0 to 1 as the sliders produce them.
     */
    public static final class AudioSettings {
        public AudioSettings(
                FileClip audioClip,
                boolean isVideoMuted,
                boolean isBgmMuted,
                float videoVolume,
                float musicVolume,
                boolean fadeIn,
                boolean fadeOut) {
            clip = audioClip;
            videoMuted = isVideoMuted;
            bgmMuted = isBgmMuted;
            this.videoVolume = videoVolume;
            this.musicVolume = musicVolume;
            this.fadeIn = fadeIn;
            this.fadeOut = fadeOut;
        }

        public final FileClip clip;
        public final boolean videoMuted;
        public final boolean bgmMuted;
        public final float videoVolume;
        public final float musicVolume;
        public final boolean fadeIn;
        public final boolean fadeOut;
    }
}
