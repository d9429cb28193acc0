/*
 * Each helper looks the named public method up on btClass with getMethod, invokes it on btDevice
 * and unboxes its Boolean result. Failures to find or invoke the method reach the caller as
 * exceptions.
 */
package com.zenvetia.blemanager;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Calls the pairing methods of BluetoothDevice by reflection, as some of them are hidden.
 */
public class ClsUtils {

    public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        // The PIN string is turned into bytes in the platform's default charset and passed as the
        // single byte[] argument.
        return (Boolean) setPinMethod.invoke(btDevice, new Object[]{str.getBytes()});
    }

    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method removeBondMethod = btClass.getMethod("removeBond");
        return (Boolean) removeBondMethod.invoke(btDevice);
    }

    public static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method cancelMethod = btClass.getMethod("cancelPairingUserInput");
        return (Boolean) cancelMethod.invoke(btDevice);
    }
}
