package com.zenvetia.blemanager;

/**
 * Globals of the pen stack. isCN, mBtService and mBtServiceConn are inherited from
 * worldpenscan.utility.Global, so both copies of the stack share one bound pen service.
 */
public class Global extends com.zenvetia.worldpenscan.utility.Global {
    /**
     * Static, so it lasts for the process and starts false.
     */
    public static boolean mIsAppRunning = false;
}
