/*
 * Empty base class that both data-access singletons here extend; it adds no behavior.
 */
package com.tallavik.android.nabu.dao;

public abstract class AbstractDao {
}
