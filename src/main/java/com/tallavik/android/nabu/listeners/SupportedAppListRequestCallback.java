/*
 * Callback delivering the list of supported NabuApplication entries, or an error string.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.android.nabu.models.NabuApplication;

import java.util.List;

public interface SupportedAppListRequestCallback extends RequestCallback<List<NabuApplication>> {
}
