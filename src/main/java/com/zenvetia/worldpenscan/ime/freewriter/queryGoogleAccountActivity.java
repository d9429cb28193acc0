/*
 * Obtains the GET_ACCOUNTS permission and, if the device has no Google account, lets the user pick
 * one before opening ActivateActivity. On Android M and later, onCreate checks the permission and
 * requests it with code 103. onRequestPermissionsResult records the answer and schedules finish on
 * refusal. onResume queries accounts only while the permission is held and no finish is pending,
 * and it launches the account picker with code 104. onActivityResult starts ActivateActivity when
 * a choice comes back, then schedules finish.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.AccountPicker;
import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;

public class queryGoogleAccountActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback  
{
    /**
     * Bound to the main thread's Looper and used only to post the delayed finish calls.
     */
    Handler mHandler = new Handler();

  
    /**
     * Starts true in onCreate, so devices below Android M skip the runtime request and go straight
     * to the account query.
     */
    private boolean mBoolGetAccounts;

    /**
     * Set before a delayed finish is posted, so an onResume during the 500 ms wait does not open
     * the account picker.
     */
    private boolean mBoolHasToFinish = false;
    
    
// ==========================================================================
// Permission 要求 Callback
// ==========================================================================
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
										    int[] grantResults) 
	{
		PPLog.debugLog("Dev20180312","queryGoogleAccountActivity.onRequestPermissionsResult called");
		
		// 103: GET_ACCOUNTS 權限要求
		if (requestCode == 103 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
		{
			// permission was granted.
			mBoolGetAccounts = true;
		}
		else 
		{
			// Any request code other than 103 also lands here and schedules finish, as does an
			// empty grantResults array from a cancelled request.
			mBoolGetAccounts = false;
		
		// permission was denied.
			PPLog.debugLog("Dev20180312","queryGoogleAccountActivity, L34 using Toast");
																	    	
			mBoolHasToFinish = true;
			mHandler.postDelayed(new Runnable()
			{
				   public void run() 
				   {
					   	
					    PPLog.debugLog("Dev20180312","queryGoogleAccountActivity.onRequestPermissionsResult 呼叫 finish");
					   	finish();
				    }
			}, 500);

		}
    }


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_google_account);

		mBoolGetAccounts = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			mBoolGetAccounts = (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
							 == PackageManager.PERMISSION_GRANTED);
			
			
			PPLog.debugLog("Dev20180312","queryGoogleAccountActivity.onCreate, mBoolGetAccounts = "+mBoolGetAccounts);
			if (!mBoolGetAccounts)
			{
				PermissionHelper.requestPermissions(this, new String[]{ Manifest.permission.GET_ACCOUNTS }, 103, getString(R.string.yes), getString(R.string.no),
		                R.drawable.hw_notify, new String[]{ String.format(getString(R.string.Com_permissions_manual_get_account)) });
			}	
			

						
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		
		PPLog.debugLog("Dev20180312","queryGoogleAccountActivity.onResume, mBoolGetAccounts = "+mBoolGetAccounts);		
		
		// Both flags are needed. Without the permission nothing is queried, and once a finish is
		// pending the picker must not reopen.
		if( mBoolGetAccounts && !mBoolHasToFinish )
		{
			AccountManager accountManager = AccountManager.get(queryGoogleAccountActivity.this);
			Account[] accounts = accountManager.getAccountsByType("com.google");
			// On versions below M the accounts are fetched but no picker is shown, so the activity
			// stays open.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (accounts == null || accounts.length == 0)
				{
					PPLog.debugLog("Dev20180302", "FreeWriterIme 調用 AccountPicker");


					// Limits the chooser to the com.google type. The true argument asks it to
					// prompt even when only one account would match.
					final Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true,
							null, null, null, null);
					try
					{
						// 104: AccountPicker 的 request code
						startActivityForResult(intent, 104);
					}
					catch (ActivityNotFoundException e)
					{
						PPLog.releaseLog("ZenveTiaFreeWriter", e.getMessage(), e);
					}
				}
			}		
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		PPLog.debugLog("Dev20180312", "queryGoogleAccount.onActivityResult, requestCode = "+requestCode);
		PPLog.debugLog("Dev20180312", "queryGoogleAccount.onActivityResult, resultCode = "+resultCode);

		if (requestCode == 104)
		{
			if(resultCode == RESULT_OK)
			{
				PPLog.debugLog("Dev20180312", "data = "+data);	
				// ActivateActivity opens only on RESULT_OK with non-null data. A cancelled or
				// empty result just leads to the finish below.
				if(data != null)
				{
					//取得 google account 資訊後才啟動下一個頁面
					Intent nextIntent = new Intent(this, ActivateActivity.class);
					startActivity(nextIntent);
					
				}
			}
				
			// 不論使用者是否有做 google account 的選擇,都要把自己的這個 instance destroy 掉.
			mBoolHasToFinish = true;
			
			
			// The 500 ms delay mirrors the one in the permission callback. The log text in run()
			// names that callback, although this post comes from onActivityResult.
			mHandler.postDelayed(new Runnable()
			{
				   public void run() 
				   {
					   
					    PPLog.debugLog("Dev20180312","queryGoogleAccountActivity.onRequestPermissionsResult 呼叫 finish");
					   	finish();
				    }
			}, 500);			
		}
		// super runs for every request code, including 104.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
