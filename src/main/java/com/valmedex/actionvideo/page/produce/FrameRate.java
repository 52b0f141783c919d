/*
 * Defines three frame-rate choices. toString returns each choice's preference key string, and each
 * constant overrides its label resource and its frame rate of 24, 30 or 60. loadFrameRate turns
 * the stored frame rate into a constant.
 */
package com.valmedex.actionvideo.page.produce;

import slow.actionvideo.slowmotion.R;

public enum FrameRate
{
    FR24("FRAME_RATE_24")
    {
        public int getLabelRes()
        {
            return R.string.produce_frame_rate_24;
        }

        public int getFrameRate()
        {
            return 24;
        }
    },

    FR30("FRAME_RATE_30")
    {
        public int getLabelRes()
        {
            return R.string.produce_frame_rate_30;
        }

        public int getFrameRate()
        {
            return 30;
        }
    },

    FR60("FRAME_RATE_60")
    {
        public int getLabelRes()
        {
            return R.string.produce_frame_rate_60;
        }

        public int getFrameRate()
        {
            return 60;
        }
    };

    private String key;

    private FrameRate(String str)
    {
        this.key = str;
    }

    @Override
    public String toString()
    {
        return key;
    }

    public int getLabelRes()
    {
        return 0;
    }

    /**
     * The base value of 30 is overridden by every constant, so each constant reports its own rate.
     */
    public int getFrameRate()
    {
        return 30;
    }

    /**
     * Reads KEY_PRODUCE_FRAME_RATE. A stored 0 is replaced by 30 and written back, so later reads
     * find a real value. A stored 24 gives FR24, and an unmatched value such as 45 falls back to
     * FR30.
     */
    public static FrameRate loadFrameRate()
    {
        // Load rate from shared preference
        FrameRate rate = FR30;
        ProducePreferences prefs = new ProducePreferences();
        int value = prefs.getInt("KEY_PRODUCE_FRAME_RATE", 0);
        if (value == 0)
        {
            value = FR30.getFrameRate();
            prefs.putInt("KEY_PRODUCE_FRAME_RATE", value);
        }
        for (FrameRate r : values())
        {
            if (r.getFrameRate() == value)
                rate = r;
        }
        return rate;
    }
}
