package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the backlight is part of the phone, so on the
 * emulator setting it does nothing.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
