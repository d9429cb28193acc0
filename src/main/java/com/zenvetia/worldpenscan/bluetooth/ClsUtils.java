package com.zenvetia.worldpenscan.bluetooth;

/**
 * The pairing helpers of com.zenvetia.blemanager.ClsUtils, for the older copy of the pen stack.
 */
public class ClsUtils extends com.zenvetia.blemanager.ClsUtils {
}
