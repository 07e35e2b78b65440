/*
 * Callback reporting a Boolean outcome of an app permission setting request.
 */
package com.tallavik.android.nabu.listeners;

public interface AppPermissionSettingCallback extends RequestCallback<Boolean> {
}
