/*
 * Defines three portrait output sizes, each bundling a view id resource, frame dimensions with
 * width and height swapped from the landscape sizes, two three-step bitrate tables, an audio
 * sample rate and a display label. getBitrate chooses a table by frame rate and an entry by
 * BitrateLevel. The audio channel count is fixed at 2 for every profile.
 */
package com.valmedex.actionvideo.page.produce;

import slow.actionvideo.slowmotion.R;

public enum PortraitProfile implements ProduceOption
{
    /**
     * Arguments in order are width, height, then low, medium and high bitrates for rates up to 30,
     * then the same three above 30, then sample rate and label. The bitrate numbers equal the
     * landscape ones, for example 7000000, 12000000 and 18000000 for _1080P at 30 fps.
     */
    _1080P(R.id.produce_profile_1080p, 1080, 1920, 7000000, 12000000, 18000000, 10000000, 20000000, 28000000, 48000, "Full HD"),
    _720P(R.id.produce_profile_720p, 720, 1280, 3000000, 5000000, 8000000, 5000000, 9000000, 15000000, 44100, "HD"),
    _480P(R.id.produce_profile_480p, 480, 848, 1500000, 2000000, 2500000, 3000000, 4000000, 5000000, 44100, "SD");

    private int idRes;
    private int width;
    private int height;
    private int mediumBitrateAt30;
    private int highBitrateAt30;
    private int lowBitrateAt30;
    private int mediumBitrateAt60;
    private int highBitrateAt60;
    private int lowBitrateAt60;
    private int audioSampleRate;
    private int audioChannels;
    private String label;

    /**
     * Values are assigned by parameter name, so the different order of the field declarations does
     * not matter.
     */
    private PortraitProfile(int resId, int w, int h, int lowBitrate30, int mediumBitrate30, int highBitrate30,
                            int lowBitrate60, int mediumBitrate60, int highBitrate60, int sampleRate, String label)
    {
        this.idRes = resId;
        this.width = w;
        this.height = h;
        this.mediumBitrateAt30 = mediumBitrate30;
        this.highBitrateAt30 = highBitrate30;
        this.lowBitrateAt30 = lowBitrate30;

        this.mediumBitrateAt60 = mediumBitrate60;
        this.highBitrateAt60 = highBitrate60;
        this.lowBitrateAt60 = lowBitrate60;

        this.audioSampleRate = sampleRate;
        this.audioChannels = 2;
        this.label = label;
    }

    /**
     * Returns the R.id.produce_profile_* id, which LandscapeProfile's matching constant shares.
     */
    @Override
    public final int getValue()
    {
        return idRes;
    }

    @Override
    public final int getFrameWidth()
    {
        return width;
    }

    /**
     * Returns the width field, which is the shorter side here, so _1080P gives 1080, the same as
     * LandscapeProfile's getHeight. getFrameHeight returns 1920.
     */
    @Override
    public final int getHeight()
    {
        return width;
    }

    @Override
    public final int getFrameHeight()
    {
        return height;
    }

    /**
     * Returns the bitrate. Rates up to 30 use the 30 fps table and anything higher
     * uses the 60 fps table. For example, _480P with LOW at 24 gives 1500000. MEDIUM or null gives
     * the medium value.
     */
    @Override
    public final int getBitrate(BitrateLevel level, int frameRate)
    {
        final int bitrate;
        // The boundary belongs to the lower table: _720P with HIGH at exactly 30 gives 8000000,
        // while at 60 it gives 15000000.
        if (frameRate <= 30)
        {
            if (level == BitrateLevel.LOW)
                bitrate = lowBitrateAt30;
            else if (level == BitrateLevel.HIGH)
                bitrate = highBitrateAt30;
            else
                bitrate = mediumBitrateAt30;
        }
        else
        {
            if (level == BitrateLevel.LOW)
                bitrate = lowBitrateAt60;
            else if (level == BitrateLevel.HIGH)
                bitrate = highBitrateAt60;
            else
                bitrate = mediumBitrateAt60;
        }
        return bitrate;
    }

    @Override
    public final int getAudioSampleRate()
    {
        return audioSampleRate;
    }

    @Override
    public final int getAudioChannels()
    {
        return audioChannels;
    }

    /**
     * Returns the display label, for example "SD" for _480P.
     */
    @Override
    public final String toString()
    {
        return label;
    }
}
