/*
 * Holds a list of package names, seeded with defaults in the constructor, which callers read as a
 * set and may replace wholesale.
 */
package com.tallavik.android.nabu.models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IgnoreAppList implements Comparable<IgnoreAppList> {

	private List<String> ignoreList = new ArrayList<String>();

	public IgnoreAppList() {
		setDefaultIgnoreList();
	}

	private void setDefaultIgnoreList() {
		ignoreList.add( "com.google.android.inputmethod.latin" );
		ignoreList.add( "com.android.incallui" );
		ignoreList.add( "android" );
		ignoreList.add( "com.htc.usage" );
		ignoreList.add( "com.google.android.gms" );
	}

	@Override
	public int compareTo( IgnoreAppList another ) {
		return 0;
	}

	/**
	 * Returns a new set copied from the list, so changes to the set do not alter this object.
	 */
	public HashSet<String> toSet() {
		return new HashSet<String>( ignoreList );
	}

	/**
	 * Replaces the defaults entirely; the new order follows the given set's iteration order.
	 */
	public void setList( Set<String> set ) {
		this.ignoreList = new ArrayList<String>( set );
	}

	/**
	 * Any two IgnoreAppList objects count as equal, whatever their contents.
	 */
	@Override
	public boolean equals( Object o ) {
		if ( o instanceof IgnoreAppList ) {
			return true;
		}
		return false;
	}

}
