/*
 * Publishes the "asset" table at CONTENT_URI; TableContentProvider does every query and change.
 */
package com.tallavik.android.nabu.cp;

import android.net.Uri;

/** The asset table (dao/AssetDao). */
public class AssetContentProvider extends TableContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.tallavik.android.nabu.cp.asset/asset");

    public AssetContentProvider() {
        super("asset", CONTENT_URI);
    }
}
