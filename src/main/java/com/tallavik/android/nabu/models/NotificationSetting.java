/*
 * Plain record of notification options, including dnd start and end times.
 */
package com.tallavik.android.nabu.models;

public class NotificationSetting {
	public boolean dnd;
	public boolean shake_dismiss;
	public boolean find_phone;
	public long dnd_starttime;
	public long dnd_endtime;
}
