/*
 * An SQLite open helper at schema version 1 whose create and upgrade steps do nothing, so it adds
 * no tables.
 */
package app.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The event database, a file named by the caller in the context's database folder. */
public final class EventStore extends SQLiteOpenHelper {
    public static final int VERSION = 1;

    public EventStore(Context context, String name) {
        // A null factory gives the default cursors.
        super(context, name, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
