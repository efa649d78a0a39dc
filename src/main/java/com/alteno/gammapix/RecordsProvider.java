/*
 * Routes every URI through sUriMatcher: the table URI and a numeric row URI are the only two
 * accepted shapes. Query, update and delete all pass their URI through withIdSelection and
 * withIdArgs, which narrow a row URI to that one _id and leave a table URI's selection untouched.
 * Insert accepts only the table URI and builds the row URI from the new _id. Each write notifies
 * only when something was actually stored or changed.
 */
package com.alteno.gammapix;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alteno.gammapix.legacy.RecordsDatabase;

/**
 * Records storage (records.db, schema in legacy/RecordsDatabase) behind
 * RecordsProviderContract.CONTENT_URI ("records") and CONTENT_ID_URI_BASE ("records/<_id>").
 * A query of the table takes an optional "limit" query parameter (MapFragment adds it).
 * Every change notifies the changed URI, so observers of CONTENT_URI with descendants and the
 * cursors handed out by query see it.
 */
public class RecordsProvider extends ContentProvider {
    public static final String QUERY_PARAMETER_LIMIT = "limit";

    private static final int RECORDS = 1;
    private static final int RECORD_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = RecordsProviderContract.CONTENT_URI.getAuthority();
        sUriMatcher.addURI(authority, RecordsProviderContract.TABLE_NAME, RECORDS);
        // "#" matches only a numeric segment, so a path like records/abc matches nothing and is
        // rejected by the methods below.
        sUriMatcher.addURI(authority, RecordsProviderContract.TABLE_NAME + "/#", RECORD_ID);
    }

    private RecordsDatabase.RecordsDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new RecordsDatabase.RecordsDatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Selection is rewritten first because withIdSelection throws for an unmatched URI, while
        // withIdArgs would pass it through unchanged. For records/7 with "time>?" and {"100"}, the
        // result is "(time>?) AND (_id=?)" with {"100","7"}.
        selection = withIdSelection(uri, selection);
        selectionArgs = withIdArgs(uri, selectionArgs);

        // SQLiteQueryBuilder rejects a limit that is not a number (or "offset,count").
        String limit = uri.getQueryParameter(QUERY_PARAMETER_LIMIT);

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(RecordsProviderContract.TABLE_NAME);
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder, limit);

        if (cursor != null) {
            // A cursor on the table URI also sees changes notified on records/<_id>, because the
            // row URI is a descendant of it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // An unknown URI gets null here instead of the exception the other methods throw.
        switch (sUriMatcher.match(uri)) {
            case RECORDS:
                return RecordsProviderContract.CONTENT_TYPE;
            case RECORD_ID:
                return RecordsProviderContract.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    /**
     * Returns the new row's URI (its last segment is the _id), or null if the row could not be
     * stored.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // A row URI is refused, so the _id always comes from the database.
        if (sUriMatcher.match(uri) != RECORDS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mHelper.getWritableDatabase();
        long rowId = db.insert(RecordsProviderContract.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, so no URI is built and nothing is notified.
        if (rowId < 0) {
            Utilities.Log("RecordsProvider insert failed");
            return null;
        }

        // The row URI is notified rather than the table URI, so observers must watch CONTENT_URI
        // with descendants to see new rows.
        Uri rowUri = ContentUris.withAppendedId(RecordsProviderContract.CONTENT_ID_URI_BASE, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        selection = withIdSelection(uri, selection);
        selectionArgs = withIdArgs(uri, selectionArgs);

        int count = mHelper.getWritableDatabase().update(RecordsProviderContract.TABLE_NAME, values,
                selection, selectionArgs);
        // A count of zero sends no notification, so an update that matches no rows does not make
        // open cursors requery.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        selection = withIdSelection(uri, selection);
        selectionArgs = withIdArgs(uri, selectionArgs);

        int count = mHelper.getWritableDatabase().delete(RecordsProviderContract.TABLE_NAME,
                selection, selectionArgs);
        // As in update, a delete that matches no rows notifies no one.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * For records/<_id>, adds "_id=?" to the selection; the table URI keeps it as given.
     */
    @Nullable
    private static String withIdSelection(@NonNull Uri uri, @Nullable String selection) {
        switch (sUriMatcher.match(uri)) {
            case RECORDS:
                return selection;
            case RECORD_ID:
                // concatenateWhere wraps both parts in parentheses, so an OR in the caller's
                // selection cannot widen the match past this one row.
                return DatabaseUtils.concatenateWhere(selection, RecordsProviderContract._ID + "=?");
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The arguments matching withIdSelection: the row id is appended for records/<_id>.
     */
    @Nullable
    private static String[] withIdArgs(@NonNull Uri uri, @Nullable String[] selectionArgs) {
        if (sUriMatcher.match(uri) == RECORD_ID) {
            // The id is appended last to line up with the "_id=?" placeholder that withIdSelection
            // puts at the end.
            return DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{Long.toString(ContentUris.parseId(uri))});
        }
        return selectionArgs;
    }
}
