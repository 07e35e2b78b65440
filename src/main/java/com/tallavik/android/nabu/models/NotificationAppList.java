/*
 * Plain record of one app's name, package name and active flag.
 */
package com.tallavik.android.nabu.models;

public class NotificationAppList {
	public String name;
	public String packageName;
	public boolean isActive;
}
