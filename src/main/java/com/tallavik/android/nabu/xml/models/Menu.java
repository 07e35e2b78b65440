/*
 * Describes the band's on-screen menu as one map per screen, each mapping an order position to an
 * enabled flag, and encodes it for the band as one byte per position. setDefaultMenu fills
 * positions 0 to 4. getMenuOrder walks positions 0 to 5 and asks getItem for each. The maps are
 * serialized inline, with keys written as attributes.
 */
package com.tallavik.android.nabu.xml.models;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.ElementMap;

public class Menu extends BaseXML implements Comparable<Menu> {

    /**
     * Each entry becomes an element such as Clock with an Order attribute holding the position and
     * text holding the flag. Climbs is the only map allowed to be absent when parsing.
     */
    @ElementMap(attribute = true, entry = "Clock", key = "Order", inline = true)
    private Map<String, String> Clock = new HashMap<String, String>();
    @ElementMap(attribute = true, entry = "Distance", key = "Order", inline = true)
    private Map<String, String> Distance = new HashMap<String, String>();
    @ElementMap(attribute = true, entry = "Steps", key = "Order", inline = true)
    private Map<String, String> Steps = new HashMap<String, String>();
    @ElementMap(name = "BurnCalories", attribute = true, entry = "BurnCalories", key = "Order", inline = true)
    private Map<String, String> Calories = new HashMap<String, String>();
    @ElementMap(name = "ActiveMinutes", attribute = true, entry = "ActiveMinutes", key = "Order", inline = true)
    private Map<String, String> Active = new HashMap<String, String>();
    @ElementMap(attribute = true, entry = "Climbs", key = "Order", inline = true, required = false)
    private Map<String, String> Climbs = new HashMap<String, String>();

    /**
     * Builds a fixed six-byte sequence. With the default menu it yields 0x01, 0x04, 0x02, 0x05,
     * 0x06 and then 0x00 for the unfilled position 5.
     */
    public byte[] getMenuOrder() {
        byte[] order = new byte[6];
        for (int i = 0; i < order.length; i++)
            order[i] = getItem(i);
        return order;
    }

    /**
     * Adds entries to the existing maps without clearing them, so calling it on a loaded menu
     * keeps any entries already there.
     */
    public void setDefaultMenu() {
        Clock.put("0", "1");
        Distance.put("1", "1");
        Steps.put("2", "1");
        Calories.put("3", "1");
        Active.put("4", "1");
    }

    // Maps the menu entry at the given order position to its band item code, 0 if disabled or absent
    private byte getItem(int index) {
        byte b = 0x00;
        // Positions are looked up as decimal strings, and the maps are tried in a fixed order, so
        // if two maps hold the same position the earlier one wins, for example Clock over Steps. A
        // value other than "1", in any letter case, yields 0.
        String k = Integer.toString(index);
        if (Clock.containsKey(k)) {
            b = (byte) (Clock.get(k).equalsIgnoreCase("1") ? 0x01 : 0x00);
        } else if (Distance.containsKey(k)) {
            b = (byte) (Distance.get(k).equalsIgnoreCase("1") ? 0x04 : 0x00);
        } else if (Steps.containsKey(k)) {
            b = (byte) (Steps.get(k).equalsIgnoreCase("1") ? 0x02 : 0x00);
        } else if (Calories.containsKey(k)) {
            b = (byte) (Calories.get(k).equalsIgnoreCase("1") ? 0x05 : 0x00);
        } else if (Active.containsKey(k)) {
            b = (byte) (Active.get(k).equalsIgnoreCase("1") ? 0x06 : 0x00);
        }
        return b;
    }

    public Map<String, String> getClock() {
        return Clock;
    }

    public void setClock(Map<String, String> clock) {
        Clock = clock;
    }

    public Map<String, String> getDistance() {
        return Distance;
    }

    public void setDistance(Map<String, String> distance) {
        Distance = distance;
    }

    public Map<String, String> getSteps() {
        return Steps;
    }

    public void setSteps(Map<String, String> steps) {
        Steps = steps;
    }

    public Map<String, String> getCalories() {
        return Calories;
    }

    public void setCalories(Map<String, String> calories) {
        Calories = calories;
    }

    public Map<String, String> getActive() {
        return Active;
    }

    public void setActive(Map<String, String> active) {
        Active = active;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int compareTo(Menu another) {
        return 0;
    }
}
