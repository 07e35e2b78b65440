/*
 * Plain holder for a connected app's token, name, email, package name and two activation fields
 * stored as strings.
 */
package com.tallavik.android.nabu.models;

public class ConnectedApp {

    public String token;
    public String name;
    public String email;
    public String packageName;
    public String activate_pulse;
    public String activate_handshake;
}
