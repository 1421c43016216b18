/*
 * Callback that receives each Esptouch result as a task adds it.
 */
package com.kepler.weatherassistant.EspTouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(final IEsptouchResult result);
}
