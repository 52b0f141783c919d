/*
 * Sort direction; its names are the last token of a sort string.
 */
package com.valmedex.actionvideo.page.mediapicker.sort;

public enum SortOrder {
    ASC,
    DESC
}
