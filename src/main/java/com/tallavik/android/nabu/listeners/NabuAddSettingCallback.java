/*
 * Callback reporting a Boolean outcome when adding a Nabu setting, or an error string.
 */
package com.tallavik.android.nabu.listeners;

public interface NabuAddSettingCallback extends RequestCallback<Boolean> {
}
