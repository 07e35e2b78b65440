/*
 * Callback delivering a list of AppPermission entries, or an error string.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.android.nabu.models.AppPermission;

import java.util.List;

public interface AppPermissionQuerySettingCallback extends RequestCallback<List<AppPermission>> {
}
