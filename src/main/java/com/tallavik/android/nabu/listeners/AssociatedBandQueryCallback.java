/*
 * Callback delivering a list of strings from an associated-band query.
 */
package com.tallavik.android.nabu.listeners;

import java.util.List;

public interface AssociatedBandQueryCallback extends RequestCallback<List<String>> {
}
