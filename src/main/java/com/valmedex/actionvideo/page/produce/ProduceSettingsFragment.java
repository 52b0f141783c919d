/*
 * Shows a dialog where the user picks the storage location, bitrate level and frame rate for
 * produced videos. onCreateView loads the saved choices from StorageLocation, BitrateLevel and
 * FrameRate and checks the matching radio buttons. It hides storage options whose directory is
 * StorageLocation.emptyFile, and hides frame rates above 30 fps unless EncodeCapabilityDetector
 * reports 1080p60 support. One shared checkedListener handles all three radio groups: it updates
 * the chosen field, writes all three current values to ProducePreferences and notifies the hosting
 * activity, which onAttach requires to implement ProduceSettingsListener.
 */
package com.valmedex.actionvideo.page.produce;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valmedex.actionvideo.page.StorageLocation;
import com.valmedex.actionvideo.util.EncodeCapabilityDetector;
import com.valmedex.actionvideo.widget.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import slow.actionvideo.slowmotion.R;

public class ProduceSettingsFragment extends BaseDialogFragment {
    private static final String TAG = ProduceSettingsFragment.class.getSimpleName();
    /**
     * The hosting activity, set in onAttach and cleared in onDetach; checkedListener calls it
     * after every change.
     */
    private ProduceSettingsListener listener;
    private List<StorageLocation> storageTypes = new ArrayList<>();
    /**
     * These three fields hold the current selection; the initial values are defaults that
     * onCreateView replaces with the stored choices.
     */
    StorageLocation storageType = StorageLocation.PRIMARY_EXTERNAL_STORAGE;
    FrameRate frameRate = FrameRate.FR30;
    BitrateLevel bitrate = BitrateLevel.MEDIUM;
    private ProducePreferences settingsStore = new ProducePreferences();

    /**
     * The hosting activity must implement this callback; it receives all three current values
     * after any single change.
     */
    public interface ProduceSettingsListener {
        void onSettingsChanged(StorageLocation type, FrameRate frameRate, BitrateLevel bitrate);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Class.cast throws ClassCastException for an activity that does not implement the
            // interface; it is rethrown as a RuntimeException naming the required interface, so
            // the failure shows at attach time.
            listener = ProduceSettingsListener.class.cast(activity);
        } catch (ClassCastException cce) {
            throw new RuntimeException(
                activity.toString() + " must implement listener: " + ProduceSettingsListener.class.getSimpleName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_produce_settings, null);
        TextView textView = (TextView) rootView.findViewById(R.id.topToolbarTitle);
        if (textView != null) {
            textView.setText(R.string.produce_settings);
        }
        // The previously selected location; its storageId decides which storage radio starts
        // checked.
        storageType = StorageLocation.getSelected();
        // Setup storage location
        for (StorageLocation type : StorageLocation.values()) {
            storageTypes.add(type);
        }

        for (StorageLocation location : storageTypes) {
            File f = location.getDirectory();
            TextView storageText;
            AppCompatRadioButton storageRadio;
            // Only the primary external location uses the internal-storage pair of views; any
            // other location is mapped onto the external-storage pair.
            if (location.storageId == R.id.produce_storage_primary_external) {
                storageText = (TextView) rootView.findViewById(R.id.produce_settings_internal_storage_text);
                storageRadio = (AppCompatRadioButton) rootView.findViewById(R.id.produce_settings_internal_storage);
            }
            else {
                storageText = (TextView) rootView.findViewById(R.id.produce_settings_external_storage_text);
                storageRadio = (AppCompatRadioButton) rootView.findViewById(R.id.produce_settings_external_storage);
            }
            // Compared by reference: a location whose getDirectory() returns the
            // StorageLocation.emptyFile object counts as unavailable, so its radio is disabled and
            // both views are hidden.
            boolean enabled = f != StorageLocation.emptyFile;
            boolean checked = storageType.storageId == location.storageId;

            storageText.setText(enabled ? location.getDirectory().getAbsolutePath() : null);
            storageRadio.setEnabled(enabled);
            storageRadio.setChecked(checked);
            storageRadio.setVisibility(enabled ? View.VISIBLE : View.GONE);
            storageText.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        RadioGroup storageRadioGroup = (RadioGroup) rootView.findViewById(R.id.storageConfigRadioGroup);
        // The listener is attached only after the buttons are checked, so restoring the saved
        // state neither writes preferences nor notifies the activity; the same holds for the two
        // groups below.
        storageRadioGroup.setOnCheckedChangeListener(checkedListener);

        // Bit Rate
        bitrate = BitrateLevel.loadLevel();
        // Each level's label resource picks its radio id, and any label other than high or low
        // maps to the medium button. The button whose level number equals the loaded level's
        // number is checked.
        for (BitrateLevel level : BitrateLevel.values()) {
            int bitRateId = -1;
            switch (level.getLabelRes()) {
                case R.string.produce_bitrate_high:
                    bitRateId = R.id.produce_settings_bitrate_high;
                    break;
                case R.string.produce_bitrate_low:
                    bitRateId = R.id.produce_settings_bitrate_low;
                    break;
                default:
                    bitRateId = R.id.produce_settings_bitrate_medium;
                    break;
            }
            AppCompatRadioButton bitRateRadio = (AppCompatRadioButton) rootView.findViewById(bitRateId);
            bitRateRadio.setChecked(bitrate.getLevel() == level.getLevel());
        }
        RadioGroup bitRateRadioGroup = (RadioGroup) rootView.findViewById(R.id.bitrateConfigRadioGroup);
        bitRateRadioGroup.setOnCheckedChangeListener(checkedListener);

        // Frame Rate
        frameRate = FrameRate.loadFrameRate();
        // Radio ids are chosen from the label resource as for bitrate, with 30 fps as the fallback
        // button.
        for (FrameRate type : FrameRate.values()) {
            int frameRateId = -1;
            switch (type.getLabelRes()) {
                case R.string.produce_frame_rate_24:
                    frameRateId = R.id.produce_settings_frameRate_24;
                    break;
                case R.string.produce_frame_rate_60:
                    frameRateId = R.id.produce_settings_frameRate_60;
                    break;
                default:
                    frameRateId = R.id.produce_settings_frameRate_30;
                    break;
            }
            AppCompatRadioButton frameRateRadio = (AppCompatRadioButton) rootView.findViewById(frameRateId);
            boolean visible = true;
            // Rates above 30 fps, e.g. 60, stay visible only when is1080p60Supported() returns
            // true; 24 and 30 keep visible = true and are always shown.
            if (type.getFrameRate() > 30) {
                visible = EncodeCapabilityDetector.is1080p60Supported();
            }

            // The match is by fps number, so the button for the loaded rate is checked even if it
            // is then hidden.
            frameRateRadio.setChecked(frameRate.getFrameRate() == type.getFrameRate());
            frameRateRadio.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        RadioGroup frameRateRadioGroup = (RadioGroup) rootView.findViewById(R.id.frameRateConfigRadioGroup);
        frameRateRadioGroup.setOnCheckedChangeListener(checkedListener);

        Toolbar mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_in_produce_settings);

        // The toolbar's navigation icon closes the dialog.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        return rootView;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to the detached activity.
        listener = null;
    }

    /**
     * One listener serves all three groups and tells them apart by the group's view id. An unknown
     * checked id falls back to primary storage, medium bitrate or 30 fps.
     */
    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkdId) {
            if (group.getId() == R.id.storageConfigRadioGroup) {
                switch (checkdId) {
                    case R.id.produce_settings_external_storage:
                        storageType = StorageLocation.SECONDARY_EXTERNAL_STORAGE;
                        break;
                    case R.id.produce_settings_internal_storage:
                    default:
                        storageType = StorageLocation.PRIMARY_EXTERNAL_STORAGE;
                }
            } else if (group.getId() == R.id.bitrateConfigRadioGroup) {
                switch (checkdId) {
                    case R.id.produce_settings_bitrate_high:
                        bitrate = BitrateLevel.HIGH;
                        break;
                    case R.id.produce_settings_bitrate_medium:
                        bitrate = BitrateLevel.MEDIUM;
                        break;
                    case R.id.produce_settings_bitrate_low:
                        bitrate = BitrateLevel.LOW;
                        break;
                    default:
                        bitrate = BitrateLevel.MEDIUM;
                        break;
                }
            } else if (group.getId() == R.id.frameRateConfigRadioGroup) {
                switch (checkdId) {
                    case R.id.produce_settings_frameRate_30:
                        frameRate = FrameRate.FR30;
                        break;
                    case R.id.produce_settings_frameRate_24:
                        frameRate = FrameRate.FR24;
                        break;
                    case R.id.produce_settings_frameRate_60:
                        frameRate = FrameRate.FR60;
                        break;
                    default:
                        frameRate = FrameRate.FR30;
                        break;
                }
            }

            // All three values are saved on every change, not only the one that moved: picking 60
            // fps also rewrites the storage id and the bitrate level. The stored numbers are the
            // storageId, the level number and the fps.
            settingsStore.putInt("KEY_PRODUCE_STORAGE", storageType.storageId);
            settingsStore.putInt("KEY_PRODUCE_BITRATE", bitrate.getLevel());
            settingsStore.putInt("KEY_PRODUCE_FRAME_RATE", frameRate.getFrameRate());
            // The activity receives the full current selection; this call needs listener to be
            // set, i.e. the fragment to be attached.
            listener.onSettingsChanged(storageType, frameRate, bitrate);
        }
    };
}
