/*
 * Supplies two sets of byte sequences, each as an array of byte arrays.
 */
package com.kepler.weatherassistant.EspTouch.task;

public interface IEsptouchGenerator
{
    byte[][] getGCBytes2();

    byte[][] getDCBytes2();
}
