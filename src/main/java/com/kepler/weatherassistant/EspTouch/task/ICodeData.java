/*
 * Gives a data unit's content as a char array and as a byte array.
 */
package com.kepler.weatherassistant.EspTouch.task;

public interface ICodeData
{
    char[] getU8s();
    byte[] getBytes();
}
