/*
 * Names the two data columns of the NoticeCache table. getColumns builds the array once and then
 * returns the same array on every call.
 */
package com.valmedex.actionvideo.database;

import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public final class NoticeContract {

    public static final class NoticeColumns implements BaseColumns {

        private static String[] columns;

        public static String[] getColumns() {
            if (columns != null) return columns;
            List<String> list = new ArrayList<>();
            list.add("Nindex");
            list.add("JsonString");
            columns = list.toArray(new String[list.size()]);
            return columns;
        }

    }

}
