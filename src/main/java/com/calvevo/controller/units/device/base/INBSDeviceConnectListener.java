/*
 * Callback contract for reacting when an Android device goes offline.
 */
package com.calvevo.controller.units.device.base;

public interface INBSDeviceConnectListener {
    void onDeviceOffline();
}
