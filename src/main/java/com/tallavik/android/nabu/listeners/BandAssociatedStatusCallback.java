/*
 * Callback delivering a BandAssociateStatus result, or an error string on failure.
 */
package com.tallavik.android.nabu.listeners;

import com.tallavik.android.nabu.models.BandAssociateStatus;

public interface BandAssociatedStatusCallback extends RequestCallback<BandAssociateStatus> {
}
