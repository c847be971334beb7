/*
 * Keeps media store rows in memory for the authority "media", so tests can read what was inserted.
 * Insert stores a copy of the values under an increasing id and returns the given uri with that id
 * appended. Delete removes every row whose _data equals the first selection argument. Query,
 * getType and update return fixed answers.
 */
package com.solvano.ricksanchezsoundboard.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The phone's media store for the authority "media": rows kept in memory, deleted by _data. */
public class FakeMediaStore extends ContentProvider {

    /**
     * Package-visible so tests read rows directly; the key is the id that insert appended to the
     * returned uri.
     */
    final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores a copy, so later changes to the caller's ContentValues leave the row as inserted.
        rows.put(nextId, new ContentValues(values));
        // Post-increment: the first insert gets id 1 and returns "<uri>/1", and the next insert
        // gets 2.
        return ContentUris.withAppendedId(uri, nextId++);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        // The selection string is ignored; only selectionArgs[0] is compared.
        for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
            if (it.next().getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])) {
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // map is being walked.
                it.remove();
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/mp3";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
