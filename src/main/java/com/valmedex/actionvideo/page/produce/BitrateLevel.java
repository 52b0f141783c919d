/*
 * Defines three bitrate choices. toString returns each choice's preference key string, and
 * levelName holds a short descriptive name. Each constant overrides the label resource and a
 * numeric level from 1 to 3, and loadLevel maps a stored level back to a constant.
 */
package com.valmedex.actionvideo.page.produce;

import slow.actionvideo.slowmotion.R;

public enum BitrateLevel
{
    HIGH("BITRATE_HIGH", "better_quality")
    {
        @Override
        public int getLabelRes()
        {
            return R.string.produce_bitrate_high;
        }

        @Override
        public int getLevel()
        {
            return 3;
        }
    },

    MEDIUM("BITRATE_MEDIUM", "standard")
    {
        @Override
        public int getLabelRes()
        {
            return R.string.produce_bitrate_medium;
        }

        @Override
        public int getLevel()
        {
            return 2;
        }
    },

    LOW("BITRATE_LOW", "smaller_size")
    {
        @Override
        public int getLabelRes()
        {
            return R.string.produce_bitrate_low;
        }

        @Override
        public int getLevel()
        {
            return 1;
        }
    };

    private String key;
    String levelName;

    BitrateLevel(String str, String desc)
    {
        key = str;
        levelName = desc;
    }

    @Override
    public String toString()
    {
        return key;
    }

    /**
     * The base defaults of 0 are overridden by every constant, so they only apply to code that
     * bypasses the constants.
     */
    public int getLabelRes()
    {
        return 0;
    }

    public int getLevel()
    {
        return 0;
    }

    /**
     * Reads KEY_PRODUCE_BITRATE, where a stored 0 stands for MEDIUM's level 2. Any value that
     * matches no level, such as 5, also returns MEDIUM. Unlike FrameRate, nothing is written back.
     */
    public static BitrateLevel loadLevel()
    {
        // Load level from shared preference
        BitrateLevel level = MEDIUM;
        int value = new ProducePreferences().getInt("KEY_PRODUCE_BITRATE", 0);
        if (value == 0)
            value = MEDIUM.getLevel();
        for (BitrateLevel l : values())
        {
            if (l.getLevel() == value)
                level = l;
        }
        return level;
    }
}
