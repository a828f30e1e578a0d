/*
 * Abstract ContentProvider base holding a private per-thread Boolean transaction flag.
 */
package com.mivorio.dev666623.app682680;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
