package com.valmedex.actionvideo.page.produce;

/**
 * A selectable produce option: its radio id, frame size, nominal height, bitrate and audio format.
 */
public interface ProduceOption {
    int getFrameHeight();

    int getFrameWidth();

    int getValue();

    String toString();

    int getHeight();

    int getBitrate(BitrateLevel level, int frameRate);

    int getAudioSampleRate();

    int getAudioChannels();
}
