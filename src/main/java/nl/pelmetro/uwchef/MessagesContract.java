/*
 * Names the SQLite table and columns for received messages. MainActivity builds its query and
 * inserts from these constants.
 */
package nl.pelmetro.uwchef;

import android.provider.BaseColumns;

public class MessagesContract {

    private MessagesContract() {
    }

    public static class MessageEntry implements BaseColumns {
        public static final String TABLE_NAME = "messages";
        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_MESSAGE = "message";
        public static final String COLUMN_NAME_EXPIRE = "expire";


    }

}
