/*
 * Plays the media store provider's part under Robolectric, keeping each inserted row and reading
 * its MIME type back. register installs one instance for MediaStore.AUTHORITY, so content-resolver
 * calls made by the code under test reach it. insert hands back a URI ending in the row's 1-based
 * number, and getType reads that number back. Tests read rows directly to check what was written.
 */
package com.peldano.raftaar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the device's media store: keeps the rows inserted into it and tells their
 * MIME types, which RingtoneManager checks.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * Rows in insertion order, so row n of a returned URI is rows.get(n - 1).
     */
    final List<ContentValues> rows = new ArrayList<>();

    static MediaStoreHost register() {
        MediaStoreHost store = new MediaStoreHost();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // The number is the list size just after adding, so the second insert returns the given
        // URI with /2 appended.
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public String getType(Uri uri) {
        // Takes the last segment as a row number, so this only works for URIs that insert
        // returned. For example, /2 reads rows.get(1), while any other segment throws
        // NumberFormatException or IndexOutOfBoundsException.
        return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
