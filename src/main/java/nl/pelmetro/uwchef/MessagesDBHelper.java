/*
 * Creates the SQLite file that stores pushed messages, with one table holding an auto-incrementing
 * id plus text message and expiry columns, built by onCreate the first time the database is
 * opened.
 */
package nl.pelmetro.uwchef;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nl.pelmetro.uwchef.MessagesContract.MessageEntry;

/**
 * Opens the database that holds the messages table of MessagesContract.
 */
public class MessagesDBHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Messages.db";

    public MessagesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MessageEntry.TABLE_NAME + " ("
                + MessageEntry.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MessageEntry.COLUMN_NAME_MESSAGE + " TEXT, "
                + MessageEntry.COLUMN_NAME_EXPIRE + " TEXT)");
    }

    /**
     * Raising DATABASE_VERSION would route existing installs here, and this empty body would leave
     * the old table unchanged, so any schema change needs code in this method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
