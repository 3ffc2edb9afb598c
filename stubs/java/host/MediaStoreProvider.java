/*
 * Serves MediaStore queries and inserts from an in-memory SQLite database. The helper has a null
 * name, so rows last only as long as the provider does, unlike the device's persistent store.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks.
 * An in-memory SQLite database holds external/video/media and external/audio/media with the
 * columns the app reads; queries run through SQLiteQueryBuilder as the app writes them, a
 * trailing /# selects one row, and insert adds rows for files that a run made.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"video", "video", "audio", "audio"};

    static {
        MATCHER.addURI("media", "external/video/media", 0);
        MATCHER.addURI("media", "external/video/media/#", 1);
        MATCHER.addURI("media", "external/audio/media", 2);
        MATCHER.addURI("media", "external/audio/media/#", 3);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, _size INTEGER, duration INTEGER,"
                        + " bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER,"
                        + " date_added INTEGER, mime_type TEXT)");
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, artist TEXT, album TEXT,"
                        + " duration INTEGER, is_music INTEGER DEFAULT 1, date_added INTEGER,"
                        + " mime_type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLES[code]);
        if (code % 2 == 1) {
            builder.appendWhere("_id = ?");
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = uri.getLastPathSegment();
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(TABLES[match(uri)], null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // Returns no MIME type, whereas the platform's MediaStore reports one for its media URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws, while the platform's MediaStore lets apps update rows for their own
        // media.
        throw new UnsupportedOperationException("the app never updates the MediaStore");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always throws, while the platform's MediaStore supports deleting media rows.
        throw new UnsupportedOperationException("the app never deletes from the MediaStore");
    }
}
