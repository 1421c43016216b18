package com.kepler.weatherassistant.Models;

/**
 * Fields are public with no accessors, so that Helper can read and fill them; each matches one
 * column of connectdevicelist.
 */
public class ConnectedDeviceModel {
    public String deviceKind;
    public String MAC;
    public String name;
    public String SSID;
    public String password;
    public String city;
    public String time;
    public String version;
}
