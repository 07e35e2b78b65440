/*
 * Callback delivering an SnsAppList from a setting query, or an error string.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.android.nabu.models.SnsAppList;

public interface NabuQuerySettingCallback extends RequestCallback<SnsAppList> {
}
