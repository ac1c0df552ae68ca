/*
 * Serves contact rows from the static entries list through a content provider. Every query,
 * whatever its URI, selection or order, returns a fresh cursor with a display-name column and a
 * number column, one row per entry. Entries are shared by all instances and persist between
 * queries. Inserts, deletes and updates change nothing and report nothing affected.
 */
package com.bravofen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts for tests: name and number rows under ContactsContract's authority. */
public class PhoneBook extends ContentProvider {
    public static final List<String[]> entries = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
        // Each entry must hold exactly two values, name then number, or MatrixCursor.addRow
        // throws.
        for (String[] e : entries) c.addRow(e);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
