/*
 * Immutable record for one tutorial entry: the video id to play, its display title and a thumbnail
 * drawable resource.
 */
package com.valmedex.actionvideo.page.tutorial;

public final class TutorialItem {

    public final String videoId;

    public final String title;

    public final int thumbnailRes;

    TutorialItem(String videoId, String title, int thumbnailRes) {
        this.videoId = videoId;
        this.title = title;
        this.thumbnailRes = thumbnailRes;
    }
}
