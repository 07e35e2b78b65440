/*
 * Plain record of device settings: on/off feature flags, screen timeout and brightness as
 * integers, and wrist placement as a string.
 */
package com.tallavik.android.nabu.models;

public class Settings {
	public boolean handshake;
	public boolean pulse;
	public boolean sleep;
	public boolean bandtoband;
	public boolean biodata;
	public boolean data;
	public boolean vibration;
	public boolean screen_on_by_gesture;
	public boolean location;
	public int screen_timeout;
	public int screen_brightness;
	public String wristPlacement;
}
