/*
 * Contract for an Esptouch run: execute it for one result or a requested count, cancel it with
 * interrupt, and receive results through a listener.
 */
package com.kepler.weatherassistant.EspTouch;

import java.util.List;

public interface IEsptouchTask{
    /**
     * Set the Esptouch is cancelled
     */
    void interrupt();

    boolean isCancelled();

    IEsptouchResult executeForResult() throws RuntimeException;

    List<IEsptouchResult> executeForResults(int expectTaskResultCount)
            throws RuntimeException;

    void setEsptouchListener(IEsptouchListener esptouchListener);
}
