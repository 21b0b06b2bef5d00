/*
 * Callback contract for a device, identified by serial number, being released or being occupied.
 */
package com.calvevo.controller.units.device.base;

public interface INBSDeviceUsingStatusListener {
    void onDeviceRelease(String serialNumber);
    void onDeviceOccupied(String serialNumber);
}
