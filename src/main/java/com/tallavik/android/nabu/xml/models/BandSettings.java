/*
 * Holds a band's settings as a Simple XML document rooted at Settings. It contains a Menu, integer
 * setting codes drawn from this class's constants, do-not-disturb times, a serial number and a
 * nested Location. The no-argument constructor fills in a complete default profile, so a fresh
 * instance can be written out without setting any field first. Equality rests on the serial number
 * alone.
 */
package com.tallavik.android.nabu.xml.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Settings")
public class BandSettings implements Comparable<BandSettings> {

    /**
     * Field initializers run before this body, so the Menu created at the declaration is replaced
     * here by one filled through setDefaultMenu. The defaults switch on every On/Off toggle and
     * choose the right hand, medium brightness, a 24-hour clock and normal scroll speed.
     * Do-not-disturb runs from 21:00 to 08:00.
     */
    public BandSettings() {
        menu = new Menu();
        menu.setDefaultMenu();
        this.WristPlacement = Right_Hand;
        this.Brightness = Medium;
        this.Gesture = On;
        this.ScreenTimeOut = 5;
        this.Vibration = On;
        this.SerialNumber = "";
        this.BandToBand = BandSettings.On;
        this.Handshake = BandSettings.On;
        this.FitnessDataTracking = BandSettings.On;
        this.Biodata = BandSettings.On;
        this.Sleep = BandSettings.On;
        this.Location = new Location();
        this.DoNotDisturb = BandSettings.On;
        this.DNDStart = "21:00";
        this.DNDEnd = "08:00";
        this.ShakeToDismiss = BandSettings.On;
        this.Pulse = BandSettings.On;
        this.ClockFormat = BandSettings._24_Hr;
        this.ScrollingSpeed = BandSettings.normal;
    }

    /**
     * Required element: parsing XML without a Menu element fails, and so does serializing with a
     * null menu.
     */
    @Element(name = "Menu")
    private Menu menu = new Menu();

    @Element(required = false)
    public String BandName = "";

    @Element(required = false)
    public int WristPlacement;

    /**
     * Codes stored in WristPlacement.
     */
    public final static int Right_Hand = 1;
    public final static int Left_Hand = 0;

    @Element(required = false)
    public int Brightness;

    /**
     * Codes stored in Brightness.
     */
    public final static int High = 2;
    public final static int Medium = 1;
    public final static int Low = 0;

    @Element(name = "Gestures", required = false)
    public int Gesture;

    /**
     * Shared codes for every on/off setting, such as Gesture, Vibration, Handshake, Sleep and
     * DoNotDisturb.
     */
    public final static int On = 1;
    public final static int Off = 0;

    @Element(name = "ScreenTimeout", required = false)
    public int ScreenTimeOut;

    public final static int _5_sec = 0;
    public final static int _10_sec = 1;
    public final static int _15_sec = 2;

    @Element(required = false)
    public int Vibration;

    @Element(required = false)
    public String SerialNumber;

    @Element(required = false)
    public int BandToBand;

    @Element(required = false)
    public int Handshake;

    @Element(name = "FitnessDataTracking", required = false)
    public int FitnessDataTracking;

    @Element(required = false)
    public int Biodata;

    @Element(name = "SleepTracking", required = false)
    public int Sleep;

    @Element(required = false)
    public Location Location;

    @Element(required = false)
    public int DoNotDisturb;

    /**
     * DNDStart, DNDEnd and ShakeToDismiss are the only required scalar elements in this class, so
     * the parser rejects input that lacks any of them.
     */
    @Element
    public String DNDStart;

    @Element
    public String DNDEnd;

    @Element
    public int ShakeToDismiss;

    @Element(required = false)
    public int Pulse;

    @Element(name = "DataTracking", required = false)
    public int DataTracking;

    @Element(required = false)
    public int ClockFormat;

    /**
     * Codes stored in ClockFormat.
     */
    public final static int _12_Hr = 0;
    public final static int _24_Hr = 1;

    @Element(name = "MessageScrollSpeed", required = false)
    public int ScrollingSpeed;

    /**
     * Codes stored in ScrollingSpeed, which is written as the MessageScrollSpeed element.
     */
    public final static int slow = 0;
    public final static int normal = 1;
    public final static int fast = 2;

    public Menu getMenu() {
        return menu;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    @Override
    public String toString() {
        return "BandSettings [menu=" + menu
                + ", WristPlacement=" + WristPlacement + ", Brightness=" + Brightness
                + ", Gesture=" + Gesture + ", ScreenTimeOut=" + ScreenTimeOut
                + ", Vibration=" + Vibration + ", SerialNumber=" + SerialNumber
                + ", BandToBand=" + BandToBand + ", Handshake=" + Handshake
                + ", DataTracking=" + FitnessDataTracking + ", Biodata=" + Biodata
                + ", Sleep=" + Sleep + ", Location=" + Location + ", DoNotDisturb="
                + DoNotDisturb + ", DNDStart=" + DNDStart + ", DNDEnd="
                + DNDEnd + ", ShakeToDismiss=" + ShakeToDismiss
                + ", Pulse=" + Pulse + ", ClockFormat=" + ClockFormat
                + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Two settings objects match when their serial numbers are equal ignoring case, so ab12
        // and AB12 name the same band. Null or any other type gives false through the instanceof
        // check.
        if (o instanceof BandSettings) {
            return this.SerialNumber.equalsIgnoreCase(((BandSettings) o).SerialNumber);
        }
        return false;
    }

    @Override
    public int compareTo(BandSettings another) {
        return 0;
    }
}
