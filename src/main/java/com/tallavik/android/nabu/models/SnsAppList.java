/*
 * Wrapper holding a list of SnsApplication entries.
 */
package com.tallavik.android.nabu.models;

import java.util.List;

public class SnsAppList {

    public List<SnsApplication> appList;
}
