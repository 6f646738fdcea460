/*
 * Accepts light and vibration requests as static calls and ignores them all.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) { }

    public static void flashLights(long duration) { }

    public static void startVibra(int frequency, long duration) { }

    public static void stopVibra() { }

    private DeviceControl() {
    }
}
