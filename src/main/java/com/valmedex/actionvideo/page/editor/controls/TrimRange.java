/*
 * Holds a trim range's start and end times and whether it is active.
 */
package com.valmedex.actionvideo.page.editor.controls;

public final class TrimRange {
    public boolean active;

    public long startTime;

    public long endTime;
}
