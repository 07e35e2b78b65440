/*
 * Base class that gives each subclass the Volley RequestQueue held by ConnectionHelper. It
 * initializes the helper with the context before reading the queue.
 */
package com.tallavik.android.nabu.processors;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.tallavik.android.nabu.utilities.ConnectionHelper;

public class Processor {
    protected RequestQueue queue;

    protected Processor(Context context){
        ConnectionHelper.getInstance().init(context);
        queue = ConnectionHelper.getInstance().queue;
    }
}
