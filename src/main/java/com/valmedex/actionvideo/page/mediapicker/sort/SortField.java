/*
 * Each constant pairs a column expression with a default direction; toString joins them with a
 * space, so NAME gives "_display_name COLLATE NOCASE ASC", the form SortOptionPopupWindow parses.
 */
package com.valmedex.actionvideo.page.mediapicker.sort;

public enum  SortField {

    PATH("_data", SortOrder.ASC),
    TITLE("title", SortOrder.ASC),
    NAME("_display_name COLLATE NOCASE", SortOrder.ASC),
    DATE_TAKEN("datetaken", SortOrder.DESC),
    DURATION("duration", SortOrder.DESC),
    RESOLUTION("width", SortOrder.DESC),
    SIZE("_size", SortOrder.DESC),
    ;

    public final String key;
    public final SortOrder order;

    SortField(String k, SortOrder orderString) {
        key = k;
        order = orderString;
    }

    @Override
    public String toString() {
        return key + " " + order;
    }
}
