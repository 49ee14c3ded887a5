package com.obnodor.visionx;

import jvx.rad.util.IRunnable;

/**
 * IRunnable whose run does nothing, for callers that need a runnable.
 */
class NoOpRunnable
implements IRunnable
{
    public void run()
    {
        // do nothing
    }
}
