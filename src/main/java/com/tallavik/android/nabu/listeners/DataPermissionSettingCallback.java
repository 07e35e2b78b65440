/*
 * Callback reporting a Boolean outcome of a data permission setting request.
 */
package com.tallavik.android.nabu.listeners;

public interface DataPermissionSettingCallback extends RequestCallback<Boolean> {
}
