/*
 * Callback delivering a list of AppDataPermission entries from a query, or an error string.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.android.nabu.models.AppDataPermission;

import java.util.List;

public interface DataPermissionQuerySettingCallback extends RequestCallback<List<AppDataPermission>> {
}
