/*
 * Declares the same operations as IEsptouchTask, with identical signatures, plus a DEBUG constant.
 * As an interface field, DEBUG is implicitly static and final, so every implementer sees it fixed
 * at true.
 */
package com.kepler.weatherassistant.EspTouch.task;

import com.kepler.weatherassistant.EspTouch.IEsptouchListener;
import com.kepler.weatherassistant.EspTouch.IEsptouchResult;

import java.util.List;

public interface __IEsptouchTask
{
    public static final boolean DEBUG = true;

    void interrupt();
    boolean isCancelled();
    IEsptouchResult executeForResult()throws RuntimeException;
    List<IEsptouchResult> executeForResults(int expectTaskResultCount)throws RuntimeException;
    void setEsptouchListener(IEsptouchListener esptouchListener);
}
