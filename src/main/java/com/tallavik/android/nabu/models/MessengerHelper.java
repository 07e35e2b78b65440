/*
 * Process-wide holder of a single reply Messenger taken from an incoming Message.
 */
package com.tallavik.android.nabu.models;

import android.os.Message;
import android.os.Messenger;

public class MessengerHelper {
    private static MessengerHelper instance = null;

    private MessengerHelper() {
    }

    public static synchronized MessengerHelper getHelper() {
        if (instance == null) instance = new MessengerHelper();
        return instance;
    }

    Messenger message;

    /**
     * Keeps only msg.replyTo, replacing any earlier one; it is null when the message set no reply
     * target.
     */
    public void saveMessage(Message msg) {
        message = msg.replyTo;
    }

    public Messenger getMessage() {
        return message;
    }

    public void removeMessage() {
        message = null;
    }
}
