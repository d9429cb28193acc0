/*
 * Quick Cangjie variant of the Cangjie keyboard. onCreate copies its core data files into place.
 * onInitializeInterface reconnects the native engine to pphkqk.bin and pphkqk_ai.bin in the app
 * data directory. onStartInputView reapplies shift, enables all keys and puts the Quick Cangjie
 * icons on the key with code -106.
 */
package com.zenvetia.worldpenscan.ime.freewriter.chinesekeyboard;

import android.view.inputmethod.EditorInfo;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.skb.JNISDK_SKB;
import com.zenvetia.worldpenscan.R;
import com.zenvetia.worldpenscan.ime.freewriter.Manager;
import com.zenvetia.worldpenscan.ime.freewriter.PenKeyboard;

public class QKCangjie extends Cangjie
{
	private static final String TAG = "QKCangjie";

	// For the initialization of the IME
		@Override
		public void onCreate()
		{
			PPLog.releaseLog(TAG, "Cangjie onCreate");
		
			Manager.copyCoreFileForQKCangjie(mInputMethodService);
			

			
			if(mInputMethodService==null)
			{
				  PPLog.debugLog(TAG, "mInputMethodService==null");
			}
		}
		
		
	@Override
	public void onInitializeInterface()
	{
		super.onInitializeInterface();

		// Drops any engine connection left open by another keyboard before connecting to this
		// variant's files. Both paths are passed as bytes in the platform default charset.
		JNISDK_SKB.SkbDisconnect();
		String szcore = mInputMethodService.getApplicationInfo().dataDir+"/pphkqk.bin";
		String szphrase = mInputMethodService.getApplicationInfo().dataDir+"/pphkqk_ai.bin";
		JNISDK_SKB.SkbConnect(szcore.getBytes(), szphrase.getBytes());			

		
	}
	
	 public void onStartInputView(EditorInfo attribute, boolean restarting)
	 {
		PPLog.debugLog(TAG, TAG+": onStartInputView");
		 
		super.onStartInputView(attribute, restarting);

		setShift();

		enableAllKeys();

		// 設定鍵碼 -106 按鍵的圖示與預覽圖
		   PenKeyboard.Key key = mCurrentKeyboard.searchKey(-106);
		   // The current layout has to contain a key with code -106, because key is used here
		   // without a null check.
		   key.icon = mInputMethodService.getResources().getDrawable(R.drawable.hw_setting_eng_qk);
		   key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.chinese_quick_cangjie_popup);
			// Bounds come from the drawable's intrinsic size, so the popup preview draws at its
			// natural dimensions.
			if (key.iconPreview != null)
				key.iconPreview.setBounds(0, 0, key.iconPreview.getIntrinsicWidth(),
						key.iconPreview.getIntrinsicHeight());
	 }	
}
