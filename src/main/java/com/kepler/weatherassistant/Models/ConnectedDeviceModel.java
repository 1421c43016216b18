package com.kepler.weatherassistant.Models;

/**
 * Fields are package-private with no accessors; each matches one column of connectdevicelist.
 */
public class ConnectedDeviceModel {
    String deviceKind;
    String MAC;
    String name;
    String SSID;
    String password;
    String city;
    String time;
    String version;
}
