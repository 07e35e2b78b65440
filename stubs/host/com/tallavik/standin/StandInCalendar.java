package com.tallavik.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * Plain stand-in for the phone's calendar provider (authority com.android.calendar): keeps the events
 * that are added, each with its reminders, and answers queries on its events and reminders tables.
 */
public class StandInCalendar extends ContentProvider
{
	private final List<Object[]> events = new ArrayList<Object[]>();

	/** Registers the calendar on this device. */
	public static StandInCalendar onDevice()
	{
		StandInCalendar calendar = new StandInCalendar();
		ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, calendar);
		return calendar;
	}

	/** Adds an event that starts at start and reminds the given minutes before, once for each. */
	public void add(String title, long start, long end, int... reminderMinutes)
	{
		events.add(new Object[] { events.size() + 1, title, start, end, reminderMinutes });
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Selection, its arguments and sortOrder are ignored, so every event or reminder comes
		// back, unlike the Android calendar provider, which filters and sorts by them.
		String table = uri.getPathSegments().get(0);
		if (!table.equals("events") && !table.equals("reminders"))
			return null;
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] e : events) {
			int[] minutes = (int[]) e[4];
			for (int m = 0; m < (table.equals("reminders") ? minutes.length : 1); m++) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					switch (projection[i]) {
					case CalendarContract.Reminders.EVENT_ID: case CalendarContract.Events._ID: row[i] = e[0]; break;
					case CalendarContract.Events.TITLE: row[i] = e[1]; break;
					case CalendarContract.Events.DTSTART: row[i] = e[2]; break;
					case CalendarContract.Events.DTEND: row[i] = e[3]; break;
					case CalendarContract.Reminders.MINUTES: row[i] = minutes[m]; break;
					default: row[i] = null;
					}
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
