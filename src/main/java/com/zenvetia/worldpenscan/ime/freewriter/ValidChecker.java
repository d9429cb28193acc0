/*
 * Reports the app as its paid version. isValid stores the context and lazily creates the shared
 * instance. When it is given a Handler, it posts MSG_IS_PAID_VERSION to that handler and then
 * returns true. The static mHandler reacts to that message by setting Const.isLiteVersion to
 * false, so passing mHandler into isValid switches on the full feature set. A network-timeout
 * message is only logged.
 */
package com.zenvetia.worldpenscan.ime.freewriter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zenvetia.ppbasicsupport.PPLog;
import com.zenvetia.worldpenscan.R;

import java.util.Timer;

/*
 * 會檢查是否指定的手機與brand等。
 */
public class ValidChecker
{
	static final String TAG = "ValidChecker";

	private static Context mContext;
	private static Timer mCheckLVLtimer = null; 

	static final String BRAND = "MOTO";
	static final String[] MODEL = { "Samsung i9250", "Galaxy Nexus"};	
	static final String PRODUCT1 = "a1_fet";
	static final String PRODUCT2 = "a1_csl";
	static final boolean CHECK_BRAND_NAME = false;
	static final boolean CHECK_MODEL_NAME = false;
	static final boolean CHECK_DATE = false;	
	static final boolean CHECK_DEVICE = false;
	static final boolean CHECKIMEI = false;
	static final boolean CHECKPRODUCT = false;
	static final boolean CHECKLVL = false;
	static final boolean CHECK_PEN = true;
	

	
	private static final int MAX_CHECKLVLTIME = 500;
	
	private static ValidChecker mInstance = null;
	public ValidChecker()
	{

	}
	
	
	private final String[] mValidImeiString = new String[] {
			"004401020477598", "356693030007654", "354059022248320",
			"353508030000009", "354717043633909" };

	/**
	 * Returns true on every call. The result reaches the Handler asynchronously as an empty
	 * MSG_IS_PAID_VERSION message, and a null handler just skips that message.
	 */
	public static boolean isValid(Context c , Handler handler) 
	{

		PPLog.releaseLog(TAG,"********"+TAG+"/isValid, context = "+c +" Handler = "+handler);
		
		if( mInstance == null)
			mInstance = new ValidChecker();
		
		// Overwritten on every call, so the private helpers that read mContext see the context
		// from the latest isValid call.
		mContext = c;
				
		
		boolean finalResult = true;
		
		PPLog.debugLog("Dev20180312", "ValidChecker, 是正式版 / SI 版本.");
		PPLog.debugLog("Dev20180312", "ValidChecker, CHECKLVL = "+CHECKLVL);		
		
		PPLog.debugLog("Dev20180312", "ValidChecker, LVLChecker.mbCheckfinish = "+LVLChecker.mbCheckfinish);
		
		if( handler != null )
		{
			PPLog.debugLog("Dev20180312", "ValidChecker, 检查结果: 已经购买");				
			handler.sendEmptyMessage(Const.MSG_IS_PAID_VERSION);
		}
			
			return finalResult;			
		}

	private boolean isVaildDevice(String brand, String model)
	{
		PPLog.debugLog("ValidChecker","current brand="+brand);
		PPLog.debugLog("ValidChecker","current model="+model);

		String strMsg = mContext.getResources().getString(R.string.device_info_invalid);
		Toast.makeText(mContext,strMsg, Toast.LENGTH_SHORT).show();
		return false;
	}

	private boolean isValidDate()
	{
		return true;
	}


	/**
	 * Exact, case-sensitive match. product1 must not be null, while a null product2 simply yields
	 * false.
	 */
	private boolean IsVaildProduct(String product1, String product2)
	{
		if(product1.equals(product2))
		{
			return true;
		}
		else
			return false;
	}

	
/**
 * The no-argument Handler binds to the Looper of the thread that initializes this class, and
 * messages are handled on that thread.
 */
public static Handler mHandler = new Handler()
{

		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case Const.MSG_IS_PAID_VERSION  : PPLog.debugLog(TAG, "******** MSG_IS_PAID_VERSION : 這是正式版, 所以可以使用所有的正式版功能");
													// Nothing in this class sets the flag back to true
													// once the paid message has arrived.
													Const.isLiteVersion = false; 
													break;
				case Const.MSG_NETWORK_CONNECT_TIMEOUT : PPLog.debugLog(TAG, "******** MSG_NETWORK_CONNECT_TIMEOUT");
															break;

			}		
	    }
};
	
}
