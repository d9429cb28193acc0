/*
 * Reports whether any running service listed by ActivityManager has exactly the given class name.
 */
package com.zenvetia.blemanager;

import android.app.ActivityManager;
import android.content.Context;

public class BleUtility {

	public static boolean isServiceRunning(Context context, String serviceName) {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			// The loop scans every entry with no early exit; a null manager yields false.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceName.equals(service.service.getClassName())) {
					isRunning = true;
				}
			}
		}
		return isRunning;
	}
}
