/*
 * Notification record passed between components as a Parcelable and ordered by priority, highest
 * first. Priorities step up by 111 from normal through third-party to phone call, and type marks a
 * local or third-party origin. IconSet names the supported icon kinds and maps each to an integer
 * code. Icons travel as optional byte arrays whose lengths are written before their contents.
 */
package com.tallavik.android.nabu.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class NabuNotification implements Comparable<NabuNotification>, Parcelable {
    public static final int PRIORITY_NORMAL = 333;
    /**
     * Evaluates to 444, and PRIORITY_PHONE_CALL to 555.
     */
    public static final int PRIORITY_TPT = PRIORITY_NORMAL + 111;
    public static final int PRIORITY_PHONE_CALL = PRIORITY_TPT + 111;
    public static final int TYPE_LOCAL = 999;
    public static final int TYPE_TPT = 888;

    public long _id;
    public String text1 = " ";
    public String text2 = " ";
    public byte iconResID;
    public int type = TYPE_LOCAL;
    public int priority = PRIORITY_NORMAL;
    public byte[] icon1;
    public byte[] icon2;

    public static class IconSet {
        public static final String DEFAULT = "DEFAULT";
        public static final String EMAIL = "EMAIL";
        public static final String FACEBOOK = "FACEBOOK";
        public static final String FOUR_SQUARE = "FOUR_SQUARE";
        public static final String GOOGLE_MAPS = "GOOGLE_MAPS";
        public static final String INCOMING_CALL = "INCOMING_CALL";
        public static final String INSTAGRAM = "INSTAGRAM";
        public static final String RAZER_COMMS = "RAZER_COMMS";
        public static final String REMAINDER = "REMAINDER";
        public static final String SKYPE = "SKYPE";
        public static final String SMS = "SMS";
        public static final String TWITTER = "TWITTER";
        public static final String WECHAT = "WECHAT";
        public static final String SHAKE_HANDS = "SHAKE_HANDS";
        public static final String WHATS_APP = "WHATS_APP";

        /**
         * Builds a fresh map on each call, so a caller may change its copy without affecting
         * others; keys are the IconSet constants.
         */
        public static HashMap<String, Integer> getIconMap() {
            HashMap<String, Integer> ICON_MAP = new HashMap<String, Integer>();
            ICON_MAP.put(DEFAULT, 17);
            ICON_MAP.put(EMAIL, 1);
            ICON_MAP.put(FACEBOOK, 2);
            ICON_MAP.put(FOUR_SQUARE, 3);
            ICON_MAP.put(GOOGLE_MAPS, 4);
            ICON_MAP.put(INCOMING_CALL, 5);
            ICON_MAP.put(INSTAGRAM, 6);
            ICON_MAP.put(RAZER_COMMS, 7);
            ICON_MAP.put(REMAINDER, 8);
            ICON_MAP.put(SHAKE_HANDS, 9);
            ICON_MAP.put(SKYPE, 10);
            ICON_MAP.put(SMS, 11);
            ICON_MAP.put(TWITTER, 12);
            ICON_MAP.put(WECHAT, 13);
            ICON_MAP.put(WHATS_APP, 41);
            return ICON_MAP;
        }
    }

    @Override
    public String toString() {
        return iconResID + " " + text1 + " " + text2 + " " + type + " " + priority;
    }

    /**
     * Returns another.priority minus this priority, which sorts by descending priority: a normal
     * notification (333) compared with a phone call (555) gives 222, so the call sorts first.
     */
    @Override
    public int compareTo(NabuNotification another) {
        return another.priority - priority;
    }

    public NabuNotification() {
        super();
    }

    /**
     * Reads fields in writeToParcel's order: both icon sizes come before either array, and a size
     * of 0 restores that icon as null.
     */
    private NabuNotification(Parcel in) {
        _id = in.readLong();
        iconResID = in.readByte();
        text1 = in.readString();
        text2 = in.readString();
        type = in.readInt();
        priority = in.readInt();
        int sizeOfEventIcon = in.readInt();
        int sizeOfRazeLogo = in.readInt();
        if (sizeOfEventIcon == 0) icon1 = null;
        else {
            icon1 = new byte[sizeOfEventIcon];
            in.readByteArray(icon1);
        }
        if (sizeOfRazeLogo == 0) icon2 = null;
        else {
            icon2 = new byte[sizeOfRazeLogo];
            in.readByteArray(icon2);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null icon writes size 0 and no array, which the reader turns back into null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(_id);
        out.writeByte(iconResID);
        out.writeString(text1);
        out.writeString(text2);
        out.writeInt(type);
        out.writeInt(priority);
        if (icon1 != null) out.writeInt(icon1.length);
        else out.writeInt(0);
        if (icon2 != null) out.writeInt(icon2.length);
        else out.writeInt(0);

        if (icon1 != null) out.writeByteArray(icon1);
        if (icon2 != null) out.writeByteArray(icon2);
    }

    /**
     * Assigned in the static block below; the Parcelable framework looks this field up by the name
     * CREATOR.
     */
    public static final Parcelable.Creator<NabuNotification> CREATOR;

    static {
        CREATOR = new Parcelable.Creator<NabuNotification>() {
            @Override
            public NabuNotification createFromParcel(Parcel source) {
                return new NabuNotification(source);
            }

            @Override
            public NabuNotification[] newArray(int size) {
                return new NabuNotification[size];
            }
        };
    }
}
