package com.galvevik.vera;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's calendar provider as the system holds it, for the tests: calendars and events in memory under
 * CalendarContract's authority, added and deleted through the content resolver as a calendar app does. A query of
 * the events gives those not deleted of the calendar its first selection argument names, starting and ending within
 * the next two arguments when given (the selections of LocalCalendars), in the order they were added.
 */
public class DeviceCalendar extends ContentProvider {

    private final Map<Uri, List<ContentValues>> tables = new HashMap<>();
    private long nextId = 1;

    /** Installs an empty device calendar; returns the resolver that reaches it. */
    public static ContentResolver install() {
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : tables.getOrDefault(uri, List.of())) {
            if (uri.equals(CalendarContract.Events.CONTENT_URI) && (!row.getAsString(CalendarContract.Events.CALENDAR_ID).equals(args[0])
                    || Integer.valueOf(1).equals(row.getAsInteger(CalendarContract.Events.DELETED))
                    || args.length == 3 && (row.getAsLong(CalendarContract.Events.DTSTART) < Long.parseLong(args[1])
                    || row.getAsLong(CalendarContract.Events.DTEND) > Long.parseLong(args[2])))) {
                continue;
            }
            MatrixCursor.RowBuilder values = cursor.newRow();
            for (String column : row.keySet()) {
                values.add(column, row.get(column));
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId);
        tables.computeIfAbsent(uri, u -> new ArrayList<>()).add(row);
        return ContentUris.withAppendedId(uri, nextId++);
    }

    /** Deletes the row the uri names (the table's uri and the row's id). */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Uri table = uri.buildUpon().path(uri.getPathSegments().get(0)).build();
        long id = ContentUris.parseId(uri);
        List<ContentValues> rows = tables.getOrDefault(table, new ArrayList<>());
        int before = rows.size();
        rows.removeIf(row -> row.getAsLong("_id") == id);
        return before - rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("no test updates the device calendar");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
