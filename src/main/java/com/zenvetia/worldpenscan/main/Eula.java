/*
 * Reports whether GPS or network location is on. When asked, it also opens a dialog on Android 6
 * and later that offers the system location settings.
 */
package com.zenvetia.worldpenscan.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import com.zenvetia.worldpenscan.R;

/**
 * Location check before Bluetooth LE scanning, which Android 6 and later allow only with
 * location on.
 */
public class Eula {
	/**
	 * Only one of these dialogs is shown at a time: a new one dismisses the previous one.
	 */
	private static AlertDialog mAlert;

	// 檢查手機由定位服務的狀態是否開啟或關閉
	public static boolean CheckLocationStatus(Context context, boolean isShowDialog) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean LocationStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// 沒有打開定位服務, 跳出對話框
		if (!LocationStatus && isShowDialog)
			buildAlertMessageNoGps(context);

		// The dialog does not change the result; false is returned at once while the user decides.
		return LocationStatus;
	}

	// 請使用者在系統設定中開啟定位服務 (Android 6 以上)
	private static void buildAlertMessageNoGps(final Context context) {
		// Below Android 6 nothing is shown, though the caller still gets false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ThemeAlertDialog);
		builder.setMessage(R.string.Com_Enable_Location_Service_To_Use_Bluetooth)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// NEW_TASK lets this start from a context that is not an activity.
						context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		if (mAlert != null && mAlert.isShowing())
			mAlert.dismiss();
		mAlert = builder.create();
		mAlert.setCanceledOnTouchOutside(true);
		mAlert.show();
	}
}
