package com.calvevo.controller.monitor.resource.battery;

/**
 * Mutable sample holder. Every field starts at "" or zero, so anything left unset is reported as
 * zero rather than null.
 */
public class NBSAppPowerConsumed {
    /** uid */
    public String uid = "";
    /** power data */
    public String batteryUse = "";
    /** power use total */
    public float totalDrain = 0.0f;
    /** battery capacity */
    public float capacity = 0.0f;
    /** current level */
    public float level = 0.0f;
    /** screen drain */
    public float screenDrain = 0.0f;
    /** wifi drain */
    public float wifiDrain = 0.0f;
    /** bluetooth drain */
    public float bluetoothDrain = 0.0f;
    /** current temperature */
    public float temperature = 0.0f;
    /** gps drain */
    public float gps = 0.0f;
    /** voltage */
    public float voltage = 0.0f;
    /** current */
    public long current = 0;
    /** timestamp */
    public long timestamp = 0;
    
    public NBSAppPowerConsumed() {
    }
}
